package com.dranotia.clientui;

import java.util.Vector;

/**
 * AddObserverAdapter is a helper class that implements
 * default versions of all of the AddObserverListener
 * methods. Subclasses of AddObserverAdapter override *only*
 * the methods of interest.
 *
 * @see AddObserverListener
 */

public class AddObserverAdapter implements AddObserverListener {

   /**
    * Called when adding an observer fails.
    *
    */
   public void addObserverFailed(AddObserverException e) { }

   /**
    * Called upon successful completion of the addObserver method.
    *
    */
   public void addObserverSucceeded(Vector objNames, String event, EventListener listener) { }

}
