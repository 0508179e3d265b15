package com.dranotia.util;

import java.math.BigInteger;

/**
 * Static string formatting helpers.
 */
public final class StringUtils
{
   private StringUtils()
   {
   }

   //----------------------------------------------------------------------------

   /**
    * Formats a byte count in the largest unit it reaches, with two decimal
    * places and the unit label, e.g. "23.74 KB" (see StorageSize).
    *
    * @param bytes the number of bytes
    */
   public static String sizeFormat(BigInteger bytes)
   {
      // bytes must not be null. StorageSize receives the count as a long and formats it with two
      // decimal places.
      return new StorageSize(bytes.longValue(), 2, 1.0).getNormalizedString();
   }

   //----------------------------------------------------------------------------
}
