package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * The panels of one settings group, one under the other, then a row of buttons that pages may add
 * (addButton). The group "Settings" of the configuration ("ConfigResource", else Core) names its
 * panels under "&lt;Settings&gt;.panels", each with an optional "proxy" (a SettingsRowPanel if none)
 * and "title" (a label key); a panel gets Target, "Settings" = "&lt;Settings&gt;.panels.&lt;n&gt;" and the
 * configuration. The page passes on its panels' events, applies them all together, and builds
 * them anew on refresh, so that they read the devices again.
 */
public class ComponentSettingsPage extends MVPanel
{
    /** Font of the titles of the panels. */
    public static Font TITLE_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.BOLD, UIManager.getFont("Label.font").getSize());

    /**
     * Every panel is registered for each of these events, so the page hears them and can pass them
     * on.
     */
    static final int[] EVENTS = { 0, 1, 2, 4, 5, 6, 7, 8, 11, 12 };

    Hashtable _params;

    String _settings;

    ConfigResource _res;

    Vector _proxies = new Vector(3, 3);

    JPanel _buttonPanel;

    public ComponentSettingsPage(OutputConduit conduit, Hashtable params)
    {
        super(conduit, true, false);
        _params = params;
        _settings = (String) params.get("Settings");
        // Without "ConfigResource" the panels are read from VisualProxy._core.
        _res = params.containsKey("ConfigResource") ? (ConfigResource) params.get("ConfigResource") : VisualProxy._core;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.white);
        _buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        _buttonPanel.setBackground(Color.white);
        _buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
        addPanels();
    }

    void addPanels()
    {
        for (Enumeration e = _res.getKeys(_settings + ".panels"); e.hasMoreElements(); ) {
            // Each key under "<Settings>.panels" is one panel; its own entries are ".proxy" and
            // ".title" under this key.
            String key = _settings + ".panels." + e.nextElement();

            // A copy, so each panel gets its own "Settings" and the page's parameters stay as
            // given.
            Hashtable config = (Hashtable) _params.clone();
            config.put("Settings", key);
            String proxyClass = _res.containsKey(key + ".proxy") ? _res.getValue(key + ".proxy") : "clientui.device.settings.SettingsRowPanel";
            VisualProxy proxy = _conduit.requestVisualProxy(proxyClass, config);

            JComponent component = (JComponent) proxy;
            // With no title entry the panel gets a plain 10-pixel margin; a title that is no label
            // key is shown as written.
            try {
                String title = _res.getValue(key + ".title");
                try {
                    title = VisualProxy._labels.getStringWithException(title);
                } catch (MissingResourceException mre) {
                    // the title as configured
                }
                component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                    title, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT), BorderFactory.createEmptyBorder(0, 10, 5, 10)));
            } catch (MissingResourceException mre) {
                component.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            }
            component.setAlignmentX(LEFT_ALIGNMENT);

            for (int i = 0; i < EVENTS.length; i++) {
                proxy.registerForEvent(EVENTS[i], this);
            }
            // Kept so that refresh, shutDown, setEnabled and synchronize reach the panels; each
            // proxy must also be a JComponent.
            _proxies.addElement(proxy);
            add(component);
        }
        add(_buttonPanel);
    }

    /** Adds the button to the button row at that index. */
    public void addButton(int index, JComponent button)
    {
        _buttonPanel.add(button, index);
        _buttonPanel.revalidate();
        _buttonPanel.repaint();
    }

    /** The panels are built anew, and read the devices again; the button row stays. */
    public void refresh()
    {
        // Runs later on the event thread, after the event being handled now.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The old panels are shut down before removal; removeAll also takes the button
                // row, which addPanels adds back with its buttons.
                shutDownPanels();
                removeAll();
                addPanels();
                revalidate();
                repaint();
            }
        });
    }

    void shutDownPanels()
    {
        for (Enumeration e = _proxies.elements(); e.hasMoreElements(); ) {
            ((VisualProxy) e.nextElement()).shutDown();
        }
        // Emptied so that a later refresh or shutDown does not shut the same panels down twice.
        _proxies.removeAllElements();
    }

    public void shutDown()
    {
        super.shutDown();
        shutDownPanels();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (Enumeration e = _proxies.elements(); e.hasMoreElements(); ) {
            ((JComponent) e.nextElement()).setEnabled(enabled);
        }
    }

    /** Applies every panel; the listener hears once they all answered. */
    public void synchronize(SynchronizationListener listener)
    {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
        for (Enumeration e = _proxies.elements(); e.hasMoreElements(); ) {
            // Each panel is counted before it is asked; finalCall after the loop says no more
            // calls follow.
            monitor.incrementCalls();
            ((VisualProxy) e.nextElement()).synchronize(monitor);
        }
        monitor.finalCall();
        eventOccurred(this, new String(), 3);
    }
}
