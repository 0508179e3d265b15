/*
 * The getData, setData, removeData, observer, rule and method calls each come in two forms: one
 * blocks and returns or throws, and the other answers a listener. The calls keyed by name also
 * take one name, a Vector or an array. Screens such as DiscoveryProfilesPanel use the blocking
 * forms inside initialize and catch the failure there.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What a screen asks of the server and the client: data, observers, rules and methods, each in a
 * form that blocks and one that answers a listener; screens; and work posted to the conduit's threads.
 */
public interface OutputConduit {
   public void addListener(String objName, DataListener listener);
   public void addListener(Vector objNames, DataListener listener);
   public void addListener(String[] objNames, DataListener listener);
   /**
    * eventListener hears each event of the observed objects, while jesListener is told only
    * whether the observer was added.
    */
   public void addObserver(String objName, String eventName, EventListener eventListener, AddObserverListener jesListener);
   public void addObserver(Vector objNames, String eventName, EventListener eventListener, AddObserverListener jesListener);
   /**
    * The blocking forms throw AddObserverException where the listener forms would call
    * addObserverFailed.
    */
   public void addObserver(String objName, String eventName, EventListener eventListener) throws AddObserverException;
   public void addObserver(Vector objNames, String eventName, EventListener eventListener) throws AddObserverException;
   public void callMethod(String objName, String methodName, ListElem params, MethodListener listener);
   public void callMethod(String objName, String methodName, MethodListener listener);
   /**
    * In the blocking form the method's result Element is returned, the same value methodSucceeded
    * receives in the listener form.
    */
   public Element callMethod(String objName, String methodName, ListElem params) throws MethodException;
   public Element callMethod(String objName, String methodName) throws MethodException;
   public void callRule(String ruleName, ListElem params, RuleListener listener);
   public void callRule(String ruleName, RuleListener listener);
   public Element callRule(String ruleName, ListElem params) throws RuleException;
   public Element callRule(String ruleName) throws RuleException;
   public String getConduitName();
   public String getConduitHost();
   public void getData(String objName, DataListener listener);
   public void getData(Vector objNames, DataListener listener);
   public void getData(String[] objNames, DataListener listener);
   public Hashtable getData(Vector objNames) throws GetDataException;
   /**
    * A single name returns its Element alone, while the Vector and array forms return a table.
    */
   public Element getData(String objName) throws GetDataException;
   public Hashtable getData(String[] objNames) throws GetDataException;
   public Dimension getMaximumPreferredSize(String proxyName);
   /**
    * DownloadStatusPanel.synchronize posts a Runnable here and makes its blocking callRule and
    * callMethod calls inside it.
    */
   public void post(Runnable vpRunnable);
   public void post(int threadId, Runnable vpRunnable);
   public void post(int threadId, Runnable vpRunnable, boolean waitUntilDone);
   public void removeData(String objName) throws RemoveDataException;
   public void removeData(Vector objNames, RemoveDataListener listener);
   public void removeData(String[] objNames) throws RemoveDataException;
   public void removeData(Vector objNames) throws RemoveDataException;
   public void removeData(String data, RemoveDataListener listener);
   public void removeData(String[] objNames, RemoveDataListener listener);
   public void removeListener(String objName, DataListener listener);
   public void removeListener(Vector objNames, DataListener listener);
   public void removeListener(String[] objNames, DataListener listener);
   /**
    * DiscoveryProfilesPanel.shutDown uses this form with a RemoveObserverAdapter to undo the
    * blocking addObserver made in its initialize.
    */
   public void removeObserver(String objName, String eventName, EventListener eventListener, RemoveObserverListener jesListener);
   public void removeObserver(Vector objNames, String eventName, EventListener eventListener, RemoveObserverListener jesListener);
   public void removeObserver(String objName, String eventName, EventListener eventListener) throws RemoveObserverException;
   public void removeObserver(Vector objNames, String eventName, EventListener eventListener) throws RemoveObserverException;
   /**
    * For example, DevicesTab passes "clientui.device.discovery.IncludeTab", then casts the result
    * to IncludeTab and to JComponent to lay it out.
    */
   public VisualProxy requestVisualProxy(String className);
   public VisualProxy requestVisualProxy(String className, Object extraData);
   public void setData(Hashtable data, SetDataListener listener);
   public void setData(Hashtable data) throws SetDataException;
   public int getFreeThread();
   public void shutDown();
}
