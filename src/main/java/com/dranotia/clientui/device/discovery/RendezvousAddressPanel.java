/*
 * Provides an AddressSubPanel for a rendezvous address: one text field backed by an
 * AddressDocument, an indicator light and an error label. getAddressInfo turns the field text into
 * a map with fixed "type" and "protocol" entries plus an "address" entry padded with leading
 * zeros, and setAddressInfo writes such a map back into the field. The validity methods combine
 * the document's isValidIPX check with further tests on the padded address; static variants apply
 * the same tests to an address map that has already been built.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.AddressDocument;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.MapElem;
import core.StringElem;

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

public class RendezvousAddressPanel extends JPanel
implements AddressSubPanel
{
    /**
     * Its document is replaced by an AddressDocument in the constructor; the casts in the other
     * methods rely on that.
     */
    JTextField _rendezvousDomain = new JTextField(21);
    JButton _originalDefault;

    MVPLabel _rendezvousDomainLabel;
    MVPLabel _errorMessage;
    IndicatorLight _indicatorLight;

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public void setAddressTextFieldDefaultButton(final JButton defaultButton)
    {
        // While the field has focus, the root pane's default button is swapped for the given one,
        // and the saved button is restored on focus loss. The panel must be inside a root pane
        // when these focus events arrive.
        _rendezvousDomain.addFocusListener(new FocusListener() {
            public void focusGained( FocusEvent fe ){
                _originalDefault = getRootPane().getDefaultButton();
                getRootPane().setDefaultButton(defaultButton);
            }
            public void focusLost( FocusEvent fe ){
              getRootPane().setDefaultButton(_originalDefault);
            }
        });
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public Element getAddressInfo() // implements AddressSubPanel
    {
        // The "type" and "protocol" values here are the same pair that setAddressInfo requires
        // before it accepts data.
        MapElem addrData = new MapElem();
        addrData.addChild( "type", new StringElem( "Rendezvous" ) );
        addrData.addChild( "protocol", new StringElem( "RENDEZVOUS" ) );

        // The rendezvous value is stored in the address field.
        AddressDocument rendezvousDocument = (AddressDocument)_rendezvousDomain.getDocument();
        String rendezvousValue = null;
        try
        {
            rendezvousValue = rendezvousDocument.getText(0,rendezvousDocument.getLength());
            String tempVal;
            StringTokenizer tokenIt = new StringTokenizer(rendezvousValue,":",false);
            String zeros = "00000000";
            
            // Zero tokens (empty text) and three or more tokens leave the text unchanged. With one
            // token the whole raw text is padded, so "ABC:" becomes "0000ABC:".
            switch (tokenIt.countTokens())
            {
                case 1:
                {
                    // A single value: pad it to 8 chars with leading zeros.
                    tempVal = rendezvousValue;
                    int leng = rendezvousValue.length();
                    // For example, "1A2B" has length 4, so "0000" is prepended, giving "00001A2B".
                    // Text of 8 or more characters is kept as is.
                    if (leng < 8)
                        rendezvousValue = zeros.substring(0,8-leng)+tempVal;
                        
                    break;
                }
                
                case 2:
                {
                    // Two values separated by ':': pad the first one to 8 chars with leading zeros.
                    
                    String ipxVal = tokenIt.nextToken();
                    String macVal = tokenIt.nextToken();
                    int leng = ipxVal.length();
                    // For example, "ABC:0011" gives "00000ABC:0011"; only the part before ':' is
                    // padded, and a first part of 8 or more characters leaves the text unchanged.
                    if (leng < 8)
                        rendezvousValue = zeros.substring(0,8-leng)+ipxVal+":"+macVal; 
                }
                default:
                
                    break;
            }
            
            // When getText throws, this line is skipped and the map carries only "type" and
            // "protocol".
            addrData.addChild( "address", new StringElem( rendezvousValue ) );
        }
        catch( BadLocationException x )
        { 
        }

        return addrData;
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean isAddressValid()   // implements AddressSubPanel
    {
        // Delegates entirely to the document's isValidIPX check on the current text.
        return ((AddressDocument)_rendezvousDomain.getDocument()).isValidIPX();
    }
    
    public boolean isAddressValidInclude()
    {
        // If its not a valid ipx or an ipx with mac then forget it.
        boolean retVal = false;

        if( isAddressValid() )
        {
            Element add = getAddressInfo();
            String ipx = add.getChild( "address" ).stringValue();
            // After padding, a single value shorter than 8 characters becomes exactly 8, so the
            // length test accepts any single value of at most 8 characters, and the ':' test
            // accepts every two-part value.
            if(ipx.indexOf(':')!= -1 || ipx.length() <=8) 
                retVal = true;
        }

        return retVal;
    }
    
    public boolean isAddressValidExclude()
    {
        boolean retVal = false;

        if( isAddressValid() )
        {
            Element add = getAddressInfo();
            String ipx = add.getChild( "address" ).stringValue();
            // Compares the padded form, so an input such as "0" pads to "00000000" and is
            // rejected.
            if(!ipx.equals("00000000"))
                retVal = true;
        }

        return retVal;
    }
    
    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public void setEnabled(boolean enabled)
    {
        // The try covers only the label and the field; the indicator light and the error label
        // keep their state.
        super.setEnabled(enabled);
        
        try
        {
            _rendezvousDomainLabel.setEnabled(enabled);
            _rendezvousDomain.setEnabled(enabled);
        }
        catch( NullPointerException x ){/* the components may not be created yet */}
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------
	public void setDocumentListener( DocumentListener listener )
	{
		((AddressDocument)_rendezvousDomain.getDocument()).addDocumentListener( listener );
	}

    //-------------------------------------------------------------------------------------------------------------------------------------------------
	public void removeDocumentListener( DocumentListener listener )
	{
		((AddressDocument)_rendezvousDomain.getDocument()).removeDocumentListener( listener );
	}

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    
    public void setAddressInfo( Element data )
    {
        // turn the incoming data into a string and stuff it into the rendezvousDomain
        if (!(data.getChild("type").stringValue()).equals("Rendezvous")) return;
        // Both checks must match the pair written by getAddressInfo; otherwise the method returns
        // and the field keeps its text.
        if (!(data.getChild("protocol").stringValue()).equals("RENDEZVOUS")) return;
        
        // The stored address, possibly zero-padded, goes into the field as is.
        _rendezvousDomain.setText(data.getChild( "address" ).stringValue());
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public void takeFocus()
    {
    	_rendezvousDomain.requestFocus();
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public void setError(final String errorMessage,final boolean ok)
    {
        // The label text changes later on the event thread, while the indicator colour below is
        // set at once on the calling thread, so the light can change before the message does.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // An empty message goes through setTextLiteral("") rather than setText.
                if (errorMessage.length() > 0)
                    _errorMessage.setText(errorMessage);
                else
                    _errorMessage.setTextLiteral("");
                
                invalidate();
                repaint();
            }
        });
        
        _indicatorLight.setColor(ok ? Color.green : Color.red);
    }
    
    //-------------------------------------------------------------------------------------------------------------------------------------------------
    public String toString()
    {
        // Returns the raw field text, not the padded form built by getAddressInfo.
        return _rendezvousDomain.getText();
    }
    
    //-------------------------------------------------------------------------------------------------------------------------------------------------
	public static boolean isAddressValidInclude(Element data)
	{
	   // Same test as the instance version, but applied to an already-built address map and
	   // without the document's isValidIPX check.
	   boolean retVal = false;

	   String ipx = data.getChild( "address" ).stringValue();
	   if(ipx.indexOf(':')!= -1 || ipx.length() <=8) retVal = true;

	   return retVal;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------
	public static boolean isAddressValidExclude(Element data)
	{
	   // Same as the instance version, but without the document's isValidIPX check; the map's
	   // address is expected to be padded already.
	   boolean retVal = false;

	   String ipx = data.getChild( "address" ).stringValue();
	   if(!ipx.equals("00000000")) retVal = true;

	   return retVal;
	}

    //-------------------------------------------------------------------------------------------------------------------------------------------------
	public RendezvousAddressPanel()
	{
		setLayout( new GridBagLayout() );
        setBackground(Color.white);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.insets = new Insets( 0, 0, 5, 5 );

	    // The label and the field start disabled, so a caller has to call setEnabled(true) before
	    // the user can type.
	    AddressDocument rendezvousDomainADoc = new AddressDocument(false,false,true);

        _rendezvousDomainLabel = new MVPLabel( "RendezvousAddress", _rendezvousDomain );
        _rendezvousDomainLabel.setEnabled(false);
		add( _rendezvousDomainLabel, gbc );
        
        _rendezvousDomain.setDocument(rendezvousDomainADoc);
        _rendezvousDomain.setEnabled(false);
        // The field and the indicator light share row 1; the error label spans three columns on
        // row 2.
        gbc.gridx = 0;
		gbc.gridy ++;
		gbc.insets = new Insets( 10, 10, 10, 10 );
        gbc.weightx = 0.0;
		add( _rendezvousDomain, gbc );

		gbc.gridx ++;
		gbc.fill = GridBagConstraints.NONE;
        _indicatorLight = new IndicatorLight( Color.green );
		add( _indicatorLight,gbc );

        _errorMessage = new MVPLabel();
		_errorMessage.setForeground(Color.red );
		gbc.gridy ++;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.gridwidth = 3;
		add( _errorMessage, gbc );

	}

}
