package com.dranotia.clientui.device.discovery;

import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * This panel contains the various elements required for entering discovery
 * address information, including the radio buttons for selecting the appropriate
 * address type (IP range, single IP address or IPX address), and the panels for
 * prompting for the address information.  It manages two sub-panels; one contains
 * the radio buttons enclosed in a line border; the second is a sub-panel enclosed
 * in a line border, (i.e. an IP Range panel or an IP address panel) that contains
 * the various fields required for entering address information.
 * When options are selected via the radio buttons the second sub-panel is swapped out
 * per the requested address option.
 *
 */

public class AddressEntryPanel extends JPanel {
    /**
     * Lives in the layout but is never read or written by the methods shown here; the visible
     * sub-panel is held in _curAddressPanel instead.
     */
    JPanel _addressPanel;
    boolean _bIpx = false;
    boolean _rendezvous = false;

    MVPRadioButton _ipAddressRadio,
                   _ipRangeRadio,
                   _ipxAddressRadio,
                   _appletalkAddressRadio,
                   _rendezvousAddressRadio;

    SnmpCommunityPanel _snmpCommunityPanel =
        new SnmpCommunityPanel();
    JPanel _curAddressPanel;
    IPAddressPanel _ipAddressPanel = null;
    IPRangePanel _ipRangePanel = null;
    IPXAddressPanel _ipxAddressPanel = null;
    RendezvousAddressPanel _rendezvousAddressPanel = null;
    int _xMax = 0;
    int _yMax = 0;
    DocumentListener _documentListener;

    /**
     * Get a structure containing the address information in the panel
     *
     * @return  an element containing the address information
     */
    public Element  getAddressInfo() {
        AddressSubPanel     addressPanel;

        // _curAddressPanel always holds exactly one sub-panel at index 0, because
        // buildAddressPanel clears it before adding one and the constructor adds the IP panel
        // first.
        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);

