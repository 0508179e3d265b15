/*
 * Checks the account-dependent tasks of the main window end to end against a reset server: which
 * menu items a user sees, the password change, the personal and administrative settings pages and
 * the About box. Before each test the server holds the administrator plus user ann in group Sales,
 * and Sales is granted the accounts privilege. Each test logs in through Tasks.start, drives Swing
 * components on the event thread and polls the server from another client's session until the
 * stored values match. The frame field carries the open main window to the after-each hook, which
 * closes it as a user would and then disposes every other window.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static com.dranotia.markvision.Tasks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.ApplyDialogAux;
import com.dranotia.clientui.account.AccountGroupsPanelAux;
import com.dranotia.clientui.account.AccountsPanelAux;
import com.dranotia.clientui.conduit.BrowserSelectionPanel;
import com.dranotia.clientui.conduit.ConduitAux;
import com.dranotia.clientui.device.find.FindByAddressAux;
import com.dranotia.clientui.device.find.FindByFilterAux;
import com.dranotia.clientui.messages.MessagesAux;
import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.markvision.tasks.AdministrativeSettingsPage;
import com.dranotia.markvision.tasks.ChangePasswordDialog;
import com.dranotia.markvision.tasks.PersonalSettingsPage;
import com.dranotia.util.MVPNumberSpinner;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.Server;

class PersonalTasksTest {
   /**
    * Set by each test that logs in so closeWindows can close it; Tasks.close skips it when it is
    * null or already gone.
    */
   MarkVisionFrame frame;

   /** The administrator, and ann in the group Sales, which may use the account screens. */
   @BeforeEach
   void annInSales() throws Exception {
      // Reset comes first so accounts and stored data from an earlier test do not carry over.
      Server.reset();
      administrator();
      LoginTest.addAccount("ann", "secret");
      // newGroup returns the group's handle as a string, which the next calls use as the object to
      // call on.
      String sales = call("accounts", "newGroup", new ListElem().add("Sales")).stringValue();
      // ann's handle is found by matching names among the getUsers results; handle returns null if
      // no user has that name.
      call(sales, "addUser", new ListElem().add(handle("getUsers", "ann")));
      // The privilege is a map entry keyed by its name with an empty map as value; the menu test
      // relies on it to show User Accounts and Groups.
      call(sales, "addPrivileges", new ListElem().add(new MapElem().add("AccountsGroups", new MapElem())));
   }

   @AfterEach
   void closeWindows() throws Exception {
      close(frame);
      disposeAll();
   }

   static Element annData(String key) throws Exception {
      // Reads one key of ann's stored MarkVision data from the user data object
      // persistentData.users:1; the tests check for null before a key is first stored.
      return call("persistentData.users:1", "getData", new ListElem().add("MarkVision").add(key));
   }

   @Test
   void anAccountSeesTheTasksItsGroupOrItselfMayUse() throws Exception {
      frame = start("ann", "secret");
      // This wait also covers the menu bar being built, so the checks that follow look only once
      // on the event thread.
      waitFor("the account screens, through Sales", () -> menuItem(frame, "User Accounts and Groups") != null);
      for (String everyone : new String[] {"Personal Settings", "Change Password", "About"}) {
         assertNotNull(onEdt(() -> menuItem(frame, everyone)), everyone);
      }
      // Neither Sales nor ann holds the administrative privilege yet, so the item must be absent.
      assertNull(onEdt(() -> menuItem(frame, "Administrative Settings")));

      // This time the privilege is granted to ann herself, and only a fresh login is checked, by
      // closing the frame and starting it again.
      call(handle("getUsers", "ann"), "addPrivileges", new ListElem().add(new MapElem().add("AdministrativeSettingsPage", new MapElem())));
      close(frame);
      frame = start("ann", "secret");
      waitFor("the server settings, granted to ann", () -> menuItem(frame, "Administrative Settings") != null);
   }

   @Test
   void theOwnPasswordIsChangedOnlyWithTheRightOldOne() throws Exception {
      frame = start("ann", "secret");
      ChangePasswordDialog dialog = launch(frame, "Change Password", ChangePasswordDialog.class);
      // The password fields are taken in component order: the test treats the first as the old
      // password and the other two as the new one and its confirmation.
      JPasswordField[] fields = all(dialog.getContentPane(), JPasswordField.class).toArray(new JPasswordField[0]);
      AbstractButton ok = button(dialog.getContentPane(), "OK");
      run(() -> {
         type(fields[0], "wrong");
         type(fields[1], "newsecret");
         type(fields[2], "newsecret");
      });
      // OK stays disabled while the old password is wrong, even though both new entries match.
      assertFalse(onEdt(ok::isEnabled));
      run(() -> {
         // The wrong text is cleared first because type appends at the end of the field's
         // document.
         fields[0].setText("");
         type(fields[0], "secret");
      });
      // pressLater keeps this thread free while OK opens a modal message, which dismissMessage
      // then closes, returning its text.
      pressLater(enabled(dialog, "OK"));
      assertEquals("The password has been changed.", dismissMessage());
      // Reading the password back from the server proves the change was stored, not just reported.
      assertEquals("newsecret", call(handle("getUsers", "ann"), "getPassword", new ListElem()).stringValue());
   }

   @Test
   void personalSettingsAreShownChangedAppliedAndReadBack() throws Exception {
      frame = start("ann", "secret");
      PersonalSettingsPage page = launch(frame, "Personal Settings", PersonalSettingsPage.class);
      // Each of these panels must occur exactly once on the page; the unchecked cast lets all
      // accept the Class<?> of the loop.
      for (Class<?> type : Arrays.asList(ApplyDialogAux.class, AlwaysConnectServerAux.class, MessagesAux.class, FindByFilterAux.class,
            MarkVisionToolbarAux.class, AccountsPanelAux.class, AccountGroupsPanelAux.class, BrowserSelectionPanel.class)) {
         assertEquals(1, all(page, (Class<java.awt.Component>)type).size(), type.getSimpleName());
      }
      // Each control is the first of its type inside the panel that owns that setting, so these
      // lookups depend on each panel's own layout.
      JCheckBox confirmAccounts = all(all(page, AccountsPanelAux.class).get(0), JCheckBox.class).get(0);
      JComboBox apply = all(all(page, ApplyDialogAux.class).get(0), JComboBox.class).get(0);
      JSlider level = all(all(page, MessagesAux.class).get(0), JSlider.class).get(0);
      MVPNumberSpinner history = all(all(page, FindByFilterAux.class).get(0), MVPNumberSpinner.class).get(0);
      com.dranotia.util.ListPickPanel toolbar = all(all(page, MarkVisionToolbarAux.class).get(0), com.dranotia.util.ListPickPanel.class).get(0);
      JTextField browser = all(all(page, BrowserSelectionPanel.class).get(0), JTextField.class).get(0);
      // Nothing is changed until the page shows the stored values: the checkbox enabled and
      // ticked, the combo enabled and About offered on the toolbar list's left side.
      waitFor("the stored values", () -> confirmAccounts.isEnabled() && confirmAccounts.isSelected() && apply.isEnabled()
            && toolbar.getLeftListContents().stream().anyMatch(t -> t.toString().equals("About")));
      run(() -> {
         confirmAccounts.doClick();
         apply.setSelectedIndex(1);
         level.setValue(level.getMinimum());
         history.setValue(20);
         // About is selected on the left list and moved with the Add > button, so it ends up in
         // the right list, where the reopened page is checked for it.
         toolbar.getLeftList().setSelectedValue(toolbar.getLeftListContents().stream().filter(t -> t.toString().equals("About")).findFirst().get(), false);
         button(toolbar, "Add >").doClick();
         browser.setText("");
         type(browser, "/usr/bin/browser");
      });
      click(enabled(page, "Apply"));
      // The null check comes first because the key is absent until Apply stores it, and
      // booleanValue on null would throw.
      waitFor("the settings stored", () -> annData("PersonalSettings.ConfirmAccountDeletion") != null
            && !annData("PersonalSettings.ConfirmAccountDeletion").booleanValue());
      // The combo's index 1 is stored as the integer 1, the spinner's 20 as 20 and the slider's
      // minimum as that same value.
      waitFor("the others stored", () -> annData("PersonalSettings.ApplyChangesAction").intValue() == 1
            && annData("PersonalSettings.PullDownHistorySize").intValue() == 20
            && annData("PersonalSettings.MessageLevel").intValue() == level.getMinimum());
      // FrequentTasks is stored as a list element; Tasks.list turns it into a Java list to search
      // for About.
      waitFor("the toolbar stored", () -> Tasks.list(annData("FrequentTasks")).stream().anyMatch(t -> t.stringValue().equals("About")));

      // read back when the page opens again
      SwingUtilities.getWindowAncestor(page).dispose();
      // The page is opened anew after its window is disposed, so the values it shows come from the
      // server, not from the old page.
      PersonalSettingsPage again = launch(frame, "Personal Settings", PersonalSettingsPage.class);
      JCheckBox box = all(all(again, AccountsPanelAux.class).get(0), JCheckBox.class).get(0);
      JComboBox combo = all(all(again, ApplyDialogAux.class).get(0), JComboBox.class).get(0);
      JTextField path = all(all(again, BrowserSelectionPanel.class).get(0), JTextField.class).get(0);
      com.dranotia.util.ListPickPanel frequent = all(all(again, MarkVisionToolbarAux.class).get(0), com.dranotia.util.ListPickPanel.class).get(0);
      waitFor("the values read back", () -> box.isEnabled() && !box.isSelected() && combo.getSelectedIndex() == 1
            && path.getText().equals("/usr/bin/browser") && frequent.getRightListContents().stream().anyMatch(t -> t.toString().equals("About")));
   }

   @Test
   void aSettingAppliedAndThenSetBackIsStoredBackToo() throws Exception {
      frame = start("ann", "secret");
      PersonalSettingsPage page = launch(frame, "Personal Settings", PersonalSettingsPage.class);
      JCheckBox confirmAccounts = all(all(page, AccountsPanelAux.class).get(0), JCheckBox.class).get(0);
      JSlider level = all(all(page, MessagesAux.class).get(0), JSlider.class).get(0);
      waitFor("the stored values", () -> confirmAccounts.isEnabled() && confirmAccounts.isSelected() && level.isEnabled());
      // The level as loaded is kept so it can be set back later.
      int stored = onEdt(level::getValue);
      run(() -> {
         confirmAccounts.doClick();
         level.setValue(level.getMinimum());
      });
      click(enabled(page, "Apply"));
      waitFor("the settings stored", () -> !annData("PersonalSettings.ConfirmAccountDeletion").booleanValue()
            && annData("PersonalSettings.MessageLevel").intValue() == level.getMinimum());
      // A second Apply with the values as loaded must write them back, and the wait checks that
      // both keys return to them.
      run(() -> {
         confirmAccounts.doClick();
         level.setValue(stored);
      });
      click(enabled(page, "Apply"));
      waitFor("the settings stored back", () -> annData("PersonalSettings.ConfirmAccountDeletion").booleanValue()
            && annData("PersonalSettings.MessageLevel").intValue() == stored);
   }

   @Test
   void administrativeSettingsAreShownChangedAppliedAndReadBack() throws Exception {
      // The administrator logs in here, since ann holds no grant for this page.
      frame = start("admin", "adminpw");
      AdministrativeSettingsPage page = launch(frame, "Administrative Settings", AdministrativeSettingsPage.class);
      ConduitAux server = all(page, ConduitAux.class).get(0);
      FindByAddressAux community = all(page, FindByAddressAux.class).get(0);
      MVPNumberSpinner ping = all(server, MVPNumberSpinner.class).get(0);
      // The page first shows an interval of 5 before anything is changed.
      waitFor("the stored interval", () -> ping.getIntValue() == 5);
      JTextField read = all(community, JTextField.class).get(0);
      run(() -> {
         ping.setValue(10);
         read.setText("");
         type(read, "private");
      });
      click(enabled(page, "Apply"));
      // The spinner's 10 is read back from the StatusPingInterval rule as 600, so the page stores
      // its value times 60 (10 × 60 = 600) and shows 10 again when reopened.
      waitFor("the interval stored", () -> session(null, null).callRule("StatusPingInterval", new ListElem()).intValue() == 600);
      // Only the presence of the community names is checked on the server; their content is
      // checked when the page is reopened.
      waitFor("the names stored", () -> call("persistentData.global", "getData", new ListElem().add("MarkVision").add("FindByAddressCommunityNames")) != null);

      SwingUtilities.getWindowAncestor(page).dispose();
      AdministrativeSettingsPage again = launch(frame, "Administrative Settings", AdministrativeSettingsPage.class);
      MVPNumberSpinner pingAgain = all(all(again, ConduitAux.class).get(0), MVPNumberSpinner.class).get(0);
      JTextField readAgain = all(all(again, FindByAddressAux.class).get(0), JTextField.class).get(0);
      waitFor("the values read back", () -> pingAgain.getIntValue() == 10 && readAgain.getText().equals("private"));
   }

   @Test
   void theAboutBoxShowsTheCopyrightAndNoPlugInListWithoutPlugIns() throws Exception {
      frame = start("ann", "secret");
      AboutDialog about = launch(frame, "About", AboutDialog.class);
      assertEquals("Copyright 2026. All rights reserved.", onEdt(() -> all(about.getContentPane(), javax.swing.JTextArea.class).get(0).getText()));
      // No scroll pane at all means no plug-in list was built, as the server has no plug-ins.
      assertTrue(onEdt(() -> all(about.getContentPane(), javax.swing.JScrollPane.class).isEmpty()));
      click(button(about.getContentPane(), "OK"));
      // OK must close the box; isShowing turns false once it is hidden or disposed.
      waitFor("the box closed", () -> !about.isShowing());
   }
}
