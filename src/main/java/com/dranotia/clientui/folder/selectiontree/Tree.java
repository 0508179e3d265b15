/*
 * Presents the folder selection tree as a VisualProxy: a JTree whose hidden model root holds one
 * RootNode for the folder named by the GetFolders rule. The current selection, a
 * semicolon-separated list of folder names, is kept in _selection and pushed into the nodes by
 * initialize and refresh. A click toggles a node and reports the recomputed list through the
 * MVEventHandler as events 2 and 0. Node updates are queued on the Swing event thread, and methods
 * that reach _root before initialize has built it catch the resulting NullPointerException.
 * Printing reports no pages.
 */
package com.dranotia.clientui.folder.selectiontree;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

////////////////////////////////////////////////////////////////////////////////
// Class: Tree
//
////////////////////////////////////////////////////////////////////////////////
public class Tree
   extends JTree implements VisualProxy
{
   ////////////////////////////////////////////////////////////////////////////////
   // Class Members
   ////////////////////////////////////////////////////////////////////////////////
   protected OutputConduit _conduit;
   /**
    * Starts as the constructor argument and is replaced by refresh and by accepted event 0 values.
    */
   protected String        _selection;
   /**
    * Null until initialize succeeds; later calls to initialize then do nothing.
    */
   RootNode                _root;
   MVEventHandler          _eventHandler = new MVEventHandler();
   /**
    * VisualProxyListeners told when shutDown finishes.
    */
   LinkedList              _listeners    = new LinkedList();
   
   ////////////////////////////////////////////////////////////////////////////////
   // Interface Methods
   ////////////////////////////////////////////////////////////////////////////////
   /**
    * @see com.dranotia.clientui.VisualProxy#addListener(com.dranotia.clientui.VisualProxyListener)
    */
   public void addListener(VisualProxyListener listener)
   {
      _listeners.add(listener);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#getNumberOfPages()
    */
   public int getNumberOfPages()
   {
      // No pages, so the page getters reject every index and print reports NO_SUCH_PAGE.
      return 0;
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#getPageFormat(int)
    */
   public PageFormat getPageFormat(int pageIndex)
   throws IndexOutOfBoundsException
   {
      throw new IndexOutOfBoundsException("No such page: " + pageIndex);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#getPrintable(int)
    */
   public Printable getPrintable(int pageIndex)
   throws IndexOutOfBoundsException
   {
      throw new IndexOutOfBoundsException("No such page: " + pageIndex);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#getTitle()
    */
   public String getTitle()
   {
      return "";
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#eventOccurred(java.lang.Object, java.lang.Object, int)
    */
   public boolean eventOccurred(Object source, Object value, int id)
   {
      // A rejected event leaves _selection unchanged and returns false.
      if(_eventHandler.eventOccurred(source,value,id))
      {
         // event 0 carries the new selection
         if(id == 0)
            _selection = (String)value;
         
         return true;
      }
      else
         return false;
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#initialize()
    */
   public void initialize()
   {
      try
      {
         if(_root == null)
         {
            final DefaultTreeModel model = (DefaultTreeModel)getModel();
            
            // The folder name comes from the GetFolders rule's reply; the RootNode constructor at
            // once subscribes to events and asks for the children and label.
            _root = new RootNode(model,_conduit.callRule("GetFolders").stringValue(),_conduit);
            
            // The node is configured on the event thread, reading isEnabled and _selection at that
            // moment, so a setEnabled or refresh made before this point still takes effect.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  _root.setEnabled(isEnabled());
                  _root.selectFolders(_selection);
                  // Index 0 under the hidden root; with setRootVisible(false) this node is the top
                  // visible row.
                  model.insertNodeInto(_root,(DefaultMutableTreeNode)model.getRoot(),0);
                  expandPath(new TreePath(_root.getPath()));
               }
            });
         }
      }
      catch(OutputConduitException exception)
      {
         // If the rule call fails, the tree is disabled and _root stays null, so a later
         // initialize tries again.
         SwingUtilities.invokeLater(new Runnable() { public void run() { Tree.this.setEnabled(false); } });
      }
   }
   
   /**
    * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
    */
   public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
   throws PrinterException
   {
      return Printable.NO_SUCH_PAGE;
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#refresh()
    */
   public void refresh()
   {
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#refresh(java.lang.Object)
    */
   public void refresh(Object resource)
   {
      // The selection is stored even while _root is null, so initialize applies it once the node
      // exists.
      _selection = (String)resource;
      
      try { _root.selectFolders(_selection); }
      catch(NullPointerException exception) {}
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#registerForEvent(int, com.dranotia.clientui.MVEventListener)
    */
   public void registerForEvent(int event, MVEventListener listener)
   {
      _eventHandler.registerForEvent(event,listener);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#removeListener(com.dranotia.clientui.VisualProxyListener)
    */
   public void removeListener(VisualProxyListener listener)
   {
      _listeners.remove(listener);
   }
   
   /**
    * @see javax.swing.JComponent#setEnabled(boolean)
    */
   public void setEnabled(final boolean enabled)
   {
      super.setEnabled(enabled);
      
      final boolean finalEnabled = enabled;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            try
            {
               // Caught while _root is null; initialize later copies isEnabled into the node.
               _root.setEnabled(finalEnabled); 
            }
            catch(NullPointerException exception) {}
         }
      });
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#shutDown()
    */
   public void shutDown()
   {
      // Removes observers across the node tree, then tells each listener; a tree never initialized
      // goes straight to the listeners.
      try { _root.shutDown(); }
      catch(NullPointerException exception) {}
      
      for(Iterator it = _listeners.iterator();it.hasNext();)
         ((VisualProxyListener)it.next()).visualProxyShutDown(this);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#synchronize()
    */
   public void synchronize()
   {
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#synchronize(com.dranotia.clientui.SynchronizationListener)
    */
   public void synchronize(SynchronizationListener listener)
   {
      // Nothing needs fetching, so success is reported at once on the caller's thread.
      listener.synchronizationSucceeded(this);
   }
   
   /**
    * @see com.dranotia.clientui.VisualProxy#unregisterForEvent(int, com.dranotia.clientui.MVEventListener)
    */
   public void unregisterForEvent(int event, MVEventListener listener)
   {
      _eventHandler.unregisterForEvent(event,listener);
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Constructor
   ////////////////////////////////////////////////////////////////////////////////
   public Tree(OutputConduit conduit)
   {
      this(conduit,"");
   }
   
   public Tree(OutputConduit conduit, String selection)
   {
      _conduit   = conduit;
      _selection = selection;

      getAccessibleContext().setAccessibleName("Tree");
      
      // The second argument makes the model ask nodes whether they allow children, so a folder
      // with no children yet is not treated as a leaf.
      setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Root"),true));
      setRootVisible(false);
      setShowsRootHandles(true);
      
      setCellRenderer(
         new TreeCellRenderer()
         {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
               // Folder nodes supply the shared check box panel; only the hidden "Root" node falls
               // back to a plain label.
               if(value instanceof RootNode)
                  return ((RootNode)value).getRenderer(expanded);
               else
                  return new JLabel(value.toString());
            }
         }
      );
      
      addMouseListener(
         new MouseAdapter()
         {
            public void mouseReleased(MouseEvent event)
            {
               // The renderer is only painted, so a release anywhere within a row's bounds toggles
               // that node; a release outside every row gives null.
               TreePath part = getPathForLocation(event.getX(),event.getY());
               
               if(part != null)
               if(((RootNode)part.getLastPathComponent()).toggleSelection())
               {
                  // event 2 announces the change, event 0 delivers the new selection
                  eventOccurred(Tree.this,new String(),2);
                  // The list is rebuilt from the nodes, so a checked folder appears alone without
                  // its descendants.
                  eventOccurred(Tree.this,_root.getSelectedFolders(),0);
               }
            }
         }
      );
   }
}
