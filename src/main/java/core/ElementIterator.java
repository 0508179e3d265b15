package core;

/** Walks the children of an element; nextName() tells the name of the child that next() returns. */
public interface ElementIterator {
   boolean hasNext();

   Element next();

   /**
    * Does not advance; call it before next() to get the name of that child.
    */
   String nextName();
}
