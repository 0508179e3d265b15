/*
 * Terminal element wrapping any Number; booleanValue treats every nonzero value as true.
 */
package core;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberElem extends TerminalElem {
   private static final long serialVersionUID = 1L;
   private final Number _value;

   public NumberElem(Number value) {
      _value = value;
   }

   public Number numberValue() {
      return _value;
   }

   public String stringValue() {
      return _value.toString();
   }

   public BigInteger bigIntegerValue() {
      if (_value instanceof BigInteger) {
         return (BigInteger)_value;
      }
      // Other numbers go through their decimal string, so fractions are truncated toward zero: 2.9
      // gives 2 and -2.9 gives -2.
      return new BigDecimal(_value.toString()).toBigInteger();
   }

   public boolean booleanValue() {
      return _value.doubleValue() != 0;
   }

   public Object objectValue() {
      return _value;
   }
}
