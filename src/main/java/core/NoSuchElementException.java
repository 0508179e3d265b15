package core;

/** A child that is asked for by name or index and is not there. */
public class NoSuchElementException extends ObjectStoreException {
   public NoSuchElementException() {
   }

   /**
    * The message is the missing name or index.
    */
   public NoSuchElementException(String message) {
      super(message);
   }
}
