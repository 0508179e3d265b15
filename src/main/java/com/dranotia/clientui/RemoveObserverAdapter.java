/*
 * Listener whose callbacks do nothing; pass it when the outcome of removing an observer is not
 * needed.
 */
package com.dranotia.clientui;

import java.util.Vector;

public class RemoveObserverAdapter implements RemoveObserverListener {
  public void removeObserverFailed(RemoveObserverException e) {
  }
  public void removeObserverSucceeded(Vector objNames, String eventName, EventListener listener) {
  }
}
