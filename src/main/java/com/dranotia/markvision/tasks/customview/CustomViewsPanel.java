package com.dranotia.markvision.tasks.customview;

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
 * This class extends ListManagementPanel to handle CustomView tasks
 */
public class CustomViewsPanel extends ListManagementPanel implements TaskListener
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
        // If this task is a custom view, then add it
        if (task.getId().startsWith("CustomView") &&
            !task.getId().equals("CustomViews") &&
            task.isAccessible())
        {
            // The id prefix selects custom views, while the exact id "CustomViews" names the view
            // list itself and is excluded.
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
            // The listener is registered before tasks are listed, so none added in between are
            // missed.
            _enumerator.addListener(this);

            // Get the list of all of the tasks and add any custom view tasks to the model
            Enumeration enumeration = _enumerator.getTasks().elements();
            // Existing tasks pass through the same filter as later notifications.
            while (enumeration.hasMoreElements())
                addTask((Task) enumeration.nextElement());
        }
        catch (RuleException e)
        {
            // There was an exception making the call to the rule.
            // Update the GUI to show that there was a problem.
            SwingUtilities.invokeLater(new Runnable() { public void run()
            {
                // Without a persistent data reference nothing can be deleted, so the panel is
                // disabled.
                setEnabled(false);
            }});
        }
    }

    // Method to remove an item from the model
    public void removeTask(Task task)
    {
        // If this task is a custom view, then remove it
        if (task.getId().startsWith("CustomView") &&
            !task.getId().equals("CustomViews") &&
            task.isAccessible())
        {
            // Mirrors addTask, so only items that could have been added are removed.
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
        // Only respond to custom view tasks.
        if (task.getId().startsWith("CustomView") &&
            !task.getId().equals("CustomViews"))
        {
            // If the task is accessible, then set the information for it
            // Otherwise, remove it from the model.  This clears up situations where the
            // accessibility of a custom view changed.
            if (task.isAccessible())
                addItem(task.getId(), task.toString(), task.getIcon());
            else
                removeItem(task.getId());
        }
    }

    // Method to actually remove an item.
    protected void removeItem(String id, String name)
    {
        // Event 7 reports progress, and event 5 reports failure.
        eventOccurred(this, VisualProxy._labels.getString("RemovingCustomView") + ": " + name, 7);

        try
        {
            // Delete the stored data for this view
            _conduit.callMethod(_persistentData, "deleteData",
                    new ListElem().add("MarkVision").add("CustomViews." + id));

            // Only reached when deleteData did not throw.
            eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingCustomView") + ": " + name,
                          7);
        }
        catch (MethodException e)
        {
            // The stored data may still exist after this error.
            eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingCustomView") + ": " + name, 5);
        }
    }

    // Constructors
    public CustomViewsPanel(OutputConduit conduit)
    {
        // Arguments give the new item action, its label key, the list task id and the list label
        // key.
        super(conduit, "NewView", "NewCustomView", "CustomViews", "CustomViewsList");
    }
}
