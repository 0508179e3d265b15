/*
 * Shows an EmailSettings panel, obtained from the conduit as a visual proxy, as a page of a
 * scheduled email statistics job. refresh and enabling are passed on to the inner panel,
 * synchronize only checks its fields and sends nothing, and getRunData tags the inner run data as
 * "Email". The inner panel's completeness events 9 and 10 are raised again from this page with
 * "EmailSettings:" added to the front of the source.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;

public class ScheduledEmailStatisticsPage extends MVPanel implements ScheduledService
{
  /**
   * Copies each top-level child of the inner run data into a new map and returns ["Email", map],
   * for example ["Email", {emailConfig: {...}}].
   */
  public Element getRunData()
  {
    MapElem data = new MapElem();
    Element tmp = ((ScheduledService)_emailSettingsPanel).getRunData();
    for (Enumeration e = tmp.getChildNames(); e.hasMoreElements();)
    {
      String item = (String)e.nextElement();
      data.addChild(item, tmp.getChild(item));
    }
    return new ListElem().add("Email").add(data);
  }

  public void refresh()
  {
    _emailSettingsPanel.refresh();
  }

  /**
   * Removes every child and re-adds the inner panel as the only one. revalidate and repaint are
   * needed so that Swing lays out and shows the changed children.
   */
  public void refresh(Object o)
  {
    removeAll();
    add((JComponent)_emailSettingsPanel);
    revalidate();
    repaint();
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    ((JComponent)_emailSettingsPanel).setEnabled(b);
  }

  /**
   * Unlike EmailSettings.synchronize, this sends no Set request. The proxy must be an
   * EmailSettings for the cast to succeed.
   */
  public void synchronize(SynchronizationListener astr)
  {
    EmailSettings panel = (EmailSettings)_emailSettingsPanel;
    if (panel.hasValidData())
    {
      astr.synchronizationSucceeded(this);
    }
    else
    {
      astr.synchronizationFailed(this);
    }
  }

  protected boolean broadcastEvent(String source, int id)
  {
    return eventOccurred(this, source, id);
  }

  public ScheduledEmailStatisticsPage(OutputConduit conduit)
  {
    this(conduit, (ListElem)null);
  }

  public ScheduledEmailStatisticsPage(OutputConduit conduit, ListElem initial)
  {
    super(conduit);

    setLayout(new BorderLayout());

    // Initial data handed on to the settings panel
    HashMap initData = new HashMap(1);
    if (initial != null)
    {
      // The element at index 1 of the initial list is taken as the settings map and passed on
      // under "InitialData".
      MapElem specs = (MapElem)((Element)initial).getChild(1);
      if (specs != null) initData.put("InitialData", specs);
    }
    _emailSettingsPanel =
      _conduit.requestVisualProxy("clientui.device.printer.statistics.EmailSettings", initData);

    MVEventListener evtListener =
      new MVEventListener()
      {
        public boolean eventOccurred(Object source, Object id, int param)
        {
          // This page becomes the event source, and the id, which is the inner panel's label
          // string, gets "EmailSettings:" added to its front.
          return broadcastEvent(new StringBuffer("EmailSettings:").append(id).toString(), param);
        }
      };
    _emailSettingsPanel.registerForEvent(10, evtListener);
    _emailSettingsPanel.registerForEvent(9, evtListener);
    // Events 4 to 8, 11 and 12 go to this page directly, without being renamed.
    for (int i = 4; i <= 8; i++)
    {
      _emailSettingsPanel.registerForEvent(i, this);
    }
    _emailSettingsPanel.registerForEvent(11, this);
    _emailSettingsPanel.registerForEvent(12, this);
  }

  VisualProxy _emailSettingsPanel;
}
