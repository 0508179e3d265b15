package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The TargetSelectionPanel class contains a tab panel of subpanels for 
 * locating targeted printers.
 */
public class TargetSelectionPanel extends MVPanel
                                  implements ChangeListener {

   /** The sub-panels tab panel. */
   JTabbedPane   _tabbedPane = new JTabbedPane(JTabbedPane.TOP);

   /** The parameters to pass to the sub-panels' constructors. */
   Hashtable     _params;

   /** The persistent data object for the client. */
   String        _persistentData;

   /** Handle on the currently committed FindByType target. */
   String        _findByTypeTarget = "NoFolder";

   /** Handle on the currently committed FindFolders target. */
   String        _findFoldersTarget = "NoFolder";

   /**
    * Initializes class instance variables.
    *
    * @param conduit connection to the server
    *  
    * @param params holds name=value constructor parameters
    */
   public TargetSelectionPanel(OutputConduit conduit, Hashtable params) {
      // The conduit is handed to the base panel before anything else, since the body below reads
      // _conduit and _labels.
      super(conduit);
      
      // Each sub-panel gets its own clone of this table, so later merges in refresh reach them
      // only through their own refresh calls.
      _params = params;
      setLayout(new BorderLayout());

      // create the "QuickFind" panel
      MVEventSource quickFindPanel =
                              _conduit.requestVisualProxy(
                                           "clientui.device.find.FindDevicesByType",
                                           _params.clone()
                                           );
      // Events 0, 1 and 13 go both ways: the sub-panel reports them here and this panel relays
      // them back, keeping the two tabs and this panel in step.
      quickFindPanel.registerForEvent(0, this);
      quickFindPanel.registerForEvent(1, this);
      quickFindPanel.registerForEvent(13, this);
      
      registerForEvent(0, quickFindPanel);
      registerForEvent(1, quickFindPanel);
      registerForEvent(13, quickFindPanel);
      
      // Events 4 through 8 and 11 and 12 flow one way only, from the sub-panel up to this panel.
      for (int x = 4; x <= 8; x++)
            quickFindPanel.registerForEvent(x, this);

      quickFindPanel.registerForEvent(11, this);
      quickFindPanel.registerForEvent(12, this);

      // A missing icon is not fatal; the tab is still added with a null icon and only the label
      // shown.
      ImageIcon searchBinocularsIcon = null;
      try {
         searchBinocularsIcon = new ImageIcon(ImageLoader.getImage("/graphics/quickfind.gif"));
      }
      catch (IOException e1) {
         System.err.println("Error loading quick find icon: " + e1.getMessage());
      }
      
      // QuickFind is added first, so it sits at index 0; the Ctrl-F action, eventOccurred and
      // stateChanged all rely on that order.
      _tabbedPane.addTab(_labels.getString("QuickFind"), searchBinocularsIcon, (JComponent)quickFindPanel);

      // create the folders panel
      MVEventSource foldersPanel = _conduit.requestVisualProxy(
                                             "clientui.device.find.FindFolders",
                                             _params.clone()
                                             );
      // Same wiring as the QuickFind panel, so both tabs send and receive the same event IDs.
      foldersPanel.registerForEvent(0, this);
      foldersPanel.registerForEvent(1, this);
      foldersPanel.registerForEvent(13, this);

      registerForEvent(0, foldersPanel);
      registerForEvent(1, foldersPanel);
      registerForEvent(13, foldersPanel);
      
      for (int x = 4; x <= 8; x++)
            foldersPanel.registerForEvent(x, this);

      foldersPanel.registerForEvent(11, this);
      foldersPanel.registerForEvent(12, this);

      ImageIcon foldersIcon = null;
      try {
         foldersIcon = new ImageIcon(ImageLoader.getImage("/graphics/folders.gif"));
      }
      catch (IOException e2) {
         System.err.println("Error loading folders icon: " + e2.getMessage());
      }
      
      // Folders becomes index 1, matching case 1 in eventOccurred and stateChanged.
      _tabbedPane.addTab(_labels.getString("Folders"), foldersIcon, (JComponent)foldersPanel);
      
      // associate a name with the tabbedPane
      _tabbedPane.getAccessibleContext().setAccessibleName("TargetSelectionTabbedPane");
      
      // Set up the find key accelerator (Ctrl-F)
      _tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
         KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_MASK),
         "findKey");
         
      // Ctrl-F works from anywhere in the focused window and always jumps to the QuickFind tab at
      // index 0.
      ActionMap actionMap = _tabbedPane.getActionMap();
      actionMap.put("findKey", new AbstractAction() {
         public void actionPerformed(ActionEvent evt) {
            _tabbedPane.setSelectedIndex(0);
         }
      });
      
      // add it to the panel
      add(_tabbedPane, BorderLayout.CENTER);
      
   }


   /** 
    * Creates the panel with an empty parameter list.
    * @param conduit connection to the server
    */
   public TargetSelectionPanel(OutputConduit conduit) { 
      // A one-slot empty table keeps _params non-null, so the clone calls and refresh merges still
      // work.
      this(conduit, new Hashtable(1)); 
   }


   /**
    * Handle notification of an async event by forwarding the event to any 
    * registered listeners.
    *
    * @param o reference to the object associated with the event
    * 
    * @param d object data associated with the event
    *  
    * @param event ID of the event that occurred
    *
    * @return true if the event should be processed further, false otherwise
    * @see com.dranotia.clientui.MVEventSource#registerForEvent
    */
   public boolean eventOccurred(final Object o,
                                final Object d,
                                final int event
                               ){

      // handle super events
      if(!super.eventOccurred(o, d, event))
         return false;

      // get the target handle
      String handle = (String)d;
      
      // if it was a page we selected as a target, remember it for the
      // next time the panel is selected
      if(o != this
      && (event == 1
         ||event == 0)
      && (handle.startsWith("rootFolder") || handle.equals("NoFolder"))) {

         // store the target for the page it came from

         switch(_tabbedPane.getSelectedIndex()) {
            // Only handles starting with "rootFolder" or equal to "NoFolder" reach here, and only
            // when they come from a sub-panel, not from this panel's own replay.
            case(0): // find

               // The handle is stored under whichever tab is showing when the event arrives, not
               // the tab that sent it.
               _findByTypeTarget = handle;
               break;

            case(1): // folders

               _findFoldersTarget = handle;
               break;
            // Any other index leaves both stored targets unchanged.
            default:
         }
      }
      
      // Events that pass the base check always continue, whether or not a target was stored.
      return true;
   }


   /**
    * Initializes the client
    */
   public void initialize() {
      
      // If GetPersistentData fails, _persistentData stays null; shutDown then catches the
      // resulting NullPointerException.
      try {
         // get persistent data token
         _persistentData = _conduit.callRule(
                                "GetPersistentData",
                                new ListElem().add("user")
                                ).stringValue();

         // get saved tab index from persistent data store
         int index = 0;   // default to first tab

         // A missing saved index shows up as a MethodException and leaves the default of tab 0.
         try {
            index = ((IntegerElem)_conduit.callMethod(
                                        _persistentData,
                                        "getData",
                                        new ListElem()
                                           .add("MarkVision")
                                           .add("TargetSelectionPanel"))
                                  ).intValue();
         }
         catch (MethodException e) {
            // suppress method exceptions
         }

         // The listener is added only after the saved tab is selected, so restoring the tab does
         // not fire stateChanged and replay a stale target.
         final int finalSelectedIndex = index;
         SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  _tabbedPane.setSelectedIndex(finalSelectedIndex);
                  _tabbedPane.addChangeListener(TargetSelectionPanel.this);
               }
         });
      }
      catch (RuleException e1) {
         // something is wrong with the rules component
         // disable the panel
         SwingUtilities.invokeLater(new Runnable() {
               // A failed rules lookup disables the whole panel and both tabs through the
               // overridden setEnabled.
               public void run() {
                  setEnabled(false);
               }
         });
      }
   }


   /**
    * Refresh the contents of the panel due to a location change.
    *
    * @param obj content to refresh
    */
   public void refresh(Object obj) {

      /*
       * Merge the new parameters into the current list.
       */

      Hashtable params = (Hashtable)obj;

      // Incoming keys overwrite matching keys in _params; keys not in the new table keep their old
      // values.
      for (Enumeration e = params.keys(); e.hasMoreElements();) {
         String key = (String)e.nextElement();
         _params.put(key, params.get(key));
      }

      // refresh each of the sub panels with the new parameters

      for (int x = 0; x < _tabbedPane.getTabCount(); x++) {

         // get the current sub panel
         Component subPanel = _tabbedPane.getComponentAt(x);

         // is the sub panel a VisualProxy?
         if (subPanel instanceof VisualProxy) {

            // this is a base rule sub panel
            ((VisualProxy)subPanel).refresh(params);
         }
      }
   }


   /**
    * Propagate the enable state to the tabbed panels.
    *
    * @param status new enable status
    */
   public void setEnabled(boolean status) {

      // Disabling only the outer panel would leave the tabs and sub-panels usable, so the state is
      // passed down to each.
      super.setEnabled(status);

      // propagate the enabled status to the tab panel

      _tabbedPane.setEnabled(status);

      // and the tab panels
      for (int x = 0; x < _tabbedPane.getTabCount(); x++)

         _tabbedPane.getComponentAt(x).setEnabled(status);
   }


   /**
    * Shut down the objects in the ClientInspector layer.
    */
   public void shutDown() {

      // The selected index saved here is what initialize reads back on the next start.
      super.shutDown();

      // save the tab index in the persistent data store

      try {
         // MethodAdapter handles the reply, so shutdown continues without waiting on the store.
         _conduit.callMethod(
                _persistentData,
                "putData",
                new ListElem()
                   .add("MarkVision")
                   .add("TargetSelectionPanel")
                   .add(new IntegerElem(_tabbedPane.getSelectedIndex())),
                new MethodAdapter()
                );
      }
      catch (NullPointerException e) {
         // there was a problem getting the persistent data
      }

      // propagate the shutdown to the tab panels
      for (int x = 0; x < _tabbedPane.getTabCount(); x++) {

         // get the current sub panel
         Component subPanel = _tabbedPane.getComponentAt(x);

         // is the sub panel a VisualProxy?
         if (subPanel instanceof VisualProxy) {

            // propagate the shutdown
            ((VisualProxy)subPanel).shutDown();
         }
      }
   }


   /**
    * Activate the appropriate inspector when tab panel is changed.
    *
    * @param event the event to handle
    */
   public void stateChanged(final ChangeEvent event) {

      /*
       * Now restore the node list back to what it was on this
       * tab the last time we were looking at it.
       */
  
      switch (_tabbedPane.getSelectedIndex()) {

      // A fresh String is sent so the replay gets a separate object equal to the stored handle;
      // event 1 restores this tab's last target.
      case 0: {

         // QuickFind
         eventOccurred(this, new String(_findByTypeTarget), 1);
         break;
         }

      // The Folders tab replays its own last target the same way.
      case 1: {

         // Folders
         eventOccurred(this, new String(_findFoldersTarget), 1);
         break;
         }

      // Any added tab past index 1 restores nothing.
      default:
            break;
      }
   }
}
