/*
 * Builds a panel that lays out task panels for one target device and its connected devices from a
 * stored view layout. It also keeps each device's task display in step with that device's
 * bidiStatus. initialize gathers family ids and names and reads the layout's task rectangles. It
 * turns their edges into GridBagLayout rows and columns, adds white filler panels for gaps, and
 * adds one SingleTaskComponent per task. Each SingleTaskComponent holds one panel per device, and
 * bidiStatus events routed through event swap a VisualProxy into or out of those panels. refresh,
 * synchronize and shutDown reach every component's proxies, and an optional Apply/Undo bar
 * reflects proxy modification events.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This is the custom view panel.  This panel visually represents Tasks.
 */
public class CustomView extends MVPanel implements EventListener
{
    //--------------------------------------------------------------------------
    // C O N S T R U C T O R
    //--------------------------------------------------------------------------

    public CustomView(OutputConduit conduit, Hashtable args)
    {
        super(conduit);
        // The "View" argument names the stored layout read in initialize, and "Target" names the
        // device whose data and connected devices the view shows.
        _view = (String) args.get("View");
        _target = (String) args.get("Target");
        // Task settings are read from this resource under keys of the form "Tasks.<task>.…", both
        // here and in SingleTaskComponent.
        _res = ConfigResourceManager.getConfigResource("MarkVision");
        setLayout(new BorderLayout());
        // _panel receives the filler and task components in initialize and is added to this view
        // only once initialize has built them.
        _panel.setLayout(new GridBagLayout());
        _panel.setBackground(Color.white);
    }

    //--------------------------------------------------------------------------
    // E V E N T   H A N D L I N G
    //--------------------------------------------------------------------------

    public void event(String device, String event, Element data)
    {
        // Only the data value decides the outcome, not the event name: "bidiActive" asks every
        // task component to install a proxy for that device, and any other status asks each one to
        // drop it. Components that have no holder panel for the device ignore the call.
        if (data.stringValue().equals("bidiActive"))
        {
            for (SingleTaskComponent comp: _singleTaskComponents)
            {
                comp.setActive(device);
            }
        }
        else
        {
            for (SingleTaskComponent comp: _singleTaskComponents)
            {
                comp.setInactive(device);
            }
        }
    }

    //--------------------------------------------------------------------------
    // V I S U A L   P R O X Y
    //--------------------------------------------------------------------------

