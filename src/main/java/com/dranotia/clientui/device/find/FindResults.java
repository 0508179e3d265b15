/*
 * Lists the devices that a folder's getDevices returns, kept sorted by name, with an icon for each
 * device type and dimmed rows for devices outside a capability set. Folder and filter changes from
 * refresh(data) or the filter panel's event 0 are queued on the conduit with post. There
 * showFolder may create a temporary filtered folder, moves the folder observers, recomputes the
 * capable set and calls load. Load reads ids, names and types, then hands the result to the Swing
 * event thread, which rebuilds the model and restores the selection. Selection changes restart a
 * one-shot timer whose firing sends event 1.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The devices found by a search or held by a folder, sorted by name. refresh takes "Folder" (a
 * folder id; "", "NoFolder" or none clears the list) and "Capability" (a newline postfix filter;
 * devices outside it are shown dimmed and cannot be picked). With "Filtering" a filter selection
 * panel narrows the folder through a temporary folder. Event 1 goes out with the selected devices
 * joined by ';', or, with none selected, the folder (as "folder;filteredFolder" when filtered) or
 * "" without one. A change to a local entry it watches (LocalConduit.notifyLocalEvent) makes it
 * read its devices again.
 */
public class FindResults extends MVPanel implements EventListener, ListSelectionListener
{
   /**
    * Looked up by Entry._type; the static initializer fills it from the Core config's "DeviceNode"
    * keys, and a type with no key here keeps the renderer's default icon.
    */
   static Hashtable _icons = new Hashtable(5);

   Hashtable _params;
   DefaultListModel _model = new DefaultListModel();
   MVPList _list;
   Timer _timer;
   MVEventSource _filterPanel;

   /** The folder asked for, the folder whose devices are shown (it or its filtered folder). */
   String _folder = "";
   /**
    * Empty means no folder: no observers are added for it, and loading it empties the list.
    */
   String _shown = "";
   /**
    * Made by CreateTempFolder for the current filter; null when no filter applies or creation
    * failed, and destroyed by each showFolder and by shutDown.
    */
   String _filteredFolder = null;
   /**
    * The filter panel's newline postfix filter in the form tokens() splits; "true\n" means no
    * filter, so no temporary folder is made.
    */
   String _filter = "true\n";
   /**
    * Same form as _filter; "true\n" leaves every device selectable and "false\n" none.
    */
   String _capability = "true\n";
   /**
    * Temporary folder of the shown devices that meet _capability; its newDevices and
    * devicesRemoved events make the capable set be read again.
    */
   String _capabilityFolder = null;
   /**
    * Ids read from the capability folder; null means no restriction, and both the renderer and
    * dropIncapable treat it that way.
    */
   Set _capable = null;
   /**
    * Entries by id for the list last applied; each key has a nameChange observer, which load
    * removes for ids that drop out and shutDown removes for all of them.
    */
   Hashtable _entries = new Hashtable();
   /**
    * True while load rebuilds the model, so the selection changes it makes do not restart the
    * broadcast timer.
    */
   boolean _selecting = false;
   /** Reads started, and the latest shown: a read that ends after a later one is dropped. */
   java.util.concurrent.atomic.AtomicInteger _reads = new java.util.concurrent.atomic.AtomicInteger();
   /**
    * Touched only on the event thread. Example: reads 3 and 4 start, 4 lands and sets this to 4,
    * then 3 lands and is dropped because 3 < 4.
    */
   int _landed = 0;

   /** One device in the list. */
   class Entry
   {
      String _id;
      String _name;
      String _type;

      Entry(String id)
      {
         _id = id;
         // The name starts as the id and stays so until getName is read or a nameChange arrives.
         _name = id;
      }

      public String toString()
      {
         // DefaultListCellRenderer shows this text, so the list displays the device name.
         return _name;
      }
   }

