package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.FileStore;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The files of a file download (step FileSelection of GenericFileDownloadPage and of its scheduled
 * page) and the download itself. The files are added from this computer, or (a scheduled
 * download's InitialData) are those the server keeps; the devices come from the device step
 * (postUpdatedList, or event 0 of its selection panel): "all", folders or devices, ';' between
 * them. The download (synchronize) puts the files into the server's file store (util/FileStore,
 * as "GenericFileDownload/name") and has the server send them to the devices (CallService
 * GenericFileDownload Control ["Run", run data]), then tells the status of each device. Run data
 * (buildParam): {printerSelection {typeName all|folderList|deviceIdList, typeData {devices}}, files
 * [{fileName, name}]}.
 */
public class DownloadStatusPanel extends MVPanel
{
   /**
    * Also the prefix of every stored name: "GenericFileDownload/" plus the file name.
    */
   static final String SERVICE = "GenericFileDownload";

   Vector _listeners = new Vector(1);
   /**
    * _files, _local and _stored are parallel: table row i is element i of both vectors. addRow and
    * Remove keep them in step.
    */
   DefaultTableModel _files = new DefaultTableModel(new Object[] { VisualProxy._labels.getString("Name"), VisualProxy._labels.getString("Size") }, 0)
   {
      public boolean isCellEditable(int row, int column)
      {
         return false;
      }
   };
   /** The file of each row on this computer; null once the server keeps it. */
   Vector _local = new Vector();
   /** The name of each row in the server's file store. */
   Vector _stored = new Vector();
   JTable _table = new JTable(_files);
   /**
    * Stays empty until the device step posts a list. Empty devices give deviceIdList with no ids.
    */
   String _devices = "";

   public DownloadStatusPanel(OutputConduit conduit)
   {
      this(conduit, new HashMap(1));
   }

