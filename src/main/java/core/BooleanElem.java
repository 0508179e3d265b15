/*
 * Boolean terminal element kept as two shared instances, TRUE and FALSE; valueOf and readResolve
 * always return one of them, so even deserialized values are one of the two.
 */
package core;

public class BooleanElem extends TerminalElem {
   private static final long serialVersionUID = 1L;
   public static final BooleanElem TRUE = new BooleanElem(true);
   public static final BooleanElem FALSE = new BooleanElem(false);

   private final boolean _value;

   private BooleanElem(boolean value) {
      _value = value;
   }

   public static BooleanElem valueOf(boolean value) {
      return value ? TRUE : FALSE;
   }

   /**
    * Parsing goes through Boolean.valueOf, so only "true" in any letter case gives TRUE, and null,
    * "yes" or "1" give FALSE.
    */
   public static BooleanElem valueOf(String value) {
      return valueOf(Boolean.valueOf(value).booleanValue());
   }

   public boolean booleanValue() {
      return _value;
   }

   public String stringValue() {
      return String.valueOf(_value);
   }

   public Object objectValue() {
      return Boolean.valueOf(_value);
   }

   private Object readResolve() {
      return valueOf(_value);
   }
}
