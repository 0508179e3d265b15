package com.dranotia.showImg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The placement table of a printer family, read once from its loader, and the object ids of
 * the printer as it is now configured (its body and each installed option).
 *
 * The table is text, one image a line: "id,image,x,y,z,size,common". The object id the image
 * belongs to (an id may have several images); the image name; its place (x, y) and depth z
 * (deeper images are drawn first); its size variant (0 = the plain image) and 1 when it is a
 * shared image (0 = an image of the family). Blank lines and lines starting with '#' are skipped.
 */
public class GraphicsInput
{
   private final ImageDataLoader _loader;
   private final Map<Integer, List<ImageInfo.Placement>> _table = new HashMap<Integer, List<ImageInfo.Placement>>();
   /**
    * Empty until setObjectIds is called, so the picture has no images before then.
    */
   private int[] _objectIds = new int[0];

   /** A table that cannot be read gives a picture of no images. */
   public GraphicsInput(ImageDataLoader loader)
   {
      _loader = loader;
      InputStream in = loader.getData();
      if (in == null)
         return;
      try
      {
         // The table is read as UTF-8.
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         for (String line = reader.readLine(); line != null; line = reader.readLine())
         {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
               continue;
            // The fields may have spaces around the commas. For example, "5, body.gif, 10, 20, 0,
            // 0, 0" is image body.gif of object 5, at 10,20, depth 0, plain size, family image. A
            // line with fewer than seven fields, or a number that does not parse, throws out of
            // the constructor; only read errors are caught.
            String[] f = line.split("\\s*,\\s*");
            Integer id = Integer.valueOf(f[0]);
            if (!_table.containsKey(id))
               _table.put(id, new ArrayList<ImageInfo.Placement>());
            // Placement takes name, size and common before x, y and z, which is not the column
            // order. common is true only for the exact text "1".
            _table.get(id).add(new ImageInfo.Placement(f[1], Integer.parseInt(f[5]), f[6].equals("1"),
                  Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
         }
         reader.close();
      }
      catch (IOException e)
      {
         // The lines read before the error stay in the table.
         System.err.println("Error reading the placement table of family " + loader.getFamilyId() + ": " + e.getMessage());
      }
   }

   public void setObjectIds(int[] objectIds)
   {
      // The array is copied, so later changes to the caller's array do not change the picture.
      _objectIds = objectIds.clone();
   }

   int[] getObjectIds()
   {
      return _objectIds.clone();
   }

   ImageDataLoader getLoader()
   {
      return _loader;
   }

   /** The images of an object id, in table order; none when the table does not know it. */
   List<ImageInfo.Placement> placements(int objectId)
   {
      List<ImageInfo.Placement> list = _table.get(objectId);
      // The returned list is the table's own list, so callers must copy it rather than change it,
      // as GetBitmapPlacement does with addAll.
      return (list == null) ? Collections.<ImageInfo.Placement>emptyList() : list;
   }
}
