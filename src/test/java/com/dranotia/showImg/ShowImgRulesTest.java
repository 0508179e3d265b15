package com.dranotia.showImg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The picture composer over the placement table of family 7 in the test resources
 * (graphics/bin/DAT7.BIN): a shared scan unit and a missing image for object 3, the body for 1, a
 * tray in size variant 2 for 2; the family's images of the colour scheme in graphics/7/1/.
 */
class ShowImgRulesTest {
   static ImageInfo place(ImageDataLoader loader, int... ids) {
      GraphicsInput input = new GraphicsInput(loader);
      input.setObjectIds(ids);
      return new GetBitmapPlacement().getBitmapPlacement(input);
   }

   static List<String> names(ImageInfo info) {
      List<String> names = new ArrayList<String>();
      for (ImageInfo.Placement p : info.getPlacements()) {
         names.add(p.name + "@" + p.x + "," + p.y);
      }
      return names;
   }

   /**
    * The placement table from /graphics/bin/, the family's images under /graphics/ and the shared
    * ones under /graphics/COM/.
    */
   static ClasspathImageDataLoader family7(int colorScheme) {
      return new ClasspathImageDataLoader(FamilyId.map(7), ColorScheme.map(colorScheme), "/graphics/bin/", "/graphics/", "/graphics/COM/");
   }

   @Test
   void familiesAndColourSchemesChooseTheTableAndImages() {
      // A family id passes through unchanged, except -2 and 65536, which give NONE; scheme 4 is
      // colour, 0 and 1 are mono.
      assertEquals(412, FamilyId.map(412));
      assertEquals(FamilyId.NONE, FamilyId.map(-2));           // a print server
      assertEquals(FamilyId.NONE, FamilyId.map(65536));
      assertEquals(ColorScheme.COLOR, ColorScheme.map(4));
      assertEquals(ColorScheme.MONO, ColorScheme.map(1));
      assertEquals(ColorScheme.MONO, ColorScheme.map(0));

      // the colour pictures of family 7: body and scan unit; the tray in its size variant
      ImageInfo colour = place(family7(4), 3, 1);
      // The box around body and scan unit together: 50 by 40.
      assertEquals(50, colour.getImageWidth());
      assertEquals(40, colour.getImageHeight());
      // Object 2 alone gives the tray in its size variant, 50 by 10.
      assertEquals(50, place(family7(4), 2).getImageWidth());
      assertEquals(10, place(family7(4), 2).getImageHeight());
      // family 7 has no mono pictures: only the shared scan unit is drawn
      ImageInfo mono = place(family7(1), 3, 1);
      // Mono draws only the shared scan unit, 40 by 20.
      assertEquals(40, mono.getImageWidth());
      assertEquals(20, mono.getImageHeight());
      // There is no table for family 8.
      assertNull(new ClasspathImageDataLoader(8, 0, "/graphics/bin/", "/graphics/", "/graphics/COM/").getData());
   }

   @Test
   void placementDrawsDeepestFirstInTheBoxOfItsImages() {
      // 9 is not in the table; the missing image of 3 takes no room
      ImageInfo info = place(family7(4), 3, 1, 9);
      // The missing image sits at (-10, -10), yet the box still starts at (0, 0) and stays 50 by
      // 40.
      assertEquals(java.util.Arrays.asList("missing.gif@-10,-10", "body.gif@0,10", "scan.gif@0,0"), names(info));

      BufferedImage image = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
      PaintImg paint = new PaintImg(new JPanel(), family7(4), "FFFFFF");
      paint.setImageInfo(info);
      paint.setImageAreaWidth(50);
      paint.setImageAreaHeight(40);
      paint.paint(image.getGraphics());
      // The scan unit covers (0, 0) to (40, 20) and the body starts at y 10, so (5, 15) is in both
      // and the scan unit, drawn last, shows; (5, 35) is body only; (45, 5) is in neither and
      // keeps the "FFFFFF" background.
      assertEquals(Color.blue.getRGB(), image.getRGB(5, 15));     // the scan unit over the body
      assertEquals(Color.red.getRGB(), image.getRGB(5, 35));
      assertEquals(Color.white.getRGB(), image.getRGB(45, 5));

      ImageInfo none = place(family7(4), 9);
      // With nothing placed, the box is 1 by 1, not 0 by 0.
      assertEquals(1, none.getImageWidth());
      assertEquals(1, none.getImageHeight());
      assertTrue(none.getPlacements().isEmpty());
   }
}
