/*
 * Builds a discovery profile in the Discovery Profiles window, runs it and checks the devices the
 * server found. It then copies the profile, starts and stops the copy, and removes it. addAddress
 * works the Add... dialog of whichever address table is showing, so the tab selected before each
 * call decides which list receives the address. Modal dialogs are opened from background threads
 * while the test thread fills them in. The Discovery service's List call counts the saved
 * profiles.
 */
package com.dranotia.clientui.device.discovery;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import purple.CoreSession;

class DiscoveryProfileTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Waits for a showing window holding a component of the type. asSubclass throws for a type that
    * is not a Component, which waitFor retries until it times out.
    */
   static Window windowWith(Class<?> type) throws Exception {
      return window(Window.class, w -> !all(w, type.asSubclass(java.awt.Component.class)).isEmpty());
   }

   /** Add... on the visible address table, the kind of address (radio button text, null = the first), the texts, OK. */
   static void addAddress(Window task, String kind, String... texts) throws Exception {
      // Add... opens a modal dialog, so it is clicked from a background thread that stays blocked
      // until OK closes the dialog.
      inBackground(() -> {
         // Only the table that is showing, the one on the selected tab, is used.
         click(waitFor("Add...", () -> all(task, AddressTable.class).stream().filter(t -> t.isShowing()).map(t -> button(t, "Add...")).findFirst().orElse(null)));
         return null;
      });
      Window dialog = windowWith(AddressEntryPanel.class);
      if (kind != null) {
         // get() throws NoSuchElementException when no radio button has that exact text.
         click(all(dialog, JRadioButton.class).stream().filter(b -> b.getText().equals(kind)).findFirst().get());
      }
      onEdt(() -> {
         List<JTextField> fields = all(dialog, JTextField.class);
         fields.removeIf(f -> !f.isShowing() || !f.isEnabled());
         for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
         }
         return null;
      });
      waitFor("OK enabled", () -> button(dialog, "OK").isEnabled());
      click(button(dialog, "OK"));
   }

   @Test
   void createRunAndRemoveAProfile() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.launch(frame, "Discovery Profiles");
      Window task = windowWith(DiscoveryProfilesPanel.class);
      DiscoveryProfilesPanel list = all(task, DiscoveryProfilesPanel.class).get(0);
      click(button(list, "New"));
      // New adds a profile panel to the same window, and its name starts as Profile 1.
      DiscoveryProfilePanel profile = waitFor("the new profile", () -> all(task, DiscoveryProfilePanel.class).get(0));
      waitFor("its name", () -> profile._name.getText().equals("Profile 1"));
      // single address with its own community, a range with its own, one excluded; other vendors' printers left out
      addAddress(task, null, "127.0.0.3", "private");
      addAddress(task, "IP address range", "127.0.0.10", "127.0.0.14", "private");
      // the range is edited as a range, with its communities
      AddressTable table = all(task, AddressTable.class).stream().filter(t -> t.isShowing()).findFirst().get();
      // Selects the row whose address column starts with the range's first address, so Edit...
      // opens that entry.
      onEdt(() -> {
         javax.swing.JTable rows = all(table, javax.swing.JTable.class).get(0);
         for (int row = 0; row < rows.getRowCount(); row++) {
            if (rows.getValueAt(row, 1).toString().startsWith("127.0.0.10")) {
               rows.setRowSelectionInterval(row, row);
            }
         }
         return null;
      });
      // Edit... opens the same modal dialog, so it is clicked from a background thread too.
      inBackground(() -> {
         click(button(table, "Edit..."));
         return null;
      });
      Window dialog = windowWith(AddressEntryPanel.class);
      // The dialog fills its fields after it opens. Polling until the first showing text is the
      // range start keeps empty fields from being read; get(0) throws while no field shows, which
      // counts as not yet.
      List<String> shown = waitFor("the range shown", () -> {
         List<String> texts = new java.util.ArrayList<String>();
         for (JTextField f : all(dialog, JTextField.class)) {
            if (f.isShowing()) {
               texts.add(f.getText());
            }
         }
         return texts.get(0).startsWith("127.0.0.10") ? texts : null;
      });
      // Cancel leaves the entry as it was; the texts already read hold both range ends and both
      // community fields.
      click(button(dialog, "Cancel"));
      assertEquals(java.util.Arrays.asList("127.0.0.10", "127.0.0.14", "private", "public"), shown);
      onEdt(() -> {
         all(task, javax.swing.JTabbedPane.class).get(0).setSelectedIndex(1);
         return null;
      });
      addAddress(task, null, "127.0.0.13");
      onEdt(() -> {
         // Tab 2 holds the Also find box. It is clicked only when ticked, since each click toggles
         // it.
         all(task, javax.swing.JTabbedPane.class).get(0).setSelectedIndex(2);
         return null;
      });
      javax.swing.AbstractButton others = all(task, com.dranotia.util.MVPCheckBox.class).stream().filter(b -> b.getText().startsWith("Also find")).findFirst().get();
      if (others.isSelected()) {
         click(others);
      }
      // Apply saves the profile, after which its name shows as the first entry of the list.
      click(profile._applyButton);
      waitFor("the profile in the list", () -> all(list, javax.swing.JList.class).get(0).getModel().getElementAt(0).toString().equals("Profile 1"));

      click(profile._startButton);
      CoreSession s = DeviceTaskWindow.session();
      waitFor("the discovery ended", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Discovered 6 new device(s)")));
      // each a printer and its print server: 127.0.0.3, and of .10-.14 less .13: .10 and .12 (.11 and .14 are generic SNMP printers)
      List<String> found = DeviceTaskWindow.devices(s);
      assertEquals(6, found.size(), found.toString());
      // The first found device carries the private read community from the profile, not the public
      // default.
      assertEquals("private", s.getAttributes(new ListElem().add(found.get(0) + ".configuration.readCommunityName"))
            .getChild(found.get(0) + ".configuration.readCommunityName").stringValue());

      // copy it, the copy stops
      click(button(list, "Copy"));
      // The copy is the showing profile panel that is not the first one.
      DiscoveryProfilePanel copy = waitFor("the copy", () -> all(task, DiscoveryProfilePanel.class).stream().filter(p -> p != profile && p.isShowing()).findFirst().orElse(null));
      waitFor("its name", () -> copy._name.getText().equals("Copy of Profile 1"));
      onEdt(() -> {
         copy._name.setText("Wide");
         return null;
      });
      // Adds a range of 61 addresses, .20 to .80, to the copy's showing table.
      addAddress(task, "IP address range", "127.0.0.20", "127.0.0.80");
      click(copy._applyButton);
      // List returns one child per saved profile, so two means the copy was stored.
      waitFor("the copy saved", () -> s.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List"))).getNumChildren() == 2);
      click(copy._startButton);
      // Stop is clicked only once the copy has found something, so the run is underway.
      waitFor("some found", () -> DeviceTaskWindow.devices(s).size() > 6);
      click(copy._stopButton);
      // Start is on again once the profile is saved, while the run goes on: the stop is told in the messages
      waitFor("stopped", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The discovery was stopped")));
      // The count is read again 300 ms later and must be unchanged, so no devices are still being
      // added after the stop. It must also stay under 66.
      int count = DeviceTaskWindow.devices(s).size();
      Thread.sleep(300);
      assertEquals(count, DeviceTaskWindow.devices(s).size());
      assertTrue(count < 6 + 60, "stopped at " + count);

      // remove the copy
      click(button(list, "Remove"));
      // The List count falling to one shows that a profile was removed on the server.
      waitFor("one profile left", () -> s.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List"))).getNumChildren() == 1);
      s.releaseSession();
   }
}
