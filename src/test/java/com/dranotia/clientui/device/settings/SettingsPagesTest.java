/*
 * Drives the settings pages from the main window: each test opens the window, discovers devices at
 * an address, launches a task for chosen devices, edits controls on the event thread and clicks
 * Apply. It then reads the outcome back from the session, either through the setting manager's
 * current values or through device attributes. Pages fill in and apply over time, so every check
 * that depends on them goes through waitFor, not a direct assertion. The frame field is set at the
 * start of each test and read by the helpers, and all windows are disposed after each test.
 */
package com.dranotia.clientui.device.settings;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.MVDialog;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The settings pages from the program's start against the stand-in's devices (127.0.0.3 and .6: printer and print server). */
class SettingsPagesTest {
   /**
    * Set by each test before any of open, said or reopen is used, since those helpers read it.
    */
   MarkVisionFrame frame;

   @AfterEach
   void closeWindows() throws Exception {
      // Closes every window so the next test starts from a fresh main window.
      disposeAll();
   }

   /** The device's setting as the stand-in's setting manager gives it ("current"). */
   static Element current(String device, String setting) throws Exception {
      // Asks the setting manager's GetSettingInfo for one device and one setting, then takes that
      // setting's "current" child; the session is released before returning.
      CoreSession s = DeviceTaskWindow.session();
      Element info = s.callMethod("settingManager", "GetSettingInfo", new ListElem().add(new MapElem().add("typeName", "deviceIdList")
            .add("typeData", new ListElem().add(device))).add(new ListElem().add(setting))).getChild(setting).getChild("current");
      s.releaseSession();
      return info;
   }

