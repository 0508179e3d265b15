/*
 * Applet that connects to the host it was loaded from, finds one printer by address (optionally
 * narrowed by port or serial number) and shows a tabbed set of custom views for it. init builds
 * the conduit and hands onInitialize to the conduit's post method. onInitialize runs the discovery
 * and filter rules and queues every Swing change onto the event thread. Each view proxy it creates
 * is kept in _proxies, so destroy can shut them down before the conduit and then wake any thread
 * blocked in run on _signal.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class NotebookApplet extends JApplet
{
    /**
     * View proxies added by onInitialize, in tab order; destroy walks this list to shut each one
     * down.
     */
    LinkedList _proxies = new LinkedList();
    /**
     * Monitor that run waits on and destroy notifies; it carries no data.
     */
    final Object _signal = new Object();
    /**
     * Stays null if building the conduit in init threw, which is why destroy checks it.
     */
    OutputConduit _conduit;

    /**
     * Proxies are shut down before the conduit they were requested from, and only then is any
     * thread waiting in run released.
     */
    public void destroy()
    {
        Iterator iter = _proxies.iterator();
        while (iter.hasNext())
        {
            VisualProxy proxy = (VisualProxy) iter.next();
            proxy.shutDown();
        }
        if (_conduit != null)
        {
            _conduit.shutDown();
        }
        synchronized (_signal)
        {
            _signal.notifyAll();
        }
    }

    public void init()
    {
        // Setup the conduit:
        try
        {
            // The server is the applet's code-base host; any exception while building the conduit
            // or posting the task puts an error label naming that host in the content pane
            // instead.
            DataModelImpl dataModelImpl = new DataModelImpl(new Conduit(getCodeBase().getHost(), false, false));
            _conduit = new DeviceNameConduitAdapter(dataModelImpl);
            _conduit.post(new Runnable()
                {
                    public void run()
                    {
                        onInitialize();
                    }
                });
        }
        catch (Exception e)
        {
            ((JPanel) this.getContentPane()).add(new JLabel(
                MessageFormat.format(LabelResourceManager.getLabelResource("Label").getString("ErrorConnectingToX"), new Object[] { getCodeBase().getHost() })));
        }
    }

    /**
     * Blocks the calling thread at minimum priority until destroy notifies _signal; an interrupt
     * ends the wait silently, and since there is no loop any other notify on _signal also returns.
     */
    public void run()
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        synchronized (_signal)
        {
            try
            {
                _signal.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void onInitialize()
    {
        // Labels used by the loop and the UI callbacks below:
        final LabelResource labels = LabelResourceManager.getLabelResource("Label");

        try
        {
            // A missing or blank CommunityName falls back to "public", which is then used as both
            // the read and the write community.
            String commName = getParameter("CommunityName");
            if (commName == null || commName.trim().equals(""))
            {
                commName = "public";
            }

            // Criteria are built in postfix order: each is field, value, operator, and each one
            // after the first is followed by AND. With Port p1 and SerialNumber s1 the list is
            // category Printer EQUAL, then the port path p1 EQUAL AND, then the serial path s1
            // EQUAL AND.
            ListElem cls = new ListElem();
            cls.add("category").add("Printer").add("EQUAL");

            String port = getParameter("Port");
            if (port != null)
            {
                cls.add("connectedDevices.*.connectedToPrintServerVia").add(port).add("EQUAL").add("AND");
            }
            String serial = getParameter("SerialNumber");
            if (serial != null)
            {
                cls.add("configuration.summary.serialNumber").add(serial).add("EQUAL").add("AND");
            }

            // Now discover the printer:
            String addr = getParameter("Address");
            // Discovery is unicast IP to the single Address parameter, trying both adapter types
            // with the same community name.
            MapElem commInfo = new MapElem();
            commInfo.addChild("IP", new MapElem()
                .add("methods", new ListElem().add("IP Unicast"))
                .add("adapter types", new ListElem().add("Dranotia").add("Generic SNMP"))
                .add("include addresses", new ListElem().add(new MapElem()
                    .add("address", addr)
                    .add("readCommunityName", commName).
                    add("writeCommunityName", commName))));
            // Discovery runs first and its devices child is then filtered by cls; a RuleException
            // from either call skips straight to the server-down label.
            Element discInfo = _conduit.callRule("DiscoverDevices", new ListElem().add(commInfo));
            Element list = _conduit.callRule("GetFilteredDevices", new ListElem().add(cls).add(discInfo.getChild("devices")));

            // Only the first matching device becomes the target even if several match; an empty
            // result shows the not-responding label instead.
            if (list.getNumChildren() > 0)
            {
                // Now try to launch the applet:
                final JTabbedPane tabbedPane = new JTabbedPane();

                // A missing or blank View parameter keeps the default view name.
                String viewName = "NotebookApplet";
                if (getParameter("View") != null && getParameter("View").trim().length() != 0)
                {
                    viewName = getParameter("View");
                }

                // Create the custom view:
                ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
                // All tabs share this one table, so every proxy gets the same view, target and
                // property file.
                Hashtable props = new Hashtable(3);
                props.put("View", viewName);
                props.put("Target", list.getChild(0).stringValue());
                props.put("PropertyFile", "MarkVision");

                // One tab per config key of the view; a key k supplies its label key from
                // viewName.k.name and its icon path from viewName.k.icon.
                Enumeration viewEnum = config.getKeys(viewName);
                while (viewEnum.hasMoreElements())
                {
                    String propName = (String) viewEnum.nextElement();

                    String title = labels.getString(config.getValue(viewName + "." + propName + ".name"));
                    String iconFile = config.getValue(viewName + "." + propName + ".icon");

                    // A new proxy is requested for each tab and cast to JComponent so it can be
                    // placed in the pane.
                    final VisualProxy proxy = _conduit.requestVisualProxy("markvision.tasks.customview.CustomView", props);
                    try
                    {
                        // If loading the icon or building the ImageIcon throws, the tab is still
                        // added, just without an icon.
                        tabbedPane.addTab(title, new ImageIcon(ImageLoader.getImage(iconFile)), (JComponent) proxy);
                    }
                    catch (Exception e)
                    {
                        tabbedPane.addTab(title, (JComponent) proxy);
                    }

                    // Kept so destroy can shut it down.
                    _proxies.add(proxy);
                }

                // Content pane changes are queued with invokeLater so Swing components are only
                // touched on the event thread, whatever thread runs onInitialize.
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JPanel cp = (JPanel) getContentPane();
                            cp.add(tabbedPane);
                            cp.revalidate();
                            cp.repaint();
                        }
                    });
            }
            else
            {
                // The printer isn't responding:
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JPanel cp = (JPanel) getContentPane();
                            cp.add(new JLabel(labels.getString("DeviceNotResponding")));
                            cp.revalidate();
                            cp.repaint();
                        }
                    });
            }
        }
        catch (RuleException e)
        {
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JPanel cp = (JPanel) getContentPane();
                        cp.add(new JLabel(labels.getString("ServerDownMessage")));
                        cp.revalidate();
                        cp.repaint();
                    }
                });
        }
    }

    /**
     * On Windows the system look and feel is set before any component is built; any failure leaves
     * the default look and feel in place.
     */
    public NotebookApplet()
    {
        if (System.getProperty("os.name", "").startsWith("Windows"))
        {
            try
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception e)
            {
            }
        }
    }
}
