/*
 * readResolve makes deserialization return INSTANCE as well; objectValue and stringValue give
 * null, while booleanValue and numberValue still throw NotSupportedException.
 */
package core;

/** The absent value; there is only one. */
public class NullElem extends TerminalElem {
   private static final long serialVersionUID = 1L;
   private static final NullElem INSTANCE = new NullElem();

   private NullElem() {
   }

   public static NullElem getInstance() {
      return INSTANCE;
   }

   public Object objectValue() {
      return null;
   }

   public String stringValue() {
      return null;
   }

   private Object readResolve() {
      return INSTANCE;
   }
}
