/*
 * Receives the outcome of a listener-form addObserver: the success details or the exception.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface AddObserverListener {
   void addObserverSucceeded(Vector objNames, String eventName, EventListener listener);

   void addObserverFailed(AddObserverException e);
}
