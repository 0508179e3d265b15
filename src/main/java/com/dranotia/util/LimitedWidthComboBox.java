package com.dranotia.util;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

/**
 * An MVPComboBox whose preferred and minimum widths do not grow past
 * MAXIMUM_WIDTH, so long items do not widen the layout (they are cut to the
 * width of the box instead).
 */
public class LimitedWidthComboBox extends MVPComboBox
{
   /** The largest preferred width, in pixels. */
   public static final int MAXIMUM_WIDTH = 200;

   //----------------------------------------------------------------------------

   /**
    * Creates an empty combo box.
    */
   public LimitedWidthComboBox()
   {
      super();
   }

   /**
    * Creates a combo box on a model.
    */
   public LimitedWidthComboBox(ComboBoxModel model)
   {
      super(model);
   }

   //----------------------------------------------------------------------------

   /**
    * Returns the usual preferred size, its width cut to MAXIMUM_WIDTH unless
    * a preferred size was set.
    */
   public Dimension getPreferredSize()
   {
      // A size set with setPreferredSize is returned as is, even when it is wider than
      // MAXIMUM_WIDTH.
      return limit(super.getPreferredSize(), isPreferredSizeSet());
   }

   /**
    * Returns the usual minimum size, its width cut to MAXIMUM_WIDTH unless
    * a minimum size was set.
    */
   public Dimension getMinimumSize()
   {
      return limit(super.getMinimumSize(), isMinimumSizeSet());
   }

   private static Dimension limit(Dimension size, boolean set)
   {
      // Only the width is cut and the height is kept. For example, 320 by 22 becomes 200 by 22.
      if (!set && size.width > MAXIMUM_WIDTH)
         size = new Dimension(MAXIMUM_WIDTH, size.height);
      return size;
   }

   //----------------------------------------------------------------------------
}
