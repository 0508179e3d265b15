/*
 * Equality needs the same concrete class and equal objectValue, so an IntegerElem of 1 never
 * equals a NumberElem of 1; hashCode uses the same value.
 */
package core;

/** An element that holds one value and no children. */
public abstract class TerminalElem extends Element {
   private static final long serialVersionUID = 1L;

   public boolean equals(Object o) {
      return (o != null) && (o.getClass() == getClass()) && java.util.Objects.equals(objectValue(), ((Element)o).objectValue());
   }

   public int hashCode() {
      return java.util.Objects.hashCode(objectValue());
   }

   public String toString() {
      return String.valueOf(objectValue());
   }
}
