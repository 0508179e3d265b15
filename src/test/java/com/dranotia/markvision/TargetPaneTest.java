/*
 * Exercises Quick Find in the main window's target pane on a fresh server with no accounts. It
 * searches by address (the server discovers the device), by name with and without a match, and by
 * hardware address, and checks that selecting a result makes it the main panel's device target. A
 * second client's session renames the discovered device, so the test sees the results list follow
 * changes made on the server.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.find.FindDevicesByType;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.clientui.messages.MessagePanel;

import core.ListElem;
import purple.CoreSession;

/** The main window's target pane against the stand-in, as the program opens it (no accounts: all allowed). */
class TargetPaneTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      DeviceTaskWindow.freshServer(false);
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   MarkVisionFrame start() throws Exception {
      // Logs in to localhost with no account name or password; the field is set before window runs
      // because its filter compares against it.
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      return window(MarkVisionFrame.class, f -> f == frame);
   }

   @Test
   void quickFindByAddressDiscoversByNameFindsOrSaysNoMatchAndTheSelectionGoesToTheTask() throws Exception {
      start();
      FindDevicesByType quickFind = waitFor("Quick Find", () -> all(frame.getContentPane(), FindDevicesByType.class).get(0));
      JList results = all(all(quickFind, FindResults.class).get(0), JList.class).get(0);

      // the server knows no device at the address: a discovery finds it (192.0.2.11: a lone SNMP printer)
      DeviceTaskWindow.find(quickFind, "IP Address or Host Name", "192.0.2.11");
      // One result whose text is the address, as no name has been set yet.
      waitFor("the discovered device", () -> results.getModel().getSize() == 1 && results.getModel().getElementAt(0).toString().equals("192.0.2.11"));
      CoreSession s = DeviceTaskWindow.session();
      // The fresh server held no devices, so the first one it lists is the device just discovered.
      String printer = DeviceTaskWindow.devices(s).get(0);
      s.callMethod(printer, "setName", new ListElem().add("Lab printer"));
      // The result row takes the new name without a new search.
      waitFor("the new name", () -> results.getModel().getElementAt(0).toString().equals("Lab printer"));
      s.releaseSession();

      MessagePanel messages = all(frame.getContentPane(), MessagePanel.class).get(0);
      JList log = all(messages, JList.class).get(0);
      DeviceTaskWindow.find(quickFind, "Device Name", "Office*");
      // Both an empty list and a log line ending in the no-match text are required.
      waitFor("the no-match message", () -> results.getModel().getSize() == 0 && messageShown(log, "No devices found with Office* on the server"));
      // Lower-case "lab" with no wildcard must find "Lab printer", so the name search is not
      // case-sensitive and matches without the rest of the name.
      DeviceTaskWindow.find(quickFind, "Device Name", "lab");
      waitFor("the device found by name", () -> results.getModel().getSize() == 1);

      onEdt(() -> {
         results.setSelectedIndex(0);
         return null;
      });
      // Reads the frame's and panel's own fields to check the task's target directly.
      MarkVisionPanel panel = (MarkVisionPanel)frame._mvPanel;
      waitFor("the task's device target", () -> panel._mainPanel._deviceTarget.equals(printer));

      // by its whole hardware address (the first device made has ...:00:01)
      DeviceTaskWindow.find(quickFind, "Hardware Address", "0000000000FF");
      // A hardware address that no device has leaves the list empty.
      waitFor("no such address", () -> results.getModel().getSize() == 0);
      DeviceTaskWindow.find(quickFind, "Hardware Address", "000000000001");
      waitFor("the device found by its hardware address", () -> results.getModel().getSize() == 1);
   }

   static boolean messageShown(JList log, String text) {
      for (int i = 0; i < log.getModel().getSize(); i++) {
         // Log entries are labels, and endsWith accepts any prefix before the text.
         if (((javax.swing.JLabel)log.getModel().getElementAt(i)).getText().endsWith(text)) {
            return true;
         }
      }
      return false;
   }
}
