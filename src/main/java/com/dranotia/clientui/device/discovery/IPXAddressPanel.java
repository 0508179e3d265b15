/*
 * Edits an IPX address, a network number optionally followed by a colon and a node, and converts
 * between the form and a core.MapElem of type "Ipx", protocol "IPX" and the address.
 * getAddressInfo pads a short network number with leading zeros to 8 characters, and the instance
 * include and exclude checks run on that padded text. The static versions test an already built
 * element instead. There is no community panel, so the document listener goes only on the address
 * field, which starts disabled until setEnabled(true).
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.AddressDocument;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class IPXAddressPanel extends JPanel implements AddressSubPanel {
    MVPLabel _ipxNameLabel;
    // The following number is the valid count for the max hex address + the colon
    JTextField _ipxName = new JTextField( 8 + 1 + 12 );

    /**
     * Default button in effect before the field took focus, restored when focus leaves.
     */
    JButton _originalDefault;

    MVPLabel _errorMessage;
    IndicatorLight _indicatorLight;

    public void setAddressTextFieldDefaultButton(final JButton defaultButton) {
      // Swaps the root pane's default button while the field has focus. Each call adds another
      // listener.
      _ipxName.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e){
            _originalDefault = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(defaultButton);
         }

         public void focusLost(FocusEvent e){
            getRootPane().setDefaultButton(_originalDefault);
         }
      });
   }

    public Element getAddressInfo() {
        core.MapElem addressInfo = new core.MapElem();
        addressInfo.addChild("type", new core.StringElem("Ipx"));
        addressInfo.addChild("protocol", new core.StringElem("IPX"));
        AddressDocument ipNetwork = (AddressDocument)_ipxName.getDocument();
        try {
            // This will have the format like 0000abcd:012345abcdef
            String fullAddr = ipNetwork.getText(0, ipNetwork.getLength() );
            StringTokenizer tokens = new StringTokenizer(fullAddr, ":", false);
            int numTokens = tokens.countTokens();

            // Text with no tokens, more than two tokens, or a network part already 8 or more
            // characters long is stored unchanged.
            String tempAddr = fullAddr;
            String filler = "00000000";
            String token1 = "";
            String token2 = "";

            // switch to handle the case where the ipxname could have just the minimum number
            // of characters
            switch ( numTokens ){
                case 1:
                    // a single token pads the network id alone
                    token1 = tokens.nextToken();
                    int numChars = token1.length();
                    if ( numChars < 8 )
                        tempAddr =  filler.substring(0, 8 - numChars) + token1;

                    break;
                case 2:
                    token1 = tokens.nextToken();    // the network id
                    token2 = tokens.nextToken();    // the node

                    numChars = token1.length();
                    if ( numChars < 8 )
                        tempAddr = filler.substring(0, 8 - numChars) + token1 + ":" + token2;

                    break;
                default:
                        break;
            }

            addressInfo.addChild("address", new core.StringElem(tempAddr));
        } catch( BadLocationException ble ) {
            // The address string must be bogus so don't add anything
        }

        // If the text could not be read, the returned map has no address child.
        return addressInfo;
    }

    /**
     * @see AddressSubPanel#isAddressValid
     */
    public boolean isAddressValid() {
        AddressDocument ipNetwork = (AddressDocument)_ipxName.getDocument();
        // Format checking is left entirely to the document.
        return ipNetwork.isValidIPX();
    }

    public boolean isAddressValidInclude() {
        boolean validInclude = false;

        if ( isAddressValid() ) {
            // valid if a node is given or only the network number is present
            Element ansAddr = getAddressInfo();
            String ipx = ansAddr.getChild("address").stringValue();

            // A colon means a node is present; otherwise the network alone must be at most 8
            // characters. For example, "123456789" has no colon and 9 characters, so it fails.
            if ( ipx.indexOf(':') != -1 || ipx.length() <= 8 )
                validInclude = true;
        }

        return validInclude;
    }

    public boolean isAddressValidExclude() {
        boolean validExclude = false;

        if ( isAddressValid() ) {
            String addr = getAddressInfo().getChild("address").stringValue();
            // The all-zero network is rejected, including short input padded to it; for example,
            // "0" becomes "00000000".
            if ( !addr.equals("00000000")  )
                validExclude = true;
        }

        return validExclude;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        try {
            // The label is assigned only in the constructor. If it is null, the exception is
            // swallowed and the field is left unchanged.
            _ipxNameLabel.setEnabled(enabled);
            _ipxName.setEnabled(enabled);
        } catch (NullPointerException e) {}
    }

    public void setDocumentListener(DocumentListener docListener) {
        AddressDocument ipNetwork = (AddressDocument)_ipxName.getDocument();
        // Only the address field is observed, since this panel has no community fields.
        ipNetwork.addDocumentListener(docListener);
    }

    public void removeDocumentListener(DocumentListener docListener) {
        AddressDocument ipNetwork = (AddressDocument)_ipxName.getDocument();
        ipNetwork.removeDocumentListener(docListener);
    }

    public void setAddressInfo(core.Element address) {
        // Both type "Ipx" and protocol "IPX" must match, otherwise the form is left unchanged; the
        // address is shown exactly as stored.
        if ( ! address.getChild("type").stringValue().equals( "Ipx" ) )
            return;

        if ( !address.getChild("protocol").stringValue().equals( "IPX" ) )
            return;

        _ipxName.setText( address.getChild("address").stringValue() );
    }

    public void setError(final String errorMessage, boolean errorLevel) {
      // Only the label update is queued onto the Swing event thread; the indicator colour below is
      // set at once, green for true and red for false.
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            if (errorMessage.length() > 0)
               _errorMessage.setText(errorMessage);
            else
               _errorMessage.setTextLiteral("");
            IPXAddressPanel.this.invalidate();
            IPXAddressPanel.this.repaint();
         }
      });
      _indicatorLight.setColor(errorLevel == true ? Color.green : Color.red);
    }

    public void takeFocus() {
        _ipxName.requestFocus();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( _ipxName.getText() );

        return sb.toString();
    }

    /**
     * Static method to determine validity of address info.
     */
    public static boolean isAddressValidInclude(core.Element addr) {
        boolean validInclude = false;

        // Tests the address as stored, with no IPX format check and no padding. So "123456789"
        // fails, while "abc" passes because it has 3 characters.
        String ipx = addr.getChild("address").stringValue();
        if ( ipx.indexOf(':') != -1 || ipx.length() <= 8 )
                validInclude = true;

        return validInclude;
    }

    public static boolean isAddressValidExclude(core.Element addr) {
        boolean validExclude = false;

        String addrVal = addr.getChild("address").stringValue();
        // Only the exact text "00000000" is rejected.
        if ( !addrVal.equals("00000000") )
            validExclude = true;

        return validExclude;
    }

    /**
     * Builds a grid. Row 0 holds the label, field and indicator light; row 1 holds the red error
     * label across three columns.
     */
    public IPXAddressPanel() {
        setLayout(new GridBagLayout());
        setBackground(Color.white);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;

        constraints.insets = new Insets(0,0,5,5);

        AddressDocument doc = new AddressDocument(false, false, true);

        _ipxNameLabel = new MVPLabel("IPXNetworkNode", _ipxName);
        _ipxNameLabel.setEnabled(false);
        add(_ipxNameLabel, constraints);

        _ipxName.setDocument(doc);
        _ipxName.setEnabled(false);

        constraints.gridx++;
        constraints.weightx = 0.0;
        add(_ipxName, constraints);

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
    }

}
