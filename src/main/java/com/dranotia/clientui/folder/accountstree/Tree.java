package com.dranotia.clientui.folder.accountstree;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.folder.selectiontree.RootNode;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

////////////////////////////////////////////////////////////////////////////////
// Class: Tree
//
// The folder selection tree of the account screens: the check boxes of
// selectiontree.Tree, telling its TreeListeners the checked folders and the
// folder picked to preview.
////////////////////////////////////////////////////////////////////////////////
public class Tree
   extends com.dranotia.clientui.folder.selectiontree.Tree
{
   ////////////////////////////////////////////////////////////////////////////////
   // Class Members
   ////////////////////////////////////////////////////////////////////////////////
   LinkedList _treeListeners = new LinkedList();

   ////////////////////////////////////////////////////////////////////////////////
   // Class Methods
   ////////////////////////////////////////////////////////////////////////////////
   public void addTreeListener(TreeListener listener)
   {
      _treeListeners.add(listener);
   }

   public void removeTreeListener(TreeListener listener)
   {
      _treeListeners.remove(listener);
   }

   /**
    * The check-box selection (event 0 of the tree itself) goes to the TreeListeners as
    * selectedFolders; event 0 to the registered listeners is the folder picked to preview.
    */
   public boolean eventOccurred(Object source, Object value, int id)
   {
      // Only event 0 from the tree itself is handled here. Every other event, including event 0
      // from anywhere else, goes on to the superclass.
      if((id == 0) && (source == this))
      {
         _selection = (String)value;

         // The loop runs over a copy, so a listener may add or remove listeners during the call
         // without a ConcurrentModificationException.
         for(Iterator it = new LinkedList(_treeListeners).iterator();it.hasNext();)
            ((TreeListener)it.next()).selectedFolders(_selection);

         return true;
      }
      else
         return super.eventOccurred(source,value,id);
   }

   ////////////////////////////////////////////////////////////////////////////////
   // Constructor
   ////////////////////////////////////////////////////////////////////////////////
   public Tree(OutputConduit conduit)
   {
      super(conduit);

      addTreeSelectionListener(
         new TreeSelectionListener()
         {
            public void valueChanged(TreeSelectionEvent event)
            {
               // The lead path is null when the selection is cleared. Only a RootNode carries a
               // folder, so picking any other node tells the listeners nothing.
               if((event.getNewLeadSelectionPath() != null) &&
                  (event.getNewLeadSelectionPath().getLastPathComponent() instanceof RootNode))
               {
                  String folder = ((RootNode)event.getNewLeadSelectionPath().getLastPathComponent()).getFolder();

                  // This also runs over a copy, for the same reason as in eventOccurred.
                  for(Iterator it = new LinkedList(_treeListeners).iterator();it.hasNext();)
                     ((TreeListener)it.next()).findDevices(folder);
               }
            }
         }
      );
   }
}
