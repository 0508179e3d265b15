package com.dranotia.showImg;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the picture of a printer: the images of its object ids, deepest first (table order
 * within one depth), moved so that the box around them starts at 0,0. An object id the table
 * does not know, and a missing image, add nothing; a picture with no image is 1 by 1 pixel.
 */
public class GetBitmapPlacement
{
   public ImageInfo getBitmapPlacement(GraphicsInput input)
   {
      List<ImageInfo.Placement> chosen = new ArrayList<ImageInfo.Placement>();
      // An object id listed twice adds its images twice.
      for (int id : input.getObjectIds())
         chosen.addAll(input.placements(id));
      // Collections.sort is stable, so images of equal depth keep the table order, id by id.
      // Integer.compare is used because a.z - b.z could overflow.
      Collections.sort(chosen, new Comparator<ImageInfo.Placement>()
      {
         public int compare(ImageInfo.Placement a, ImageInfo.Placement b)
         {
            return Integer.compare(a.z, b.z);
         }
      });

      Rectangle box = null;
      for (ImageInfo.Placement placement : chosen)
      {
         // Images are loaded here only to measure them. A missing one is left out of the box but
         // stays in the placements, and PaintImg skips it when drawing.
         Image image = input.getLoader().image(placement);
         if (image == null)
            continue;
         Rectangle bounds = new Rectangle(placement.x, placement.y, image.getWidth(null), image.getHeight(null));
         box = (box == null) ? bounds : box.union(bounds);
      }
      // With no image at all, the empty rectangle at 0,0 shifts nothing.
      if (box == null)
         box = new Rectangle();

      List<ImageInfo.Placement> placed = new ArrayList<ImageInfo.Placement>();
      // For example, a box starting at -10,5 moves every image by +10,-5, so the top-left image
      // lands at 0,0.
      for (ImageInfo.Placement placement : chosen)
         placed.add(placement.moved(-box.x, -box.y));
      // A picture is at least 1 by 1 pixel, even when it has no images.
      return new ImageInfo(Math.max(box.width, 1), Math.max(box.height, 1), placed);
   }
}