    public boolean eventOccurred(Object proxy, Object data, int id)
    {
        // Enable the apply button if a page has been modified (event 2)
        if (super.eventOccurred(proxy, data, id))
        {
            // Event 2 comes from proxies registered in SingleTaskComponent.setActive, and it
            // enables both buttons only after the superclass has accepted the event.
            if (id == 2)
            {
                _applyButton.setEnabled(true);
                _undoButton.setEnabled(true);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returning true once _applyButton exists makes this panel follow its viewport's height, while
     * the InnerScrollPane built in initialize scrolls the task grid inside it. Before initialize
     * creates the bar, or when no task asks for one, the superclass answer stands.
     */
    public boolean getScrollableTracksViewportHeight()
    {
        // Track the viewport once the button bar exists
        return super.getScrollableTracksViewportHeight()
               || _applyButton != null;
    }

    /**
     * Same rule as the height case, applied to width.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        // Track the viewport once the button bar exists
        return super.getScrollableTracksViewportWidth()
               || _applyButton != null;
    }

    /**
     * Runs in a fixed order: fetch device data, read the stored layout, add filler panels, add
     * task components, queue the on-screen assembly, then observe bidiStatus. An
     * OutputConduitException in any step skips the remaining steps and queues an error label
     * instead.
     */
    public void initialize()
    {
        try
        {
            // Get the data for the view
            Element tmp = null;
            // Only the target's family id and its connected-device list are fetched here; details
            // for the connected devices come from a second, batched request.
            Hashtable ht =
                _conduit
                .getData(new String[] {
                    _target + ".familyId",
                    _target + ".connectedDevices"});

            // Create list of devices for the view (anything that the view could display data from)
            // Also determine the printer family type for the target printer
            Hashtable familyIds = new Hashtable(5);
            // The target gets a family id, but no name is requested for it, so its task panels
            // normally get only the task title in their border.
            familyIds
            .put(
                _target,
                 new Integer(((Element) ht.get(_target + ".familyId")).intValue()));

            // _devices lists the target first, then each connected device in iteration order;
            // initialize and shutDown both walk it to add and remove bidiStatus observers.
            _devices.add(_target);
            Hashtable deviceNames = new Hashtable(5);
            Vector deviceIds = new Vector(5, 5);
            for (ElementIterator i =
                        ((Element) ht.get(_target + ".connectedDevices")).iterator();
                    i.hasNext(); )
            {
                // Each connected-device entry carries its id in its "name" child.
                String deviceId = i.next().getChild("name").stringValue();

                // Three keys per device are queued so that one getData call fetches them all; for
                // example, two connected devices give six keys.
                deviceIds.addElement(deviceId + ".familyId");
                deviceIds.addElement(deviceId + ".getName");
                deviceIds.addElement(deviceId + ".bidiStatus");

                _devices.add(deviceId);
            }

            // With no connected devices the second round trip is skipped, and familyIds holds only
            // the target.
            if (deviceIds.size() > 0)
            {
                ht = _conduit.getData(deviceIds);
                for (Iterator i = ht.keySet().iterator(); i.hasNext(); )
                {
                    String key = (String) i.next();

                    // The device id is recovered by cutting off the suffix, so "dev1.familyId"
                    // becomes "dev1".
                    if (key.endsWith(".familyId"))
                    {
                        familyIds
                        .put(
                             key.substring(0, key.length() - ".familyId".length()),
                             new Integer(((Element) ht.get(key)).intValue()));
                    }
                    else
                    {
                        deviceNames
                        .put(
                            key.substring(0, key.length() - ".getName".length()),
                            ((Element) ht.get(key)).stringValue());
                    }
                }
            }

            // Get view layout from the persistent data manager
            tmp = _conduit.callRule("GetPersistentData", new ListElem().add("global"));
            // The rule result names an object whose getData returns the stored layout for this
            // view, under "CustomViews." plus the view name. Its "tasks" child lists the task
            // rectangles used below.
            tmp =
                _conduit
                .callMethod(
                    tmp.stringValue(),
                    "getData",
                    new ListElem().add("MarkVision").add("CustomViews." + _view));

            // Create the panel (_panel) that all the task panels will be added to

            GridBagConstraints c = new GridBagConstraints();
            // Anchoring north-west keeps each component at the top-left of any cell that is larger
            // than it.
            c.anchor = GridBagConstraints.NORTHWEST;

            Vector rects = new Vector(5, 5);
            // A rectangle's grid cell comes from the positions of its edges in these lists. With
            // tasks at y 0 to 50 and y 80 to 120, yBounds is 0, 50, 80, 120, so the second task
            // starts at row 2 and spans 3 - 2 = 1 row.
            SortedLinkedList xBounds = new SortedLinkedList();
            SortedLinkedList yBounds = new SortedLinkedList();
            // Seeding 0 gives a grid line to filler panels that start at the top or left edge of
            // the view.
            xBounds.add(new Integer(0));
            yBounds.add(new Integer(0));

            for (ElementIterator i = tmp.getChild("tasks").iterator(); i.hasNext(); )
            {
                Element task = i.next();

                Rectangle r =
                    new Rectangle(
                        task.getChild("x").intValue(),
                        task.getChild("y").intValue(),
                        task.getChild("width").intValue(),
                        task.getChild("height").intValue());

                rects.addElement(r);

                // store the boundaries of the rectangles
                Integer x1 = new Integer(r.x);
                Integer y1 = new Integer(r.y);
                Integer x2 = new Integer(r.x + r.width);
                Integer y2 = new Integer(r.y + r.height);

                // Skipping edges already present keeps each value once, so indexOf maps every
                // coordinate to a single grid line even when tasks share edges.
                if (!xBounds.contains(x1)) xBounds.add(x1);
                if (!xBounds.contains(x2)) xBounds.add(x2);
                if (!yBounds.contains(y1)) yBounds.add(y1);
                if (!yBounds.contains(y2)) yBounds.add(y2);
            }

            // Filler panels take no extra space; weights are set per task only in the second pass.
            c.weightx = 0;
            c.weighty = 0;

            for (Enumeration e = rects.elements(); e.hasMoreElements(); )
            {
                Rectangle r = (Rectangle)e.nextElement();

                // determine the upper filler component
                Rectangle rtemp = new Rectangle(r.x, 0, r.width, r.y);
                // The upper gap runs from y 0 down to the top of this task, within its columns.
                // Each rectangle that overlaps the gap moves the gap's start to that rectangle's
                // bottom edge. For example, a task at y 80 under a task ending at y 50 gives a gap
                // starting at 50 with height 30.
                for (Enumeration e2 = rects.elements();
                        e2.hasMoreElements(); )
                {
                    Rectangle r2 = (Rectangle)e2.nextElement();

                    // intersects is false for rectangles that only touch and for empty ones, so
                    // the task itself never counts, and a task whose top is at y 0 gets no gap.
                    if (rtemp.intersects(r2))
                    {
                        rtemp.y = r2.y + r2.height;
                        rtemp.height = r.y - rtemp.y;
                    }
                }

                // use a filler component if we have to
                if (rtemp.height > 0)
                {
                    // A positive height means open space remains. It is filled by a white panel 10
                    // pixels wide and exactly as tall as the gap, which keeps the task pushed down
                    // to its stored y.
                    JComponent c2 = new JPanel();
                    c2.setPreferredSize(new Dimension(10, rtemp.height));
                    c2.setMinimumSize(c2.getPreferredSize());
                    c2.setBackground(Color.white);

                    // The filler sits in the task's first column and spans the rows from the gap
                    // start to the task's top. In the example it starts at row 1 (y 50) and spans
                    // 2 - 1 = 1 row.
                    c.gridx = xBounds.indexOf(new Integer(rtemp.x));
                    c.gridy = yBounds.indexOf(new Integer(rtemp.y));
                    c.gridwidth = 1;
                    c.gridheight =
                        yBounds.indexOf(new Integer(rtemp.y + rtemp.height))
                        - yBounds.indexOf(new Integer(rtemp.y));

                    _panel.add(c2, c);
                }

                // determine left filler component
                rtemp = new Rectangle(0, r.y, r.x, r.height);
                // Same search horizontally: the left gap runs from x 0 to the task's left edge
                // within its rows, trimmed to start at the right edge of any overlapping task.
                for (Enumeration e2 = rects.elements();
                        e2.hasMoreElements(); )
                {
                    Rectangle r2 = (Rectangle)e2.nextElement();

                    if (rtemp.intersects(r2))
                    {
                        rtemp.x = r2.x + r2.width;
                        rtemp.width = r.x - rtemp.x;
                    }
                }

                // use a filler component if we have to
                if (rtemp.width > 0)
                {
                    // The left filler is as wide as the gap and 10 pixels tall. It occupies the
                    // task's first row and the columns from the gap start to the task's left edge.
                    JComponent c2 = new JPanel();
                    c2.setPreferredSize(new Dimension(rtemp.width, 10));
                    c2.setMinimumSize(c2.getPreferredSize());
                    c2.setBackground(Color.white);

                    c.gridx = xBounds.indexOf(new Integer(rtemp.x));
                    c.gridy = yBounds.indexOf(new Integer(rtemp.y));
                    c.gridwidth =
                        xBounds.indexOf(new Integer(rtemp.x + rtemp.width))
                        - xBounds.indexOf(new Integer(rtemp.x));
                    c.gridheight = 1;

                    _panel.add(c2, c);
                }
            }

            // Becomes true if any task's resources ask for the Apply/Undo bar.
            boolean addApplyButton = false;

            // Create and add the task panels
            TaskEnumerator taskEnum = TaskEnumerator.getInstance(_conduit);
            // Second pass over the same task list, made now that every edge is known so each
            // component's grid cell can be computed.
            for (ElementIterator i = tmp.getChild("tasks").iterator(); i.hasNext(); )
            {
                Element task = i.next();

                Rectangle r =
                    new Rectangle(
                        task.getChild("x").intValue(),
                        task.getChild("y").intValue(),
                        task.getChild("width").intValue(),
                        task.getChild("height").intValue());

                // Columns and rows are edge positions in the bound lists, and each span is the far
                // edge's position minus the near edge's position.
                c.gridx = xBounds.indexOf(new Integer(r.x));
                c.gridy = yBounds.indexOf(new Integer(r.y));
                c.gridwidth =
                    xBounds.indexOf(new Integer(r.x + r.width))
                    - xBounds.indexOf(new Integer(r.x));
                c.gridheight =
                    yBounds.indexOf(new Integer(r.y + r.height))
                    - yBounds.indexOf(new Integer(r.y));

                // Stretch the component as needed
                c.weightx = (c.gridx + c.gridwidth) == xBounds.size() - 1 ? 1 : 0;
                // Together with the weightx line above, extra width or height goes only to tasks
                // whose right or bottom edge is the last bound. For example, a task ending at y
                // 120 with four y bounds gets 2 + 1 == 3, so weighty is 1.
                c.weighty = (c.gridy + c.gridheight) == yBounds.size() - 1 ? 1 : 0;

                String taskName = task.getChild("task").stringValue();

                // Each component builds its own device panels in its constructor and is kept in
                // _singleTaskComponents, so that events, refresh, synchronize and shutDown reach
                // it.
                SingleTaskComponent stc =
                    new SingleTaskComponent(
                        this,
                        _conduit,
                        taskEnum,
                        taskName,
                        familyIds,
                        deviceNames);
                _singleTaskComponents.add(stc);

                _panel.add(stc, c);

                // Add the apply button if customview.apply is set for a task that is part of the view
                try
                {
                    // Boolean reads only "true", in any case, as true. A missing key throws
                    // MissingResourceException, which counts as not asking, and the |= keeps the
                    // flag set once any task has asked.
                    addApplyButton |= new Boolean(
                                          _res.getValue("Tasks." + taskName + ".customview.apply"))
                                      .booleanValue();
                }
                catch (MissingResourceException e)
                {
                }

            }

            // Add the panel, packed in a scroll pane when there is a button bar
            final JPanel buttonPanel;
            // Both buttons start disabled and become enabled only through eventOccurred on event
            // 2; refresh and synchronize disable them again.
            if (addApplyButton)
            {
                buttonPanel = new JPanel();
                buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                // Undo discards pending edits by calling this view's refresh.
                _undoButton = new MVPButton("Undo");
                _undoButton.setEnabled(false);
                _undoButton
                .addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            refresh();
                        }
                    });
                buttonPanel.add(_undoButton);
                // Apply calls the no-argument synchronize available on this view.
                _applyButton = new MVPButton("Apply");
                _applyButton.setEnabled(false);
                _applyButton
                .addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            synchronize();
                        }
                    });
                buttonPanel.add(_applyButton);
            }
            else
            {
                buttonPanel = null;
            }

            // Components are added to this view on the event dispatch thread, and buttonPanel is
            // final so the Runnable can read it. With a bar, the grid goes into an InnerScrollPane
            // at the center and the bar goes south; otherwise _panel goes straight to the center.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (buttonPanel != null)
                    {
                        InnerScrollPane scrollPane =
                            new InnerScrollPane(_panel, true);
                        scrollPane.setBackground(Color.white);
                        scrollPane.getViewport().setBackground(Color.white);
                        scrollPane.setBorder(BorderFactory.createEmptyBorder());
                        add(scrollPane, BorderLayout.CENTER);
                        add(buttonPanel, BorderLayout.SOUTH);
                    }
                    else
                    {
                        add(_panel, BorderLayout.CENTER);
                    }
                    revalidate();
                    repaint();
                }
            });

            // Register for events
            for (String deviceId: _devices)
            {
                // Besides observing later changes, each device's current bidiStatus is fetched and
                // fed through event at once. This creates proxies for responsive devices without
                // waiting for a status change.
                _conduit.addObserver(deviceId, "bidiStatus", this);
                event(
                    deviceId,
                    "bidiStatus",
                    _conduit.getData(deviceId + ".bidiStatus"));
            }
        }
        catch (OutputConduitException e)
        {
            // On a conduit failure an error label is shown at the top of the view.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        }
    }

    //--------------------------------------------------------------------------
    // T A S K   ' P R O X Y ' 
    //--------------------------------------------------------------------------

    public void refresh()
    {
        // Each component refreshes every proxy it currently holds and skips placeholder labels.
        for (SingleTaskComponent c : _singleTaskComponents)
        {
            c.refresh();
        }

        try {
            // _applyButton and _undoButton stay null when no task asked for the bar, and the
            // caught NullPointerException lets refresh work either way.
            _applyButton.setEnabled(false);
            _undoButton.setEnabled(false);
        } catch (NullPointerException e) {
        }
        // event 3: the view is no longer modified
        eventOccurred( this, new String(), 3 );
    }

    public void shutDown()
    {
        // The superclass shuts down first, then every task proxy. Last, the bidiStatus observers
        // added in initialize are removed for each device in _devices.
        super.shutDown();

        for (SingleTaskComponent c : _singleTaskComponents)
        {
            c.shutDown();
        }

        RemoveObserverAdapter adapter = new RemoveObserverAdapter();

        for (String deviceId: _devices)
        {
            _conduit.removeObserver(deviceId, "bidiStatus", this, adapter);
        }
    }

    /**
     * The monitor collects replies for listener. Each component counts one call per installed
     * proxy as it starts that call. finalCall marks that no more calls will be added, so it must
     * come after the loop.
     */
    public void synchronize(SynchronizationListener listener)
    {
        // Create the synchronizer
        final SynchronizationMonitor sync =
            new SynchronizationMonitor(this, listener);

        // Synchronize any task components
        for (SingleTaskComponent c : _singleTaskComponents)
        {
            c.synchronize(sync);
        }

        // Inform the synchronizer that all the synchronize() calls have been made
        sync.finalCall();
        // As in refresh, the buttons may be absent, and disabling them marks the view as
        // unmodified after applying.
        try {
            _applyButton.setEnabled(false);
            _undoButton.setEnabled(false);
        } catch (NullPointerException e) {
        }
        // event 3: the view is no longer modified
        eventOccurred( this, new String(), 3 );
    }

    //--------------------------------------------------------------------------
    // F I E L D S
    //--------------------------------------------------------------------------

    /** the view that this was created to represent */
    String _view;

    /** the target device for the view */
    String _target;

    /** list of devices that we are going to query info from */
    LinkedList<String> _devices = new LinkedList<String>();

    /** The main panel to add all the task components to */
    ScrollablePanel _panel = new ScrollablePanel();

    /** list of task components */
    LinkedList<SingleTaskComponent> _singleTaskComponents = new LinkedList<SingleTaskComponent>();

    /** Apply button for applying changes to the view **/
    MVPButton _applyButton;

    /** Undo button for undoing changes to the view **/
    MVPButton _undoButton;

    /** configuration resources **/
    ConfigResource _res;

    //==========================================================================
    // I N N E R   C L A S S E S
    //==========================================================================

    static class SingleTaskComponent extends JPanel
    {
        /**
         * Widens the superclass minimum so that no device panel's titled-border text is clipped.
         * Each child with a TitledBorder contributes its title's minimum width plus 5 pixels, and
         * the widest wins.
         */
        public Dimension getMinimumSize()
        {
            Dimension d = super.getMinimumSize();

            // get the widths of the titled borders
            for (int i = 0; i < getComponentCount(); i++)
            {
                JComponent comp = (JComponent)getComponent(i);

                if (comp.getBorder() instanceof TitledBorder)
                {
                    TitledBorder b = (TitledBorder)comp.getBorder();

                    int width = b.getMinimumSize(comp).width + 5;
                    d.width = d.width < width ? width : d.width;
                }
            }

            return d;
        }

        /**
         * Preferred width never drops below the title-based minimum from getMinimumSize; preferred
         * height is the superclass value.
         */
        public Dimension getPreferredSize()
        {
            Dimension d = super.getPreferredSize();
            Dimension m = getMinimumSize();
            d.width = d.width < m.width ? m.width : d.width;
            return d;
        }

        ////////////
        // HASHMAP THAT HOLDS THE PANEL OF THE TASK PROXY FOR EACH DEVICE
        ////////////
        HashMap _panels;

        ////////////
        // CLASS NAME OF THE PROXY FOR TASK
        ////////////
        String _proxyName;

        /**
         * When false, setInactive leaves a proxy in place even if its device stops responding. The
         * constructor sets it from the task's observeBidi resource, with true as the default.
         */
        boolean _observeBidi;

        ////////////
        // TELL ALL THE PROXIES TO REFRESH
        ////////////
        protected void refresh()
        {
            // Each holder panel in _panels has its child at index 0, either a status label or the
            // device's VisualProxy; only proxies are refreshed.
            for (Iterator i = _panels.values().iterator(); i.hasNext(); )
            {
                JPanel tmp = (JPanel)i.next();
                Component comp = tmp.getComponent(0);
                if (comp instanceof VisualProxy)
                {
                    VisualProxy proxy = (VisualProxy)comp;
                    proxy.refresh();
                }
            }
        }

        ////////////
        // ENABLE A PROXY
        ////////////
        protected void setActive(final String deviceId)
        {
            // Acts only for devices that passed the capability filter, and so have a holder panel,
            // and only when no proxy is installed yet. A bidiActive event for a device that
            // already shows a proxy is therefore ignored.
            if (_panels.containsKey(deviceId) && !(((JPanel)_panels.get(deviceId)).getComponent(0) instanceof VisualProxy))
            {
                final VisualProxy proxy;

                // Proxy names starting with the ComponentSettingsPage class name carry a settings
                // argument after ";". In that case the page class itself is requested, with that
                // argument passed as "Settings".
                if (_proxyName.startsWith("clientui.device.settings.ComponentSettingsPage"))
                {
                    Hashtable h = new Hashtable(2);
                    h.put("Target", deviceId);
                    // For example, a name ending in ";tray" gives Settings "tray". Without a ";",
                    // indexOf returns -1 and the whole name is passed.
                    h.put("Settings", _proxyName.substring(_proxyName.indexOf(";") + 1));

                    proxy = customView._conduit.requestVisualProxy(
                                "clientui.device.settings.ComponentSettingsPage",
                                h);
                }
                else
                {
                    Hashtable h = new Hashtable(1);
                    h.put("Target", deviceId);

                    proxy = customView._conduit.requestVisualProxy(_proxyName, h);
                }

                // modified, applied (4 to 8), status and error events
                proxy.registerForEvent(2, customView);
                // Registering customView as the listener routes these ids into
                // CustomView.eventOccurred, where id 2 enables Apply and Undo.
                for (int i = 4;
                        i <= 8;
                        i++)
                {
                    proxy.registerForEvent(i, customView);
                }
                proxy
                .registerForEvent(
                    11,
                    customView);
                proxy
                .registerForEvent(
                    12,
                    customView);

                // The placeholder is replaced by the proxy on the event dispatch thread, so the
                // holder's component 0 becomes the proxy that refresh, shutDown and synchronize
                // look for.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JPanel tmp = (JPanel)_panels.get(deviceId);
                        tmp.removeAll();
                        tmp.add((JComponent)proxy, BorderLayout.CENTER);
                        tmp.revalidate();
                        tmp.repaint();
                    }
                });
            }
        }

        ////////////
        // DISABLE A PROXY
        ////////////
        protected void setInactive(final String deviceId)
        {
            // Acts only when bidi observation is on, the device has a holder and a proxy is
            // installed. The proxy is shut down at once, while its removal from the panel is
            // queued.
            if (_observeBidi && _panels.containsKey(deviceId) && ((JPanel)_panels.get(deviceId)).getComponent(0) instanceof VisualProxy)
            {
                ((VisualProxy)((JPanel)_panels.get(deviceId)).getComponent(0)).shutDown();

                // The proxy is replaced by a "DeviceNotResponding" label. A later bidiActive event
                // then requests a fresh proxy, because component 0 is no longer a VisualProxy.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JPanel tmp = (JPanel)_panels.get(deviceId);
                        tmp.removeAll();
                        JComponent c;
                        tmp
                        .add(
                            c =
                                new JLabel (VisualProxy._labels.getString("DeviceNotResponding")),
                            BorderLayout.NORTH);
                        c.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

                        tmp.revalidate();
                        tmp.repaint();
                    }
                });
            }
        }

        ////////////
        // TELL ALL THE PROXIES TO SHUTDOWN
        ////////////
        protected void shutDown()
        {
            // Only installed proxies are shut down; the holder panels keep them.
            for (Iterator i = _panels.values().iterator(); i.hasNext(); )
            {
                JPanel tmp = (JPanel)i.next();
                Component comp = tmp.getComponent(0);
                if (comp instanceof VisualProxy)
                {
                    VisualProxy proxy = (VisualProxy)comp;
                    proxy.shutDown();
                }
            }
        }

        ////////////
        // TELL ALL THE PROXIES TO SYNCHRONIZE
        ////////////
        public void synchronize(SynchronizationMonitor sync)
        {
            for (Iterator i = _panels.values().iterator(); i.hasNext(); )
            {
                JPanel tmp = (JPanel)i.next();
                Component comp = tmp.getComponent(0);
                if (comp instanceof VisualProxy)
                {
                    VisualProxy proxy = (VisualProxy)comp;
                    // The count is raised before each proxy starts, so the monitor already counts
                    // the call when that proxy reports back.
                    sync.incrementCalls();
                    proxy.synchronize(sync);
                }
            }
        }

    	////////////
        // CONSTRUCTOR
        ////////////
        protected SingleTaskComponent(
            final CustomView parent,
            OutputConduit conduit,
            TaskEnumerator taskEnum,
            final String taskName,
            Hashtable familyIds,
            Hashtable deviceNames) throws RuleException
        {
            // The back-reference is set first because every resource, conduit and target lookup in
            // this constructor goes through customView.
            customView = parent;
            _panels = new HashMap(3);
            // The proxy class name, and for settings pages its ";" argument, is read once here and
            // reused by every setActive call.
            _proxyName = customView._res.getValue("Tasks." + taskName + ".customview.proxy");
            try
            {
                // A missing observeBidi means true; any value other than "true", in any case,
                // means false.
                _observeBidi =
                    new Boolean(
                            customView._res.getValue("Tasks." + taskName + ".observeBidi")).booleanValue();
            }
            catch (MissingResourceException e)
            {
                _observeBidi = true;
            }

            setBackground(Color.white);

            //
            //  Only build the device panels if the task is accessible
            //
            if(taskEnum.getTask(taskName).isAccessible())
            {
            	// devicetype selects which devices the family test below accepts: "Printer",
            	// "PrintServer" or "*".
            	String deviceType = customView._res.getValue("Tasks." + taskName + ".devicetype");

	            // deviceIds is the list sent to GetFilteredDevices, and viewableDeviceIds keeps
	            // the same ids for building panels. Both follow the Hashtable's key order, so
	            // device rows are not guaranteed to follow connection order.
	            ListElem deviceIds = new ListElem();
	            Vector viewableDeviceIds = new Vector(3, 3);
	
	            // build a list of all the viewable devices for this device type
	            for (Enumeration enumeration = familyIds.keys();
	                    enumeration.hasMoreElements(); )
	            {
	                String id = (String)enumeration.nextElement();
	                int family = ((Integer)familyIds.get(id)).intValue();
	
	                // "Printer" accepts family ids of -1 or more, "PrintServer" those below 0 or
	                // above 65536, and "*" only the view's target, whatever its family. A family
	                // of -1 passes both the Printer and PrintServer tests.
	                if ((deviceType.equals("Printer") && family >= -1) ||
	                    (deviceType.equals("PrintServer") && (family < 0 || family > 65536)) ||
	                    (deviceType.equals("*") && id.equals(customView._target)))
	                {
	                	deviceIds.add(id);
	                    viewableDeviceIds.addElement(id);
	                }
	            }
	
	            // determines what devices we are going to initialize this task component for
	            // first get the capabilities that are required (from the task resources)
	            // then filter the list of devices and determine which devices support those capabilities
	            // then we choose from the list of supported device ids only those that we found apply to the
	            // devices on the current view
	
	            // the capabilities are passed in as a list of strings.
	            ListElem capabilities = new ListElem();
	            // Capabilities may be separated by ";" or line breaks. A trailing "\n" is appended
	            // if missing so the last name is flushed, and delimiters come back as tokens. So
	            // "a;b" becomes "a\nb\n", giving a and b, while two delimiters in a row add an
	            // empty entry.
	            String tmp =
	                customView._res.getValue("Tasks." + taskName + ".capability").replace(';', '\n');
	            tmp += (tmp.endsWith("\n") ? "" : "\n");
	            StringTokenizer tokenizer = new StringTokenizer(tmp, "\n", true);
	            String lastToken = "";
	            while (tokenizer.hasMoreTokens())
	            {
	                String curToken = tokenizer.nextToken();
	                if (curToken.equals("\n"))
	                {
	                    capabilities.add(lastToken);
	                    lastToken = "";
	                }
	                else
	                    lastToken = curToken;
	            }
	
	            try
	            {
	                // The title resource holds a label key rather than the text itself. If the
	                // lookup throws MissingResourceException, tmp becomes null and the device
	                // borders leave out the title.
	                tmp =
	                    VisualProxy._labels
	                    .getString(
	                        customView._res.getValue("Tasks." + taskName + ".customview.title"));
	            }
	            catch (MissingResourceException e)
	            {
	                tmp = null;
	            }
	
	            // The rule receives the capability list and the viewable ids, and its result
	            // elements are compared by string value against each device id below.
	            Element deviceIdCapabilityResult = customView._conduit.callRule(
	                                                   "GetFilteredDevices",
	                                                   new ListElem().add(capabilities).add(deviceIds));
	
	            LinkedList clientUIs = new LinkedList();
	            for (Enumeration enumeration = viewableDeviceIds.elements();
	                    enumeration.hasMoreElements(); )
	            {
	                String id = (String)enumeration.nextElement();
	
	                JPanel jp = new JPanel();
	                jp.setLayout(new BorderLayout());
	                jp.setBackground(Color.white);
	
	                // A linear scan of the filtered ids; a match adds the "WaitingForResponse"
	                // label, which stays until setActive installs a proxy.
	                ElementIterator i = deviceIdCapabilityResult.iterator();
	                while (i.hasNext())
	                {
	                    if (i.next().stringValue().equals(id))
	                    {
	                        JComponent c;
	                        jp.add(c = new JLabel(
	                                       VisualProxy._labels.getString("WaitingForResponse")),
	                               BorderLayout.NORTH);
	                        c.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	                        break;
	                    }
	                }
	
	                // Only supported devices enter _panels, so bidi events never give an
	                // unsupported device a proxy. Unsupported devices still get a visible row with
	                // the "XNotSupported" message naming the task.
	                if (jp.getComponentCount() > 0)
	                {
	                    _panels.put(id, jp);
	                }
	                else
	                {
	                    JComponent c;
	                    jp.add(c = new JLabel(
	                                   MessageFormat.format(
	                                       VisualProxy._labels
	                                       .getString("XNotSupported"),
	                                       new Object[] {
	                                           VisualProxy._labels
	                                           .getString(taskName)
	                                       })),
	                           BorderLayout.NORTH);
	                    c.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	                }
	
	                // A named device gets an italic border reading "title: name", or just the name
	                // when there is no title. An unnamed device gets the title alone, and no
	                // border if there is neither. These titles are what getMinimumSize measures.
	                if (deviceNames.containsKey(id))
	                {
	                    TitledBorder b =
	                        BorderFactory
	                        .createTitledBorder(
	                            BorderFactory.createEmptyBorder(),
	                            ((tmp != null) ? tmp + ": " : "")
	                            + (String)deviceNames.get(id));
	                    b
	                    .setTitleFont(
	                        new Font(
	                            UIManager.getFont("Label.font").getName(),
	                            Font.ITALIC,
	                            UIManager.getFont("Label.font").getSize()));
	                    jp.setBorder(b);
	                }
	                else if (tmp != null)
	                {
	                    TitledBorder b =
	                        BorderFactory
	                        .createTitledBorder(
	                            BorderFactory.createEmptyBorder(),
	                            tmp);
	                    b
	                    .setTitleFont(
	                        new Font(
	                            UIManager.getFont("Label.font").getName(),
	                            Font.ITALIC,
	                            UIManager.getFont("Label.font").getSize()));
	                    jp.setBorder(b);
	                }
	
	                clientUIs.add(jp);
	            }
	
	            // Device panels stack in a single column, and each fills its row's width.
	            if (clientUIs.size() > 0)
	            {
	                setLayout(new GridBagLayout());
	                setBorder(BorderFactory.createLineBorder(Color.darkGray));
	
	                GridBagConstraints c = new GridBagConstraints();
	                c.anchor = GridBagConstraints.NORTHWEST;
	                c.fill = GridBagConstraints.BOTH;
	                c.weightx = 1;
	                Iterator i = clientUIs.iterator();
	                for (c.gridy = 0;
	                        i.hasNext();
	                        c.gridy++)
	                {
	                    // Only the last row takes extra height, so the rows above keep their
	                    // preferred size at the top.
	                    c.weighty = c.gridy == clientUIs.size() - 1 ? 1 : 0;
	                    add((JPanel)i.next(), c);
	                }
	            }
	            else // no supported devices found for this task
	            {
	                // Reached only when no device passes the family test; devices that fail the
	                // capability filter still get rows above.
	                setLayout(new BorderLayout());
	                setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	                add(
	                        new JLabel(
	                            MessageFormat
	                            .format(
	                                VisualProxy._labels
	                                .getString("XNotSupported"),
	                            new Object[] { VisualProxy._labels
	                                           .getString(taskName)})),
	                    BorderLayout.NORTH);
	            }
            }
            else // the task requires permissions that the logged on application does not have.
            {
            	// No holder panels are built here, so _panels stays empty and setActive, refresh,
            	// synchronize and shutDown do nothing for this task.
            	setLayout(new BorderLayout());
                setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
                add(new JLabel(
                VisualProxy._labels.getString(taskName) + " - " + VisualProxy._labels.getString("TaskRequiresPrivilegeNotHeld")),
                BorderLayout.NORTH);
            }
    	}

        /**
         * The parent view, used for its resources, conduit and target, and as the listener for
         * proxy events.
         */
        private CustomView customView;
    }

}
