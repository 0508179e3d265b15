package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.PopupMenuManager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree component for displaying folders and devices.
 */
public class Tree
   extends JTree
   implements ClipboardOwner
   , EventListener
   , TreeSelectionListener
   , VisualProxy
   , CellEditorListener
{
   // Class Variables

   // the default delay in milliseconds before a selection change is broadcast
   final static int BROADCAST_DELAY = 1100;
   static Font NORMAL_FONT = new Font("SansSerif",Font.PLAIN,11);
   static Font BOLD_FONT = new Font("SansSerif",Font.BOLD,11);
   static Font ITALIC_FONT = new Font("SansSerif",Font.ITALIC,11);

   static Cursor MOVE_CURSOR;
   static Cursor COPY_CURSOR;
   static Cursor NODROP_CURSOR;
   // Set up the data flavor for the tree data
   static DataFlavor _objectFlavor;

   /** Set when an event with id 1 (new folder) occurs */
   static boolean _isNewFolderAdded = false;


   static
   {
      try
      {
         MOVE_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
            ImageLoader.getImage("/graphics/movecursor.gif")
            , new Point(9,9)
            , "TreeMoveCursor"
         );
         COPY_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
            ImageLoader.getImage("/graphics/copycursor.gif")
            , new Point(9,9)
            , "TreeCopyCursor"
         );
         Dimension cursorSize = Toolkit.getDefaultToolkit().getBestCursorSize(16,16);
         // The no-drop hotspot moves to (16,15) only when the best cursor size is taller than 15
         // and wider than 16. Otherwise it uses the same (9,9) as the other cursors.
         Point nodropHotspot = cursorSize.getHeight() <= 15 || cursorSize.getWidth() <= 16 ? new Point(9,9): new Point(16,15);
         NODROP_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
            ImageLoader.getImage("/graphics/nodropcursor.gif")
            , nodropHotspot
            , "TreeNoDropCursor"
         );
      }
      catch (IOException ioe)
      {
         System.err.println(new StringBuffer("Error loading Tree image: ").append(ioe.getMessage()).toString());
      }
      try
      {
         // The flavor is keyed to java.lang.Object, so any Transferable from copy() matches.
         // getPopupMenu still checks for a "foldername" child before enabling Paste.
         _objectFlavor = new DataFlavor(Class.forName("java.lang.Object"),"Object");
      }
      catch (Exception e)
      {
         // java.lang.Object is always present
      }
   }


   // Instance Variables
   /** A string identifying the persistent data object for the current user */
   String _persistentData;

   /** A delimited list of folders and devices currently selected */
   String _selection;

   /** The object ID of the user for the current connection */
   String _currentUser;

   /** The root node of the tree */
   DefaultMutableTreeNode _root = new DefaultMutableTreeNode("Root");

   /** The output conduit that leads to the console end of the object proxies */
   OutputConduit _conduit;

   OutputConduit _treeConduit;

   /** A table of the initial options that were passed into this tree */
   Hashtable _params;

   /** A handler for managing the event registrations for the various components */
   MVEventHandler _eventHandler = new MVEventHandler();

   /** A list of listeners to this proxy */
   Vector _listeners = new Vector(2,2);

   /** The ID associated with the root folder */
   String _rootFolder;

   /** A list of the folders the current user can access */
   Vector _accessibleFolders = new Vector();

   /** This determines whether or not the folder delete dialog should be shown */
   boolean _confirmDeletion = true;

   /** The folder node currently under the mouse during a drag */
   RootNode _targetNode = null;

   /** This is set when the current drag target is known to accept the folder being dragged */
   boolean _acceptDrop;

   /** This is set when folders and devices may be edited from the popup menu and in place */
   boolean _editFromMenu;

   /** Delays broadcasting selection changes */
   Timer _timer;

   /** This is set if the drag and drop operation is in progress */
   boolean _dragging = false;

   RootNode _parentNode;

   /** This allows folders to be renamed in addition to devices if set */
   boolean _foldersEditable = false;

   /** This allows devices to be renamed if set */
   boolean _deviceNamesEditable = false;

   /** This is the menu displayed when the user right-clicks on an item in the tree */
   JPopupMenu contextMenu = new JPopupMenu();

   //
   //
   //

   // Implementation of EventListener interface

   /**
    * Receives events from various objects in the system. The tree only
    * listens to the event concerning the confirmation of folder deletion
    * request.
    */
   public void event(String source,String method,Element parms)
   {
      // Every event received is read as the boolean ConfirmFolderDeletion setting.
      _confirmDeletion = parms.booleanValue();
   }

   // Implementation of MVEventListener interface

   /**
    * Receives events of interest and propagates them to registered listeners.
    *
    * @param source - an object identifier of the source of the event.
    * @param data - additional data pertinent to the event.
    * @param eventId - an integer identifier for the event.
    */
   public boolean eventOccurred(Object source,Object data,int eventId)
   {
      // This static flag is shared by every Tree instance and is never cleared here.
      if (eventId == 1)
         _isNewFolderAdded = true;

      // Local selection updates happen only if the handler reports the event as handled. Events
      // this tree raised itself are skipped, so its own broadcasts do not feed back into
      // updateSelection.
      if (_eventHandler.eventOccurred(source,data,eventId))
      {
         if ((source != this) && (eventId == 1 || eventId == 0))
            updateSelection((String)data);
         return true;
      }
      return false;
   }

   /**
    * This method used to return a vector containing all of the folders
    * that are accessible.
    */
   public Vector getAccessibleFoldersVector()
   {
       return _accessibleFolders;
   }

   //
   //
   //

   // Implementation of VisualProxy interface

   /**
    * This proxy is not pageable.
    */
   public int getNumberOfPages()
   {
      return 0;
   }

    /**
    * This proxy is not printable.
    */
   public PageFormat getPageFormat(int pageIndex)
      throws IndexOutOfBoundsException
   {
      throw new IndexOutOfBoundsException(new StringBuffer("No such page: ").append(pageIndex).toString());
   }

    /**
    * This proxy is not printable.
    */
   public Printable getPrintable(int pageIndex)
      throws IndexOutOfBoundsException
   {
      throw new IndexOutOfBoundsException(new StringBuffer("No such page: ").append(pageIndex).toString());
   }

   /**
    * This tree currently has no title.
    */
   public String getTitle()
   {
      return "";
   }

   /**
    * Recursively adds the sub folders of the given folder to the accessible folders.
    *
    * @param parent The input folder name.
    */
   private void getSubFolderNamesIntoVector(String parent)
   {
       ListElem children;
       try
       {
           // Depth-first: each subfolder is added before its own children, so parents come first
           // in _accessibleFolders. Any failure stops this branch but keeps the folders already
           // added.
           children = (ListElem)_conduit.callMethod(parent,"getFolders");
           if (children.getNumChildren() == 0)
              return;
           for (ElementIterator ei = children.iterator();ei.hasNext();)
           {
               String subFolderName = ei.next().stringValue();
               _accessibleFolders.addElement(subFolderName);
               getSubFolderNamesIntoVector(subFolderName);
           }
      }
      catch (Exception exc)
      {
          exc.printStackTrace();
      }
   }

   /**
    * Signals the VisualProxy that it should synchronize with its peer proxy
    * to populate its initial user interface.
    */
   public void initialize()
   {
      try
      {
         _rootFolder = _conduit.callRule("GetFolders").stringValue();

         // Fill up the vector of accessible folders.
         try
         {
            _currentUser = _conduit.callRule("GetCurrentUser").stringValue();
            ListElem children = (ListElem)_conduit.callMethod(_currentUser,"getFolders");
	        for (ElementIterator ei = children.iterator();ei.hasNext();)
	        {
	            String folderName = ei.next().stringValue();
	            _accessibleFolders.addElement(folderName);
	            getSubFolderNamesIntoVector(folderName);

	         }

        	// Check the DeviceNames privilege for the current user.
            try
            {
                // A privilege is granted if getPrivilege returns without a MethodException. If the
                // user lacks it, only the first of their groups is tried.
                _conduit.callMethod(_currentUser,"getPrivilege",new ListElem().add("NamesOfDevices"));
                _deviceNamesEditable = true;
            }
            catch (MethodException e)
            {
                // Not allowed to do it. But the user might belong to a user group
                Element groups = _conduit.callMethod(_currentUser,"getGroups");
                if (groups.getNumChildren() > 0)
                {
                   try
                   {
                      _conduit.callMethod(groups.getChild(0).stringValue(),"getPrivilege",new ListElem().add("NamesOfDevices"));
                      _deviceNamesEditable = true;
                   }
                   // Only the first group is checked.
                   catch (MethodException ee)
                   {
                      _deviceNamesEditable = false;
                   }
                }
                else
                {
                    // Cannot edit at all.
                    _deviceNamesEditable = false;
                }
            }

             // Check the FolderConfiguration privilege for the current user.
            try
            {
                _conduit.callMethod(_currentUser,"getPrivilege",new ListElem().add("FolderConfiguration"));
                _foldersEditable = true;
            }
            catch (MethodException e)
            {
                // Not allowed to do it. But the user might belong to a user group
                Element groups = _conduit.callMethod(_currentUser,"getGroups");
                if (groups.getNumChildren() > 0)
                {
                   try
                   {
                      _conduit.callMethod(groups.getChild(0).stringValue(),"getPrivilege",new ListElem().add("FolderConfiguration"));
                      _foldersEditable = true;
                   }
                   // Only the first group is checked.
                   catch (MethodException ee)
                   {
                      _foldersEditable = false;
                   }
                }
                else
                {
                    // Cannot edit at all.
                    _foldersEditable = false;
                }
            }
         }
         catch (RuleException re)
         {
             // No current user: everything is editable.
             _currentUser = null;
             _foldersEditable = true;
             _deviceNamesEditable = true;
         }

         // Persistent settings are read and observed only when folders are editable. shutDown
         // removes the observer under the same condition.
         if (_foldersEditable)
         {
            _persistentData = _conduit.callRule("GetPersistentData",new ListElem().add("user")).stringValue();
            String prefix = "MarkVision.PersonalSettings.";
            String option = new StringBuffer(prefix).append("ConfirmFolderDeletion").toString();
            _conduit.addObserver(_persistentData,option,this);
            try
            {
               event(_persistentData,option,_conduit.callMethod(
                  _persistentData
                  , "getData"
                  , new ListElem().add("MarkVision").add("PersonalSettings.ConfirmFolderDeletion")
               ));
            }
            catch (MethodException me)
            {
               // keep the default setting
            }
         }
         // Defaults are used when the parameter is missing: any device type "*", capability
         // "true\n" and filter "false\n".
         final RootNode node = new RootNode(
            this
            , _rootFolder
            , _conduit
            , _params.containsKey("DeviceType") ? (String)_params.get("DeviceType") : "*"
            , _params.containsKey("Capability") ? (String)_params.get("Capability") : "true\n"
            , _params.containsKey("Filter") ? (String)_params.get("Filter") : "false\n"
	    , _currentUser
         );
         // The root node is built on the calling thread but attached to the model on the event
         // dispatch thread.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               ((DefaultTreeModel)Tree.this.getModel()).insertNodeInto(node,_root,0);
               Tree.this.expandPath(new TreePath(node.getPath()));
            }
         });
      }
      catch (OutputConduitException oce)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               Tree.this.setEnabled(false);
            }
         });
      }
   }

   /**
    * Returns TRUE if the path provided indicates that the user has
    * permission to edit that target (one of the folder capabilities
    * or the DeviceNames privilege). Returns FALSE if the tree is
    * currently being dragged.
    */
   public boolean isPathEditable(TreePath path)
   {
      return (!_dragging &&
               ((_foldersEditable && path.getLastPathComponent() instanceof RootNode) ||
               (_deviceNamesEditable && path.getLastPathComponent() instanceof DeviceNode))
             );
   }

   /**
    * Implements standard method. Does nothing.
    */
   public void lostOwnership(Clipboard clipboard,Transferable contents)
   {
   }

   /**
    * This proxy is not printable.
    *
    * @return always NO_SUCH_PAGE
    */
   public final int print(Graphics g,PageFormat pageFormat,int pageIndex)
      throws PrinterException
   {
      return Printable.NO_SUCH_PAGE;
   }

   /**
    * This proxy currently sends no data, no need to refresh.
    */
   public void refresh()
   {
   }

   /**
    * Passes changed capability and filter settings on to the top level nodes.
    *
    * @param changed a table of the settings that have changed values.
    */
   public void refresh(Object changed)
   {
      Hashtable table = (Hashtable)changed;
      if (table.containsKey("Capability"))
      {
         String capability = (String)table.get("Capability");

         for (Enumeration i = _root.children(); i.hasMoreElements();)
            ((Node)i.nextElement()).setCapability(capability);
      }

       if (table.containsKey("Filter"))
       {
         String filter = (String)table.get("Filter");
         for (Enumeration i = _root.children(); i.hasMoreElements();)
            ((Node)i.nextElement()).setFilter(filter);
      }
   }

   /**
    * This proxy can be registered to listen for point in time events
    * such as INITIALIZED_EVENTs or SEMI_PERMANENT_EVENTS. This method is
    * implemented to restrict those events on which registrations occur and
    * those which occur on the VisualProxyListener to those events supported
    * by the Proxy. Some Proxies may support all events while others may
    * support only a subset of the event space.
    */
   public void registerForEvent(int eventId,MVEventListener listener)
   {
      _eventHandler.registerForEvent(eventId,listener);
   }

   /**
    * Removes a <code>VisualProxyListener</code>.
    *
    * @param listener a <code>VisualProxyListener</code>.
    */
   public void removeListener(VisualProxyListener listener)
   {
      _listeners.removeElement(listener);
   }

   /**
    * Adds a <code>VisualProxyListener</code>.
    *
    * @param listener a <code>VisualProxyListener</code>.
    */
   public void addListener(VisualProxyListener listener)
   {
      _listeners.addElement(listener);
   }

   /**
    * Tells this proxy that it is no longer needed and may release its
    * resources and begin disposing.
    */
   public void shutDown()
   {
      // Child nodes are shut down first, and then the listeners are notified.
      for (Enumeration i = _root.children(); i.hasMoreElements();)
         ((RootNode)i.nextElement()).shutDown();
      for (Enumeration i = _listeners.elements(); i.hasMoreElements();)
         ((VisualProxyListener)i.nextElement()).visualProxyShutDown(this);
      if (_foldersEditable)
      {
         try
         {
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion",this,new RemoveObserverAdapter());
         }
         catch (NullPointerException e)
         {
            // nothing to remove
         }
      }
   }

   /**
    * Requests the VisualProxy to update its underlying Model to ensure that
    * it is in sync with its ClientUI peer. For Proxies that are constantly
    * synchronized with their ClientUI peers, synchronize() should be called
    * before the Proxy is saved or used in a Report.
    * <P>
    * To receive notification of when the Proxy has completed
    * synchronization or another potentially asynchronous operation use the
    * synchronize(SynchronizationListener) method.
    *
    * @see #synchronize(SynchronizationListener)
    */
   public void synchronize()
   {
   }

   /**
    * This is the preferred method of initiating synchronization on a given
    * Proxy. See the synchronize() for more information.
    *
    * @see #synchronize()
    */
   public void synchronize(SynchronizationListener listener)
   {
      // Reports success immediately, since synchronize has nothing to do.
      listener.synchronizationSucceeded(this);
   }

   /**
    * Unregister for events on those objects of interest.
    */
   public void unregisterForEvent(int eventId,MVEventListener listener)
   {
      _eventHandler.unregisterForEvent(eventId,listener);
   }

   //
   //
   //

   // Implementation of TreeSelectionListener interface

   /**
    * Responds to selection changes by building string seperated by semi-colons
    * of the names of all the nodes in the tree that are currently selected.
    */
   public void valueChanged(TreeSelectionEvent tse)
   {
      _selection = "";

      // This piece of code checks the selected paths and tries to expand the path if DeviceExpansionNode is present
      TreePath[] selectedPaths = getSelectionPaths();
      if (selectedPaths != null)
      {
         for (int i = 0;i < selectedPaths.length;i++)
         {
            final Object selectedObject = selectedPaths[i].getLastPathComponent();
            if (selectedObject instanceof DeviceExpansionNode)
            {
               DeviceExpansionNode node = (DeviceExpansionNode)selectedPaths[i].getLastPathComponent();
               // Expansion placeholders are expanded when selected and never contribute to the
               // selection string.
               node.expand();
               continue;
            }

            Node node = (Node)selectedPaths[i].getLastPathComponent();
            if (node.isAccessible())
            {
               String name = node.getName();

               // This compares whole ";" separated entries, so a name contained in one already
               // listed, such as "A1" with "A12" present, is still added. Duplicates are never added.
               if ((";" + _selection + ";").indexOf(";" + name + ";") == -1)
                  _selection += (_selection.length() > 0 ? ";" : "") + name;
            }
         }
      }
      // Only broadcast the event once the timer delay has passed with no further selection activity.
      // This prevents chatter on the other proxies.
      _timer.restart();
   }

   //
   //
   //

   // Instance Methods

   /**
    * Copies the contents of a folder into the clip board.
    * @param folderName - the name of the folder
    * @exception MethodException
    */
   protected void copy(String folderName)
      throws MethodException
   {
      final Element folderData = getFolderData(folderName);
      // The original parent lets a paste into the same folder name the result as a copy.
      folderData.addChild("originalparent",_conduit.callMethod(folderName,"getParentFolder"));
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(
         new Transferable()
         {
            // inherit doc from super
            public Object getTransferData(DataFlavor flavor)
            {
               return folderData;
            }

            // inherit doc from super
            public DataFlavor[] getTransferDataFlavors()
            {
               return new DataFlavor[] {_objectFlavor};
            }

            // inherit doc from super
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
               return _objectFlavor.equals(flavor);
            }
         }
         ,this
      );
   }

   /**
    * Cuts the contents of a folder into the clip board (removes the link to the current parent).
    * @param folderName - the name of the folder
    * @exception OutputConduitException
    */
   protected void cut(String folderName)
      throws OutputConduitException
   {
      // The data is put on the clipboard before the folder is deleted, so a failure while copying
      // leaves the folder in place. A failure while deleting leaves the copy on the clipboard.
      copy(folderName);
      deleteFolder(folderName);
   }

   /**
    * Brings up the Configure Folder Dialog, for a newly added folder if isNew is set.
    */
   protected void onEditFolder(boolean isNew)
   {
      try
      {
         // A new folder is created first, through the adapter, and the dialog then configures it.
         // Cancelling removes it again.
         final String target = isNew ? _conduit.callMethod(_selection,"TreeConduitAdapter.addNewFolder").stringValue() : _selection;
         if (isNew)
         {
            updateSelection(target);
            _timer.restart();
         }
         Hashtable parms = new Hashtable(2);
         parms.put("Target",target);
         parms.put("Apply",new Boolean(false));
         Container topLevel = Tree.this.getTopLevelAncestor();
         final MVDialog dlg;
         if (topLevel instanceof JFrame)
         {
            dlg = new MVDialog((JFrame)topLevel,_conduit,_conduit.requestVisualProxy(
               "clientui.folder.configure.ConfigureFolder",parms),0);
         }
         else
         {
            dlg = new MVDialog((JDialog)topLevel,_conduit,_conduit.requestVisualProxy(
               "clientui.folder.configure.ConfigureFolder",parms),0);
         }
         // Relays status events (ids 4 to 8, 11 and 12) from the dialog through this tree's
         // handler.
         for (int i = 4; i <= 8; i++)
            dlg.registerForEvent(i,Tree.this);
         dlg.registerForEvent(11,Tree.this);
         dlg.registerForEvent(12,Tree.this);
         if (isNew)
         {
            /**
             * pick up newly created folder name once the user hits
             * ok and remove the _NewFolder...node
             */
            dlg.registerForEvent(1,new MVEventListener()
            {
               public boolean eventOccurred(Object source,Object data,int eventId)
               {
                  updateSelection((String)data);
                  _timer.restart();
                  try
                  {
                     _conduit.callMethod("","TreeConduitAdapter.removeNewFolder");
                  }
                  catch (MethodException me)
                  {
                     // ignored
                  }
                  return true;
               }
            });
         }
         dlg.show();
         // A dialog closed without OK removes the placeholder. OK removes it in the event 1
         // listener.
         if (isNew && !dlg.okPressed())
         {
            // "" unused
            _conduit.callMethod("","TreeConduitAdapter.removeNewFolder");
         }
      }
      catch (MethodException me)
      {
         // ignored
      }
   }

   /**
    * Copies the contents of a folder into the current folder.
    * @exception MethodException
    * @exception AddObserverException
    * @exception UnsupportedFlavorException
    * @exception IOException
    */
   protected void paste(String folderName)
      throws MethodException,AddObserverException,UnsupportedFlavorException,IOException
   {
      setFolderData(
         folderName
         ,(Element)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(_objectFlavor)
         ,true
      );
   }

   protected void updateSelection(final String selection)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // The whole update runs on the event dispatch thread because callers include conduit
            // tasks and event handlers.
            _selection = selection;
            Vector paths = new Vector(3,3);
            TreePath rootPath = new TreePath(_root);
            for (StringTokenizer tok = new StringTokenizer(_selection,";");tok.hasMoreTokens();)
            {
               String pathName = tok.nextToken();
               for (Enumeration i = _root.children(); i.hasMoreElements();)
                  ((Node)i.nextElement()).getSelectedPaths(rootPath,pathName,paths);
            }
            // The tree's own listener is detached while the selection is set programmatically.
            // Otherwise valueChanged would rebuild _selection and restart the broadcast timer.
            Tree.this.removeTreeSelectionListener(Tree.this);
            for (Enumeration i = paths.elements(); i.hasMoreElements();)
            {
               TreePath path = (TreePath)i.nextElement();
               Tree.this.setSelectionPath(path);
               Tree.this.makeVisible(path);
               Tree.this.scrollPathToVisible(path);
               Tree.this.expandPath(path);
            }
            ((DefaultTreeModel)Tree.this.getModel()).nodeChanged(Tree.this._root);
            Tree.this.addTreeSelectionListener(Tree.this);
         }
      });
   }

   /**
    * Moves a node to a new parent while keeping its expanded paths and the selection.
    */
   protected void nodeChanged(DefaultMutableTreeNode node,DefaultMutableTreeNode newParent,int index)
   {
      try
      {
         DefaultTreeModel model = (DefaultTreeModel)getModel();
         LinkedList expandedPaths = new LinkedList();
         getExpandedPaths(node,expandedPaths);
         TreePath[] selectedPaths = getSelectionPaths();
         // Removing and reinserting the node would fire selection events and drop its expansion
         // state. The listener is detached, and the expanded paths and selection are captured
         // first and restored afterwards.
         removeTreeSelectionListener(this);
         try
         {
            model.removeNodeFromParent(node);
            model.insertNodeInto(node,newParent,index);
            for (Iterator i = expandedPaths.iterator();i.hasNext();)
               expandPath((TreePath)i.next());
            setSelectionPaths(selectedPaths);
         }
         finally
         {
            addTreeSelectionListener(this);
         }
      }
      catch (IllegalArgumentException ignored)
      {
      }
   }

   // implementation of CellEditorListener interface

   public void editingCanceled(ChangeEvent e)
   {
       // Dont have to do anything here.
   }

   public void editingStopped(ChangeEvent e)
   {
        TreePath path = getSelectionPath();
        Node node = (Node)path.getLastPathComponent();
        String value = getCellEditor().getCellEditorValue().toString().trim();
        // An empty or whitespace-only entry leaves the name unchanged.
        if (value.length() > 0)
        {
            if (node instanceof FolderNode)
            {

             final String folder = node.getName();
             // The sibling lookups and the rename run as a task posted to the conduit rather than
             // inside this editor callback.
             _conduit.post(new Runnable()
             {
                 public void run()
                 {
                     try
                     {
                         // Get the names of the sibling folders, excluding the folder being renamed.
                         LinkedList siblingNames = new LinkedList();
                         Element folders = _conduit.callMethod(_conduit.callMethod(folder,"getParentFolder").stringValue(),"getFolders");
                         for (ElementIterator ei = folders.iterator();ei.hasNext();)
                         {
                             String siblingFolder = ei.next().stringValue();
                             // The folder's own current name is excluded, so renaming a folder to
                             // its existing name does not produce a numbered suffix.
                             if (!folder.equals(siblingFolder))
                             {
                                 String folderName = _conduit.callMethod(siblingFolder,"getName").stringValue();
                                 siblingNames.add(folderName);
                             }
                         }

                         // Change the name to avoid a conflict with a sibling if necessary.
                         String newName = value; int i = 2;
                         // Same numbering rule as for paste: if "Docs" and "Docs (2)" are already
                         // taken among the siblings, the folder is renamed "Docs (3)".
                         while (siblingNames.contains(newName))
                         {
                             newName = new StringBuffer().append(value).append(" (").append(i).append(")").toString();
                             i++;
                         }

                         // Finally setting the new name.
                         _conduit.callMethod(folder,"setName",new ListElem().add(newName));
                     }
                     catch (MethodException me)
                     {
                         // the folder is left unchanged
                     }
                 }
             });
            }
            else
                _conduit.callMethod(node.getName(),"setName",new ListElem().add(value),new MethodAdapter());
        }
    }

   /**
    * This method will delete the selected folders. Called from the Popup menu on the Tree panel.
    */
   protected void onDeleteFolder()
   {
      // The dialog is skipped when the ConfirmFolderDeletion setting is false.
      if (!_confirmDeletion || JOptionPane.showConfirmDialog(
         Tree.this
         , _labels.getString("RemoveFolderWarning")
         ,_labels.getString("ConfirmFolderDeletion")
         , JOptionPane.YES_NO_OPTION
         , JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         final String selectedFolder = _selection;
         _conduit.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  // The selection is captured at the click, so later selection changes do not
                  // affect the queued deletion.
                  final String folderName = _conduit.callMethod(selectedFolder,"getName").stringValue();
                  // Status messages use event 7; failures use event 5.
                  eventOccurred(Tree.this,new StringBuffer(_labels.getString("DeletingFolder")).append(": ").append(folderName).toString(),7);
                  try
                  {
                     deleteFolder(selectedFolder);
                     eventOccurred(Tree.this,new StringBuffer(_labels.getString("FinishedDeletingFolder")).append(": ").append(folderName).toString(),7);
                  }
                  catch (OutputConduitException ignored)
                  {
                     eventOccurred(
                        Tree.this
                        ,new StringBuffer(_labels.getString("ErrorDeletingFolder")).append(": ").append(folderName).toString()
                        ,5);
                  }
               }
               catch (MethodException me)
               {
                   // the folder name could not be read; nothing is deleted
               }
            }
         });
      }
   }

   /**
    * Cuts the current folder.
    */
   protected void onCut()
   {
      // The selection is captured now, so later selection changes do not affect the queued
      // operation.
      final String folderName = _selection;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               Tree.this.cut(folderName);
            }
            catch (OutputConduitException ignored)
            {
               eventOccurred(Tree.this,_labels.getString("ErrorCuttingFolder"),5);
            }
         }
      });
   }

   /**
    * Copies the current folder.
    */
   protected void onCopy()
   {
      final String folderName = _selection;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               Tree.this.copy(folderName);
            }
            catch (MethodException ignored)
            {
               eventOccurred(Tree.this,_labels.getString("ErrorCopyingFolder"),5);
            }
         }
      });
   }

   /**
    * Pastes the current folder into the tree under the folder currently selected.
    */
   protected void onPaste()
   {
      final String folderName = _selection;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               Tree.this.paste(folderName);
            }
            catch (Exception ignored)
            {
                eventOccurred(Tree.this,_labels.getString("ErrorPastingFolder"),5);
            }
         }
      });
   }

   /**
    * Refreshes the current folder.
    */
   protected void onRefreshFolder()
   {
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               final String folderName = _conduit.callMethod(_selection,"getName").stringValue();
               try
               {
                  eventOccurred(Tree.this, MessageFormat.format(_labels.getString("RefreshingX"), folderName), 7);
                  _conduit.callMethod(_selection,"refresh");
                  eventOccurred(Tree.this, MessageFormat.format(_labels.getString("FinishedRefreshingX"), folderName), 7);
               }
               catch (MethodException e)
               {
                      eventOccurred(Tree.this,MessageFormat.format(_labels.getString("ErrorRefreshingX"),folderName),5);
               }
            }
            catch (MethodException me)
            {
               // If the folder name cannot be read, the tree is disabled.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     Tree.this.setEnabled(false);
                  }
               });
            }
         }
      });
   }

   /**
    * Collects the expanded paths at and below a node.
    */
   private void getExpandedPaths(DefaultMutableTreeNode node,LinkedList expandedPaths)
   {
      TreePath treePath = new TreePath(node.getPath());
      // Recursion stops at collapsed nodes, since their descendants cannot be visible as expanded.
      if (isExpanded(treePath))
      {
         expandedPaths.add(treePath);
         for (Enumeration i = node.children();i.hasMoreElements();)
            getExpandedPaths((DefaultMutableTreeNode)i.nextElement(),expandedPaths);
      }
   }

   /**
    * Gets all the data associated with a folder.
    *
    * @param folderName The name of the folder to get data about (recursively).
    * @return an element corresponding to this folder and all of it's
    * subfolders (recursively).
    * @throws MethodException
    */
   private Element getFolderData(String folderName)
      throws MethodException
   {
      Element folder = new MapElem();
      folder.addChild("foldername",_conduit.callMethod(folderName,"getName"));
      folder.addChild("filter",_conduit.callMethod(folderName,"getFilter"));
      ListElem subfolders = new ListElem();

      for (ElementIterator ei = _conduit.callMethod(folderName,"getFolders").iterator();ei.hasNext();)
         subfolders.add(getFolderData(ei.next().stringValue()));

      folder.addChild("subfolders",subfolders);
      return folder;
   }

   /**
    * Sets all the data for a folder.
    *
    * @param folderName The name of the folder that we are adding data about (recursively).
    * @param folderData  The data from which the folders and subfolders are created.
    * @param topLevel Set for the folder being pasted, whose name must be unique among its siblings.
    * @throws MethodException
    */
   private void setFolderData(final String folderName, Element folderData,boolean topLevel)
      throws MethodException, AddObserverException
   {
      String name = folderData.getChild("foldername").stringValue();
      // the top level name must be unique
      if (topLevel)
      {
         // The names are compared by display name, so this needs one getName call for each
         // existing sibling.
         LinkedList siblings = new LinkedList();
         for (ElementIterator ei = _conduit.callMethod(folderName,"getFolders").iterator();ei.hasNext();)
            siblings.add(_conduit.callMethod(ei.next().stringValue(),"getName").stringValue());
         if (siblings.contains(name))
         {
            // A paste back into the folder the data was copied from gets the "CopyOfX" label
            // applied before numbering. Pasting anywhere else keeps the original name and only
            // appends a number.
            if (folderName.equals(folderData.getChild("originalparent").stringValue()))
               name = MessageFormat.format(_labels.getString("CopyOfX"),name);
            String toAppend = name;
            int i = 2;
            // The numbering starts at 2. For example, if "A" and "A (2)" both already exist, the
            // loop settles on "A (3)".
            while (siblings.contains(name))
            {
               name = new StringBuffer().append(toAppend).append(" (").append(i).append(")").toString();
               i++;
            }
         }
      }
      final Object lock = new Object();
      String parent;
      synchronized (lock)
      {
         _conduit.addObserver(folderName,"newFolder",new EventListener()
         {
            public void event(String caller,String method,Element parms)
            {
               // this is done so that setFolderData never blocks the conduit.
               _conduit.post(new Runnable()
               {
                  public void run()
                  {
                     synchronized (lock)
                     {
                        // This runs in a separate task posted to the conduit, so the event
                        // callback itself never blocks. It can only take the lock once
                        // setFolderData is inside wait().
                        lock.notifyAll();
                     }
                  }
               });
               // The observer removes itself after the first newFolder event, so each addFolder
               // call registers and consumes exactly one observer.
               _conduit.removeObserver(folderName,"newFolder",this,new RemoveObserverAdapter());
            }
         });
         // The returned identifier, not the display name, becomes the parent for the recursive
         // subfolder calls and the selection after a top-level paste.
         parent = _conduit.callMethod(folderName,"addFolder",new ListElem().add(name).add(folderData.getChild("filter"))).stringValue();
         // wait for the newFolder event of the parent folder
         try{lock.wait();}catch(InterruptedException ignored){}
      }
      String selection = parent;
      for (ElementIterator ei = folderData.getChild("subfolders").iterator();ei.hasNext();)
         setFolderData(parent,ei.next(),false);
      if (topLevel)
      {
         updateSelection(selection);
         _timer.restart();
      }
   }

   /**
    * Deletes a folder.
    * @param folderName - the name of the folder
    * @exception OutputConduitException
    */
   protected void deleteFolder(String folderName)
      throws OutputConduitException
   {
      // The parent removes the child by its name, not by its identifier, so the name is read
      // first.
      _conduit.callMethod(_conduit.callMethod(folderName,"getParentFolder").stringValue(),"removeFolder",
                                  new ListElem().add(_conduit.callMethod(folderName,"getName").stringValue()));
      // Update the schedules that refer to folders.
      new ScheduleUpdater(_conduit,this).updateSchedule("Folder");
   }

   /**
    * Moves or copies the currently selected folder to some other location.
    */
   protected void dragSelectedFolder(final boolean copy,final RootNode targetFolder)
   {
      final String sourceFolder = _selection;
      final String targetFolderName = targetFolder.getName();
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
               // The previous clipboard contents are saved before copy/cut overwrites them and are
               // put back after the paste. If any step throws, the restore is skipped and the
               // dragged folder data stays on the clipboard.
               Transferable oldContents = clipboard.getContents(Tree.this);
               if (copy)
                  Tree.this.copy(sourceFolder);
               else
                  Tree.this.cut(sourceFolder);
               Tree.this.paste(targetFolderName);
               // restore original clip board contents
               clipboard.setContents(oldContents,Tree.this);
            }
            catch (Exception ignored)
            {
               eventOccurred(Tree.this,_labels.getString(copy ? "ErrorCopyingFolder" : "ErrorMovingFolder"),5);
            }
         }
      });
   }

   /**
    * Creates the popmenu for the folder.
    */
   protected JPopupMenu getPopupMenu(final TreePath path)
   {
      // The base menu for the current selection; folder actions are inserted at the top.
      JPopupMenu popupMenu = PopupMenuManager.getPopupMenu(_selection);

      // Folder actions are offered only for a single selection whose identifier starts with
      // "rootFolder".
      boolean flat = (_selection.indexOf(";") == -1);
      // item to enable or not enable
      JMenuItem item;
      // index into the pop-up menu, increment when a new item is added
      int i = 0;

      if (_foldersEditable && flat && _selection.startsWith("rootFolder") )
      {
         // Separate the folder actions from the items already in the menu
         if (popupMenu.getSubElements().length > 1)
             popupMenu.add(new JPopupMenu.Separator(),0);

         if (_editFromMenu)
         {
            item = new JMenuItem(_labels.getString("New"));
            item.addActionListener(
                     new ActionListener()
                     {
                        public void actionPerformed(ActionEvent e)
                        {
                           onEditFolder(true);
                        }
                     }
            );
            popupMenu.add(item,i++);
         }

         boolean pasteEnabled = false;
         try
         {
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            pasteEnabled = contents != null &&
                           contents.isDataFlavorSupported(_objectFlavor) &&
                           ((Element)contents.getTransferData(_objectFlavor)).hasChild("foldername");
         }
         catch (Exception ignored)
         {
            // ignored because pasteEnabled already set to false
         }

         // The root folder gets only Rename and Paste. Cut, Copy, Delete and Refresh appear only
         // for the other folders.
         if (_selection.equals(_rootFolder))
         {
            if (_editFromMenu)
            {
               popupMenu.add(new JPopupMenu.Separator(),i++);
               item = new JMenuItem(_labels.getString("Rename"));
               item.addActionListener(
                  new ActionListener()
                  {
                     public void actionPerformed(ActionEvent e)
                     {
                        startEditingAtPath(path);
                     }
                  }
               );
               popupMenu.add(item,i++);

               popupMenu.add(new JPopupMenu.Separator(),i++);
            }

            item = new JMenuItem(_labels.getString("Paste"));
            item.setEnabled(pasteEnabled);
            item.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     onPaste();
                  }
               }
            );
            popupMenu.add(item,i++);
         }
         else
         {
            if (_editFromMenu)
            {
               item = new JMenuItem(_labels.getString("Edit"));
               item.addActionListener(
                  new ActionListener()
                  {
                     public void actionPerformed(ActionEvent e)
                     {
                        Tree.this.onEditFolder(false);
                     }
                  }
               );
               popupMenu.add(item,i++);
               popupMenu.add(new JPopupMenu.Separator(),i++);
            }

            JMenuItem cutItem = new JMenuItem(_labels.getString("Cut"));
            cutItem.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     Tree.this.onCut();
                  }
               }
            );
            popupMenu.add(cutItem,i++);

            item = new JMenuItem(_labels.getString("Copy"));
            item.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     Tree.this.onCopy();
                  }
               }
            );
            popupMenu.add(item,i++);

            item = new JMenuItem(_labels.getString("Paste"));
            item.setEnabled(pasteEnabled);
            item.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     Tree.this.onPaste();
                  }
               }
            );
            popupMenu.add(item,i++);

            popupMenu.add(new JPopupMenu.Separator(),i++);
            if (_editFromMenu)
            {
               item = new JMenuItem(_labels.getString("Rename"));
               item.addActionListener(
                  new ActionListener()
                  {
                     public void actionPerformed(ActionEvent e)
                     {
                        startEditingAtPath(path);
                     }
                  }
               );
               popupMenu.add(item,i++);
            }

            item = new JMenuItem(_labels.getString("Refresh"));
            item.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     Tree.this.onRefreshFolder();
                  }
               }
            );
            popupMenu.add(item,i++);

            if (_editFromMenu)
            {
               popupMenu.add(new JPopupMenu.Separator(),i++);
               item = new JMenuItem(_labels.getString("Delete"));
               item.addActionListener(
                  new ActionListener()
                  {
                     public void actionPerformed(ActionEvent e)
                     {
                        Tree.this.onDeleteFolder();
                     }
                  }
               );
               popupMenu.add(item,i++);
            }
         }
      }
   return popupMenu;
   }

   // public methods
   public Tree(OutputConduit conduit,Hashtable params)
   {
      _selection = "";
      _params = params;
      // Editing is on by default. It is off only if the EditFromMenu entry is Boolean false; any
      // other value type would make this cast throw.
      _editFromMenu = !_params.containsKey("EditFromMenu") || ((Boolean)_params.get("EditFromMenu")).booleanValue();
      // With in-place editing on, all conduit calls go through TreeConduitAdapter, which provides
      // the addNewFolder/removeNewFolder methods used by onEditFolder.
      _conduit = _editFromMenu ? (OutputConduit)new TreeConduitAdapter(conduit) : conduit;
      getAccessibleContext().setAccessibleName("Tree");
      // asksAllowsChildren is true, so nodes are drawn as leaves according to their allowsChildren
      // flag, not according to whether they currently have children.
      setModel(new DefaultTreeModel(_root,true));
      // The placeholder "Root" node is hidden, so the folder nodes inserted under it appear as
      // top-level entries.
      setRootVisible(false);

      //if you specify Selection in params as "Single" then it will not allow multiple selection.
      getSelectionModel().setSelectionMode(_params.containsKey("Selection") && _params.get("Selection").equals("Single") ? TreeSelectionModel.SINGLE_TREE_SELECTION : TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      setShowsRootHandles(true);
      setCellRenderer(new DefaultTreeCellRenderer()
      {
         boolean _strikethrough;
         public Component getTreeCellRendererComponent(
            JTree tree
            , Object value
            , boolean selected
            , boolean expanded
            , boolean leaf
            , int row
            , boolean hasFocus
         )
         {
            Component cmp = super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
            if (value instanceof DeviceNode)
            {
               // A device that lacks the capability is drawn struck through. Bold marks devices
               // that pass the filter.
               _strikethrough = !((DeviceNode)value).isCapable();
               ((JComponent)cmp).setFont(((DeviceNode)value).passesFilter() ? BOLD_FONT : NORMAL_FONT);
            }
            else if (value instanceof RootNode)
            {
               _strikethrough = false;
               ((JComponent)cmp).setFont(((Node)value).isAccessible() ? NORMAL_FONT : ITALIC_FONT);
            }
	        ((JComponent)cmp).setBorder(
               value == _targetNode && _acceptDrop ? BorderFactory.createLineBorder(Color.black) : null
            );

            if (value instanceof Node)
		    {
               ((JLabel)cmp).setIcon(((Node) value).getIcon(expanded));
            }
            return cmp;
         }

         public void paint(Graphics g)
         {
            super.paint(g);
            if (_strikethrough)
            {
               Dimension size = getPreferredSize();
               // The line runs at half the preferred height across the label's preferred width.
               g.drawLine(0,size.height / 2,size.width,size.height / 2);
            }
         }
      });
      // handles right click selection, the context menu and dragging folders
      MouseInputAdapter mouseAdapter = new MouseInputAdapter()
      {
         Point _anchor = null;

         public void mouseDragged(MouseEvent e)
         {
            // The pointer has to move more than 4 pixels on either axis from the press point
            // before a drag starts, so a slightly shaky click does not begin a drag.
            if (!_dragging && _anchor != null &&
                (Math.abs(e.getX() - _anchor.x) > 4 || Math.abs(e.getY() - _anchor.y) > 4))
            {
               _dragging = true;
               TreePath path = Tree.this.getSelectionPath();
               // Relies on the dragged folder being at least two levels deep, with a RootNode as
               // its parent. mousePressed only arms a drag for a single selection that is not the
               // root folder.
               _parentNode = (RootNode)path.getPathComponent(path.getPathCount() - 2);
            }

            if (_dragging)
            {
               int row = Tree.this.getRowForLocation(e.getX(),e.getY());
               Node node = row != -1 ? (Node)Tree.this.getPathForRow(row).getLastPathComponent() : null;

               // if the current target node was dropped reset it
               if (_targetNode != null && _targetNode != node)
               {
                  RootNode previousTarget = _targetNode;
                  _targetNode = null;
                  // reset the border
                  ((DefaultTreeModel)Tree.this.getModel()).nodeChanged(previousTarget);
               }

               if (node != null && node instanceof RootNode)
               {
                  _targetNode = (RootNode)node;

                  // Holding Ctrl always allows the drop, because a copy is allowed anywhere. A
                  // move is refused onto the current parent, and onto any folder whose name starts
                  // with the selected folder's name; that prefix check is what keeps a folder from
                  // being moved into its own subtree.
                  _acceptDrop = e.isControlDown() || (node != _parentNode && !node.getName().startsWith(_selection));
                  // set the border
                  ((DefaultTreeModel)Tree.this.getModel()).nodeChanged(_targetNode);
                  Tree.this.setCursor(
                     _acceptDrop ? e.isControlDown() ? COPY_CURSOR : MOVE_CURSOR : NODROP_CURSOR
                  );
               }
               else if (_targetNode == null)
               {
                  // we must be over the pseudo-root node
                  Tree.this.setCursor(NODROP_CURSOR);
               }
            }
         }

         public void mousePressed(MouseEvent e)
         {
            // A right click updates the selection here; the popup menu
            // is shown when the button is released.
            if (SwingUtilities.isRightMouseButton(e) && isEnabled())
            {
               requestFocus();
               final TreePath path = getPathForLocation(e.getX(),e.getY());
               // if a path was clicked on, deal with it
               if (path != null)
               {
                  if (e.isControlDown())
                  {
                     if (Tree.this.isPathSelected(path))
                        Tree.this.removeSelectionPath(path);
                     else
                        Tree.this.addSelectionPath(path);
                     Tree.this.setAnchorSelectionPath(path);
                     Tree.this.setLeadSelectionPath(path);
                  }
                  else if (e.isShiftDown())
                  {
                     TreePath anchorPath = Tree.this.getAnchorSelectionPath();
                     // The anchor's row is -1 when it is hidden or missing, and the click then
                     // selects only the path.
                     int anchorIndex = anchorPath == null ? -1 : Tree.this.getRowForPath(anchorPath);
                     // if there was no initial anchor just select the clicked path
                     if (anchorIndex == -1)
                     {
                        Tree.this.setSelectionPath(path);
                     }
                     else
                     {
                        // select the path range, since setSelectionPath sets the anchor path...
                        // order the paths correctly
                        int pathIndex = Tree.this.getRowForPath(path);
                        TreePath tmp = anchorPath;
                        // setSelectionInterval wants ascending rows, and it resets the anchor, so
                        // the anchor is saved and restored.
                        if (pathIndex < anchorIndex)
                           Tree.this.setSelectionInterval(pathIndex,anchorIndex);
                        else
                           Tree.this.setSelectionInterval(anchorIndex,pathIndex);
                        // and finally set the anchor and lead paths appropriately
                        Tree.this.setAnchorSelectionPath(tmp);
                        Tree.this.setLeadSelectionPath(path);
                     }
                  }
                  else
                  {
                     Tree.this.setSelectionPath(path);
                     if (e.getClickCount() == Tree.this.getToggleClickCount())
                     {
                        if (!Tree.this.isExpanded(path))
                           Tree.this.expandPath(path);
                        else
                           Tree.this.collapsePath(path);
                     }
                  }
               }
            }
            // A drag is only armed when folders are editable, exactly one item is selected, that
            // item is not the root folder, and it is the row that was pressed. Any other press
            // leaves _anchor null, so no drag can start.
            if (_foldersEditable && _selection.length() > 0 && _selection.indexOf(';') == -1 && !_selection.equals(_rootFolder) && getSelectionPath().equals(getPathForLocation(e.getX(),e.getY())))
               _anchor = e.getPoint();
         }

         public void mouseReleased(MouseEvent e)
         {
            _anchor = null;

            if (_dragging)
            {
               _dragging = false;
               Tree.this.setCursor(Cursor.getDefaultCursor());
               // if any node was the target at the time the mouse was released we have to doing some more processing...
               if (_targetNode != null)
               {
                  RootNode node = _targetNode;
                  // reset current target
                  _targetNode = null;
                  // reset the border on this node
                  ((DefaultTreeModel)Tree.this.getModel()).nodeChanged(node);

                  if (_acceptDrop)
                  {
                     // A drop made with the popup trigger asks copy or move, and Cancel has no
                     // listener. Otherwise the drop is a move, or a copy when Ctrl is held.
                     if (e.isPopupTrigger())
                     {
                        JPopupMenu menu = new JPopupMenu();
                        JMenuItem item = new JMenuItem(_labels.getString("CopyHere"));
                        item.addActionListener(
                           new ActionListener()
                           {
                              public void actionPerformed(ActionEvent e)
                              {
                                 Tree.this.dragSelectedFolder(true,node);
                              }
                           }
                        );
                        menu.add(item);
                        item = new JMenuItem(_labels.getString("MoveHere"));
                        item.addActionListener(
                           new ActionListener()
                           {
                              public void actionPerformed(ActionEvent e)
                              {
                                 Tree.this.dragSelectedFolder(false,node);
                              }
                           }
                        );
                        // Moving is disabled here by the same rule that decides whether a move is
                        // allowed in mouseDragged. Copying stays available.
                        item.setEnabled(node != _parentNode && !node.getName().startsWith(_selection));
                        menu.add(item);
                        menu.addSeparator();
                        menu.add(new JMenuItem(_labels.getString("Cancel")));
                        menu.show(Tree.this,e.getX(),e.getY());
                     }
                     else
                     {
                        // move by default, copy if control key was under button when mouse was released
                        Tree.this.dragSelectedFolder(e.isControlDown(),node);
                     }
                  }
               }
            }
            else if (SwingUtilities.isRightMouseButton(e) && isEnabled() && e.getClickCount() == 1)
            {
               final TreePath path = getPathForLocation(e.getX(),e.getY());
               if (!(path == null) && !(path.getLastPathComponent() instanceof DeviceExpansionNode))
               {
                  String clickedLocation = ((Node)path.getLastPathComponent()).getName();

                  // _selection is a semicolon-delimited string containing the current selection paths
                  if (_selection.indexOf(clickedLocation) != -1)
                  {
                    //prepare and show the Popup menu
                    contextMenu = getPopupMenu(path);
                    // An empty menu is not shown.
                    if (contextMenu.getComponentCount() > 0)
                       contextMenu.show(Tree.this,e.getX(),e.getY());
                  }
               }
            }
         }
      };
      addMouseListener(mouseAdapter);
      addMouseMotionListener(mouseAdapter);

      final Action arrowKeyAction = new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            TreePath path = getSelectionPath();
            if (!(path == null) && !(path.getLastPathComponent() instanceof DeviceExpansionNode))
            {
                String clickedLocation = ((Node)path.getLastPathComponent()).getName();
                // _selection is a semicolon-delimited string containing the current selection paths
                if (_selection.indexOf(clickedLocation) != -1)
                {
                    //prepare and show the Popup menu
                    contextMenu = getPopupMenu(path);
                    if (contextMenu.getComponentCount() > 0)
                       contextMenu.show(Tree.this,getWidth()/2,getHeight()/2);
                }
            }
         }
      };
      // Shift+F10 opens the same menu from the keyboard, centred on the tree.
      getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_F10,InputEvent.SHIFT_MASK)
         , "contextMenu"
      );
      getActionMap().put("contextMenu", arrowKeyAction);
      addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent e)
         {
            // Pressing and releasing a key are handled the same way, so the cursor follows Ctrl in
            // both directions.
            keyReleased(e);
         }

         public void keyReleased(KeyEvent e)
         {
            if (_dragging && _targetNode != null)
            {
               // Re-evaluates whether the drop is accepted when Ctrl changes mid-drag, so the
               // border and cursor switch between copy and move without any mouse movement.
               boolean newValue = e.isControlDown() ||
                  (_targetNode != _parentNode && !_targetNode.getName().startsWith(_selection));
               if (_acceptDrop != newValue)
               {
                  _acceptDrop = newValue;
                  ((DefaultTreeModel)Tree.this.getModel()).nodeChanged(_targetNode);
               }
               Tree.this.setCursor(
                  _acceptDrop ? e.isControlDown() ? COPY_CURSOR : MOVE_CURSOR : NODROP_CURSOR
               );
            }
         }
      });

      if (_editFromMenu)
      {
         setEditable(true);
         // set the appropriate editor for root/non-root nodes
         setCellEditor(new DefaultTreeCellEditor(this,(DefaultTreeCellRenderer)getCellRenderer())
         {
             public Component getTreeCellEditorComponent(
                 JTree tree
                 , Object value
                 , boolean isSelected
                 , boolean expanded
                 , boolean leaf
                 , int row
             )
             {
                 // set up the editor
                 if (value != null)
                 {
                     final boolean isFolder = value instanceof RootNode;
                     // Passing null makes the base editor start empty. The text is set below,
                     // after the filtering document is in place, so a folder's display name is
                     // loaded rather than its identifier.
                     Component cmp = super.getTreeCellEditorComponent(tree,null,isSelected,expanded,leaf,row);
                     final JTextField field = (JTextField)editingComponent;
                     String text = isFolder ? ((RootNode)value).getDisplayName() : value.toString();
                     // folder names may not contain backslashes
                     field.setDocument(new PlainDocument()
                     {
                         public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
                         {
                            // Any inserted text that contains a backslash is dropped whole,
                            // including pasted text. Device names accept backslashes.
                            if (!isFolder || str.indexOf('\\') == -1)
                                super.insertString(offset, str, attributes);
                         }

                     });
                     field.setText(text);
                     return cmp;
                 }
                 return super.getTreeCellEditorComponent(tree,value,isSelected,expanded,leaf,row);
             }
         });
         // ensures that we get the editing stopped messages
         getCellEditor().addCellEditorListener(this);
      }

      addTreeSelectionListener(this);
      // An explicit BroadcastDelay wins. Otherwise single-selection mode broadcasts immediately (0
      // ms), and multi-selection mode waits BROADCAST_DELAY.
      final int delay =
         _params.containsKey("BroadcastDelay")
         ? ((Integer)_params.get("BroadcastDelay")).intValue()
         : _params.containsKey("Selection") && _params.get("Selection").equals("Single")
            ? 0
            : BROADCAST_DELAY
      ;
      _timer = new Timer(delay,new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // a folder that is still being created is broadcast as an empty selection
            eventOccurred(
               Tree.this
               ,_selection.startsWith("NewFolder") ? "" : _selection
               , 0
            );
         }
      });
      // One-shot: a broadcast happens only after a restart.
      _timer.setRepeats(false);
      addTreeExpansionListener(new TreeExpansionListener()
      {
         public void treeExpanded(TreeExpansionEvent tee)
         {
            this.treeCollapsed(tee);
         }

         public void treeCollapsed(TreeExpansionEvent tee)
         {
            // Expanding or collapsing pushes back a pending broadcast but never starts one.
            if (_timer.isRunning())
               _timer.restart();
         }
      });
   }

   /**
    * Creates an instance.
    *
    * @param conduit an OutputConduit from which all data for this proxy
    * is obtained.
    */
   public Tree(OutputConduit conduit)
   {
      // Without options, every parameter takes its default.
      this(conduit, new Hashtable(1));
   }
}
