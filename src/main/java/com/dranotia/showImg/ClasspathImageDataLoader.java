package com.dranotia.showImg;

import com.dranotia.util.ImageLoader;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

/**
 * The pictures of a family as the client ships them: the table binDir/DAT&lt;family&gt;.BIN,
 * the family's images of one colour scheme under imgDir/&lt;family&gt;/&lt;scheme&gt;/ (size
 * variants in size&lt;n&gt;/ below it) and the shared images under comDir.
 */
public class ClasspathImageDataLoader extends ImageDataLoader
{
   private final String _data;
   private final String _images;
   private final String _common;

   public ClasspathImageDataLoader(int family, int colorScheme, String binDir, String imgDir, String comDir)
   {
      super(String.valueOf(family));
      // The directories are joined as given, so they must end with "/". For example, family 12
      // with binDir "/graphics/bin/" gives "/graphics/bin/DAT12.BIN".
      _data = binDir + "DAT" + family + ".BIN";
      // For example, family 12 with colour scheme 1 gives imgDir + "12/1/".
      _images = imgDir + family + "/" + colorScheme + "/";
      _common = comDir;
   }

   public Image getCommonImage(String name)
   {
      return load(_common + name);
   }

   public InputStream getData()
   {
      // This is null when there is no such resource; GraphicsInput then reads no table and the
      // picture has no images.
      return getClass().getResourceAsStream(_data);
   }

   public Image getImage(int size, String name)
   {
      // For example, size 2 gives "<images>size2/<name>". A size of 0 or below takes the plain
      // image directly under the scheme folder.
      return load(_images + ((size > 0) ? "size" + size + "/" : "") + name);
   }

   private static Image load(String path)
   {
      try
      {
         return ImageLoader.getImage(path);
      }
      catch (IOException e)
      {
         // A missing or unreadable image becomes null, which the picture leaves out.
         return null;
      }
   }
}
