/*
 * Its calls match OutputConduit's listener forms signature for signature, along with the name,
 * host and shutDown accessors. No call here returns a result; every answer comes through a
 * listener.
 */
package com.dranotia.clientui;

import core.ListElem;

import java.util.Vector;

/** A data conduit that also carries a server's observers, rules and methods. */
public interface ServerConduit extends DataConduit {
   void addObserver(Vector objNames, String eventName, EventListener eventListener, AddObserverListener listener);

   void removeObserver(Vector objNames, String eventName, EventListener eventListener, RemoveObserverListener listener);

   void callMethod(String objName, String methodName, ListElem params, MethodListener listener);

   void callRule(String ruleName, ListElem params, RuleListener listener);

   String getConduitName();

   String getConduitHost();

   void shutDown();
}
