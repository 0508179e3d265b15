package com.dranotia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * This layout manager behaves the same as a java.awt.FlowLayout except that it
 * will not clip components that are too wide but will instead increase the
 * vertical height of the container as necessary.  It does this by automatically
 * creating multiple rows of buttons where necessary.
 * 
 */
public class WrappedFlowLayout extends FlowLayout {

   /**
    * Return the dimension of the layout when laid out at it's minimum size.  This method
    * takes into account the width of the parent container and will increase the height as
    * needed so that it does not need a horizontal scroll bar.
    * @param target The target container being layed out.
    * @return A Dimension object describing the minimum layout size (or the ideal minimum
    * if the panel is multi-lined).
    */
   public Dimension minimumLayoutSize( Container target ) {

      // Both size methods share this algorithm and differ only in using minimum versus preferred
      // component sizes.
      int xSize = 0, ySize = 0;
      int numButtons = target.getComponentCount();
      int buttonXSize, buttonYSize;
      int hGap = getHgap();
      int vGap = getVgap();

      // Get the size of the insets
      Insets insets = target.getInsets();
      
      // Get the size of the parent's container
      int parentWidth = target.getParent().getSize().width - insets.left - insets.right;

      // Loop through all of the buttons accumulating their vertical height and maximum width
      Dimension dim = new Dimension(hGap, vGap);
      for( int i = 0; i<numButtons; i++ ){
         Component b = target.getComponent(i);
         Dimension bsize = b.getMinimumSize();
         buttonXSize = bsize.width;
         buttonYSize = bsize.height;

         // Determine if we need to wrap to a new row.
         if( (xSize > 0) && (xSize+buttonXSize+2*hGap > parentWidth) ) {
            // Closing a row adds its tallest height plus a gap, e.g. rows 25 and 30 high with vGap
            // 5 give 5+30+35=70 before insets.
            dim.height += ySize + vGap;
            dim.width = (xSize > dim.width)? xSize : dim.width;
            ySize = 0;
            xSize = 0;
         }
         ySize = (buttonYSize > ySize)? buttonYSize : ySize;
         // Each component adds its width plus one gap, so row width includes one trailing gap.
         xSize += buttonXSize + hGap;
      }
      
      // The final row is added here; with no components only the starting gaps and insets remain.
      dim.height += ySize + vGap;
      dim.width = (xSize > dim.width)? xSize : dim.width;

      // Add in the the size of the insets
      dim.height += insets.top + insets.bottom;
      dim.width += insets.left + insets.right;

      return dim;
   }
   
   /**
    * Return the dimension of the layout when laid out at it's preferred size.  This method
    * takes into account the width of the parent container and will increase the height as
    * needed so that it does not need a horizontal scroll bar.
    * @param target The target container being layed out.
    * @return A Dimension object describing the preferred layout size (or the ideal minimum
    * if the panel is multi-lined).
    */
   public Dimension preferredLayoutSize( Container target ) {
      int xSize = 0, ySize = 0;
      int numButtons = target.getComponentCount();
      int buttonXSize, buttonYSize;
      int hGap = getHgap();
      int vGap = getVgap();

      // Get the size of the insets
      Insets insets = target.getInsets();
      
      // Get the size of the parent's container
      int parentWidth = target.getParent().getSize().width - insets.left - insets.right;

      // Loop through all of the buttons accumulating their vertical height and maximum width
      Dimension dim = new Dimension(hGap, vGap);
      for( int i = 0; i<numButtons; i++ ){
         Component b = target.getComponent(i);
         Dimension bsize = b.getPreferredSize();
         buttonXSize = bsize.width;
         buttonYSize = bsize.height;

         // Determine if we need to wrap to a new row.
         if( (xSize > 0) && (xSize+buttonXSize+2*hGap > parentWidth) ) {
            dim.height += ySize + vGap;
            dim.width = (xSize > dim.width)? xSize : dim.width;
            ySize = 0;
            xSize = 0;
         }
         ySize = (buttonYSize > ySize)? buttonYSize : ySize;
         xSize += buttonXSize + hGap;
      }
      
      dim.height += ySize + vGap;
      dim.width = (xSize > dim.width)? xSize : dim.width;

      // Add in the the size of the insets
      dim.height += insets.top + insets.bottom;
      dim.width += insets.left + insets.right;

      return dim;
   }
   
   public WrappedFlowLayout() {
      super();
   }
   
   public WrappedFlowLayout( int align ) {
      super( align );
   }

   public WrappedFlowLayout( int align, int hgap, int vgap ) {
      super( align, hgap, vgap );
   }
}
