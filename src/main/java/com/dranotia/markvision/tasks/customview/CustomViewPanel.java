/*
 * Edits one custom view: a name, a set of task components placed freely on a scrolling panel, and
 * whether the view appears on the user's frequent-task list. The view data lives on a global
 * persistent-data object and the frequent list on a per-user object, both reached through the
 * output conduit. Both kinds of data arrive through event(), which rebuilds the panel on the Swing
 * thread. Buttons, a popup task list and key bindings add, select and remove ViewComponent
 * children, and each edit re-runs actionPerformed to update Apply and Undo. Apply posts a
 * SynchronizeTask, which for a new view first reserves a reference and then saves through
 * onSynchronize.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomViewPanel extends MVPanel implements EventListener, TaskListener, ActionListener, ComponentListener, DocumentListener {
    static ImageIcon _newIcon;
    static ImageIcon _deleteIcon;
    static ImageIcon _deleteAllIcon;
    /**
     * Used by addTask only to test whether a task has a "Tasks.<id>.customview" resource entry.
     */
    static ConfigResource _res;

    /**
     * Fixed 28x25 size, applied as both preferred and minimum size to the three icon buttons.
     */
    static Dimension ICONBUTTON_SIZE;
    JTextField _name;
    MVPList _tasks;
    JPopupMenu _menu;
    /**
     * Filled by addTask and read by onTaskSelection; a repeated title overwrites the id stored for
     * it earlier.
     */
    Hashtable _taskNames; // task title -> task id
    ScrollablePanel _panel;
    JScrollPane _scrollPane;
    /**
     * References returned by the GetPersistentData rule; initialize only fetches each one while it
     * is still null, so the lookup happens once.
     */
    String _globalData;
    String _userData;
    /**
     * Key under "MarkVision.CustomViews.": "NewView" for a blank view, the source key (without
     * "CopyOf") for a copy, and replaced by a reserved "CustomView<n>" once a new view is first
     * applied.
     */
    String _view;
    /**
     * Kept in step by setViewComponentSelected, selectNone, onDelete and onTaskSelection; it
     * decides whether the Delete button is enabled.
     */
    int _selectedComponentCount;
    MVPButton _newButton;
    MVPButton _deleteButton;
    MVPButton _deleteAllButton;
    MVPButton _undoButton;
    MVPButton _applyButton;
    /**
     * Cascade offset for added components: 10, 20, … 90, then back to 10.
     */
    int _offset;
    MouseAdapter _componentAdapter;
    MVPCheckBox _setOnFrequent;
    TaskEnumerator _enumerator;
    /**
     * Ids on the user's frequent list, replaced in event() from the user data and written back
     * whole in onSynchronize.
     */
    Vector _frequentTasks;
    /**
     * True while the view has no stored entry of its own (a blank view or a copy); SynchronizeTask
     * clears it after reserving a reference.
     */
    boolean _newView;

    static {
        _res = ConfigResourceManager.getConfigResource("MarkVision");
        ICONBUTTON_SIZE = new Dimension(28, 25);
        // The icons load in order, so a failure leaves that icon and any later ones null; the
        // error is only printed and the class still loads.
        try {
            _newIcon = new ImageIcon(ImageLoader.getImage("/graphics/newcustomview.gif"));
            _deleteIcon = new ImageIcon(ImageLoader.getImage("/graphics/deletecustomview.gif"));
            _deleteAllIcon = new ImageIcon(ImageLoader.getImage("/graphics/deleteallcustomview.gif"));
        } catch(IOException e) {
            System.err.println("Error loading CustomViewPanel images: " + e.getMessage());
        }
    }

    /**
     * Shared change handler for the checkbox, name edits, component moves and every add or delete,
     * so the event argument is ignored and is often null. Apply is enabled only when the trimmed
     * name is non-empty and at least one component is present, and Undo is always enabled.
     * Listeners get code 2 in that case and 3 otherwise; for example, a name of "  " with two
     * components gives 3 and leaves Apply disabled.
     */
    public void actionPerformed(ActionEvent e) {
        boolean flag = _name.getText().trim().length() > 0 && _panel.getComponentCount() > 0;
        _applyButton.setEnabled(flag);
        _undoButton.setEnabled(true);
        eventOccurred(this, new String(), flag ? 2 : 3);
    }

    public void addTask(Task task) {
        if(task.isAccessible()) {
            try {
                // Used only as a test: a task with no customview resource entry throws here and is
                // silently left out, as are inaccessible tasks.
                _res.getKeys("Tasks." + task.getId() + ".customview");
                final String display = task.getTitle();
                // The id is recorded at once, but the title reaches the sorted list model only
                // later, on the Swing thread.
                _taskNames.put(display, task.getId());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SortedListModel model = (SortedListModel) (_tasks.getModel());
                        model.addItem(display);
                    }
                });
            } catch(MissingResourceException e) {
            }
        }
    }

    public void changedUpdate(DocumentEvent e) {
        // Name edits count as changes, so Apply tracks whether a name is present; insertUpdate and
        // removeUpdate route here as well.
        actionPerformed(null);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
        // The panel listens on every ViewComponent, so dragging or resizing one counts as an edit.
        actionPerformed(null);
    }

    public void componentResized(ComponentEvent e) {
        componentMoved(e);
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * Called both as an observer and directly by initialize. Data for the user object replaces the
     * frequent list. A NullElem for the view means its entry is gone, so the panel shuts down.
     * Anything else is a map with "name" and "tasks", and the panel is rebuilt from it.
     */
    public void event(String obj, String ref, final Element data) {
        if(obj.equals(_userData)) {
            _frequentTasks.removeAllElements();
            for(ElementIterator iter = data.iterator(); iter.hasNext();) {
                _frequentTasks.addElement(iter.next().stringValue());
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The listener is detached while the checkbox state is set, so this update is
                    // not counted as a user edit through actionPerformed.
                    _setOnFrequent.removeActionListener(CustomViewPanel.this);
                    _setOnFrequent.setSelected(_frequentTasks.contains(_view));
                    _setOnFrequent.addActionListener(CustomViewPanel.this);
                }
            });
        } else
        if(data instanceof NullElem) shutDown(); else {
            // Components are built on the calling thread; only the swap into _panel happens on the
            // Swing thread.
            final Vector components = new Vector(5, 5);
            ElementIterator iter = data.getChild("tasks").iterator();
            do {
                if(!iter.hasNext()) break;
                // Each child of "tasks" must be a MapElem, or this cast fails.
                ViewComponent comp = new ViewComponent((MapElem) iter.next());
                comp.addMouseListener(_componentAdapter);
                comp.addComponentListener(this);
                components.addElement(comp);
            } while(true);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _name.getDocument().removeDocumentListener(CustomViewPanel.this); // remove listener.
                    // Without the detach above, setText would fire document events and enable
                    // Apply and Undo as if the loaded view had been edited.
                    _name.setText(data.getChild("name").stringValue());
                    _name.getDocument().addDocumentListener(CustomViewPanel.this); // add listener back in.
                    _name.revalidate();
                    _name.repaint();
                    _setOnFrequent.setEnabled(true);
                    // Old components drop this listener before removal, so they no longer report
                    // moves.
                    for(int iter = 0; iter < _panel.getComponentCount(); iter++)
                        ((ViewComponent) _panel.getComponent(iter)).removeComponentListener(CustomViewPanel.this);

                    _panel.removeAll();
                    for(Enumeration e = components.elements(); e.hasMoreElements(); _panel.add((ViewComponent) e.nextElement())) ;
                    _panel.revalidate();
                    _panel.repaint();
                    // The new components start unselected, so the count starts again at zero.
                    _selectedComponentCount = 0;
                    // setEnabled(true) also disables Undo and Apply, so a freshly loaded view
                    // starts out unmodified.
                    setEnabled(true);
                }
            });
        }
    }

    public String getTitle() {
        return _name.getText();
    }

    public void initialize() {
        try {
            // The user data is observed first and then fetched once; if that fetch throws
            // MethodException, the frequent list stays as it was.
            if(_userData == null) {
                _userData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
                _conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);
                try {
                    event(_userData, "MarkVision.FrequentTasks", _conduit.callMethod(_userData, "getData", new ListElem().add("MarkVision").add("FrequentTasks")));
                } catch(MethodException e) {
                }
            }
            if(_globalData == null) {
                _globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                // A new view has no stored entry to observe yet; SynchronizeTask adds this
                // observer after reserving a reference.
                if(!_newView) _conduit.addObserver(_globalData, "MarkVision.CustomViews." + _view, this);
            }
            if(_newView) {
                // A blank view gets a generated unique name and an empty task list, passed through
                // event() as though it came from the server.
                if(_view.equals("NewView")) {
                    MapElem data = new MapElem();
                    data.addChild("name", new StringElem(getUniqueName()));
                    data.addChild("tasks", new ListElem());
                    event(_globalData, null, data);
                } else {
                    // For a copy, the source view is loaded and renamed with the "CopyOfX" label
                    // pattern; _view still names the source until the copy is applied.
                    Element data = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews." + _view));
                    data.setChild("name", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), new Object[] {
                        data.getChild("name").stringValue()
                    })));
                    event(_globalData, "MarkVision.CustomViews." + _view, data);
                }

                // This is queued after event()'s own Swing update, so actionPerformed runs after
                // setEnabled(true) has cleared Undo and Apply. That leaves Undo (labelled Cancel)
                // enabled for a new view. Code 10 is then sent.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        actionPerformed(null);
                        eventOccurred(CustomViewPanel.this, new String(), 10);
                    }
                });
            } else {
                Element data = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews." + _view));
                event(_globalData, "MarkVision.CustomViews." + _view, data);
            }
            // The enumerator is set up only once; tasks that already exist are added after this
            // panel registers as listener.
            if(_enumerator == null) {
                _enumerator = TaskEnumerator.getInstance(_conduit);
                _enumerator.addListener(this);
                for(Enumeration e = _enumerator.getTasks().elements(); e.hasMoreElements(); addTask((Task) e.nextElement()));
            }
        } catch(OutputConduitException e) {
            // Any conduit failure during loading disables the whole panel.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * Handles Undo and Cancel. It sends code 3 and disables the panel. A new view then only sends
     * code 1 and stays disabled. An existing view is re-fetched through the conduit, and event()
     * enables the panel again.
     */
    public void refresh() {
        eventOccurred(this, new String(), 3);
        setEnabled(false);
        if(_newView) eventOccurred(this, new String(), 1); else {
            _conduit.post(new Runnable() {
                public void run() {
                    initialize();
                }
            });
            // Restores the checkbox from the last known frequent list without waiting for the
            // fetch.
            _setOnFrequent.setSelected(_frequentTasks.contains(_view));
        }
    }

    public void removeTask(Task t) {
        // Only the removal of the task whose id equals this view's key closes the panel; other
        // removals are ignored.
        if(t.getId().equals(_view)) shutDown();
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * Undo and Apply are disabled whatever the flag, so callers that want them on must call
     * actionPerformed afterwards. Delete needs both the flag and a selection, while Delete All
     * depends only on whether components exist.
     */
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        _name.setEnabled(flag);
        _newButton.setEnabled(flag);
        _deleteButton.setEnabled(flag && _selectedComponentCount > 0);
        if(_panel.getComponentCount() != 0) _deleteAllButton.setEnabled(true);
        else _deleteAllButton.setEnabled(false);
        _undoButton.setEnabled(false);
        _applyButton.setEnabled(false);
        for(int i = 0; i < _panel.getComponentCount(); i++)
            _panel.getComponent(i).setEnabled(flag);

    }

    public void shutDown() {
        super.shutDown();
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        // A new view never registered a view observer. Each unregister tolerates
        // NullPointerException, so shutting down before initialize has set the references or the
        // enumerator does not throw.
        if(!_newView) try {
            _conduit.removeObserver(_globalData, "MarkVision.CustomViews." + _view, this, adapter);
        } catch(NullPointerException e) {
        }
        try {
            _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, adapter);
        } catch(NullPointerException e) {
        }
        try {
            _enumerator.removeListener(this);
        } catch(NullPointerException e) {
        }
    }

    public void synchronize(SynchronizationListener listener) {
        // The monitor's start, finish and error messages each end with the current name. The save
        // runs in SynchronizeTask, posted to the conduit, and code 3 is sent at once.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingCustomViewChanges") + ": " + _name.getText(), VisualProxy._labels.getString("FinishedApplyingCustomViewChanges") + ": " + _name.getText(), VisualProxy._labels.getString("ErrorApplyingCustomViewChanges") + ": " + _name.getText());
        _conduit.post(new SynchronizeTask(this, monitor));
        eventOccurred(this, new String(), 3);
    }

    public void updateTask(Task task) {
    }

    protected void onNew() {
        Point origin = _newButton.getLocation();
        // The first entry is preselected and the list gets focus, so Enter or the arrow keys work
        // immediately (see TaskListKeyAdapter).
        _tasks.setSelectedIndex(0);
        // Pops the task list up just below the New button.
        _menu.show(_newButton.getParent(), origin.x, origin.y + _newButton.getHeight());
        _tasks.requestFocus(); // establish keyboard focus on _tasks
    }

    protected void onDelete() {
        // The selected components are collected first and removed afterwards, because removing
        // them inside the index loop would shift indexes and skip components.
        Vector components = new Vector(_panel.getComponentCount());
        for(int i = 0; i < _panel.getComponentCount(); i++) {
            ViewComponent comp = (ViewComponent) _panel.getComponent(i);
            if(comp.isSelected()) {
                comp.removeComponentListener(this);
                components.addElement(comp);
            }
        }

        for(Enumeration e = components.elements(); e.hasMoreElements(); _panel.remove((ViewComponent) e.nextElement()));
        _panel.revalidate();
        _panel.repaint();
        _selectedComponentCount = 0;
        _deleteButton.setEnabled(false);
        _deleteAllButton.setEnabled(_panel.getComponentCount() > 0);
        actionPerformed(null);
    }

    protected void onDeleteAll() {
        // Each component drops this listener before removal, so removed components no longer
        // report moves.
        for(int i = 0; i < _panel.getComponentCount(); i++)
            ((ViewComponent) _panel.getComponent(i)).removeComponentListener(this);

        _panel.removeAll();
        _panel.revalidate();
        _panel.repaint();
        _selectedComponentCount = 0;
        _deleteButton.setEnabled(false);
        _deleteAllButton.setEnabled(false);
        actionPerformed(null);
    }

    /**
     * Saves the view. The name is first made unique among the other stored views; this view's own
     * entry is skipped unless the view is new. For example, with "Printers" and "Printers (2)"
     * held by other views, a typed "Printers" becomes "Printers (3)". Only the saved name changes,
     * not the text field. If the stored views cannot be read, the typed name is kept.
     */
    protected void onSynchronize(SynchronizationMonitor monitor) {
        String name = _name.getText();
        try {
            Element views = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews"));
            String orig = _name.getText();
            // append " (n)" until no other view has the same name
            for(int rev = 2; true; rev++) {
                boolean check = true;
                // The scan stops at the first clash, because check becomes false.
                for(Enumeration e = views.getChildNames(); e.hasMoreElements() && check;) {
                    String key = (String) e.nextElement();
                    if(!_newView && key.equals(_view)) continue;
                    check = !name.equals(views.getChild(key).getChild("name").stringValue());
                }

                if(check) break;
                name = orig + " (" + rev + ")";
            }

        } catch(MethodException e) {
        }
        MapElem view = new MapElem();
        view.addChild("name", new StringElem(name));
        ListElem comps = new ListElem();
        // Each component appends its own entry, in panel child order.
        for(int i = 0; i < _panel.getComponentCount(); i++)
            ((ViewComponent) _panel.getComponent(i)).save(comps);

        view.addChild("tasks", comps);
        // Both putData calls below pass the monitor, so their outcome is reported through it.
        monitor.incrementCalls();
        _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add("CustomViews." + _view).add(view), monitor);
        ListElem frequentList = new ListElem();
        // The checkbox decides membership, and the view id is never added twice.
        if(_setOnFrequent.isSelected()) {
            if(!_frequentTasks.contains(_view)) _frequentTasks.addElement(_view);
        } else if(_frequentTasks.contains(_view)) _frequentTasks.removeElement(_view);
        for(Enumeration e = _frequentTasks.elements(); e.hasMoreElements(); frequentList.add(e.nextElement())) ;
        _conduit.callMethod(_userData, "putData", new ListElem().add("MarkVision").add("FrequentTasks").add(frequentList), monitor);
        monitor.finalCall();
    }

    protected void onTaskSelection() {
        _menu.setVisible(false);
        selectNone();
        // Looks up the id for the highlighted title; callers check that a row is selected.
        ViewComponent c = new ViewComponent((String) _taskNames.get(_tasks.getSelectedValue()));
        Point pos = ((JViewport) _panel.getParent()).getViewPosition();
        // Snaps the viewport origin to the nearest multiple of 10. For example, (47, 123) becomes
        // (50, 120); with _offset 30 the component goes to (80, 150) and _offset becomes 40.
        pos.x = (5 + pos.x) / 10 * 10;
        pos.y = (5 + pos.y) / 10 * 10;
        c.setLocation(pos.x + _offset, pos.y + _offset);
        _offset += 10;
        if(_offset == 100) _offset = 10;
        c.addMouseListener(_componentAdapter);
        c.addComponentListener(this);
        // Index 0 makes it the first child, which Swing paints on top of the others.
        _panel.add(c, 0);
        _panel.revalidate();
        _panel.repaint();
        selectNone();
        c.setSelected(true);
        _selectedComponentCount++;
        _deleteButton.setEnabled(true);
        _deleteAllButton.setEnabled(true);
        actionPerformed(null);
    }

    protected void selectNone() {
        for(int i = 0; i < _panel.getComponentCount(); i++)
            ((ViewComponent) _panel.getComponent(i)).setSelected(false);

        _selectedComponentCount = 0;
        _deleteButton.setEnabled(false);
    }

    /**
     * The count changes by one on every call without checking vc's previous state, so it stays
     * accurate only when val differs from that state.
     */
    final void setViewComponentSelected(ViewComponent vc, boolean val) {
        vc.setSelected(val);
        _selectedComponentCount += val ? 1 : -1;
        _deleteButton.setEnabled(_selectedComponentCount > 0);
    }

    /**
     * Formats the "CustomViewX" label with 1, 2, 3 and so on, stopping at the first number whose
     * name no stored view uses. If views named with 1 and 2 exist, the result uses 3. If the views
     * cannot be read, 1 is used.
     */
    private String getUniqueName() {
        String check = "";
        String format = VisualProxy._labels.getString("CustomViewX");
        int val = 1;
        try {
            Element views = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews"));
            do {
                check = MessageFormat.format(format, new Object[] {
                    String.valueOf(val)
                });
                boolean flag = true;
                // The inner scan stops at the first view whose name matches the candidate.
                for(Enumeration e = views.getChildNames(); e.hasMoreElements() && flag; flag = flag && !check.equals(views.getChild((String) e.nextElement()).getChild("name").stringValue())) ;
                if(flag) break;
                val++;
            } while(true);
        } catch(MethodException e) {
            check = MessageFormat.format(format, new Object[] {
                String.valueOf(1)
            });
        }
        return check;
    }

    /**
     * Reads the NextCustomViewIndex counter (1 if it cannot be read), stores the counter plus one,
     * and returns "CustomView" plus the counter. A stored 7 returns "CustomView7" and leaves 8. A
     * failure to store is thrown to SynchronizeTask.
     */
    final String getUniqueReference() throws MethodException {
        int ref = 1;
        try {
            ref = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("NextCustomViewIndex")).intValue();
        } catch(MethodException e) {
            ref = 1;
        }
        _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add("NextCustomViewIndex").add(ref + 1));
        return "CustomView" + ref;
    }

    public CustomViewPanel(OutputConduit c, Hashtable args) {
        // The "Target" argument names the view to edit.
        this(c, (String) args.get("Target"));
    }

    public CustomViewPanel(OutputConduit c) {
        this(c, "NewView");
    }

    private CustomViewPanel(OutputConduit c, String view) {
        super(c);
        _name = new JTextField(12);
        _tasks = new MVPList(new SortedListModel(), "CustomViewTaskList", null);
        _menu = new JPopupMenu();
        _taskNames = new Hashtable(20);
        _panel = new ScrollablePanel();
        _scrollPane = new JScrollPane(_panel);
        _selectedComponentCount = 0;
        _offset = 10;
        _enumerator = null;
        _frequentTasks = new Vector(10, 2);
        _view = view;
        // "CopyOfCustomView3", for example, makes a new view copied from "CustomView3".
        _newView = _view.equals("NewView") || _view.startsWith("CopyOf");
        if(_view.startsWith("CopyOf")) _view = _view.substring("CopyOf".length());
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        setLayout(new BorderLayout(5, 5));
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new GridBagLayout());
        GridBagConstraints namePanelConstraints = new GridBagConstraints();
        namePanelConstraints.weightx = 1.0D;
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, 0));
        MVPLabel nameLabel = new MVPLabel("Name", _name);
        topPanel.add(nameLabel);
        _name.getDocument().addDocumentListener(this);
        _name.setMinimumSize(new Dimension(45, 10));
        // The name field stays disabled until setEnabled(true) runs after loading.
        _name.setEnabled(false);
        topPanel.add(new JLabel("  "));
        topPanel.add(_name);
        _newButton = new MVPButton(_newIcon, "NewComponent");
        _newButton.setPreferredSize(ICONBUTTON_SIZE);
        _newButton.setMinimumSize(ICONBUTTON_SIZE);
        _newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNew();
            }
        });
        topPanel.add(new JLabel("   "));
        topPanel.add(_newButton);
        _deleteButton = new MVPButton(_deleteIcon, "DeleteSelected");
        _deleteButton.setPreferredSize(ICONBUTTON_SIZE);
        _deleteButton.setMinimumSize(ICONBUTTON_SIZE);
        _deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        });
        _deleteButton.setEnabled(false);
        topPanel.add(new JLabel(" "));
        topPanel.add(_deleteButton);
        _deleteAllButton = new MVPButton(_deleteAllIcon, "DeleteAll");
        _deleteAllButton.setPreferredSize(ICONBUTTON_SIZE);
        _deleteAllButton.setMinimumSize(ICONBUTTON_SIZE);
        _deleteAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDeleteAll();
            }
        });
        _deleteAllButton.setEnabled(false);
        topPanel.add(new JLabel(" "));
        topPanel.add(_deleteAllButton);
        namePanelConstraints.gridx = 0;
        namePanelConstraints.gridy = 0;
        namePanelConstraints.weighty = 0.0D;
        // 18 and 13 are GridBagConstraints.NORTHWEST and EAST: the name row sits at the left and
        // the checkbox at the right.
        namePanelConstraints.anchor = 18;
        namePanel.add(topPanel, namePanelConstraints);
        _setOnFrequent = new MVPCheckBox("FrequentTask");
        _setOnFrequent.addActionListener(this);
        namePanelConstraints.gridx = 1;
        namePanelConstraints.anchor = 13;
        namePanel.add(_setOnFrequent, namePanelConstraints);
        add(namePanel, "North");
        // A mouse release on the empty panel or the scroll pane clears the selection.
        MouseAdapter panelMouseAdapter = new PanelMouseAdapter(this);
        _panel.setLayout(new CustomViewLayout());
        _panel.addMouseListener(panelMouseAdapter);
        _scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        _scrollPane.addMouseListener(panelMouseAdapter);
        add(_scrollPane, "Center");
        // One adapter, shared by every ViewComponent added later, handles clicks for selection.
        _componentAdapter = new ViewComponentMouseAdapter(this);
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(2));
        // A new view has nothing stored to restore, so this button is labelled Cancel.
        _undoButton = new MVPButton(_newView ? "Cancel" : "Undo");
        _undoButton.setEnabled(false);
        _undoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        bottomPanel.add(_undoButton);
        _applyButton = new MVPButton("Apply");
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                synchronize();
            }
        });
        bottomPanel.add(_applyButton);
        add(bottomPanel, "South");
        // 0 is single selection, so one task is added at a time.
        _tasks.setSelectionMode(0);
        TaskListMouseAdapter taskListMouseAdapter = new TaskListMouseAdapter(this);
        _tasks.addMouseListener(taskListMouseAdapter);
        _tasks.addMouseMotionListener(taskListMouseAdapter);
        _tasks.addKeyListener(new TaskListKeyAdapter(this));
        _menu.add(new JScrollPane(_tasks));
        // Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, and key 27 is Escape, which closes
        // the popup.
        _menu.getInputMap(1).put(KeyStroke.getKeyStroke(27, 0), "esc");
        _menu.getActionMap().put("esc", new EscapeAction(this));
        // Delete (127) removes the selected components, Space (32) selects the focused one, and
        // Ctrl+Space (modifier 128) unselects it.
        _panel.getInputMap(1).put(KeyStroke.getKeyStroke(127, 0), "deleteSelectedView");
        _panel.getActionMap().put("deleteSelectedView", new DeleteSelectedAction(this));
        _panel.getInputMap(1).put(KeyStroke.getKeyStroke(32, 0), "spaceBarSelect");
        _panel.getActionMap().put("spaceBarSelect", new SelectFocusedAction(this));
        _panel.getInputMap(1).put(KeyStroke.getKeyStroke(32, 128), "spaceBarUnSelect");
        _panel.getActionMap().put("spaceBarUnSelect", new UnselectFocusedAction(this));
    }

}
