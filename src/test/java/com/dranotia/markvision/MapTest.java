/*
 * Runs the folder map task from the main window's Folders tab for the root folder, which holds one
 * discovered printer. The test waits for the device icon and the page's controls, drags the icon,
 * turns labels off, enters a background path in the background dialog, and applies. The saved map
 * is read back from the server as the root folder's map attribute and checked for the background
 * path, showlabels false and one stored location. tip finds a button by tooltip text and hasText
 * by button text; both search every AbstractButton inside the given container.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.find.FindFolders;
import com.dranotia.clientui.folder.map.IconPanel;
import com.dranotia.clientui.folder.map.MapPage;
import com.dranotia.clientui.folder.tree.Tree;

import core.Element;
import core.ListElem;
import purple.CoreSession;

/** The folder map task in the main pane, against the stand-in. */
class MapTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      DeviceTaskWindow.freshServer(false);
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   static AbstractButton tip(Component root, String tip) {
      for (AbstractButton b : all((java.awt.Container)root, AbstractButton.class)) {
         // The first button with an equal tooltip wins; if none has one, an AssertionError naming
         // the tooltip ends the search.
         if (tip.equals(b.getToolTipText())) {
            return b;
         }
      }
      throw new AssertionError("no button " + tip);
   }

   @Test
   void theMapShowsTheFolderDevicesAndKeepsMovedIconsBackgroundAndLabels() throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      FoldersTabTest.discover(s, "192.0.2.50", "Lab printer");
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, null, null));
      window(MarkVisionFrame.class, f -> f == frame);
      JTabbedPane tabs = waitFor("the target tabs", () -> all(frame.getContentPane(), JTabbedPane.class).get(0));
      onEdt(() -> {
         // Index 1 of the target tabs is the Folders tab holding the folder tree.
         tabs.setSelectedIndex(1);
         return null;
      });
      Tree tree = all(all(frame.getContentPane(), FindFolders.class).get(0), Tree.class).get(0);
      TreePath top = FoldersTabTest.row(tree, "All Devices");
      onEdt(() -> {
         // All Devices is selected before the task opens, so the map shown is the root folder's.
         tree.setSelectionPath(top);
         return null;
      });
      // The returned window is not needed; the map page is looked up in the main frame's content
      // pane.
      FolderConfigurationTest.openTask(frame, "Folders", "Map", MapPage.class);
      MapPage map = all(frame.getContentPane(), MapPage.class).get(0);
      IconPanel icons = all(map, IconPanel.class).get(0);
      // The icon panel must hold exactly one component, and its toString must read Lab printer.
      Component icon = waitFor("the device icon", () -> icons.getComponentCount() == 1 && icons.getComponent(0).toString().equals("Lab printer") ? icons.getComponent(0) : null);
      // the page's controls are enabled once the folder's map is read: it places the icons it has no place for
      AbstractButton background = waitFor("the background button", () -> tip(map, "Set the background").isEnabled() ? tip(map, "Set the background") : null);

      // move the icon: it follows the mouse, so the release comes at the same point on the icon as the press
      onEdt(() -> {
         long now = System.currentTimeMillis();
         icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_PRESSED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
         // Relative to the icon's starting place the drag reports 105, 85, a move of 100 right and
         // 80 down from the press at 5, 5.
         icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_DRAGGED, now, MouseEvent.BUTTON1_DOWN_MASK, 105, 85, 1, false, MouseEvent.BUTTON1));
         icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_RELEASED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      AbstractButton apply = button(map, "Apply");
      waitFor("Apply enabled by the move", apply::isEnabled);
      // hide the labels, pick a background
      JCheckBox labels = all(map, JCheckBox.class).get(0);
      // The first JCheckBox on the page is taken as the labels switch.
      click(labels);
      // The background button opens a dialog that is looked for on this thread, so the click runs
      // in the background.
      inBackground(() -> {
         click(background);
         return null;
      });
      // That dialog is told apart by having a text field and a Browse... button.
      JDialog dialog = window(JDialog.class, d -> !all(d, JTextField.class).isEmpty() && hasText(d, "Browse..."));
      onEdt(() -> {
         all(dialog, JTextField.class).get(0).setText("/graphics/mapicons.gif");
         return null;
      });
      click(button(dialog, "OK"));
      // Apply is the same button enabled by the move; pressing it stores the background, the
      // labels setting and the icon's place.
      click(apply);

      Element saved = waitFor("the saved map", () -> {
         // The attribute is named root + ".map", and the reply holds it as a child under that same
         // name.
         Element m = s.getAttributes(new ListElem().add(root + ".map"));
         // Apply stores the map in steps; the moved icon comes last
         return m.hasChild(root + ".map") && m.getChild(root + ".map").hasChild("locations") && m.getChild(root + ".map").getChild("locations").getNumChildren() == 1 ? m.getChild(root + ".map") : null;
      });
      assertEquals("/graphics/mapicons.gif", saved.getChild("background").stringValue());
      // showlabels is false because the labels box was clicked once, from its starting state.
      assertFalse(saved.getChild("showlabels").booleanValue());
      assertTrue(saved.getChild("locations").getNumChildren() == 1);
      s.releaseSession();
   }

   /**
    * Unlike MainWindowTest.hasButton, this searches the whole container, not just a dialog's
    * content pane.
    */
   static boolean hasText(java.awt.Container c, String text) {
      for (AbstractButton b : all(c, AbstractButton.class)) {
         if (text.equals(b.getText())) {
            return true;
         }
      }
      return false;
   }
}
