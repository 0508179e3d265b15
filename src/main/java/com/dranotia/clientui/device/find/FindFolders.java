/*
 * Shows a folder tree above a find-results view in a vertical split pane and refreshes the results
 * with each folder picked in the tree. Type-0 tree events go straight to the results as a Folder
 * argument, while other tree events and results events pass through this panel's eventOccurred.
 * The divider position is restored from LocalSettings.FindFolders on the first suitable resize, or
 * set to the middle if nothing was saved, and written back in shutDown unless it sits near an
 * edge.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.IntegerElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class FindFolders extends MVPanel {
   VisualProxy _tree;
   VisualProxy _findResults;
   JSplitPane _split;

   public boolean eventOccurred(Object source, Object data, int type) {
      //send "NoFolder" if our results distributor has no selection(data.length=0)
      if (type == 1 && source == _findResults && !alreadyHandled(data,type) && ((String)
                                                  data).length() == 0) data = new String("NoFolder");
      return super.eventOccurred(source, data, type);
   }

   public void refresh(Object args) {
      _findResults.refresh(args);
   }

   /**
    * Enables or disables the split, tree and results view together.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      _split.setEnabled(enabled);
      ((JComponent)_tree).setEnabled(enabled);
      ((JComponent)_findResults).setEnabled(enabled);
   }


   public void shutDown() {
      super.shutDown();
      _tree.shutDown();
      _findResults.shutDown();

      //save the divider position only if it is not collapsed to either edge
      int split = _split.getDividerLocation();
      // For example with height 400 and zero insets, only positions from 11 to 389 are saved; a
      // divider within 10 pixels of either edge counts as collapsed.
      if (split > _split.getInsets().top+10 && split < _split.getHeight()-_split.getInsets().bottom-10) {
         MapElem elem = new MapElem();
         elem.addChild("splitlocation",new IntegerElem(split));
         // Current and previous divider locations go into one map so the constructor can restore
         // both.
         elem.addChild("lastsplitlocation",new IntegerElem(_split.getLastDividerLocation()));
         Hashtable sendData = new Hashtable(1);
         sendData.put("LocalSettings.FindFolders",elem);
         _conduit.setData(sendData,new SetDataAdapter());
      }
   }

   public FindFolders(OutputConduit conduit, Hashtable proxyArgs) {
      super(conduit);
      setLayout(new BorderLayout());

      // isValidateRoot returns false so revalidation passes beyond the split pane; validate resets
      // to preferred sizes when the top component (getLeftComponent in a vertical split) is below
      // its minimum height, skipping the check on the call after a reset.
      _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
         boolean _check = true;

         public boolean isValidateRoot() { return false; }

         public void validate() {
            if (_check) {
               JComponent comp = (JComponent)getLeftComponent();
               if (comp != null && comp.getMinimumSize().height > comp.getSize().height) {
                  resetToPreferredSizes();
                  _check = false;
               }
            } else _check = true;
            super.validate();
         }
      };

      _split.setOneTouchExpandable(true);
      _split.setDividerSize(8);

//create the tree without info
      Hashtable args = new Hashtable(3);
      // The tree starts with no device type, single selection and no broadcast delay.
      args.put("DeviceType","None");
      args.put("Selection","Single");
      args.put("BroadcastDelay",new Integer(0));
      _tree = _conduit.requestVisualProxy("clientui.folder.tree.Tree",args);
      MVEventSource tree = _tree;
      // Type-0 tree events bypass this panel and refresh the results directly with the event data
      // as the folder.
      tree.registerForEvent(0,new MVEventListener() {
         public boolean eventOccurred(Object source, final Object folder, int type) {
            Hashtable args = new Hashtable(1);
            args.put("Folder",folder);
            _findResults.refresh(args);
            return true;
         }
      });
      for (int x = 4; x <= 8; x++) _tree.registerForEvent(x,this);
      _tree.registerForEvent(11,this);
      _tree.registerForEvent(12,this);

      // The scroll pane is also not a validate root, so size changes inside the tree reach the
      // split pane's validate.
      _split.setTopComponent(new JScrollPane((JComponent)_tree) {
         public boolean isValidateRoot() { return false; }
      });

      ImageIcon icon = null;
      try {
         icon = new ImageIcon(ImageLoader.getImage("/graphics/foldercontents.gif"));
      } catch (IOException e) {
         System.err.println(new StringBuffer().append("Error loading folder contents icon: ").append(e.getMessage()).
                            toString());
      }
      proxyArgs.put("Title",new MVPLabel("FolderContents",icon,SwingConstants.LEFT));
      proxyArgs.put("Filtering",new Boolean(true));
      proxyArgs.put("Remove",new Boolean(true));
      _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults",proxyArgs);
      _findResults.registerForEvent(1,this);
      _findResults.registerForEvent(0,this);
      _findResults.registerForEvent(13,this);
      // This panel and the results view register with each other for event types 0, 1 and 13.
      registerForEvent(1,_findResults);
      registerForEvent(0,_findResults);
      registerForEvent(13,_findResults);
      _split.setBottomComponent((JComponent)_findResults);

      add(_split,BorderLayout.CENTER);

      try {
         MapElem data = (MapElem)_conduit.getData("LocalSettings.FindFolders");
         final int split = data.getChild("splitlocation").intValue();
         final int lastSplit = data.getChild("lastsplitlocation").intValue();
         // Restoring waits for a resize; the listener removes itself once the pane is tall enough,
         // e.g. a saved 250 needs a height above 260 with zero insets.
         _split.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
               //restore the saved divider once the pane is tall enough to hold it
               if (split < _split.getHeight()-_split.getInsets().bottom-10) {
                  _split.setDividerLocation(split);
                  _split.setLastDividerLocation(lastSplit);
                  _split.removeComponentListener(this);
               }
            }
         });
      } catch (GetDataException e) {
         _split.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
               // Without saved settings the divider goes to the middle on the first resize with
               // nonzero height, and that position also becomes the last location.
               if (_split.getHeight() > 0) {
                  _split.setDividerLocation(.5);
                  _split.setLastDividerLocation(_split.getDividerLocation());
                  _split.removeComponentListener(this);
               }
            }
         });
      }
   }
}
