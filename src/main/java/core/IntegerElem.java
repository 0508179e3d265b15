/*
 * Number element built from an int, held boxed as an Integer.
 */
package core;

public class IntegerElem extends NumberElem {
   private static final long serialVersionUID = 1L;

   public IntegerElem(int value) {
      super(Integer.valueOf(value));
   }
}
