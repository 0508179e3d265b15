/*
 * Keeps a user's frequent tasks in a two-list pick panel: accessible tasks from the task
 * enumerator go to the left list, and tasks whose ids are in the saved selection go to the right.
 * initialize reads the saved ids through the conduit, falling back to configured defaults, then
 * registers for task events and feeds every known task through addTask. Any add, remove or reorder
 * in the panel marks the state dirty; synchronize stores the right list's ids, while refresh moves
 * tasks between the lists to match the saved selection. Changes made by the code itself detach
 * this listener first, so they never count as user edits.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;

import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class MarkVisionToolbarAux extends MVPanel implements TaskListener, OrderedListPickPanelListener
{
   /**
    * Handle returned by the GetPersistentData rule; it is the target of the getData and putData
    * method calls.
    */
   String _persistentData;

   OrderedListPickPanel _taskList = new OrderedListPickPanel( "AvailableTasks", "FrequentTasks" );

   /**
    * True once the user has edited the lists since the last refresh or synchronize.
    */
   boolean _dirty = false;

   /**
    * Saved task ids of the frequent list, in order; filled by initialize and rebuilt by
    * synchronize.
    */
   Vector _selectedTasks = new Vector( 5, 5 );

   /**
    * Set only in initialize, after the persistent data is read.
    */
   TaskEnumerator _enumerator;

   /**
    * Inaccessible tasks are ignored, and the list change is posted to the Swing event thread.
    */
   public void addTask( Task task )
   {
      if( task.isAccessible() )
      {
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               // Detached so the list changes below do not reach itemAdded and set _dirty.
               _taskList.removeListener( MarkVisionToolbarAux.this );
               // A task that belongs in the frequent list causes the whole right list to be
               // rebuilt in the saved order of _selectedTasks, skipping ids the enumerator cannot
               // resolve or that are not accessible, so arrival order does not decide the order
               // shown. While the panel has unsaved edits the task is only appended instead.
               if( _selectedTasks.contains( task.getId() ) && _dirty )
               {
                  _taskList.addItemToRight( task );
               }
               else if( _selectedTasks.contains( task.getId() ) )
               {
                  Vector tasks = new Vector( _selectedTasks.size(), 1 );
                  Enumeration e = _selectedTasks.elements();
                  while( e.hasMoreElements() )
                  {
                     Task frequentTask = _enumerator.getTask( (String) e.nextElement() );
                     if( frequentTask != null && frequentTask.isAccessible() )
                     {
                        tasks.addElement( frequentTask );
                     }
                  }
                  // Example: with saved ids [b, a] and only a known, the right list is [a]; when b
                  // later arrives it is rebuilt as [b, a].
                  _taskList.setRightList( tasks );
               }
               else
               {
                  _taskList.addItemToLeft( task );
               }
               _taskList.addListener( MarkVisionToolbarAux.this );
            }
         } );
      }
   }

   public void initialize()
   {
      try
      {
         // A RuleException here skips everything below, including listener registration, and
         // leaves _enumerator null.
         _persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
         try
         {
            ElementIterator it = _conduit.callMethod( _persistentData, "getData",
               new ListElem().add( "MarkVision" ).add( "FrequentTasks" ) ).iterator();
            while( it.hasNext() )
            {
               _selectedTasks.addElement( it.next().stringValue() );
            }
         }
         catch( MethodException me )
         {
            try
            {
               // Reached when getData throws MethodException; the keys of DefaultFrequentTasks
               // become the selection, and a missing resource leaves it empty.
               Enumeration e = ConfigResourceManager.getConfigResource( "MarkVision" ).getKeys(
                  "DefaultFrequentTasks" );
               while( e.hasMoreElements() )
               {
                  _selectedTasks.addElement( e.nextElement() );
               }
            }
            catch( java.util.MissingResourceException mre )
            {
            }
         }

         _enumerator = TaskEnumerator.getInstance( _conduit );
         // Registered before the current tasks are read, so tasks that appear later arrive through
         // addTask.
         _enumerator.addListener( this );
         Enumeration e = _enumerator.getTasks().elements();
         while( e.hasMoreElements() )
         {
            addTask( (Task) e.nextElement() );
         }
      }
      catch( RuleException re )
      {
      }
   }

   public void itemAdded( ListPickPanel source, Object item )
   {
      // Removals and reorders delegate here, so every user edit sets the flag and reports event
      // code 2.
      _dirty = true;
      eventOccurred( this, new String(), 2 );
   }

   public void itemRemoved( ListPickPanel source, Object item )
   {
      itemAdded( source, item );
   }

   public void itemReordered( OrderedListPickPanel source, Object item )
   {
      itemAdded( source, item );
   }

   public void refresh()
   {
      // Set the lists of items.
      _taskList.removeListener( this );
      // Selected tasks move from left to right and are appended, so the right list's order is not
      // reset here.
      Enumeration e = _taskList.getLeftListContents().elements();
      while( e.hasMoreElements() )
      {
         Task task = (Task) e.nextElement();
         if( _selectedTasks.contains( task.getId() ) )
         {
            _taskList.removeItemFromLeft( task );
            _taskList.addItemToRight( task );
         }
      }
      Enumeration e1 = _taskList.getRightListContents().elements();
      while( e1.hasMoreElements() )
      {
         Task task = (Task) e1.nextElement();
         if( !_selectedTasks.contains( task.getId() ) )
         {
            _taskList.removeItemFromRight( task );
            _taskList.addItemToLeft( task );
         }
      }
      _taskList.addListener( this );

      // Edits are dropped without saving, so the panel is clean again and reports event code 3.
      _dirty = false;
      eventOccurred( this, new String(), 3 );
   }

   public void removeTask( Task task )
   {
      if( task.isAccessible() )
      {
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               _taskList.removeListener( MarkVisionToolbarAux.this );
               // The task may sit in either list, so it is removed from both.
               _taskList.removeItemFromRight( task );
               _taskList.removeItemFromLeft( task );
               _taskList.addListener( MarkVisionToolbarAux.this );
            }
         } );
      }
   }

   public void shutDown()
   {
      super.shutDown();
      try
      {
         // The NullPointerException is caught for when initialize never set _enumerator.
         _enumerator.removeListener( this );
      }
      catch( NullPointerException ne )
      {
      }
   }

   public void synchronize( SynchronizationListener sl )
   {
      SynchronizationMonitor monitor = new SynchronizationMonitor( this, sl );
      // With no edits, nothing is stored and the monitor only gets finalCall.
      if( _dirty )
      {
         ListElem tasks = new ListElem();
         // The selection is rebuilt in displayed order, e.g. a right list [c, a] stores ids [c,
         // a].
         _selectedTasks.removeAllElements();
         Enumeration e = _taskList.getRightListContents().elements();
         while( e.hasMoreElements() )
         {
            Task task = (Task) e.nextElement();
            tasks.add( task.getId() );
            _selectedTasks.addElement( task.getId() );
         }
         _dirty = false;
         // Counted before putData, which receives the monitor, so the monitor tracks that call.
         monitor.incrementCalls();
         _conduit.callMethod( _persistentData, "putData",
            new ListElem().add( "MarkVision" ).add( "FrequentTasks" ).add( tasks ), monitor );
      }
      monitor.finalCall();
      eventOccurred( this, new String(), 3 );
   }

   public void updateTask( Task task )
   {
      if( task.isAccessible() )
      {
         // Nothing is rebuilt; the lists are only laid out and repainted so the renderer shows the
         // task's current description.
         _taskList.invalidate();
         _taskList.revalidate();
         _taskList.repaint();
      }
   }

   public MarkVisionToolbarAux( OutputConduit conduit )
   {
      super( conduit );

      setLayout( new BorderLayout() );
      setBackground( Color.white );

      _taskList.setBackground( getBackground() );
      // One renderer serves both lists and shows a Task's description instead of its toString
      // text; other values pass through unchanged.
      DefaultListCellRenderer renderer = new DefaultListCellRenderer()
      {
         public Component getListCellRendererComponent( JList list, Object object, int index, boolean selected,
            boolean focus )
         {
            if( object instanceof Task )
            {
               object = ( (Task) object ).getDescription();
            }
            return super.getListCellRendererComponent( list, object, index, selected, focus );
         }
      };
      _taskList.getLeftList().setCellRenderer( renderer );
      _taskList.getRightList().setCellRenderer( renderer );
      add( _taskList, BorderLayout.CENTER );
   }
}
