/*
 * Drives the scheduling wizard to send a font resource to a printer, then edits the saved event to
 * send it to all printers. Two resources are first put in the server's library through a raw
 * session, so the wizard has both a font and an overlay to list. The wizard is stepped through on
 * screen, and the result is read back two ways: from the row in the schedule table and from the
 * event's parameters in the server's schedule. Each test opens its own windows, and they are all
 * disposed after it.
 */
package com.dranotia.clientui.device.printer.storage;

import static com.dranotia.Gui.*;
import static com.dranotia.clientui.schedule.ScheduleTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.schedule.ScheduleTable;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.SortedTable;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import purple.CoreSession;

class ScheduleResourcesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** Puts a file in the server's resource library, as another client uploads it. */
   static void resource(String type, String name) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      String path = "StorageDownloadFiles/" + type + "/" + name;
      // The upload takes two calls: startPutTransaction returns a transactionId, and putNext sends
      // the data under that id. The data is 1000 bytes that no test reads back.
      Element put = s.callMethod("fileStore", "startPutTransaction", new ListElem().add(new MapElem().add("fileName", path)));
      s.callMethod("fileStore", "putNext", new ListElem().add(new MapElem().add("transactionId", put.getChild("transactionId")).add("data", new ObjectElem(new byte[1000]))));
      // The stored path is then registered with the download service under the same type, with an
      // empty description.
      s.callMethod("storageDownloaderService", "Configure", new ListElem().add("Add").add(new MapElem().add("description", "").add("path", path).add("type", type)));
      s.releaseSession();
   }

   /** The resources and printers of an event, as the page sent them. */
   static Element devices(Element event) {
      return event.getChild("parameters").getChild("printerSelection").getChild("typeData").getChild("devices");
   }

   /** The shown resource table of the wizard once it lists that many resources. */
   static JTable resources(Window wizard, int rows) throws Exception {
      // The row count tells the views apart: with both resources uploaded, the full table has 2
      // rows and the Fonts node's table has 1. Only a showing table counts, so a hidden one from
      // an earlier step is skipped.
      return waitFor("the resources", () -> all(wizard, SortedTable.class).stream().filter(t -> t.isShowing() && (t.getRowCount() == rows)).findFirst().orElse(null));
   }

   @Test
   void scheduleSendingAFontToAPrinterAndEditIt() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Index 0 of the discovered names is the device that is later picked as the event's printer.
      String printer = DeviceTaskWindow.discover("127.0.0.3").get(0);
      resource("FontTrueType", "Gothic.ttf");
      resource("OverlayPCL", "Invoice.ovl");
      Window task = scheduleTask(frame);
      Window wizard = wizard(task, "Add");
      click(waitFor("the event", () -> button(wizard, "Send resources to printers")));
      // Two steps lead from the choice of event to the resource page.
      next(wizard);
      next(wizard);
      // the font, in the table of the tree's Fonts node
      resources(wizard, 2);
      // Tree row 1 is the node whose table then holds only the font, which the one-row wait below
      // confirms. Swing state is changed on the event thread, as it is everywhere here.
      onEdt(() -> {
         all(wizard, JTree.class).get(0).setSelectionRow(1);
         return null;
      });
      JTable fonts = resources(wizard, 1);
      onEdt(() -> {
         // Selecting all of the one-row table chooses only the font and leaves the overlay out.
         fonts.selectAll();
         return null;
      });
      next(wizard);
      DeviceTaskWindow.pick(waitFor("the printers", () -> all(wizard, PrinterSelectionPanel.class).get(0)), java.util.Arrays.asList(printer));
      finish(wizard);

      // The row's columns are joined by " | ". The second column is empty, and the third begins
      // the one-time schedule.
      String when = waitFor("the event listed", () -> rows(task).size() == 1 ? rows(task).get(0) : null);
      assertTrue(when.startsWith("Send resources to printers |  | Once on "), when);
      Element event = schedule().getChild(0);
      assertEquals("StorageDownloader", event.getChild("service").stringValue());
      Element sent = devices(event);
      // One printer and one font give exactly one entry, sent to the disk by TFTP.
      assertEquals(1, sent.getNumChildren());
      assertEquals(printer + " Disk TFTP", sent.getChild(0).getChild("deviceName").stringValue() + " " + sent.getChild(0).getChild("target").stringValue()
            + " " + sent.getChild(0).getChild("method").stringValue());

      // Edit reopens it with the font and the printer chosen; all printers then take it on disk and flash
      JTable events = all(all(task, ScheduleTable.class).get(0), JTable.class).get(0);
      // A row must be selected before Edit, so that the wizard opens on this event.
      onEdt(() -> {
         events.setRowSelectionInterval(0, 0);
         return null;
      });
      Window edit = wizard(task, "Edit");
      next(edit);
      next(edit);
      // On reopening, the full 2-row table comes back with the saved font alone selected.
      JTable chosen = resources(edit, 2);
      waitFor("the font chosen", () -> (chosen.getSelectedRowCount() == 1) && chosen.getValueAt(chosen.getSelectedRow(), 0).equals("Gothic.ttf"));
      next(edit);
      waitFor("the printer listed", () -> all(edit, JList.class).stream().anyMatch(l -> l.isShowing() && (l.getModel().getSize() == 1)));
      click(button(edit, "All printers"));
      finish(edit);
      // All printers makes the entry count grow from 1 to 2. The wait polls the server's schedule
      // until it does.
      Element resent = waitFor("rescheduled", () -> (devices(schedule().getChild(0)).getNumChildren() == 2) ? devices(schedule().getChild(0)) : null);
      // The entry at index 1 keeps the file id of the first send. Entries are ordered disk first,
      // then flash.
      assertEquals(sent.getChild(0).getChild("fileId"), resent.getChild(1).getChild("fileId"));
      assertEquals("Disk Flash", resent.getChild(0).getChild("target").stringValue() + " " + resent.getChild(1).getChild("target").stringValue());
   }
}
