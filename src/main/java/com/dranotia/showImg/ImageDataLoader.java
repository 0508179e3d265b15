package com.dranotia.showImg;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.InputStream;

import javax.swing.ImageIcon;

/**
 * Where the pictures of one printer family come from: its placement table (getData) and its
 * images. An image that is missing is null, and is left out of the picture.
 */
public abstract class ImageDataLoader
{
   private final String _familyId;

   protected ImageDataLoader(String familyId)
   {
      _familyId = familyId;
   }

   public String getFamilyId()
   {
      return _familyId;
   }

   /** An image shared by all families, or null. */
   public abstract Image getCommonImage(String name);

   /** The placement table (see GraphicsInput), or null. */
   public abstract InputStream getData();

   /** An image of the family in its size variant (size &lt;= 0: the plain one), or null. */
   public abstract Image getImage(int size, String name);

   /** The image of a placement, loaded in full; null when it is missing or cannot be read. */
   final Image image(ImageInfo.Placement placement)
   {
      // A shared image ignores the size variant.
      Image image = placement.common ? getCommonImage(placement.name) : getImage(placement.size, placement.name);
      if (image == null)
         return null;
      // ImageIcon waits for the image to load. Anything short of COMPLETE becomes null, so callers
      // never measure an image whose width is still unknown (-1).
      ImageIcon icon = new ImageIcon(image);
      return (icon.getImageLoadStatus() == MediaTracker.COMPLETE) ? icon.getImage() : null;
   }
}