   public FindResults(OutputConduit conduit, Hashtable params)
   {
      super(conduit);
      _params = params;
      setLayout(new BorderLayout());
      setBackground(Color.white);

      JPanel top = new JPanel(new BorderLayout());
      top.setBackground(Color.white);
      if (params.get("Title") instanceof JComponent)
      {
         JComponent title = (JComponent)params.get("Title");
         title.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         top.add(title, BorderLayout.NORTH);
      }
      if (Boolean.TRUE.equals(params.get("Filtering")))
      {
         // Only event 0 (a new filter) is handled here; the other registered event types pass to
         // the inherited eventOccurred.
         _filterPanel = _conduit.requestVisualProxy("clientui.filter.FilterSelectionPanel");
         _filterPanel.registerForEvent(0, this);
         for (int x = 4; x <= 8; x++)
            _filterPanel.registerForEvent(x, this);
         _filterPanel.registerForEvent(11, this);
         _filterPanel.registerForEvent(12, this);
         top.add((JComponent)_filterPanel, BorderLayout.CENTER);
      }
      add(top, BorderLayout.NORTH);

      _list = new MVPList(_model, "FindResults", "deviceFactory");
      String selection = (String)params.get("Selection");
      if ("None".equals(selection))
      {
         // With "None" both overrides do nothing, so neither clicks nor load's restore can select
         // a row.
         _list.setSelectionModel(new DefaultListSelectionModel()
         {
            public void setSelectionInterval(int a, int b) {}
            public void addSelectionInterval(int a, int b) {}
         });
      }
      else
      {
         _list.setSelectionMode("Single".equals(selection) ? ListSelectionModel.SINGLE_SELECTION
                                                           : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         // devices outside the capability cannot be picked
         _list.setSelectionModel(new DefaultListSelectionModel()
         {
            // Each set or add of a selection is followed by dropIncapable, so a row outside the
            // capable set is unselected at once.
            public void setSelectionInterval(int a, int b) { super.setSelectionInterval(a, b); dropIncapable(); }
            public void addSelectionInterval(int a, int b) { super.addSelectionInterval(a, b); dropIncapable(); }
         });
         // The mode set at 145 went to the model replaced at 148, so it is set again on the new
         // one.
         _list.getSelectionModel().setSelectionMode("Single".equals(selection) ? ListSelectionModel.SINGLE_SELECTION
                                                           : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      }
      if (params.get("DoubleClickAction") instanceof Action)
         _list.setDoubleClickAction((Action)params.get("DoubleClickAction"));
      _list.setCellRenderer(new DefaultListCellRenderer()
      {
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
         {
            super.getListCellRendererComponent(list, value, index, selected, focus);
            Entry entry = (Entry)value;
            if (entry._type != null && _icons.containsKey(entry._type))
               setIcon((ImageIcon)_icons.get(entry._type));
            // A row is dimmed when the list is disabled or its id is not in a non-null _capable.
            setEnabled(list.isEnabled() && (_capable == null || _capable.contains(entry._id)));
            return this;
         }
      });
      _list.addListSelectionListener(this);
      if (params.containsKey("Capability"))
         _capability = (String)params.get("Capability");

      // With no BroadcastDelay, a single selection broadcasts at once; a multiple one waits 1100
      // ms. For example, three clicks 0.5 s apart each restart the timer and give one event 1.
      int delay = params.containsKey("BroadcastDelay") ? ((Integer)params.get("BroadcastDelay")).intValue()
                : "Single".equals(selection) ? 0 : 1100;
      _timer = new Timer(delay, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            broadcast();
         }
      });
      // One-shot: a firing sends one broadcast, and only a later restart sends another.
      _timer.setRepeats(false);

      JScrollPane scroll = new JScrollPane(_list);
      scroll.setBorder(BorderFactory.createEmptyBorder());
      add(scroll, BorderLayout.CENTER);

      // Local entry changes arrive at localEvent, which reloads the shown folder.
      LocalConduit.getInstance().addLocalObserver(this, "modifiedLocalEntry");
   }

   public FindResults(OutputConduit conduit)
   {
      this(conduit, new Hashtable(1));
   }

   public void initialize()
   {
      if (_filterPanel != null)
         ((MVPanel)_filterPanel).initialize();
   }

   public void localEvent(String event)
   {
      refresh();
   }