        return(addressPanel.getAddressInfo());
    }


    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A NullPointerException ends the loop early, so any call after the failing one is
        // skipped; JPanel's constructor may call setEnabled before the radios and sub-panels
        // exist.
        try {
            _ipAddressRadio.setEnabled(enabled);
            _ipRangeRadio.setEnabled(enabled);
            // The IPX radio is enabled only when the whole panel is enabled and enableIpx has set
            // _bIpx; disabling the panel always turns it off.
            _ipxAddressRadio.setEnabled((enabled) ?    _bIpx    :    false);
            _snmpCommunityPanel.setEnabled(enabled);
            _ipAddressPanel.setEnabled(enabled);
            _ipRangePanel.setEnabled(enabled);
            _ipxAddressPanel.setEnabled(enabled);
        }
        catch (NullPointerException e) {
        }
    }
    /**
     * Stop the monitoring of changes to the text displayed in the address 
     * entry fields by the provided "document listener".
     * 
     * @param listener the text document listener to be removed
     */
    public void removeDocumentListener(DocumentListener listener) {
        _ipAddressPanel.removeDocumentListener(listener);
        _ipRangePanel.removeDocumentListener(listener);
        _ipxAddressPanel.removeDocumentListener(listener);
        _rendezvousAddressPanel.removeDocumentListener(listener);
        // The listener is cleared so that buildAddressPanel stops sending it a changedUpdate when
        // the sub-panel is swapped.
        _documentListener = null;
    }
    /**
     * Allow for the monitoring of changes to the text displayed in the address 
     * entry fields via the provided "document listener".
     * 
     * @param listener the text document listener to be notified of text changes
     */
    public void setDocumentListener(DocumentListener listener) {
        // This is stored before the sub-panels are wired, so that a later panel swap can notify
        // the same listener.
        _documentListener = listener;
        _ipAddressPanel.setDocumentListener(listener);
        _ipRangePanel.setDocumentListener(listener);
        _ipxAddressPanel.setDocumentListener(listener);
        _rendezvousAddressPanel.setDocumentListener(listener);
    }
    /**
     * Set the default button
     * 
     * @param button the default button
     */
    public void setAddressTextFieldDefaultButton(JButton button) {
        _ipAddressPanel.setAddressTextFieldDefaultButton(button);
        _ipRangePanel.setAddressTextFieldDefaultButton(button);
        _ipxAddressPanel.setAddressTextFieldDefaultButton(button);
        _rendezvousAddressPanel.setAddressTextFieldDefaultButton(button);
    }
    /**
     * Do addresses in this panel have valid values?
     * 
     * @return true if the value is valid ("normal" case)
     */
    public boolean isAddressValid() {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);

        return(addressPanel.isAddressValid());
    }
    
    public boolean isAddressValidInclude() {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);

        return(addressPanel.isAddressValidInclude());    
    }
    
    public boolean isAddressValidExclude() {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);

        return(addressPanel.isAddressValidExclude());
    }

    /**
     * Enable the ipx radio button
     */
    public void enableIpx() {
        _bIpx = true;
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    // This runs later on the event thread and copies the IP radio's current state,
                    // so IPX stays disabled while the panel is disabled.
                    _ipxAddressRadio.setEnabled(_ipAddressRadio.isEnabled());
                    revalidate();
                    repaint();
                }
            }
        );
    }

    /**
     * Enable rendezvous support
     */
    public void enableRendezvous() {
        _rendezvous = true;
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    revalidate();
                    repaint();
                }
            }
        );
    }

    /**
     * Set the address information to be displayed in the panel
     *
     * @param addressInfo   an element containing the address information
     */
    public void setAddressInfo(Element addressInfo) {
        AddressSubPanel     addressPanel;
        String              protocol;
        Element             subElement;

        // The protocol and address children must exist; a missing child leads to a
        // NullPointerException when its value is read.
        subElement = addressInfo.getChild("protocol");
        protocol = subElement.stringValue();
        if (protocol.equals("IP")) {
            subElement = addressInfo.getChild("address");
            if (subElement.stringValue().indexOf("-") != -1) {
                _ipRangeRadio.setSelected(true);
                _ipRangePanel.setSnmpCommunityPanel( _snmpCommunityPanel );
                protocol = "IPRANGE";
            }
            else
                _ipAddressRadio.setSelected(true);
        }
        else if (protocol.equals("IPX")) {
            _ipxAddressRadio.setSelected(true);
        }
        else if (protocol.equals("RENDEZVOUS")) {
        }
        // Selecting a radio programmatically does not fire its action listener, so the sub-panel
        // is built here explicitly before the address is loaded into it.
        buildAddressPanel(protocol);
        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);
        addressPanel.setAddressInfo(addressInfo);
    }

    /**
     * Set the focus to the first address field
     */
    public void takeFocus() {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);

        addressPanel.takeFocus();
    }

    /**
     * Get the data in the panel formated as a discovery address
     * element.
     */
    public String toString() {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);
        return(addressPanel.toString());
    }

    /**
     * Set the font and appearance of the component(s) displaying the
     * error message.  If <code>errorString</code> is null or an empty string
     * then the normal font and color will be used.
     *
     * @param errorString   error string to be displayed
     * @param bEnable       font and appearance enabled or disabled
     */
    public void setError(String errorString, boolean bEnable) {
        AddressSubPanel     addressPanel;

        addressPanel = (AddressSubPanel)_curAddressPanel.getComponent(0);
        addressPanel.setError(errorString, bEnable);
    }

    /**
     * Build the appropriate address panel for the type of address or
     * range entry requested.  This is done by clearing _curAddressPanel
     * using it's removeAll method and then adding the appropriate replacement
     * sub-panel.
     *
     * @param   protocol    sub-panel is determined by protocol
     */
    private void buildAddressPanel(String protocol) {

        // Clearing first keeps the single-child rule that every getComponent(0) call in this class
        // relies on.
        _curAddressPanel.removeAll();

        if (protocol.equals("IP")) {
            _curAddressPanel.add(_ipAddressPanel);
        }
        else if (protocol.equals("IPRANGE")) {
            _curAddressPanel.add(_ipRangePanel);
        }
        else if (protocol.equals("IPX")) {
            _curAddressPanel.add(_ipxAddressPanel);
        }
        else if (protocol.equals("RENDEZVOUS")) {
            _curAddressPanel.add(_rendezvousAddressPanel);
        }
        else
            _curAddressPanel.add(_ipAddressPanel);

        AddressSubPanel panel = (AddressSubPanel)_curAddressPanel.getComponent(0);
        panel.takeFocus();
        // Every sub-panel is given the same fixed size, the largest computed in the constructor,
        // so the dialog does not resize when options change.
        _curAddressPanel.setPreferredSize(new Dimension(_xMax, _yMax));
        _curAddressPanel.setMinimumSize(new Dimension(_xMax, _yMax));
        if (_documentListener != null)
            _documentListener.changedUpdate(null);
        revalidate();
        repaint();
    }

    /**
     * Create the panel containing the radio buttons, and prebuild the
     * panels for the various address/range entry options available.  Also
     * add the default sub-panel for before the appropriate radio button is
     * selected.
     */
    public AddressEntryPanel() {
        JPanel      tempPanel;

        setLayout(new GridBagLayout());
        setBackground(Color.white);
        GridBagConstraints  c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;

        tempPanel = new JPanel();
        tempPanel.setLayout(new GridBagLayout());
        tempPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.darkGray), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        tempPanel.setBackground(Color.white);
        GridBagConstraints  c1 = new GridBagConstraints();
        c1.anchor = GridBagConstraints.NORTHWEST;
        c1.gridy = 0;
        c1.gridx = 0;
        c1.weightx = 1.0;
        c1.insets = new Insets(0, 0, 0, 0);

        MVPRadioButtonGroup	buttonGroup = new MVPRadioButtonGroup();
        _ipAddressRadio = new MVPRadioButton("IPAddressSubnetHostname");
        _ipAddressRadio.setBackground(Color.white);
        _ipAddressRadio.setSelected(true);
        _ipAddressRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
		// Adds the snmp panel to the address panels that use it.
		_ipAddressPanel.setSnmpCommunityPanel( _snmpCommunityPanel );
                buildAddressPanel("IP");
            }
        });
        // All radios start disabled; they become usable only through setEnabled, and IPX also
        // needs enableIpx.
        _ipAddressRadio.setEnabled(false);
	buttonGroup.add( _ipAddressRadio );
        MVPHelpButton helpButton = new MVPHelpButton(_ipAddressRadio, "DiscoverAddress");
        helpButton.setBackground(Color.white);
        JPanel tempPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        tempPanel2.setBackground(Color.white);
        tempPanel2.add(_ipAddressRadio);
        tempPanel2.add(helpButton);
        tempPanel.add(tempPanel2, c1);

        _ipRangeRadio = new MVPRadioButton("IPAddressRange");
        _ipRangeRadio.setBackground(Color.white);
        _ipRangeRadio.setSelected(false);
        _ipRangeRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
		// Adds the snmp panel to the address panels that use it.
		_ipRangePanel.setSnmpCommunityPanel( _snmpCommunityPanel );
                buildAddressPanel("IPRANGE");
            }
        });
        _ipRangeRadio.setEnabled(false);
        buttonGroup.add( _ipRangeRadio );

        helpButton = new MVPHelpButton(_ipRangeRadio, "DiscoverRange");
        helpButton.setBackground(Color.white);
        tempPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        tempPanel2.setBackground(Color.white);
        tempPanel2.add(_ipRangeRadio);
        tempPanel2.add(helpButton);
        c1.gridy++;
        tempPanel.add(tempPanel2, c1);

        _ipxAddressRadio = new MVPRadioButton("IPXAddress");
        _ipxAddressRadio.setBackground(Color.white);
        _ipxAddressRadio.setSelected(false);
        _ipxAddressRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                buildAddressPanel("IPX");
            }
        });
        _ipxAddressRadio.setEnabled(false);
        buttonGroup.add( _ipxAddressRadio );

        helpButton = new MVPHelpButton(_ipxAddressRadio, "DiscoverIPX");
        helpButton.setBackground(Color.white);
        tempPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        tempPanel2.setBackground(Color.white);
        tempPanel2.add(_ipxAddressRadio);
        tempPanel2.add(helpButton);
        c1.gridy++;
        // Giving the last row the vertical weight pushes the radio rows to the top of the bordered
        // panel.
        c1.weighty = 1.0;
        tempPanel.add(tempPanel2, c1);
        
        add(tempPanel, c);

        _curAddressPanel = new JPanel();
        _curAddressPanel.setBackground(Color.white);
        _curAddressPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.darkGray), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        Dimension   preferredSize = new Dimension();

        // The IP range and IP address panels are built with the same SNMP community panel
        // instance, so the one shown owns it.
        _ipRangePanel = new IPRangePanel(_snmpCommunityPanel);
        preferredSize = _ipRangePanel.getPreferredSize();
        if (preferredSize.width > _xMax)
            _xMax = preferredSize.width;
        if (preferredSize.height > _yMax)
            _yMax = preferredSize.height;

        _ipAddressPanel = new IPAddressPanel(_snmpCommunityPanel);
        preferredSize = _ipAddressPanel.getPreferredSize();
        if (preferredSize.width > _xMax)
            _xMax = preferredSize.width;
        if (preferredSize.height > _yMax)
            _yMax = preferredSize.height;

        _ipxAddressPanel = new IPXAddressPanel();
        preferredSize = _ipxAddressPanel.getPreferredSize();
        if (preferredSize.width > _xMax)
            _xMax = preferredSize.width;
        if (preferredSize.height > _yMax)
            _yMax = preferredSize.height;

        _rendezvousAddressPanel = new RendezvousAddressPanel();
        preferredSize = _rendezvousAddressPanel.getPreferredSize();
        if (preferredSize.width > _xMax)
            _xMax = preferredSize.width;
        if (preferredSize.height > _yMax)
            _yMax = preferredSize.height;
        
        // 20 pixels makes room for the 10-pixel empty border on each side; for example, a widest
        // child of 300 gives a 320-pixel container.
        _xMax += 20;
        _yMax += 20;
        _curAddressPanel.setPreferredSize(new Dimension(_xMax, _yMax));
        _curAddressPanel.setMinimumSize(new Dimension(_xMax, _yMax));

        _curAddressPanel.add(_ipAddressPanel);

        c.gridy++;
        // The -2 top inset overlaps the two line borders so they appear as a single line.
        c.insets = new Insets(-2, 0, 0, 0);
        add(_curAddressPanel, c);
    }
}
