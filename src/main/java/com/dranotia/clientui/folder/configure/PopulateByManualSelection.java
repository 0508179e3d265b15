/*
 * Shows the devices of a folder's parent folder as a checkbox list, and turns the checked devices
 * into a device filter for the folder and back again. onActivate posts a task to the conduit that
 * finds the parent folder, subscribes to the device events of the parent and of the folder, and
 * feeds their current device lists through event. event keeps _devices, the sorted list model and
 * each Device's membership flag in step, and defers Swing changes with invokeLater. getFilter
 * writes the checked devices out as a filter, and setFilter reads one back into _manualMembers and
 * checks the matching rows. Before selection is changed in code, this object is detached as
 * selection listener, so that reselection is not reported through valueChanged.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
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
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as its own conduit EventListener for device-list and name events and as selection
 * listener on _deviceList; the inherited _folder, _conduit and _active decide which folder is
 * watched and whether getFilter reads the live selection.
 */
public class PopulateByManualSelection extends FolderPopulation implements EventListener, ListSelectionListener
{
   /**
    * Name every Device shows until its getName result arrives from the conduit.
    */
   static String LOADING_DISPLAY = VisualProxy._labels.getString("Loading...");

   // Make a table of images for quick reference
   static HashMap _icons = new HashMap(5);
   static
   {
      // The whole loop sits in one try, so an IOException on one image stops loading every later
      // key and leaves the map partly filled; Device.getIcon then finds no icon for those
      // categories.
      try
      {
         Enumeration e = VisualProxy._core.getKeys("DeviceNode");
         String key;
         while(e.hasMoreElements())
         {
            key = (String)e.nextElement();
            _icons.put(key, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode." + key))));
         }
      }
      catch(IOException e)
      {
         System.err.println("Error loading PopulateByManualSelection icons: " + e.getMessage());
      }
   }

   /**
    * Folder whose devices are offered for choice; null until onActivate sets it.
    */
   String _parentFolder;

   /**
    * A row counts as checked when its index is selected in this list.
    */
   CheckBoxList _deviceList = new CheckBoxList(new SortedListModel());
   MVPButton _allButton;
   MVPButton _noneButton;

   /**
    * Device objects keyed by device id, for every device the parent folder has reported and not
    * yet removed.
    */
   Hashtable _devices = new Hashtable(20);
   /**
    * Device ids recorded by setFilter; used to pre-check rows that arrive later and, while
    * inactive, to build the result of getFilter.
    */
   LinkedList _manualMembers = new LinkedList();

   /**
    * Tells events apart by eid and oid: events on _folder set membership flags, newDevices from
    * the parent adds rows and fetches names, any other eid except nameChange removes rows, and
    * nameChange renames one device. It is also called from tasks posted to the conduit, which is
    * why list changes are wrapped in invokeLater.
    */
   public void event(String oid, String eid, Element data)
   {
      if(!eid.equals("nameChange"))
      {
         // The ids listed here must already be in _devices, which is why onActivate loads the
         // parent's devices before the folder's own.
         if(oid.equals(_folder))
         {
            // oid is _folder
            // iter thru all entries
            // make member = true
            // if eid = newdevices
            // else
            // make member = false

            ElementIterator e = data.iterator();
            while(e.hasNext())
            {
               ((Device)_devices.get(e.next().stringValue())).setMember(eid.equals("newDevices"));
            }

            // Membership changes which rows are available, so the All/None buttons and the drawing
            // are refreshed.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Update the Checkbox display
                  checkAllNoneButtons();
                  _deviceList.revalidate();
                  _deviceList.repaint();
               }
            });

            return;
         }

