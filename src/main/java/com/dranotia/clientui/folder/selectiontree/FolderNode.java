/*
 * Represents one subfolder row in the selection tree. It extends RootNode with a link to its
 * parent and an automatic-selection state. When an ancestor is checked, setAutomaticSelection
 * pushes a checked, disabled state down the subtree, and getRenderer draws it that way. Creation,
 * renaming and shutdown all go through the parent, which keeps its child map, sorted label list
 * and tree model in step.
 */
package com.dranotia.clientui.folder.selectiontree;

import com.dranotia.clientui.OutputConduit;

import java.util.Collection;

import javax.swing.tree.DefaultTreeModel;

////////////////////////////////////////////////////////////////////////////////
// Class: FolderNode
//
////////////////////////////////////////////////////////////////////////////////
class FolderNode
   extends RootNode
{
   ////////////////////////////////////////////////////////////////////////////////
   // Class Members
   ////////////////////////////////////////////////////////////////////////////////
   RootNode _parent;
   /**
    * True while an ancestor is selected; the node then shows checked and cannot be toggled,
    * whatever its own name matching would say.
    */
   boolean  _automaticSelection;
   
   ////////////////////////////////////////////////////////////////////////////////
   // Class Methods
   ////////////////////////////////////////////////////////////////////////////////
   protected java.awt.Component getRenderer(boolean expanded)
   {
      //an ancestor is selected, so this node is drawn checked and disabled
      if(!_automaticSelection)
         return super.getRenderer(expanded);
      
      _rendererLabel.setIcon(expanded?_expandedIcon:_collapsedIcon);
      _rendererLabel.setDisabledIcon(_rendererLabel.getIcon());
      _rendererLabel.setText(_display);
      _rendererCheckBox.setSelected(true);
      _rendererCheckBox.getAccessibleContext().setAccessibleName(_display);
      _rendererPanel.setEnabled(false);
      return _rendererPanel;
   }
   
   protected void setAutomaticSelection(boolean automaticSelection)
   {
      _automaticSelection = automaticSelection;
      // Clearing _enabled is what makes toggleSelection refuse clicks while an ancestor holds the
      // selection; passing false sets _enabled true and _selected false for the whole subtree.
      _enabled = !_automaticSelection;
      _selected = _automaticSelection;
      for(FolderNode node : (Collection<FolderNode>)_subFolders.values())
         node.setAutomaticSelection(_automaticSelection);
      
      _model.nodeChanged(this);
   }
   
   protected void selectFolders(String selection)
   {
      _selection = selection;
      
      if(_automaticSelection) //parent has been selected
      {
         // Descendants are marked automatic before recursing, so none of them matches its own name
         // against the list while this node covers it.
         for(FolderNode node : (Collection<FolderNode>)_subFolders.values())
         {
            node.setAutomaticSelection(true);
            node.selectFolders(_selection);
         }
         
         _model.nodeChanged(this);
      }
      else
         super.selectFolders(selection);
   }
   
   protected void shutDown()
   {
      super.shutDown();
      // Runs after super.shutDown, so the children have already detached themselves before this
      // node leaves its parent's map, label list and model.
      _parent.removeNode(this,_display);
   }
   
   protected void updateTree(String oldDisplay)
   {
      // The parent re-sorts this node under its new label, whereas the top node, having no parent,
      // only repaints.
      _parent.nodeChanged(this,oldDisplay,_display);  
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Constructor
   ////////////////////////////////////////////////////////////////////////////////
   protected FolderNode(DefaultTreeModel model, String name, OutputConduit conduit, RootNode parent, boolean automaticSelection)
   {
      super(model,name,conduit);
      
      _parent = parent;
      _automaticSelection = automaticSelection;
      // Registers under the loading label set by the RootNode constructor; addNode then replaces
      // the automatic flag given here with the parent's _selected state.
      _parent.addNode(this,_display);
   }
}
