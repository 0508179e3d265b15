/*
 * Lets the user pick target devices in one of up to three modes: all devices, chosen folders, or
 * an explicit list. It broadcasts the choice as event 0, carrying "all", the folder string, or a
 * ';'-joined list of device ids. An embedded find-panel proxy reports candidate ids, and onAdd
 * narrows them through the GetFilteredDevices rule using the panel's RPN capability filter plus an
 * authorization clause. addDevices stores the surviving ids in _devices and in the sorted list
 * model, observing each for nameChange so event() can refresh its label and icon. Conduit calls
 * run on conduit-posted work, while model and widget changes go to the Swing thread through
 * invokeLater.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeviceSelectionPanel extends MVPanel implements EventListener, ActionListener, DataListener
{
   /**
    * One entry in the selected list. It pairs a device id with the text and icon shown for it;
    * only the id is known when it is created.
    */
   public class Device {
      String _id;
      /**
       * Shows the shared loading label until the first nameChange seed or event replaces it
       * through setDisplay.
       */
      String _display = LOADING_DISPLAY;
      Icon _icon = null;

      /**
       * The list's default renderer draws this text, so changing _display and calling
       * setItemChanged is what updates the visible row.
       */
      public String toString() {
         return _display;
      }

      // Protected methods -------------------------------------------------------
      protected String getId() {
         return _id;
      }

      protected void setDisplay(String display) {
         _display = display;
      }

      /**
       * Looks up the icon in the shared _icons table. An unknown type leaves _icon null, and a
       * null type makes Hashtable.get throw; that exception is swallowed, so no icon is drawn in
       * either case.
       */
      protected void setType(String type) {
         try {
            _icon = (ImageIcon) _icons.get(type);
         } catch (Exception e) {
         }
      }

      protected Icon getIcon() {
         return _icon;
      }

      protected Device(String id) {
         _id = id;
       }
   }

   /**
    * Localized placeholder text, shared by every instance and read once when the class loads.
    */
   static String LOADING_DISPLAY = VisualProxy._labels.getString("Loading...");
   /**
    * Icons keyed by the names listed under DeviceNode in the core settings; filled once by the
    * static block and shared by all panels.
    */
   static Hashtable _icons = new Hashtable(2);
   /**
    * Static, so the flag is shared across every panel instance. addDevices sets it when a device
    * cannot be read, and refresh clears it after raising event 13.
    */
   static boolean _removedMissingDevices = false;

   static {
      // Builds one ImageIcon per DeviceNode key, reading the image path from the
      // "DeviceNode.<key>" value.
      try {
         Enumeration keys = VisualProxy._core.getKeys("DeviceNode");
         while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // An IOException ends the whole loop, so icons put before the failure stay in the
            // table and later keys get none.
            _icons.put(
               key,
               new ImageIcon(
                  ImageLoader.getImage(
                     VisualProxy._core.getValue("DeviceNode." + key))));
         }
      } catch (IOException ex) {
         System.err.println("Error loading Policy icons: " + ex.getMessage());
      }
   }

    /** All devices button */
   protected MVPRadioButton _allDevicesButton;
   /** Selected Devices button */
   protected MVPRadioButton _selectedDevicesButton;
   /** Selected folders button */
   protected MVPRadioButton _selectedFoldersButton;
   /** Device ids keyed on objname for fast lookup */
   protected Hashtable _devices = new Hashtable(100);
   /** Selected root folders */
   protected String _selectedFolders = "";

   /** list of object names of devices last broadcast as selected */
   protected String _finalDeviceList = "";

   /**
    * RPN filter text made of newline-terminated tokens. The constructor builds it, the find panel
    * receives it, and onAdd tokenizes it.
    */
   String _capability;
   
   

   /**
    * Known capability prefixes. When _capability starts with one of them, authorizationRequired
    * returns true and onAdd appends an authorization clause to the filter.
    */
   String [] _capabilityCheck = 
   {
    	"capabilities.menuedOpPanel;true;EQUAL;familyId;65535;GT;NOT;AND",	
    	"capabilities.flashable\ntrue\nEQUAL\n",
    	"getAddresses.*.ipAddress\n.*\nEQUAL\nconnectedDevices.*.<name>.getAddresses.*.ipAddress\n.*\nEQUAL\nfamilyId\n65535\nGT\nNOT\nOR\nAND\n",
    	"capabilities.menuedOpPanel\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n",
    	"configuration.options.name.*.name\nDisk.*\nEQUAL\nconnectedDevices.*.<name>.configuration.options.name.*.name\nDisk.*\nEQUAL\nOR\n",
    	"configuration.options.name.*.name\nFlash.*\nEQUAL\nconnectedDevices.*.<name>.configuration.options.name.*.name\nFlash.*\nEQUAL\nOR\n"   	  
   }; 

   /** Proxy for TargetSelectionPanel */
   VisualProxy _findProxy;
   /** Proxy for folder tree */
   VisualProxy _folderProxy;
   /** Swing list for selected devices */
   MVPList _selectedList = new MVPList(new SortedListModel());
   MVPLabel _selectedListLabel;
   /** Add selected devices button */
   MVPButton _addButton = new MVPButton("MoveSelectedItemRight");
   /** Remove selected device button */
   MVPButton _removeButton = new MVPButton("MoveSelectedItemLeft");
   /** Remove all button */
   MVPButton _removeAllButton = new MVPButton("MoveAllItemsLeft");
   /** Container for the folder and targetselectionpanels */
   JPanel _selectionPanel;
   /** Container for the device find panels */
   JPanel _deviceSelectionPanel;
   /** Container for the folder selection panel */
   JScrollPane _folderSelectionPanel;
   /** Selected devices as an ID */
   String _selectedDevices = "";

   /**
    * Shared local conduit used only to ask for the session's authorized device list.
    */
   private LocalConduit _localConduit = LocalConduit.getInstance();
   
   /**
    * Authorized device names as keys. dataUpdate replaces the whole table when a reply carries the
    * list; otherwise the previous table stays.
    */
   Hashtable _localConduitDeviceList = new Hashtable();
   /** Counted down when the local conduit has answered the authorized device list. */
   CountDownLatch _localAnswer;

   // EventListener implementation --------------------------------------------

   public void event(final String objName, final String event, final Element data) {
      // Handle both name and type change here
      SwingUtilities.invokeLater(new Runnable() {
         // Runs on the Swing thread because it changes the list model. addDevices calls event()
         // from a conduit-posted thread to seed each device, and this hop covers that case.
         // setItemChanged makes the sorted model re-render and re-place the changed entry.
         public void run() {
            if (event.equals("nameChange")) {
               Device device = ((Device) _devices.get(objName));
               device.setDisplay(data.stringValue());
               ((SortedListModel) _selectedList.getModel()).setItemChanged(device);
            } else if (event.equals("deviceType")) {
               Device device = ((Device) _devices.get(objName));
               device.setType(data.stringValue());
               ((SortedListModel) _selectedList.getModel()).setItemChanged(device);
            }
         }
      });
   }

   // ActionListener implementation -------------------------------------------

   /**Called when one of the radio or list buttons is pressed */
   public void actionPerformed(ActionEvent e) {
      // Every radio and list button also registers this panel, so any press fires event 2 with an
      // empty payload after the mode or list change.
      eventOccurred(this, new String(), 2);
   }


   /**
    * Constructor: Create a new DeviceSelectionPanel instance from a map of
    * arguments.
    * 
    * @param conduit The conduit to use for all communication.
    * @param args "DeviceType" (matches the category device attribute, can be absent),
    *        "Capability" (additional capability filtering), "AllDevices" (true for all
    *        devices radio button), "SelectedFolders" (true for selected folders radio
    *        button), "SelectedHelp" (help button tip for getting help on selected list)
    */
   public DeviceSelectionPanel(OutputConduit conduit, HashMap args) {
      // Missing AllDevices or SelectedFolders keys count as false; missing DeviceType, Capability
      // or SelectedHelp arrive as null.
      this(conduit, (String)args.get("DeviceType"), (String)args.get("Capability"),
            args.containsKey("AllDevices") ? ((Boolean)args.get("AllDevices")).booleanValue() : false, 
            args.containsKey("SelectedFolders") ? ((Boolean)args.get("SelectedFolders")).booleanValue() : false, 
                  (String)args.get("SelectedHelp"));
   }
   
   protected DeviceSelectionPanel(OutputConduit conduit, String deviceType, String baseCapability, boolean allDevices,
         boolean selectedFolders, String selectedHelp) {
      super(conduit);

      // A device type adds a category clause. For example, base "A\n" with type "X" gives
      // "A\ncategory\nX\nEQUAL\nAND\n"; with no type the base is used unchanged.
      _capability = baseCapability +
         (deviceType != null
            ? "category\n" + deviceType + "\nEQUAL\nAND\n" : "");

      // Setup the layout manager here.
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = c.weighty = 0;
      c.gridx = 0;

      // Radio buttons go only in row 0 and only when there is a second mode to choose. With
      // neither option, the panel is always in the explicit-list mode and the three button fields
      // stay null.
      if (allDevices || selectedFolders) {
         c.gridy = 0;
         c.gridwidth = 1;

         MVPRadioButtonGroup group = new MVPRadioButtonGroup();

         if (allDevices) {
            _allDevicesButton = new MVPRadioButton(
               "All"
                  + (deviceType != null ? deviceType + "s" : "Devices"));
            _allDevicesButton.setOpaque(false);
            _allDevicesButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onAllDevices();
               }
            });
            _allDevicesButton.addActionListener(this);
            group.add(_allDevicesButton);
            add(_allDevicesButton, c);
         }

         if (selectedFolders) {
            _selectedFoldersButton = new MVPRadioButton("SelectedFolders");
            _selectedFoldersButton.setOpaque(false);
            _selectedFoldersButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onSelectedFolders();
               }
            });
            _selectedFoldersButton.addActionListener(this);
            group.add(_selectedFoldersButton);
            // Places the buttons left to right: all at column 0, folders at column 1 when the all
            // button exists (otherwise 0), and selected devices in the next column after that.
            c.gridx = allDevices ? 1 : 0; 
            add(_selectedFoldersButton, c);

            // Folder tree proxy and its events
            _folderProxy = _conduit.requestVisualProxy("clientui.folder.selectiontree.Tree");
            
            ((JComponent)_folderProxy).setBorder(BorderFactory.createCompoundBorder(
                  BorderFactory.createLineBorder(Color.lightGray), ((JComponent)_folderProxy).getBorder()));

            // The folder tree reports its chosen folders as event 0. That string is kept and
            // rebroadcast whenever the folder mode is active.
            _folderProxy.registerForEvent(0,
               new MVEventListener() {
                  public boolean eventOccurred(Object source, Object data, int event) {
                     _selectedFolders = (String)data;
                     broadcastEvent();
                     return true;
                  }
               });
            // Forwards folder-tree events 2, 4 to 8, 11 and 12 to this panel's own listeners.
            _folderProxy.registerForEvent(11, this);
            _folderProxy.registerForEvent(12, this);
            _folderProxy.registerForEvent(2, this);
            for (int i = 4; i <= 8; i++) {
               _folderProxy.registerForEvent(i, this);
            }

            // Built once here; onSelectedFolders swaps this scroll pane into _selectionPanel.
            _folderSelectionPanel = new JScrollPane((JComponent)_folderProxy);
         }

         // Selected Devices button
         _selectedDevicesButton = new MVPRadioButton(
            "Selected"
               + (deviceType != null ? deviceType + "s" : "Devices"));
         _selectedDevicesButton.setOpaque(false);
         // Explicit-list mode is the default when radio buttons exist.
         _selectedDevicesButton.setSelected(true);
         _selectedDevicesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               onSelectedDevices();
            }
         });
         _selectedDevicesButton.addActionListener(this);
         group.add(_selectedDevicesButton);
         // Moves one column past the last button placed, whether that was the all button or the
         // folders button.
         c.gridx ++ ;
         add(_selectedDevicesButton, c);
      }

      // Generate the device selection panel
      _deviceSelectionPanel = new JPanel();
      _deviceSelectionPanel.setLayout(new GridBagLayout());
      _deviceSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
      // Without this the panel starts drawing the background.
      _deviceSelectionPanel.setOpaque(false);

      // Create a 0 broadcast delay device panel.
      Hashtable args = new Hashtable(2);
      // A delay of 0 asks the find panel to report selection changes at once, so _selectedDevices
      // and the add button stay current.
      args.put("Capability", _capability);
      args.put("BroadcastDelay", new Integer(0));
      // Double-clicking a result behaves like pressing the add button.
      args.put("DoubleClickAction", new AbstractAction("doubleClick") {
         public void actionPerformed(ActionEvent e) {
            onAdd();
         }
      });

      // TargetSelectionPanel
      _findProxy = _conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel", args);
      // Connect to events
      // The find results report a selection as event 1.
      MVEventListener selectionListener =
         new MVEventListener() {
            // Stores the find panel's current selection as candidate ids for onAdd. The add button
            // is enabled only while that selection is non-empty.
            public boolean eventOccurred(Object source, Object data, int event) {
               String selection = (String)data;
               // Folder-style selections ("rootFolder..." or "NoFolder") are ignored, so they
               // never become candidate device ids.
               if (!(selection.startsWith("rootFolder") || selection.equals("NoFolder"))) {
                  _selectedDevices = selection;
                  _addButton.setEnabled(_selectedDevices.length() > 0);
                  broadcastEvent();
               }
               return true;
            }
         };
      // The same listener handles events 0 and 1, so both report kinds update the candidates.
      _findProxy.registerForEvent(0, selectionListener);
      _findProxy.registerForEvent(1, selectionListener);
      // Passes the find panel's events 11, 12 and 4 to 8 through to this panel's listeners.
      _findProxy.registerForEvent(11, this);
      _findProxy.registerForEvent(12, this);
      for (int i = 4; i <= 8; i++) {
         _findProxy.registerForEvent(i, this);
      }
      ((JComponent)_findProxy).setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.lightGray), ((JComponent)_findProxy).getBorder()));

      // The find panel takes columns 0 and 1 and stretches both ways; the button column and the
      // list follow in columns 2 and 3.
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = c.weighty = 1;
      c.gridwidth = 2;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;
      _deviceSelectionPanel.add((JComponent)_findProxy, c);

      // Add and Remove buttons
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      panel.setOpaque(false);

      // Stacks add, remove and remove-all vertically with 5-pixel insets.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.gridx = 0;
      _addButton.addActionListener(this);
      _addButton.addActionListener(new ActionListener()  {
         public void actionPerformed(ActionEvent e) {
            onAdd();
         }
      });
      // Stays disabled until the find panel reports a non-empty selection.
      _addButton.setEnabled(false);
      gbc.gridy = 0;
      panel.add(_addButton, gbc);

      _removeButton.setEnabled(false);
      _removeButton.addActionListener(this);
      _removeButton.addActionListener(new ActionListener()  {
         public void actionPerformed(ActionEvent e) {
            onRemove();
         }
      });
      gbc.gridy = 1;
      panel.add(_removeButton, gbc);

      _removeAllButton.setEnabled(false);
      _removeAllButton.addActionListener(this);
      _removeAllButton.addActionListener(new ActionListener()  {
         public void actionPerformed(ActionEvent e) {
            onRemoveAll();
         }
      });
      gbc.gridy = 2;
      panel.add(_removeAllButton, gbc);

      c.weightx = 0;
      // The button column does not grow horizontally, so extra width goes to the find panel and
      // the selected list.
      c.gridx = 2;
      c.gridwidth = 1;
      _deviceSelectionPanel.add(panel, c);

      // List panel
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setOpaque(false);

      JPanel titlePanel = new JPanel();
      titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      titlePanel.setOpaque(false);

      _selectedListLabel = new MVPLabel(
         "Selected"
            + (deviceType != null ? deviceType + "s" : "Devices")
            , _selectedList);
      titlePanel.add(_selectedListLabel);
      if (selectedHelp != null) {
         JComponent help = new MVPHelpButton(_selectedListLabel, selectedHelp);
         help.setOpaque(false);
         titlePanel.add(help);
      }
      panel.add(titlePanel, BorderLayout.NORTH);

      _selectedList.setDoubleClickAction(new AbstractAction("doubleClick") {
         public void actionPerformed(ActionEvent e) {
            onRemove();
         }
      });
      // The sorted model also serves as the selection model, so selection follows items as the
      // model re-sorts them.
      _selectedList.setSelectionModel((ListSelectionModel)_selectedList.getModel());
      _selectedList.addListSelectionListener(new ListSelectionListener()  {
         public void valueChanged(ListSelectionEvent e) {
            // Remove is enabled only while at least one row is selected.
            _removeButton.setEnabled(_selectedList.getSelectedIndex() != -1);
         }
      });
      // Keeps the default text rendering and adds the device's icon.
      _selectedList.setCellRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected, boolean hasFocus) {

            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            // Null values get no icon. Any other value must be a Device, because only Device
            // objects are put into the model.
            label.setIcon(value != null ? ((Device)value).getIcon() : null);

            return label;
         }
      });
      panel.add(new JScrollPane(_selectedList), BorderLayout.CENTER);

      // The selected list takes the last two columns and shares extra width with the find panel.
      c.gridx = 3;
      c.weightx = 1;
      c.gridwidth = 2;
      _deviceSelectionPanel.add(panel, c);

      // Add the device selection panel to the main display
      _selectionPanel = new JPanel(new BorderLayout());
      _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);

      // Reuses the button constraints, so the 5-pixel insets carry over. The selection area sits
      // in row 1 under the radio buttons, spanning three columns.
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weightx = gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 3;
      gbc.gridheight = 3;
      add(_selectionPanel, gbc);

      // Event 13 signals that devices vanished while being added. The warning is shown on the
      // Swing thread because the event can come from a conduit-posted thread.
      registerForEvent(13, new MVEventListener() {
         public boolean eventOccurred(Object source, Object data, int event) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  JOptionPane.showMessageDialog(
                     DeviceSelectionPanel.this, VisualProxy._labels.getString("MissingDevicesInEvent"),
                        VisualProxy._labels.getString("Warning"),
                        JOptionPane.WARNING_MESSAGE);
               }
            });
            return true;
         }
      });
   }

   /**
    * Get or set the contents based on selection.
    * @param selection "all", root folder IDs, or target ids ; delimited.
    */
   public void refresh(final Object selection) {
      // Clear the current list
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      // Drops the nameChange observers and all entries before loading the new selection, so stale
      // devices never mix with the restored ones.
      for (Enumeration e = _devices.keys(); e.hasMoreElements();) {
         _conduit.removeObserver((String)e.nextElement(), "nameChange", this, adapter);
      }
      _devices.clear();
      ((SortedListModel)_selectedList.getModel()).removeAllItems();

      // In each branch, removing this panel's listener before selecting the button keeps the
      // restore from firing event 2. The branch's own handler then swaps panels and broadcasts.
      if (selection.equals("all")) {
         // Special value for allDevices or previous setting
         _allDevicesButton.removeActionListener(this);
         // setSelected does not fire action events, so onAllDevices is called directly after it.
         _allDevicesButton.setSelected(true);
         _allDevicesButton.addActionListener(this);
         // This branch assumes the all-devices button exists.
         onAllDevices();
      } else if (((String)selection).indexOf("rootFolder") != -1) {
         // Special handling for folder list
         // Sets selected folders button
         _selectedFoldersButton.removeActionListener(this);
         // Any selection containing "rootFolder" is treated as a folder list and handed to the
         // folder tree unchanged.
         _selectedFoldersButton.setSelected(true);
         _selectedFoldersButton.addActionListener(this);

         // The stored folder string is what broadcastEvent sends while folder mode is active.
         _selectedFolders = (String)selection;
         _folderProxy.refresh(_selectedFolders);
         onSelectedFolders();
      } else {
         // Individual devices
         if (_selectedDevicesButton != null) {
            // This unchecks all devices if allDevicesButton is checked and sets to selectedDevices button
            _selectedDevicesButton.removeActionListener(this);
            // doClick fires the anonymous listener, which swaps in the device panel and
            // broadcasts, while event 2 stays suppressed.
            _selectedDevicesButton.doClick();
            _selectedDevicesButton.addActionListener(this);
         }

         // Adding devices makes conduit calls, so it runs as posted work. A conduit failure
         // disables the whole panel on the Swing thread.
         _conduit.post(new Runnable() {
            public void run() {
               try {
                  addDevices((String)selection);
               } catch (OutputConduitException e) {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        setEnabled(false);
                     }
                  });
               }
               // addDevices sets this shared flag when a device could not be read. Event 13 then
               // shows the warning, and the flag is reset for the next load.
               if (_removedMissingDevices) {
                  eventOccurred(this,
                     "DeviceSelectionPanel:RemovedMissingDevices", 13);
                  _removedMissingDevices = false;
               }
            }
         });
      }
   }

   /**
    * Re-sends the current selection without reloading anything.
    */
   public void refresh() {
      broadcastEvent();
   }

   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      // Radio buttons follow the requested state directly. The widgets of the active mode are then
      // set, with the list buttons also depending on the selection.
      if (_allDevicesButton != null) {
         _allDevicesButton.setEnabled(enabled);
      }
      if (_selectedFoldersButton != null) {
         _selectedFoldersButton.setEnabled(enabled);
      }
      if (_selectedDevicesButton != null) {
         _selectedDevicesButton.setEnabled(enabled);
      }

      // In all-devices mode the list widgets stay disabled even when the panel is enabled.
      if (_allDevicesButton != null && _allDevicesButton.isSelected()) {
         ((JComponent)_findProxy).setEnabled(false);
         _selectedList.setEnabled(false);
         _selectedListLabel.setEnabled(false);
         _addButton.setEnabled(false);
         _removeButton.setEnabled(false);
         _removeAllButton.setEnabled(false);
      } else if (_selectedFoldersButton != null && _selectedFoldersButton.isSelected()) {
         ((JComponent)_folderProxy).setEnabled(enabled);
      } else {
         ((JComponent)_findProxy).setEnabled(enabled);
         _selectedList.setEnabled(enabled);
         _selectedListLabel.setEnabled(enabled);
         // Each list button needs both an enabled panel and something to act on: add needs
         // candidates, remove needs a selected row, remove-all needs a stored device.
         _addButton.setEnabled(enabled && _selectedDevices.length() > 0);
         _removeButton.setEnabled(enabled && _selectedList.getSelectedIndex() != -1);
         _removeAllButton.setEnabled(enabled && _devices.size() > 0);
      }
   }

   /**
    * Shuts down the child proxies first. _folderProxy exists only when folder selection was
    * requested.
    */
   public void shutDown() {
      super.shutDown();

      _findProxy.shutDown();
      if (_folderProxy != null) {
         _folderProxy.shutDown();
      }
      // Removes every remaining nameChange observer so the conduit stops calling event() on this
      // panel.
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      for (Enumeration e = _devices.keys(); e.hasMoreElements();) {
         _conduit.removeObserver((String)e.nextElement(), "nameChange", this, adapter);
      }
   }

   // Protected methods -------------------------------------------------------

   /** Add the ';' separated IDs to the selected devices list */
   protected void addDevices(String deviceList) throws OutputConduitException {
      // Size the vector to the token count
      StringTokenizer st = new StringTokenizer(deviceList, ";");
      // Initial capacity equals the token count; "a;b;;c" gives three tokens because
      // StringTokenizer skips empty ones.
      final Vector newDevices = new Vector(st.countTokens(), 1);
      String id;

      while (st.hasMoreTokens()) {
         id = st.nextToken();
         // Ids already stored are skipped. Because each new id is put into _devices immediately, a
         // repeat within the same list is skipped too.
         if (!_devices.containsKey(id)) {
            Device device = new Device(id);
            newDevices.addElement(device);
            _devices.put(id, device);
         }
      }
      if (newDevices.size() > 0) {
         // Only the model change and the button re-evaluation need the Swing thread. The conduit
         // calls below keep running on the caller's thread.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               ((SortedListModel)_selectedList.getModel()).addItems(newDevices);
               // Re-applies the current enabled state so remove-all and the other list buttons
               // reflect the new contents.
               setEnabled(isEnabled());
            }
         });

         Enumeration e = newDevices.elements();
         while (e.hasMoreElements()) {
            final String objName = ((Device)e.nextElement()).getId();

            try {
               // The observer keeps the label current; the two calls below seed the name and the
               // category through event(), before any change arrives.
               _conduit.addObserver(objName, "nameChange", this);

               // Seed the name and type
               event(objName, "nameChange", _conduit.callMethod(objName, "getName"));
               // The category value becomes the icon key looked up in _icons.
               event(objName, "deviceType", _conduit.getData(objName + ".category"));
            } catch (OutputConduitException e2) {
               // Remove device
               removeDevices(objName);
               // A device that cannot be observed or read is dropped from the selection, and the
               // flag is set so refresh can warn through event 13.
               _removedMissingDevices = true;
            }
         }
      }

      // Broadcasts even when nothing new was added, so listeners always get the current list.
      broadcastEvent();
   }

   /** Remove the ';' separated IDs from the list of devices */
   protected void removeDevices(String deviceList) {
      // Takes the ';' separated ids, as addDevices does. The nameChange observers of these ids
      // stay registered.
      StringTokenizer st = new StringTokenizer(deviceList, ";");
      while (st.hasMoreTokens()) {
         final String id = st.nextToken();
         final Device device = ((Device)_devices.get(id));
         // The map changes at once, so broadcastEvent stops listing the id before the row
         // disappears.
         _devices.remove(id);

         // The model change is queued for the Swing thread because this is called from
         // conduit-posted work.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               ((SortedListModel)_selectedList.getModel()).removeItem(device);
            }
         });
      }
   }

   /** Broadcast selected devices as ; separated ID, selected folders, or "all" for all devices. */
   protected void broadcastEvent() {
      // Mode order decides the payload: all-devices first, then folders, then the explicit list.
      if (_allDevicesButton != null && _allDevicesButton.isSelected()) {
         eventOccurred(this, new String("all"), 0);
      } else if (_selectedFoldersButton != null && _selectedFoldersButton.isSelected()) {
         eventOccurred(this, _selectedFolders, 0);
      } else {
         // Joins the stored ids in Hashtable iteration order, not list order. For example, ids a
         // and b give "a;b" or "b;a".
         String out = new String();
         for (Iterator i = _devices.keySet().iterator(); i.hasNext();) {
            String s = (String)i.next();
            out += (out.length() > 0 ? ";" : "") + s;
         }
         _finalDeviceList = out;
         eventOccurred(this, out, 0);
      }
   }

   protected void onAdd() {
      // The selection is copied before posting, so the queued work uses the ids chosen at the time
      // of the press. After posting, the find panel's selection is cleared through event 0
      // straight away, without waiting for the filtering to finish.
      final String selected = _selectedDevices;
      // Extra RPN clauses appended when authorizationRequired is true: capability1 when a target
      // was found unauthorized, capability2 otherwise.
      String capability1 = "getAdapterAuthorizedState\ntrue\nEQUAL\nconnectedDevices.*.<name>.getAdapterAuthorizedState\ntrue\nEQUAL\nOR\nAND\n";
      String capability2 = "getAdapterAuthorizedState\nfalse\nEQUAL\nconnectedDevices.*.<name>.getAdapterAuthorizedState\nfalse\nEQUAL\nOR\nAND\n";
      _conduit.post(new Runnable() {
            public void run() {
                try {
                	boolean authState = true;
                	// The candidate ids become the second argument of GetFilteredDevices.
                	ListElem rpn1_filters  = new ListElem();
                	StringTokenizer st = new StringTokenizer(selected, ";");
                	while (st.hasMoreTokens()) {
                		rpn1_filters.add(st.nextToken());
                	}
                	// Stops at the first target that fails checkTargetAuthorizedState. authState
                	// therefore ends true only when every target passed, and also when there are
                	// no targets.
                	st = new StringTokenizer(selected, ";");
                	while (st.hasMoreTokens()) {
                		String deviceName = st.nextToken();
                		authState = checkTargetAuthorizedState(deviceName);
                		if (authState==false) {
                			break;
                		}
                	}
                	
                	ListElem rpn2_filters  = new ListElem();
                	// Both branches split the chosen filter into tokens in the same way and differ
                	// only in the appended clause.
                	if (authState==false) { // false
                		st = null;
                		if (authorizationRequired(_capability)) {
                			st = new StringTokenizer(_capability+capability1, "\n", true);
                		} else {
                			st = new StringTokenizer(_capability, "\n", true);
                		}
                		
                		// Newlines are returned as tokens, and each one emits the token before it.
                		// "category\nX\nEQUAL\nAND\n" gives [category, X, EQUAL, AND]; two
                		// newlines in a row emit an empty entry, and text after the last newline
                		// is dropped.
                		String temp = "";
                		while (st.hasMoreTokens()) {
                			String value = st.nextToken();
                			if (value.equals("\n")) {
                				rpn2_filters.add(temp);
                				temp = "";
                			} else {
                				temp = value;
                			}
                		}
                		
                	} else {   // true
                		st = null;
                		if (authorizationRequired(_capability)) {
                			st = new StringTokenizer(_capability+capability2, "\n", true);
                		} else {
                			st = new StringTokenizer(_capability, "\n", true);
                		}

                		String temp = "";
                		while (st.hasMoreTokens()) {
                			String value = st.nextToken();
                			if (value.equals("\n")) {
                				rpn2_filters.add(temp);
                				temp = "";
                			} else {
                				temp = value;
                			}
                		}                		
                	}
                	
                	String allowedDevicesAsFilteredFromRPN = "";
                	// Sends [filter tokens, candidate ids] to the rule and gets back the ids that
                	// pass.
                	Element allowedDevices = _conduit.callRule("GetFilteredDevices", new ListElem().add(rpn2_filters).add(rpn1_filters));
                	
                	// Joins the allowed ids with ';' to match the format addDevices expects.
                	for (ElementIterator k = allowedDevices.iterator(); k.hasNext();) {
                		String s = k.next().stringValue();
                		allowedDevicesAsFilteredFromRPN += ((allowedDevicesAsFilteredFromRPN.length() > 0) ? ";" : "") + s;
                	}
                    // This may add nothing if the rule rejects every candidate; addDevices still
                    // broadcasts the current list.
                    addDevices(allowedDevicesAsFilteredFromRPN);
                                        
                    // Add is disabled after each attempt; the find panel's selection was also
                    // cleared after posting.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _addButton.setEnabled(false);
                        }
                    });
                } catch (OutputConduitException e) {
                    // A conduit failure anywhere in the filtering disables the whole panel.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setEnabled(false);
                        }
                    });
                }
            }
        });

        // Clear selection
        _findProxy.eventOccurred(this, new String(), 0);
   }

   /**
    * Shows the device panel with all of its widgets disabled, then broadcasts "all".
    */
   protected void onAllDevices() {
      // Add the device selection panel to the selection panel
      if (_selectionPanel.getComponent(0) != _deviceSelectionPanel) {
         // Swaps in the device panel only if the folder view is showing, which avoids needless
         // re-layout.
         _selectionPanel.removeAll();
         _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);
         _selectionPanel.revalidate();
         _selectionPanel.repaint();
      }

      ((JComponent)_findProxy).setEnabled(false);
      _selectedList.setEnabled(false);
      _selectedListLabel.setEnabled(false);
      _addButton.setEnabled(false);
      _removeButton.setEnabled(false);
      _removeAllButton.setEnabled(false);

      broadcastEvent();
   }

   /**
    * Removes every selected row, its map entry and its observer, all on the Swing thread.
    */
   protected void onRemove() {
      Object values[] = _selectedList.getSelectedValues();
      SortedListModel model = (SortedListModel)_selectedList.getModel();
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      for (int i = 0; i < values.length; i++) {
         String id = ((Device)values[i]).getId();
         _devices.remove(id);
         // The removal goes through an adapter created for this call.
         _conduit.removeObserver(id, "nameChange", this, adapter);
         model.removeItem(values[i]);
      }
      _removeButton.setEnabled(false);
      // Remove-all stays enabled only while the model still holds items.
      _removeAllButton.setEnabled(model.getSize() > 0);
      broadcastEvent();
   }

   /**
    * Clears the map and the model together so broadcastEvent sends an empty list.
    */
   protected void onRemoveAll() {
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      for (Enumeration e = _devices.keys(); e.hasMoreElements();) {
         _conduit.removeObserver((String)e.nextElement(), "nameChange", this, adapter);
      }
      _devices.clear();
      ((SortedListModel)_selectedList.getModel()).removeAllItems();

      _removeButton.setEnabled(false);
      _removeAllButton.setEnabled(false);
      broadcastEvent();
   }

   /**
    * Shows the device panel and re-enables the list widgets based on the current state.
    */
   protected void onSelectedDevices() {
      // Add the device selection panel to the selection panel
      if (_selectionPanel.getComponent(0) != _deviceSelectionPanel) {
         _selectionPanel.removeAll();
         _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);
         _selectionPanel.revalidate();
         _selectionPanel.repaint();
      }

      ((JComponent)_findProxy).setEnabled(true);
      _selectedList.setEnabled(true);
      _selectedListLabel.setEnabled(true);
      // Each list button is enabled only when it has something to act on.
      _addButton.setEnabled(_selectedDevices.length() > 0);
      _removeButton.setEnabled(_selectedList.getSelectedIndex() != -1);
      _removeAllButton.setEnabled(_selectedList.getModel().getSize() > 0);

      broadcastEvent();
   }

   /**
    * Always swaps in the folder view; it needs _folderSelectionPanel, which exists only when
    * folder selection was requested.
    */
   protected void onSelectedFolders() {
      // Add the folder selection panel to the selection panel
      _selectionPanel.removeAll();
      // Replaces the device panel, so the find panel and the list are hidden but keep their
      // contents for a later switch back.
      _selectionPanel.add(_folderSelectionPanel, BorderLayout.CENTER);
      _selectionPanel.revalidate();
      _selectionPanel.repaint();

      ((JComponent)_folderProxy).setEnabled(true);

      broadcastEvent();
   }

	/**
	 * Returns whether a target id, or the name it resolves to, is in the session's authorized
	 * device list. The calling thread blocks until the local conduit replies, so this must not run
	 * on the Swing thread.
	 */
	boolean checkTargetAuthorizedState (String target) {
		boolean authorized = false;
		String targetName = "";
		String targetNamePrefix = target;
		// A null or empty target counts as authorized.
		if (targetNamePrefix == null || targetNamePrefix.equals("")) {
			// * no target found, continue with other filters
			return true;
		}
		// Drops the first 22 characters; the remainder decides whether the target is resolved
		// through its connected devices.
		targetNamePrefix = targetNamePrefix.substring(22);
		
      Vector vector = new Vector(1, 1);
      vector.addElement("SessionBased.AuthorizedDeviceList");
      // The request is asynchronous. dataUpdate fills _localConduitDeviceList when the reply
      // arrives, and the containsKey test below waits for it.
      _localAnswer = new CountDownLatch(1);
      // dataUpdate or dataRequestFailed will count the latch down.
      _localConduit.getData(vector, this);

		// For "prt" targets the name checked is taken from the connected devices, not from the
		// target id.
		if (targetNamePrefix.startsWith("prt")) {
			try {
				ElementIterator i = ((MVPanel)this)._conduit.getData(target+".connectedDevices").iterator();
				// Each map child overwrites targetName, so the last connected device's name is
				// checked. With no map children, the name stays empty.
				while (i.hasNext()) {
					Element map = i.next();
					if (map instanceof MapElem) {
						targetName = map.getChild("name").stringValue();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			// Other targets are checked under their own id.
			targetName = target;
		}
		
		// Any exception from the wait or the lookup leaves the result false.
		try {
			// Authorized means the resolved name is a key of the session's authorized device list.
			// the local conduit answers on its own thread, maybe only after the server's answers
			_localAnswer.await();
			authorized = _localConduitDeviceList.containsKey(targetName);
		}catch (Exception e){
			e.printStackTrace();
		}		
		
		return authorized;
	}   
   
   /**
    * Releases the waiting thread on failure; the authorized table stays as it was.
    */
   public void dataRequestFailed (GetDataException e) {
      _localAnswer.countDown();
   }   
   
   /**
    * Called with the reply to the local conduit request. The table is replaced only when the
    * answer holds an AuthorizedDeviceList child.
    */
   public void dataUpdate (Hashtable contextData) {
   		MapElem mapElem = null; 		   	
    	mapElem = (MapElem) contextData.get("SessionBased.AuthorizedDeviceList");
 		   	
		// Without that child, the previous table is kept and checked.
		if (mapElem.hasChild("AuthorizedDeviceList")) {
			_localConduitDeviceList = (Hashtable) mapElem.getChild("AuthorizedDeviceList").objectValue();
		}
		_localAnswer.countDown();
   }   
    
	/**
	 * Returns true when _capability begins with any entry of _capabilityCheck. For example, a base
	 * capability "capabilities.flashable\ntrue\nEQUAL\n" followed by a category clause still
	 * matches by prefix.
	 */
	boolean authorizationRequired(String str) {
		boolean value = false;
		for (int i = 0; i < _capabilityCheck.length; i++ ) {
			String capabilityString = _capabilityCheck[i];
			// Prefix match, so a category clause added after a listed capability still counts.
			if (_capability.startsWith(capabilityString)) {
				return true; 
			}
		}
		return value;	 
	} 
}
