/*
 * A settings panel that lets the user pick which folders an account (the "target") may reach,
 * using a folder selection tree and three string lists. Server events come in through event(),
 * which runs its work on one conduit thread chosen by _threadId. That work updates _access
 * (folders the target has now), _selected (folders checked in the tree) and _groupAccess (folders
 * granted through the target's group), then pushes the checked set back into the tree on the Swing
 * thread. initialize() loads the target's current state, and synchronize() sends the difference
 * between _selected and _access back as addFolder/removeFolder calls.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.selectiontree.RootNode;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public class FolderAccess extends MVPanel implements EventListener {
    /**
     * Posts all handling to the conduit thread _threadId, so events for this panel are handled in
     * the order they were posted, even when called from the Swing thread or from inside another
     * handler.
     */
    public void event(String objName, String eventName, Element data) {
        _conduit.post(_threadId, new Runnable() {
            public void run() {
                boolean changed = false;
                // Events from the target update the account's own folders and group link; events
                // from any other object are treated as the current group's folder changes.
                if (_target.equals(objName)) {
                    if (eventName.equals("addFolder")) {
                        String folderPath = data.stringValue();
                        _access.add(folderPath);
                        synchronized (_selected) {
                            // Keeps _selected free of duplicates so the joined tree value lists
                            // each folder once.
                            if (!_selected.contains(data.stringValue()))
                                _selected.add(folderPath);
                        }
                        changed = true;
                    } else if (eventName.equals("removeFolder")) {
                        String folderPath = data.stringValue();
                        _access.remove(folderPath);
                        synchronized (_selected) {
                            if (_selected.contains(folderPath))
                                _selected.remove(folderPath);
                        }
                        changed = true;
                    } else if (eventName.equals("addGroup")) {
                        // Re-adding the group that is already linked does nothing, so observers
                        // are not registered twice.
                        if (!_group.equals(data.stringValue())) {
                            _group = data.stringValue();
                            // "None" is the sentinel for "no group", so there is nothing to
                            // observe or fetch.
                            if (!_group.equals("None")) {
                                try {
                                    _conduit.addObserver(_group, "addFolder",
                                                         FolderAccess.this);
                                    _conduit.addObserver(_group, "removeFolder",
                                                         FolderAccess.this);
                                    ElementIterator groups
                                        = _conduit.callMethod(_group,
                                                              "getFolders")
                                              .iterator();
                                    for (;;) {
                                        if (!groups.hasNext())
                                            break;
                                        Element thisIter = groups.next();
                                        // Replays each of the group's folders as an addFolder
                                        // event from the group, which is queued behind this one;
                                        // whenever the group name differs from _target it lands in
                                        // the group branch below and fills _groupAccess.
                                        FolderAccess.this.event(_group,
                                                                "addFolder",
                                                                thisIter);
                                    }
                                } catch (OutputConduitException e) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // A failed subscription or fetch leaves the panel
                                            // disabled rather than showing partial group data.
                                            setEnabled(false);
                                        }
                                    });
                                }
                            }
                        }
                    } else if (eventName.equals("removeGroup")) {
                        // Only unlinks when a group is set; removing with no group leaves changed
                        // false and the tree is not redrawn.
                        if (!_group.equals("None")) {
                            RemoveObserverAdapter adapter
                                = new RemoveObserverAdapter();
                            _conduit.removeObserver(_group, "addFolder",
                                                    FolderAccess.this, adapter);
                            _conduit.removeObserver(_group, "removeFolder",
                                                    FolderAccess.this, adapter);
                            _group = "None";
                            synchronized (_groupAccess) {
                                _groupAccess.clear();
                            }
                            changed = true;
                        }
                    }
                } else {
                    if (eventName.equals("addFolder")) {
                        synchronized (_groupAccess) {
                            _groupAccess.add(data.stringValue());
                        }
                        changed = true;
                    } else {
                        synchronized (_groupAccess) {
                            _groupAccess.remove(data.stringValue());
                        }
                        changed = true;
                    }
                }
                if (changed) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Joins _selected with ";" as the tree expects, e.g. [A, B, C] gives
                            // "A;B;C"; an empty list gives "" and so clears the checks.
                            String value = "";
                            synchronized (_selected) {
                                for (Iterator iter = _selected.iterator();
                                     iter.hasNext(); ) {
                                    value = new StringBuffer().append(value).append
                                                (value.length() > 0
                                                 ? ";"
                                                 : "").append
                                                ((String) iter.next()).toString();
                                }
                            }
                            _tree.refresh(value);
                            ((JComponent) _tree).revalidate();
                            ((JComponent) _tree).repaint();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Only acts when the superclass accepts the event. Type 0 (the tree's selection change)
     * replaces _selected with the ";"-separated folders in info, so "A;B" gives [A, B]; every
     * other accepted type just returns true.
     */
    public boolean eventOccurred(Object source, Object info, int type) {
        if (super.eventOccurred(source, info, type)) {
            switch (type) {
                case 0:
                    synchronized (_selected) {
                        _selected.clear();
                        StringTokenizer folders
                            = new StringTokenizer((String) info, ";");
                        for (;;) {
                            if (!folders.hasMoreTokens())
                                break;
                            String thisMoreTokens = folders.nextToken();
                            _selected.add(thisMoreTokens);
                        }
                    }
                    
                    return true;
                    
                default:
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Observers are registered once and only for an existing target; a new or copied target is
     * subscribed in synchronize() after its first save. Targets whose name starts with "New" have
     * nothing to fetch yet.
     */
    public void initialize() {
        try {
            if (!_initialized) {
                if (!_newTarget) {
                    _conduit.addObserver(_target, "addFolder", this);
                    _conduit.addObserver(_target, "removeFolder", this);
                    _conduit.addObserver(_target, "addGroup", this);
                    _conduit.addObserver(_target, "removeGroup", this);
                }
                _initialized = true;
            }
            if (!_target.startsWith("New")) {
                ElementIterator folders
                    = _conduit.callMethod(_target, "getFolders").iterator();
                for (;;) {
                    if (!folders.hasNext())
                        break;
                    Element thisIter = folders.next();
                    // Each folder goes through event() so _access, _selected and the tree are
                    // updated just as for a live server event.
                    event(_target, "addFolder", thisIter);
                }
                try {
                    // Uses the first entry returned by getGroups as the linked group; any failure
                    // here, such as an empty result, is ignored and leaves the group unset.
                    event(_target, "addGroup",
                          _conduit.callMethod(_target, "getGroups")
                              .getChild(0));
                } catch (Exception exception) {
                }
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });
        } catch (OutputConduitException e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }
    
    /**
     * Clears local state and reloads it from the server. The removeGroup event and the later
     * initialize() both run on the conduit, and removeGroup is posted first via _threadId, while
     * the panel stays disabled until initialize() enables it again.
     */
    public void refresh() {
        setEnabled(false);
        _access.clear();
        if (!_group.equals("None"))
            event(_target, "removeGroup", new StringElem(_group));
        else
            _tree.refresh("");
        _conduit.post(new Runnable() {
            public void run() {
                FolderAccess.this.initialize();
            }
        });
        // Sends a type 3 event for this panel through eventOccurred with an empty string.
        eventOccurred(this, new String(), 3);
    }
    
    /**
     * Takes a Hashtable: a "Target" entry only switches which account later calls use, while a
     * "Group" entry relinks the group by queuing removeGroup then addGroup on the same conduit
     * thread, so the old observers are dropped before the new ones are added.
     */
    public void refresh(Object messageData) {
        Hashtable messages = (Hashtable) messageData;
        if (messages.containsKey("Target"))
            _target = (String) messages.get("Target");
        else if (messages.containsKey("Group")) {
            event(_target, "removeGroup", new StringElem(_group));
            event(_target, "addGroup",
                  new StringElem((String) messages.get("Group")));
        }
    }
    
    /**
     * Keeps the tree's enabled state in step with the panel's.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        ((JComponent) _tree).setEnabled(enable);
    }
    
    /**
     * Target observers are removed here, but group observers are removed on the conduit thread,
     * because _group is changed by work on that thread and any queued addGroup must finish first.
     */
    public void shutDown() {
        super.shutDown();
        _tree.shutDown();
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        if (!_newTarget) {
            _conduit.removeObserver(_target, "addFolder", this, adapter);
            _conduit.removeObserver(_target, "removeFolder", this, adapter);
            _conduit.removeObserver(_target, "addGroup", this, adapter);
            _conduit.removeObserver(_target, "removeGroup", this, adapter);
        }
        _conduit.post(_threadId, new Runnable() {
            public void run() {
                if (!_group.equals("None")) {
                    _conduit.removeObserver(_group, "addFolder",
                                            FolderAccess.this, adapter);
                    _conduit.removeObserver(_group, "removeFolder",
                                            FolderAccess.this, adapter);
                }
            }
        });
    }
    
    /**
     * Sends the difference as one call per folder, each counted by the monitor. For example,
     * _access [A, B] and _selected [B, C] send addFolder C and removeFolder A, two calls. For a
     * new target every selected folder is added and nothing is removed.
     */
    public void synchronize(SynchronizationListener listener) {
        SynchronizationMonitor monitor
            = new SynchronizationMonitor(this, listener);
        try {
            Iterator iter = _selected.iterator();
            while (iter.hasNext()) {
                String folder = (String) iter.next();
                if (_newTarget || !_access.contains(folder)) {
                    monitor.incrementCalls();
                    _conduit.callMethod(_target, "addFolder",
                                        new ListElem().add(folder), monitor);
                }
            }
            iter = _access.iterator();
            while (iter.hasNext()) {
                String folder = (String) iter.next();
                if (!_newTarget && !_selected.contains(folder)) {
                    monitor.incrementCalls();
                    _conduit.callMethod(_target, "removeFolder",
                                        new ListElem().add(folder), monitor);
                }
            }
        } catch (NullPointerException npe) {
            // a save that could not be sent is reported as failed, not as saved
            monitor.synchronizationFailed(this);
            return;
        }
        // finalCall comes after every call has been counted, so the monitor knows the full number
        // of replies to expect.
        eventOccurred(this, new String(), 3);
        monitor.finalCall();
        // A new target exists on the server after this save, so it now gets the observers
        // initialize() skipped, and later saves send only differences.
        if (_newTarget) {
            _newTarget = false;
            AddObserverAdapter adapter = new AddObserverAdapter();
            _conduit.addObserver(_target, "addFolder", this, adapter);
            _conduit.addObserver(_target, "removeFolder", this, adapter);
            _conduit.addObserver(_target, "addGroup", this, adapter);
            _conduit.addObserver(_target, "removeGroup", this, adapter);
        }
    }
    
    /**
     * Reads "Target" from the arguments, which must be present. "New…" and "CopyOf…" names both
     * mark a new target, and the "CopyOf" prefix is stripped, so "CopyOfX" loads X's folders in
     * initialize() but sends all selected folders in the first synchronize().
     */
    public FolderAccess(OutputConduit conduit, Hashtable arguments) {
        super(conduit);
        _group = "None";
        _access = new LinkedList();
        _groupAccess = new LinkedList();
        _selected = new LinkedList();
        _initialized = false;
        // Picks a value from 0 to 9 once; every post from event() and shutDown() uses it, so this
        // panel's work stays on one conduit thread.
        _threadId
            = new Random(System.currentTimeMillis()).nextInt(10);
        _target = (String) arguments.get("Target");
        _newTarget = _target.startsWith("New") || _target.startsWith("CopyOf");
        if (_target.startsWith("CopyOf"))
            _target = _target.substring("CopyOf".length());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout());
        setBackground(Color.white);
        _tree
            = _conduit.requestVisualProxy
                  ("clientui.folder.selectiontree.Tree");
        ((JComponent) _tree).setEnabled(false);
        ((JComponent) _tree).getAccessibleContext()
            .setAccessibleName("Tree");
        // Subscribes to tree events 2 and 0; type 0 carries the ";"-joined selection handled in
        // eventOccurred.
        _tree.registerForEvent(2, this);
        _tree.registerForEvent(0, this);
        // Wraps the tree's own renderer so root folders granted by the group are shown as checked
        // and disabled.
        final TreeCellRenderer renderer = ((JTree) _tree).getCellRenderer();
        ((JTree) _tree).setCellRenderer(new TreeCellRenderer() {
            public Component getTreeCellRendererComponent
                (JTree tree, Object value, boolean isSelected, boolean expanded,
                 boolean leaf, int row, boolean hasFocus) {
                Component component
                    = renderer.getTreeCellRendererComponent(tree, value,
                                                            isSelected, expanded,
                                                            leaf, row, hasFocus);
                if (value instanceof RootNode) {
                    String folder = ((RootNode) value).getFolder();
                    // Assumes the base renderer returns a panel whose first child is the check
                    // box.
                    JPanel panel = (JPanel) component;
                    JCheckBox checkBox = (JCheckBox) panel.getComponent(0);
                    synchronized (_groupAccess) {
                        // A folder not granted directly still gets checked and disabled when it
                        // starts with any group folder, e.g. group folder "/A" covers "/A/B".
                        // Removing the label drops it if the shared instance was last added to
                        // this panel.
                        if (!_groupAccess.contains(folder)) {
                            panel.remove(_accessibleLabel);
                            Iterator iter = _groupAccess.iterator();
                            while (iter.hasNext()) {
                                String groupFolder = (String) iter.next();
                                if (folder.startsWith(groupFolder)) {
                                    panel.setEnabled(false);
                                    checkBox.setSelected(true);
                                }
                            }
                        } else {
                            // The label is one shared static component, and Swing removes a
                            // component from its old parent when it is added elsewhere, so at most
                            // one rendered panel holds it at a time; the renderer re-adds it on
                            // each paint.
                            panel.add(_accessibleLabel);
                            panel.setEnabled(false);
                            panel.getAccessibleContext().setAccessibleName
                                ((new StringBuffer()).append
                                     (panel.getAccessibleContext()
                                          .getAccessibleName()).append
                                     (_accessibleLabel.getText()).toString());
                            checkBox.setSelected(true);
                        }
                    }
                }
                return component;
            }
        });
        add(new JScrollPane((JComponent) _tree), "Center");
    }
    
    /**
     * Proxy for the selection tree; it is also cast to JComponent and JTree, so the proxy must be
     * both.
     */
    VisualProxy _tree;
    /**
     * Folders the server reports the target has; synchronize() compares it with _selected.
     */
    LinkedList _access;
    /**
     * Folders granted through the linked group; read by the renderer on the Swing thread, so every
     * access locks it.
     */
    LinkedList _groupAccess;
    /**
     * Folders checked in the tree; written on both the conduit and Swing threads, hence the locks.
     */
    LinkedList _selected;
    /**
     * True until the first synchronize() creates the target on the server.
     */
    boolean _newTarget;
    boolean _initialized;
    int _threadId;
    /**
     * Shared "- accessible via group" marker, built once in the static block.
     */
    static JLabel _accessibleLabel;
    
    static {
        _accessibleLabel = new JLabel((new StringBuffer()).append(" - ").append
                                          (VisualProxy._labels
                                               .getString
                                               ("AccessibleViaGroup"))
                                          .toString());
        _accessibleLabel.setBackground(UIManager.getColor("Tree.textBackground"));
        _accessibleLabel.setForeground(UIManager.getColor("Tree.textForeground"));
        Font treeFont = UIManager.getFont("Tree.font");
        // Style 1 is Font.BOLD, so the marker matches the tree font but in bold.
        _accessibleLabel.setFont(new Font(treeFont.getName(), 1,
                                          treeFont.getSize()));
    }

    /**
     * Name of the account object all conduit calls and target observers use.
     */
    String _target;
    /**
     * "None" means no group is linked; event() and shutDown() compare against this exact string.
     */
    String _group = "None";
    
}
