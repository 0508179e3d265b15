/*
 * The scheduled-task form of the same two panels: it hosts a DownloadStatusPanel and a
 * PrinterSelectionPanel and shows one of them at a time through refresh(param). Events 10 and 9
 * from each child are re-sent through this panel's eventOccurred with the param prefixed by the
 * step name. Events 4 to 8, 11 and 12 come straight to this panel, and the printer panel's event 0
 * goes directly to the file panel. getCheckData and getRunData combine the device list with the
 * file panel's parameters, and synchronize checks the chosen devices against the discovery
 * profile.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JComponent;

public class ScheduledGenericFileDownloadPage extends MVPanel implements ScheduledService
{

   VisualProxy      _filedownloadPanel;
   VisualProxy      _printSelectionPanel;

   String Capability = "getAddresses.*.ipAddress\n.*\nEQUAL\nconnectedDevices.*.<name>.getAddresses.*.ipAddress\n.*\nEQUAL\nfamilyId\n65535\nGT\nNOT\nOR\nAND\n";

   public ScheduledGenericFileDownloadPage(OutputConduit conduit)
   {
      this(conduit, null);
   }

   /**
    * When intialData is non-null, it is passed to both child panels under the "InitialData"
    * option.
    */
   public ScheduledGenericFileDownloadPage(OutputConduit conduit, MapElem intialData)
   {
      super(conduit);
      
      setLayout(new BorderLayout());
      
      HashMap options = null;
      if (intialData != null)
      {
         options = new HashMap();
         options.put("InitialData", intialData);
         _filedownloadPanel = _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel", options);
      } else
      {
         _filedownloadPanel = _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel");
      }

      // For example, event 10 with param "Next" from the file panel becomes eventOccurred(this,
      // "FileSelection:Next", 10), so parents can tell which step sent it.
      MVEventListener filePanelListener = new MVEventListener()
      {
         public boolean eventOccurred(Object source, Object param, int id)
         {
            return broadcastEvent("FileSelection:" + param, id);
         }
      };
      _filedownloadPanel.registerForEvent(10, filePanelListener);
      _filedownloadPanel.registerForEvent(9, filePanelListener);
      for (int i = 4; i <= 8; i++)
      {
         _filedownloadPanel.registerForEvent(i, this);
      }
      _filedownloadPanel.registerForEvent(11, this);
      _filedownloadPanel.registerForEvent(12, this);

      HashMap options2 = new HashMap(1);
      options2.put("Capability", Capability);
      options2.put("type", "Device");
      options2.put("SelectedHelp", "GFDSelectedDevices");

      if (intialData != null)
      {
         options2.put("InitialData", intialData);
      }
      _printSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", options2);

      MVEventListener printerSelectListener = new MVEventListener()
      {
         public boolean eventOccurred(Object source, Object param, int id)
         {
            return broadcastEvent("DevicesSelection:" + param, id);
         }
      };
      _printSelectionPanel.registerForEvent(10, printerSelectListener);
      _printSelectionPanel.registerForEvent(9, printerSelectListener);
      // Event 0 from the printer panel goes to the file panel itself, not to this page.
      _printSelectionPanel.registerForEvent(0, _filedownloadPanel);
      for (int i = 4; i <= 8; i++)
      {
         _printSelectionPanel.registerForEvent(i, this);
      }
      _printSelectionPanel.registerForEvent(11, this);
      _printSelectionPanel.registerForEvent(12, this);
   }

   /**
    * Feeds the printer panel's updated device list into the file panel's newBuildParam; the
    * MapElem created first is replaced by that result.
    */
   public Element getCheckData()
   {
      MapElem data = new MapElem();

      String devices = ((PrinterSelectionPanel)_printSelectionPanel).getUpdatedList();
      data = (MapElem)((DownloadStatusPanel)_filedownloadPanel).newBuildParam(devices);

      return data;
   }

   /**
    * Same as getCheckData, but uses buildParam to produce the data for running the task.
    */
   public Element getRunData()
   {
      MapElem data = new MapElem();
      String devices = ((PrinterSelectionPanel)_printSelectionPanel).getUpdatedList();
      data = (MapElem)((DownloadStatusPanel)_filedownloadPanel).buildParam(devices);

      return data;

   }

   public void refresh()
   {
      _printSelectionPanel.refresh();
      _filedownloadPanel.refresh("");
   }

   /**
    * "DevicesSelection" shows the printer panel, and any other value shows the file panel; a null
    * param throws a NullPointerException at equals.
    */
   public void refresh(Object param)
   {
      removeAll();
      if (param.equals("DevicesSelection"))
      {
         add((JComponent)_printSelectionPanel);
      } else
      {
         add((JComponent)_filedownloadPanel);
      }

      revalidate();
      repaint();
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      ((JComponent)_filedownloadPanel).setEnabled(enabled);
      ((JComponent)_printSelectionPanel).setEnabled(enabled);

   }

   /**
    * The success or failure result is reported to the listener from inside the runnable posted to
    * the conduit, not on return from this method.
    */
   public void synchronize(final SynchronizationListener listener)
   {
      // The check is posted to the conduit and reports back to the listener.
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               // Determine out of profile devices from the check data.
               Element data = ScheduledGenericFileDownloadPage.this.getCheckData();

               Element printerSelectionData = data.getChild("printerSelection");
               String typeName = printerSelectionData.getChild("typeName").stringValue();
               // Devices are compared with the discovery profile only for a "deviceIdList"
               // selection; other selection types succeed without a check.
               if (typeName.equals("deviceIdList"))
               {
                  Element devices = printerSelectionData.getChild("typeData").getChild("devices");
                  // helper class to determine the devices outside the profile
                  new DiscoveryProfileComparator(_conduit).addDevicesOutsideProfile(devices);
               }
               listener.synchronizationSucceeded(ScheduledGenericFileDownloadPage.this);
            } catch (OutputConduitException ex)
            {
               listener.synchronizationFailed(ScheduledGenericFileDownloadPage.this);
            }
         }
      });
   }

   /**
    * Passes the prefixed param to this panel's own eventOccurred with this as the source.
    */
   protected boolean broadcastEvent(String param, int id)
   {
      return eventOccurred(this, param, id);
   }
}