   /** Reads the shown folder's devices again. */
   public void refresh()
   {
      // Captured now so the read targets the folder shown at this call; load drops the result if
      // _shown has changed by the time it ends.
      final String shown = _shown;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            load(shown);
         }
      });
   }

   public void refresh(Object data)
   {
      final Hashtable args = (Hashtable)data;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            if (args.containsKey("Capability"))
               _capability = (String)args.get("Capability");
            if (args.containsKey("Folder"))
            {
               String folder = (String)args.get("Folder");
               // A null or "NoFolder" folder becomes "", so showFolder empties the list and
               // broadcasts "".
               _folder = (folder == null || folder.equals("NoFolder")) ? "" : folder;
               showFolder(true);
            }
            else if (args.containsKey("Capability"))
            {
               // A capability change alone recomputes the capable set without reloading devices or
               // broadcasting.
               setCapability();
            }
         }
      });
   }

   public boolean eventOccurred(Object source, Object data, int type)
   {
      if (source == _filterPanel && type == 0)
      {
         // Stored at once but applied on the conduit thread, where showFolder makes a new filtered
         // folder from it.
         _filter = (String)data;
         _conduit.post(new Runnable()
         {
            public void run()
            {
               showFolder(true);
            }
         });
         return true;
      }
      return super.eventOccurred(source, data, type);
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _list.setEnabled(enabled);
      if (_filterPanel != null)
         ((JComponent)_filterPanel).setEnabled(enabled);
   }

   public void shutDown()
   {
      super.shutDown();
      // Stopping the timer keeps a pending selection broadcast from firing after shutdown.
      _timer.stop();
      LocalConduit.getInstance().removeLocalObserver(this, "modifiedLocalEntry");
      stopObserving(_shown);
      for (Enumeration e = _entries.keys(); e.hasMoreElements();)
         _conduit.removeObserver((String)e.nextElement(), "nameChange", this, new RemoveObserverAdapter());
      if (_filterPanel != null)
         ((MVPanel)_filterPanel).shutDown();
      // Both temporary folders are destroyed; destroy skips a null id.
      destroy(_filteredFolder);
      destroy(_capabilityFolder);
   }

   /** Event 0 of an observed folder or device: its devices or a device's name changed. */
   public void event(String object, String event, Element data)
   {
      // A rename updates the entry and then re-places it on the event thread so the list stays
      // sorted.
      if (event.equals("nameChange"))
      {
         final Entry entry = (Entry)_entries.get(object);
         if (entry != null)
         {
            entry._name = data.stringValue();
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  place(entry);
               }
            });
         }
      }
      else if (object.equals(_capabilityFolder))
      {
         // events come on the conduit's event thread, which also delivers the replies
         _conduit.post(new Runnable()
         {
            public void run()
            {
               readCapable();
            }
         });
      }
      else if (object.equals(_shown))
      {
         final String shown = _shown;
         _conduit.post(new Runnable()
         {
            public void run()
            {
               load(shown);
            }
         });
      }
   }

   public void valueChanged(ListSelectionEvent e)
   {
      // Adjusting events and those caused by load's rebuild are ignored; any other change restarts
      // the timer.
      if (!e.getValueIsAdjusting() && !_selecting)
         _timer.restart();
   }

   /** The selected devices joined by ';'; with none, the folder target. */
   protected void broadcast()
   {
      String selection = "";
      Object[] selected = _list.getSelectedValues();
      for (int i = 0; i < selected.length; i++)
         selection += (i > 0 ? ";" : "") + ((Entry)selected[i])._id;
      if (selection.length() == 0)
         selection = getFolderTarget();
      eventOccurred(this, new String(selection), 1);
   }

   protected String getFolderTarget()
   {
      if (_folder.length() == 0)
         return "";
      // Example: folder f1 filtered through temporary folder t7 gives "f1;t7".
      return _filteredFolder != null ? _folder + ";" + _filteredFolder : _folder;
   }

   /**
    * Runs on the conduit thread: shows the folder, through a filtered folder when a filter is set.
    * One at a time: the conduit's threads run a folder and a filter chosen one after the other at
    * once, and the earlier could end last.
    */
   protected synchronized void showFolder(boolean announce)
   {
      // The folder asked for is shown unless a filtered folder is made.
      String shown = _folder;
      try
      {
         // a filtered folder keeps the folder it was made for, so each change makes a new one
         destroy(_filteredFolder);
         _filteredFolder = null;
         // A filtered folder is made only for a non-empty folder with a filter other than
         // "true\n".
         if (_folder.length() > 0 && !_filter.equals("true\n"))
         {
            MapElem spec = new MapElem();
            spec.addChild("folder", new StringElem(_folder));
            spec.addChild("filter", tokens(_filter));
            _filteredFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(spec)).stringValue();
         }
         if (_filteredFolder != null)
            shown = _filteredFolder;
      }
      catch (OutputConduitException e)
      {
         // If creation fails, the unfiltered folder is shown instead.
         _filteredFolder = null;
      }
      // Observers move from the previous shown folder to the new one.
      stopObserving(_shown);
      _shown = shown;
      if (_shown.length() > 0)
      {
         _conduit.addObserver(_shown, "newDevices", this, new AddObserverAdapter());
         _conduit.addObserver(_shown, "devicesRemoved", this, new AddObserverAdapter());
      }
      // The capable set is recomputed against the new _shown before its devices are read.
      setCapability();
      load(_shown);
      if (announce)
      {
         // Queued after load's own event-thread update, so the broadcast sees the rebuilt list;
         // stopping the timer first drops any pending selection broadcast.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               _timer.stop();
               broadcast();
            }
         });
      }
   }

   /** Runs on the conduit thread: reads the devices of a folder and their names and types. */
   protected void load(String folder)
   {
      // Numbers each read, so the event-thread step can drop a read that lands after a later one.
      final int read = _reads.incrementAndGet();
      final Vector entries = new Vector();
      if (folder.length() > 0)
      {
         try
         {
            for (ElementIterator i = _conduit.callMethod(folder, "getDevices").iterator(); i.hasNext();)
            {
               String id = i.next().stringValue();
               // A known id reuses its entry, so its nameChange observer is not added twice.
               Entry entry = (Entry)_entries.get(id);
               if (entry == null)
               {
                  entry = new Entry(id);
                  _conduit.addObserver(id, "nameChange", this, new AddObserverAdapter());
               }
               try
               {
                  // If this read fails, the entry keeps its earlier name and type, or the id and a
                  // null type if it is new.
                  Hashtable info = _conduit.getData(new String[] { id + ".familyId", id + ".getName" });
                  int familyId = ((Element)info.get(id + ".familyId")).intValue();
                  // familyId below -1 gives PrintServer, 0 to 65535 Printer, and anything else
                  // SNMPPrinter. For example, -1 and 65536 both give SNMPPrinter.
                  entry._type = familyId < -1 ? "PrintServer" : (familyId > -1 && familyId < 65536) ? "Printer" : "SNMPPrinter";
                  entry._name = ((Element)info.get(id + ".getName")).stringValue();
               }
               catch (GetDataException e) {}
               entries.addElement(entry);
            }
         }
         catch (OutputConduitException e) {}
      }
      // The shown folder changed during the read, so this result is not applied.
      if (!folder.equals(_shown))
         return;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            if (read < _landed)
               return;
            _landed = read;
            // The ids left in old have dropped out of the folder and lose their nameChange
            // observers.
            Hashtable old = _entries;
            _entries = new Hashtable();
            for (Enumeration e = entries.elements(); e.hasMoreElements();)
            {
               Entry entry = (Entry)e.nextElement();
               _entries.put(entry._id, entry);
               old.remove(entry._id);
            }
            for (Enumeration e = old.keys(); e.hasMoreElements();)
               _conduit.removeObserver((String)e.nextElement(), "nameChange", FindResults.this, new RemoveObserverAdapter());
            // The selection is taken before the model is cleared and restored by object identity,
            // which works because load reuses known entries.
            Object[] selected = _list.getSelectedValues();
            _selecting = true;
            _model.removeAllElements();
            for (Enumeration e = entries.elements(); e.hasMoreElements();)
               place((Entry)e.nextElement());
            for (int i = 0; i < selected.length; i++)
            {
               int index = _model.indexOf(selected[i]);
               if (index != -1)
                  _list.addSelectionInterval(index, index);
            }
            _selecting = false;
            // If some selected devices are gone, the timer is restarted so the smaller selection
            // is broadcast.
            if (_list.getSelectedIndices().length != selected.length)
               _timer.restart();
         }
      });
   }

   /** Puts an entry in its sorted place (on the event thread). */
   protected void place(Entry entry)
   {
      // Whether the entry was selected is recorded before it is removed, so that it can be
      // selected again at its new index.
      boolean selected = _model.contains(entry) && _list.isSelectedIndex(_model.indexOf(entry));
      _model.removeElement(entry);
      int index = 0;
      // Linear scan past every name that compares less or equal, ignoring case. Example: with "b"
      // and "C" already listed, "B" goes in at index 1, after "b".
      while (index < _model.size() && ((Entry)_model.get(index))._name.compareToIgnoreCase(entry._name) <= 0)
         index++;
      _model.add(index, entry);
      if (selected)
         _list.addSelectionInterval(index, index);
   }

   /** Runs on the conduit thread: works out which shown devices meet the capability. */
   protected void setCapability()
   {
      // No temporary folder is needed for "true\n", for "false\n" or when no folder is shown. An
      // empty set dims every device, while null dims none.
      if (_capability.equals("true\n") || _capability.equals("false\n") || _shown.length() == 0)
      {
         destroy(_capabilityFolder);
         _capabilityFolder = null;
         _capable = _capability.equals("false\n") ? new HashSet() : null;
         repaintLater();
         return;
      }
      try
      {
         destroy(_capabilityFolder);
         MapElem spec = new MapElem();
         spec.addChild("folder", new StringElem(_shown));
         spec.addChild("filter", tokens(_capability));
         _capabilityFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(spec)).stringValue();
         // Observers are added before the first read, so changes after it also trigger
         // readCapable.
         _conduit.addObserver(_capabilityFolder, "newDevices", this, new AddObserverAdapter());
         _conduit.addObserver(_capabilityFolder, "devicesRemoved", this, new AddObserverAdapter());
         readCapable();
      }
      catch (OutputConduitException e)
      {
         // On failure _capable keeps its previous value.
         _capabilityFolder = null;
      }
   }

   protected void readCapable()
   {
      Set capable = new HashSet();
      try
      {
         for (ElementIterator i = _conduit.callMethod(_capabilityFolder, "getDevices").iterator(); i.hasNext();)
            capable.add(i.next().stringValue());
      }
      catch (OutputConduitException e) {}
      catch (NullPointerException e) {}
      // If the read fails, the set stays empty and every device is dimmed.
      _capable = capable;
      repaintLater();
   }

   void repaintLater()
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // Selections of devices that just became incapable are dropped before the list
            // repaints.
            dropIncapable();
            _list.repaint();
         }
      });
   }

   /** Unselects the devices outside the capability. */
   void dropIncapable()
   {
      // Null _capable means no restriction, so nothing is unselected.
      if (_capable == null || _list == null)
         return;
      ListSelectionModel model = _list.getSelectionModel();
      for (int i = 0; i < _model.size(); i++)
      {
         if (model.isSelectedIndex(i) && !_capable.contains(((Entry)_model.get(i))._id))
            model.removeSelectionInterval(i, i);
      }
   }

   void stopObserving(String folder)
   {
      if (folder != null && folder.length() > 0)
      {
         _conduit.removeObserver(folder, "newDevices", this, new RemoveObserverAdapter());
         _conduit.removeObserver(folder, "devicesRemoved", this, new RemoveObserverAdapter());
      }
   }

   void destroy(String folder)
   {
      if (folder != null)
         _conduit.callRule("DestroyTempFolder", new ListElem().add(folder), new RuleAdapter());
   }

   /** "a\nb\nEQUAL\n" as [a, b, EQUAL]. */
   static ListElem tokens(String filter)
   {
      // Each "\n" ends a token, and a "\n" right after another adds "". Example: "a\n\nb\n" gives
      // [a, "", b], and text after the last "\n" is dropped.
      ListElem list = new ListElem();
      String last = "";
      for (StringTokenizer tok = new StringTokenizer(filter, "\n", true); tok.hasMoreTokens();)
      {
         String token = tok.nextToken();
         if (token.equals("\n"))
         {
            list.add(last);
            last = "";
         }
         else
            last = token;
      }
      return list;
   }

   static
   {
      try
      {
         // On an IOException the icons loaded before it stay in _icons, and the error is printed.
         ConfigResource res = ConfigResourceManager.getConfigResource("Core");
         Enumeration keys = res.getKeys("DeviceNode");
         while (keys.hasMoreElements())
         {
            String key = (String)keys.nextElement();
            _icons.put(key, new ImageIcon(ImageLoader.getImage(res.getValue("DeviceNode." + key))));
         }
      }
      catch (IOException e)
      {
         System.err.println("Error loading FindResults icons: " + e.getMessage());
      }
   }
}