   public DownloadStatusPanel(OutputConduit conduit, HashMap params)
   {
      super(conduit);
      setLayout(new BorderLayout(0, 5));
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      add(new MVPLabel("FilesToDownload"), BorderLayout.NORTH);
      add(new JScrollPane(_table), BorderLayout.CENTER);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      MVPButton add = new MVPButton("Add...");
      add.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onAdd();
         }
      });
      buttons.add(add);
      MVPButton remove = new MVPButton("Remove");
      remove.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // getSelectedRow gives the lowest selected row, so rows go one at a time, each removed
            // from all three lists, until none is selected.
            for (int row = _table.getSelectedRow(); row != -1; row = _table.getSelectedRow())
            {
               _files.removeRow(row);
               _local.removeElementAt(row);
               _stored.removeElementAt(row);
            }
            changed();
         }
      });
      buttons.add(remove);
      add(buttons, BorderLayout.SOUTH);

      // A scheduled download's files are already on the server: no local file and a blank size.
      if (params.containsKey("InitialData"))
         for (ElementIterator i = ((Element) params.get("InitialData")).getChild("files").iterator(); i.hasNext();)
         {
            Element file = i.next();
            // fileName is the name in the file store. name is the name shown.
            addRow(null, file.getChild("fileName").stringValue(), file.getChild("name").stringValue(), "");
         }
   }

   public void initialize()
   {
      // initialize runs off the event thread, so changed() is queued to it.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            changed();
         }
      });
   }

   void addRow(File local, String stored, String name, String size)
   {
      // All three lists grow together, which keeps them parallel.
      _local.addElement(local);
      _stored.addElement(stored);
      _files.addRow(new Object[] { name, size });
   }

   void onAdd()
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setMultiSelectionEnabled(true);
      // Only an approved choice adds files. Cancel changes nothing.
      if (chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), VisualProxy._labels.getString("Add")) == JFileChooser.APPROVE_OPTION)
      {
         File[] files = chooser.getSelectedFiles();
         // The size shown is the length in bytes, as text.
         for (int i = 0; i < files.length; i++)
            addRow(files[i], SERVICE + "/" + files[i].getName(), files[i].getName(), String.valueOf(files[i].length()));
         changed();
      }
   }

   /** The files changed: the listeners are told, and the step is complete while there is a file. */
   void changed()
   {
      for (int i = 0; i < _listeners.size(); i++)
         ((DownloadStatusListener) _listeners.elementAt(i)).valueChanged(this);
      // Names are joined by ", ": rows a.bin and b.txt give "a.bin, b.txt", and no rows give "".
      String names = "";
      for (int row = 0; row < _files.getRowCount(); row++)
         names += ((row > 0) ? ", " : "") + _files.getValueAt(row, 0);
      // Event 10 when there is at least one file, 9 when the table is empty.
      eventOccurred(this, names, getTableData() ? 10 : 9);
   }

   public void addDownloadStatusListener(DownloadStatusListener listener)
   {
      _listeners.addElement(listener);
   }

   public void removeDownloadsStatusListener(DownloadStatusListener listener)
   {
      _listeners.removeElement(listener);
   }

   /** There are files to download. */
   public boolean getTableData()
   {
      return _files.getRowCount() > 0;
   }

   /** The devices chosen: "all", folders or devices, ';' between them. */
   public void postUpdatedList(String devices)
   {
      _devices = devices;
   }

   /** Event 0 of the device selection: the devices chosen. */
   public boolean eventOccurred(Object source, Object data, int event)
   {
      // Its own event 0 goes to super. Another source's event 0 is the device list and must be a
      // String.
      if ((event == 0) && (source != this))
      {
         postUpdatedList((String) data);
         return true;
      }
      return super.eventOccurred(source, data, event);
   }

   /** The run data of a download of the files, as they are named in the server's file store. */
   public Element newBuildParam(String devices)
   {
      ListElem ids = new ListElem();
      for (StringTokenizer st = new StringTokenizer(devices, ";"); st.hasMoreTokens();)
         ids.add(st.nextToken());
      // "all" gives all, with devices ["all"]. A list starting with "rootFolder" gives folderList.
      // Anything else gives deviceIdList. For example, "d1;d2" gives ids ["d1", "d2"].
      MapElem selection = new MapElem().add("typeName", devices.equals("all") ? "all" : devices.startsWith("rootFolder") ? "folderList" : "deviceIdList")
         .add("typeData", new MapElem().add("devices", ids));
      ListElem files = new ListElem();
      // fileName is the stored name of every row, whether uploaded or not. buildParam uploads
      // first.
      for (int row = 0; row < _files.getRowCount(); row++)
         files.add(new MapElem().add("fileName", _stored.elementAt(row)).add("name", _files.getValueAt(row, 0)));
      return new MapElem().add("printerSelection", selection).add("files", files);
   }

   /** As newBuildParam, once the files of this computer are in the server's file store. */
   public Element buildParam(String devices)
   {
      try
      {
         // A failed upload is reported as event 5, and the run data is still built.
         upload();
      }
      catch (MethodException e)
      {
         eventOccurred(this, VisualProxy._labels.getString("ErrorDownloadingFiles"), 5);
      }
      return newBuildParam(devices);
   }

   void upload() throws MethodException
   {
      // Rows already on the server (null) are skipped. Each upload sets its row to null, so a
      // later call does not send it again, even after a failure further on.
      for (int row = 0; row < _local.size(); row++)
         if (_local.elementAt(row) != null)
         {
            new FileStore(_conduit).putFile((File) _local.elementAt(row), (String) _stored.elementAt(row));
            _local.setElementAt(null, row);
         }
   }

   /** Downloads the files to the devices and tells how each one took them. */
   public void synchronize(final SynchronizationListener listener)
   {
      // Posted to a conduit thread, since the upload, the rule and the name lookups all block.
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               eventOccurred(DownloadStatusPanel.this, VisualProxy._labels.getString("DownloadingFiles"), 7);
               upload();
               // Runs [SERVICE, "Control", ["Run", run data]]. states maps each device to its
               // state, and only "SUCCESS" counts as downloaded.
               Element states = _conduit.callRule("CallService", new ListElem().add(SERVICE).add("Control")
                  .add(new ListElem().add("Run").add(newBuildParam(_devices))));
               for (Enumeration e = states.getChildNames(); e.hasMoreElements();)
               {
                  String device = (String) e.nextElement();
                  boolean done = states.getChild(device).stringValue().equals("SUCCESS");
                  // A failing name lookup fails the whole synchronize after the earlier devices
                  // were already reported.
                  eventOccurred(DownloadStatusPanel.this, MessageFormat.format(VisualProxy._labels.getString(done ? "FilesDownloadedToX" : "FilesNotDownloadedToX"),
                     new Object[] { _conduit.callMethod(device, "getName").stringValue() }), done ? 7 : 5);
               }
               // Success means the rule ran, whatever each device's state.
               listener.synchronizationSucceeded(DownloadStatusPanel.this);
            }
            catch (OutputConduitException e)
            {
               // Upload, rule and name failures all land here, since each is an
               // OutputConduitException.
               eventOccurred(DownloadStatusPanel.this, VisualProxy._labels.getString("ErrorDownloadingFiles"), 5);
               listener.synchronizationFailed(DownloadStatusPanel.this);
            }
         }
      });
   }
}
