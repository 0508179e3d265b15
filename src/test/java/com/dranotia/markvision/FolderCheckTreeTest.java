/*
 * Checks that ticking a folder in the check-box tree of a device selection panel reports that
 * folder as the selection target. It also checks that a folder added on the server afterwards
 * leaves the tick in place. A Lab folder is made through a server session, and the main window is
 * opened. The panel is requested from its conduit with the SelectedFolders option and hosted in a
 * frame of its own. A handler for event 0 records whatever data the panel sends, and the test
 * polls that reference for the folder's id. The checked helper reads a row's state through the
 * tree's cell renderer.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.selectiontree.Tree;

import core.ListElem;
import purple.CoreSession;

/** The check-box folder tree, in the device selection panel that picks target folders. */
class FolderCheckTreeTest {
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
   void checkingAFolderMakesItTheTarget() throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      // GetFolders returns the root folder's id. addFolder on that id returns the new folder's id
      // as a string, which the final target wait compares against.
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      String lab = s.callMethod(root, "addFolder", new ListElem().add("Lab").add(new ListElem().add("true"))).stringValue();
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      window(MarkVisionFrame.class, f -> f == frame);

      // as the scheduled device tasks request it
      HashMap args = new HashMap();
      args.put("SelectedFolders", Boolean.TRUE);
      // The panel is Swing, so it is built on the event thread; onEdt hands the built proxy back
      // to the test thread.
      VisualProxy panel = onEdt(() -> frame._conduit.requestVisualProxy("clientui.device.DeviceSelectionPanel", args));
      AtomicReference<Object> target = new AtomicReference<Object>();
      // Every event data value overwrites the reference, so the later wait sees only the most
      // recent target the panel reported.
      panel.registerForEvent(0, (source, data, event) -> {
         target.set(data);
         return true;
      });
      // The panel gets a visible, sized frame so its rows are laid out; the row bounds and the
      // synthetic click below depend on that layout.
      JFrame window = onEdt(() -> {
         JFrame w = new JFrame();
         w.getContentPane().add((JComponent)panel);
         w.setSize(700, 500);
         w.setVisible(true);
         return w;
      });
      // get() throws when no radio button reads Selected folders, so a missing option fails the
      // test here.
      JRadioButton folders = all(window.getContentPane(), JRadioButton.class).stream().filter(b -> b.getText().equals("Selected folders")).findFirst().get();
      click(folders);
      Tree tree = waitFor("the folder tree", () -> all(window.getContentPane(), Tree.class).get(0));
      Rectangle row = waitFor("the Lab row", () -> {
         // Each pass expands the rows it reaches, so nested folders become further rows within the
         // same loop. A row matches when its rendered component holds a JLabel reading Lab; the
         // node object itself is not compared.
         for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
            java.awt.Component shown = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(i).getLastPathComponent(), false, true, false, i, false);
            if ((shown instanceof java.awt.Container) && all((java.awt.Container)shown, javax.swing.JLabel.class).stream().anyMatch(l -> "Lab".equals(l.getText()))) {
               return tree.getRowBounds(i);
            }
         }
         return null;
      });
      onEdt(() -> {
         // A release five pixels inside the row's corner acts as the click. For a row at x 20, y
         // 36 the event lands at 25, 41, on the check box at the row's left.
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      // Either form counts: the target equal to the id, or text containing the id followed by ';'
      // (for an id F, a target like F;G;).
      waitFor("the checked folder as target", () -> lab.equals(target.get()) || String.valueOf(target.get()).contains(lab + ";"));

      // a folder made meanwhile, elsewhere, leaves the user's check alone
      s.callMethod(root, "addFolder", new ListElem().add("Hall").add(new ListElem().add("true")));
      // A rendered Hall row shows the tree has taken in the server change before the Lab state is
      // read.
      waitFor("the Hall row", () -> checked(tree, "Hall") != null);
      // If no Lab row remains, checked gives null, and unboxing it inside assertTrue fails the
      // test too.
      assertTrue(onEdt(() -> checked(tree, "Lab")));
      s.releaseSession();
   }

   /** Whether the row showing the text is checked, or null if no row shows it (on the event thread). */
   static Boolean checked(Tree tree, String text) {
      // Only rows currently visible are scanned; unlike the search above, collapsed children are
      // not expanded here.
      for (int i = 0; i < tree.getRowCount(); i++) {
         java.awt.Component shown = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(i).getLastPathComponent(), false, true, false, i, false);
         if ((shown instanceof java.awt.Container) && all((java.awt.Container)shown, javax.swing.JLabel.class).stream().anyMatch(l -> text.equals(l.getText()))) {
            // The first matching row wins, and its first JCheckBox carries the state.
            return all((java.awt.Container)shown, javax.swing.JCheckBox.class).get(0).isSelected();
         }
      }
      return null;
   }
}
