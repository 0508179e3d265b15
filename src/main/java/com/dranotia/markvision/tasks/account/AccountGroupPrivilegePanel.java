package com.dranotia.markvision.tasks.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * This panel is used to display the usage privilege settings of an
 * account group.
 */
public class AccountGroupPrivilegePanel extends MVPanel 
   implements ListSelectionListener, TaskListener, EventListener 
{
   

   /**
     * The global configuration resource.
     */
    static ConfigResource _mv =
        ConfigResourceManager.getConfigResource("MarkVision");
     
   /**
    * A list displaying a task icon, name, and a check box indicating
    * whether that task can be used under the account group.
    */
   CheckBoxList _list = new CheckBoxList(new SortedListModel());


   /**
    * The target of this panel.
    */
   String _target;
   
   /**
    * Collection of non-task privileges allowed to appear in our list.
    */
   HashMap _nonTaskPrivilegeTasks = new HashMap(50);
   
   /**
    * Vector of Task objects representing the usage
    * privileges for the target.
    */
   Vector _targetPrivileges = new Vector(20, 20);
   
   /**
    * The enumerator used to manage tasks.
    */
   TaskEnumerator _enumerator;

   /**
    * The button used to allow all tasks.
    */
   JButton _allButton;

   /**
    * The button used to disallow all tasks.
    */
   JButton _noneButton;

   /**
    * The number of oustanding calls to the MarkVision
    * Server.  We do not allow the user to interact with
    * the panel until all calls have finished.
    */
   int _outstandingCalls = 0;

   /**
    * <code>true</code> if this target has never been pushed.
    */
   boolean _newTarget;

   
   /**
    * Adds the given task to the list.
    */
   public void addTask(Task task) 
   {
      // Wraps the single task so it takes the same filtering and fetch path as a batch.
      Vector taskV = new Vector(1,1);
      taskV.addElement(task);
      addTasks(taskV);
   }

   /** 
    * User privilege adding and removing observer.
    */
   public void event(String target, String method, Element values)
   {
      String taskName = values.stringValue();
      Task task;
      
      // Non-task privileges are looked up in the cache so the same Task object is found that was
      // put into the list. The list index lookup and the Vector removal both rely on matching that
      // object.
      if (_nonTaskPrivilegeTasks.containsKey(taskName))
      {
         task = (Task)_nonTaskPrivilegeTasks.get(taskName);
      }
      else
      {
         task = _enumerator.getTask(taskName);
      }
      
      // add privilege to target list of privileges
      if (method.equals("addPrivilege"))
      {
         _targetPrivileges.addElement(task);
         
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               int[] indices = _list.getSelectedIndices();
               SortedListModel listModel = (SortedListModel)_list.getModel();
                                   
               int idx = listModel.getIndexOf(task);
                  
                  // determine if this task was previously selected
                  boolean found = false;
                  // Checks whether the task is already checked so the same index is not added
                  // twice.
                  for (int i = 0; i < indices.length && found == false; i++)
                  {
                     if (indices[i] == idx)
                        found = true;
                  }

                  // if the task wasn't previously selected, add the new 
                  // selection to the `indices` array and set the `indices`
                  // array back into the JList
                  if (!found)
                  {
                     // Appends the new index to the current selection, e.g. {1, 4} plus index 2
                     // gives {1, 4, 2}.
                     int[] newIndices = new int[indices.length+1];
                     for (int i = 0; i<indices.length; i++)
                     {
                        newIndices[i] = indices[i];
                     }
                     newIndices[indices.length] = idx;
               
                     // temporarily remove the valueChanged listener
                     _list.removeListSelectionListener(
                        AccountGroupPrivilegePanel.this);
                     // The listener is removed around this call so a change pushed from the server
                     // is not reported as a user edit.
                     _list.setSelectedIndices(newIndices);
                     _list.addListSelectionListener(
                        AccountGroupPrivilegePanel.this);
                     return;
                  }
           }            
         });
      }
      // remove privilege to target list of privileges
      else
      {     
         _targetPrivileges.removeElement(task);
         
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               int[] indices = _list.getSelectedIndices();
               SortedListModel listModel = (SortedListModel)_list.getModel();
                                 
               int idx = listModel.getIndexOf(task);
                  
               // determine if this task was previously selected
               boolean found = false;
               for (int i = 0; i < indices.length && found == false; i++)
               {
                  if (indices[i] == idx)
                     found = true;
               }

               // if the task was previously selected, drop it from the 
               // `indices` array and set the remaining selections back
               // into the JList
                if (found == true)
                {
                  // Found guarantees one entry matches idx, so the array shrinks by one, e.g. {1,
                  // 2, 4} without 2 gives {1, 4}.
                  int[] newIndices = new int[indices.length-1];
                  int k = 0;
                  for (int i = 0; i<indices.length; i++)
                  {
                     if (indices[i] != idx)
                     {
                        newIndices[k++] = indices[i];
                     }
                  }

                  // temporarily remove the valueChanged listener
                  _list.removeListSelectionListener(AccountGroupPrivilegePanel.this);
                  // The listener is removed here for the same reason: a server-side removal must
                  // not look like a user edit.
                  _list.setSelectedIndices(newIndices);
                  _list.addListSelectionListener(AccountGroupPrivilegePanel.this);
                  return;
                }            
            }
         });
      }
   }

   
   /**
    * Initializes the panel.
    */
   public void initialize()
   {
      try
      {
         try 
         {
            // Without a "NonTaskPrivileges" section the catch below leaves the list with tasks
            // only.
            Enumeration keys = _mv.getKeys("NonTaskPrivileges");
            String name;
            
            while ( keys.hasMoreElements() ) 
            {
               name = (String)keys.nextElement();
               
               try 
               {
                  // Add the localized label and icon to the task so the
                  // user will see them
                  Task task = new Task(name, 
                        VisualProxy._labels.getString(name), 
                        new ImageIcon(ImageLoader.getImage( _mv.getValue("NonTaskPrivileges." + name + ".icon") )),
                        true);
                  
                  // we need to cache this task so we will pick up the
                  // existing privileges assoicated with it
                  _nonTaskPrivilegeTasks.put(name, task);
            
                  // add non-task permission
                  addTask(task);
               } 
               catch ( IOException error ) 
               {
                  System.err.println("Error loading icon for " + name + " in AccountGroupPrivilegePanel");
               }
            }
         }
         catch (MissingResourceException e) 
         {
         }
         
         _enumerator = TaskEnumerator.getInstance(_conduit);
         _enumerator.addListener(this);
         addTasks(_enumerator.getTasks());

         // For a new target the observers are added later, in synchronize, once the target exists.
         if (!_newTarget)
         {
            _conduit.addObserver(_target, "addPrivilege", this);
            _conduit.addObserver(_target, "removePrivilege", this);
         }
      }
      catch (AddObserverException e)
      {
         // Without the observers the panel cannot track updates, so
         //  disable it.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * Refreshes the panel.
    */
   public void refresh()
   {
      // disable panel to prevent user interaction
      setEnabled(false);
      
      // One index is collected for each privilege the target holds, in the order of
      // _targetPrivileges.
      int[] selectedIndices = new int[_targetPrivileges.size()];
      SortedListModel listModel = (SortedListModel)_list.getModel();
      int i = 0;
      
      for ( Enumeration e = _targetPrivileges.elements(); e.hasMoreElements(); )
      {
         int idx = listModel.getIndexOf(e.nextElement());
         selectedIndices[i++] = idx;
      }

      // The panel's own listener is detached while selections are set in code. Otherwise
      // valueChanged would report them through eventOccurred with code 2, the same path as a user
      // edit.
      _list.removeListSelectionListener(this);
      _list.setSelectedIndices(selectedIndices);
      _list.addListSelectionListener(this);
      // This reports with code 3 rather than the code 2 used for user selection changes.
      eventOccurred(this, new String(), 3);
        
      // enable panel
      setEnabled(true);
   }   

   
   /**
    * Refreshes the panel.
    * 
    * @param params
    *           A hashtable whose "Target" entry names the target of
    *           this panel.
    */
   public void refresh(Object params)
   {
      Hashtable table = (Hashtable) params;
      // Only the target name is updated here. The list is not reloaded.
      _target = (String) table.get("Target");
   }


   /**
    * Removes a task from the list.
    *
    * @param task
    *           The task that needs to be removed from the list.
    */
   public void removeTask(final Task task)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            ((SortedListModel)_list.getModel()).removeItem(task);
         }
      });
      // The Vector is updated at once, but the list row is removed later on the event thread.
      _targetPrivileges.removeElement(task);
   }


   /**
    * Sets whether or not this panel is enabled.  When enabled, the
    * panel is visible and can be interacted with.  When disabled,
    * the panel is "grayed" out and cannot be interacted with.
    *
    *
    * @param b <b>true</b> to enable the panel,
    *          or <b>false</b> to disable the panel.
    *   
    */
   public void setEnabled(boolean b)
   {
      super.setEnabled(b);
      _list.setEnabled(b);
      // The "All" and "None" buttons also depend on isEnabled(), so they are recomputed after the
      // state changes.
      enableAllNone();
   }


   /**
    * Cleans up anything that is being listening to the conduit
    *  so that it may be shutdown.
    */
   public void shutDown()
   {
      super.shutDown();

      try
      {
         // _enumerator is still null if initialize() never ran. The NullPointerException is
         // expected in that case.
         _enumerator.removeListener(this);
      }
      catch (NullPointerException e)
      {
         // The initialize() method has never been called.
      }

      // Remove observers
      if (!_newTarget)
      {
         RemoveObserverAdapter adapter = new RemoveObserverAdapter();
         _conduit.removeObserver(_target, "addPrivilege", this, adapter);
         _conduit.removeObserver(_target, "removePrivilege", this, adapter);
      }
   }


   /**
    * Synchronizes the panel with the MarkVision Server.
    *
    * @param listener
    *           The listener to notify of synchronization events.
    * 
    */
   public void synchronize(SynchronizationListener listener)
   {
      final SynchronizationMonitor monitor = new SynchronizationMonitor(this,
            listener);
      _conduit.post(new Runnable()
      {
         public void run()
         {
            // This runs on the conduit's thread and reads the checked tasks as they stand when the
            // post executes.
            Object[] vals = _list.getSelectedValues();
      
            // Give permissions not explicitly allowed
            MapElem addList = new MapElem();
            for (int i = 0; i < vals.length; i++)
            {
               Task task = (Task)vals[i];
               // A target that was never pushed has no privileges on the server yet, so every
               // checked task must be sent, not just the ones missing from _targetPrivileges.
               if (_newTarget || !_targetPrivileges.contains(task))
               {
                  addList.addChild(task.getId(), new MapElem());
               }
            }
            if (addList.getNumChildren() > 0)
            {
               monitor.incrementCalls();
               _conduit.callMethod(_target, "addPrivileges", new ListElem().add(addList), monitor);
            }
            
            
            // Remove permissions not explicitly allowed
            ListElem removeList = new ListElem();
            Task originalTask;
            for (Enumeration e = _targetPrivileges.elements(); e.hasMoreElements();)
            {
               originalTask = (Task)e.nextElement();
               
               boolean isTaskDisplayed = true;
               int i = 0;
               // A privilege the target holds but that is no longer checked is collected for
               // removal.
               while (i < vals.length && isTaskDisplayed)
               {
                  if (originalTask.equals(vals[i]))
                     isTaskDisplayed = false;
                  i++;
               }
               
               if (isTaskDisplayed)
                  removeList.add(originalTask.getId());
            }
            
            // A new target has nothing to remove on the server, so the removal call is skipped
            // even when the source group of a copy had privileges that are now unchecked.
            if (removeList.getNumChildren() > 0 && !_newTarget)
            {
               monitor.incrementCalls();
               _conduit.callMethod(_target, "removePrivileges", removeList, monitor);
            }

            // Observers can only be registered once the target exists on the server, which is
            // after this first push. _newTarget is cleared so later pushes send only differences
            // and shutDown removes these observers.
            if (_newTarget)
            {
               _newTarget = false;

               // Ok.  The target is now created, observer can now be applied. 
               try
               {
                  _conduit.addObserver(_target, "addPrivilege", AccountGroupPrivilegePanel.this);
                  _conduit.addObserver(_target, "removePrivilege", AccountGroupPrivilegePanel.this);
               }
               catch (AddObserverException e)
               {
                  // Without the observers the panel cannot track updates,
                  //  so disable it.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        setEnabled(false);
                     }
                  });
               }
            }
            // finalCall comes after every incrementCalls, so the monitor knows how many calls it
            // must wait for. That count may be zero.
            monitor.finalCall();
         }
      });         
      eventOccurred(this, new String(), 3);
   }


   /**
    * Updates the information about a task in the list.
    *
    * @param task
    *           The task that contains the new information.
    */
   public void updateTask(final Task task)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // temporarily remove the value changed listener
            _list.removeListSelectionListener(AccountGroupPrivilegePanel.this);

            // record the selections
            Object[] vals = _list.getSelectedValues();
            SortedListModel listModel = (SortedListModel)_list.getModel();

            // set the item in the list
            listModel.setItemChanged(task);

            // set the selections
            int[] selectedIndices = new int[vals.length];

            for (int i = 0; i < vals.length; i++)
            {
               selectedIndices[i] = listModel.getIndexOf(vals[i]);
            }

            _list.setSelectedIndices(selectedIndices);

            // re-enable the value changed listener
            _list.addListSelectionListener(AccountGroupPrivilegePanel.this);
         }
      });
   }

   /**
    * Notifies the panel that the user has selected a new set of items
    * from the list.
    *
    * @param e
    *           An event, ignored.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      eventOccurred(this, new String(), 2);
   }

   /**
    * Adds the given tasks to the list.
    *
    * @param vec
    *           A <code>Vector</code> of tasks to add.
    */
   protected void addTasks(Vector vec)
   {      
      ListElem elem = new ListElem();
      final Vector taskV = new Vector(vec.size(),1);
            
      for (Enumeration e = vec.elements(); e.hasMoreElements(); )
      {
         Task task = (Task)e.nextElement();
         
         // removing tasks that are always allowed.
         if ( ! _mv.containsKey("Tasks." + task.getId() + ".automaticaccess") ||
              ! (new Boolean(_mv.getValue("Tasks." + task.getId() + ".automaticaccess"))).booleanValue() )
         {
           taskV.addElement(task);
           elem.add(task.getId());
         }
      }      
      
      if (taskV.size() > 0)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // New targets can be edited at once. Existing targets stay disabled until the
               // privilege fetch below re-enables them.
               setEnabled(_target.startsWith("New"));
            
               SortedListModel listModel = (SortedListModel)_list.getModel();
               listModel.addItems(taskV);
            }
         });
      }
    
      // Only targets that already exist on the server are asked for their privileges. A stripped
      // "CopyOf" name no longer starts with "New", so a copy is filled from its source group.
      if(!_target.startsWith("New"))
      {
         // Counts privilege fetches still pending. The panel is enabled only once every fetch has
         // finished, including ones that failed.
         _outstandingCalls++;
         
         _conduit.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  // Each returned privilege name is replayed through event() as an "addPrivilege"
                  // notification. That way the initial load and live server updates update
                  // _targetPrivileges and the checkboxes the same way.
                  Enumeration names = _conduit.callMethod(_target, "getPrivileges", elem).getChildNames();
                  while (names.hasMoreElements())
                     event(_target, "addPrivilege", new StringElem((String)names.nextElement()));
                  
               }
               catch (MethodException e) { /* ignored; no privileges are shown */ }
               _outstandingCalls--;
               
               // Only enable the user interface when we have nothing else
               //  outstanding.
               if (_outstandingCalls == 0)
               {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        setEnabled(true);
                     }
                  });
               }
            }
         });
      }
   }

   
   /**
    * Determines whether or not to enable the "All" button and the "None"
    * button.
    */
   protected void enableAllNone()
   {
   
      ListModel listModel = _list.getModel();
      int count = listModel.getSize();
      
      int sLen = _list.getSelectedIndices().length;
      
      // The "All" button should be disabled if all the items are selected.
      _allButton.setEnabled(isEnabled() && (count > sLen));
      
      // The "None" button should be disabled if no items are selected.
      _noneButton.setEnabled(isEnabled() && (sLen > 0));
   
   }
   
   
   /**
    * Creates a new <code>AccountGroupPrivilegePanel</code>.
    */
   public AccountGroupPrivilegePanel(OutputConduit conduit, Hashtable props)
   {
      super(conduit);
      
      _target = (String)props.get("Target");
      // Both "New" and "CopyOf" targets count as never pushed. For a copy the prefix is stripped,
      // so _target names the source group. addTasks then loads the source's privileges to
      // preselect the list, and synchronize pushes every checked task as a fresh grant.
      _newTarget = _target.startsWith("New") ||
                   _target.startsWith("CopyOf");
   
      if (_target.startsWith("CopyOf"))
      {
          _target = _target.substring("CopyOf".length());
      }
      
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setLayout(new BorderLayout());
      setBackground(Color.white);
      
      // The list model is also installed as the selection model, so one SortedListModel holds both
      // the items and which of them are checked. Listeners added through getSelectionModel() below
      // therefore attach to that same object.
      _list.setSelectionModel((ListSelectionModel)(_list.getModel()));
      _list.addListSelectionListener(this);
      
      _list.setEnabled(false);
      
      // setup the accessible name for the list
      _list.getAccessibleContext().setAccessibleName("PrivilegeList");
            
      final JPanel rendererPanel = new JPanel() 
      {
         public void setEnabled(boolean enabled) 
         {
            super.setEnabled(enabled);

            // Passes the enabled state on to the checkbox and label inside the panel.
            for (int i = 0; i < getComponentCount(); i++) 
            {
               getComponent(i).setEnabled(enabled);
            }
         }
      }; 
      
      rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      rendererPanel.setBackground(_list.getBackground());
      final JCheckBox checkBox = new JCheckBox();
      checkBox.setBorder(BorderFactory.createEmptyBorder());
      checkBox.setComponentOrientation(_list.getComponentOrientation());
      checkBox.setBackground(_list.getBackground());
      checkBox.setForeground(_list.getForeground());
      checkBox.setFont(_list.getFont());
      rendererPanel.add(checkBox);
      
      final JLabel label = new JLabel();
      label.setFont(_list.getFont());
      label.setForeground(_list.getForeground());
      rendererPanel.add(label);
     
      _list.setCellRenderer(new ListCellRenderer()
      {
         JCheckBox _checkBox = new JCheckBox();
         
         public Component getListCellRendererComponent(JList list,
                                                       Object value,           // value to display
                                                       int index,              // cell index
                                                       boolean isSelected,     // is the cell selected
                                                       boolean cellHasFocus)   // the list and the cell have the focus
         {
            Task task = (Task)value;
            
            if (task != null)
            {
               label.setText(task.toString());
               label.setIcon(task.getIcon());
               // The checkbox mirrors list selection, because selection is what marks a task as
               // allowed.
               checkBox.setSelected(isSelected);
               
               // make objects respect the enabled/disabled state of
               // the JList they will be rendered within
               checkBox.setEnabled(list.isEnabled());
               label.setEnabled(list.isEnabled());
                                                                
               // set an accessible name so we can read JCheckBox in the list
               rendererPanel.getAccessibleContext().setAccessibleName(
                  task.toString());
            }

            // One shared panel is returned for every cell and refilled for each call. A null value
            // returns it with the previous cell's contents.
            return rendererPanel;
         }
      });      
      
      JScrollPane scroll = new JScrollPane(_list);
      scroll.setBorder(BorderFactory.createLineBorder(Color.darkGray));
      add(scroll, BorderLayout.CENTER);
      
      JPanel southPane = new JPanel();
      southPane.setLayout(new GridBagLayout());
      southPane.setBackground(Color.white);
      
      GridBagConstraints constraints = new GridBagConstraints();
      
      constraints.anchor = GridBagConstraints.SOUTHEAST;
      constraints.insets = new Insets(0, 5, 5, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridx = 0;
      constraints.weightx = 1.0f;
      
      _allButton = new JButton(VisualProxy._labels.getString("All"));
      _allButton.setEnabled(false);
      _allButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Selects every row, indices 0 through size minus 1.
            int[] indices = new int[_list.getModel().getSize()];
            
            for (int i = 0; i < indices.length; i++)
            {
               indices[i] = i;
            }   
            _list.setSelectedIndices(indices);
         }
      });
      
      constraints.gridy = 0;
      constraints.weighty = 1.0f;
      southPane.add(_allButton, constraints);
      
      _noneButton = new JButton(VisualProxy._labels.getString("None"));
      _noneButton.setEnabled(false);
      _noneButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _list.clearSelection();
         }
      });
      
      constraints.gridy = 1;
      constraints.weighty = 0.0f;
      southPane.add(_noneButton, constraints);
      
      add(southPane, BorderLayout.EAST);
      
      // Keeps the "All" and "None" buttons in step when rows are added, removed or changed.
      _list.getModel().addListDataListener(new ListDataListener()
      {
         public void contentsChanged(ListDataEvent e)
         {
            enableAllNone();
         }
         
         public void intervalAdded(ListDataEvent e)
         {
            contentsChanged(e);
         }
         
         public void intervalRemoved(ListDataEvent e)
         {
            contentsChanged(e);
         }
      });
      
      // Keeps the "All" and "None" buttons in step with the selection, including changes made in
      // code while the panel's own listener is detached.
      _list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            enableAllNone();
         }
      });
   }
}
