/*
 * Tests two utilities: ImageLoader, which is expected to find an absolute resource path through
 * the thread's context class loader, and PopupMenuManager, which builds a key's menu from the
 * provider registered under its longest dotted prefix. The image test writes a 3×2 GIF into a
 * temporary folder, puts a URLClassLoader over that folder on the current thread, and restores the
 * previous loader afterwards.
 */
package com.dranotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageAndMenuTest {
   @Test
   void imageLoaderReadsClasspathImagesAndRefusesMissingOnes(@TempDir Path dir) throws Exception {
      File gif = dir.resolve("graphics/test.gif").toFile();
      // ImageIO.write does not create missing folders, so "graphics" must exist before the GIF is
      // written.
      gif.getParentFile().mkdirs();
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
      Thread thread = Thread.currentThread();
      ClassLoader old = thread.getContextClassLoader();
      // The loader is rooted at the temporary folder, so "/graphics/test.gif" resolves to the file
      // written above.
      thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}));
      try {
         Image image = ImageLoader.getImage("/graphics/test.gif");
         // The width 3 comes from the BufferedImage(3, 2) written above; getWidth(null) needs no
         // image observer.
         assertEquals(3, image.getWidth(null));
         assertThrows(FileNotFoundException.class, () -> ImageLoader.getImage("/graphics/none.gif"));
      } finally {
         // Done in finally so that a failed assertion cannot leave the temporary loader on this
         // thread for later tests.
         thread.setContextClassLoader(old);
      }
      Files.delete(gif.toPath());
   }

   @Test
   void menuComesFromTheProviderOfTheLongestPrefix() {
      // This provider builds and returns its own menu, labelled with the whole key it receives.
      PopupMenuManager.setProvider("deviceFactory", new PopupMenuProvider() {
         public JPopupMenu getPopupMenu(String key) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new JMenuItem("device " + key));
            return menu;
         }
      });
      // This provider only fills a menu that it is handed; the test expects either form of
      // provider to be used.
      PopupMenuManager.setProvider("deviceFactory.devices", new PopupMenuProvider() {
         public void getPopupMenu(String key, JPopupMenu menu) {
            menu.add(new JMenuItem("devices"));
         }
      });
      // "deviceFactory.devices.prt1" matches both registered prefixes, and the longer
      // "deviceFactory.devices" wins.
      assertEquals("devices", ((JMenuItem)PopupMenuManager.getPopupMenu("deviceFactory.devices.prt1").getComponent(0)).getText());
      // Only "deviceFactory" matches, and its provider receives the full key, not the part after
      // the prefix.
      assertEquals("device deviceFactory.x", ((JMenuItem)PopupMenuManager.getPopupMenu("deviceFactory.x").getComponent(0)).getText());
      // When no prefix matches, an empty menu is expected rather than null or an exception.
      assertEquals(0, PopupMenuManager.getPopupMenu("messagePanel").getComponentCount());
   }
}
