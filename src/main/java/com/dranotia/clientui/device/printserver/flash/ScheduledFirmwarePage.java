/*
 * Hosts two proxied subpanels obtained from the conduit, a flash panel and a print-server
 * selection panel, and shows one of them at a time depending on the criteria passed to
 * refresh(Object). The schedule's run data is taken entirely from the flash panel. The constructor
 * wires events from both children upward. Types 9 and 10 are rebroadcast with a prefix naming the
 * subpanel, and types 4 to 8, 11 and 12 go to this panel's own eventOccurred. synchronize() runs
 * on the conduit and passes the device names found under the run data's "data" child to a
 * DiscoveryProfileComparator.
 */
package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JComponent;

public class ScheduledFirmwarePage extends MVPanel implements ScheduledService {
  VisualProxy _flashPanel;
  VisualProxy _printServerSelectionPanel;

  /**
   * Uses this panel as the event source, so the parent sees events from either subpanel as coming
   * from here.
   */
  protected boolean broadcastEvent(String name, int type){
    return eventOccurred(this, name, type);
  }

  public Element getRunData() {
    MapElem data = new MapElem();

    // The flash proxy must implement ScheduledService. Each of its top-level children is added
    // under the same key to a new map, and the selection panel contributes nothing.
    Element scheduleData = ((ScheduledService) _flashPanel).getRunData();
    Enumeration scheduleDataKeys = scheduleData.getChildNames();
    while(scheduleDataKeys.hasMoreElements()) {
      String key = (String) scheduleDataKeys.nextElement();
      data.addChild(key, scheduleData.getChild(key));
    }

    return data;
  }

  public void refresh() {
    _printServerSelectionPanel.refresh();
    _flashPanel.refresh();
  }

  /**
   * criteria must be non-null. Only the exact string "FirmwareDownload" shows the flash panel, and
   * any other value shows the selection panel.
   */
  public void refresh(Object criteria) {
    removeAll();

    if(criteria.equals("FirmwareDownload")) {
      add((JComponent)_flashPanel);
    } else {
      add((JComponent)_printServerSelectionPanel);
    }

    // Needed after swapping children so the layout and the display pick up the new component.
    revalidate();
    repaint();
  }

  public void setEnabled(boolean value) {
    super.setEnabled(value);

    ((JComponent)_flashPanel).setEnabled(value);
    ((JComponent)_printServerSelectionPanel).setEnabled(value);
  }

  public void synchronize(final SynchronizationListener listener) {
    // The work is posted to the conduit, so the listener is called from that runnable and not from
    // the caller.
    _conduit.post(new Runnable() {
      public void run() {
        try {
          ListElem devicesWithProfiles = new ListElem();
          // Expects the run data to have a "data" child whose child names identify devices. Each
          // name becomes one list entry.
          Element data = getRunData().getChild("data");

          Enumeration children = data.getChildNames();
          while(children.hasMoreElements()) {
            devicesWithProfiles.add(children.nextElement());
          }

          DiscoveryProfileComparator comparator = new DiscoveryProfileComparator(_conduit);
          comparator.addDevicesOutsideProfile(devicesWithProfiles);

          // Only an OutputConduitException thrown in this block reports failure to the listener.
          listener.synchronizationSucceeded(ScheduledFirmwarePage.this);
        } catch (OutputConduitException e) {
            listener.synchronizationFailed(ScheduledFirmwarePage.this);
        }
      }
    });
  }

  public ScheduledFirmwarePage(OutputConduit conduit) {
    // With null schedule data, neither subpanel receives an "InitialData" property.
    this(conduit, null);
  }

  public ScheduledFirmwarePage(OutputConduit conduit, MapElem scheduleData) {
    super(conduit);

    // add() without a constraint places a child at CENTER, so the single visible subpanel fills
    // this panel.
    setLayout(new BorderLayout());

    //the _flashPanel is the actual flash panel with the flashable check box
    //and the file chooser button.
    Hashtable properties = new Hashtable(2);
    //**DO NOT CHANGE THIS**
    properties.put("AllowFlashing", new Boolean(false));
    properties.put("EnableProxy", new Boolean(true));

    if(scheduleData != null) {
      properties.put("InitialData", scheduleData);
    }

    // The flash panel is created by class name through the conduit with the properties above.
    _flashPanel = _conduit.requestVisualProxy("clientui.device.printserver.flash.FlashPanel", properties);

    MVEventListener listener = new MVEventListener () {
      public boolean eventOccurred(Object source, Object data, int type){
        // For example, data "x" with type 9 is rebroadcast as "FirmwareDownload:x" with type 9.
        return broadcastEvent("FirmwareDownload:" + data,type);
      }
    };
    _flashPanel.registerForEvent(10, listener);
    _flashPanel.registerForEvent(9, listener);

    //The events the flash panel fires are also passed to this so the parent
    //of this can respond to them.
    for (int i = 4; i <= 8; i++){
      // Events of types 4 to 8, 11 and 12 reach this panel's own eventOccurred, so the parent can
      // respond to them.
      _flashPanel.registerForEvent(i, this);
    }
    _flashPanel.registerForEvent(11, this);
    _flashPanel.registerForEvent(12, this);

    // the _printServerSelectionPanel will only show print servers that have flash capability.
    HashMap propmap = new HashMap(2);
    // Passed as the "Capability" property, which limits the print servers the selection panel
    // offers.
    propmap.put("Capability", "capabilities.flashable\ntrue\nEQUAL\n");
    if(scheduleData != null) {
      propmap.put("InitialData", scheduleData);
    }

    _printServerSelectionPanel = _conduit.requestVisualProxy ("clientui.device.printserver.flash.PrintServerSelectionPanel", propmap);
    listener = new MVEventListener () {
      public boolean eventOccurred(Object source, Object data, int type) {
        // Same relay as the flash listener, but with the prefix "PrintServerSelection:".
        return broadcastEvent("PrintServerSelection:" + data, type);
      }
    };

    //All these events need to propagate up to the parent of this (which think this is a "flash panel")
    _printServerSelectionPanel.registerForEvent(10, listener);
    _printServerSelectionPanel.registerForEvent(9, listener);
    // forward event 0 to _flashPanel.
    _printServerSelectionPanel.registerForEvent(0, _flashPanel);

    for (int i = 4; i <= 8; i++){
      _printServerSelectionPanel.registerForEvent(i,this);
    }
    _printServerSelectionPanel.registerForEvent(11, this);
    _printServerSelectionPanel.registerForEvent(12, this);
  }
}
