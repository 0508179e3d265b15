package core;

/**
 * Failure of an operation on the object store: a missing child, a value of the wrong kind, or a
 * refused call on the server. Unchecked, since nearly every element access may raise it.
 */
public class ObjectStoreException extends RuntimeException {
   /**
    * Stays null unless the constructor with a context was used.
    */
   private Element _context;

   public ObjectStoreException() {
   }

   public ObjectStoreException(String message) {
      super(message);
   }

   /** context: the details the server gives with the failure (values, failcode). */
   public ObjectStoreException(String message, Element context) {
      super(message);
      _context = context;
   }

   public Element getContext() {
      return _context;
   }
}
