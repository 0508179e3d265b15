/*
 * Discovers devices in two runs, then empties the device list in three steps: first the devices of
 * one profile through the Remove Devices task, then a selection through the Remove Selected
 * Devices page, then everything. After each step the test polls the server's device list against
 * what should remain. Each Remove click runs in the background because it ends in a modal message,
 * which dismissMessage closes while the click is still pending.
 */
package com.dranotia.clientui.device.discovery;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import purple.CoreSession;

class RemoveDevicesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void removeTheDevicesOfAProfileThenTheSelectedThenAll() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> first = DeviceTaskWindow.discover("127.0.0.3");
      List<String> second = DeviceTaskWindow.discover("127.0.0.6", "127.0.0.5", "127.0.0.9");
      CoreSession s = DeviceTaskWindow.session();

      DeviceTaskWindow.launch(frame, "Remove Devices");
      Window task = DiscoveryProfileTest.windowWith(RemoveDevicesPanel.class);
      click(DiscoverySettingsTest.box(task, "Removes the devices found by"));
      JComboBox profiles = all(task, JComboBox.class).get(0);
      // Each discover call leaves one profile, so the combo box is ready once it holds both of
      // them.
      waitFor("the profiles", () -> profiles.getItemCount() == 2);
      onEdt(() -> {
         profiles.setSelectedItem("Test 127.0.0.3");
         return null;
      });
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      dismissMessage();
      // Removing the first run's profile leaves exactly the devices of the second run, in the same
      // order.
      waitFor("the profile's devices removed", () -> DeviceTaskWindow.devices(s).equals(second));

      // the selected devices: a printer, with its print server
      DeviceTaskWindow.launch(frame, "Remove Selected Devices");
      DeviceTaskWindow.select(frame, Arrays.asList(second.get(0)));
      RemoveDevicesPage page = waitFor("the page", () -> all(frame.getContentPane(), RemoveDevicesPage.class).get(0));
      inBackground(() -> {
         click(button(page, "Remove"));
         return null;
      });
      dismissMessage();
      // Selecting the first entry of the second run removes two entries, the printer and its print
      // server, so what remains starts at index 2 of that run.
      List<String> left = new ArrayList<String>(second.subList(2, second.size()));
      waitFor("the selected removed", () -> DeviceTaskWindow.devices(s).equals(left));

      // the task window stays open
      click(DiscoverySettingsTest.box(task, "Removes every device"));
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      dismissMessage();
      waitFor("none left", () -> DeviceTaskWindow.devices(s).isEmpty());
      s.releaseSession();
   }
}
