/*
 * Exercises the device-policy tasks of the main window end to end: managing policies (create,
 * copy, edit, remove, export and import), applying one to devices now, scheduling it, and checking
 * conformance. Policies are stored and read back through the policy service in a separate session
 * (policies, stored, printerPolicy), while the window is driven by menu launches, device selection
 * and event-thread changes. Each step waits on visible state with waitFor. A click that opens a
 * dialog is made in the background, and the dialog's message is read on the test thread with
 * dismissMessage.
 */
package com.dranotia.clientui.device.policies;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The device policy tasks from the program's start against the stand-in's devices. */
class DevicePoliciesTest {
   /**
    * The window each test opens; closeWindows disposes it with the rest after the test.
    */
   MarkVisionFrame frame;

   /**
    * Runs once before all tests and removes the local settings file in the user's home folder;
    * delete just returns false when the file is absent.
    */
   @org.junit.jupiter.api.BeforeAll
   static void firstRun() {
      // as on a first run, the client has no local settings yet
      new java.io.File(System.getProperty("user.home"), "MarkVision.settings").delete();
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** A call of the policy service, as another client. */
   static Element policies(String operation, ListElem params) throws Exception {
      // Each call takes its own session and releases it in finally, so a failing call still
      // releases it.
      CoreSession s = DeviceTaskWindow.session();
      try {
         // The request is the CallService rule with the service name, the operation and its
         // parameters, in that order.
         return s.callRule("CallService", new ListElem().add("DevicePolicy").add(operation).add(params));
      } finally {
         s.releaseSession();
      }
   }

   /** The stored policy of that name, or null. */
   static Element stored(String name) throws Exception {
      // Lists every policy with Configure/List and compares policyName exactly; the first match is
      // fetched again with Get by its policyId, which gives the whole policy the tests read
      // settings and description from.
      for (core.ElementIterator i = policies("Configure", new ListElem().add("List")).iterator(); i.hasNext();) {
         Element policy = i.next();
         if (policy.getChild("policyName").stringValue().equals(name)) {
            return policies("Configure", new ListElem().add("Get").add(new MapElem().add("name", policy.getChild("policyId"))));
         }
      }
      // Null when no stored policy has that name, which lets the tests wait for a removal.
      return null;
   }

   /** The node of a setting in the editor's tree, once shown. */
   static PolicyNode node(PolicyPanel editor, String setting) throws Exception {
      // Retried until the tree finds the setting's node, since the tree may fill after the editor
      // appears; the cast assumes the found node is a PolicyNode.
      return waitFor(setting, () -> (PolicyNode)editor._tree.find(setting));
   }

   /** Checks a setting and gives it a value through its control, as the user does. */
   static void set(PolicyNode node, String text) throws Exception {
      onEdt(() -> {
         // Clicks the check box only when it is unchecked, so calling this on a checked setting
         // never unchecks it.
         if (!node._checkBox.isSelected()) {
            node._checkBox.doClick();
         }
         // A control with no combo box gets the text in its first text field; otherwise the text
         // selects a combo item such as "1200 dpi", and in a non-editable combo box a text
         // matching no item leaves the selection unchanged.
         if (all(node._control, JComboBox.class).isEmpty()) {
            all(node._control, JTextField.class).get(0).setText(text);
         } else {
            all(node._control, JComboBox.class).get(0).setSelectedItem(text);
         }
         return null;
      });
   }

   /** The names the policy list shows (on the event thread). */
   static List<String> items(Window task) {
      JList list = all(all(task, ManagePoliciesPanel.class).get(0), JList.class).get(0);
      List<String> names = new ArrayList<String>();
      // Items are compared by their toString text.
      for (int i = 0; i < list.getModel().getSize(); i++) {
         names.add(list.getModel().getElementAt(i).toString());
      }
      return names;
   }

   static void select(Window task, String name) throws Exception {
      JList list = all(all(task, ManagePoliciesPanel.class).get(0), JList.class).get(0);
      onEdt(() -> {
         // setSelectedIndex replaces the selection each time, so with duplicate names the last
         // match stays selected and a missing name leaves the selection as it was.
         for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).toString().equals(name)) {
               list.setSelectedIndex(i);
            }
         }
         return null;
      });
   }

   /** The editor of the policy of that name once it has read it, another than the one before. */
   static PolicyPanel editor(Window task, String name, PolicyPanel before) throws Exception {
      return waitFor("the editor of " + name, () -> {
         PolicyPanel editor = all(task, PolicyPanel.class).get(0);
         // Returns null, so waitFor retries, until the first panel is a different one from before,
         // is enabled and shows the name; passing the previous editor as before keeps a stale
         // panel from being taken for the new one.
         return (editor != before) && editor.isEnabled() && editor._name.getText().equals(name) ? editor : null;
      });
   }

   static void apply(Window task) throws Exception {
      // Waits for Apply to be enabled because a click on a disabled button does nothing.
      waitFor("Apply", () -> button(task, "Apply").isEnabled());
      click(button(task, "Apply"));
   }

   /** Stores a printer policy, as another client would; its id. */
   static String printerPolicy(String name, MapElem settings) throws Exception {
      // Adds the policy with Configure/Add and an empty description; the reply, read as a string,
      // is the new policy's id.
      return policies("Configure", new ListElem().add("Add").add(new MapElem().add("policyName", name).add("policyType", "Printer")
            .add("policyDescription", "").add("settings", settings))).stringValue();
   }

   /** The value of a device's setting in the stand-in. */
   static String setting(String device, String name) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      // Asks the setting manager for one setting of one device, chosen by a deviceIdList that
      // holds only that device.
      Element info = s.callMethod("settingManager", "GetSettingInfo", new ListElem().add(new MapElem().add("typeName", "deviceIdList")
            .add("typeData", new ListElem().add(device))).add(new ListElem().add(name))).getChild(name);
      s.releaseSession();
      // When entry 0 has a value, the setting is enumerated and current names the entry whose
      // value is returned, e.g. current "1" gives the value at "1.value"; otherwise current is the
      // value itself.
      return info.hasChild("0.value") ? info.getChild(info.getChild("current").stringValue() + ".value").stringValue() : info.getChild("current").stringValue();
   }

   /** Exports the policy of that name to a file, then imports that file. */
   static void exportThenImport(Window task, String name, File file) throws Exception {
      // Deleting first lets the wait for a non-empty file tell this export from an earlier one.
      file.delete();
      select(task, name);
      waitFor("Export", () -> button(task, "Export...").isEnabled());
      // Clicked off the test thread so the test can go on to pick the file in the chooser the
      // click opens.
      inBackground(() -> {
         click(button(task, "Export..."));
         return null;
      });
      DeviceTaskWindow.choose(file);
      // Import starts only once the export has written something, since it reads the same file.
      waitFor("the export", () -> file.length() > 0);
      inBackground(() -> {
         click(button(task, "Import..."));
         return null;
      });
      DeviceTaskWindow.choose(file);
   }

   @Test
   void managePoliciesCreateCopyEditRemoveExportImport() throws Exception {
      frame = DeviceTaskWindow.open(false);
      // a policy with fax destinations, a table setting whose rows are a list
      MapElem faxRows = new MapElem().add("destinations.fax", new ListElem().add(new MapElem().add("setting", "destinations.fax")
            .add("value", new MapElem().add("Name", "Sales").add("number", "5550100").add("resolution", "0")).add("operation", "add")));
      // Stored before the task is launched, so the policy list already holds it.
      printerPolicy("Fax numbers", faxRows);
      DeviceTaskWindow.launch(frame, "Manage Device Policies");
      // The task window is whichever window holds a policy management panel.
      Window task = window(Window.class, w -> !all(w, ManagePoliciesPanel.class).isEmpty());

      // a new printer policy: resolution and toner darkness
      waitFor("New", () -> button(task, "New").isEnabled());
      click(button(task, "New"));
      // An empty name with null as before: the new policy's editor starts unnamed.
      PolicyPanel editor = editor(task, "", null);
      onEdt(() -> {
         editor._name.setText("Office printers");
         editor._description.setText("Fine print");
         return null;
      });
      set(node(editor, "quality.resolution"), "1200 dpi");
      set(node(editor, "quality.tonerDarkness"), "11");
      // Darkness 11 must leave Apply disabled, so the editor refuses that value.
      waitFor("out of range refused", () -> !button(task, "Apply").isEnabled());
      set(node(editor, "quality.tonerDarkness"), "9");
      apply(task);
      // Waits on both the list and the service, since either may update first.
      waitFor("the new policy", () -> items(task).contains("Office printers") && (stored("Office printers") != null));
      Element office = stored("Office printers");
      assertEquals("Printer", office.getChild("policyType").stringValue());
      assertEquals("Fine print", office.getChild("policyDescription").stringValue());
      // Only the two checked settings are stored, as numbers: "1200 dpi" is stored as 1200.
      assertEquals(new MapElem().add("quality.resolution", 1200).add("quality.tonerDarkness", 9), office.getChild("settings"));

      // a copy, renamed and edited
      select(task, "Office printers");
      waitFor("Copy", () -> button(task, "Copy").isEnabled());
      click(button(task, "Copy"));
      // Copy opens a new editor named with "Copy of " before the source's name, told apart from
      // the first editor.
      PolicyPanel copy = editor(task, "Copy of Office printers", editor);
      PolicyNode resolution = node(copy, "quality.resolution");
      // The copy's editor must show the source's resolution checked and with its value.
      waitFor("the copied settings", () -> resolution._checkBox.isSelected() && resolution._control.toString().equals("1200 dpi"));
      apply(task);
      waitFor("the copy", () -> items(task).contains("Copy of Office printers"));
      assertEquals(office.getChild("settings"), stored("Copy of Office printers").getChild("settings"));
      select(task, "Copy of Office printers");
      // Selecting the stored copy opens yet another editor, told apart from the copy's editor by
      // passing it as before.
      PolicyPanel edit = editor(task, "Copy of Office printers", copy);
      PolicyNode toner = node(edit, "quality.tonerDarkness");
      waitFor("the settings shown", () -> toner._checkBox.isSelected());
      onEdt(() -> {
         edit._name.setText("Lab printers");
         // Unchecking toner darkness drops it, so the stored settings below hold only the
         // resolution.
         toner._checkBox.doClick();
         return null;
      });
      set(node(edit, "quality.resolution"), "300 dpi");
      apply(task);
      // Renaming replaces the entry instead of adding one.
      waitFor("the edited policy", () -> items(task).contains("Lab printers") && !items(task).contains("Copy of Office printers"));
      assertEquals(new MapElem().add("quality.resolution", 300), stored("Lab printers").getChild("settings"));

      // removed, once confirmed
      select(task, "Lab printers");
      waitFor("Remove", () -> button(task, "Remove").isEnabled());
      // Remove opens a confirmation, so it is clicked in the background and dismissMessage answers
      // it here and returns its text.
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      assertEquals("Remove the selected policy?", dismissMessage());
      // The policy must be gone from both the list and the service once confirmed.
      waitFor("removed", () -> !items(task).contains("Lab printers") && (stored("Lab printers") == null));

      // exported to a file and imported back under a numbered name
      exportThenImport(task, "Office printers", new File(System.getProperty("user.home"), "office.xml"));
      // Importing a name already in use stores it with " (2)" appended.
      waitFor("the import", () -> items(task).contains("Office printers (2)"));
      Element imported = stored("Office printers (2)");
      assertEquals("Fine print", imported.getChild("policyDescription").stringValue());
      assertEquals(office.getChild("settings"), imported.getChild("settings"));
      // the fax destinations come back with their rows
      exportThenImport(task, "Fax numbers", new File(System.getProperty("user.home"), "fax.xml"));
      waitFor("the fax import", () -> items(task).contains("Fax numbers (2)"));
      // The table setting's row list must come back unchanged, compared as a whole map.
      assertEquals(faxRows, stored("Fax numbers (2)").getChild("settings"));
   }

   @Test
   void applyAPolicyAndSeeEachDevicesStatus() throws Exception {
      // what the client's threads throw while the devices are chosen and the policy applied
      List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
      // Installed before the window opens so exceptions on the client's threads during the test
      // are recorded.
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
      frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      // Darkness 20 makes part of the apply fail on each device, while the resolution is still
      // applied.
      printerPolicy("Office printers", new MapElem().add("quality.resolution", 1200).add("quality.tonerDarkness", 20));
      DeviceTaskWindow.launch(frame, "Apply Device Policies");
      DeviceTaskWindow.select(frame, java.util.Arrays.asList(devices.get(0), devices.get(2)));
      ApplyDevicePolicies page = waitFor("the page", () -> all(frame.getContentPane(), ApplyDevicePolicies.class).get(0));
      // The one stored policy listed means the list has loaded.
      waitFor("the policies", () -> page._policyList.isEnabled() && (page._policyList.getModel().getSize() == 1));
      onEdt(() -> {
         page._policyList.setSelectedIndex(0);
         return null;
      });
      waitFor("Apply", () -> page._applyButton.isEnabled());
      inBackground(() -> {
         click(page._applyButton);
         return null;
      });
      assertEquals("Apply the policy to the selected devices now?", dismissMessage());
      // One status row per selected device, and Apply enabled again, mark the end of the run.
      waitFor("a status per device", () -> (page._asap.getRowCount() == 2) && page._applyButton.isEnabled());
      for (int row = 0; row < 2; row++) {
         final int r = row;
         // Column 0 holds the device as shown, and column 2 its status, which must name that
         // device in the darkness refusal.
         String device = onEdt(() -> page._asap.getValueAt(r, 0) + "");
         assertEquals("Applied; Toner darkness could not be applied to " + device + ": the value is out of range", onEdt(() -> page._asap.getValueAt(r, 2) + ""));
      }
      assertEquals("1200", setting(devices.get(0), "quality.resolution"));
      assertEquals("1200", setting(devices.get(2), "quality.resolution"));
      // The refused darkness leaves the device with a value other than the policy's 20.
      assertEquals("8", setting(devices.get(2), "quality.tonerDarkness"));
      // The handler is removed before the assertions so a failing check does not leave it
      // installed for later tests.
      Thread.setDefaultUncaughtExceptionHandler(null);
      // Any exception thrown on a client thread fails the test here.
      assertEquals(java.util.Collections.emptyList(), thrown);
      assertTrue(page._policyList.isEnabled());
   }

   @Test
   void scheduleApplyingAPolicy() throws Exception {
      frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      String id = printerPolicy("Office printers", new MapElem().add("quality.resolution", 1200));
      // Opens the schedule wizard with this event chosen, already past the steps every event
      // shares.
      Window wizard = DeviceTaskWindow.scheduleWizard(frame, "Apply a device policy");
      ApplyDevicePolicies page = waitFor("the policies", () -> all(wizard, ApplyDevicePolicies.class).get(0));
      waitFor("the policy listed", () -> page._policyList.getModel().getSize() == 1);
      onEdt(() -> {
         page._policyList.setSelectedIndex(0);
         return null;
      });
      DeviceTaskWindow.next(wizard);
      // Only the showing device selection panel belongs to the current step; panels of other steps
      // are skipped.
      DeviceTaskWindow.pick(waitFor("the printers", () -> all(wizard, DevicesSelectionPanel.class).stream().filter(p -> p.isShowing()).findFirst().orElse(null)),
            java.util.Arrays.asList(devices.get(0), devices.get(2)));
      // finish returns the single event the server then lists.
      Element event = DeviceTaskWindow.finish(wizard);
      assertEquals("DevicePolicy", event.getChild("service").stringValue());
      Element run = event.getChild("parameters");
      // The parameters list the operation name first, then a map with the policy id and the device
      // selection.
      assertEquals("ApplyPolicy", run.getChild(0).stringValue());
      assertEquals(id, run.getChild(1).getChild("policyId").stringValue());
      assertEquals("deviceIdList", run.getChild(1).getChild("printerSelection").getChild("typeName").stringValue());
      // The selection holds the two devices picked.
      assertEquals(2, run.getChild(1).getChild("printerSelection").getChild("typeData").getNumChildren());
   }

   @Test
   void checkConformanceWithTheDetailsOfAFailure() throws Exception {
      frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      String id = printerPolicy("Office printers", new MapElem().add("quality.resolution", 1200).add("quality.tonerDarkness", 9));
      printerPolicy("Duplex", new MapElem().add("quality.duplex", "true"));
      // Applies Office printers to the first device only, through Control/Run with its own task
      // id, so that device conforms and the other does not.
      policies("Control", new ListElem().add("Run").add(new ListElem().add("ApplyPolicy").add(new MapElem().add("taskId", "T1").add("policyId", id)
            .add("printerSelection", new MapElem().add("typeName", "deviceIdList").add("typeData", new ListElem().add(devices.get(0)))))));
      DeviceTaskWindow.launch(frame, "Check Policy Conformance");
      DeviceTaskWindow.select(frame, java.util.Arrays.asList(devices.get(0), devices.get(2)));
      CheckPolicyConformance page = waitFor("the page", () -> all(frame.getContentPane(), CheckPolicyConformance.class).get(0));
      waitFor("the policies", () -> page._policyList.isEnabled() && (page._policyList.getModel().getSize() == 2));
      // Neither device has the duplex setting, so both fail, with one detail line each.
      check(page, "Duplex");
      assertEquals(java.util.Arrays.asList("127.0.0.3 does not conform to the policy Duplex", "127.0.0.6 does not conform to the policy Duplex",
            "quality.duplex: the device does not have this setting", "quality.duplex: the device does not have this setting"),
            sorted(waitFor("the results", () -> (lines(page).size() == 4) ? lines(page) : null)));
      onEdt(() -> {
         // Cleared so the next check's four lines are not mixed with these.
         page._resultsArea.clearAll();
         return null;
      });
      check(page, "Office printers");
      List<String> rows = waitFor("the results", () -> (lines(page).size() == 4) ? lines(page) : null);
      assertEquals(java.util.Arrays.asList("127.0.0.3 conforms to the policy Office printers", "127.0.0.6 does not conform to the policy Office printers",
            "Print resolution: the policy has 1200, the device 600", "Toner darkness: the policy has 9, the device 8"), sorted(rows));

      // the details of the failed device: its values beside the policy's, the differing ones marked
      int failed = rows.indexOf("127.0.0.6 does not conform to the policy Office printers");
      onEdt(() -> {
         page._resultsArea.setSelectedIndex(failed);
         return null;
      });
      // Run in the background while the test waits for the details window.
      inBackground(() -> {
         page._resultsArea.displayDetails(null);
         return null;
      });
      // The details window is the one holding two policy trees, the policy's first and the
      // device's second.
      Window details = window(Window.class, w -> all(w, PolicyTree.class).size() == 2);
      PolicyTree policy = all(details, PolicyTree.class).get(0);
      PolicyTree device = all(details, PolicyTree.class).get(1);
      // Waits until the device tree is filled, including printDarkness, which the policy lacks,
      // and has a selection.
      waitFor("the device's values", () -> (device.find("quality.printDarkness") != null)
            && ((PolicyNode)device.find("quality.printDarkness"))._checkBox.isSelected() && (device.getSelectionPath() != null));
      assertEquals("1200 dpi", ((PolicyNode)policy.find("quality.resolution"))._control.toString());
      assertEquals("600 dpi", ((PolicyNode)device.find("quality.resolution"))._control.toString());
      // Both differing settings are marked in error, while a setting absent from the policy is
      // not.
      assertTrue(((PolicyNode)device.find("quality.resolution"))._isInError && ((PolicyNode)device.find("quality.tonerDarkness"))._isInError);
      assertFalse(((PolicyNode)device.find("quality.printDarkness"))._isInError);
      // The first differing setting is selected first, and Next moves to the next differing one.
      assertEquals(device.find("quality.resolution"), onEdt(() -> device.getSelectionPath().getLastPathComponent()));
      click(button(details, "Next"));
      assertEquals(device.find("quality.tonerDarkness"), onEdt(() -> device.getSelectionPath().getLastPathComponent()));
      click(button(details, "Close"));
   }

   static void check(CheckPolicyConformance page, String policy) throws Exception {
      onEdt(() -> {
         // Selects the item the page keeps under that policy name in its _policies map.
         page._policyList.setSelectedItem(page._policies.get(policy));
         return null;
      });
      waitFor("Check", () -> page._checkButton.isEnabled());
      click(page._checkButton);
   }

   /** The results of the conformance page (on the event thread). */
   static List<String> lines(CheckPolicyConformance page) {
      List<String> lines = new ArrayList<String>();
      for (int i = 0; i < page._resultsArea.getModel().getSize(); i++) {
         // Each entry is a JLabel; the cast fails on any other kind of entry.
         lines.add(((javax.swing.JLabel)page._resultsArea.getModel().getElementAt(i)).getText());
      }
      return lines;
   }

   static List<String> sorted(List<String> lines) {
      // Sorts a copy and leaves the caller's list as it was.
      List<String> copy = new ArrayList<String>(lines);
      java.util.Collections.sort(copy);
      return copy;
   }
}
