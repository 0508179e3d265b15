/*
 * Builds a panel that lets the user pick a search kind from a combo box, shows the matching search
 * proxy above a find-results proxy in a vertical split pane, and relays events between them. The
 * constructor reads the search kinds from the core configuration, maps each display label to a
 * type string and requests one visual proxy per type; choosing an entry swaps that proxy into the
 * upper panel. Type-1 events from a search proxy are passed up and also turned into a results
 * refresh with the event data as the folder. The chosen type is read from persistent user data in
 * initialize and written back in shutDown.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FindDevicesByType extends MVPanel {
   /**
    * Handle of the user's persistent-data store, obtained from the GetPersistentData rule in
    * initialize; stays null if that rule throws.
    */
   String _persistentData;

   MVPComboBox _findType = new MVPComboBox();
   MVPLabel _findTypeLabel;
   JPanel _findPanel = new JPanel();

   /**
    * Maps each combo-box display label to the type string that keys _proxies, so the selected item
    * leads to the active proxy.
    */
   Hashtable _findTypes = new Hashtable(5);
   /**
    * Display label of the first configured search kind, selected at the end of the constructor.
    */
   String _defaultType = null;
   /**
    * Search proxies keyed by type string, one per configured kind; all are built up front and only
    * the selected one is placed in _findPanel.
    */
   Hashtable _proxies = new Hashtable(10);
   VisualProxy _findResults;
   /**
    * Makes onTypeSelection skip the proxy refresh for one selection, after which that method
    * clears it.
    */
   boolean _firstSelection = true;

   public boolean eventOccurred(Object source, Object data, int type) {
      // Only type-1 events from one of the search proxies are rerouted; contains checks the stored
      // proxies, not the type keys, and alreadyHandled keeps the same event from being processed
      // twice.
      if (type == 1 && _proxies.contains(source) && !alreadyHandled(data,type)) {
         // An empty folder string goes upward as "NoFolder", while the results view below still
         // gets the original, possibly empty, string.
         super.eventOccurred(source, (((String)data).length() > 0) ? data : new String("NoFolder"), type);
         Hashtable args = new Hashtable(1);
         args.put("Folder",data);
         // For example a proxy reporting folder "Lab" makes the results view refresh with
         // {Folder=Lab}.
         _findResults.refresh(args);
         return true;
      } else return super.eventOccurred(source,data,type);
   }

   public void initialize() {
      try {
         // If this rule throws, the outer catch disables the whole panel.
         _persistentData = _conduit.callRule("GetPersistentData",new ListElem().add("user")).stringValue();
         try {
            // Reads the saved type string under the MarkVision/FindDevicesByType keys; a
            // MethodException leaves the constructor's default selection in place.
            String type = _conduit.callMethod(_persistentData,"getData",
                                              new ListElem().add("MarkVision").add("FindDevicesByType")).
                                               stringValue();
            // The combo box holds labels, not types, so the labels are searched for the one whose
            // type equals the saved value.
            Enumeration enum_ = _findTypes.keys();
            while (enum_.hasMoreElements()) {
               String display = (String)enum_.nextElement();
               if (_findTypes.get(display).equals(type)) {
                  final String selected = display;
                  // Selection is deferred to the event thread, and _firstSelection is set again so
                  // the resulting onTypeSelection swaps the panel without refreshing the proxy.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        _firstSelection = true;
                        _findType.setSelectedItem(selected);
                        ((JComponent)_proxies.get(type)).setEnabled(isEnabled());
                     }
                  });
                  // Stops at the first matching label; if none matches, the default selection
                  // stays.
                  return; //found it, leave
               }
            }
         } catch (MethodException e) {} //no data, just leave type as default
      } catch (RuleException e) {  //no persistent data, interface is disabled
         // Disabling also runs on the event thread because it touches Swing components.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
      }
   }

   public void refresh(Object args) {
      _findResults.refresh(args);
   }

   /**
    * Passes the enabled state to the combo box, its label, the results view and every search
    * proxy, including those not currently shown.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      _findType.setEnabled(enabled);
      _findTypeLabel.setEnabled(enabled);
      ((JComponent)_findResults).setEnabled(enabled);
      Enumeration enum_ = _proxies.elements();
      while (enum_.hasMoreElements()) ((JComponent)enum_.nextElement()).setEnabled(enabled);
   }

   public void shutDown() {
      try {
         // Stores the type of the selected label under the same keys initialize reads, so the
         // choice returns next time.
         _conduit.callMethod(_persistentData,"putData",
                             new ListElem().add("MarkVision").add("FindDevicesByType").add(_findTypes.get(_findType.
                                                                                                 getSelectedItem())),
                             new MethodAdapter());
      } catch (NullPointerException e) {} //ignore, no persistent data

      // Each search proxy and the results view is shut down after the panel itself.
      super.shutDown();

      Enumeration enum_ = _proxies.elements();
      while (enum_.hasMoreElements()) ((VisualProxy)enum_.nextElement()).shutDown();
      _findResults.shutDown();
   }

   /**
    * Runs on every combo-box action: looks up the type for the selected label and replaces the
    * upper panel's content with that type's proxy.
    */
   protected void onTypeSelection() {
      String type = (String)_findTypes.get(_findType.getSelectedItem());
      final VisualProxy proxy = (VisualProxy)_proxies.get(type);
      _findPanel.removeAll();
      _findPanel.add((JComponent)proxy,BorderLayout.CENTER);
      // revalidate and repaint are needed because components were swapped in a panel that may
      // already be displayed.
      _findPanel.revalidate();
      _findPanel.repaint();

      // Apart from the one skipped selection, the newly shown proxy is refreshed in a task queued
      // on the event thread.
      if (!_firstSelection) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               proxy.refresh();
            }
         });
      } else _firstSelection = false;
   }

   /**
    * proxyArgs gains Title and Remove entries before it is handed to the results proxy.
    */
   public FindDevicesByType(OutputConduit conduit, Hashtable proxyArgs) {
      super(conduit);
      setLayout(new BorderLayout());

      // Split pane whose validate resets to preferred sizes when the top panel is shorter than its
      // minimum height; _check toggles so the validate right after a reset skips the check.
      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
         boolean _check = true;

         public void validate() {
            if (_check) {
               JComponent comp = (JComponent)getTopComponent();
               if (comp != null && comp.getMinimumSize().height > comp.getSize().height) {
                  resetToPreferredSizes();
                  _check = false;
               }
            } else _check = true;
            super.validate();
         }
      };

      split.setOneTouchExpandable(true);
      split.setDividerSize(8);

      JPanel pan = new JPanel();
      GridBagLayout gbag = new GridBagLayout();
      pan.setLayout(gbag);
      pan.setBackground(Color.white);

      GridBagConstraints con = new GridBagConstraints();
      con.gridx = 0;
      con.weightx = 1.0;

      DefaultComboBoxModel model = (DefaultComboBoxModel)_findType.getModel();
      // Each key under FindDevicesByType gives a localized label and, from
      // FindDevicesByType.<key>, the proxy type to request.
      Enumeration enum_ = VisualProxy._core.getKeys("FindDevicesByType");
      while (enum_.hasMoreElements()) {
         String key = (String)enum_.nextElement();
         String display = VisualProxy._labels.getString(key);
         String type = VisualProxy._core.getValue(new StringBuffer("FindDevicesByType.").append(key).toString());

         // The first key the enumeration returns becomes the default.
         if (_defaultType == null) _defaultType = display;

         _findTypes.put(display,type);
         model.addElement(display);

         MVEventSource proxy = _conduit.requestVisualProxy(type);
         ((JComponent)proxy).setEnabled(isEnabled());
         // The panel listens to event types 1, 4 through 8, 11 and 12 of each search proxy; only
         // type 1 is rerouted in eventOccurred.
         proxy.registerForEvent(1,this);
         for (int x = 4; x <= 8; x++)
            proxy.registerForEvent(x,this);
         proxy.registerForEvent(11,this);
         proxy.registerForEvent(12,this);

         _proxies.put(type,proxy);
      }

      _findType.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            onTypeSelection();
         }
      });

      _findTypeLabel = new MVPLabel("SelectAFieldToSearch",_findType);

      // Grid rows: label at row 0, combo box at row 1, then the proxy holder at row 2, which alone
      // takes extra vertical space.
      con.gridy = 0;
      con.weighty = 0.0;
      con.insets = new Insets(10,10,5,10);
      con.anchor = GridBagConstraints.NORTHWEST;
      con.fill = GridBagConstraints.HORIZONTAL;
      pan.add(_findTypeLabel,con);

      con.gridy++;
      con.insets = new Insets(0,10,5,10);
      pan.add(_findType,con);

      _findPanel.setLayout(new BorderLayout());
      con.fill = GridBagConstraints.BOTH;
      con.gridy++;
      con.weighty = 1.0;
      con.insets = new Insets(0,0,0,0);
      pan.add(_findPanel,con);

      split.setTopComponent(pan);

      //create find results view
      ImageIcon icon = null;
      try {
         // A missing icon only logs an error; the title label is then built with a null icon.
         icon = new ImageIcon(ImageLoader.getImage("/graphics/findcontents.gif"));
      } catch (IOException e) {
         System.err.println(new StringBuffer().append("Error loading find contents icon: ").append(e.getMessage()).
                            toString());
      }
      proxyArgs.put("Title",new MVPLabel("FindResults",icon,SwingConstants.LEFT));
      proxyArgs.put("Remove",new Boolean(true));
      // This panel and the results view register with each other for event types 0, 1 and 13, so
      // these events flow both ways.
      _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults",proxyArgs);
      _findResults.registerForEvent(1,this);
      _findResults.registerForEvent(0,this);
      _findResults.registerForEvent(13,this);
      registerForEvent(1,_findResults);
      registerForEvent(0,_findResults);
      registerForEvent(13,_findResults);

      split.setBottomComponent((JComponent)_findResults);

      add(split,BorderLayout.CENTER);

      //important stuff after panel stuff is setup
      _findType.setSelectedItem(_defaultType);
   }
}