         // Events reaching this point come from the parent folder.
         if(eid.equals("newDevices"))
         {
            // oid = parent folder = device list
            // data = list of deviceids
            // make devices array
            // for each id
            // make new device entry

            final Vector devices = new Vector(data.getNumChildren(), 1);
            ElementIterator e = data.iterator();
            String id;
            // Each id gets a fresh Device in _devices at once, on the calling thread, while the
            // model is updated later through invokeLater; an id already in the table is replaced
            // by the new object.
            while(e.hasNext())
            {
               id = e.next().stringValue();
               Device d = new Device(id);
               _devices.put(id, d);
               devices.addElement(d);
            }

            // An empty list posts no work at all.
            if(devices.size() > 0)
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // Update the Checkbox list display
                     SortedListModel model = (SortedListModel)_deviceList.getModel();
                     model.addItems(devices);

                     // This child deviceList holds nodes that are also members of the parent list
                     LinkedList newManualChildDevices = new LinkedList();
                     // Collects the new devices whose ids setFilter already recorded, so a filter
                     // read before the devices arrived still shows its checks.
                     Enumeration devices_enum = devices.elements();
                     Device d;
                     while(devices_enum.hasMoreElements())
                     {
                        d = (Device)devices_enum.nextElement();
                        if(_manualMembers.contains(d.getId()))
                        {
                           newManualChildDevices.add(d);
                        }
                     }

                     // Something to do?
                     int addedManualChildrenCount = newManualChildDevices.size();
                     if(addedManualChildrenCount > 0)
                     {
                        // Remove the ListSelectionListener so this doesn't cause additional programmatic
                        // filter changes
                        _deviceList.removeListSelectionListener(PopulateByManualSelection.this);

                        // Build an array that contains both new indexes, and existing indexes.
                        int[] currentIndexes = _deviceList.getSelectedIndices();
                        // New indexes are appended after the current selection, and both are read
                        // after addItems so they match sorted positions; a selection of [0, 3]
                        // plus manual devices at positions 1 and 5 becomes [0, 3, 1, 5].
                        int[] allSelectedIndexes = new int[currentIndexes.length + addedManualChildrenCount];
                        for(int idx = 0; idx < currentIndexes.length; idx++)
                           allSelectedIndexes[idx] = currentIndexes[idx];

                        Device addedManualChild;
                        int addedManualChildIndex;
                        Iterator addedManualChildDevices = newManualChildDevices.iterator();
                        int allIndexesIndex = currentIndexes.length;
                        while(addedManualChildDevices.hasNext())
                        {
                           addedManualChild = (Device)addedManualChildDevices.next();
                           addedManualChildIndex = model.getIndexOf(addedManualChild);
                           allSelectedIndexes[allIndexesIndex] = addedManualChildIndex;
                           allIndexesIndex++;
                        }

                        _deviceList.setSelectedIndices(allSelectedIndexes);
                        // Reattached only after the selection is set, so this reselection does not
                        // reach valueChanged.
                        _deviceList.addListSelectionListener(PopulateByManualSelection.this);
                     }

                  }
               });

               // Update the data from the conduit
               _conduit.post(new Runnable()
               {
                  public void run()
                  {
                     try
                     {
                        // Two request keys per id, id.getName and id.category, so a single getData
                        // call fetches all of them; the results come back in the Hashtable under
                        // the same keys.
                        Vector vArgs = new Vector(data.getNumChildren() * 2, 1);
                        ElementIterator e = data.iterator();
                        String id;
                        while(e.hasNext())
                        {
                           id = e.next().stringValue();
                           vArgs.addElement(id + ".getName");
                           vArgs.addElement(id + ".category");
                           _conduit.addObserver(id, "nameChange", PopulateByManualSelection.this);
                        }
                        Hashtable args = _conduit.getData(vArgs);
                        e = data.iterator();
                        while(e.hasNext())
                        {
                           id = e.next().stringValue();
                           // Goes through the nameChange branch, so the first name is applied,
                           // re-sorted and the selection restored the same way as a later rename.
                           event(id, "nameChange", (Element)args.get(id + ".getName"));
                           ((Device)_devices.get(id)).setType(((Element)args.get(id + ".category")).stringValue());
                        }

                        // Update the Checkbox display
                        _deviceList.revalidate();
                        _deviceList.repaint();
                     }
                     catch(OutputConduitException e)
                     {
                        // A failed fetch disables the whole tab.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              setEnabled(false);
                           }
                        });
                     }
                  }
               });
            }
         }
         else // eid = devicesRemoved
         {
            // Treated as devicesRemoved: each id leaves _devices and loses its nameChange observer
            // at once, while the Device objects are kept in vDevices so the later model update can
            // still find and remove them.
            final Vector vDevices = new Vector(data.getNumChildren(), 1);
            RemoveObserverAdapter rml = new RemoveObserverAdapter();
            ElementIterator e = data.iterator();
            String id;
            while(e.hasNext())
            {
               id = e.next().stringValue();
               vDevices.addElement(_devices.get(id));
               _devices.remove(id);
               _conduit.removeObserver(id, "nameChange", this, rml);
            }

            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Update the Checkbox Listdisplay
                  SortedListModel model = (SortedListModel)_deviceList.getModel();

                  Enumeration devices = vDevices.elements();
                  while(devices.hasMoreElements())
                  {
                     model.removeItem(devices.nextElement());
                  }
               }
            });
         }
      }
      else // eid = nameChange
      {
         // A nameChange for an id no longer in _devices is ignored.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               Device device = (Device)_devices.get(oid);
               if(device == null)
                  return;

               // Remove the ListSelectionListener so this doesn't cause additional programmatic
               // filter changes
               _deviceList.removeListSelectionListener(PopulateByManualSelection.this);

               device.setName(data.stringValue());
               // Selected objects are captured before setItemChanged, which may move the device in
               // the sorted model, and then mapped back to their new indexes; if the selected
               // device at index 1 is renamed and sorts to index 4, index 4 is selected again.
               Object[] selObjs = _deviceList.getSelectedValues();

               SortedListModel model = (SortedListModel)_deviceList.getModel();
               model.setItemChanged(device);

               // Recalculate the selected indexes
               int[] selIndexes = new int[selObjs.length];
               for(int i = 0; i < selObjs.length; i++)
                  selIndexes[i] = model.getIndexOf(selObjs[i]);
               _deviceList.setSelectedIndices(selIndexes);

               // Reset the ListSelectionListener
               _deviceList.addListSelectionListener(PopulateByManualSelection.this);
            }
         });
      }

   }

   /**
    * Also refreshes the All/None buttons, since checkAllNoneButtons disables both while the tab is
    * disabled.
    */
   public void setEnabled(boolean shouldEnable)
   {
      super.setEnabled(shouldEnable);
      _deviceList.setEnabled(shouldEnable);
      checkAllNoneButtons();
   }

   /**
    * Removes the conduit observers only if this tab was active; a folder whose name starts with
    * NewFolder never had folder observers registered, so those removals are skipped.
    */
   public void shutDown()
   {
      super.shutDown();
      if(!_active)
         return;

      RemoveObserverAdapter rml = new RemoveObserverAdapter();

      if(!_folder.startsWith("NewFolder"))
      {
         _conduit.removeObserver(_folder, "newDevices", this, rml);
         _conduit.removeObserver(_folder, "devicesRemoved", this, rml);
      }

      // Any NullPointerException from removing the parent observers is swallowed, so the
      // nameChange observers below are still removed.
      try
      {
         _conduit.removeObserver(_parentFolder, "newDevices", this, rml);
         _conduit.removeObserver(_parentFolder, "devicesRemoved", this, rml);
      }
      catch(NullPointerException e)
      {
         // ignored
      }

      // Every id still in _devices got a nameChange observer in the newDevices branch of event.
      Enumeration e = _devices.keys();
      while(e.hasMoreElements())
         _conduit.removeObserver((String)e.nextElement(), "nameChange", this, rml);
   }

   /**
    * Passes each selection change to the inherited eventOccurred with codes 2 and 10, in that
    * order.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      eventOccurred(this, new String(), 2);
      eventOccurred(this, new String(), 10);
   }

   /**
    * All is enabled if any available device is unchecked, and None if any available device is
    * checked; unavailable devices, which are drawn checked and disabled, are not counted. The loop
    * stops once both have been found.
    */
   protected void checkAllNoneButtons()
   {
      if(isEnabled())
      {
         boolean someUnchecked = false, someChecked = false;
         SortedListModel model = (SortedListModel)_deviceList.getModel();

         for(Enumeration e = _devices.elements(); e.hasMoreElements() && (!someUnchecked || !someChecked);)
         {
            Device d = (Device)e.nextElement();
            if(d.isAvailable())
            {
               boolean selected = _deviceList.isSelectedIndex(model.getIndexOf(d));
               someUnchecked |= !selected;
               someChecked |= selected;
            }
         }

         _allButton.setEnabled(someUnchecked);
         _noneButton.setEnabled(someChecked);
      }
      else
      {
         // If the tab is disabled, disable both buttons
         _allButton.setEnabled(false);
         _noneButton.setEnabled(false);
      }
   }

   /**
    * Uses the checked available devices while active, otherwise _manualMembers. Each device adds
    * globals.<id> then DEVICE, and every device after the first is followed by OR, the order
    * setFilter parses; ids a and b give globals.a, DEVICE, globals.b, DEVICE, OR.
    */
   protected ListElem getFilter()
   {
      ListElem parent = new ListElem();
      boolean first = true;
      if(_active)
      {
         Device dev;
         Object[] selDeviceM = _deviceList.getSelectedValues();
         for(int i = 0; i < selDeviceM.length; i++)
         {
            dev = (Device)selDeviceM[i];
            if(dev.isAvailable())
            {
               parent.add("globals." + dev.getId()).add("DEVICE");
               if(first)
                  first = false;
               else
                  parent.add("OR");
            }
         }
      }
      else
         for(Iterator iter = _manualMembers.iterator(); iter.hasNext();)
         {
            parent.add("globals." + (String)iter.next()).add("DEVICE");
            if(first)
               first = false;
            else
               parent.add("OR");
         }

      // With nothing chosen the filter holds the single value false.
      if(parent.getNumChildren() == 0)
         parent.add(false);

      return parent;
   }

   /**
    * A folder whose name starts with NewFolder takes the rest of its name as parent, with no
    * conduit call, so NewFolderabc gives abc; any other folder asks the conduit with
    * getParentFolder.
    */
   protected void onActivate()
   {
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               // Check for new devices getting added or removed to the device tree.
               // Build the filter tree.
               if(_folder.startsWith("NewFolder"))
                  _parentFolder = _folder.substring("NewFolder".length());
               else
                  _parentFolder = _conduit.callMethod(_folder, "getParentFolder").stringValue();

               _conduit.addObserver(_parentFolder, "newDevices", PopulateByManualSelection.this);
               _conduit.addObserver(_parentFolder, "devicesRemoved", PopulateByManualSelection.this);

               // The parent's devices are loaded before the folder's own list, because the folder
               // branch of event looks every id up in _devices.
               event(_parentFolder, "newDevices", _conduit.callMethod(_parentFolder, "getDevices"));

               if(!_folder.startsWith("NewFolder"))
               {
                  _conduit.addObserver(_folder, "newDevices", PopulateByManualSelection.this);
                  _conduit.addObserver(_folder, "devicesRemoved", PopulateByManualSelection.this);

                  event(_folder, "newDevices", _conduit.callMethod(_folder, "getDevices"));
               }

               // The tab is enabled only after both lists have been handled; an
               // OutputConduitException anywhere above disables it instead.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setEnabled(true);
                  }
               });
            }
            catch(OutputConduitException e)
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setEnabled(false);
                  }
               });
            }
         }
      });

   }

   /**
    * Reads pairs of globals.<id> and DEVICE from index child, skips the OR after every pair but
    * the first, and returns the index just past the last pair read. For globals.a, DEVICE,
    * globals.b, DEVICE, OR from child 0 it reads a, moves to 2, reads b, moves to 5 and returns 5.
    * _manualMembers is cleared first, so a filter with no pairs leaves it empty.
    */
   protected int setFilter(ListElem filter, int child)
   {
      _manualMembers.clear();
      boolean first = true;

      while(child + 1 < filter.getNumChildren() && filter.getChild(child + 1).stringValue().equals("DEVICE"))
      {
         // Strips the globals. prefix, so only the bare device id is stored.
         _manualMembers.add(filter.getChild(child).stringValue().substring("globals.".length()));
         child += 2;

         if(first)
            first = false;
         else
            child++;
      }

      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // If no rows are loaded yet, the checks are applied later by the newDevices branch of
            // event, which selects rows whose ids are in _manualMembers.
            if(_deviceList.getModel().getSize() > 0)
            {
               SortedListModel model = (SortedListModel)_deviceList.getModel();
               int[] indices = new int[_manualMembers.size()];

               int i = 0;
               String id;
               for(Iterator iter = _manualMembers.iterator(); iter.hasNext(); i++)
               {
                  id = (String)iter.next();
                  indices[i] = model.getIndexOf(_devices.get(id));
               }

               _deviceList.removeListSelectionListener(PopulateByManualSelection.this);
               _deviceList.setSelectedIndices(indices);
               _deviceList.addListSelectionListener(PopulateByManualSelection.this);
            }
         }
      });

      return child;
   }

   /**
    * Only an active tab registers for the new folder's device events here; an inactive one
    * registers them in onActivate.
    */
   protected void setFolder(String folder) throws OutputConduitException
   {
      super.setFolder(folder);
      if(_active)
      {
         _conduit.addObserver(_folder, "newDevices", this);
         _conduit.addObserver(_folder, "devicesRemoved", this);
      }
   }

   /**
    * Creates a new instance of PopulateByManualSelection
    *
    * @param conduitMainWindow
    */
   public PopulateByManualSelection(OutputConduit conduitMainWindow, String name)
   {
      // Both buttons start disabled and are refreshed by checkAllNoneButtons on every model or
      // selection change.
      super(conduitMainWindow, name);
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      _deviceList.getAccessibleContext().setAccessibleName("DeviceList");
      // This listener reports selection changes; the second selection listener added below only
      // refreshes the buttons and is never detached.
      _deviceList.addListSelectionListener(this);

      // Create a JPanel for the list cell renderer to use.
      final JPanel rendererPanel = new JPanel();
      rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      rendererPanel.setBackground(_deviceList.getBackground());

      // Create a JCheckbox for the list cell renderer to use. This will take
      // care of checking/unchecking a cell in the list.
      final JCheckBox checkBox = new JCheckBox();
      checkBox.setBorder(BorderFactory.createEmptyBorder());
      checkBox.setComponentOrientation(_deviceList.getComponentOrientation());
      checkBox.setBackground(_deviceList.getBackground());
      checkBox.setForeground(_deviceList.getForeground());
      checkBox.setFont(_deviceList.getFont());
      rendererPanel.add(checkBox);

      // Create a label for the list cell renderer to use. This will take
      // care of showing the name and icon for the cell.
      final JLabel label = new JLabel();
      label.setFont(_deviceList.getFont());
      label.setForeground(_deviceList.getForeground());
      rendererPanel.add(label);

      // Create a cell renderer
      _deviceList.setCellRenderer(new ListCellRenderer()
      {
         // A single panel, checkbox and label serve every row and are reconfigured on each call.
         Border _noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
         {
            Device device = (Device)value;
            if(device == null)
               return rendererPanel;

            // Show the name and icon of the device
            label.setText(device.toString());
            label.setIcon(device.getIcon());

            // Set the state of the checkbox
            checkBox.setSelected(isSelected || !device.isAvailable());
            // An unavailable device is drawn checked whether or not its row is selected, and its
            // checkbox and label are greyed out, as every row is while the list is disabled.
            checkBox.setEnabled(list.isEnabled() && device.isAvailable());
            label.setEnabled(list.isEnabled() && device.isAvailable());

            // Set a border indicating focus
            rendererPanel.setBorder(hasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : _noFocusBorder);

            rendererPanel.getAccessibleContext().setAccessibleName(device.toString() + ":" + device.getType());

            return rendererPanel;
         }
      });
      add(new JScrollPane(_deviceList), BorderLayout.CENTER);

      JPanel checkPanel = new JPanel();
      checkPanel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.SOUTHEAST;
      c.insets = new Insets(0, 5, 5, 5);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.weightx = 1.0;

      // "All" button
      _allButton = new MVPButton("All");
      _allButton.setEnabled(false);
      _allButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Selects every row, unavailable ones included; getFilter leaves those out.
            int[] allSelected = new int[_deviceList.getModel().getSize()];
            for(int i = 0; i < allSelected.length; i++)
               allSelected[i] = i;
            _deviceList.setSelectedIndices(allSelected);
         }
      });
      c.gridy = 0;
      c.weighty = 1.0;
      checkPanel.add(_allButton, c);

      // "None" button
      _noneButton = new MVPButton("None");
      _noneButton.setEnabled(false);
      _noneButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _deviceList.clearSelection();
         }
      });
      c.gridy = 1;
      c.weighty = 0.0;
      checkPanel.add(_noneButton, c);


      // Hook up a list listener so that the "All" and "None" buttons
      // can be enabled or disabled, as needed.
      _deviceList.getModel().addListDataListener(new ListDataListener()
      {
         public void intervalAdded(ListDataEvent e)
         {
            contentsChanged(e);
         }

         public void intervalRemoved(ListDataEvent e)
         {
            contentsChanged(e);
         }

         public void contentsChanged(ListDataEvent e)
         {
            checkAllNoneButtons();
         }
      });

      // Hook up a list listener so that the "All" and "None" buttons
      // can be enabled or disabled, as needed.
      _deviceList.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(javax.swing.event.ListSelectionEvent e)
         {
            checkAllNoneButtons();
         }
      });

      add(checkPanel, BorderLayout.EAST);
   }

   /**
    * One list row: its id, a display name that toString returns for the renderer, a category used
    * as the icon key, and whether the folder's own device list contains it.
    */
   class Device
   {
      String _id;
      String _name = PopulateByManualSelection.LOADING_DISPLAY;
      String _type;
      boolean _member = false;

      public String toString()
      {
         return _name;
      }

      protected ImageIcon getIcon()
      {
         return (ImageIcon)(_type != null ? _icons.get(_type) : null);
      }

      protected String getId()
      {
         return _id;
      }

      protected String getType()
      {
         return _type;
      }

      /**
       * A device outside the folder is always available; one inside the folder is available only
       * if it was chosen manually. A folder member missing from _manualMembers is therefore shown
       * checked and cannot be changed.
       */
      protected boolean isAvailable()
      {
         return !_member || _manualMembers.contains(_id);
      }

      protected void setMember(boolean member)
      {
         _member = member;
      }

      protected void setName(String name)
      {
         _name = name;
      }

      protected void setType(String type)
      {
         _type = type;
      }

      protected Device(String id)
      {
         _id = id;
      }
   }
}
