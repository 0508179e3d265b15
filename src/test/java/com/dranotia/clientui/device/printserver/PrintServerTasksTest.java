/*
 * Exercises the print-server tasks: a firmware download, HTTP links behind a device password, SNMP
 * trap destinations, NetWare settings with Undo, and a scheduled firmware flash. In each test,
 * discover() supplies device names in which a printer is followed by its print server. The page is
 * opened for the printer, and the print server's attributes are checked through a separate
 * session. The helpers find controls by type, label or text and wait for pages to fill before
 * acting on them. Modal file choosers are opened from a background click and answered here.
 */
package com.dranotia.clientui.device.printserver;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.printserver.flash.FlashPanel;
import com.dranotia.clientui.device.printserver.httpsettings.HttpSettingsPanel;
import com.dranotia.clientui.device.printserver.netwaresettings.ApplyNetwareSettingsPanel;
import com.dranotia.clientui.device.printserver.netwaresettings.AssignedFileServersPanel;
import com.dranotia.clientui.device.printserver.netwaresettings.EnableNetwarePanel;
import com.dranotia.clientui.device.printserver.netwaresettings.LanguageNotificationPanel;
import com.dranotia.clientui.device.printserver.snmptraps.MasksPanel;
import com.dranotia.clientui.device.printserver.snmptraps.TrapDestinationsPanel;
import com.dranotia.util.TSCheckBox;
import com.dranotia.clientui.schedule.SchedulePage;
import com.dranotia.clientui.schedule.ScheduleWizard;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import purple.CoreSession;

