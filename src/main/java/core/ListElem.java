/*
 * Children sit in an ArrayList, and each child's _name is kept equal to its current index: inserts
 * and removals renumber from that point on, while set and clone rename the children they touch.
 * Names are parsed as indexes, so NonterminalElem's lookup and path walking work here too.
 */
package core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of elements; the name of a child is its index. */
public class ListElem extends NonterminalElem {
   private static final long serialVersionUID = 1L;
   private ArrayList _children = new ArrayList();

   public ListElem add(String value) {
      return add((Object)value);
   }

   public ListElem add(Element value) {
      return add((Object)value);
   }

   public ListElem add(int value) {
      return add((Object)Integer.valueOf(value));
   }

   public ListElem add(boolean value) {
      return add((Object)Boolean.valueOf(value));
   }

   /** Appends a value, wrapped as an element of its kind. */
   public ListElem add(Object value) {
      addChild(_children.size(), wrap(value));
      return this;
   }

   /**
    * A non-numeric or out-of-range name gives null rather than an exception, so
    * NonterminalElem.getChild can try it as a path, e.g. "2.x" is child "x" of element 2.
    */
   protected Element find(String name) {
      try {
         int index = Integer.parseInt(name);
         return (index >= 0) && (index < _children.size()) ? (Element)_children.get(index) : null;
      } catch (NumberFormatException e) {
         return null;
      }
   }

   /**
    * The names are computed from the live size, so for three children this view yields "0", "1",
    * "2" and follows later changes.
    */
   protected List names() {
      return new AbstractList() {
         public Object get(int index) {
            return String.valueOf(index);
         }

         public int size() {
            return _children.size();
         }
      };
   }

   public Element getChild(int index) {
      if ((index < 0) || (index >= _children.size())) {
         throw new NoSuchElementException(String.valueOf(index));
      }
      return (Element)_children.get(index);
   }

   private int index(String name) {
      try {
         return Integer.parseInt(name);
      } catch (NumberFormatException e) {
         throw new NoSuchElementException(name);
      }
   }

   /** A name that is an index inserts there; any other name appends. */
   public void addChild(String name, Element child) {
      int index;
      try {
         // Out-of-range numbers are clamped: with three children "-5" inserts at 0 and "9" appends
         // at 3.
         index = Math.min(Math.max(Integer.parseInt(name), 0), _children.size());
      } catch (NumberFormatException e) {
         index = _children.size();
      }
      addChild(index, child);
   }

   public void addChild(int index, Element child) {
      _children.add(index, child);
      renumber(index);
   }

   public void setChild(String name, Element child) {
      setChild(index(name), child);
   }

   /**
    * Setting at exactly the size appends, so setChild(3, x) grows a three-element list; any other
    * bad index throws through getChild.
    */
   public void setChild(int index, Element child) {
      if (index == _children.size()) {
         addChild(index, child);
      } else {
         getChild(index);
         _children.set(index, child);
         child._name = String.valueOf(index);
      }
   }

   public void removeChild(String name) {
      removeChild(index(name));
   }

   public void removeChild(int index) {
      // getChild runs first only to throw NoSuchElementException for a bad index before the list
      // is touched.
      getChild(index);
      _children.remove(index);
      renumber(index);
   }

   private void renumber(int from) {
      for (int i = from; i < _children.size(); i++) {
         ((Element)_children.get(i))._name = String.valueOf(i);
      }
   }

   public boolean equals(Object o) {
      return (o instanceof ListElem) && _children.equals(((ListElem)o)._children);
   }

   public int hashCode() {
      return _children.hashCode();
   }

   public Object clone() {
      ListElem copy = (ListElem)super.clone();
      copy._children = new ArrayList(_children.size());
      for (Object child : _children) {
         copy._children.add(((Element)child).clone());
      }
      copy.renumber(0);
      return copy;
   }
}
