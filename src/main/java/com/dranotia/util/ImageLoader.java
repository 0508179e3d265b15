package com.dranotia.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Loads images from the classpath, e.g. "/graphics/back.gif".
 */
public final class ImageLoader
{
   /** Only serves as the observer of the MediaTracker. */
   private static final Component OBSERVER = new Component() {};

   //----------------------------------------------------------------------------

   private ImageLoader()
   {
   }

   //----------------------------------------------------------------------------

   /**
    * Returns the image at a classpath path, fully loaded. A path without a
    * leading "/" is also taken from the classpath root. Animated GIFs keep
    * their animation.
    *
    * @param path the resource path of the image
    * @return the loaded image
    * @throws FileNotFoundException if there is no such resource
    * @throws IOException if the image cannot be read or decoded
    */
   public static Image getImage(String path) throws IOException
   {
      if (path == null)
         throw new FileNotFoundException("null image path");

      // Class.getResource reads a name without a leading "/" relative to this class's package, so
      // the "/" is added to start from the root.
      String name = path.startsWith("/") ? path : "/" + path;
      URL url = ImageLoader.class.getResource(name);
      if (url == null)
      {
         // Resources of plugin jars are reached through the context loader.
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         if (loader != null)
            url = loader.getResource(name.substring(1));
      }
      if (url == null)
         throw new FileNotFoundException(path);

      // createImage does not cache, unlike Toolkit.getImage, so every call loads the image again.
      Image image = Toolkit.getDefaultToolkit().createImage(url);
      MediaTracker tracker = new MediaTracker(OBSERVER);
      tracker.addImage(image, 0);
      try
      {
         // This blocks until the image has loaded or failed.
         tracker.waitForID(0);
      }
      catch (InterruptedException e)
      {
         // The interrupt flag is set again so callers further up can still see it.
         Thread.currentThread().interrupt();
         throw new IOException("interrupted while loading " + path);
      }
      // A failed load throws, rather than handing back an image with no size.
      if (tracker.isErrorID(0))
         throw new IOException("cannot load image " + path);
      return image;
   }

   //----------------------------------------------------------------------------
}
