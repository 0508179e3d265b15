package com.dranotia.showImg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints a laid-out printer picture: the background colour over the image area, then each
 * image at its place, bottom first. A missing image is left out.
 */
public class PaintImg
{
   private final Component _component;
   private final ImageDataLoader _loader;
   private final Color _background;
   private ImageInfo _imageInfo;
   private int _width;
   private int _height;

   /** background: the colour as six hex digits, e.g. "FFFFFF". */
   public PaintImg(Component component, ImageDataLoader loader, String background)
   {
      _component = component;
      _loader = loader;
      // The text is read as base 16, so "FFFFFF" gives white. Color(int) ignores any alpha bits,
      // so the colour is opaque. A leading "#" or any non-hex text throws NumberFormatException.
      _background = new Color(Integer.parseInt(background, 16));
   }

   public void setImageInfo(ImageInfo imageInfo)
   {
      _imageInfo = imageInfo;
   }

   public void setImageAreaWidth(int width)
   {
      _width = width;
   }

   public void setImageAreaHeight(int height)
   {
      _height = height;
   }

   public void paint(Graphics graphics)
   {
      graphics.setColor(_background);
      // The area is 0 by 0 until its size is set, so nothing is filled before then.
      graphics.fillRect(0, 0, _width, _height);
      // The background is painted even when there is no picture.
      if (_imageInfo == null)
         return;
      for (ImageInfo.Placement placement : _imageInfo.getPlacements())
      {
         Image image = _loader.image(placement);
         if (image != null)
            graphics.drawImage(image, placement.x, placement.y, _component);
      }
   }
}
