/*
 * Drives device task pages opened in the main frame. Each test discovers devices by address,
 * launches a task, selects devices and works the page. It then waits for a closing line in the
 * frame's messages, or polls the server through a session for the change. Modal confirmations are
 * handled by clicking from a background thread while the test thread answers the dialog. After
 * each test every window is closed and the task list cleared.
 */
package com.dranotia.clientui.device;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.ListElem;
import purple.CoreSession;

class DevicePagesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Reads a device's current name from the server with getName and no arguments. It is called
    * repeatedly while polling, so the caller keeps the session open.
    */
   static String name(CoreSession s, String device) throws Exception {
      return s.callMethod(device, "getName", new ListElem()).stringValue();
   }

   @Test
   void resetAsksFirstAndLeavesOutTheDevicesThatCannot() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // 127.0.0.3: a printer and its print server; 127.0.0.5: a generic SNMP printer, which cannot be reset
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      DeviceTaskWindow.launch(frame, "Reset");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0), devices.get(2)));
      // The page sits in the frame's content pane rather than its own window; get(0) throws until
      // it is built, and waitFor retries.
      MultiDeviceSingleProxyPage page = waitFor("the page", () -> all(frame.getContentPane(), MultiDeviceSingleProxyPage.class).get(0));
      waitFor("the device that cannot", () -> all(page, javax.swing.JLabel.class).stream().anyMatch(l -> "127.0.0.5".equals(l.getText())));
      click(waitFor("Continue", () -> button(page, "Continue")));
      ResetPage reset = waitFor("the reset page", () -> all(page, ResetPage.class).get(0));
      waitFor("the printers known", () -> button(reset, "Reset the printers").isEnabled());
      // The click runs on a background thread because the confirmation is modal. invokeAndWait
      // would not return until the dialog closes, so the test thread must stay free to answer it.
      inBackground(() -> {
         click(button(reset, "Reset the printers"));
         return null;
      });
      // dismissMessage answers YES, closes the dialog and returns the question's text.
      assertEquals("Reset the selected devices?", dismissMessage());
      waitFor("reset", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished resetting 127.0.0.3")));
   }

   @Test
   void refreshTheSelectedDevices() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      DeviceTaskWindow.launch(frame, "Refresh");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      RefreshPage page = waitFor("the refresh page", () -> all(frame.getContentPane(), RefreshPage.class).get(0));
      waitFor("the print servers known", () -> button(page, "Refresh the print servers").isEnabled());
      click(button(page, "Refresh the print servers"));
      waitFor("refreshed", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished refreshing 127.0.0.3")));
   }

   @Test
   void namesOfADeviceWithAPasswordAndTheOrderOfTheNameRules() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // 127.0.0.4: a printer on a print server that has a device password
      List<String> devices = DeviceTaskWindow.discover("127.0.0.4");
      DeviceTaskWindow.launch(frame, "Device Names");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      DeviceNames page = waitFor("the names page", () -> all(frame.getContentPane(), DeviceNames.class).get(0));
      // The password field appears only once the page has loaded for the selected device.
      JPasswordField password = waitFor("the password", () -> all(page, JPasswordField.class).get(0));
      onEdt(() -> {
         password.setText("wrong");
         return null;
      });
      click(button(page, "OK"));
      waitFor("refused", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The password is not correct.")));
      onEdt(() -> {
         password.setText("admin7");
         return null;
      });
      click(button(page, "OK"));
      // JPasswordField extends JTextField, so it is filtered out to reach the first name field.
      JTextField field = waitFor("the name fields", () -> all(page, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().orElse(null));
      onEdt(() -> {
         field.setText("Lobby");
         return null;
      });
      waitFor("apply enabled", () -> button(page, "Apply").isEnabled());
      click(button(page, "Apply"));
      // The session stays open for the name polls below and is released at the end of the test.
      CoreSession s = DeviceTaskWindow.session();
      waitFor("the name set", () -> name(s, devices.get(0)).equals("Lobby"));

      // names by the model first
      DeviceTaskWindow.launch(frame, "Device Name Display Order");
      java.awt.Window order = window(java.awt.Window.class, w -> !all(w, DefaultDeviceNames.class).isEmpty());
      // Waits until all four rules are in the list before they are reordered.
      JList rules = waitFor("the rules", () -> {
         JList l = all(order, JList.class).get(0);
         return (l.getModel().getSize() == 4) ? l : null;
      });
      onEdt(() -> {
         javax.swing.DefaultListModel m = (javax.swing.DefaultListModel)rules.getModel();
         // Moves the fourth rule to the top, so an order A, B, C, D becomes D, A, B, C.
         m.add(0, m.remove(3));
         return null;
      });
      ((DefaultDeviceNames)all(order, DefaultDeviceNames.class).get(0)).itemReordered(null, null);
      // OK is clicked only after itemReordered was called by hand on the line above, because the
      // list model was changed directly rather than through the page.
      click(button(order, "OK"));
      // Once the new order is applied, the device is named after its model instead of Lobby.
      waitFor("named by the model", () -> name(s, devices.get(0)).equals("Printer Manager Laser 20"));
      s.releaseSession();
   }

   @Test
   void aPagePerSelectedPrinter() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // two printers, and the print server of the first, which is no printer
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      DeviceTaskWindow.launch(frame, "Printer Status");
      DeviceTaskWindow.select(frame, devices);
      MultiDeviceMultiProxyPage page = waitFor("the pages", () -> all(frame.getContentPane(), MultiDeviceMultiProxyPage.class).get(0));
      // Exactly two status panels are required; any other count keeps polling until the ten-second
      // timeout.
      waitFor("a status per printer", () -> (all(page, com.dranotia.clientui.device.printer.StatusPanel.class).size() == 2) ? page : null);
      // Counts labels reading Ready; both printers' panels must show it.
      waitFor("ready", () -> all(page, javax.swing.JLabel.class).stream().filter(l -> "Ready".equals(l.getText())).count() == 2);

      // a Quick Find that discovers a printer, then all devices removed, while the page is open: the client keeps up
      com.dranotia.clientui.device.find.FindDevicesByType quickFind = all(frame.getContentPane(), com.dranotia.clientui.device.find.FindDevicesByType.class).get(0);
      // The result list of the Quick Find panel in the frame. Its size is watched as a device is
      // found and then removed.
      JList found = all(all(quickFind, com.dranotia.clientui.device.find.FindResults.class).get(0), JList.class).get(0);
      DeviceTaskWindow.find(quickFind, "IP Address or Host Name", "127.0.0.8");
      waitFor("the printer found", () -> found.getModel().getSize() == 1);
      CoreSession s = DeviceTaskWindow.session();
      // The removal goes straight to the server, not through the UI, so the list emptying shows
      // that the client follows changes made on the server.
      s.callRule("RemoveDevices", new ListElem());
      s.releaseSession();
      waitFor("none left", () -> found.getModel().getSize() == 0);
   }
}
