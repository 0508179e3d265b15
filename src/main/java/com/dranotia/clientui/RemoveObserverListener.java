/*
 * Answers a listener-form removeObserver with the names, event and listener, or the failure.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface RemoveObserverListener {
   void removeObserverSucceeded(Vector objNames, String eventName, EventListener listener);

   void removeObserverFailed(RemoveObserverException e);
}
