/*
 * Registers listeners by event number; since it is a listener itself, one source can register with
 * another.
 */
package com.dranotia.clientui;

public interface MVEventSource extends MVEventListener {
   void registerForEvent(int event, MVEventListener listener);

   void unregisterForEvent(int event, MVEventListener listener);
}
