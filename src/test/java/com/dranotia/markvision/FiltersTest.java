/*
 * Checks that a filter saved in the Filters task narrows the device list of the Folders tab. Each
 * test starts from a fresh server with the setup wizard off and disposes all windows afterwards.
 * Two devices, "Lab printer" and "Hall printer", are discovered. A filter named "Lab only" with
 * the text "Lab*" is then applied and confirmed on the server as the single saved filter. In the
 * Folders tab, All Devices first lists both devices, and choosing the filter leaves only the lab
 * printer.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.find.FindFolders;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.clientui.filter.FilterPanel;
import com.dranotia.clientui.filter.FilterSelectionPanel;
import com.dranotia.clientui.filter.FiltersPanel;
import com.dranotia.clientui.folder.tree.Tree;

import core.ListElem;
import purple.CoreSession;

/** The saved filters task and the filter of the Folders tab, against the stand-in. */
class FiltersTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      DeviceTaskWindow.freshServer(false);
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void aSavedFilterNarrowsTheFolderContents() throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      // The two names differ in their first word, so only one of them matches the pattern typed
      // below.
      FoldersTabTest.discover(s, "192.0.2.38", "Lab printer");
      FoldersTabTest.discover(s, "192.0.2.41", "Hall printer");
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      window(MarkVisionFrame.class, f -> f == frame);

      Window task = FolderConfigurationTest.openTask(frame, "Folders", "Filters", FiltersPanel.class);
      waitFor("New enabled", () -> button(task, "New").isEnabled());
      click(button(task, "New"));
      FilterPanel filter = waitFor("the new filter", () -> all(task, FilterPanel.class).get(0));
      // the name field is enabled once the new filter's data is shown: typing before, the user's text was replaced
      JTextField name = waitFor("the fields", () -> all(filter, JTextField.class).get(0).isEnabled() ? all(filter, JTextField.class).get(0) : null);
      onEdt(() -> {
         name.setText("Lab only");
         // The second text field takes the pattern; "Lab*" matches "Lab printer" but not "Hall
         // printer".
         all(filter, JTextField.class).get(1).setText("Lab*");
         return null;
      });
      waitFor("Apply enabled", () -> button(filter, "Apply").isEnabled());
      click(button(filter, "Apply"));
      String data = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      // The filter counts as saved only when the MarkVision/Filters entry of the global persistent
      // data holds exactly one child.
      waitFor("the saved filter", () -> s.callMethod(data, "getData", new ListElem().add("MarkVision").add("Filters")).getNumChildren() == 1);

      JTabbedPane tabs = all(frame.getContentPane(), JTabbedPane.class).get(0);
      onEdt(() -> {
         tabs.setSelectedIndex(1);
         return null;
      });
      FindFolders folders = all(frame.getContentPane(), FindFolders.class).get(0);
      Tree tree = all(folders, Tree.class).get(0);
      JList devices = all(all(folders, FindResults.class).get(0), JList.class).get(0);
      TreePath top = FoldersTabTest.row(tree, "All Devices");
      onEdt(() -> {
         tree.setSelectionPath(top);
         return null;
      });
      // Both devices must be listed before filtering, so the drop to one below is caused by the
      // filter alone.
      waitFor("all devices", () -> devices.getModel().getSize() == 2);
      JComboBox choice = all(all(folders, FilterSelectionPanel.class).get(0), JComboBox.class).get(0);
      // The filter must be listed before it is chosen, because a non-editable JComboBox ignores
      // setSelectedItem for an item it does not contain.
      waitFor("the saved filter listed", () -> {
         for (int i = 0; i < choice.getItemCount(); i++) {
            if ("Lab only".equals(choice.getItemAt(i))) {
               return true;
            }
         }
         return false;
      });
      onEdt(() -> {
         choice.setSelectedItem("Lab only");
         return null;
      });
      // Exactly one row, the lab printer, must remain.
      waitFor("the filtered contents", () -> devices.getModel().getSize() == 1 && devices.getModel().getElementAt(0).toString().equals("Lab printer"));
      s.releaseSession();
   }
}
