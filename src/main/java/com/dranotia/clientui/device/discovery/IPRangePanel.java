/*
 * Edits a range of IP addresses, entered as a from field and a to field, plus SNMP community
 * names, and converts between the form and a core.MapElem whose address is written as "from-to".
 * isAddressValid needs two valid, different addresses, and getAddressInfo builds the range text
 * only when that holds. One DocumentListener is shared by both fields and the community panel, and
 * it is kept for a panel swapped in later. The fields and labels start disabled until
 * setEnabled(true) is called.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.AddressDocument;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class IPRangePanel extends JPanel implements AddressSubPanel {
   MVPLabel _ipFromLabel;
   JTextField _ipFrom = new JTextField(20);
   MVPLabel _ipToLabel;
   JTextField _ipTo = new JTextField(20);
   SnmpCommunityPanel _snmpCommunityPanel;
   DocumentListener _docListener;
   /**
    * Shared by both fields' focus listeners; holds the default button that was active before
    * either field took focus.
    */
   JButton _originalDefault;

   MVPLabel _errorMessage;
   IndicatorLight _indicatorLight;

public void setAddressTextFieldDefaultButton(final JButton defaultButton) {
            // Both fields get the same kind of listener. Moving focus from one field to the other
            // first restores the saved default on focus loss, then saves it again on focus gain,
            // so the original default is kept. getRootPane() must be non-null whenever focus
            // moves.
            _ipFrom.addFocusListener(new FocusListener() {
               public void focusGained(FocusEvent e) {
                  _originalDefault = getRootPane().getDefaultButton();
                  getRootPane().setDefaultButton(defaultButton);
               }

               public void focusLost(FocusEvent e) {
                  getRootPane().setDefaultButton(_originalDefault);
               }
            });
            _ipTo.addFocusListener(new FocusListener(){
                     public void focusGained(FocusEvent e){
                            _originalDefault = getRootPane().getDefaultButton();
                            getRootPane().setDefaultButton(defaultButton);
                     }
                     public void focusLost(FocusEvent e){
                            getRootPane().setDefaultButton(_originalDefault);
                     }
            });
   }


    public void setSnmpCommunityPanel(SnmpCommunityPanel panel) {
        _snmpCommunityPanel = panel;
        // Uses the listener kept by setDocumentListener, or null if that method has not been
        // called.
        _snmpCommunityPanel.setDocumentListener(_docListener);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        // Row 3, below the error message, where the constructor placed the community panel.
        constraints.gridy = 3;
        constraints.weightx = 1.0;

        constraints.gridwidth = 2;
        constraints.insets = new Insets(15,0,0,0);
        add(_snmpCommunityPanel, constraints);

    }

	public core.Element getAddressInfo() {
		core.MapElem addressInfo = new core.MapElem();
		addressInfo.addChild("type", new core.StringElem("Ip"));
		addressInfo.addChild("protocol", new core.StringElem("IP"));

        // Validate the info in the address doc.
        try{
            // A separate document receives the combined text, so getValidatedTextForIP is applied
            // to the whole range rather than to either end.
            AddressDocument ip = new AddressDocument(true, false, false, true);
            // When the range is invalid, nothing is inserted, and the address child holds whatever
            // this empty document's validated text is.
            if(isAddressValid()) {
                ip.insertString(0, _ipFrom.getText() + "-" + _ipTo.getText(), null);
            }
            addressInfo.addChild("address", new core.StringElem(ip.getValidatedTextForIP()));
        }catch (BadLocationException ble) {
            // The address string must be bogus so don't add anything
        }

		addressInfo.addChild("readCommunityName", new core.StringElem(_snmpCommunityPanel.getReadCommunityName()) );
		addressInfo.addChild("writeCommunityName", new core.StringElem(_snmpCommunityPanel.getWriteCommunityName()) );

		return addressInfo;
	}

	/**
	 * @see AddressSubPanel#isAddressValid
	 */
	public boolean isAddressValid() {
		AddressDocument ipFrom = (AddressDocument)_ipFrom.getDocument();
        AddressDocument ipTo = (AddressDocument)_ipTo.getDocument();
        return ipFrom.isValidIP() && ipTo.isValidIP() && !ipFrom.getValidatedTextForIP().equals(ipTo.getValidatedTextForIP());
	}

    /**
     * Include and exclude checks both use the same range rule.
     */
    public boolean isAddressValidInclude() {
        return isAddressValid();
    }

    public boolean isAddressValidExclude() {
        return isAddressValid();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The labels are assigned only in the constructor. If one is null, the exception is
        // swallowed and the controls after it are left unchanged.
        try {
            _ipFromLabel.setEnabled(enabled);
            _ipFrom.setEnabled(enabled);
            _ipToLabel.setEnabled(enabled);
            _ipTo.setEnabled(enabled);
        } catch (NullPointerException e) {}
    }

    public void setDocumentListener(DocumentListener docListener) {
        _docListener = docListener;
        AddressDocument ipDoc = (AddressDocument)_ipFrom.getDocument();
        ipDoc.addDocumentListener(docListener);
        // The same listener goes on both documents, so an edit to either end notifies it.
        ipDoc = (AddressDocument)_ipTo.getDocument();
        ipDoc.addDocumentListener(docListener);

        _snmpCommunityPanel.setDocumentListener( docListener );
    }

    public void removeDocumentListener(DocumentListener docListener) {
        AddressDocument ipDoc = (AddressDocument)_ipFrom.getDocument();
        ipDoc.removeDocumentListener(docListener);
        ipDoc = (AddressDocument)_ipTo.getDocument();
        ipDoc.removeDocumentListener(docListener);

        _snmpCommunityPanel.removeDocumentListener( docListener );
    }

    public void setAddressInfo(core.Element address) {
        String myProtocol = address.getChild("protocol").stringValue();
        // Elements whose protocol is not "IP" leave the form unchanged.
        if ( ! myProtocol.equals( "IP" ) )
            return;

        String addressChild = address.getChild("address").stringValue();

        // Expects "from-to"; with no dash, both ends take the single address.
        _ipFrom.setText( addressChild.indexOf("-") < 0 ? addressChild : addressChild.substring(0, addressChild.indexOf("-")));
        _ipTo.setText( addressChild.substring(addressChild.indexOf("-") + 1));

        // Community names are optional here, but only readCommunityName is tested before both are
        // read.
        if ( address.hasChild("readCommunityName") ) {
            _snmpCommunityPanel.setReadCommunityName( address.getChild("readCommunityName").stringValue() );
            _snmpCommunityPanel.setWriteCommunityName( address.getChild("writeCommunityName").stringValue() );
        }
    }

    public void setError(final String errorMessage, boolean errorLevel) {
      // Only the label update is queued onto the Swing event thread, followed by re-layout and
      // repaint.
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            if (errorMessage.length() > 0)
               _errorMessage.setText(errorMessage);
            else
               _errorMessage.setTextLiteral("");
            IPRangePanel.this.invalidate();
            IPRangePanel.this.repaint();
         }
      });

      // True shows green and false shows red; the colour is set immediately on the caller's
      // thread.
      _indicatorLight.setColor(errorLevel == true ? Color.green : Color.red);
    }

    public void takeFocus() {
        _ipFrom.requestFocus();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( _ipFrom.getText() ).append("-").append( _ipTo.getText() )
                .append(";").append( _snmpCommunityPanel.toString() );

        return sb.toString();
    }

	/**
	 * Static method to determine validity of address info.
	 */
	public static boolean isAddressValidInclude(core.Element addr) {
		// Ignores addr and always accepts.
		boolean valid = true;
		return valid;
	}

    public static boolean isAddressValidExclude(core.Element addr) {
        boolean valid = true;
        return valid;
    }

    /**
     * Builds a grid. Row 0 holds the from label and field; row 1 holds the to label, field and
     * indicator light; row 2 holds the error label across three columns; row 3 holds the community
     * panel across two columns.
     */
    public IPRangePanel(SnmpCommunityPanel snmpCommunityPanel) {
        _snmpCommunityPanel = snmpCommunityPanel;

        setLayout(new GridBagLayout());
        setBackground(Color.white);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;


        constraints.insets = new Insets(0,0,5,5);

        AddressDocument docFrom = new AddressDocument(true, false, false);
        _ipFromLabel = new MVPLabel("AddressFrom", _ipFrom);
        _ipFromLabel.setEnabled(false);
        add(_ipFromLabel, constraints);

        _ipFrom.setDocument(docFrom);
        _ipFrom.setEnabled(false);

        constraints.gridx++;
        constraints.weightx = 0.0;
        add(_ipFrom, constraints);

        AddressDocument docTo = new AddressDocument(true, false, false);
        _ipToLabel = new MVPLabel("AddressTo", _ipTo);
        _ipToLabel.setEnabled(false);

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        add(_ipToLabel, constraints);

        _ipTo.setDocument(docTo);
        _ipTo.setEnabled(false);

        constraints.gridx++;
        constraints.weightx = 0.0;
        add(_ipTo, constraints);

        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        _indicatorLight = new IndicatorLight(Color.green);
        add(_indicatorLight, constraints);

        _errorMessage = new MVPLabel();
        _errorMessage.setForeground(Color.red);

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.gridwidth = 3;

        add(_errorMessage, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(15,0,0,0);
        add(_snmpCommunityPanel, constraints);

    }

}
