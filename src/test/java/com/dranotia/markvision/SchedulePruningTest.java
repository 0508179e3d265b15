/*
 * Checks that removing a folder through the folder configuration task drops or rewrites the
 * scheduled events that select devices by that folder. Another client's session adds two folders
 * and schedules two weekly statistics collections, one over the first folder and one over both.
 * The test removes the first folder through the task's tree and Remove button. It then polls the
 * schedule list until exactly one event remains and that event names only the second folder.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.folder.configure.ConfigureFolders;
import com.dranotia.clientui.folder.tree.Tree;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** Removing a folder prunes the scheduled events that named it (ScheduleUpdater from the folder configuration task). */
class SchedulePruningTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** A weekly statistics collection over these folders, as another client schedules it. */
   static void collect(CoreSession s, String... folders) throws Exception {
      MapElem when = new MapElem().add("date", "1/5/27").add("time", "2:00 AM").add("frequency", "Weekly.1").add("days", new ListElem().add(2));
      ListElem ids = new ListElem();
      for (String folder : folders) {
         ids.add(folder);
      }
      // The printer selection gives its type as a folder list and holds the folder handles as its
      // data, which is where removing a folder must find them.
      MapElem selection = new MapElem().add("typeName", "folderList").add("typeData", ids);
      s.callMethod("serviceManager", "ScheduleService", new ListElem().add("Statistics").add(when)
            .add(new ListElem().add("Collect").add(new MapElem().add("printerSelection", selection))));
   }

   @Test
   void removingAFolderPrunesItsSchedules() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      CoreSession s = DeviceTaskWindow.session();
      // GetFolders returns the root folder's handle, under which both folders are added.
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      String lab = s.callMethod(root, "addFolder", new ListElem().add("Lab")).stringValue();
      String hall = s.callMethod(root, "addFolder", new ListElem().add("Hall")).stringValue();
      collect(s, lab);
      collect(s, lab, hall);

      Window task = FolderConfigurationTest.openTask(frame, "Folders", "Folder Configuration", ConfigureFolders.class);
      Tree tree = waitFor("the tree", () -> all(task, Tree.class).get(0));
      TreePath row = FoldersTabTest.row(tree, "Lab");
      // The row is selected on the event thread, and the next wait lets the task's listeners
      // enable Remove.
      onEdt(() -> {
         tree.setSelectionPath(row);
         return null;
      });
      waitFor("Remove enabled", () -> button(task, "Remove").isEnabled());
      // Remove is clicked in the background because it opens a modal message, which dismissMessage
      // then closes.
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      dismissMessage();
      // the event over Lab alone is removed; the other keeps Hall (it is rewritten after that removal)
      Element folders = waitFor("the schedules pruned", () -> {
         Element list = s.callMethod("serviceManager", "ListSchedule", new ListElem());
         // Walks the single remaining event: its second parameter is the Collect map, whose
         // printer selection's typeData is the folder list; any other shape yields null so the
         // wait tries again.
         Element left = (list.getNumChildren() == 1) ? list.getChild(0).getChild("parameters").getChild(1).getChild("printerSelection").getChild("typeData") : null;
         return (left != null) && (left.getNumChildren() == 1) ? left : null;
      });
      assertEquals(hall, folders.getChild(0).stringValue());
      // Releases the session taken from DeviceTaskWindow.session, which is not done if an
      // assertion fails first.
      s.releaseSession();
   }
}
