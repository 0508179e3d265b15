/*
 * Installs a plugin package built in memory through the Manage Plugins window, then removes it.
 * Between those steps it checks that the plugin is listed with its name and version, that the
 * client labels and core resources inside it are loaded, and that the menu bar is rebuilt with the
 * same menus. The confirmations and notices are read one by one through dismissMessage, in the
 * order they appear.
 */
package com.dranotia.clientui.plugins;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.LabelResourceManager;

class ManagePluginsTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** A jar of these entries (name, text or bytes). */
   static byte[] jar(Object... entries) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing the stream in try-with-resources finishes the archive before its bytes are taken.
      try (JarOutputStream jar = new JarOutputStream(bytes)) {
         // Entries come in pairs of name and content; a String is written as ISO-8859-1 bytes,
         // anything else is cast to a byte array, so a nested jar can be passed as an entry.
         for (int i = 0; i < entries.length; i += 2) {
            jar.putNextEntry(new ZipEntry((String)entries[i]));
            jar.write((entries[i + 1] instanceof String) ? ((String)entries[i + 1]).getBytes("ISO-8859-1") : (byte[])entries[i + 1]);
         }
      }
      return bytes.toByteArray();
   }

   /** The menus of the main window and the number of items of each. */
   static String menus(MarkVisionFrame frame) {
      StringBuilder text = new StringBuilder();
      for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
         javax.swing.JMenu menu = frame.getJMenuBar().getMenu(m);   // null: the All tasks list
         // Each named menu adds its text, a colon, its item count and a space; a null slot adds
         // nothing.
         text.append((menu == null) ? "" : menu.getText() + ":" + menu.getItemCount() + " ");
      }
      return text.toString();
   }

   @Test
   void installListAndRemoveAPlugin() throws Exception {
      // a plugin whose client part brings its own labels
      File plugin = new File(System.getProperty("java.io.tmpdir"), "lobby.mvp");
      try (FileOutputStream out = new FileOutputStream(plugin)) {
         // The package holds plugin.properties with its display name and version, and a client jar
         // with a label file and a core file.
         out.write(jar("install/plugin.properties", "displayName = Lobby Printers\nversion = 2.0\n",
               "mvp_client.jar", jar("prop/LabelLobby.properties", "LobbyPrinters=Printers of the lobby\n",
                     "prop/CoreLobby.properties", "LobbyPrinters [\n   floor = 3\n]\n")));
      }
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Snapshot of the menus, compared with the rebuilt bar later.
      String before = waitFor("the menus", () -> menus(frame));
      // Kept to detect the rebuild by identity: a new bar has a different menu object at index 1.
      javax.swing.JMenu discovery = frame.getJMenuBar().getMenu(1);
      DeviceTaskWindow.launch(frame, "Manage Plugins");
      java.awt.Window window = window(java.awt.Window.class, w -> !all(w, ManagePlugins.class).isEmpty());
      waitFor("install enabled", () -> button(window, "Install Plugin...").isEnabled());
      inBackground(() -> {
         click(button(window, "Install Plugin..."));
         return null;
      });
      // Picks the package in the file dialog opened by the click.
      DeviceTaskWindow.choose(plugin);
      assertEquals("Install the plugin \"Lobby Printers\" on the server?", dismissMessage());
      // the main window's notice
      assertTrue(dismissMessage().startsWith("The plugin \"Lobby Printers\" was installed by administrator on "));
      JTable table = all(window, JTable.class).get(0);
      waitFor("listed", () -> (table.getRowCount() == 1) && "Lobby Printers".equals(table.getValueAt(0, 0)) && "2.0".equals(table.getValueAt(0, 1)));
      // the client resources of the plugin are loaded
      waitFor("its labels", () -> "Printers of the lobby".equals(LabelResourceManager.getString("LobbyPrinters")));
      // The bracketed "floor = 3" block in the core file is read as the value of
      // "LobbyPrinters.floor".
      assertEquals("3", VisualProxy._core.getValue("LobbyPrinters.floor"));
      // the menu is built again with the new resources, all of it
      waitFor("the menu built again", () -> (frame.getJMenuBar().getMenu(1) != discovery) && menus(frame).equals(before));
      // its All tasks list still shows the main window's task
      assertEquals("Home", onEdt(() -> String.valueOf(all(frame.getJMenuBar(), javax.swing.JComboBox.class).get(0).getSelectedItem())));

      onEdt(() -> {
         // A selected row is needed before Remove turns on.
         table.setRowSelectionInterval(0, 0);
         return null;
      });
      waitFor("remove enabled", () -> button(window, "Remove").isEnabled());
      inBackground(() -> {
         click(button(window, "Remove"));
         return null;
      });
      assertEquals("Remove the selected plugin from the server?", dismissMessage());
      // The question comes first, then the main window's notice, each closed in turn.
      assertTrue(dismissMessage().startsWith("The plugin \"Lobby Printers\" was removed by administrator on "));
      waitFor("gone", () -> table.getRowCount() == 0);
      waitFor("the message", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("The plugin \"Lobby Printers\" was removed.")));
   }
}
