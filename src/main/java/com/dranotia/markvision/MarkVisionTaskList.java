package com.dranotia.markvision;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPListCell;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * This class manages the combo box in MarkVisionFrame that lists all
 * enabled MarkVision tasks. It determines which tasks are listed in the combo
 * box.
 */
public class MarkVisionTaskList extends MVPanel implements MVEventSource, TaskListener, ActionListener {

    // Static globals and methods
    /** The MarkVision configuration resource. */
    static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");

    // Instance globals and methods
    /** The OutputConduit instance for this task list. */
    OutputConduit _conduit;
    /** The TaskEnumerator instance for this MVFrame's _conduit, used for
     * maintaining a local list of the tasks for this MarkVisionFrame.
     */
    TaskEnumerator _enumerator;
    /** The combo box to display all of the tasks. */
    MVPComboBox _allTasksBox = new MVPComboBox(new SortedComboBoxModel());
    /** Indicates if this class is listening to the list model for changes made to the model. */
    boolean _listeningToList;

    /**
     * Initializes the GUI components of this VisualProxy instance.
     */
    public void initialize() {
        // this listener allows us to set the tool tips for each combo box item
        _allTasksBox.setRenderer(new DefaultListCellRenderer() {
            /**
             * Override the enabled/disabled assumption of the super class.
             * This call will set the combo box items to enabled=true.
             */
            public void setEnabled(boolean newValue) {
                // Cells always render as enabled, whatever the list says.
                newValue = true;
                super.setEnabled(newValue);
            }

            /**
             * Override the getListCellRendererComponent method to set the
             * tool tip text.  This method sets the tool tip text for the combo
             * box's entries (items)
             */
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The list's tooltip follows the cell rendered most recently; every non-null value
                // must be an MVPListCell.
                if (value != null)
                    list.setToolTipText(((MVPListCell)value).getToolTipText());

                return component;
            }

            /**
             * Returns the preferred size of the renderer. This size will be the same
             * size that is used when drawing items in the combo box or list.
             * This method is overriden here so that the size returned by this
             * method will be used in the combo box itself.
             **/
             public Dimension getPreferredSize() {
                Dimension superDim = super.getPreferredSize();
                // The width is capped at 100 pixels so long task names do not widen the combo box.
                return new Dimension(Math.min(100, superDim.width), superDim.height);
            }
          }
        );
        // A heavyweight popup is used so the list is not hidden behind heavyweight components.
        _allTasksBox.setLightWeightPopupEnabled(false);
        _allTasksBox.addActionListener(this);
        setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        add(new MVPLabel("AllTasks", _allTasksBox));
        add(_allTasksBox);

        // keep up with all tasks for loading into the AllTasksBox
        _enumerator.addListener(this);
        // load the tasks already known to the enumerator
        Enumeration tasks = _enumerator.getTasks().elements();
        while (tasks.hasMoreElements())
            addTask((Task)tasks.nextElement());
    }

    /** @see TaskListener#addTask(Task) */
    public void addTask(Task task) {
        updateTask(task);
    }

    /** See MVEventSource for doc. */
    public boolean eventOccurred(Object source, Object arg, int eventId) {
        // Events already handled, or sent by this list itself, go to the superclass so they are
        // not reflected back.
        if (alreadyHandled(arg, eventId) || source == this)
            return super.eventOccurred(source, arg, eventId);

        // The listener is detached while the selection is set, so a change that comes from outside
        // does not fire event 1 again.
        _allTasksBox.removeActionListener(this);
        _allTasksBox.setSelectedItem(_enumerator.getTask((String)arg));
        _allTasksBox.addActionListener(this);
        return true;
    }

    /** @see TaskListener#removeTask(Task) */
    public void removeTask(Task task) {
        if (task.isAccessible()) {
            final Task t = task;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // If the removed task is selected, the selection first falls back to
                        // "HomeTask".
                        if (_allTasksBox.getSelectedItem().equals(t))
                            eventOccurred(MarkVisionTaskList.this, new String("HomeTask"), 1);
                        ((SortedComboBoxModel)_allTasksBox.getModel()).removeItem(t);
                    }
            });
        }
    }

    /** Returns the selected item. */
    public Object getSelectedItem() {
        return _allTasksBox.getSelectedItem();
     }



    /**  Indicates if the Task 'task' is in the list */
    public boolean contains(Task task) {
        SortedComboBoxModel model = ((SortedComboBoxModel)_allTasksBox.getModel());
        if (model.getIndexOf(task) == -1)
            return false;
        else
            return true;
    }

    /** @see TaskListener#updateTask(Task) */
    public void updateTask(Task task) {
        if (task.isAccessible()) {
            final Task t = task;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        boolean inAllTasks = true;
                        try {
                            // A task is left out of the combo box only when its inAllTasks entry
                            // is exactly "false"; a missing entry counts as included.
                            inAllTasks = !_mv.getValue("Tasks." + t.getId() + ".inAllTasks").equals("false");
                        } catch (MissingResourceException e) {}
                        SortedListModel model = (SortedComboBoxModel)_allTasksBox.getModel();
                        if (model.getIndexOf(t) == -1) {
                            if (inAllTasks)
                                model.addItem(t);
                        } else {
                            if (inAllTasks) {
                                // After a change to the selected task, the selection is set again
                                // so the displayed text refreshes.
                                if (t.equals(_allTasksBox.getSelectedItem())) {
                                    model.setItemChanged(t);
                                    _allTasksBox.setSelectedItem(t);
                                } else
                                    model.setItemChanged(t);
                            }
                        }
                    }
            });
        }
    }

    /** See MVEventSource for doc. */
    public void shutDown() {
        _enumerator.removeListener(this);
    }

    /** See ActionListener for doc. */
    public void actionPerformed(ActionEvent e) {
        // User selection is reported as event 1 with the task id, the same form MarkVisionMenu
        // sends on a click.
        eventOccurred(this, new String(((Task)_allTasksBox.getSelectedItem()).getId()), 1);
    }

    /**
     * Constructor method for this class.
     * @param conduit the conduit used to get tasks.
     */
    public MarkVisionTaskList(OutputConduit conduit) {
        // Load up globals
        _listeningToList = false;
        _conduit = conduit;
        _enumerator = TaskEnumerator.getInstance(_conduit);
    }
}
