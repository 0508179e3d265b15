package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.find.FindFolders;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.clientui.folder.tree.Tree;

import core.ListElem;
import purple.CoreSession;

/** The Folders tab of the main window's target pane against the stand-in (no accounts: all allowed). */
class FoldersTabTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      DeviceTaskWindow.freshServer(false);
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Has the stand-in discover the address (see DeviceTaskWindow.discover) and names its printer, as
    * the Device Names task does. The addresses used here (last number 3k+2) are lone SNMP printers.
    */
   static String discover(CoreSession s, String address, String name) throws Exception {
      // Each of these addresses yields exactly one printer, hence get(0).
      String printer = DeviceTaskWindow.discover(address).get(0);
      s.callMethod(printer, "setName", new ListElem().add(name));
      return printer;
   }

   static TreePath row(Tree tree, String text) throws Exception {
      return waitFor("the row " + text, () -> {
         for (int i = 0; i < tree.getRowCount(); i++) {
            // Expanding as the loop goes brings subfolders into the row count.
            tree.expandRow(i);
            String shown = tree.getPathForRow(i).getLastPathComponent().toString();
            // A row may show more in parentheses after the name. For example "Lab (1)" matches
            // "Lab", but "Lab printer" does not.
            if (shown.equals(text) || shown.startsWith(text + " (")) {
               return tree.getPathForRow(i);
            }
         }
         return null;
      });
   }

   /** Selects a row and runs the item of its context menu. */
   static void menu(Tree tree, TreePath path, String item) throws Exception {
      onEdt(() -> {
         tree.setSelectionPath(path);
         return null;
      });
      // getPopupMenu is not public, so it is called by reflection. The menu is fetched again on
      // each poll, so an item's enabled state is current.
      Method popup = Tree.class.getDeclaredMethod("getPopupMenu", TreePath.class);
      popup.setAccessible(true);
      JMenuItem found = waitFor("the menu item " + item, () -> {
         for (java.awt.Component c : ((JPopupMenu)popup.invoke(tree, path)).getComponents()) {
            if ((c instanceof JMenuItem) && ((JMenuItem)c).getText().equals(item) && c.isEnabled()) {
               return (JMenuItem)c;
            }
         }
         return null;
      });
      // The item may open a modal window, so it is not waited for; but it has run (and read the
      // selection) before the test goes on to select another row.
      javax.swing.SwingUtilities.invokeLater(found::doClick);
      // This empty task returns only after the queued click has run.
      onEdt(() -> null);
   }

   @Test
   void browseAFolderCopyPasteAndDeleteWithConfirmation() throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      discover(s, "192.0.2.20", "Lab printer");
      discover(s, "192.0.2.23", "Hall printer");
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      // The folder's filter keeps devices whose name matches "Lab.*", which is the Lab printer
      // only.
      s.callMethod(root, "addFolder", new ListElem().add("Lab").add(new ListElem().add("getName").add("Lab.*").add("EQUAL")));

      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      window(MarkVisionFrame.class, f -> f == frame);
      JTabbedPane tabs = waitFor("the target tabs", () -> all(frame.getContentPane(), JTabbedPane.class).get(0));
      onEdt(() -> {
         tabs.setSelectedIndex(1);
         return null;
      });
      FindFolders folders = all(frame.getContentPane(), FindFolders.class).get(0);
      Tree tree = all(folders, Tree.class).get(0);
      JList devices = all(all(folders, FindResults.class).get(0), JList.class).get(0);

      TreePath lab = row(tree, "Lab");
      onEdt(() -> {
         tree.setSelectionPath(lab);
         return null;
      });
      waitFor("the folder's devices", () -> devices.getModel().getSize() == 1 && devices.getModel().getElementAt(0).toString().equals("Lab printer"));

      menu(tree, lab, "Copy");
      TreePath top = row(tree, "All Devices");
      menu(tree, top, "Paste");
      // A folder pasted into All Devices appears as "Copy of Lab".
      TreePath copy = row(tree, "Copy of Lab");
      menu(tree, copy, "Delete");
      assertEquals("Delete the folder and all its subfolders?", dismissMessage());
      // One folder remains, the original Lab, after the deletion was confirmed.
      waitFor("the copy deleted", () -> s.callMethod(root, "getFolders", new ListElem()).getNumChildren() == 1);
      s.releaseSession();
   }
}
