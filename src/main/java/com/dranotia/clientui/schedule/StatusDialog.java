package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import javax.swing.JFrame;

/**
 * The modal dialog, with a Close button, that ScheduleTable opens on the status of an event's last
 * run (the proxy is a ScheduleStatusPanel, which gives the title).
 */
public class StatusDialog extends MVDialog {
   public StatusDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy) {
      // TYPE_CLOSE gives the dialog one button, Close. The title comes from the proxy.
      super(parent, conduit, proxy, MVDialog.TYPE_CLOSE);
   }
}
