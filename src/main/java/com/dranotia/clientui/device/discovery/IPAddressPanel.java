/*
 * Edits one IP address or host name plus SNMP community names for device discovery, and converts
 * between the form and a core.MapElem holding type, protocol, address and both community names.
 * The address field uses an AddressDocument, which isAddressValid and getAddressInfo use to check
 * the text and produce the stored address. One DocumentListener is kept so it can go on the field
 * and on whichever community panel is current, including one swapped in later by
 * setSnmpCommunityPanel. The label and field start disabled, so callers must call setEnabled(true)
 * before anyone can type.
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

public class IPAddressPanel extends JPanel implements AddressSubPanel {
   MVPLabel _ipNameLabel;
   JTextField _ipName = new JTextField(20);
   SnmpCommunityPanel _snmpCommunityPanel;
   /**
    * Remembered by setDocumentListener so a replacement community panel gets the same listener; it
    * stays null until that call.
    */
   DocumentListener _docListener;
   /**
    * Default button that was active before the address field took focus, put back when focus
    * leaves.
    */
   JButton _originalDefault;

   MVPLabel _errorMessage;
   IndicatorLight _indicatorLight;

   public void setAddressTextFieldDefaultButton(final JButton defaultButton) {
      // Each call adds another listener. While the field has focus, the root pane's default button
      // (the one Enter activates) is defaultButton. getRootPane() must be non-null, so the panel
      // has to be inside a window when focus changes.
      _ipName.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e){
            _originalDefault = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(defaultButton);
         }

         public void focusLost(FocusEvent e) {
            getRootPane().setDefaultButton(_originalDefault);
         }
      });
   }


    public void setSnmpCommunityPanel(SnmpCommunityPanel panel) {
        // The old panel is taken out of the layout first, so only one community panel occupies
        // that row.
        remove(_snmpCommunityPanel);
        _snmpCommunityPanel = panel;
        // Passes the stored listener, which is null if setDocumentListener has not yet been
        // called.
        _snmpCommunityPanel.setDocumentListener(_docListener);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        // Row 2, below the error message, where the constructor placed the first community panel;
        // the previous panel is removed above.
        constraints.gridy = 2;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(15,0,0,0);
        add(_snmpCommunityPanel, constraints);
    }

	public core.Element getAddressInfo() {
		core.MapElem addressInfo = new core.MapElem();
		addressInfo.addChild("type", new core.StringElem("Ip"));
		addressInfo.addChild("protocol", new core.StringElem("IP"));

		// Validate the info in the address doc.
		AddressDocument ip = (AddressDocument)_ipName.getDocument();

		// Stores the document's validated text, not the raw field text.
		addressInfo.addChild("address", new core.StringElem(ip.getValidatedTextForIP()));
		addressInfo.addChild("readCommunityName", new core.StringElem(_snmpCommunityPanel.getReadCommunityName()) );
		addressInfo.addChild("writeCommunityName", new core.StringElem(_snmpCommunityPanel.getWriteCommunityName()) );

		return addressInfo;
	}

	/**
	 * @see AddressSubPanel#isAddressValid
	 */
	public boolean isAddressValid() {
		AddressDocument ip = (AddressDocument)_ipName.getDocument();

        // The entry passes if the document judges it either a valid IP address or a valid host
        // name.
        boolean valid = ip.isValidIP() || ip.isValidHostName();
        return valid;
	}

    public boolean isAddressValidInclude() {
        return isAddressValid();
    }

    public boolean isAddressValidExclude() {
        return isAddressValid();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // _ipNameLabel is assigned only in the constructor. If it is still null, the
        // NullPointerException is swallowed, and the field on the next line is then left
        // unchanged.
        try {
           _ipNameLabel.setEnabled(enabled);
            _ipName.setEnabled(enabled);
        } catch (NullPointerException e) {}
    }

    public void setDocumentListener(DocumentListener docListener) {
        _docListener = docListener;
        AddressDocument ipDoc = (AddressDocument)_ipName.getDocument();
        // The cast depends on the AddressDocument that the constructor installed on the field.
        ipDoc.addDocumentListener(docListener);

        _snmpCommunityPanel.setDocumentListener( docListener );
    }

    public void removeDocumentListener(DocumentListener docListener) {
        AddressDocument ipDoc = (AddressDocument)_ipName.getDocument();
        ipDoc.removeDocumentListener(docListener);

        _snmpCommunityPanel.removeDocumentListener( docListener );
    }

    public void setAddressInfo(core.Element address) {
        String myProtocol = address.getChild("protocol").stringValue();
        // Elements whose protocol is not "IP" leave the form unchanged.
        if ( ! myProtocol.equals( "IP" ) )
            return;

        _ipName.setText( address.getChild("address").stringValue() );

        _snmpCommunityPanel.setReadCommunityName( address.getChild("readCommunityName").stringValue() );
        _snmpCommunityPanel.setWriteCommunityName( address.getChild("writeCommunityName").stringValue() );
    }

    public void setError(final String errorMessage, boolean errorLevel) {
      // Only the label update is queued onto the Swing event thread; invalidate and repaint make
      // the layout re-measure the new text. The indicator colour below is set at once on the
      // caller's thread.
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            if (errorMessage.length() > 0)
               _errorMessage.setText(errorMessage);
            else
               _errorMessage.setTextLiteral("");
            IPAddressPanel.this.invalidate();
            IPAddressPanel.this.repaint();
         }
      });

      // A true errorLevel shows green and false shows red.
      _indicatorLight.setColor(errorLevel == true ? Color.green : Color.red);
    }

    public void takeFocus() {
        _ipName.requestFocus();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Produces the address text, then ";", then the community panel's own string.
        sb.append( _ipName.getText() ).append(";").append( _snmpCommunityPanel.toString() );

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
     * Builds a grid. Row 0 holds the label, field and indicator light; row 1 holds the red error
     * label across three columns; row 2 holds the community panel across two columns.
     */
    public IPAddressPanel(SnmpCommunityPanel snmpCommunityPanel) {
        _snmpCommunityPanel = snmpCommunityPanel;

        setLayout(new GridBagLayout());
        setBackground(Color.white);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;

        constraints.insets = new Insets(0,0,5,5);

        AddressDocument doc = new AddressDocument(true, true, false, true);

        _ipNameLabel = new MVPLabel( "Address", _ipName );
        _ipNameLabel.setEnabled(false);
        add(_ipNameLabel, constraints);

        // Every later cast of this field's document to AddressDocument relies on this call.
        _ipName.setDocument(doc);
        _ipName.setEnabled(false);

        constraints.gridx++;
        constraints.weightx = 0.0;
        add(_ipName, constraints);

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
        // A weighty of 1.0 gives this last row the spare vertical space, which keeps the rows
        // above pinned to the top.
        constraints.weighty = 1.0;
            constraints.gridwidth = 2;
            constraints.insets = new Insets(15,0,0,0);
            add(_snmpCommunityPanel, constraints);

        _indicatorLight.setColor(Color.green);
    }

}
