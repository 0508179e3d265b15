package core;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Enumeration;

/**
 * A node of the data tree that the client and the server exchange: a terminal value or a list or
 * map of named children. What a kind of element does not have raises NotSupportedException.
 */
public abstract class Element implements Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   /** The name this element has in its parent, if any. */
   String _name;

   /** The name in its parent; "" for an element that is no child. */
   public String getName() {
      // A null name is reported as "", so callers never receive null.
      return (_name == null) ? "" : _name;
   }

   /**
    * The exception is returned rather than thrown, so callers write "throw notSupported(...)" and
    * the compiler sees the branch end.
    */
   protected NotSupportedException notSupported(String what) {
      return new NotSupportedException(getClass().getName() + " has no " + what);
   }

   public Element getChild(String name) {
      throw notSupported("children");
   }

   public Element getChild(int index) {
      throw notSupported("children");
   }

   public boolean hasChild(String name) {
      throw notSupported("children");
   }

   public boolean hasChild(int index) {
      throw notSupported("children");
   }

   /**
    * This returns 0 instead of throwing, so terminal elements simply count as childless.
    */
   public int getNumChildren() {
      return 0;
   }

   public Enumeration getChildNames() {
      throw notSupported("children");
   }

   public Enumeration getChildren() {
      throw notSupported("children");
   }

   public ElementIterator iterator() {
      throw notSupported("children");
   }

   /**
    * The copy flag is ignored here; NonterminalElem.iterator always works on a snapshot.
    */
   public ElementIterator iterator(boolean copy) {
      return iterator();
   }

   public void addChild(String name, Element child) {
      throw notSupported("children");
   }

   /**
    * This only swaps the argument order. Subclasses override addChild(String, Element) alone.
    */
   public void addChild(Element child, String name) {
      addChild(name, child);
   }

   public void addChild(int index, Element child) {
      throw notSupported("children");
   }

   public void setChild(String name, Element child) {
      throw notSupported("children");
   }

   public void setChild(int index, Element child) {
      throw notSupported("children");
   }

   public void removeChild(String name) {
      throw notSupported("children");
   }

   public void removeChild(int index) {
      throw notSupported("children");
   }

   public String stringValue() {
      throw notSupported("string value");
   }

   /**
    * Narrows through Number.intValue: a Double of 3.9 gives 3, and a Long beyond int range wraps.
    */
   public int intValue() {
      return numberValue().intValue();
   }

   public boolean booleanValue() {
      throw notSupported("boolean value");
   }

   public Number numberValue() {
      throw notSupported("number value");
   }

   public BigInteger bigIntegerValue() {
      // Parses the string value, so text that is not an integer, such as a BooleanElem's "true",
      // throws NumberFormatException.
      return new BigInteger(stringValue());
   }

   public Object objectValue() {
      throw notSupported("object value");
   }

   public boolean isDataEqual(Element other) {
      return equals(other);
   }

   /** A deep copy: editing the copy leaves this element as it was. */
   public Object clone() {
      try {
         // Object.clone copies fields shallowly and keeps _name. ListElem and MapElem replace
         // their child containers with cloned children.
         return super.clone();
      } catch (CloneNotSupportedException e) {
         // This cannot happen, since Element implements Cloneable.
         throw new InternalError(e.toString());
      }
   }

   /** Wraps a plain value as an element: Strings, Booleans and Numbers by kind, null as NullElem. */
   static Element wrap(Object value) {
      // The order of the tests matters. Elements pass through unwrapped, and Integer, Short and
      // Byte become IntegerElem before other Numbers reach NumberElem.
      if (value instanceof Element) {
         return (Element)value;
      } else if (value == null) {
         return NullElem.getInstance();
      } else if (value instanceof String) {
         return new StringElem((String)value);
      } else if (value instanceof Boolean) {
         return BooleanElem.valueOf(((Boolean)value).booleanValue());
      } else if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
         return new IntegerElem(((Number)value).intValue());
      } else if (value instanceof Number) {
         return new NumberElem((Number)value);
      }
      return new ObjectElem(value);
   }
}
