package com.dranotia.clientui;

import core.Element;

/** Hears an event of an observed server object. */
public interface EventListener {
   /**
    * objName and eventName say which observed object and which event fired. data is the event's
    * Element.
    */
   void event(String objName, String eventName, Element data);
}