/** The print-server device tasks, from the main window's Print Server menu, against the stand-in's print servers. */
class PrintServerTasksTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The showing file chooser, given these files and approved. */
   static void choose(File... files) throws Exception {
      // Every window is searched, because the chooser opens in its own dialog.
      JFileChooser chooser = waitFor("the file chooser", () -> {
         for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
               return all(w, JFileChooser.class).get(0);
            }
         }
         return null;
      });
      onEdt(() -> {
         // Setting both the multi-file and the single-file selection serves either chooser mode.
         // files must not be empty, as files[0] is read.
         chooser.setSelectedFiles(files);
         chooser.setSelectedFile(files[0]);
         // Approving closes the modal dialog, so the background click that opened it can return.
         chooser.approveSelection();
         return null;
      });
   }

   @Test
   void flashFirmwareFromAFileWithStatusPerPrintServer() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // a printer with its print server; the printer stands for its print server
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      File firmware = new File(System.getProperty("java.io.tmpdir"), "ps-2.1.fls");
      // The file's first line carries the level 2.1 that the status table and the print server
      // later report. It is written with ISO-8859-1 so its bytes match its characters one to one.
      Files.write(firmware.toPath(), "2.1\nfirmware image".getBytes("ISO-8859-1"));
      DeviceTaskWindow.launch(frame, "Download Firmware");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      FlashPanel panel = waitFor("the flash page", () -> all(frame.getContentPane(), FlashPanel.class).get(0));
      JTable status = waitFor("the status row", () -> {
         JTable t = all(panel, JTable.class).get(0);
         // Column 3 holds the code level, 1.0 before the flash. A single row means there is one
         // print server behind the selected printer.
         return ((t.getRowCount() == 1) && "1.0".equals(String.valueOf(t.getValueAt(0, 3)))) ? t : null;
      });
      waitFor("New file", () -> button(panel, "Choose File...").isEnabled());
      // Choose File opens a modal chooser, so it is clicked in the background and answered by
      // choose().
      inBackground(() -> {
         click(button(panel, "Choose File..."));
         return null;
      });
      choose(firmware);
      waitFor("uploaded and chosen", () -> button(panel, "Start").isEnabled());
      click(button(panel, "Start"));
      waitFor("updated", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The firmware was updated: 127.0.0.3")));
      // The same status row is updated in place to level 2.1, with the result text in column 4.
      waitFor("the new level", () -> "2.1".equals(String.valueOf(status.getValueAt(0, 3))) && "The firmware was updated".equals(status.getValueAt(0, 4)));
      CoreSession s = DeviceTaskWindow.session();
      // Index 1 is the print server. Its first flash file entry must report the new code level.
      assertEquals("2.1", s.getAttributes(new ListElem().add(devices.get(1) + ".flashFileIds")).getChild(devices.get(1) + ".flashFileIds").getChild(0).getChild("codeLevel").stringValue());
      s.releaseSession();
   }

   /** An attribute of a device, as another client reads it. */
   static String attribute(String name) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      try {
         // A fresh session is used for each read and released in finally, even when getAttributes
         // throws. Polling waits can therefore call this repeatedly.
         return s.getAttributes(new ListElem().add(name)).getChild(name).stringValue();
      } finally {
         s.releaseSession();
      }
   }

   static void type(JTextField field, String text) throws Exception {
      onEdt(() -> {
         field.setText(text);
         return null;
      });
   }

   /** Enters the device password on a page that asks for it, first a wrong one. */
   static void password(MarkVisionFrame frame, java.awt.Container page) throws Exception {
      JPasswordField password = waitFor("the password", () -> all(page, JPasswordField.class).get(0));
      // A wrong password first, so the refusal message is checked before the right one is
      // accepted.
      type(password, "wrong");
      click(button(page, "OK"));
      waitFor("refused", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The password is not correct.")));
      type(password, "admin7");
      click(button(page, "OK"));
      waitFor("accepted", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The device password is accepted for this session.")));
   }

   @Test
   void httpLinksOfAPrintServerWithItsPassword() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // a printer on a print server that has a device password
      List<String> devices = DeviceTaskWindow.discover("127.0.0.4");
      String links = devices.get(1) + ".configuration.httpSettings.httpLinks.";
      DeviceTaskWindow.launch(frame, "HTTP Links");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      HttpSettingsPanel page = waitFor("the links page", () -> all(frame.getContentPane(), HttpSettingsPanel.class).get(0));
      password(frame, page);
      // name and URL of each of the six links, read from the print server
      List<JTextField> fields = waitFor("the links", () -> {
         List<JTextField> f = all(page, JTextField.class);
         // Twelve fields hold a name and a URL for each of six links. The page counts as read once
         // the first field is enabled and empty.
         return ((f.size() == 12) && f.get(0).isEnabled() && f.get(0).getText().isEmpty()) ? f : null;
      });
      // Fields 2 and 3 are the second pair, which the print server stores as link 2 (fields 0 and
      // 1 would be link 1).
      type(fields.get(2), "Support");
      type(fields.get(3), "http://support.example/page");
      waitFor("apply enabled", () -> button(page, "Apply").isEnabled());
      click(button(page, "Apply"));
      waitFor("set", () -> attribute(links + "2.url").equals("http://support.example/page"));
      assertEquals("Support", attribute(links + "2.label"));
      // Setting a custom URL also switches that link's state.
      assertEquals("Custom Link On", attribute(links + "2.linkState"));
      // an URL that is not whole keeps Apply off
      type(fields.get(5), "http:/");
      waitFor("apply disabled", () -> !button(page, "Apply").isEnabled());
      type(fields.get(5), "");
      click(button(page, "Defaults"));
      // Defaults clears link 2's URL on the print server and returns its state to the default
      // link.
      waitFor("the defaults", () -> attribute(links + "2.url").isEmpty() && attribute(links + "2.linkState").equals("Default Link"));
      waitFor("read back", () -> fields.get(3).getText().isEmpty());
      // opened afresh: the password taken this session is not asked for again
      DeviceTaskWindow.launch(frame, "HTTP Links");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      // A page other than the first one, showing all twelve fields, proves the new page loaded
      // without a new password prompt.
      waitFor("the links again", () -> all(frame.getContentPane(), HttpSettingsPanel.class).stream()
            .anyMatch(p -> (p != page) && (all(p, JTextField.class).size() == 12)));
   }

   static TSCheckBox mask(java.awt.Container panel, String text) {
      // The match is on the exact text, and it throws when no box has that text. The on-screen
      // text ("Paper jam") differs in case from the attribute name ("Paper Jam").
      return all(panel, TSCheckBox.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
   }

   @Test
   void snmpTrapDestinationsAddEditRemove() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      // The test expects the new destination in slot 4 of the print server's list.
      String slot = devices.get(1) + ".configuration.trapSettings.ip.trapDestinations.4.";
      DeviceTaskWindow.launch(frame, "SNMP Trap Destinations");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      TrapDestinationsPanel page = waitFor("the destinations page", () -> all(frame.getContentPane(), TrapDestinationsPanel.class).get(0));
      javax.swing.JList list = waitFor("the list", () -> all(page, javax.swing.JList.class).get(0));
      waitFor("add enabled", () -> button(page, "Add").isEnabled());
      // no device password was taken yet in this run: the list stays usable all the same
      Thread.sleep(500);
      assertTrue(list.isEnabled());
      click(button(page, "Add"));
      MasksPanel masks = waitFor("the masks", () -> all(page, MasksPanel.class).get(0));
      type(all(masks, JTextField.class).get(0), "127.0.0.20");
      click(mask(masks, "Paper jam"));
      click(mask(masks, "Toner low"));
      waitFor("apply enabled", () -> button(masks, "Apply").isEnabled());
      // Only the two ticked masks are set: Paper Jam becomes Yes, and Offline stays No.
      click(button(masks, "Apply"));
      waitFor("added", () -> attribute(slot + "address").equals("127.0.0.20"));
      assertEquals("Yes", attribute(slot + "mask.Paper Jam"));
      assertEquals("No", attribute(slot + "mask.Offline"));

      // the new destination is listed and chosen again: change its masks
      waitFor("listed", () -> (list.getModel().getSize() == 1) && (list.getSelectedIndex() == 0));
      MasksPanel edit = waitFor("its masks", () -> {
         List<MasksPanel> panels = all(page, MasksPanel.class);
         // After Apply, a new MasksPanel (not the one used to add) appears for the listed
         // destination, with its saved masks ticked.
         return (!panels.isEmpty() && (panels.get(0) != masks) && mask(panels.get(0), "Paper jam").isSelected()) ? panels.get(0) : null;
      });
      // Clicking toggles each box: Paper jam goes off and Offline goes on, while Toner Low keeps
      // its earlier Yes.
      click(mask(edit, "Paper jam"));
      click(mask(edit, "Offline"));
      click(button(edit, "Apply"));
      waitFor("edited", () -> attribute(slot + "mask.Offline").equals("Yes") && attribute(slot + "mask.Paper Jam").equals("No"));
      assertEquals("Yes", attribute(slot + "mask.Toner Low"));

      onEdt(() -> {
         // The destination is selected again, so Remove has something to act on.
         list.setSelectedIndex(0);
         return null;
      });
      waitFor("remove enabled", () -> button(page, "Remove").isEnabled());
      click(button(page, "Remove"));
      // Removing resets the slot's address rather than deleting the slot.
      waitFor("removed", () -> attribute(slot + "address").equals("0.0.0.0"));

      // a print server with a device password: once it is taken, the page opens afresh usable, with no stack trace
      List<String> locked = DeviceTaskWindow.discover("127.0.0.4");
      DeviceTaskWindow.launch(frame, "SNMP Trap Destinations");
      DeviceTaskWindow.select(frame, Arrays.asList(locked.get(0)));
      // The first page whose instance differs from the earlier one is the page for the locked
      // print server.
      TrapDestinationsPanel asked = waitFor("its page", () -> all(frame.getContentPane(), TrapDestinationsPanel.class).stream().filter(p -> p != page).findFirst().get());
      password(frame, asked);
      java.io.PrintStream err = System.err;
      java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
      // Standard error is captured while the page reopens. It is restored in finally, so later
      // output is not lost even if the wait fails.
      System.setErr(new java.io.PrintStream(printed, true));
      try {
         DeviceTaskWindow.launch(frame, "SNMP Trap Destinations");
         DeviceTaskWindow.select(frame, Arrays.asList(locked.get(0)));
         waitFor("usable again", () -> all(frame.getContentPane(), TrapDestinationsPanel.class).stream()
               .anyMatch(p -> (p != page) && (p != asked) && all(p, JPasswordField.class).isEmpty() && button(p, "Add").isEnabled()));
         // The pause leaves time for late errors to be printed before the capture is checked.
         Thread.sleep(500);
      } finally {
         System.setErr(err);
      }
      assertEquals("", printed.toString());
   }

   /** The control of the settings row of that label. */
   static <T extends java.awt.Component> T row(java.awt.Container page, String label, Class<T> type) {
      for (javax.swing.JLabel l : all(page, javax.swing.JLabel.class)) {
         if (label.equals(l.getText())) {
            java.awt.Container row = l.getParent();
            int at = java.util.Arrays.asList(row.getComponents()).indexOf(l);
            // The control is the component right after the label in the same parent. When nothing
            // inside that component has the type, the component itself is returned if it matches.
            // The method returns null when no label has the text.
            List<T> found = all((java.awt.Container)row.getComponent(at + 1), type);
            return (found.isEmpty() && type.isInstance(row.getComponent(at + 1))) ? type.cast(row.getComponent(at + 1)) : found.get(0);
         }
      }
      return null;
   }

   /** The NetWare page of these devices (null: those selected), once its groups have their values. */
   static ApplyNetwareSettingsPanel netware(MarkVisionFrame frame, List<String> devices) throws Exception {
      DeviceTaskWindow.launch(frame, "NetWare Settings");
      // Passing null keeps the devices already selected, which is how a page is reopened for the
      // same device.
      if (devices != null) {
         DeviceTaskWindow.select(frame, devices);
      }
      // the notices are among the advanced settings
      click(waitFor("Advanced", () -> {
         List<ApplyNetwareSettingsPanel> pages = all(frame.getContentPane(), ApplyNetwareSettingsPanel.class);
         // Advanced is clicked only when exactly one NetWare page is present, so it acts on the
         // page just opened.
         return (pages.size() == 1) ? button(pages.get(0), "Advanced") : null;
      }));
      return waitFor("the NetWare page", () -> {
         List<ApplyNetwareSettingsPanel> pages = all(frame.getContentPane(), ApplyNetwareSettingsPanel.class);
         // The page is returned only when the enable box exists and the language combo has a
         // selection, meaning the values have been read.
         return (!pages.isEmpty() && !all(pages.get(0), EnableNetwarePanel.class).isEmpty()
               && !all(all(pages.get(0), EnableNetwarePanel.class).get(0), javax.swing.JCheckBox.class).isEmpty()
               && (all(pages.get(0), LanguageNotificationPanel.class).get(0).getComponentCount() > 0)
               && (((javax.swing.JComboBox)all(pages.get(0), LanguageNotificationPanel.class).get(0).getComponent(0)).getSelectedItem() != null)) ? pages.get(0) : null;
      });
   }

   @Test
   void netwareSettingsAppliedAndReadBack() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      String netware = devices.get(1) + ".configuration.netwareSettings.pserverMode.";
      ApplyNetwareSettingsPanel page = netware(frame, Arrays.asList(devices.get(0)));
      // NetWare off, two file servers, notices in French and when a job is printed
      JCheckBox jobNotification = waitFor("job notices", () -> row(page, "Notify when a job is printed", JCheckBox.class));
      // The click toggles job notices on, which the read-back at the end confirms.
      click(jobNotification);
      // Clearing the enable box turns NetWare off. The print server shows this as its IPX
      // transport being disabled.
      click(all(all(page, EnableNetwarePanel.class).get(0), javax.swing.JCheckBox.class).get(0));
      // The servers are typed with a comma and a space. They are stored as two separate entries
      // and read back joined by a comma only.
      type(all(all(page, AssignedFileServersPanel.class).get(0), JTextField.class).get(0), "FS1, FS2");
      onEdt(() -> {
         ((javax.swing.JComboBox)all(page, LanguageNotificationPanel.class).get(0).getComponent(0)).setSelectedItem("French");
         return null;
      });
      waitFor("apply enabled", () -> button(page, "Apply").isEnabled());
      click(button(page, "Apply"));
      // The wait checks the language, and the other settings are then read once it is set.
      waitFor("applied", () -> attribute(netware + "notifyLanguage").equals("French"));
      CoreSession s = DeviceTaskWindow.session();
      Element servers = s.getAttributes(new ListElem().add(netware + "assignedFileServers")).getChild(netware + "assignedFileServers");
      assertEquals("FS1 FS2", servers.getChild(0).stringValue() + " " + servers.getChild(1).stringValue());
      assertEquals("false", attribute(devices.get(1) + ".configuration.transportProtocol.ipx.enabled"));
      assertEquals("true", attribute(netware + "jobNotification"));
      s.releaseSession();

      // read back on a new page, for the device still selected
      ApplyNetwareSettingsPanel again = netware(frame, null);
      assertFalse(all(all(again, EnableNetwarePanel.class).get(0), javax.swing.JCheckBox.class).get(0).isSelected());
      waitFor("the file servers", () -> all(all(again, AssignedFileServersPanel.class).get(0), JTextField.class).get(0).getText().equals("FS1,FS2"));
      // what was read is no change
      assertFalse(onEdt(() -> button(again, "Apply").isEnabled()));
      assertTrue(row(again, "Notify when a job is printed", JCheckBox.class).isSelected());
      assertEquals("French", ((javax.swing.JComboBox)all(again, LanguageNotificationPanel.class).get(0).getComponent(0)).getSelectedItem());
   }

   @Test
   void netwareUndoShowsTheSettingsAgain() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      ApplyNetwareSettingsPanel page = netware(frame, Arrays.asList(DeviceTaskWindow.discover("127.0.0.3").get(0)));
      JCheckBox enable = all(all(page, EnableNetwarePanel.class).get(0), JCheckBox.class).get(0);
      // The state read from the print server is kept, to compare after Undo.
      boolean held = enable.isSelected();
      click(enable);
      click(waitFor("Undo", () -> button(page, "Undo").isEnabled() ? button(page, "Undo") : null));
      // the settings are read again, as the print server holds them, and can be changed and applied
      JCheckBox again = waitFor("the settings again", () -> {
         List<EnableNetwarePanel> groups = all(page, EnableNetwarePanel.class);
         // Undo rebuilds the group, so a check box that is not the old instance shows that the
         // settings were read again.
         return (!groups.isEmpty() && !all(groups.get(0), JCheckBox.class).isEmpty() && (all(groups.get(0), JCheckBox.class).get(0) != enable))
               ? all(groups.get(0), JCheckBox.class).get(0) : null;
      });
      assertEquals(held, onEdt(() -> again.isSelected()));
      // Clicking the new box must enable Apply, which shows that the rebuilt controls are still
      // wired to the page.
      click(again);
      waitFor("apply enabled", () -> button(page, "Apply").isEnabled());
   }

   @Test
   void scheduleAFirmwareDownload() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // With two addresses, indices 1 and 3 are the print servers behind the two printers,
      // following the printer then print server order.
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      // a firmware file on the server, as an earlier download left it
      CoreSession s = DeviceTaskWindow.session();
      // The firmware file goes into the print-server update folder with the same two-call upload
      // used for other files.
      Element put = s.callMethod("fileStore", "startPutTransaction", new ListElem().add(new MapElem().add("fileName", "PrintServerUpdates/ps-2.1.fls")));
      s.callMethod("fileStore", "putNext", new ListElem().add(new MapElem().add("transactionId", put.getChild("transactionId")).add("data", new ObjectElem("2.1\n".getBytes("ISO-8859-1")))));
      DeviceTaskWindow.launch(frame, "Schedule");
      java.awt.Window task = window(java.awt.Window.class, w -> !all(w, SchedulePage.class).isEmpty());
      waitFor("Add enabled", () -> button(task, "Add").isEnabled());
      // Add opens the wizard as a separate window, so it is clicked in the background.
      inBackground(() -> {
         click(button(task, "Add"));
         return null;
      });
      java.awt.Window wizard = window(java.awt.Window.class, w -> !all(w, ScheduleWizard.class).isEmpty());
      click(waitFor("the event", () -> button(wizard, "Flash")));
      // Two steps lead from the choice of event to the device choice.
      for (int step = 0; step < 2; step++) {
         waitFor("Next enabled", () -> button(wizard, "Next").isEnabled());
         click(button(wizard, "Next"));
      }
      // the two print servers, as the user picks them among those found, then their firmware file
      DeviceTaskWindow.pick(wizard, java.util.Arrays.asList(devices.get(1), devices.get(3)));
      waitFor("Next enabled", () -> button(wizard, "Next").isEnabled());
      click(button(wizard, "Next"));
      // The showing combo with two items is the firmware file list, and the uploaded file is
      // chosen by name.
      JComboBox files = waitFor("the firmware files", () -> all(wizard, JComboBox.class).stream().filter(c -> c.isShowing() && (c.getItemCount() == 2)).findFirst().orElse(null));
      onEdt(() -> {
         files.setSelectedItem("ps-2.1.fls");
         return null;
      });
      waitFor("Finish enabled", () -> button(wizard, "Finish").isEnabled());
      click(button(wizard, "Finish"));
      // The schedule is polled until it holds exactly one event, so any earlier event would keep
      // this wait from succeeding.
      waitFor("scheduled", () -> s.callMethod("serviceManager", "ListSchedule", new ListElem()).getNumChildren() == 1);
      Element event = s.callMethod("serviceManager", "ListSchedule", new ListElem()).getChild(0);
      assertEquals("Flash", event.getChild("service").stringValue());
      for (String server : java.util.Arrays.asList(devices.get(1), devices.get(3))) {
         // Each chosen print server gets its own entry in the event's data, holding the path of
         // the stored file.
         assertEquals("PrintServerUpdates/ps-2.1.fls", event.getChild("parameters").getChild("data").getChild(server).getChild(0).stringValue());
      }
      s.releaseSession();
   }
}
