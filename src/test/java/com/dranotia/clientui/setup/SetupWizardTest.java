package com.dranotia.clientui.setup;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;

import core.ListElem;
import purple.CoreSession;

class SetupWizardTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   static AbstractButton box(Window w, String text) {
      return all(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   @Test
   void atFirstStartTheWizardRunsAFirstDiscoveryAndCanBeTurnedOff() throws Exception {
      inBackground(() -> DeviceTaskWindow.open(true));
      WelcomeDialog welcome = window(WelcomeDialog.class, d -> true);
      waitFor("the steps", () -> box(welcome, "Discover devices").isSelected());
      click(box(welcome, "See the new features"));
      click(box(welcome, "Do not show this wizard at start"));
      inBackground(() -> {                             // the wizard it opens is modal
         click(button(welcome.getContentPane(), "OK"));
         return null;
      });

      Window wizard = window(Window.class, w -> !all(w, DeviceDiscoveryPanel.class).isEmpty());
      waitFor("the default profile", () -> all(wizard, javax.swing.JTable.class).get(0).getRowCount() == 1);
      inBackground(() -> {
         click(button(wizard, "Finish"));
         return null;
      });
      assertEquals("Start the discovery now?", dismissMessage().trim());

      CoreSession s = DeviceTaskWindow.session();
      // the default profile's 192.0.2.1-192.0.2.6: four printers with their print servers, two generic printers
      waitFor("the first discovery", () -> DeviceTaskWindow.devices(s).size() == 10);
      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      waitFor("not shown again", () -> s.callMethod(global, "getData", new ListElem().add("MarkVision").add("DisableSetupDialog")).booleanValue());
      assertEquals(1, s.callMethod(global, "getData", new ListElem().add("MarkVision").add("SetupDiscoveryProfileId")).intValue());
      s.releaseSession();
   }
}
