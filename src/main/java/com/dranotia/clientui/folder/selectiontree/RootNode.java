/*
 * Keeps one tree node in step with a server-side folder through an OutputConduit, and serves as
 * the base for subfolder nodes. The constructor subscribes to folder events and requests the child
 * list and label. Replies arrive in methodSucceeded and event, which create, remove or relabel
 * nodes by queuing work on the Swing event thread. Children are held in a map keyed by folder name
 * and in a sorted label list whose order sets their model index. Selection is a
 * semicolon-separated name list pushed down by selectFolders and read back by getSelectedFolders.
 */
package com.dranotia.clientui.folder.selectiontree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.FlowLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

////////////////////////////////////////////////////////////////////////////////
// Class: RootNode
//
////////////////////////////////////////////////////////////////////////////////
public class RootNode
   extends DefaultMutableTreeNode
   implements EventListener, MethodListener
{
   ////////////////////////////////////////////////////////////////////////////////
   // Class Members
   ////////////////////////////////////////////////////////////////////////////////
   static Icon           _collapsedIcon = new DefaultTreeCellRenderer().getDefaultClosedIcon();
   static Icon           _expandedIcon  = new DefaultTreeCellRenderer().getDefaultOpenIcon();
   
   /**
    * Shown until the getName reply supplies the real label; children are first inserted under this
    * label and moved by nodeChanged once renamed.
    */
   static String         LOADING_DISPLAY =
   LabelResourceManager.getLabelResource("Label").getString("Loading...");
   /**
    * One panel, check box and label are shared by every node, so getRenderer must reset each
    * property it uses on every call.
    */
   static JPanel         _rendererPanel;
   static JCheckBox      _rendererCheckBox = new JCheckBox();
   static JLabel         _rendererLabel    = new JLabel();
   
   static
   {
      _rendererCheckBox.setBackground(UIManager.getColor("Tree.textBackground"));      
      _rendererCheckBox.setForeground(UIManager.getColor("Tree.textForeground"));
            
      _rendererLabel.setForeground(UIManager.getColor("Tree.textForeground"));
      _rendererLabel.setFont(UIManager.getFont("Tree.font"));
      
      _rendererPanel = new JPanel()
      {
         // Accessibility queries on the cell reach the check box's context, whose name getRenderer
         // sets to the node's label.
         public javax.accessibility.AccessibleContext getAccessibleContext()
         {
            return _rendererCheckBox.getAccessibleContext();
         }
         
         // Passes the enabled flag to the check box and label so a disabled node greys out both.
         public void setEnabled(boolean enabled)
         {
            super.setEnabled(enabled);
            for(int index = 0;index < getComponentCount();index++)
               getComponent(index).setEnabled(enabled);
         }
      };
      _rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      _rendererPanel.setBackground(UIManager.getColor("Tree.textBackground"));
      _rendererPanel.add(_rendererCheckBox);
      _rendererPanel.add(_rendererLabel);
   }

   DefaultTreeModel _model;
   OutputConduit _conduit;
   boolean       _selected     = false;
   boolean       _enabled      = true;
   String        _name;
   String        _display;
   /**
    * Child FolderNodes keyed by folder name, as looked up by folderRemoved and removeNode.
    */
   HashMap       _subFolders         = new HashMap(3);
   /**
    * Children's labels in sorted order; a label's index here is used as the child's index in the
    * model, so it must change together with the model.
    */
   SortedLinkedList _subFolderDisplay   = new SortedLinkedList();
   /**
    * Last selection list applied, kept so children added later can be given it.
    */
   String        _selection    = "";
   
   ////////////////////////////////////////////////////////////////////////////////
   // Interface Methods
   ////////////////////////////////////////////////////////////////////////////////
   public void event(String folder, String event, Element data)
   {
      final Element finalData  = data;
      // The string value is the child folder name for newFolder and folderRemoved, and the new
      // label for any other event.
      final String  target      = finalData.stringValue();
      
      if(event.equals("newFolder"))
      {
         // Creation runs on the Swing event thread because the FolderNode constructor inserts
         // itself into the tree model.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               FolderNode node = new FolderNode(_model,target,_conduit,RootNode.this,_selected);
            }
         });
      }
      else if(event.equals("folderRemoved"))
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // Finds the child by folder name; its shutDown removes it from this node.
               FolderNode node = (FolderNode)_subFolders.get(target);
               node.shutDown();
            }
         });
      }
      else
      {
         // Any other event is treated as a rename; the old label is captured now because _display
         // changes before the queued update runs.
         final String oldDisplay = _display;
         
         _display = finalData.stringValue();
         // An empty name is shown with the "AllDevices" label resource.
         if(_display.length() == 0)
            _display = LabelResourceManager.getLabelResource("Label").getString("AllDevices");
         
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               updateTree(oldDisplay);
            }
         });
      }
   }
   
   public String getFolder()
   {
      return _name;
   }
   
   public void methodFailed(MethodException exception)
   {
   }
   
   public void methodSucceeded(String folder, String method, ListElem parms, Element event)
   {
      // Any reply other than getName is the getFolders result, whose elements go one by one
      // through the newFolder path; the getName reply goes through the rename path as a whole.
      if(!method.equals("getName"))
      {
         ElementIterator iterator = event.iterator();
         while(iterator.hasNext())
            event(_name,"newFolder",iterator.next());
      }
      else
         event(folder,"folderNameChanged",event);
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Class Methods
   ////////////////////////////////////////////////////////////////////////////////
   protected void addNode(FolderNode node, String display)
   {
      node.setEnabled(_enabled);
      _subFolders.put(node.getFolder(),node);
      _subFolderDisplay.add(display);
      // The child is inserted at its label's index in _subFolderDisplay after the label is added,
      // so the model's child order follows that list.
      _model.insertNodeInto(node,this,_subFolderDisplay.indexOf(display));
      
      // Applies this node's state and the stored selection to the new child only, so a child
      // arriving after the selection was set gets the right checked state.
      node.setAutomaticSelection(_selected);
      node.selectFolders(_selection);
   }
   
   protected java.awt.Component getRenderer(boolean expanded)
   {
      _rendererLabel.setIcon(expanded?_expandedIcon:_collapsedIcon);
      _rendererLabel.setDisabledIcon(_rendererLabel.getIcon());
      _rendererLabel.setText(_display);
      _rendererCheckBox.setSelected(_selected);
      _rendererCheckBox.getAccessibleContext().setAccessibleName(_display);
      _rendererPanel.setEnabled(_enabled);
      return _rendererPanel;
   }
   
   protected String getSelectedFolders()
   {
      // A selected node stands for its whole subtree, so only its own name is returned; otherwise
      // the children's results are joined with semicolons in HashMap order, e.g. child x selected
      // and child y with selected child z gives "x;z" or "z;x".
      if(_selected)
         return _name;
      else
      {
         String folders = "";
         for(Iterator it = _subFolders.values().iterator();it.hasNext();)
            folders += (folders.length() > 0?";":"") + ((FolderNode)it.next()).getSelectedFolders();
         return folders;
      }
   }
   
   protected void nodeChanged(FolderNode node, String oldDisplay, String newDisplay)
   {
      // Does nothing when the old label isn't listed; otherwise the node is removed and reinserted
      // so it lands at the sorted position of its new label.
      if(_subFolderDisplay.contains(oldDisplay))
      {
         _subFolderDisplay.remove(oldDisplay);

         _model.removeNodeFromParent(node);
         
         _subFolderDisplay.add(newDisplay);
         _model.insertNodeInto(node,this,_subFolderDisplay.indexOf(newDisplay));
      }
   }
   
   protected void removeNode(FolderNode node, String display)
   {
      // Called from the child's own shutDown, after its descendants have already left it.
      _subFolders.remove(node.getFolder());
      _subFolderDisplay.remove(display);
      _model.removeNodeFromParent(node);
   }
   
   protected void selectFolders(String selection)
   {
      _selection = selection;
      // Matches the name only as a whole entry: in "a;b;c" the name b matches through ";b;", a
      // through the "a;" prefix and c through the ";c" suffix, while the name ab does not match
      // "a;b".
      _selected  = _selection.equals(_name) ||
      _selection.startsWith(_name + ";") ||
      _selection.indexOf(";" + _name + ";") != -1 ||
      _selection.endsWith(";" + _name);
      
      // Each child is first marked automatic if this node matched, then given the same list, so a
      // match checks and locks everything beneath it.
      for(FolderNode node : (Collection<FolderNode>)_subFolders.values())
      {
         node.setAutomaticSelection(_selected);
         node.selectFolders(_selection);
      }
      
      _model.nodeChanged(this);
   }
   
   protected void setEnabled(boolean enabled)
   {
      _enabled = enabled;
      
      for(FolderNode node : (Collection<FolderNode>)_subFolders.values())
         node.setEnabled(enabled);
      
      _model.nodeChanged(this);
   }
   
   protected void shutDown()
   {
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      
      _conduit.removeObserver(_name,"newFolder",this,adapter);
      _conduit.removeObserver(_name,"folderRemoved",this,adapter);
      _conduit.removeObserver(_name,"folderNameChanged",this,adapter);
      
      // iterate over a copy, since each child removes itself from _subFolders
      for(FolderNode node : (Collection<FolderNode>)(((HashMap)_subFolders.clone()).values()))
         node.shutDown();
   }
   
   protected boolean toggleSelection()
   {
      // A disabled node, including one locked by a selected ancestor, refuses the click and
      // returns false, so Tree fires no events.
      if(_enabled)
      {
         _selected = !_selected;
         
         // Checking locks all descendants as checked; unchecking unlocks them and clears their
         // checks, since setAutomaticSelection(false) sets _selected false down the subtree.
         for(FolderNode node : (Collection<FolderNode>)_subFolders.values())
            node.setAutomaticSelection(_selected);
         
         _model.nodeChanged(this);         
         return true;
      }
      else
         return false;
   }
   
   protected void updateTree(String oldDisplay)
   {
      // The top node has no parent to re-sort it, so a rename only repaints its row; FolderNode
      // overrides this.
      _model.nodeChanged(this);  
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Constructor
   ////////////////////////////////////////////////////////////////////////////////
   protected RootNode(DefaultTreeModel model, String name, OutputConduit conduit)
   {
      _model = model;
      _name = name;
      _conduit        = conduit;
      _display        = LOADING_DISPLAY;
      
      AddObserverAdapter adapter = new AddObserverAdapter();
      _conduit.addObserver(_name,"newFolder",this,adapter);
      _conduit.addObserver(_name,"folderRemoved",this,adapter);
      // Both the getFolders and getName replies come back through methodSucceeded, each requested
      // after its matching event subscription.
      _conduit.callMethod(_name,"getFolders",this);
      _conduit.addObserver(_name,"folderNameChanged",this,adapter);
      _conduit.callMethod(_name,"getName",this);
      
   }
}
