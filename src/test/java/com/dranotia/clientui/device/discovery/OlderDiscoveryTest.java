/*
 * Stores a discovery profile on the server, builds the discovery panel the way a task provider
 * would, and checks that the Devices tab reads the profile back. The profile is written through a
 * core session that is released before the panel is built, so the panel has to fetch the profile
 * on its own. The test treats the Full Discovery button turning on as the sign that the tab has
 * loaded, and only then reads the tab's data.
 */
package com.dranotia.clientui.device.discovery;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The older single-profile discovery screens (no task opens them): the Devices tab of the one profile. */
class OlderDiscoveryTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void devicesTabShowsTheProfileAddressesAndGivesThemBack() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      MapElem ip = new MapElem().add("methods", new ListElem().add("IP Unicast")).add("adapter types", new ListElem().add("Dranotia"))
            .add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.3").add("readCommunityName", "public").add("writeCommunityName", "private")))
            .add("exclude addresses", new ListElem().add(new MapElem().add("address", "127.0.0.9")));
      MapElem profile = new MapElem().add("data", new MapElem().add("IP", ip));
      CoreSession s = DeviceTaskWindow.session();
      // Replaces the server's profile with one that holds only IP settings: one included address
      // with its community names and one excluded address.
      s.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(profile)));
      s.releaseSession();

      // as a task provider builds a panel from its class name
      VisualProxy panel = onEdt(() -> DeviceTaskWindow.conduit(frame).requestVisualProxy("clientui.device.discovery.DiscoveryPanel"));
      JFrame window = onEdt(() -> {
         JFrame w = new JFrame();
         w.getContentPane().add((JComponent)panel);
         w.setSize(700, 500);
         w.setVisible(true);
         return w;
      });
      // The button is polled rather than read once, because the tab fills in after the window is
      // already showing.
      waitFor("Full Discovery on, after the Devices tab has its data", () -> button(window, "Full Discovery").isEnabled());
      DevicesTab tab = all(window.getContentPane(), DevicesTab.class).get(0);
      assertTrue(onEdt(() -> tab.hasIncludes()));
      MapElem data = onEdt(() -> tab.getData());
      // The tab hands the stored profile back under "profile", equal to the map that was sent, and
      // also sets addQuickFound.
      assertEquals(profile, data.getChild("profile"));
      assertTrue(data.getChild("addQuickFound").booleanValue());
   }
}
