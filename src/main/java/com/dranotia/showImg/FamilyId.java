package com.dranotia.showImg;

/**
 * The picture family of a printer: the number that names its placement table
 * (/graphics/bin/DAT&lt;family&gt;.BIN) and its images.
 */
public final class FamilyId
{
   /** The family of a device that has no printer picture (print servers and others). */
   public static final int NONE = -1;

   private FamilyId()
   {
   }

   /**
    * A printer family (0 to 65535, as the server numbers printers) is its own picture
    * family; any other device has none.
    */
   public static int map(int familyId)
   {
      // Both bounds are included. For example, 70000 or -5 gives NONE. NONE (-1) is outside the
      // range, so it never clashes with a real family.
      return ((familyId >= 0) && (familyId <= 65535)) ? familyId : NONE;
   }
}
