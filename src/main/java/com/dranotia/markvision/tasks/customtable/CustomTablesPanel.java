package com.dranotia.markvision.tasks.customtable;

import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.ListElem;

import java.util.Enumeration;

import javax.swing.SwingUtilities;

/**
 * This class extends ListManagementPanel to handle CustomTable tasks
 */
public class CustomTablesPanel extends ListManagementPanel implements TaskListener
{
    // Instance variables
    String _persistentData;
    /**
     * Kept so shutDown can unregister this listener; it stays null if initialize failed.
     */
    TaskEnumerator _enumerator;

    // Method to add a task to the model
    public void addTask(Task task)
    {
        // If this task is a custom table, then add it
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables") &&
            task.isAccessible())
        {
            // The id prefix selects custom tables, while the exact id "CustomTables" names the
            // task list itself and is excluded.
            addItem(task.getId(), task.toString(), task.getIcon());
        }
    }

    // Initialization method, called after creation.
    public void initialize()
    {
        try
        {
            // Get the reference for interacting with the Persistent Data object
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

            // Get a reference to the task enumerator for listening for changes in the tasks available
            _enumerator = TaskEnumerator.getInstance(_conduit);
            // The listener is registered before the task list is read, so tasks added in between
            // are also reported.
            _enumerator.addListener(this);

            // Get the list of all of the tasks and add any custom table tasks to the model
            Enumeration enumeration = _enumerator.getTasks().elements();
            // Each task goes through addTask, so the same filter applies to initial and later
            // tasks.
            while (enumeration.hasMoreElements())
                addTask((Task) enumeration.nextElement());
        }
        catch (RuleException e)
        {
            // There was an exception making the call to the rule.
            // Update the GUI to show that there was a problem.
            SwingUtilities.invokeLater(new Runnable() { public void run()
            {
                // Without a persistent data reference deletions cannot work, so the whole panel is
                // disabled.
                setEnabled(false);
            }});
        }
    }

    // Method to remove an item from the model
    public void removeTask(Task task)
    {
        // If this task is a custom table, then remove it
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables") &&
            task.isAccessible())
        {
            // Inaccessible tasks are skipped here, matching addTask, which never added them.
            removeItem(task.getId());
        }
    }

    // Shuts down the panel when it is no longer needed
    public void shutDown()
    {
        // Call the method in the super class
        super.shutDown();

        // Remove the listener from the task enumerator.
        if (_enumerator != null)
            _enumerator.removeListener(this);
    }

    // Method to update an item.
    public void updateTask(Task task)
    {
        // Only respond to custom table tasks.
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables"))
        {
            // If the task is accessible, then set the information for it
            // Otherwise, remove it from the model.  This clears up situations where the
            // accessibility of a custom table changed.
            if (task.isAccessible())
                addItem(task.getId(), task.toString(), task.getIcon());
            else
                removeItem(task.getId());
        }
    }

    // Method to actually remove an item.
    protected void removeItem(String id, String name)
    {
        // Event 7 carries progress messages and event 5 carries the error message.
        eventOccurred(this, VisualProxy._labels.getString("RemovingCustomTable") + ": " + name, 7);

        try
        {
             // Delete the stored data for this table
             _conduit.callMethod(_persistentData, "deleteData",
                    new ListElem().add("MarkVision").add("CustomTables." + id));

            // Reported only after deleteData returns without a MethodException.
            eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingCustomTable") + ": " + name,
                          7);
        }
        catch (MethodException e)
        {
            eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingCustomTable") + ": " + name,
                          5);
        }
    }

    // Constructors
    public CustomTablesPanel(OutputConduit conduit)
    {
        // The strings name the new item action, its label key, the list task id and the list label
        // key used by ListManagementPanel.
        super(conduit, "NewTable", "NewCustomTable", "CustomTables", "CustomTablesList");
    }
}
