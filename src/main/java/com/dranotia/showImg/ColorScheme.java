package com.dranotia.showImg;

/**
 * The picture colour scheme of a printer, from the colour scheme the server reports (the
 * number of colorants of the printer).
 */
public final class ColorScheme
{
   /** Pictures of a printer with black toner only (one colorant, or not known). */
   public static final int MONO = 0;
   /** Pictures of a colour printer (more than one colorant). */
   public static final int COLOR = 1;

   private ColorScheme()
   {
   }

   public static int map(int colorScheme)
   {
      // For example, 4 colorants give COLOR. 0, 1, or any negative value gives MONO.
      return (colorScheme > 1) ? COLOR : MONO;
   }
}
