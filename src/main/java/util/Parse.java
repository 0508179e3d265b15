package util;

/**
 * Static parsing helpers.
 */
public final class Parse
{
   private Parse()
   {
   }

   //----------------------------------------------------------------------------

   /**
    * Compares two version strings such as "4.0", "11.2.1" or "1.8.0_291"
    * part by part. Parts are separated by '.', '_' or '-' and compared as
    * numbers; a missing part counts as 0, so "4" equals "4.0". A part that
    * does not start with digits is compared as text after its leading digits,
    * e.g. "2b" is after "2a" and "2" is before "2a". A null string counts as
    * "".
    *
    * @return -1, 0 or 1 as a is earlier than, equal to or later than b
    */
   public static int compareJavaVersionStrings(String a, String b)
   {
      String[] pa = split(a);
      String[] pb = split(b);
      int n = Math.max(pa.length, pb.length);
      for (int i = 0; i < n; i++)
      {
         // A side with fewer parts is padded with "", so "4" against "4.0.0" compares 0 with 0
         // twice.
         int cmp = comparePart(i < pa.length ? pa[i] : "", i < pb.length ? pb[i] : "");
         if (cmp != 0)
            return cmp;
      }
      return 0;
   }

   //----------------------------------------------------------------------------

   private static String[] split(String version)
   {
      // The -1 limit keeps trailing empty parts: "4." gives "4" and "", and the empty part
      // compares as 0. Null gives no parts.
      return version == null ? new String[0] : version.trim().split("[._\\-]", -1);
   }

   /**
    * Compares the leading digits of two parts as numbers (none counts as 0),
    * then the rest as text.
    */
   private static int comparePart(String x, String y)
   {
      int dx = digits(x);
      int dy = digits(y);
      // Leading digits compare as numbers, so "10" is after "9".
      int cmp = compareNumbers(x.substring(0, dx), y.substring(0, dy));
      if (cmp == 0)
         cmp = x.substring(dx).compareTo(y.substring(dy));
      // compareTo on strings can return any magnitude; this folds it to -1, 0 or 1.
      return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
   }

   private static int digits(String s)
   {
      int i = 0;
      while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9')
         i++;
      return i;
   }

   /**
    * Compares unsigned decimal numbers of any length.
    */
   private static int compareNumbers(String x, String y)
   {
      // Leading zeros are dropped so "007" equals "7", and "000" equals an empty part.
      x = stripZeros(x);
      y = stripZeros(y);
      // With no leading zeros, the longer run of digits is the larger number, so parts of any
      // length work without overflowing an int.
      if (x.length() != y.length())
         return x.length() < y.length() ? -1 : 1;
      return x.compareTo(y);
   }

   private static String stripZeros(String s)
   {
      int i = 0;
      while (i < s.length() && s.charAt(i) == '0')
         i++;
      return s.substring(i);
   }

   //----------------------------------------------------------------------------
}
