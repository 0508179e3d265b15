package com.dranotia.clientui;

import java.util.Vector;

/**
 * An AddObserverException describes a failure to observe
 * an event. It is passed to the addObserverFailed()
 * method in the AddObserverListener object.
 *
 * @see AddObserverListener
 */

public class AddObserverException extends OutputConduitException {

   /**
    * Holds the request that failed so a listener can retry or report it; the constructors store
    * every argument as given, so any field may be null.
    */
   Vector _objNames;
   String _event;
   EventListener _listener;
   Exception _detail;

   /**
    * Returns the exception associated with
    * the failure.
    */
   public Exception getDetail() {
      return _detail;
   }

   /**
    * Returns the event name for the observer that failed.
    *
    */
   public String getEvent() {
      return _event;
   }

   /**
    * Returns the listener for the observer that failed.
    *
    */
   public EventListener getListener() {
      return _listener;
   }

   /**
    * Returns the object names for the observer that failed.
    *
    */
   public Vector getObjNames() {
      return _objNames;
   }

   /**
    * Constructs an AddObserverException for the
    * specified observer request.
    * @param objNames  the object names to be observed
    * @param event     the event name
    * @param listener  the listener for the event
    * @param detail    the exception that caused the failure
    */
   public AddObserverException(Vector objNames, String event, EventListener listener, Exception detail) {
      // Uses the no-message superclass constructor; the failed request is carried only in the
      // fields below, not in a message.
      super();

      _objNames = objNames;
      _event = event;
      _listener = listener;
      _detail = detail;
   }

   /**
    * Constructs an AddObserverException for the
    * specified observer request with a detail message.
    * @param objNames  the object names to be observed
    * @param event     the event name
    * @param listener  the listener for the event
    * @param detail    the exception that caused the failure
    * @param s         the detail message
    */
   public AddObserverException(Vector objNames, String event, EventListener listener, Exception detail, String s) {
      // Same as the four-argument form, but passes s on as the exception's detail message.
      super(s);

      _objNames = objNames;
      _event = event;
      _listener = listener;
      _detail = detail;
   }

}
