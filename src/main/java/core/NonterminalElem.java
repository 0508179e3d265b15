package core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * An element with named children. A name with dots that is not a child's own name is walked as a
 * path: "a.b" is child "b" of child "a".
 */
public abstract class NonterminalElem extends Element {
   private static final long serialVersionUID = 1L;

   /** The child of exactly this name, or null. */
   protected abstract Element find(String name);

   /** The names of the children, in order. */
   protected abstract List names();

   public Element getChild(String name) {
      // The exact name is tried first, so a child whose own name contains dots wins over the path.
      Element child = find(name);
      if (child != null) {
         return child;
      }
      // The name is split at the first dot only and the rest is passed to the head: "a.b.c" asks
      // child "a" for "b.c".
      int dot = name.indexOf('.');
      // A name starting with a dot is never walked as a path.
      if (dot > 0) {
         Element head = find(name.substring(0, dot));
         if (head != null) {
            // A terminal head throws NotSupportedException here, which hasChild also turns into
            // false.
            return head.getChild(name.substring(dot + 1));
         }
      }
      throw new NoSuchElementException(name);
   }

   public boolean hasChild(String name) {
      try {
         getChild(name);
         return true;
      } catch (ObjectStoreException e) {
         return false;
      }
   }

   public boolean hasChild(int index) {
      return hasChild(String.valueOf(index));
   }

   /**
    * The index is looked up as a name; on a MapElem, 2 finds the key "2".
    */
   public Element getChild(int index) {
      return getChild(String.valueOf(index));
   }

   public int getNumChildren() {
      return names().size();
   }

   public Enumeration getChildNames() {
      return Collections.enumeration(names());
   }

   public Enumeration getChildren() {
      List children = new ArrayList();
      for (Object name : names()) {
         children.add(find((String)name));
      }
      return Collections.enumeration(children);
   }

   /** Iterates over the children as they are now; changes made meanwhile do not disturb it. */
   public ElementIterator iterator() {
      // Names and children are copied now, so later changes do not disturb the walk.
      final List names = new ArrayList(names());
      final List children = Collections.list(getChildren());
      return new ElementIterator() {
         private int _next;

         public boolean hasNext() {
            return _next < names.size();
         }

         public String nextName() {
            if (!hasNext()) {
               throw new NoSuchElementException();
            }
            return (String)names.get(_next);
         }

         public Element next() {
            if (!hasNext()) {
               throw new NoSuchElementException();
            }
            return (Element)children.get(_next++);
         }
      };
   }

   public String toString() {
      StringBuilder sb = new StringBuilder(this instanceof ListElem ? "[" : "{");
      for (Object name : names()) {
         // A length above 1 means something follows the opening bracket.
         if (sb.length() > 1) {
            sb.append(", ");
         }
         if (!(this instanceof ListElem)) {
            sb.append(name).append('=');
         }
         sb.append(find((String)name));
      }
      return sb.append(this instanceof ListElem ? "]" : "}").toString();
   }
}
