package com.dranotia.showImg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A printer picture as GetBitmapPlacement lays it out: its size and its images, in the order
 * they are drawn, each at its place in the picture.
 */
public class ImageInfo
{
   private final int _width;
   private final int _height;
   private final List<Placement> _placements;

   ImageInfo(int width, int height, List<Placement> placements)
   {
      _width = width;
      _height = height;
      // The list is copied and then wrapped, so later changes to the caller's list do not reach
      // it, and callers of getPlacements cannot change it.
      _placements = Collections.unmodifiableList(new ArrayList<Placement>(placements));
   }

   public int getImageWidth()
   {
      return _width;
   }

   public int getImageHeight()
   {
      return _height;
   }

   /** The images, bottom first. */
   public List<Placement> getPlacements()
   {
      return _placements;
   }

   /** One image of a picture: which image (its size variant, or a shared one), where, and at which depth. */
   public static final class Placement
   {
      public final String name;
      public final int size;
      public final boolean common;
      public final int x;
      public final int y;
      public final int z;

      /**
       * The argument order is name, size, common, x, y, z, which differs from the table's column
       * order.
       */
      Placement(String name, int size, boolean common, int x, int y, int z)
      {
         this.name = name;
         this.size = size;
         this.common = common;
         this.x = x;
         this.y = y;
         this.z = z;
      }

      Placement moved(int dx, int dy)
      {
         // Only the place changes. The image, size and depth stay the same, so the drawing order
         // is kept.
         return new Placement(name, size, common, x + dx, y + dy, z);
      }
   }
}
