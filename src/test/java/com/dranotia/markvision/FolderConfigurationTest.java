/*
 * Drives the folder configuration task opened from the Folders menu. Two printers are discovered
 * and named, and a folder called Lab is created under All Devices with a Lab* device-name filter.
 * After each Apply the server session is polled: first for the folder's name and its one matching
 * device, then, once every device is also picked by hand on the second tab, for two devices. The
 * folder is then removed through Remove and its confirmation message, and the root is polled until
 * it has no folders. openTask, also used by MapTest, clicks a menu item in the background and
 * returns the first window that contains the requested panel type.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.folder.configure.ConfigureFolder;
import com.dranotia.clientui.folder.configure.ConfigureFolders;
import com.dranotia.clientui.folder.tree.Tree;

import core.Element;
import core.ListElem;
import purple.CoreSession;

/** The folder configuration task, opened from the Folders menu, against the stand-in. */
class FolderConfigurationTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      DeviceTaskWindow.freshServer(false);
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** Opens a task from the menu bar, as the user does; gives the window holding the panel type. */
   static Window openTask(MarkVisionFrame frame, String menu, String item, Class<? extends java.awt.Component> panel) throws Exception {
      // The menu bar may not be filled in yet, so the search is retried. Only menus whose text
      // equals menu are scanned, and the first item whose text starts with item is taken, so a
      // label with trailing dots still matches.
      JMenuItem found = waitFor("the menu item " + item, () -> {
         for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu bar = frame.getJMenuBar().getMenu(m);
            // A menu whose text differs fails the loop condition at once, so none of its items are
            // examined.
            for (int i = 0; bar.getText().equals(menu) && i < bar.getItemCount(); i++) {
               // JMenu.getItem gives null for entries that are not menu items, such as separators,
               // hence the null check.
               if (bar.getItem(i) != null && bar.getItem(i).getText().startsWith(item)) {
                  return bar.getItem(i);
               }
            }
         }
         return null;
      });
      // The click runs off the test thread, so whatever the item opens cannot hold up the wait
      // that follows.
      inBackground(() -> {
         click(found);
         return null;
      });
      // The main frame is itself a Window, so it is returned when the panel appears inside it;
      // MapTest ignores the result and searches the frame instead.
      return window(Window.class, w -> !all(w, panel).isEmpty());
   }

   @Test
   void aNewFolderIsPopulatedByFilterAndByHandThenRemoved() throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      // Only the first name matches the Lab* filter set below, which the one-device wait relies
      // on.
      FoldersTabTest.discover(s, "192.0.2.32", "Lab printer");
      FoldersTabTest.discover(s, "192.0.2.35", "Hall printer");
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      window(MarkVisionFrame.class, f -> f == frame);

      Window task = openTask(frame, "Folders", "Folder Configuration", ConfigureFolders.class);
      Tree tree = waitFor("the tree", () -> all(task, Tree.class).get(0));
      TreePath top = FoldersTabTest.row(tree, "All Devices");
      onEdt(() -> {
         tree.setSelectionPath(top);
         return null;
      });
      // New is waited for after All Devices is selected, the parent the later root-folder count
      // expects.
      waitFor("New enabled", () -> button(task, "New").isEnabled());
      click(button(task, "New"));
      ConfigureFolder folder = waitFor("the new folder", () -> all(task, ConfigureFolder.class).get(0));
      // the name field comes first, then the device name field of the basic filter
      JTextField name = waitFor("the fields", () -> all(folder, JTextField.class).get(0));
      onEdt(() -> {
         name.setText("Lab");
         // Index 1 is the basic filter's device-name field; Lab* takes Lab printer and not Hall
         // printer.
         all(folder, JTextField.class).get(1).setText("Lab*");
         return null;
      });
      waitFor("Apply enabled", () -> button(folder, "Apply").isEnabled());
      click(button(folder, "Apply"));
      // The id is taken only when the root has exactly one child folder, which holds on this
      // server after the single Apply.
      String lab = waitFor("the folder on the server", () -> {
         Element folders = s.callMethod(root, "getFolders", new ListElem());
         return folders.getNumChildren() == 1 ? folders.getChild(0).stringValue() : null;
      });
      assertEquals("Lab", s.callMethod(lab, "getName", new ListElem()).stringValue());
      waitFor("the folder's devices", () -> s.callMethod(lab, "getDevices", new ListElem()).getNumChildren() == 1);

      // both: the filter, or the devices picked by hand
      onEdt(() -> {
         // Tab index 1 is the hand-picking page. All picks both printers, so filter plus picks
         // should give 2 devices.
         all(folder, JTabbedPane.class).get(0).setSelectedIndex(1);
         return null;
      });
      waitFor("All enabled", () -> button(folder, "All").isEnabled());
      click(button(folder, "All"));
      waitFor("Apply enabled", () -> button(folder, "Apply").isEnabled());
      click(button(folder, "Apply"));
      waitFor("the picked devices in the folder", () -> s.callMethod(lab, "getDevices", new ListElem()).getNumChildren() == 2);

      TreePath row = FoldersTabTest.row(tree, "Lab");
      onEdt(() -> {
         tree.setSelectionPath(row);
         return null;
      });
      waitFor("Remove enabled", () -> button(task, "Remove").isEnabled());
      // Remove brings up a confirmation, so it is clicked in the background while dismissMessage
      // closes the message on this thread.
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      dismissMessage();
      waitFor("the folder removed", () -> s.callMethod(root, "getFolders", new ListElem()).getNumChildren() == 0);
      s.releaseSession();
   }
}
