package com.dranotia.markvision.tasks.applicationlink;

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
 * This class displays the list of Application Links on the left panel.
 */
public class AppLinksPanel extends ListManagementPanel implements TaskListener
{

   /**
    * The output-olID of the persistent data object that stores application
    * links on the server.
    */
   String _persistentData;

   /** The TaskEnumerator. */
   TaskEnumerator _enumerator;

   /**
    * Handles the addition of task from the TaskEnumerator.
    * 
    * @param task
    *           The task to add.
    */
   public void addTask(Task task)
   {
      // "ApplicationLinks" also starts with "ApplicationLink", so it is excluded explicitly.
      // Inaccessible links are never listed.
      if (task.getId().startsWith("ApplicationLink") && !task.getId().equals("ApplicationLinks") && task.isAccessible() == true)
         addItem(task.getId(), task.toString(), task.getIcon());
   }

   /**
    * Initializes the panel.
    */
   public void initialize()
   {
      try
      {
         // get the persistentData
         _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

         // The listener is added before existing tasks are enumerated, so later additions, updates
         // and removals reach this panel.
         _enumerator = TaskEnumerator.getInstance(_conduit);
         _enumerator.addListener(this);

         Enumeration enumeration = _enumerator.getTasks().elements();
         while (enumeration.hasMoreElements())
            addTask((Task) enumeration.nextElement());
      }
      catch (RuleException re)
      {
         // If the rule fails, _enumerator stays null and the panel is disabled on the event
         // thread. shutDown then skips removeListener.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * Handles the removal of a task from the TaskEnumerator.
    * 
    * @param task
    *           The task to remove.
    */
   public void removeTask(Task task)
   {
      // This uses the same filter as addTask, because tasks that failed it were never listed.
      if (task.getId().startsWith("ApplicationLink") && !task.getId().equals("ApplicationLinks") && task.isAccessible() == true)
         removeItem(task.getId());
   }

   /**
    * Removes the TaskListener.
    */
   public void shutDown()
   {
      super.shutDown();

      // Stop listening to the TaskEnumerator
      if (_enumerator != null)
         _enumerator.removeListener(this);
   }

   /**
    * Handles the update of a task from the TaskEnumerator.
    * 
    * @param task
    *           The task to update.
    */
   public void updateTask(Task task)
   {
      // Updates are filtered without the accessibility test, so a change in access adds or removes
      // the listed item.
      if (task.getId().startsWith("ApplicationLink") && !task.getId().equals("ApplicationLinks"))
      {
         if (task.isAccessible() == true)
            addItem(task.getId(), task.toString(), task.getIcon());
         else
            removeItem(task.getId());
      }
   }

   /**
    * Removes an item. Overridden to delete the stored link data on the
    * server and report progress.
    * 
    * @param id
    *           The ID of the item removed.
    * @param name
    *           The name of the item.
    */
   protected void removeItem(String id, String name)
   {
      // Progress messages use event code 7. The failure message below uses code 5.
      eventOccurred(this, new StringBuffer().append(VisualProxy._labels.getString("RemovingApplicationLink")).append(": ").append(name).toString(), 7);

      try
      {
         // The entry sits under "MarkVision" with key "ApplicationLinks." plus the id. For
         // example, "ApplicationLink2" gives "ApplicationLinks.ApplicationLink2".
         _conduit.callMethod(_persistentData, "deleteData", new ListElem().add("MarkVision").add(new StringBuffer().append("ApplicationLinks.").append(id).toString()));

         eventOccurred(this, new StringBuffer().append(VisualProxy._labels.getString("FinishedRemovingApplicationLink")).append(": ").append(name).toString(), 7);
      }
      catch (MethodException me)
      {
         eventOccurred(this, new StringBuffer().append(VisualProxy._labels.getString("ErrorRemovingApplicationLink")).append(": ").append(name).toString(), 5);
      }
   }

   /**
    * Constructor.
    * 
    * @param conduit
    *           The conduit used to initialize the panel.
    */
   public AppLinksPanel(OutputConduit conduit)
   {
      // These string ids configure the base list panel for application links.
      super(conduit, "NewLink", "NewApplicationLink", "ApplicationLinks", "ApplicationLinksList");
   }

}