   /** A device attribute, such as a protocol's address. */
   static String attribute(String name) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      // The name must already carry the device id prefix, as callers build it, for example server
      // + ".fax.server.address".
      Element value = s.getAttributes(new ListElem().add(name)).getChild(name);
      s.releaseSession();
      return value.stringValue();
   }

   <T extends java.awt.Component> T open(String task, List<String> devices, Class<T> type) throws Exception {
      // Launches the task and then selects the devices; the page is the first component of the
      // wanted type found in the content pane.
      DeviceTaskWindow.launch(frame, task);
      DeviceTaskWindow.select(frame, devices);
      return waitFor("the page", () -> all(frame.getContentPane(), type).get(0));
   }

   static ControlFactory.SettingControl control(java.awt.Container page, String setting) throws Exception {
      // Waits until find stops returning null.
      return waitFor(setting, () -> find(page, setting));
   }

   /** The control of that setting on the page, or null. */
   static ControlFactory.SettingControl find(java.awt.Container page, String setting) {
      // Matches on _subParam, the setting name without its device type prefix such as
      // "quality.resolution"; the first match wins.
      return all(page, ControlFactory.SettingControl.class).stream().filter(c -> setting.equals(c._subParam)).findFirst().orElse(null);
   }

   static void set(JTextField field, String text) throws Exception {
      onEdt(() -> {
         field.setText(text);
         return null;
      });
   }

   boolean said(String message) throws Exception {
      // Matches by suffix because each message line carries text before the message itself.
      return DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith(message));
   }

   @Test
   void printerSettingsOfOneDevice() throws Exception {
      frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      SettingsPage page = open("Printer Settings", Arrays.asList(devices.get(0)), SettingsPage.class);
      ControlFactory.ComboControl resolution = (ControlFactory.ComboControl)control(page, "quality.resolution");
      ControlFactory.VMTextFieldControl toner = (ControlFactory.VMTextFieldControl)control(page, "quality.tonerDarkness");
      GradedDarknessPanel darkness = waitFor("the darkness", () -> all(page, GradedDarknessPanel.class).get(0));
      // The device's values as expected on loading: resolution 600 dpi, toner darkness 8, print
      // darkness 2, memory "64.0 MB" and the device's address as the address panel's title.
      waitFor("the values read", () -> resolution.toString().equals("600 dpi") && toner.toString().equals("8") && darkness.toString().equals("2")
            && all(page, MemoryPanel.class).get(0).getText().equals("64.0 MB") && all(page, AddressPanel.class).get(0).getTitle().equals("127.0.0.3"));
      AbstractButton apply = button(page, "Apply");

      onEdt(() -> {
         // Index 2 of the combo and index 4 of the darkness combo are read back later as values 2
         // and 4, and after the reset the resolution shows "1200 dpi".
         resolution._combo.setSelectedIndex(2);
         darkness._darknessCombo.setSelectedIndex(4);
         return null;
      });
      set(toner._field, "11");
      waitFor("out of range refused", () -> !apply.isEnabled() && !toner.isValueValid());
      set(toner._field, "9");
      waitFor("Apply", () -> apply.isEnabled());
      ControlFactory.SettingControl before = control(page, "general.location");
      // Clicked in the background because Apply opens a modal question; dismissMessage returns its
      // text and closes it.
      inBackground(() -> {
         click(apply);
         return null;
      });
      assertEquals("The devices will be reset after the settings are applied.\nReset the selected devices?", dismissMessage());
      waitFor("reset", () -> said("Finished resetting 127.0.0.3"));
      assertEquals(2, current(devices.get(0), "quality.resolution").intValue());
      assertEquals(9, current(devices.get(0), "quality.tonerDarkness").intValue());
      assertEquals(4, current(devices.get(0), "quality.printDarkness").intValue());

      // read again after the reset; a change undone shows the device's value again
      ControlFactory.VMTextFieldControl location = waitFor("the page again", () -> {
         ControlFactory.SettingControl c = find(page, "general.location");
         return (c != before) && find(page, "quality.resolution").toString().equals("1200 dpi") ? (ControlFactory.VMTextFieldControl)c : null;
      });
      set(location._field, "Lobby");
      // Undo rebuilds the control as a new object, shows the device's empty location again and
      // leaves nothing to apply.
      waitFor("Undo", () -> button(page, "Undo").isEnabled());
      click(button(page, "Undo"));
      waitFor("undone", () -> find(page, "general.location") != location && find(page, "general.location").toString().isEmpty()
            && !apply.isEnabled());
   }

   @Test
   void printerSettingsOfSeveralDevices() throws Exception {
      frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      // Entries 0 and 2 of the discovered list are the two printers used here.
      SettingsPage page = open("Printer Settings", Arrays.asList(devices.get(0), devices.get(2)), SettingsPage.class);
      ControlFactory.ComboControl resolution = (ControlFactory.ComboControl)control(page, "quality.resolution");
      ControlFactory.CheckBoxControl saver = (ControlFactory.CheckBoxControl)control(page, "setup.powerSaver");
      // With several devices no value is shown, so the combo starts with no current value.
      assertNull(onEdt(() -> resolution.getCurrentValue()), "the devices' values are not shown");
      onEdt(() -> {
         resolution._combo.setSelectedIndex(0);
         // The two clicks leave the box unchecked; after Apply both devices are expected to hold
         // false for power saver and 0 for resolution.
         saver._check.doClick();
         saver._check.doClick();
         return null;
      });
      inBackground(() -> {
         click(button(page, "Apply"));
         return null;
      });
      dismissMessage();
      waitFor("both reset", () -> said("Finished resetting 127.0.0.3") && said("Finished resetting 127.0.0.6"));
      for (String printer : Arrays.asList(devices.get(0), devices.get(2))) {
         assertEquals(0, current(printer, "quality.resolution").intValue());
         assertFalse(current(printer, "setup.powerSaver").booleanValue());
      }
   }

   @Test
   void printServerSettingsInTabs() throws Exception {
      frame = DeviceTaskWindow.open(false);
      // Entry 1 of the discovered list is the print server.
      String server = DeviceTaskWindow.discover("127.0.0.3").get(1);
      // Prefix of the protocol attributes, each read back through attribute.
      String protocols = server + ".configuration.transportProtocol.";
      TabbedPage page = open("Print Server Settings", Arrays.asList(server), TabbedPage.class);
      JTabbedPane tabs = all(page, JTabbedPane.class).get(0);

      SettingsPage general = tab(tabs, 0);
      waitFor("the name and status", () -> all(general, CategoryIconPanel.class).get(0).getText().equals("127.0.0.3")
            && all(general, StatusIconPanel.class).get(0).getText().equals("Ready"));
      set(((ControlFactory.VMTextFieldControl)control(general, "general.contactName"))._field, "Pat");
      // Clicked directly, not in the background, as this Apply asks no question.
      click(button(general, "Apply"));
      waitFor("the contact", () -> current(server, "general.contactName").stringValue().equals("Pat"));

      SettingsPage tcp = tab(tabs, 1);
      // The mask is the first text field of the second IP settings panel on the second tab.
      JTextField mask = waitFor("the mask", () -> all(all(tcp, IPSettingsPanel.class).get(1), JTextField.class).get(0));
      assertEquals("255.255.255.0", onEdt(() -> mask.getText()));
      set(mask, "255.255.0.0");
      click(button(tcp, "Apply"));
      waitFor("the mask set", () -> attribute(protocols + "tcp.subnetMask").equals("255.255.0.0"));

      SettingsPage appleTalk = tab(tabs, 2);
      // Waits for both zone labels, so the tab is fully loaded before the protocol is switched on.
      waitFor("the zones", () -> all(all(appleTalk, AppleTalkAvailableZonePanel.class).get(0), JLabel.class).size() == 2);
      AbstractButton enable = waitFor("the protocol", () -> all(all(appleTalk, EnableProtocolPanel.class).get(0), AbstractButton.class).get(0));
      onEdt(() -> {
         enable.doClick();
         return null;
      });
      click(button(appleTalk, "Apply"));
      waitFor("AppleTalk on", () -> attribute(protocols + "appleTalk.enabled").equals("true"));

      SettingsPage lexLink = tab(tabs, 3);
      JTextField nickname = waitFor("the nickname", () -> {
         JTextField field = all(all(lexLink, LexLinkNicknamePanel.class).get(0), JTextField.class).get(0);
         // Returns the field only once it shows the device's nickname "PS1", so the edit is not
         // overwritten by the load.
         return field.getText().equals("PS1") ? field : null;
      });
      set(nickname, "Lobby");
      click(button(lexLink, "Apply"));
      waitFor("the nickname set", () -> attribute(protocols + "lexLink.nickname").equals("Lobby"));
   }

   /** Leaves the page for the task opened again, which asks nothing when nothing is left to apply: the new page. */
   <T extends java.awt.Component> T reopen(String task, T before, Class<T> type) throws Exception {
      // Launched in the background so that a question, if one came, could not block the test
      // thread. The new page is the first page of that type which is not the old one.
      inBackground(() -> {
         DeviceTaskWindow.launch(frame, task);
         return null;
      });
      return waitFor("the page again", () -> all(frame.getContentPane(), type).stream().filter(p -> p != before).findFirst().orElse(null));
   }

   static SettingsPage tab(JTabbedPane tabs, int index) throws Exception {
      onEdt(() -> {
         tabs.setSelectedIndex(index);
         return null;
      });
      // Waits until the tab's component is a SettingsPage, which lets the tab build its page after
      // it is selected.
      return waitFor("tab " + index, () -> (tabs.getComponentAt(index) instanceof SettingsPage) ? (SettingsPage)tabs.getComponentAt(index) : null);
   }

   static MVDialog rowDialog() throws Exception {
      // The row dialog is the dialog that holds a DestinationSettingsPanel.
      return window(MVDialog.class, d -> !all(d, DestinationSettingsPanel.class).isEmpty());
   }

   @Test
   void destinationsAddEditRemove() throws Exception {
      frame = DeviceTaskWindow.open(false);
      String server = DeviceTaskWindow.discover("127.0.0.3").get(1);
      TabbedPage page = open("Print Server Settings", Arrays.asList(server), TabbedPage.class);
      SettingsPage tab = tab(all(page, JTabbedPane.class).get(0), 4);
      DestinationSettingsTable table = waitFor("the table", () -> all(tab, DestinationSettingsTable.class).get(0));
      // The device starts with two rows, "Sales" and "Support".
      waitFor("the device's rows", () -> table.getRowCount() == 2);

      inBackground(() -> {
         click(button(table, "Add..."));
         return null;
      });
      MVDialog add = rowDialog();
      set(all(add, JTextField.class).get(0), "Lab");
      onEdt(() -> {
         all(add, JTextArea.class).get(0).setText("555-0199");
         // Index 1 of the dialog's combo is stored as resolution=1 in the expected result below.
         all(add, JComboBox.class).get(0).setSelectedIndex(1);
         return null;
      });
      click(button(add, "OK"));
      waitFor("three rows", () -> table.getRowCount() == 3);

      // edit one of the device's rows and remove the other (after asking), then apply them all
      selectRow(table, "Sales");
      inBackground(() -> {
         click(button(table, "Edit..."));
         return null;
      });
      MVDialog edit = rowDialog();
      // The edit dialog shows the number stored for "Sales".
      assertEquals("5550100", onEdt(() -> all(edit, JTextArea.class).get(0).getText()));
      onEdt(() -> {
         all(edit, JTextArea.class).get(0).setText("5550111");
         return null;
      });
      click(button(edit, "OK"));
      selectRow(table, "Support");
      inBackground(() -> {
         click(button(table, "Remove"));
         return null;
      });
      assertEquals("Remove the selected destination?", dismissMessage());
      waitFor("two rows left", () -> table.getRowCount() == 2);
      click(button(tab, "Apply"));
      // "Sales" is edited, "Lab" is added after it and "Support" is gone.
      waitFor("added, edited and removed", () -> current(server, "destinations.fax").toString()
            .equals("[{Name=Sales, number=5550111, resolution=0}, {Name=Lab, number=555-0199, resolution=1}]"));

      // then all removed (after asking) and applied: none left, on the page opened again either
      inBackground(() -> {
         click(button(table, "Remove All"));
         return null;
      });
      assertEquals("Remove all the destinations?", dismissMessage());
      waitFor("no rows", () -> table.getRowCount() == 0);
      click(button(tab, "Apply"));
      waitFor("none left", () -> current(server, "destinations.fax").getNumChildren() == 0);
      // Tab 4 of the reopened page must also show no rows, with Add still available.
      SettingsPage again = tab(all(reopen("Print Server Settings", page, TabbedPage.class), JTabbedPane.class).get(0), 4);
      DestinationSettingsTable none = waitFor("the table", () -> all(again, DestinationSettingsTable.class).get(0));
      waitFor("the Add button", () -> button(none, "Add...").isEnabled());
      assertEquals(0, none.getRowCount());
   }

   /** Selects the row of that name as the user does, with the mouse. */
   static void selectRow(DestinationSettingsTable table, String name) throws Exception {
      onEdt(() -> {
         // Presses the mouse at one pixel inside the first cell of each row whose first column
         // equals name, so selection goes through the table's mouse handling, as it does for a
         // user.
         for (int row = 0; row < table._table.getRowCount(); row++) {
            if (name.equals(table._table.getValueAt(row, 0))) {
               java.awt.Rectangle cell = table._table.getCellRect(row, 0, true);
               table._table.dispatchEvent(new java.awt.event.MouseEvent(table._table, java.awt.event.MouseEvent.MOUSE_PRESSED,
                     System.currentTimeMillis(), 0, cell.x + 1, cell.y + 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
         }
         return null;
      });
   }

   @Test
   void faxModeAndItsPanels() throws Exception {
      frame = DeviceTaskWindow.open(false);
      String server = DeviceTaskWindow.discover("127.0.0.3").get(1);
      ApplyFaxSettingsPanel page = open("Fax Settings", Arrays.asList(server), ApplyFaxSettingsPanel.class);
      // The mode combo may not exist yet, and waitFor returns it once the field is set.
      JComboBox mode = waitFor("the modes", () -> page._modeCombo);
      waitFor("the analog panel", () -> "Analog".equals(mode.getSelectedItem())
            && find(page, "fax.analog.ringsToAnswer").toString().equals("1"));
      onEdt(() -> {
         // Choosing "FaxServer" must put the server address control inside this page and make it
         // visible.
         mode.setSelectedItem("FaxServer");
         return null;
      });
      ControlFactory.VMTextFieldControl address = (ControlFactory.VMTextFieldControl)control(page, "fax.server.address");
      assertTrue(SwingUtilities.isDescendingFrom(address, page) && address.isShowing());
      set(address._field, "fax.example.test");
      click(button(page, "Apply"));
      waitFor("applied", () -> said("Finished applying the fax settings"));
      // After "FaxServer" is chosen and applied, the stored fax mode is 1.
      assertEquals(1, current(server, "fax.general.faxMode").intValue());
      waitFor("the fax server", () -> attribute(server + ".fax.server.address").equals("fax.example.test"));

      // a change undone: leaving asks nothing
      ControlFactory.VMTextFieldControl changed = (ControlFactory.VMTextFieldControl)control(page, "fax.server.address");
      set(changed._field, "other.example.test");
      waitFor("Undo", () -> button(page, "Undo").isEnabled());
      click(button(page, "Undo"));
      // After Undo nothing is left to apply, so the task opens again without a question.
      reopen("Fax Settings", page, ApplyFaxSettingsPanel.class);
   }
}
