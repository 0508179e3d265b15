/*
 * Shows one tab per key found under the Settings path and builds each tab's settings page the
 * first time that tab is selected. The constructor adds the tabs with placeholder panels and
 * records their keys in tab order. initialize restores the tab last selected from per-user
 * persistent data, and only then starts listening for tab changes. stateChanged swaps a
 * placeholder for a requested SettingsPage proxy. shutDown and synchronize reach every page
 * created so far, and shutDown also saves the selected index for the next session.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedPage extends MVPanel implements ChangeListener {
    /**
     * Settings pages created so far, in the order their tabs were first opened; only these are
     * shut down and synchronized.
     */
    Vector _proxies = new Vector(3, 3);

    String _settings;

    String _persistentData;

    /**
     * Tab placement 1 is the Swing TOP constant, so the tabs sit above the pages.
     */
    JTabbedPane _pane = new JTabbedPane(1);

    Hashtable _params;

    /**
     * Tab keys in tab order, so the key at index i is the settings sub-path of tab i.
     */
    Vector _keys = new Vector(5, 5);

    public void initialize() {
        try {
            // If this rule fails, the RuleException handler below disables the whole page instead
            // of restoring a tab.
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            int index;
            try {
                // restore the tab that was selected when the page was last shut down
                index = _conduit.callMethod(_persistentData, "getData",
                        (new ListElem()).add("MarkVision").add("TabbedPage." + _settings.replace('.', '_') + ".index"))
                        .intValue();
                // A saved index past the current tab count, for example when fewer keys exist now,
                // falls back to the first tab.
                if (index >= _pane.getTabCount())
                    index = 0;
            } catch (MethodException methodexception) {
                index = 0;
            }
            final int finalIndex = index;
            // The listener is attached only here, after the constructor's addTab calls, so the
            // selection change fired when the first tab was added never reached stateChanged.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _pane.addChangeListener(TabbedPage.this);
                    // Selecting index 0 while it is already selected fires no change event, so
                    // stateChanged is called directly to build the first tab's page.
                    if (finalIndex != 0)
                        _pane.setSelectedIndex(finalIndex);
                    else
                        stateChanged(null);
                }
            });
        } catch (RuleException ruleexception) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        _pane.setEnabled(flag);
    }

    public void shutDown() {
        super.shutDown();
        for (Enumeration enumeration = _proxies.elements(); enumeration.hasMoreElements();)
            ((VisualProxy) enumeration.nextElement()).shutDown();

        try {
            // With Settings "a.b" the key is "TabbedPage.a_b.index", the same key initialize
            // reads; a NullPointerException here is swallowed so shutdown still completes.
            _conduit.callMethod(_persistentData, "putData",
                    (new ListElem()).add("MarkVision").add("TabbedPage." + _settings.replace('.', '_') + ".index")
                            .add(new IntegerElem(_pane.getSelectedIndex())), new MethodAdapter());
        } catch (NullPointerException nullpointerexception) {
        }
    }

    public void stateChanged(ChangeEvent changeevent) {
        // the settings page of a tab is created the first time the tab is selected
        if (!(_pane.getSelectedComponent() instanceof VisualProxy)) {
            // The clone keeps the shared _params at the parent path, and only the copy gets the
            // tab's sub-path; for example "a.b" plus key "c" gives "a.b.c".
            Hashtable hashtable = (Hashtable) _params.clone();
            hashtable.put("Settings", (String) _params.get("Settings") + "."
                    + (String) _keys.elementAt(_pane.getSelectedIndex()));
            MVEventSource mveventsource = _conduit
                    .requestVisualProxy("clientui.device.settings.SettingsPage", hashtable);
            // Registers with the new page for event codes 1 to 8, 11 and 12.
            for (int i = 4; i <= 8; i++)
                mveventsource.registerForEvent(i, this);

            mveventsource.registerForEvent(11, this);
            mveventsource.registerForEvent(12, this);
            mveventsource.registerForEvent(1, this);
            mveventsource.registerForEvent(2, this);
            mveventsource.registerForEvent(3, this);
            _proxies.addElement(mveventsource);
            // Once the placeholder is replaced, the instanceof check fails on later selections, so
            // each tab's page is requested only once.
            _pane.setComponentAt(_pane.getSelectedIndex(), (JComponent) mveventsource);
        }
    }

    public void synchronize(SynchronizationListener synchronizationlistener) {
        // The monitor is counted up once per created page before that page synchronizes; finalCall
        // after the loop marks that no more calls follow.
        SynchronizationMonitor synchronizationmonitor = new SynchronizationMonitor(this, synchronizationlistener);
        for (Enumeration enumeration = _proxies.elements(); enumeration.hasMoreElements();) {
            synchronizationmonitor.incrementCalls();
            ((VisualProxy) enumeration.nextElement()).synchronize(synchronizationmonitor);
        }

        synchronizationmonitor.finalCall();
        eventOccurred(this, new String(), 3);
    }

    public TabbedPage(OutputConduit outputconduit, Hashtable hashtable) {
        super(outputconduit, true, true);
        _params = hashtable;
        _settings = (String) _params.get("Settings");
        setLayout(new BorderLayout());
        // Each key becomes a tab whose label is looked up in _labels through the key's ".label"
        // value.
        Enumeration enumeration = VisualProxy._core.getKeys(_settings);
        while (enumeration.hasMoreElements()) {
            String s = (String) enumeration.nextElement();
            _keys.addElement(s);
            ImageIcon icon = null;
            // A missing or unloadable icon leaves icon null, and the tab is added without one.
            try {
                icon = new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue(_settings + "." + s + ".icon")));
            } catch (Exception exception) {
            }
            _pane.addTab(VisualProxy._labels.getString(VisualProxy._core.getValue(_settings + "." + s + ".label")),
                    icon, new JPanel());
        }

        add(_pane, "Center");
    }
}
