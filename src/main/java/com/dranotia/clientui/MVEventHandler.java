package com.dranotia.clientui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A simple registration class for obtaining event information from VisualProxy
 * objects.
 *
 * @see MVEventListener
 * @see VisualProxy
 */
public class MVEventHandler implements MVEventListener, MVEventSource {


    /**
     * This holds the listeners for a single event number, and it remembers the last param that was
     * sent out.
     */
    class EventHandler {
        int _event;
        Vector _listeners;
        Object _param = new Object();

        protected EventHandler(int eventName) {
            _listeners = new Vector(3,3);
            _event = eventName;
        }

		/**
		 * Used to avoid repeated calls to children with the same param (since
		 * they hold a reference to the same object, they know they were the last
		 * call
		 */
        public boolean alreadyHandled(Object param) {
            // The comparison is by identity, not equals(). Two equal but distinct param objects
            // are both propagated, and a second event with the same object is dropped.
            return (param == _param);
        }

		protected boolean eventOccurred(Object source, Object param) {

			if (alreadyHandled(param) == false) {
				// save the current param so we know not to propagate the call
				_param = param;

            	// Because this could happen reentrantly, clone the vector before using it.
				Vector listeners = (Vector) _listeners.clone();

				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					MVEventListener l = (MVEventListener) e.nextElement();
					// The source is skipped so that an event is not echoed back to the object that
					// raised it.
					if (l != source) {
						l.eventOccurred(source, param, _event);
					}
				}
				return true;
			} else {
				return false;
			}
		}
        protected void registerForEvent(MVEventListener listener) {
            _listeners.addElement(listener);
        }
        protected void unregisterForEvent(MVEventListener listener) {
            _listeners.removeElement(listener);
        }
    }


    /**
     * Event numbers must be 0 to 14. Any other value throws ArrayIndexOutOfBoundsException.
     */
    EventHandler[] _eventHandlers = new EventHandler[15];

    /**
     * Has this event previously been handled and propagated to listeners?
     */
    public boolean alreadyHandled(Object param, int event) {
        if (_eventHandlers[event] != null) {
            return _eventHandlers[event].alreadyHandled(param);
        } else {
            return false;
		}
    }

    /**
     * An event occurred on the proxy source specified.  Notify all the
     * listeners of all the value except for the value of source (usually the
     * sending object)
     */
	public boolean eventOccurred(Object source, Object param, int eventName) {
		if (_eventHandlers[eventName] != null) {
			return _eventHandlers[eventName].eventOccurred(source, param);
		}
		// With no listeners, the event counts as new, and its param is not recorded.
		return true;
	}


    /**
     * Register the listener to receive these events.
     */
    public void registerForEvent(int eventName, MVEventListener listener) {
        if (_eventHandlers[eventName] == null) {
            _eventHandlers[eventName] = new EventHandler(eventName);
        }
        _eventHandlers[eventName].registerForEvent(listener);
    }

    /**
     * Unregister the listener to receive these events.
     */
    public void unregisterForEvent(int eventName, MVEventListener listener) {
        // Unregistering an event that was never registered is ignored, because the table slot is
        // null.
        try {
            _eventHandlers[eventName].unregisterForEvent(listener);
        } catch (NullPointerException e) {
            // no handler was registered for this event
        }
    }

}
