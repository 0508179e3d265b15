/*
 * A Swing toolbar that shows back and forward buttons, a separator, and then one icon button for
 * each task on a stored "frequent tasks" list, in that list's order. The constructor builds the
 * navigation buttons and posts a job to the conduit. That job listens for task changes, finds the
 * user's persistent data, observes its MarkVision.FrequentTasks property, and loads or seeds that
 * list. Button changes are queued onto the Swing event thread through updateTask and removeTask.
 * Task activations pass through eventOccurred, which forwards them to the handler and keeps a
 * browser-like history that the back and forward buttons walk.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Event registration is delegated to _handler, and the toolbar registers itself as the popup
 * provider for "deviceFactory".
 */
class MarkVisionToolbar extends JToolBar implements MVEventSource, TaskListener, EventListener, PopupMenuProvider {
    /**
     * One fixed size is used as both preferred and maximum size for the navigation buttons and
     * every task button.
     */
    static final Dimension PREFERRED_ICON_BUTTON_SIZE;

    /**
     * Set in the static initializer; if image loading fails, this and FORWARD_ICON stay null.
     */
    static ImageIcon BACKWARD_ICON;

    static ImageIcon FORWARD_ICON;

    static LabelResource _labels;

    /**
     * Used to post the startup job off the constructor, call rules and methods, and add or remove
     * the frequent-task observer.
     */
    OutputConduit _conduit;

    /**
     * Id of the user's persistent data object returned by the GetPersistentData rule; it stays
     * null until that call succeeds.
     */
    String _userData;

    /**
     * Holds task id strings, not Task objects; the position of an id here decides where its button
     * sits.
     */
    LinkedList _frequentTasks;

    /**
     * Task objects in visiting order; _historyIndex points at the current one and is -1 while the
     * history is empty.
     */
    LinkedList _taskHistory;

    int _historyIndex;

    JButton _backwardButton;

    JButton _forwardButton;

    TaskEnumerator _enumerator;

    MVEventHandler _handler;

    /**
     * Delegating to updateTask means a newly enumerated task gets a button only if its id is
     * already on the frequent list.
     */
    public void addTask(Task task) {
        updateTask(task);
    }

    /**
     * Observer callback whose data is a list of task id strings. The work runs on the event thread
     * so it does not race updateTask's runnables over _frequentTasks.
     */
    public void event(String srcRule, String property, final Element data) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Tasks for the old ids are gathered before the list is cleared, so updateTask
                // later removes the buttons of ids that were dropped.
                LinkedList updated = new LinkedList();
                Iterator iterator = _frequentTasks.iterator();
                while (iterator.hasNext()) {
                    Task task = _enumerator.getTask((String) iterator.next());
                    if (task != null)
                        updated.add(task);
                }
                _frequentTasks.clear();
                ElementIterator elements = data.iterator();
                while (elements.hasNext()) {
                    String taskId = elements.next().stringValue();
                    _frequentTasks.add(taskId);
                    Task task = _enumerator.getTask(taskId);
                    // A task on both the old and the new list is queued only once.
                    if (task != null && !updated.contains(task))
                        updated.add(task);
                }

