/*
 * Tests the setup wizard that follows the welcome dialog at start. Each test opens the main
 * window, or logs in, on a background thread, which leaves this thread free to drive the dialogs.
 * wizard flips chosen boxes in the welcome dialog, presses OK and returns the wizard window that
 * shows the wanted step. finish presses Finish without waiting, so each test polls the server
 * through a CoreSession until the step's changes appear. It then checks the stored settings,
 * folders, accounts, tables or views, and names resolves a list of handles to the names they
 * report.
 */
package com.dranotia.clientui.setup;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

class SetupWizardTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Matches the text exactly and returns the first match; get throws when no button has that
    * text.
    */
   static AbstractButton box(Window w, String text) {
      return all(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   /** In the welcome dialog, clicks these boxes and OK; the wizard, on the step of that panel. */
   static Window wizard(Class<? extends java.awt.Component> step, String... boxes) throws Exception {
      WelcomeDialog welcome = window(WelcomeDialog.class, d -> true);
      // See the new features being selected is taken as the sign that the dialog's boxes are
      // ready. Each name given is then clicked once, which flips that box from its initial state.
      waitFor("the steps", () -> box(welcome, "See the new features").isSelected());
      for (String text : boxes) {
         click(box(welcome, text));
      }
      inBackground(() -> {                             // the wizard it opens is modal
         click(button(welcome.getContentPane(), "OK"));
         return null;
      });
      // Returns the window that contains a component of the step class.
      return window(Window.class, w -> !all(w, step).isEmpty());
   }

   static void finish(Window wizard) {
      inBackground(() -> {                             // Finish waits for the steps' changes
         click(button(wizard, "Finish"));
         return null;
      });
   }

   /** Shows each tab of a step of two, the second first, as the user does who looks at both. */
   static void showTabs(Window wizard) throws Exception {
      onEdt(() -> {
         // Only the first tabbed pane in the wizard is used. Selecting index 1 and then 0 leaves
         // the first tab selected after both have been shown.
         JTabbedPane tabs = all(wizard, JTabbedPane.class).get(0);
         tabs.setSelectedIndex(1);
         tabs.setSelectedIndex(0);
         return null;
      });
   }

   static List<String> names(CoreSession s, Element handles) throws Exception {
      List<String> names = new ArrayList<String>();
      for (ElementIterator i = handles.iterator(); i.hasNext();) {
         // Each handle is a string that names a server object. Its getName result is kept in the
         // order of the handle list.
         names.add(s.callMethod(i.next().stringValue(), "getName", new ListElem()).stringValue());
      }
      return names;
   }

   @Test
   void atFirstStartTheWizardRunsAFirstDiscoveryAndCanBeTurnedOff() throws Exception {
      inBackground(() -> DeviceTaskWindow.open(true));
      Window wizard = wizard(DeviceDiscoveryPanel.class, "See the new features", "Do not show this wizard at start");
      // Waits for the discovery profiles table to hold its single default row.
      waitFor("the default profile", () -> all(wizard, javax.swing.JTable.class).get(0).getRowCount() == 1);
      finish(wizard);
      // Finish asks before starting the discovery, and the message text is compared trimmed. The
      // discovery runs after the message is dismissed, as the device count below shows.
      assertEquals("Start the discovery now?", dismissMessage().trim());

      CoreSession s = DeviceTaskWindow.session();
      // the default profile's 192.0.2.1-192.0.2.6: four printers with their print servers, two generic printers
      waitFor("the first discovery", () -> DeviceTaskWindow.devices(s).size() == 10);
      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      // The Do not show this wizard at start box clicked above is stored as DisableSetupDialog
      // under MarkVision in the global persistent data. It is polled because Finish does not wait.
      waitFor("not shown again", () -> s.callMethod(global, "getData", new ListElem().add("MarkVision").add("DisableSetupDialog")).booleanValue());
      // The id of the profile the wizard used is stored beside it and must be 1.
      assertEquals(1, s.callMethod(global, "getData", new ListElem().add("MarkVision").add("SetupDiscoveryProfileId")).intValue());
      s.releaseSession();
   }

   @Test
   void theFoldersStepCreatesTheSampleFolderWithItsFilter() throws Exception {
      inBackground(() -> DeviceTaskWindow.open(true));
      Window wizard = wizard(FoldersPanel.class, "Discover devices", "See the new features");
      // Finish applies only a step that has been shown, with its choices loaded (as a user sees it)
      FoldersPanel step = all(wizard, FoldersPanel.class).get(0);
      // _viewed is the step's own flag. The Printers box being enabled shows that the step's
      // choices have loaded.
      waitFor("the step shown", () -> step._viewed && box(wizard, "Printers").isEnabled());
      finish(wizard);
      CoreSession s = DeviceTaskWindow.session();
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      // The root starts with no folders; the test polls until exactly one appears after Finish.
      waitFor("the sample folder", () -> s.callMethod(root, "getFolders", new ListElem()).getNumChildren() == 1);
      String folder = s.callMethod(root, "getFolders", new ListElem()).getChild(0).stringValue();
      assertEquals("Printers", s.callMethod(folder, "getName", new ListElem()).stringValue());
      // Only a non-empty filter is required, not particular contents.
      assertTrue(s.callMethod(folder, "getFilter", new ListElem()).getNumChildren() > 0);
      s.releaseSession();
   }

   @Test
   void theAccountsStepCreatesTheSampleAccountAndGroupAndTheAdministrator() throws Exception {
      inBackground(() -> DeviceTaskWindow.open(true));
      Window wizard = wizard(UserAccountsGroupsPanel.class, "Discover devices", "Create sample folders", "See the new features",
            "Create sample user accounts and groups");
      // no accounts yet: the administrator form comes with its default name
      waitFor("the administrator form", () -> all(wizard, JTextField.class).stream().anyMatch(f -> "Administrator".equals(f.getText()))
            && box(wizard, "helpdesk").isEnabled() && box(wizard, "Help desk").isEnabled());
      // Both tabs are shown before Finish, and the test then expects both the sample account and
      // the sample group.
      showTabs(wizard);
      finish(wizard);

      CoreSession s = DeviceTaskWindow.session();
      String accounts = s.callRule("GetAccounts", new ListElem()).stringValue();
      // Polls until the group exists, then checks the account and group names; the administrator
      // is polled for separately below.
      waitFor("the sample group", () -> s.callMethod(accounts, "getGroups", new ListElem()).getNumChildren() == 1);
      assertEquals(Arrays.asList("helpdesk"), names(s, s.callMethod(accounts, "getUsers", new ListElem())));
      assertEquals(Arrays.asList("Help desk"), names(s, s.callMethod(accounts, "getGroups", new ListElem())));
      waitFor("the administrator", () -> s.callMethod(s.callMethod(accounts, "getAdmin", new ListElem()).stringValue(), "getName",
            new ListElem()).stringValue().equals("Administrator"));
      String user = s.callMethod(accounts, "getUsers", new ListElem()).getChild(0).stringValue();
      // Privileges are compared as sets of names, so their order does not matter.
      assertEquals(new TreeSet<Object>(Arrays.asList("Map", "PrinterStatus", "Refresh", "Reset")),
            new TreeSet<Object>(Collections.list(s.callMethod(user, "getPrivileges", new ListElem()).getChildNames())));
      // The sample account gets the top folder, whose handle is this string.
      assertEquals("rootFolder._folders.folders:0", s.callMethod(user, "getFolders", new ListElem()).getChild(0).stringValue());
      s.releaseSession();
   }

   @Test
   void theTablesViewsStepStoresTheSampleTableAndViewForTheUser() throws Exception {
      // Starts from a fresh server and gives a new operator account the MarkVisionSetup privilege;
      // the wizard is then expected once that account logs in.
      DeviceTaskWindow.freshServer(true);
      CoreSession s = DeviceTaskWindow.session();
      String user = s.callMethod("accounts", "newUser", new ListElem().add("operator")).stringValue();
      s.callMethod(user, "addPrivileges", new ListElem().add(new MapElem().add("MarkVisionSetup", new MapElem())));
      // Logs in with an empty password on a background thread, so this thread can drive the
      // dialogs.
      inBackground(() -> DeviceTaskWindow.login("operator", ""));
      Window wizard = wizard(TablesViewsPanel.class, "See the new features", "Create sample custom tables and views");
      waitFor("the samples", () -> box(wizard, "Device table").isEnabled() && box(wizard, "Device view").isEnabled());
      showTabs(wizard);
      finish(wizard);

      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      ListElem views = new ListElem().add("MarkVision").add("CustomViews");
      // Views are stored under MarkVision CustomViews as a map keyed by id. CustomView1 is polled
      // for because Finish does not wait.
      waitFor("the sample view", () -> s.callMethod(global, "getData", views).hasChild("CustomView1"));
      Element view = s.callMethod(global, "getData", views).getChild("CustomView1");
      assertEquals("Device view", view.getChild("name").stringValue());
      assertEquals("Refresh", view.getChild("tasks").getChild(0).getChild("task").stringValue());
      Element table = s.callMethod(global, "getData", new ListElem().add("MarkVision").add("CustomTables")).getChild("CustomTable1");
      assertEquals("Device table", table.getChild("name").stringValue());
      // Column 1 of the sample table must be the model name.
      assertEquals("Printer.configuration.summary.modelName", table.getChild("columns").getChild(1).stringValue());
      // the user who made them may use them
      assertTrue(s.callMethod(user, "getPrivileges", new ListElem()).hasChild("CustomTable1"));
      assertTrue(s.callMethod(user, "getPrivileges", new ListElem()).hasChild("CustomView1"));
      s.releaseSession();
   }
}
