/*
 * Drives the Storage Devices task of a printer that has a disk and a flash. It checks file
 * listing, copy, move, rename, delete, optimize, format, lock and unlock, as well as the disk's
 * buffer and job-accounting settings. open() launches the task and returns the two panels, always
 * disk first. The helpers read the panels' tables, click tool buttons found by tool tip, and
 * answer the modal confirmations from a background click. Success is judged from the frame's
 * message lines, from the panels' labels, and from direct calls on a second session.
 */
package com.dranotia.clientui.device.printer.storage;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;

import core.ListElem;
import purple.CoreSession;

class StorageDevicesTest {
   /**
    * Both fields are set by open(). panels() reads frame, so open() must run before it.
    */
   MarkVisionFrame frame;
   String printer;

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The Storage Devices page of a printer with a disk and a flash (127.0.0.3), its disk's and flash's panels. */
   List<StorageDevicePanel> open() throws Exception {
      frame = DeviceTaskWindow.open(false);
      printer = DeviceTaskWindow.discover("127.0.0.3").get(0);
      DeviceTaskWindow.launch(frame, "Storage Devices");
      DeviceTaskWindow.select(frame, Arrays.asList(printer));
      // An empty "before" list means any pair of listed panels is accepted.
      return panels(Arrays.asList());
   }

   /** The disk's and flash's panels other than those before (the task opened again, for the printer still selected). */
   List<StorageDevicePanel> panels(List<StorageDevicePanel> before) throws Exception {
      List<StorageDevicePanel> panels = waitFor("the disk and the flash", () -> {
         List<StorageDevicePanel> found = all(frame.getContentPane(), StorageDevicePanel.class);
         // A pair counts only when there are exactly two panels, the first is new and both tables
         // have finished listing. On reopening, this skips the previous page's panels.
         return ((found.size() == 2) && !before.contains(found.get(0)) && listed(found.get(0)) && listed(found.get(1))) ? found : null;
      });
      // Asserting the order lets callers take index 0 as the disk and index 1 as the flash.
      assertEquals("Disk", panels.get(0)._device);
      return panels;
   }

   static JTable table(StorageDevicePanel panel) {
      return all(panel, SortedTable.class).get(0);
   }

   static int rows(StorageDevicePanel panel) {
      // Returns 0 while the panel has no table yet, so get(0) is never called on an empty list.
      return all(panel, SortedTable.class).isEmpty() ? 0 : table(panel).getRowCount();
   }

   /** The table lists its files: a row shows "--" until its cells are read. */
   static boolean listed(StorageDevicePanel panel) {
      return (rows(panel) > 0) && !files(panel).contains("--");
   }

   /** The file names the panel's table lists, in name order (on the event thread). */
   static List<String> files(StorageDevicePanel panel) {
      List<String> names = new java.util.ArrayList<String>();
      for (int row = 0; row < table(panel).getRowCount(); row++) {
         names.add(table(panel).getValueAt(row, 0).toString());
      }
      // Sorting makes comparisons independent of the table's own row order.
      java.util.Collections.sort(names);
      return names;
   }

   static void choose(StorageDevicePanel panel, String file) throws Exception {
      onEdt(() -> {
         // Each matching row replaces the selection, so the last match wins. When nothing matches,
         // the selection is left as it was.
         for (int row = 0; row < table(panel).getRowCount(); row++) {
            if (table(panel).getValueAt(row, 0).toString().equals(file)) {
               table(panel).setRowSelectionInterval(row, row);
            }
         }
         return null;
      });
   }

   /** The panel's button of that tool tip, once it is enabled. */
   static AbstractButton tool(StorageDevicePanel panel, String tip) throws Exception {
      return waitFor(tip, () -> {
         for (AbstractButton b : all(panel, AbstractButton.class)) {
            // A button is taken only once it is enabled, so a click is never lost on a button that
            // is still disabled.
            if (tip.equals(b.getToolTipText()) && b.isEnabled()) {
               return b;
            }
         }
         return null;
      });
   }

