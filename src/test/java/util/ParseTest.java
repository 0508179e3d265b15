/*
 * Checks that version strings compare part by part as numbers: 10 outranks 8 and 9, a missing part
 * equals 0, and an extra 1 ranks higher.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParseTest {
   @Test
   void comparesVersionsPartByPartAsNumbers() {
      assertEquals(-1, Parse.compareJavaVersionStrings("1.8.0_291", "1.10"));
      assertEquals(1, Parse.compareJavaVersionStrings("1.4.2_10", "1.4.2_9"));
      assertEquals(0, Parse.compareJavaVersionStrings("4", "4.0"));
      assertEquals(1, Parse.compareJavaVersionStrings("4.0.1", "4.0"));
   }
}