                Task task;
                // updateTask runs in the loop's update clause, once for each task after it is
                // assigned; each call queues another runnable, which runs after this one and sees
                // the new list.
                for (Iterator updatedIterator = updated.iterator(); updatedIterator.hasNext(); updateTask(task))
                    task = (Task) updatedIterator.next();

            }
        });
    }

    /**
     * Only when the handler accepts the event is id 1 treated as a task activation, with data as
     * the task id.
     */
    public boolean eventOccurred(Object source, Object data, int id) {
        if (_handler.eventOccurred(source, data, id)) {
            // Activations whose source is this toolbar are not recorded, and neither is a repeat
            // of the current entry. Example: history [A,B,C] at index 1 and an outside activation
            // of D truncates C, giving [A,B,D] at index 2.
            if (id == 1 && source != this && (_historyIndex == -1 || !((Task) _taskHistory.get(_historyIndex)).getId().equals(data))) {
                while (_taskHistory.size() > _historyIndex + 1)
                    _taskHistory.remove(_historyIndex + 1);
                _taskHistory.add(_enumerator.getTask((String) data));
                _historyIndex++;
                setPreviousTaskButton();
                // A new entry is always last, so there is nothing to go forward to.
                _forwardButton.setEnabled(false);
                _forwardButton.setToolTipText(_labels.getString("Forward"));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one menu item per task button, skipping tasks that have a "Tasks.<id>.provider"
     * configuration key.
     */
    public JPopupMenu getPopupMenu(final String target) {
        final JPopupMenu menu = new JPopupMenu();
        ConfigResource mvcr = ConfigResourceManager.getConfigResource("MarkVision");
        // components 0-2 are the back button, forward button and separator
        for (int j = 3; j < getComponentCount(); j++) {
            final JButton button = (JButton) getComponent(j);
            Task task = (Task) button.getClientProperty("task");
            try {
                // A successful lookup means the task has a provider, so it is skipped. Only a
                // MissingResourceException adds the menu item.
                mvcr.getValue(new StringBuffer().append("Tasks.").append(task.getId()).append(".provider").toString());
                continue;
            } catch (MissingResourceException e) {
                JMenuItem menuItem = new JMenuItem(task.getTitle(), button.getIcon());
                menuItem.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        // Fires id 0 with the popup's target first, then clicks the button, which
                        // fires id 1 for the task.
                        eventOccurred(MarkVisionToolbar.this, target, 0);
                        button.doClick();
                    }
                });
                menu.add(menuItem);
            }
        }

        return menu;
    }

    public void registerForEvent(int id, MVEventListener listener) {
        _handler.registerForEvent(id, listener);
    }

    /**
     * Inaccessible tasks are ignored. Otherwise the button is detached on the event thread; the
     * catch covers a task that never had a toolButton.
     */
    public void removeTask(final Task task) {
        if (task.isAccessible())
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    try {
                        remove((JButton) task.get("toolButton"));
                        revalidate();
                        repaint();
                    } catch (NullPointerException npe) {
                    }
                    // Removes every history entry equal to the task, then collapses neighbours
                    // that become duplicates. Example: [A,X,A,B] at index 3, removing X, gives
                    // [A,A,B] at index 2 and then [A,B] at index 1.
                    Task last = null;
                    int j = 0;
                    do {
                        if (j < _taskHistory.size()) {
                            Task t = (Task) _taskHistory.get(j);
                            if (!t.equals(task) && !t.equals(last)) {
                                last = t;
                                j++;
                            } else {
                                _taskHistory.remove(j);
                                // Removals at or before the current position shift it down. If the
                                // current entry itself goes, the index moves to the entry before
                                // it, or to -1.
                                if (j <= _historyIndex)
                                    _historyIndex--;
                            }
                        } else {
                            // Both buttons are refreshed once the scan reaches the end of the
                            // list.
                            setNextTaskButton();
                            setPreviousTaskButton();
                            return;
                        }
                    } while (true);
                }
            });
    }

    public void unregisterForEvent(int id, MVEventListener listener) {
        _handler.unregisterForEvent(id, listener);
    }

    /**
     * Shows, moves or hides a task's button, depending on whether its id is on the frequent list;
     * inaccessible tasks are left alone.
     */
    public void updateTask(final Task task) {
        if (task.isAccessible())
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    if (_frequentTasks.contains(task.getId())) {
                        // The button is created once and cached in the task under "toolButton", so
                        // later calls reuse it.
                        JButton button = (JButton) task.get("toolButton");
                        int index;
                        if (button == null) {
                            button = new JButton(task.getIcon());
                            button.getAccessibleContext().setAccessibleName(new StringBuffer().append(task.getId()).append("Button").toString());
                            button.setToolTipText(task.getTitle());
                            button.putClientProperty("task", task);
                            button.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
                            button.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
                            button.addActionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    // Clicks report the task's id with this toolbar as the source,
                                    // so eventOccurred does not add them to the history.
                                    eventOccurred(MarkVisionToolbar.this, task.getId(), 1);
                                }
                            });
                            // A key-release binding that calls doClick, so keyboard use goes
                            // through the same action listener as a mouse click.
                            button.registerKeyboardAction(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    ((JButton) e.getSource()).doClick();
                                }
                            }, KeyStroke.getKeyStroke(10, 0, true), 1);
                            task.put("toolButton", button);
                        } else {
                            button.setToolTipText(task.getTitle());
                            // Detached so the insertion below can place it again at its current
                            // list position.
                            remove(button);
                        }
                        // insert after the navigation buttons, ordered by position in the frequent task list
                        index = _frequentTasks.indexOf(task.getId());
                        int i = 3;
                        do {
                            // Inserts before the first button whose task comes later on the list,
                            // or at the end. Example: list [a,b,c], buttons a and c, inserting b
                            // at index 1: a is at 0 and c is at 2, so b goes in front of c.
                            if (i >= getComponentCount() || index < _frequentTasks.indexOf(((Task) ((JButton) getComponent(i)).getClientProperty("task")).getId())) {
                                add(button, i);
                                revalidate();
                                repaint();
                                return;
                            }
                            i++;
                        } while (true);
                    }
                    // Reached only when the task is not on the frequent list; the cached button is
                    // detached and forgotten.
                    if (task.get("toolButton") != null) {
                        remove((JButton) task.get("toolButton"));
                        revalidate();
                        repaint();
                        task.remove("toolButton");
                    }
                }
            });
    }

    /**
     * The navigation buttons and separator are added before any task button exists, so task
     * buttons start at index 3.
     */
    protected MarkVisionToolbar(final OutputConduit conduit) {
        _frequentTasks = new LinkedList();
        _taskHistory = new LinkedList();
        _historyIndex = -1;
        _handler = new MVEventHandler();
        _conduit = conduit;
        setLayout(new WrappedFlowLayout(0, 0, 0));
        setFloatable(false);
        setBorderPainted(false);
        _enumerator = TaskEnumerator.getInstance(_conduit);
        PopupMenuManager.setProvider("deviceFactory", this);
        _backwardButton = new JButton(BACKWARD_ICON);
        _backwardButton.getAccessibleContext().setAccessibleName("BackButton");
        _backwardButton.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
        _backwardButton.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
        _backwardButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                activatePreviousTask();
            }
        });
        _backwardButton.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                _backwardButton.doClick();
            }
        }, KeyStroke.getKeyStroke(10, 0, true), 1);
        _backwardButton.setToolTipText(_labels.getString("Back"));
        _backwardButton.setEnabled(false);
        add(_backwardButton);
        _forwardButton = new JButton(FORWARD_ICON);
        _forwardButton.getAccessibleContext().setAccessibleName("ForwardButton");
        _forwardButton.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
        _forwardButton.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
        _forwardButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                activateNextTask();
            }
        });
        _forwardButton.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                _forwardButton.doClick();
            }
        }, KeyStroke.getKeyStroke(10, 0, true), 1);
        _forwardButton.setToolTipText(_labels.getString("Forward"));
        _forwardButton.setEnabled(false);
        add(_forwardButton);
        addSeparator();
        // Runs through the conduit, so the remote calls do not block the constructor.
        _conduit.post(new Runnable() {

            public void run() {
                // Existing tasks are passed to addTask while _frequentTasks is still empty; their
                // buttons appear when the event call below fills the list.
                _enumerator.addListener(MarkVisionToolbar.this);
                Enumeration tasks = _enumerator.getTasks().elements();
                while (tasks.hasMoreElements())
                    addTask((Task) tasks.nextElement());
                try {
                    _userData = conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
                    conduit.addObserver(_userData, "MarkVision.FrequentTasks", MarkVisionToolbar.this);
                    try {
                        // The stored list goes through the same event path as later observer
                        // callbacks.
                        event(_userData, "MarkVision.FrequentTasks", conduit.callMethod(_userData, "getData", (new ListElem()).add("MarkVision").add("FrequentTasks")));
                    } catch (MethodException e) {
                        // no stored list yet: store the configured defaults
                        ListElem array = new ListElem();
                        try {
                            Object key;
                            // Collects the DefaultFrequentTasks keys; a missing section leaves the
                            // list empty.
                            for (Enumeration keys = ConfigResourceManager.getConfigResource("MarkVision").getKeys("DefaultFrequentTasks"); keys.hasMoreElements(); array.add(key))
                                key = keys.nextElement();

                        } catch (MissingResourceException mre) {
                        }
                        // Stores the defaults without waiting for a result; _frequentTasks is not
                        // filled here.
                        conduit.callMethod(_userData, "putData", (new ListElem()).add("MarkVision").add("FrequentTasks").add(array), new MethodAdapter());
                    }
                } catch (OutputConduitException ocse) {
                    // A conduit failure disables the whole toolbar, on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            setEnabled(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires an entry after the current one, which the forward button's enabled state
     * guarantees. The activation uses this toolbar as its source, so the history is not changed.
     */
    protected void activateNextTask() {
        _historyIndex++;
        eventOccurred(this, ((Task) _taskHistory.get(_historyIndex)).getId(), 1);
        _backwardButton.setEnabled(true);
        // After moving forward there is always an entry before, so Back is enabled and named
        // directly.
        _backwardButton.setToolTipText((new StringBuffer()).append(_labels.getString("Back")).append(": ").append(((Task) _taskHistory.get(_historyIndex - 1)).getTitle()).toString());
        setNextTaskButton();
    }

    /**
     * Mirror of activateNextTask; it requires _historyIndex > 0, which the back button's enabled
     * state guarantees.
     */
    protected void activatePreviousTask() {
        _historyIndex--;
        eventOccurred(this, ((Task) _taskHistory.get(_historyIndex)).getId(), 1);
        setPreviousTaskButton();
        _forwardButton.setEnabled(true);
        _forwardButton.setToolTipText((new StringBuffer()).append(_labels.getString("Forward")).append(": ").append(((Task) _taskHistory.get(_historyIndex + 1)).getTitle()).toString());
    }

    /**
     * The task listener is removed first, so that happens even if the observer removal throws.
     */
    protected void shutDown() {
        _enumerator.removeListener(this);
        try {
            _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, new RemoveObserverAdapter());
        } catch (NullPointerException npe) {
        }
    }

    private void setNextTaskButton() {
        // Enabled when at least one entry follows the current one. Example: size 3 at index 1
        // gives 3-1=2, so Forward is enabled and titled with entry 2.
        _forwardButton.setEnabled(_taskHistory.size() - _historyIndex > 1);
        _forwardButton.setToolTipText((new StringBuffer()).append(_labels.getString("Forward")).append(_taskHistory.size() - _historyIndex <= 1 ? "" : (new StringBuffer(": ")).append(((Task) _taskHistory.get(_historyIndex + 1)).getTitle()).toString()).toString());
    }

    private void setPreviousTaskButton() {
        // Enabled only when an entry exists before the current one; the tooltip then shows "Back:
        // <title>", and otherwise only the label.
        _backwardButton.setEnabled(_historyIndex > 0);
        _backwardButton.setToolTipText((new StringBuffer()).append(_labels.getString("Back")).append(_historyIndex <= 0 ? "" : (new StringBuffer(": ")).append(((Task) _taskHistory.get(_historyIndex - 1)).getTitle()).toString()).toString());
    }

    static {
        // Shared by every instance. If the icons fail to load, an error is printed and the buttons
        // are built with null icons.
        PREFERRED_ICON_BUTTON_SIZE = new Dimension(27, 27);
        _labels = LabelResourceManager.getLabelResource("Label");
        try {
            BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/backward.gif"));
            FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/forward.gif"));
        } catch (IOException ioe) {
            System.err.println((new StringBuffer("Error loading MarkVisionToolbar icons: ")).append(ioe.getMessage()).toString());
        }
    }
}