   /** Clicks, then answers the option pane that asks: fill sets its fields, then OK (Yes). */
   static void answer(AbstractButton button, Consumer<JOptionPane> fill) throws Exception {
      // The click runs in the background because the option pane is modal and blocks the clicking
      // thread until it is answered.
      inBackground(() -> {
         click(button);
         return null;
      });
      JOptionPane pane = waitFor("the question", () -> {
         for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) {
               return all(w, JOptionPane.class).get(0);
            }
         }
         return null;
      });
      onEdt(() -> {
         fill.accept(pane);
         // Setting the value and then disposing the dialog makes the modal call return with
         // OK_OPTION, after fill has entered any text.
         pane.setValue(JOptionPane.OK_OPTION);
         SwingUtilities.getWindowAncestor(pane).dispose();
         return null;
      });
   }

   void message(String text) throws Exception {
      // Messages are matched by their ending, so any prefix on a message line is ignored.
      waitFor(text, () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith(text)));
   }

   @Test
   void listCopyMoveRenameAndDeleteFilesAndAFullFlash() throws Exception {
      List<StorageDevicePanel> panels = open();
      StorageDevicePanel disk = panels.get(0);
      StorageDevicePanel flash = panels.get(1);
      assertEquals(Arrays.asList("Courier.ttf", "JobStatistics.log *", "Letterhead.ovl"), onEdt(() -> files(disk)));
      assertEquals(Arrays.asList("Barcode.ttf", "Logo.ovl"), onEdt(() -> files(flash)));

      choose(disk, "Courier.ttf");
      // The copy is confirmed by the message first. The flash table is then checked only after a
      // Refresh of the flash.
      click(tool(disk, "Copy the selected files to the other storage device"));
      message("Copied Courier.ttf from Disk to Flash");
      click(tool(flash, "Refresh"));
      waitFor("the copy on the flash", () -> files(flash).equals(Arrays.asList("Barcode.ttf", "Courier.ttf", "Logo.ovl")));

      // 2.4 MB do not fit on the 4 MB flash
      choose(disk, "Letterhead.ovl");
      // The move fails for lack of room. Later listings still show Letterhead.ovl on the disk and
      // not on the flash.
      click(tool(disk, "Move the selected files to the other storage device"));
      message("The storage device is full: Flash");

      choose(disk, "Courier.ttf");
      // The rename pane's first text field takes the new name.
      answer(tool(disk, "Rename the selected files"), pane -> all(pane, JTextField.class).get(0).setText("Gothic.ttf"));
      message("Renamed Courier.ttf to Gothic.ttf");
      choose(flash, "Logo.ovl");
      // Deleting needs only the confirmation, so fill leaves the pane untouched.
      answer(tool(flash, "Delete the selected files"), pane -> {});
      message("Deleted Logo.ovl");
      // Both panels are refreshed before the listings are compared. The Courier.ttf copied to the
      // flash is unaffected by the rename on the disk.
      click(tool(disk, "Refresh"));
      click(tool(flash, "Refresh"));
      waitFor("renamed", () -> files(disk).equals(Arrays.asList("Gothic.ttf", "JobStatistics.log *", "Letterhead.ovl")));
      waitFor("deleted", () -> files(flash).equals(Arrays.asList("Barcode.ttf", "Courier.ttf")));
   }

   @Test
   void formatOptimizeAndLock() throws Exception {
      List<StorageDevicePanel> panels = open();
      StorageDevicePanel disk = panels.get(0);
      StorageDevicePanel flash = panels.get(1);
      // a deleted file's room on the flash is free again only once optimized
      choose(flash, "Logo.ovl");
      answer(tool(flash, "Delete the selected files"), pane -> {});
      click(tool(flash, "Refresh"));
      // Right after the delete, the free room reads as before.
      waitFor("free as before", () -> flash._freeLabel.getText().equals("Free: 678.03 KB"));
      answer(tool(flash, "Optimize"), pane -> {});
      message("Optimized Flash");
      waitFor("the room of the deleted file", () -> flash._freeLabel.getText().equals("Free: 2.09 MB"));
      answer(tool(flash, "Format"), pane -> {});
      message("Formatted Flash");
      waitFor("empty", () -> flash._filesLabel.getText().equals("Files: 0") && flash._freeLabel.getText().equals("Free: 4.0 MB"));

      answer(tool(disk, "Lock"), pane -> all(pane, JPasswordField.class).get(0).setText("secret"));
      message("Locked: Disk");
      CoreSession s = DeviceTaskWindow.session();
      // While the disk is locked, any exception from a direct delete through another session
      // passes.
      assertThrows(Exception.class, () -> s.callMethod(printer + ".storageManagement.Disk.Courier.ttf", "delete", new ListElem()));
      answer(tool(disk, "Unlock"), pane -> all(pane, JPasswordField.class).get(0).setText("wrong"));
      message("Could not unlock Disk");
      answer(tool(disk, "Unlock"), pane -> all(pane, JPasswordField.class).get(0).setText("secret"));
      // A correct unlock ends with the disk refreshed. The same delete then goes through on that
      // session.
      message("Finished refreshing Disk");
      s.callMethod(printer + ".storageManagement.Disk.Courier.ttf", "delete", new ListElem());
      s.releaseSession();
   }

   @Test
   void diskBufferAndJobAccounting() throws Exception {
      StorageDevicePanel disk = open().get(0);
      // The settings are changed only once they are enabled.
      waitFor("the buffer settings", () -> disk._bufferSizeSlider.isEnabled() && disk._enableJobAccounting.isEnabled());
      onEdt(() -> {
         // All three changes are made in one event-thread call, so Apply sees them together.
         disk._bufferSizeSlider.setValue(10);
         ((javax.swing.JComboBox)disk._comboHolder.get("Parallel")).setSelectedItem("No");
         disk._enableJobAccounting.doClick();
         return null;
      });
      answer(button(disk, "Apply"), pane -> {});
      // The buffer ports and the job accounting each report with a separate message.
      message("Finished setting the ports to buffer: Disk");
      message("Finished setting billable job accounting: Disk");
      // the printer is reset for the new settings, so the ports to buffer can be changed again
      waitFor("the ports usable again", () -> ((javax.swing.JComboBox)disk._comboHolder.get("Parallel")).isEnabled());
      CoreSession s = DeviceTaskWindow.session();
      // The test expects the printer's current value of this setting to be 2 after job accounting
      // is turned on.
      assertEquals(2, s.callMethod(printer, "getNvramVariableInfo", new ListElem().add("English").add("nvram.jobAccountingFromDisk"))
            .getChild("nvram.jobAccountingFromDisk").getChild("current").intValue());
      // the buffer partition is no free room any more
      click(tool(disk, "Refresh"));
      waitFor("the buffer taken off", () -> disk._freeLabel.getText().equals("Free: 17.99 GB"));
      s.releaseSession();

      // read back when the task is opened again (leaving asks nothing); a locked flash then shows locked, only Lock and Unlock usable
      inBackground(() -> {
         DeviceTaskWindow.launch(frame, "Storage Devices");
         return null;
      });
      // Passing the old disk panel makes the wait take only the newly built pair.
      List<StorageDevicePanel> again = panels(Arrays.asList(disk));
      waitFor("the settings read back", () -> (again.get(0)._bufferSizeSlider.getValue() == 10) && again.get(0)._enableJobAccounting.isSelected()
            && "No".equals(((javax.swing.JComboBox)again.get(0)._comboHolder.get("Parallel")).getSelectedItem()));
      answer(tool(again.get(1), "Lock"), pane -> all(pane, JPasswordField.class).get(0).setText("secret"));
      message("Locked: Flash memory");
      DeviceTaskWindow.launch(frame, "Storage Devices");
      // Excluding the previous pair again makes this the flash panel of the third page.
      StorageDevicePanel flash = panels(again).get(1);
      // The enabled MVPButtons are compared in component order, so exactly Lock then Unlock must
      // be usable.
      waitFor("the flash locked", () -> flash._lockButton.isSelected() && all(flash, MVPButton.class).stream().filter(AbstractButton::isEnabled)
            .map(AbstractButton::getToolTipText).collect(java.util.stream.Collectors.toList()).equals(Arrays.asList("Lock", "Unlock")));
   }
}
