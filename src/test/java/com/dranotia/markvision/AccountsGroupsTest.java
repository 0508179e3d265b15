/*
 * Drives the User Accounts and Groups task as an administrator. It covers the account and group
 * wizards, copying, removal with and without confirmation, sorting and saved column order, the
 * details view and the renaming of duplicate names. Before each test the server is reset and
 * seeded with an administrator, the account ann and the group Sales, so the tables start with
 * known rows, and results are checked on the server through call and handle. The helpers find rows
 * by the name column wherever it has been moved, click the folder tree's check box and move a
 * privilege across the picker. frame holds the logged-in window so that closeWindows can close it.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static com.dranotia.markvision.Tasks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.account.AccountsTablePanel;
import com.dranotia.clientui.account.GroupsTablePanel;
import com.dranotia.clientui.account.NamePanel;
import com.dranotia.clientui.account.PrivilegePanel;
import com.dranotia.clientui.account.ViewAccountGroupDetails;
import com.dranotia.clientui.account.AccessFolders;
import com.dranotia.util.ListPickPanel;

import core.ListElem;
import core.MapElem;
import purple.Server;

class AccountsGroupsTest {
   /**
    * Handle of the top folder, which checkTopFolder checks in the wizard. The folders of accounts
    * and groups are compared with it.
    */
   static final String ROOT = "rootFolder._folders.folders:0";
   MarkVisionFrame frame;

   @BeforeEach
   void adminAnnAndSales() throws Exception {
      // The reset comes first, so each test sees only the seeded accounts, admin and ann, and the
      // single group Sales.
      Server.reset();
      administrator();
      LoginTest.addAccount("ann", "secret");
      call("accounts", "newGroup", new ListElem().add("Sales"));
   }

   @AfterEach
   void closeWindows() throws Exception {
      close(frame);
      disposeAll();
   }

   /** The values of a column in view order (on the event thread). */
   static List<String> column(JTable table, int column) {
      // JTable.getValueAt takes view indices, so the values follow the current sort and column
      // order. String.valueOf turns an empty cell into the text null.
      List<String> values = new java.util.ArrayList<String>();
      for (int row = 0; row < table.getRowCount(); row++) {
         values.add(String.valueOf(table.getValueAt(row, column)));
      }
      return values;
   }

   /** Checks the folder (the top one) in the folder tree of the wizard, by a click as the user would. */
   static void checkTopFolder(AccessFolders folders) throws Exception {
      JTree tree = all(folders, JTree.class).get(0);
      // The tree may still be empty when the page appears, so waitFor polls until row 0 has
      // bounds.
      Rectangle row = waitFor("the top folder", () -> tree.getRowCount() > 0 ? tree.getRowBounds(0) : null);
      // The click is a single MOUSE_RELEASED that is not a popup trigger, placed five pixels in
      // from the row's left edge and halfway down the row.
      run(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
            row.x + 5, row.y + row.height / 2, 1, false)));
   }

   /** Selects the row of that name (wherever the name column stands), as a click would. */
   static void select(JTable table, String name) throws Exception {
      // convertColumnIndexToView(0) finds where the model's first column, the name, stands after
      // columns have been moved. The row found is a view row, which is what
      // setRowSelectionInterval takes; while the name is missing, waitFor keeps polling on null.
      int row = waitFor(name, () -> column(table, table.convertColumnIndexToView(0)).indexOf(name) >= 0
            ? column(table, table.convertColumnIndexToView(0)).indexOf(name) : null);
      run(() -> table.setRowSelectionInterval(row, row));
   }

   /** The name field of the wizard's first page. */
   static JTextField nameField(NamePanel name) {
      // JPasswordField extends JTextField, so password fields are filtered out to leave the name
      // field.
      return all(name, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField) && f.isShowing()).findFirst().get();
   }

   @Test
   void anAccountIsCreatedEditedCopiedAndRemoved() throws Exception {
      frame = start("admin", "adminpw");
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      JTable table = all(accounts, JTable.class).get(0);
      // Two rows: admin and ann from the setup.
      waitFor("the accounts", () -> table.getRowCount() == 2);
      pressLater(enabled(accounts, "Add..."));

      NamePanel name = shown(NamePanel.class);
      JComboBox groups = all(name, JComboBox.class).get(0);
      // The group box fills in after the page shows; more than one item means Sales can be chosen.
      waitFor("the groups", () -> groups.getItemCount() > 1);
      run(() -> {
         nameField(name).setText("bob");
         // Every password field gets the same text.
         all(name, JPasswordField.class).forEach(f -> f.setText("bobpw"));
         groups.setSelectedItem("Sales");
      });
      // The pages follow in this order: name and group, privileges, folders; Finish is pressed on
      // the last.
      click(enabled(name, "Next"));
      grant("User Accounts and Groups");
      click(enabled(name, "Next"));
      checkTopFolder(shown(AccessFolders.class));
      click(enabled(name, "Finish"));

      waitFor("the new account", () -> column(table, 0).contains("bob"));
      String bob = handle("getUsers", "bob");
      // The password is read back from the server to prove the wizard stored it.
      assertEquals("bobpw", call(bob, "getPassword", new ListElem()).stringValue());
      assertEquals(handle("getGroups", "Sales"), call(bob, "getGroups", new ListElem()).getChild(0).stringValue());
      assertTrue(call(bob, "getPrivileges", new ListElem().add("AccountsGroups")).hasChild("AccountsGroups"));
      assertEquals(ROOT, call(bob, "getFolders", new ListElem()).getChild(0).stringValue());

      // edit: a new name, the password kept
      waitFor("the first wizard closed", () -> !name.isShowing());
      select(table, "bob");
      pressLater(enabled(accounts, "Edit..."));
      NamePanel edit = shown(NamePanel.class);
      // Waits until the edit wizard shows the current name before replacing it.
      waitFor("the name", () -> nameField(edit).getText().equals("bob"));
      run(() -> nameField(edit).setText("robert"));
      click(enabled(edit, "Finish"));
      waitFor("the renamed account", () -> column(table, 0).contains("robert"));
      // The bob handle still resolves after the rename, and the password is unchanged.
      assertEquals("bobpw", call(bob, "getPassword", new ListElem()).stringValue());

      // copy: password, group, privileges and folders go with it
      select(table, "robert");
      // Copy acts with no dialog and names the new account Copy of robert.
      click(enabled(accounts, "Copy"));
      waitFor("the copy", () -> column(table, 0).contains("Copy of robert"));
      String copy = handle("getUsers", "Copy of robert");
      assertEquals("bobpw", call(copy, "getPassword", new ListElem()).stringValue());
      assertEquals(ROOT, call(copy, "getFolders", new ListElem()).getChild(0).stringValue());

      // remove, first confirmed, then with the confirmation switched off in the personal settings
      select(table, "Copy of robert");
      pressLater(enabled(accounts, "Remove"));
      assertEquals("Remove the selected user accounts?", dismissMessage());
      waitFor("the copy removed", () -> !column(table, 0).contains("Copy of robert"));
      // Turns off the removal confirmation for admin directly in persistent data.
      call("persistentData.admin", "putData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmAccountDeletion").add(false));
      select(table, "robert");
      Thread.sleep(300);
      // With the confirmation off, the test expects no message, so a plain click is used.
      click(enabled(accounts, "Remove"));
      waitFor("robert removed", () -> !column(table, 0).contains("robert"));
      // handle gives null once no account has that name.
      assertNull(handle("getUsers", "robert"));
   }

   /** Moves the privilege of that title to the selected ones on the wizard's privilege page. */
   static void grant(String title) throws Exception {
      // Takes the first ListPickPanel on the shown privilege page; get throws if no entry's text
      // equals the title.
      ListPickPanel privileges = all(shown(PrivilegePanel.class), ListPickPanel.class).get(0);
      run(() -> privileges.getLeftList().setSelectedValue(
            privileges.getLeftListContents().stream().filter(t -> t.toString().equals(title)).findFirst().get(), false));
      click(button(privileges, "Add >"));
   }

   @Test
   void aGroupIsCreatedWithMembersEditedCopiedAndRemoved() throws Exception {
      frame = start("admin", "adminpw");
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      // Tab 1 of the task window holds the groups table.
      run(() -> all(SwingUtilities.getWindowAncestor(accounts), JTabbedPane.class).get(0).setSelectedIndex(1));
      GroupsTablePanel groups = shown(GroupsTablePanel.class);
      JTable table = all(groups, JTable.class).get(0);
      waitFor("the groups", () -> column(table, 0).contains("Sales"));
      pressLater(enabled(groups, "Add..."));

      NamePanel name = shown(NamePanel.class);
      JList members = all(name, JList.class).get(0);
      // The member list must offer exactly one account, ann.
      waitFor("the accounts", () -> members.getModel().getSize() == 1 && members.getModel().getElementAt(0).toString().equals("ann"));
      run(() -> {
         nameField(name).setText("Printing");
         members.setSelectedIndex(0);
      });
      click(enabled(name, "Next"));
      grant("User Accounts and Groups");
      click(enabled(name, "Next"));
      checkTopFolder(shown(AccessFolders.class));
      click(enabled(name, "Finish"));

      waitFor("the new group", () -> column(table, 0).contains("Printing"));
      String printing = handle("getGroups", "Printing");
      waitFor("ann in it", () -> call(printing, "getUsers", new ListElem()).getNumChildren() == 1);
      assertEquals(handle("getUsers", "ann"), call(printing, "getUsers", new ListElem()).getChild(0).stringValue());
      assertTrue(call(printing, "getPrivileges", new ListElem().add("AccountsGroups")).hasChild("AccountsGroups"));
      assertEquals(ROOT, call(printing, "getFolders", new ListElem()).getChild(0).stringValue());

      // edit: renamed, ann taken out
      waitFor("the wizard closed", () -> !name.isShowing());
      select(table, "Printing");
      pressLater(enabled(groups, "Edit..."));
      NamePanel edit = shown(NamePanel.class);
      JList editMembers = all(edit, JList.class).get(0);
      // The edit wizard must come with ann already selected as a member.
      waitFor("the name", () -> nameField(edit).getText().equals("Printing") && editMembers.getSelectedIndices().length == 1);
      run(() -> {
         nameField(edit).setText("Print staff");
         // Clearing the selection takes ann out of the group on Finish.
         editMembers.clearSelection();
      });
      click(enabled(edit, "Finish"));
      waitFor("the renamed group", () -> column(table, 0).contains("Print staff"));
      // The group's handle survives the rename, and its member list becomes empty.
      waitFor("ann out of it", () -> call(printing, "getUsers", new ListElem()).getNumChildren() == 0);

      // copy: privileges and folders, no members
      select(table, "Print staff");
      click(enabled(groups, "Copy"));
      waitFor("the copy", () -> column(table, 0).contains("Copy of Print staff"));
      String copy = handle("getGroups", "Copy of Print staff");
      // The copy must carry the folder; this is polled before its privileges are checked.
      waitFor("its folder", () -> call(copy, "getFolders", new ListElem()).getNumChildren() == 1);
      assertTrue(call(copy, "getPrivileges", new ListElem().add("AccountsGroups")).hasChild("AccountsGroups"));

      // remove, confirmed
      select(table, "Print staff");
      pressLater(enabled(groups, "Remove"));
      assertEquals("Remove the selected user groups?", dismissMessage());
      waitFor("the group removed", () -> !column(table, 0).contains("Print staff"));
      assertNull(handle("getGroups", "Print staff"));
   }

   /** Chooses an item of the table's context menu, opened by a right click on its first row. */
   static void contextMenu(JTable table, String item) throws Exception {
      // The first cell's rectangle is read on the event thread. The release five pixels into it is
      // flagged as a popup trigger, and the menu that then shows is used for row 0.
      Rectangle row = onEdt(() -> table.getCellRect(0, 0, true));
      run(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
            row.x + 5, row.y + 5, 1, true)));
      javax.swing.JPopupMenu menu = shown(javax.swing.JPopupMenu.class);
      click(button(menu, item));
   }

   @Test
   void theTablesShowAccountsAndGroupsSortAndKeepTheirColumnOrder() throws Exception {
      // ann joins Sales before login, so the group column shows Sales on ann's row.
      call(handle("getGroups", "Sales"), "addUser", new ListElem().add(handle("getUsers", "ann")));
      frame = start("admin", "adminpw");
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      JTable table = all(accounts, JTable.class).get(0);
      // Before sorting, admin comes before ann.
      waitFor("the accounts", () -> column(table, 0).equals(java.util.Arrays.asList("admin", "ann")));
      assertEquals("Sales", onEdt(() -> table.getValueAt(1, 1)));

      // a click on the name header sorts downwards; sort and column order are saved
      Rectangle header = onEdt(() -> table.getTableHeader().getHeaderRect(0));
      run(() -> table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, header.x + 5, header.y + 5, 1, false)));
      waitFor("the sort", () -> column(table, 0).equals(java.util.Arrays.asList("ann", "admin")));
      contextMenu(table, "Save Sort Column");
      // moveColumn(1, 0) puts the group column first; the saved order must bring that back.
      run(() -> table.getColumnModel().moveColumn(1, 0));
      contextMenu(table, "Save Column Order");
      // Polled until the column order has been written under MarkVision for admin.
      waitFor("the saved order", () -> call("persistentData.admin", "getData", new ListElem().add("MarkVision").add("AccountsTablePanel.columns")) != null);
      run(() -> all(SwingUtilities.getWindowAncestor(accounts), JTabbedPane.class).get(0).setSelectedIndex(1));
      JTable groups = all(shown(GroupsTablePanel.class), JTable.class).get(0);
      waitFor("the groups", () -> column(groups, 0).contains("Sales"));
      run(() -> groups.getColumnModel().moveColumn(1, 0));
      contextMenu(groups, "Save Column Order");
      waitFor("the groups' saved order", () -> call("persistentData.admin", "getData", new ListElem().add("MarkVision").add("GroupsTablePanel.columns")) != null);

      // the next time the tables open they have them back, and their rows are picked by name
      close(frame);
      frame = start("admin", "adminpw");
      AccountsTablePanel reopened = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      JTable again = all(reopened, JTable.class).get(0);
      // The names now sit in column 1, still sorted downwards, and column 0 is headed Group.
      waitFor("the saved layout", () -> column(again, 1).equals(java.util.Arrays.asList("ann", "admin"))
            && again.getColumnModel().getColumn(0).getHeaderValue().equals("Group"));
      // select finds ann through the moved name column, and Copy then works on that row.
      select(again, "ann");
      click(enabled(reopened, "Copy"));
      waitFor("the copy", () -> column(again, 1).contains("Copy of ann"));
      run(() -> all(SwingUtilities.getWindowAncestor(reopened), JTabbedPane.class).get(0).setSelectedIndex(1));
      GroupsTablePanel groupsAgain = shown(GroupsTablePanel.class);
      select(all(groupsAgain, JTable.class).get(0), "Sales");
      // Only checks that Edit becomes enabled; it is not clicked.
      enabled(groupsAgain, "Edit...");
   }

   /** Whether the check box of the tree's first row (the top folder) is checked, as drawn. */
   static boolean topFolderChecked(JTree tree) {
      // No rows yet counts as not checked, so a waitFor caller keeps polling.
      if (tree.getRowCount() == 0) {
         return false;
      }
      // Asks the renderer for row 0's component as unselected, collapsed, not a leaf and without
      // focus. The first child of that component is the check box whose state is read.
      java.awt.Container row = (java.awt.Container)tree.getCellRenderer().getTreeCellRendererComponent(tree,
            tree.getPathForRow(0).getLastPathComponent(), false, false, false, 0, false);
      return ((javax.swing.JCheckBox)row.getComponent(0)).isSelected();
   }

   @Test
   void anAccountsPrivilegesWithItsGroupsAndItsFoldersAreShown() throws Exception {
      // The setup is done on the server before login: Sales gets ann and a privilege, and ann gets
      // her own privilege and the top folder.
      String ann = handle("getUsers", "ann");
      String sales = handle("getGroups", "Sales");
      call(sales, "addUser", new ListElem().add(ann));
      call(sales, "addPrivileges", new ListElem().add(new MapElem().add("AdministrativeSettingsPage", new MapElem())));
      call(ann, "addPrivileges", new ListElem().add(new MapElem().add("AccountsGroups", new MapElem())));
      call(ann, "addFolder", new ListElem().add(ROOT));
      frame = start("admin", "adminpw");
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      select(all(accounts, JTable.class).get(0), "ann");
      pressLater(enabled(accounts, "View..."));

      ViewAccountGroupDetails view = shown(ViewAccountGroupDetails.class);
      JList privileges = all(view, JList.class).get(0);
      // Two privileges are listed, one from Sales and one of ann's own, in the order asserted
      // below.
      waitFor("the privileges", () -> privileges.getModel().getSize() == 2);
      assertEquals(java.util.Arrays.asList("Administrative Settings", "User Accounts and Groups"), onEdt(() -> java.util.Arrays.asList(
            privileges.getModel().getElementAt(0).toString(), privileges.getModel().getElementAt(1).toString())));
      waitFor("the folder checked", () -> topFolderChecked(all(view, JTree.class).get(0)));
   }

   @Test
   void aNameAlreadyTakenIsNotGivenTwice() throws Exception {
      frame = start("admin", "adminpw");
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      JTable table = all(accounts, JTable.class).get(0);
      // Adds an account under each taken name in turn. The test expects each to be saved with (2)
      // after the name rather than replacing the existing account.
      for (String taken : new String[] {"ann", "admin"}) {
         pressLater(enabled(accounts, "Add..."));
         NamePanel name = shown(NamePanel.class);
         waitFor("the form", () -> nameField(name).isEnabled());
         run(() -> {
            nameField(name).setText(taken);
            all(name, JPasswordField.class).forEach(f -> f.setText("pw"));
         });
         click(enabled(name, "Finish"));
         waitFor("the account", () -> column(table, 0).contains(taken + " (2)"));
         // Waits for the wizard to close before the next Add, so shown finds the new page.
         waitFor("the wizard closed", () -> !name.isShowing());
      }
      // The existing ann keeps her name.
      assertEquals("ann", call(handle("getUsers", "ann"), "getName", new ListElem()).stringValue());
      assertEquals(3, call("accounts", "getUsers", new ListElem()).getNumChildren());
   }
}
