/*
 * Equality and hashing compare byte arrays by content and every other value with its own equals
 * and hashCode.
 */
package core;

/** Carries any Java object, such as a byte array, a Point or a Hashtable. */
public class ObjectElem extends TerminalElem {
   private static final long serialVersionUID = 1L;
   private final Object _value;

   public ObjectElem(Object value) {
      _value = value;
   }

   public Object objectValue() {
      return _value;
   }

   public String stringValue() {
      return String.valueOf(_value);
   }

   public boolean equals(Object o) {
      if (!(o instanceof ObjectElem)) {
         return false;
      }
      Object v = ((ObjectElem)o)._value;
      // Arrays compare by identity, so two byte arrays with the same bytes would otherwise differ;
      // Arrays.equals here and Arrays.hashCode below keep equals and hashCode consistent.
      if ((_value instanceof byte[]) && (v instanceof byte[])) {
         return java.util.Arrays.equals((byte[])_value, (byte[])v);
      }
      return java.util.Objects.equals(_value, v);
   }

   public int hashCode() {
      return (_value instanceof byte[]) ? java.util.Arrays.hashCode((byte[])_value) : java.util.Objects.hashCode(_value);
   }
}
