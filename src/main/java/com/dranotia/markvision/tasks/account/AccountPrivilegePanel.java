/*
 * Shows an account's task privileges and marks the ones the account gets through its group. The
 * panel follows one group at a time. addGroup and removeGroup notices about the account (_target)
 * switch which group it observes. That group's addPrivilege and removePrivilege notices add or
 * drop Task objects in _groupPrivileges. Each change is made in a Runnable passed to _conduit.post
 * with this panel's _threadId, then revalidates and repaints _list so the renderer set in the
 * constructor redraws the affected rows.
 */
package com.dranotia.markvision.tasks.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AccountPrivilegePanel
   extends AccountGroupPrivilegePanel
{

   /**
    * Name of the group being followed. The string "None" means no group, and each branch checks
    * for it before touching group observers.
    */
   String _group = "None";
   /**
    * Tasks granted through _group. The renderer tests membership with contains, and the
    * addPrivilege branch adds a task only when it is absent.
    */
   LinkedList _groupPrivileges = new LinkedList();
   /**
    * Id passed to each _conduit.post call here except the one in synchronize. Random.nextInt(10)
    * puts it in the range 0 to 9.
    */
   int _threadId = (new Random(System.currentTimeMillis())).nextInt(10);

   /**
    * Notices whose target equals _target concern the account itself. Notices from any other target
    * are handled as coming from the followed group.
    */
   public void event(final String target, final String notice, final Element data)
   {
      if(target.equals(_target))
      {
         if(notice.equals("addGroup"))
         {
            _conduit.post(_threadId, new Runnable()
            {
               public void run()
               {
                  // A repeated addGroup for the current group does nothing, so observers are not
                  // registered twice and privileges are not fetched again.
                  if(!_group.equals(data.stringValue()))
                  {
                     _group = data.stringValue();
                     if(!_group.equals("None"))
                        try
                        {
                           _conduit.addObserver(_group, "addPrivilege", AccountPrivilegePanel.this);
                           _conduit.addObserver(_group, "removePrivilege", AccountPrivilegePanel.this);

                           // Asks the group which of all known tasks it grants. Each returned
                           // child name is a task id, replayed through event as an addPrivilege
                           // notice so it takes the same add path.
                           ListElem taskIds = new ListElem();
                           for(Enumeration e = _enumerator.getTasks().elements(); e.hasMoreElements();)
                              taskIds.add(((Task)e.nextElement()).getId());

                           Element privileges = _conduit.callMethod(_group, "getPrivileges", taskIds);
                           for(Enumeration e = privileges.getChildNames(); e.hasMoreElements();)
                              event(_group, "addPrivilege", new StringElem((String)e.nextElement()));
                        }
                        catch(OutputConduitException e)
                        {
                           // Swing state is changed only through invokeLater, because this code
                           // runs inside a Runnable handed to _conduit.post.
                           SwingUtilities.invokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 setEnabled(false);
                              }
                           });
                        }
                  }
               }
            });
         }
         else if(notice.equals("removeGroup"))
            _conduit.post(_threadId, new Runnable()
            {
               public void run()
               {
                  if(!_group.equals("None"))
                  {
                     // The list is cleared and repainted before unsubscribing, so rows stop
                     // showing the group label. _group is reset last so that the removeObserver
                     // calls still name the old group.
                     _groupPrivileges.clear();
                     _list.revalidate();
                     _list.repaint();

                     RemoveObserverAdapter rOA = new RemoveObserverAdapter();
                     _conduit.removeObserver(_group, "addPrivilege", AccountPrivilegePanel.this, rOA);
                     _conduit.removeObserver(_group, "removePrivilege", AccountPrivilegePanel.this, rOA);
                     _group = "None";
                  }
               }
            });
         else
            super.event(target, notice, data);
      }
      else if(notice.equals("addPrivilege"))
         _conduit.post(_threadId, new Runnable()
         {
            public void run()
            {
               // The Task is looked up by id and added only if absent, so repeated notices for one
               // task leave a single entry.
               Task task = _enumerator.getTask(data.stringValue());
               if(!_groupPrivileges.contains(task))
               {
                  _groupPrivileges.add(task);
                  _list.revalidate();
                  _list.repaint();
               }
            }
         });
      else
         _conduit.post(_threadId, new Runnable()
         {
            // Reached for every notice from a non-target source other than addPrivilege, which is
            // treated as a removal. Removing a task that is not in the list changes nothing.
            public void run()
            {
               _groupPrivileges.remove(_enumerator.getTask(data.stringValue()));
               _list.revalidate();
               _list.repaint();
            }
         });
   }

   public void initialize()
   {
      try
      {
         // The enumerator must be set before the addGroup replay below, because the posted
         // Runnable reads its task list.
         _enumerator = TaskEnumerator.getInstance(_conduit);
         // For a new target these observers are registered later, in synchronize.
         if(!_newTarget)
         {
            _conduit.addObserver(_target, "addGroup", this);
            _conduit.addObserver(_target, "removeGroup", this);
         }
         // A "NewAccount" target has no groups to fetch. For other targets only the first returned
         // group is followed, e.g. an account in groups A and B shows only A's privileges.
         if(!_target.equals("NewAccount"))
         {
            Element groups = _conduit.callMethod(_target, "getGroups");
            if(groups.getNumChildren() > 0)
               event(_target, "addGroup", groups.getChild(0));
         }

      }
      catch(OutputConduitException e)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
      // super.initialize still runs after a failure, with the panel disabled.
      super.initialize();
   }

   public void refresh(Object data)
   {
      Hashtable ht = (Hashtable)data;
      if(ht.containsKey("Group"))
      {
         // Both steps are posted with the same _threadId, removeGroup first, so the old group is
         // unsubscribed and cleared before the group from the "Group" entry is taken up. addGroup
         // by itself would leave the old group's observers registered.
         event(_target, "removeGroup", new StringElem(_group));
         event(_target, "addGroup", new StringElem((String)ht.get("Group")));
      }
      else
         super.refresh(data);
   }

   public void removeTask(final Task task)
   {
      super.removeTask(task);
      // The task is also dropped from the group list, through the same id as the other list
      // changes, so the renderer stops treating it as group-granted.
      _conduit.post(_threadId, new Runnable()
      {
         public void run()
         {
            _groupPrivileges.remove(task);
         }
      });
   }

   public void shutDown()
   {
      super.shutDown();
      // One adapter serves all four removals. Group observers are removed in a posted Runnable
      // because _group is read there. Account observers are removed directly, and only when
      // initialize registered them.
      final RemoveObserverAdapter rOA = new RemoveObserverAdapter();
      _conduit.post(_threadId, new Runnable()
      {
         public void run()
         {
            if(!_group.equals("None"))
            {
               _conduit.removeObserver(_group, "addPrivilege", AccountPrivilegePanel.this, rOA);
               _conduit.removeObserver(_group, "removePrivilege", AccountPrivilegePanel.this, rOA);
            }
         }
      });
      if(!_newTarget)
      {
         _conduit.removeObserver(_target, "addGroup", this, rOA);
         _conduit.removeObserver(_target, "removeGroup", this, rOA);
      }
   }

   public void synchronize(SynchronizationListener sol)
   {
      // Initialize skipped observer registration for a new target, so its addGroup and removeGroup
      // observers are registered here, through post without a thread id.
      if(_newTarget)
         _conduit.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  _conduit.addObserver(_target, "addGroup", AccountPrivilegePanel.this);
                  _conduit.addObserver(_target, "removeGroup", AccountPrivilegePanel.this);
               }
               catch(AddObserverException e)
               {
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setEnabled(false);
                     }
                  });
               }
            }
         });
      super.synchronize(sol);
   }

   protected void addTasks(Vector tasks)
   {
      // With no group followed there is nothing to ask. Otherwise only tasks without a true
      // automaticaccess setting are queried, e.g. a task whose "Tasks.<id>.automaticaccess" value
      // is "true" is skipped, while a missing key or "false" includes it.
      if(!_group.equals("None"))
      {
         final ListElem taskIds = new ListElem();
         for(Enumeration e = tasks.elements(); e.hasMoreElements();)
         {
            Task t = (Task)e.nextElement();
            if(!_mv.containsKey("Tasks." + t.getId() + ".automaticaccess") ||
               !(new Boolean(_mv.getValue("Tasks." + t.getId() + ".automaticaccess"))).booleanValue())
               taskIds.add(t.getId());
         }
         if(taskIds.getNumChildren() > 0)
            _conduit.post(_threadId, new Runnable()
            {
               public void run()
               {
                  try
                  {
                     // A MethodException is ignored, which leaves the group list as it was.
                     Element privileges = _conduit.callMethod(_group, "getPrivileges", taskIds);
                     for(Enumeration e = privileges.getChildNames(); e.hasMoreElements();)
                        event(_group, "addPrivilege", new StringElem((String)e.nextElement()));
                  }
                  catch(MethodException ex) { }
               }
            });
      }
      super.addTasks(tasks);
   }

   public AccountPrivilegePanel(OutputConduit oc, Hashtable initData)
   {
      super(oc, initData);
      // One panel, one constraints object and one label are shared by every group-granted row.
      // Each call clears the panel and rebuilds it around the default renderer's component.
      final ListCellRenderer defaultRenderer = _list.getCellRenderer();
      final javax.swing.JPanel reuseablePanel = new javax.swing.JPanel(new GridBagLayout());
      reuseablePanel.setBackground(java.awt.Color.white);
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weighty = 1.0;
      gbc.gridy = 0;
      final JLabel accessibleLabel = new JLabel(" - " + _labels.getString("AccessibleViaGroup"));
      Font f = UIManager.getFont("CheckBox.font");
      accessibleLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
      _list.setCellRenderer(new ListCellRenderer()
      {
         public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus)
         {
            Component retVal;
            // Group-granted tasks are drawn selected and disabled, followed by the bold label.
            // Column 0 has weightx 0 and column 1 has weightx 1, so the extra width goes to the
            // label's cell and the pair stays at the left.
            if(_groupPrivileges.contains(value))
            {
               isSelected = true;
               retVal = defaultRenderer.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);                  
               retVal.setEnabled(false);
               reuseablePanel.removeAll();
               gbc.gridx = 0;
               gbc.weightx = 0.0;
               reuseablePanel.add(retVal, gbc);
               gbc.gridx++;
               gbc.weightx = 1.0;
               accessibleLabel.setEnabled(_list.isEnabled());
               reuseablePanel.add(accessibleLabel, gbc);
               // The accessible name joins the row's own name and the label text, so screen
               // readers hear the group note too.
               reuseablePanel.getAccessibleContext().setAccessibleName(((JComponent)retVal).getAccessibleContext().getAccessibleName() + accessibleLabel.getText());
               retVal = reuseablePanel;
            }
            else
               retVal =  defaultRenderer.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);                  
            return retVal;
         }
      });
   }
}
