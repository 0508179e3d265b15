package core;

/** An operation that this kind of element does not have, such as the children of a terminal. */
public class NotSupportedException extends ObjectStoreException {
   public NotSupportedException() {
   }

   /**
    * Element.notSupported builds the message from the class name and the missing feature.
    */
   public NotSupportedException(String message) {
      super(message);
   }
}
