/*
 * Sets the discovery settings through their window and checks them on the server: Quick Find
 * results kept for the session, and passive listening tied to a chosen profile. The settings are
 * then reopened to see the stored values. After a server reset they are opened once more, the
 * Retry dialog is answered, and the window must load with one profile.
 */
package com.dranotia.clientui.device.discovery;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import purple.CoreSession;

class DiscoverySettingsTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Returns the first button whose text starts with the given text; get() throws when there is
    * none, failing the test at once outside waitFor.
    */
   static AbstractButton box(Window w, String text) {
      return all(w, AbstractButton.class).stream().filter(b -> b.getText().startsWith(text)).findFirst().get();
   }

   @Test
   void quickFoundDevicesForTheSessionAndPassiveListeningWithAProfile() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.discover("127.0.0.3");
      DeviceTaskWindow.discover("127.0.0.6");
      DeviceTaskWindow.launch(frame, "Discovery Settings");
      Window task = DiscoveryProfileTest.windowWith(DiscoverySettingsPanel.class);
      // At least two profiles must be listed before one is chosen by name.
      JComboBox profiles = waitFor("the profiles", () -> {
         JComboBox c = all(task, JComboBox.class).get(0);
         return (c.getItemCount() >= 2) ? c : null;
      });
      // Each click toggles a box, so both are expected to start cleared; the server checks below
      // confirm both end up on.
      click(box(task, "Keep the devices found by Quick Find"));
      click(box(task, "Listen for devices"));
      onEdt(() -> {
         profiles.setSelectedItem("Test 127.0.0.6");
         return null;
      });
      click(button(task, "OK"));

      CoreSession s = DeviceTaskWindow.session();
      // GetPassive on discoveryService is polled until its enabled flag is true.
      Element passive = waitFor("passive listening on", () -> {
         Element p = s.callMethod("discoveryService", "Configure", new ListElem().add("GetPassive"));
         return p.getChild("enabled").booleanValue() ? p : null;
      });
      // The first profile stored for passive listening comes back as the string 2.
      assertEquals("2", passive.getChild("profiles").getChild(0).stringValue());
      // The global persistent data object holds the MarkVision SessionBasedQuickFind flag that the
      // first box sets.
      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      assertTrue(s.callMethod(global, "getData", new ListElem().add("MarkVision").add("SessionBasedQuickFind")).booleanValue());
      s.releaseSession();

      // shown again as stored
      DeviceTaskWindow.launch(frame, "Discovery Settings");
      // w != task keeps the first settings window from matching the new one.
      Window again = window(Window.class, w -> (w != task) && !all(w, DiscoverySettingsPanel.class).isEmpty());
      waitFor("the stored profile", () -> "Test 127.0.0.6".equals(all(again, JComboBox.class).get(0).getSelectedItem()));
      assertTrue(box(again, "Listen for devices").isSelected());
      onEdt(() -> {
         again.dispose();
         return null;
      });

      // the server down as the settings open: the client asks, and after Retry shows them
      purple.Server.reset();
      // After the server reset, opening the settings shows a dialog with Retry, which is found by
      // that button's text.
      DeviceTaskWindow.launch(frame, "Discovery Settings");
      javax.swing.JDialog down = window(javax.swing.JDialog.class, d -> all(d, AbstractButton.class).stream().anyMatch(b -> "Retry".equals(b.getText())));
      click(button(down.getContentPane(), "Retry"));
      // Both earlier windows are excluded, so only the newly opened settings window matches.
      Window reopened = window(Window.class, w -> (w != task) && (w != again) && !all(w, DiscoverySettingsPanel.class).isEmpty());
      // After the reset and Retry, the profile box must hold exactly one entry.
      waitFor("the settings", () -> all(reopened, JComboBox.class).get(0).getItemCount() == 1);
   }
}
