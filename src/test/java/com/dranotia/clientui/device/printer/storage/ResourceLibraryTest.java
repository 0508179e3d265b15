/*
 * Works through the Resource Library. It enters a device password for one printer's print server,
 * uploads files to the library and removes one again. It then sends the rest to the printers'
 * disks and flash, and finally reads each storage device's file listing from the server. Test
 * files are made of zero bytes of a chosen size, so size alone decides whether a resource fits.
 * The chooser, the confirmation and the send wizard are modal, so the buttons that open them are
 * clicked in the background and each dialog is found among the open windows.
 */
package com.dranotia.clientui.device.printer.storage;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.device.password.UserDevicePassword;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.SortedTable;

import core.ElementIterator;
import core.ListElem;
import purple.CoreSession;

class ResourceLibraryTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The names of the files on a printer's disk or flash, from the stand-in. */
   static List<String> files(String printer, String device) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      List<String> names = new ArrayList<String>();
      // Asks the printer's file object for the listing of one storage device, collects the
      // fileName of each entry, then releases the session.
      for (ElementIterator i = s.callMethod(printer + ".storageManagement.files", "listing", new ListElem().add(device)).getChild("listing").iterator(); i.hasNext();) {
         names.add(i.next().getChild("fileName").stringValue());
      }
      s.releaseSession();
      return names;
   }

   static File file(String name, int size) throws Exception {
      // A fresh temporary directory for each file keeps names from clashing between calls.
      File file = new File(Files.createTempDirectory("resources").toFile(), name);
      Files.write(file.toPath(), new byte[size]);
      return file;
   }

   static JFileChooser chooser() throws Exception {
      // Finds the dialog by the chooser it contains, then returns that chooser.
      return all(window(java.awt.Dialog.class, d -> !all(d, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
   }

   @Test
   void addRemoveAndSendResourcesToPrinters() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      String printer = DeviceTaskWindow.discover("127.0.0.3").get(0);
      // a printer whose print server has a device password, entered for this session
      List<String> other = DeviceTaskWindow.discover("127.0.0.4");
      DeviceTaskWindow.launch(frame, "Enter Device Password");
      DeviceTaskWindow.select(frame, java.util.Arrays.asList(other.get(1)));
      MVPanel enter = waitFor("the password page", () -> all(frame.getContentPane(), UserDevicePassword.class).get(0));
      onEdt(() -> {
         // The password is typed into the first password field of the page.
         all(enter, javax.swing.JPasswordField.class).get(0).setText("ADMIN7");
         return null;
      });
      click(button(enter, "Apply"));
      waitFor("accepted", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The device password is accepted for this session.")));
      DeviceTaskWindow.launch(frame, "Resource Library");
      // The library may open in a window of its own, so every showing window is searched; null
      // keeps polling.
      ResourceTablePanel library = waitFor("the library", () -> {
         for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && !all(w, ResourceTablePanel.class).isEmpty()) {
               return all(w, ResourceTablePanel.class).get(0);
            }
         }
         return null;
      });
      JTable table = all(library, SortedTable.class).get(0);

      // a font and an overlay, the overlay too big for the printer's flash
      inBackground(() -> {
         click(button(library, "Upload..."));
         return null;
      });
      JFileChooser chooser = chooser();
      File font = file("Gothic.ttf", 30000);
      File overlay = file("Invoice.ovl", 1000000);
      onEdt(() -> {
         // Both files are chosen at once, so a single approval adds two rows.
         chooser.setSelectedFiles(new File[] { font, overlay });
         chooser.approveSelection();
         return null;
      });
      waitFor("two resources", () -> table.getRowCount() == 2);
      // each in the type its extension maps to
      assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("TrueType fonts", "PCL overlays")),
            onEdt(() -> new java.util.HashSet<Object>(java.util.Arrays.asList(table.getValueAt(0, 2), table.getValueAt(1, 2)))));

      // a third, removed again
      inBackground(() -> {
         click(button(library, "Upload..."));
         return null;
      });
      JFileChooser again = chooser();
      File extra = file("Extra.pfb", 100);
      onEdt(() -> {
         again.setSelectedFiles(new File[] { extra });
         again.approveSelection();
         return null;
      });
      waitFor("three resources", () -> table.getRowCount() == 3);
      onEdt(() -> {
         // Rows are found by name in column 0, because the row order is not fixed by the order of
         // upload.
         for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getValueAt(row, 0).equals("Extra.pfb")) {
               table.setRowSelectionInterval(row, row);
            }
         }
         return null;
      });
      inBackground(() -> {
         click(button(library, "Remove"));
         return null;
      });
      // Remove asks for confirmation before it drops the selected row.
      assertEquals("Remove the selected resources from the library?", dismissMessage());
      waitFor("two again", () -> table.getRowCount() == 2);

      // both to the printers' disks and flash memories: the overlay does not fit on either flash
      onEdt(() -> {
         // Every row is chosen, so both remaining resources are sent.
         table.selectAll();
         return null;
      });
      assertTrue(onEdt(table::isShowing), "choosing resources keeps the table shown");
      inBackground(() -> {
         click(button(library, "Send to Printers..."));
         return null;
      });
      MVWizard wizard = window(MVWizard.class, w -> true);
      FinalChoicePanel choice = waitFor("the choice", () -> all(wizard, FinalChoicePanel.class).get(0));
      JTable printers = all(choice, SortedTable.class).get(1);
      // The wizard's second table must show three chosen rows and Finish must be on; the test
      // waits for both.
      waitFor("disks and flash memories chosen", () -> (printers.getSelectedRowCount() == 3) && button(wizard, "Finish").isEnabled());
      inBackground(() -> {
         click(button(wizard, "Finish"));
         return null;
      });
      // The pattern expects two lines, each naming the flash of either printer as full, in either
      // order. The overlay at 1,000,000 bytes fails there, while the 30,000-byte font fits.
      assertTrue(dismissMessage().matches("Some resources could not be sent:(\n127.0.0.[34] \\(Flash\\): The storage device is full){2}"));
      // The first printer's disk takes both resources.
      waitFor("sent", () -> files(printer, "Disk").containsAll(java.util.Arrays.asList("Gothic.ttf", "Invoice.ovl")));
      assertTrue(files(printer, "Flash").contains("Gothic.ttf"));
      assertTrue(files(other.get(0), "Flash").contains("Gothic.ttf"));
      // The overlay that failed on the flash is not left there.
      assertFalse(files(printer, "Flash").contains("Invoice.ovl"));
   }
}
