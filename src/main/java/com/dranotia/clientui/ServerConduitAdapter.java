package com.dranotia.clientui;

import core.ListElem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A convenience class wrapping a <code>ServerConduit</code> and
 * providing the same public interface.
 *
 */
public abstract class ServerConduitAdapter implements ServerConduit {

  /**
   * Only set by the name-only constructor; it is the fallback reported by getConduitName and
   * getConduitHost when no conduit is wrapped.
   */
  String _conduitName;
  /**
   * Null when built from a name only; every delegating method then quietly does nothing instead of
   * throwing.
   */
  ServerConduit _conduit;

  /**
   * Add a <code>DataListener</code> for a given conduit path on the
   * server this conduit is connected to.
   * @param dataPath The conduit path of data being monitored
   * @param l The <code>DataListener</code>
   */
  public void addListener(Vector dataPath, DataListener l) {
    try {
      // A null conduit raises NullPointerException here, which is swallowed, so the listener is
      // never registered and never called. An NPE raised inside the conduit is swallowed the same
      // way.
      _conduit.addListener(dataPath, l);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * See {@link com.dranotia.clientui.ServerConduit#addObserver}.
   */
  public void addObserver(Vector dataPath, String eventName,
                          EventListener eventListener,
                          AddObserverListener addObserverListener) {
    try {
      // As with addListener, with no conduit the call is dropped and neither listener is ever
      // notified.
      _conduit.addObserver(dataPath, eventName,
                           eventListener, addObserverListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Invoke the specified method of an object on the server this
   * conduit is connected to.
   * @param instanceName The name of the object whose method is called
   * @param methodName The name of the method to be invoked
   * @param parameters The parameters required for the method call
   * @param methodListener <code>MethodListener</code> to be notified
   *    when the method returns successfully or not
   */
  public void callMethod(String instanceName, String methodName,
                         ListElem parameters, MethodListener methodListener) {
    try {
      // With no conduit the call is dropped without notifying methodListener, so a caller waiting
      // on it is never released.
      _conduit.callMethod(instanceName, methodName,
                          parameters, methodListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Invoke the specified rule of an object on the server this
   * conduit is connected to.
   * @param ruleName The name of the rule
   * @param parameters The parameters required for the rule execution
   * @param ruleListener The <code>RuleListener</code> to be notified
   *    when the rule call returns successfully or not
   */
  public void callRule(String ruleName, ListElem parameters,
                       RuleListener ruleListener) {
    try {
      // With no conduit the rule is never run and ruleListener is never notified.
      _conduit.callRule(ruleName, parameters, ruleListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Retrieve the name of the server this conduit is connected to.
   * @return The server name
   */
  public String getConduitName() {
    String conduitName;
    try {
      // A name-only adapter falls back to the name given at construction.
      conduitName = _conduit.getConduitName();
    }
    catch (NullPointerException npe) {
      conduitName = _conduitName;
    }
    return conduitName;
  }

  /**
   * Retrieve the cached host name of the server.
   * @return The host name to which this server conduit
   * is connected
   */
  public String getConduitHost() {
    String conduitHost;
    try {
      conduitHost = _conduit.getConduitHost();
    }
    catch (NullPointerException npe) {
      // The host fallback is the conduit name, because a name-only adapter keeps no separate host.
      conduitHost = _conduitName;
    }
    return conduitHost;
  }

  /**
   * Request the data corresponding to the specified conduit path.
   * @param dataPath The conduit path
   * @param dataListener The <code>DataListener</code> to be notified
   *    when a data request returns successfully or not
   */
  public void getData(Vector dataPath, DataListener dataListener) {
    try {
      // With no conduit, dataListener is never notified.
      _conduit.getData(dataPath, dataListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Request to remove the data corresponding to the specified conduit
   * path.  The conduit path submitted should correspond to individual
   * elements in a list.  If the conduit path points to a simple data
   * element an error will be returned. If the conduit path points to a
   * server object the entire object will be removed.
   * Otherwise the specified element will be removed from the list. The
   * object that owns this list will be notified of the post processing
   * that the server expects to follow the remove operation.
   * @param dataPath The conduit path
   * @param removeDataListener The <code>RemoveDataListener</code>
   *    to be notified when this data removal attempt returns 
   *    successfully or not
   */
  public void removeData(Vector dataPath,
                         RemoveDataListener removeDataListener) {
    try {
      // With no conduit, removeDataListener is never notified.
      _conduit.removeData(dataPath, removeDataListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Remove the <code>DataListener</code> registered with the
   * specified data path.
   * @param dataPath The data path
   * @param l The <code>DataListener</code>
   */
  public void removeListener(Vector dataPath, DataListener l) {
    try {
      // Removing with no conduit is a silent no-op.
      _conduit.removeListener(dataPath, l);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * See {@link com.dranotia.clientui.ServerConduit#removeObserver}.
   */
  public void removeObserver(Vector dataPath, String eventName,
                             EventListener eventListener,
                             RemoveObserverListener
                             removeObserverListener) {
    try {
      _conduit.removeObserver(dataPath, eventName,
                              eventListener, removeObserverListener);
    }
    catch (NullPointerException npe) {
    }
  }

  /**
   * Update/change the data on the server using the specified list of
   * parameters.
   * @param parameters The data needed to update the server data
   * @param setDataListener The <code>SetDataListener</code> to be
   *    notified when the request to update server data returns
   *    successfully or not
   */
  public void setData(Hashtable parameters, SetDataListener setDataListener) {
    try {
      // With no conduit, setDataListener is never notified.
      _conduit.setData(parameters, setDataListener);
    }
    catch (NullPointerException npe) { }
  }

  /**
   * A request to shutdown this conduit to the server it is connected to.
   */
  public void shutDown() {
    try {
      // Shutting down a name-only adapter is a no-op.
      _conduit.shutDown();
    }
    catch (NullPointerException npe) { }
  }

  /**
   * Construct a ServerConduitAdapter from its server name.
   * Don't use this constructor unless a real server conduit is
   * not available.
   * @param conduitName The name of the server to which this class is
   *    delegating.
   */
  public ServerConduitAdapter(String conduitName) {
    // Leaves _conduit null, which puts every delegating method into its silent no-op path.
    _conduitName = conduitName;
  }

  /**
   * Construct the ServerConduit from the server conduit to which it is a
   * proxy.
   * @param serverConduit The conduit to which this object will be
   *    delegating.
   */
  public ServerConduitAdapter(ServerConduit serverConduit) {
    // Leaves _conduitName null, so a NullPointerException thrown from inside the wrapped conduit's
    // getConduitName or getConduitHost makes that getter return null.
    _conduit = serverConduit;
  }
}
