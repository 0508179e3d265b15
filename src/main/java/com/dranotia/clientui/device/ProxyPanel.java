/*
 * Shows a device's visual proxy inside a titled panel while the device reports bidi as active, and
 * otherwise shows a not-responding message with a Refresh button. activate starts things: it can
 * observe the device's bidiStatus, and it feeds the current value into event, so the first state
 * and later changes take the same path. event checks the device's capability through the
 * GetFilteredDevices rule before it asks for a proxy, then registers for the proxy's events and
 * swaps the panel contents on the Swing event thread. _proxy is the state the methods share: only
 * the active branch sets it and only the status branch clears it, while shutDown and synchronize
 * act on it when it is present.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

class ProxyPanel extends MVPanel implements EventListener
{
    /**
     * Device id used as the observer target, the rule argument, the proxy's Target parameter and
     * the refresh target.
     */
    String _device;
    VisualProxy _proxy = null;
    String _proxyName;
    /**
     * Base parameters for the proxy request; each request works on a clone, so adding Target never
     * changes this table.
     */
    Hashtable _params;
    /**
     * Set by the first activate call, so later calls do not post another observer registration.
     */
    boolean _active = false;
    /**
     * Capability list passed to GetFilteredDevices; the constructor replaces this empty default.
     */
    ListElem _capability = new ListElem();
    boolean _observeBidi;


    /**
     * Any value other than bidiActive counts as a status change and removes the proxy. A
     * bidiActive value while a proxy already exists does nothing, so repeated notices do not build
     * a second proxy.
     */
    public void event(String objName, String method, Element args)
    {
        if (args.stringValue().equals("bidiActive"))
        {
            // The rule call and the proxy request run through _conduit.post, not on the calling
            // thread; only the widget swap is handed to the Swing thread.
            if (_proxy == null)
                _conduit.post(new Runnable() {
                    public void run() {
                        // GetFilteredDevices gets the capability and a one-device list. Exactly
                        // one child back means the device passed the filter; zero or any other
                        // count shows the incapable label. A RuleException skips both branches and
                        // leaves the panel as it was.
                        try
                        {
                            // first check that the device has the correct capability
                            if (_conduit.callRule("GetFilteredDevices",
                                                  new ListElem().add(_capability)
                                                                .add(new ListElem().add(_device))).getNumChildren() == 1)
                            {
                                // it has the capability, so get the proxy
                                Hashtable params = (Hashtable)_params.clone();
                                // Target names this panel's device for the proxy.
                                params.put("Target", _device);
                                _proxy = _conduit.requestVisualProxy(_proxyName, params);
                                ((JComponent)_proxy).setBackground(Color.white);

                                // now watch for update events
                                _proxy.registerForEvent(2,ProxyPanel.this);
                                // Ids 2 through 8, 11 and 12 are registered here, and the status
                                // branch unregisters the same set, so the two lists must be
                                // changed together.
                                _proxy.registerForEvent(3,ProxyPanel.this);
                                for (int i=4; i<=8; i++)
                                    _proxy.registerForEvent(i,ProxyPanel.this);
                                _proxy.registerForEvent(11,ProxyPanel.this);
                                _proxy.registerForEvent(12,ProxyPanel.this);

                                // create the scrollpane
                                final JComponent pane;
                                // A proxy that tracks the viewport in both width and height sizes
                                // itself to the panel and is added bare; any other proxy is
                                // wrapped in a borderless InnerScrollPane.
                                if ((_proxy instanceof Scrollable) &&
                                    ((Scrollable)_proxy).getScrollableTracksViewportWidth() &&
                                    ((Scrollable)_proxy).getScrollableTracksViewportHeight())
                                {
                                    pane = (JComponent)_proxy;
                                }
                                else
                                {
                                    JComponent temp = new InnerScrollPane((JComponent)_proxy,true);
                                    temp.setBorder(BorderFactory.createEmptyBorder());
                                    ((InnerScrollPane)temp).setAllowRoomForVerticalScrollbar(false);
                                    pane = temp;
                                }

                                // add the proxy
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Removing all children first clears the waiting label or
                                        // an earlier message before the proxy is shown.
                                        removeAll();
                                        add(pane,BorderLayout.CENTER);
                                        invalidate();
                                        revalidate();
                                        repaint();
                                    }
                                });
                            }
                            else
                            {
                                // add a label informing that it can't run the task
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeAll();

                                        JComponent l = new MVPLabel("DeviceIncapableOfTask");
                                        l.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
                                        add(l,BorderLayout.NORTH);

                                        revalidate();
                                    }
                                });
                            }
                        }
                        catch(RuleException e) {}
                    }
                });
        }
        else // we know it's a device status
        {
            // it's not bidi, so remove the proxy
            if (_proxy != null)
            {
                // stop listening
                _proxy.unregisterForEvent(2,this);
                _proxy.unregisterForEvent(3,this);
                for (int i=4; i<=8; i++)
                    _proxy.unregisterForEvent(i,this);
                _proxy.unregisterForEvent(11,this);
                _proxy.unregisterForEvent(12,this);

                // dispose of the proxy
                _proxy.shutDown();
                // Clearing the field lets a later bidiActive notice request a new proxy.
                _proxy = null;
            }

            // show an error message saying the device couldn't be contacted
            JPanel messagePanel = new JPanel();
            // One GridBag row holds the label in column 0, anchored west, and the Refresh button
            // in column 1, anchored east. Both weights are 1.0, so they split the spare space and
            // the two sit at opposite edges.
            messagePanel.setLayout(new GridBagLayout());
            messagePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            GridBagConstraints cons = new GridBagConstraints();

            cons.weightx = 1.0;
            cons.weighty = 1.0;
            cons.gridy = 0;
            JComponent l = new MVPLabel("DeviceNotResponding");
            cons.anchor = GridBagConstraints.WEST;
            cons.gridx = 0;
            messagePanel.add(l,cons);

            MVPButton b = new MVPButton("Refresh");
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onRefresh();
                }
            });
            cons.anchor = GridBagConstraints.EAST;
            cons.gridx = 1;
            messagePanel.add(b,cons);

            // The anonymous Runnable needs a final reference to capture the panel.
            final JPanel finalPanel = messagePanel;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    removeAll();
                    add(finalPanel,BorderLayout.NORTH);
                    revalidate();
                }
            });

            // post that the task is now shutdown
            eventOccurred(this,new String(),3);
        }
    }


    /**
     * Returns true only on the first call; later calls do nothing and return false. The observer
     * is added before the current bidiStatus is read, and that value goes to event as if it were a
     * change notice, so the waiting label is replaced without waiting for the device to change
     * state. An OutputConduitException skips the remaining steps of the task.
     */
    protected boolean activate()
    {
        if (!_active)
        {
            // listen to the device
            _active = true;
            _conduit.post(new Runnable() {
                public void run() {
                    try
                    {
                        // watch for bidi change events if it's needed
                        if (_observeBidi)
                            _conduit.addObserver(_device,"bidiStatus",ProxyPanel.this);

                        // simulate a bidi status change
                        event(_device,"bidiStatus",
                              _conduit.getData(_device + ".bidiStatus"));
                    }
                    catch(OutputConduitException e) {}
                }
            });
            return true;
        }
        else
            return false;
    }


    /**
     * super.shutDown runs first. A null _proxy raises the caught NullPointerException, so the
     * observer is still removed when no proxy was ever created. Removal happens only when
     * _observeBidi is set, which matches activate.
     */
    public void shutDown()
    {
        // stop receiving events
        super.shutDown();

        // shutdown the proxy
        try
        {
            _proxy.shutDown();
        }
        catch(NullPointerException e) {}

        // remove the observer
        if (_observeBidi)
            _conduit.removeObserver(_device,"bidiStatus",this,new RemoveObserverAdapter());
    }


    /**
     * The proxy is counted as one call before it receives the monitor, and finalCall comes last.
     * With no proxy, the monitor gets finalCall with no counted calls.
     */
    public void synchronize(SynchronizationListener listener)
    {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this,listener);
        if (_proxy != null)
        {
            monitor.incrementCalls();
            _proxy.synchronize(monitor);
        }
        monitor.finalCall();
    }


    protected void onRefresh()
    {
        // The outcome of the refresh call goes to a new MethodAdapter, not to this panel.
        _conduit.callMethod(_device,"refresh",new MethodAdapter());
    }


    /**
     * The panel starts with a waiting label at the top; nothing is requested until activate is
     * called.
     */
    protected ProxyPanel(OutputConduit conduit, String device, String title, String proxyName,
                         ListElem capability, boolean observeBidi, Hashtable proxyParams)
    {
        super(conduit);

        // store the parameters
        _device = device;
        _proxyName = proxyName;
        _params = proxyParams;
        _capability = capability;
        _observeBidi = observeBidi;

        // set a border
        setLayout(new BorderLayout());
        // The title sits above an empty zero-width border, so only the bold title text is drawn.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0,0,0,0),
                                                   title, TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
                                                   new Font("SansSerif",Font.BOLD,12)));

        // add a label informing the user to wait
        JComponent l = new MVPLabel("WaitingForResponse");
        l.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        add(l,BorderLayout.NORTH);
    }
}
