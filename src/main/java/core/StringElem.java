/*
 * String terminal element whose numeric and boolean readings parse the trimmed text.
 */
package core;

public class StringElem extends TerminalElem {
   private static final long serialVersionUID = 1L;
   private final String _value;

   public StringElem(String value) {
      _value = value;
   }

   public String stringValue() {
      return _value;
   }

   public int intValue() {
      return Integer.parseInt(_value.trim());
   }

   public boolean booleanValue() {
      return Boolean.valueOf(_value.trim()).booleanValue();
   }

   /**
    * Whole numbers become Long, e.g. " 42 " gives 42L; otherwise Double, so "2.5" gives 2.5, and
    * other text throws NumberFormatException.
    */
   public Number numberValue() {
      try {
         return Long.valueOf(_value.trim());
      } catch (NumberFormatException e) {
         return Double.valueOf(_value.trim());
      }
   }

   public Object objectValue() {
      return _value;
   }
}
