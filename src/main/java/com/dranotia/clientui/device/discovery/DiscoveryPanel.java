package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This is a container for displaying a device discovery pane ({@link DiscoveryPane})
 * and full discovery and stop discovery buttons.  A full discovery is posted to the
 * output conduit rather than run directly on the event dispatch thread.
 *
 */

public class DiscoveryPanel extends MVPanel implements MVEventListener {
    VisualProxy         _discoveryPane;
    JPanel              _buttonPanel = new JPanel();
    MVPButton           _fullDiscoveryButton,
                        _stopDiscoveryButton;

    /**
     * An event has occurred, to which this panel may have some interest.
     *
     * @param  source  the source of the event
     * @param  info    additional information about the event
     * @param  event   the type of event
     * @return true implies that the event was handled
     */
    public boolean eventOccurred(Object source, Object info, int event) {
        switch (event) {
            // 2 always re-enables full discovery; 3 enables it only when the pane is not
            // synchronizing, though either path still requires includes.
            case 2:
                enableFullDiscovery(true);
                break;
            case 3:
                enableFullDiscovery(!((DiscoveryPane)_discoveryPane).isSynchronizing());
                break;
            // an update has occurred on the discovery pane
            case 13:
                // The info object is assumed non-null for event 13; a null info throws a
                // NullPointerException here.
                if (info.equals("DiscoveryPane:discoveryComplete")) {
                    enableFullDiscovery(true);
                    if (_stopDiscoveryButton != null)
                        _stopDiscoveryButton.setEnabled(false);
                    // Returning true here skips the superclass handler for these two
                    // notifications; other event 13 messages fall through to it.
                    return true;
                }
                else if (info.equals("DevicesTab:setDataComplete")) {
                	enableFullDiscovery(true);
                	return true;
                }
                break;
        }

        return super.eventOccurred(source, info, event);
    }

    /**
     * Synchronize the discovery data with the back-end.
     *
     * @param listener  An object to be notified when this panel is synchronized.
     */
    public void synchronize(SynchronizationListener listener) {
        _discoveryPane.synchronize(listener);
    }

    /**
     * Enable or disable this component, and the table and buttons
     * contained within.
     *
     * @param enabled   enable/disable component
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            enableFullDiscovery(enabled);
            ((DiscoveryPane)_discoveryPane).setEnabled(enabled);
        }
        catch (NullPointerException e) {
            // ignored; the contained components may not exist yet
        }  
    }

    /**
     * Enable the full discovery buttons.  If there are any includes in
     * the discovery table, then this button will be enabled, otherwise
     * it will not be.
     *
     * @param bEnable   enable/disable button
     */
    public void enableFullDiscovery(boolean bEnable) {
        try {
            // The button is enabled only when the pane has includes, whatever bEnable says; the
            // catch also covers panels built without buttons, where the field is null.
            if (((DiscoveryPane)_discoveryPane).hasIncludes())
                _fullDiscoveryButton.setEnabled(bEnable);
            else
                _fullDiscoveryButton.setEnabled(false);
        }
        catch (NullPointerException e) {
            // ignored; the button may not exist
        }  

    }

    /**
     * Perform a complete discovery.  The work is posted to the output
     * conduit.
     */
    protected void onFullDiscovery() {
        // The discovery runs through the conduit rather than on the event thread, and the stop
        // button is enabled at once without waiting for it to begin.
        _conduit.post(new Runnable() {
            public void run() {
                // Turn off prompting, then synchronize without a listener.
                ((DiscoveryPane)_discoveryPane).setPrompt(false);
                synchronize(null);
            }
        });
        _stopDiscoveryButton.setEnabled(true);
    }

    /**
     * Cancel the discovery that is currently underway.
     */
    protected void onStopDiscovery() {
        _stopDiscoveryButton.setEnabled(false);
        _fullDiscoveryButton.setEnabled(true);
        // Event 7 is raised on this panel itself, so the cancel message goes through the normal
        // event handling before the pane is told to stop.
        eventOccurred(this, VisualProxy._labels.getString("CancellingDiscovery"), 7);
        ((DiscoveryPane)_discoveryPane).onStopDiscovery();
    }

    /**
     * Create a panel that includes the device discovery table and
     * the discovery buttons.
     * Also, displays the contextual help button
     *
     * @param conduit       the output conduit
     */
    public DiscoveryPanel(OutputConduit conduit) {
        // The default shows both discovery buttons.
        this(conduit, new Boolean(true));
    }

    /**
     * Create a panel that includes the device discovery table and
     * optional discovery buttons provided by <code>showButtons</code>.
     * Also, displays the contextual help button
     *
     * @param conduit       the output conduit
     * @param showButtons   display discovery buttons
     */
    public DiscoveryPanel(OutputConduit conduit, Boolean showButtons) {
        super(conduit);
        this.setLayout(new BorderLayout());

        Hashtable               attributes;

        attributes = new Hashtable();
        attributes.put("identity", "Discovery");
        _discoveryPane = _conduit.requestVisualProxy("clientui.device.discovery.DiscoveryPane", attributes);
        // Registers for events 2 through 13; eventOccurred handles 2, 3 and 13 itself and passes
        // the rest to the superclass.
        for (int i = 4; i <= 8; i++) {
            _discoveryPane.registerForEvent(i, this);
        }
        _discoveryPane.registerForEvent(2, this);
        _discoveryPane.registerForEvent(3, this);
        _discoveryPane.registerForEvent(11, this);
        _discoveryPane.registerForEvent(12, this);
        _discoveryPane.registerForEvent(10, this);
        _discoveryPane.registerForEvent(9, this);
        _discoveryPane.registerForEvent(13, this);
        add((JComponent)_discoveryPane, BorderLayout.CENTER);

        _buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // Auto-unboxing a null showButtons throws a NullPointerException.
        if (showButtons) {
            _fullDiscoveryButton = new MVPButton("FullDiscovery");
            // Called after the button exists so that the includes check applies; with no includes
            // the button starts disabled.
            enableFullDiscovery(true);
            _fullDiscoveryButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onFullDiscovery();
                }
            });
            _buttonPanel.add(_fullDiscoveryButton);
            _stopDiscoveryButton = new MVPButton("StopDiscovery");
            _stopDiscoveryButton.setEnabled(false);
            _stopDiscoveryButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onStopDiscovery();
                }
            });
            _buttonPanel.add(_stopDiscoveryButton);
        }
        else {
            // Null buttons are allowed; onFullDiscovery and onStopDiscovery do not check for null,
            // so they can only be reached through the buttons.
            _fullDiscoveryButton = null;
            _stopDiscoveryButton = null;
        }
        _buttonPanel.add(new MVPContextHelpButton(conduit, "tips_discover"));

        this.add(_buttonPanel, BorderLayout.SOUTH);
    }
}
