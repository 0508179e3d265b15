/*
 * Children are held in a LinkedHashMap keyed by name, and each added child takes that key as its
 * _name. Index-based calls use the index's decimal string as the key, so addChild(2, x) stores
 * under "2" and replaces any child already there.
 */
package core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Elements by name, kept in the order they were first added. */
public class MapElem extends NonterminalElem {
   private static final long serialVersionUID = 1L;
   private LinkedHashMap _children = new LinkedHashMap();

   /** Adds or replaces a value, wrapped as an element of its kind. */
   public MapElem add(String name, Object value) {
      addChild(name, wrap(value));
      return this;
   }

   /**
    * A miss on the exact name returns null so NonterminalElem.getChild can fall back to a dotted
    * path.
    */
   protected Element find(String name) {
      return (Element)_children.get(name);
   }

   protected List names() {
      return new ArrayList(_children.keySet());
   }

   /** An existing child of that name is replaced. */
   public void addChild(String name, Element child) {
      _children.put(name, child);
      child._name = name;
   }

   public void addChild(int index, Element child) {
      addChild(String.valueOf(index), child);
   }

   public void setChild(String name, Element child) {
      addChild(name, child);
   }

   public void setChild(int index, Element child) {
      addChild(String.valueOf(index), child);
   }

   public void removeChild(String name) {
      if (_children.remove(name) == null) {
         throw new NoSuchElementException(name);
      }
   }

   public void removeChild(int index) {
      removeChild(String.valueOf(index));
   }

   public boolean equals(Object o) {
      return (o instanceof MapElem) && _children.equals(((MapElem)o)._children);
   }

   public int hashCode() {
      return _children.hashCode();
   }

   /**
    * The copy is filled through addChild so each cloned child gets its name set, and the entries
    * are walked in order, so the copy keeps the original order.
    */
   public Object clone() {
      MapElem copy = (MapElem)super.clone();
      copy._children = new LinkedHashMap();
      for (Object o : _children.entrySet()) {
         Map.Entry entry = (Map.Entry)o;
         copy.addChild((String)entry.getKey(), (Element)((Element)entry.getValue()).clone());
      }
      return copy;
   }
}
