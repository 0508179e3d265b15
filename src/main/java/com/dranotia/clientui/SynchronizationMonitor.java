package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import java.util.Vector;

import javax.swing.JComponent;

/**
 * An object used to implement a <code>MethodListener</code>,
 * <code>RuleListener</code>, <code>SetDataListener</code>
 * and a <code>SynchronizationListener</code> used when the
 * algorithm to determine when synchronization is complete may
 * consist of a sequence of calls to the OutputConduit.
 *
 */
public class SynchronizationMonitor
    implements MethodListener, RuleListener,
               SetDataListener, SynchronizationListener {

  protected String _successMessage;
  protected String _failureMessage;
  protected boolean _failed = false;
  /**
   * Starts at 1 for the pending finalCall, so success cannot fire before the caller has issued all
   * its calls and then called finalCall.
   */
  int _outstandingCalls = 1;
  VisualProxy _proxy;
  SynchronizationListener _listener;
  boolean _disable;

  /**
   * Decrement outstanding calls to 0 and perform success actions
   * if we were 1 away from that state.
   */
  public void finalCall() {
    // Pays off the initial count of 1. Every counted call must be added with incrementCalls before
    // this runs, or success fires early.
    onSuccess(1);
  }

  /**
   * Increment the list of outstanding calls by 1.
   */
  public void incrementCalls() {
    incrementCalls(1);
  }

  /**
   * Increment the list of outstanding calls by a specified amount.
   * @param calls The number of calls by which to increment.
   */
  public synchronized void incrementCalls(int calls) {
    // Each call counted here must be matched by exactly one success callback, or by a failure;
    // otherwise the count never reaches 0.
    _outstandingCalls += calls;
  }

  /**
   * See {@link MethodListener#methodFailed}
   */
  public void methodFailed(MethodException mse) {
    onFailure();
  }

  /**
   * See {@link MethodListener#methodSucceeded}
   */
  public void methodSucceeded(String instanceName, String methodName,
                              ListElem parameters, Element result) {
    onSuccess(1);
  }

  /**
   * See {@link RuleListener#ruleFailed}
   */
  public void ruleFailed(RuleException rse) {
    onFailure();
  }

  /**
   * See {@link RuleListener#ruleSucceeded}
   */
  public void ruleSucceeded(String ruleName, ListElem parameters,
                            Element result) {
    onSuccess(1);
  }

  /**
   * See {@link SetDataListener#setDataFailed}
   */
  public void setDataFailed(SetDataException sde) {
    onFailure();
  }

  /**
   * See {@link SetDataListener#setDataSucceeded}
   */
  public void setDataSucceeded(Vector dataPath) {
    // Counts one success per element of the path, so a setData counted as one call but returning a
    // two-element path drives the count to -1 and success never fires.
    onSuccess(dataPath.size());
  }

  /**
   * See {@link SynchronizationListener#synchronizationFailed}
   */
  public void synchronizationFailed(VisualProxy vp) {
    onFailure();
  }

  /**
   * See {@link SynchronizationListener#synchronizationSucceeded}
   */
  public void synchronizationSucceeded(VisualProxy vp) {
    onSuccess(1);
  }

  /**
   * Called to indicate a failure in the synchronization.  This
   * will turn on the _failed flag, notify the listener with a
   * failure, send a failure message if necessary, and enable
   * the component again if necessary.
   */
  private void onFailure() {
    // Only the first failure is reported. Later failures are ignored, but a later success that
    // reaches 0 still reports success.
    if (!_failed) {
      if (_failureMessage != null) {
        _proxy.eventOccurred(_proxy, _failureMessage, 5);
      }
      // Requires _proxy and _listener to be non-null; the constructors do not check them.
      _listener.synchronizationFailed(_proxy);
      _failed = true;
      // When disable is on, the component is enabled again so the user can retry.
      if (_disable) {
        ((JComponent)_proxy).setEnabled(true);
      }
    }
  }

  /**
   * Called to indicate success by the caller.  This method will
   * decrement the number of outstanding calls and if that brings
   * the number to 0, perform the success actions.
   * @param successes The number of successful calls to decrement
   *    by
   */
  private void onSuccess(int successes) {
    // The test is for exactly 0, so going past zero never fires success. Success also fires after
    // an earlier failure, because _failed is not checked here.
    // Calls are counted on the thread that makes them and paid off on the conduit's own thread: one
    // lock keeps either change from being lost. The listeners are called outside it.
    int left;
    synchronized (this) {
      left = _outstandingCalls = _outstandingCalls - successes;
    }
    if (left == 0) {
      if (_successMessage != null) {
        _proxy.eventOccurred(_proxy, _successMessage, 7);
      }
      // _listener must be non-null.
      _listener.synchronizationSucceeded(_proxy);
      if (_disable) {
        ((JComponent)_proxy).setEnabled(true);
      }
    }
  }

  /**
   * Construct the object and perform start actions.  This assumes that the
   * listener has 1 call outstanding when constructed and waits until
   * finalCall() is executed before performing success actions.
   * @param proxy The proxy triggering the sync
   * @param listener The listener to notify
   * @param startMessage The message should be sent to the parent at
   *    the beginning.
   * @param successMessage The message to send to the parent when the
   *    constituent calls succeed.
   * @param failureMessage The message to send to the parent when the
   *    constituent calls fail.
   */
  public SynchronizationMonitor(VisualProxy proxy,
                                SynchronizationListener listener,
                                String startMessage,
                                String successMessage,
                                String failureMessage) {
    this(proxy, listener, startMessage,
         successMessage, failureMessage, true);
  }

  /**
   * Construct the object and perform start actions.  This assumes that the
   * listener has 1 call outstanding when constructed and waits until
   * finalCall() is executed before performing success actions.
   * @param proxy The proxy triggering the sync
   * @param listener The listener to notify
   * @param startMessage The message should be sent to the parent at
   *    the beginning.
   * @param successMessage The message to send to the parent when the
   *    constituent calls succeed.
   * @param failureMessage The message to send to the parent when the
   *    constituent calls fail.
   * @param disable should this object disable the component? 
   */
  public SynchronizationMonitor(VisualProxy proxy,
                                SynchronizationListener listener,
                                String startMessage,
                                String successMessage,
                                String failureMessage,
                                boolean disable) {
    // _proxy must also be a JComponent whenever disable is true, or the cast below throws
    // ClassCastException.
    _proxy = proxy;
    _listener = listener;
    _successMessage = successMessage;
    _failureMessage = failureMessage;
    _disable = disable;
    if (startMessage != null) {
      // Sent before the component is disabled and before any call is issued.
      _proxy.eventOccurred(_proxy, startMessage, 7);
    }
    if (_disable) {
      ((JComponent)_proxy).setEnabled(false);
    }
  }

  /**
   * Construct the object with some default parameters.
   * @param proxy The proxy triggering the sync
   * @param listener The listener to notify
   * @param disable should this object disable the component? 
   */
  public SynchronizationMonitor(VisualProxy proxy,
                                SynchronizationListener listener,
                                boolean disable) {
    this(proxy, listener, null, null, null, disable);
  }

  /**
   * Construct the object with some default parameters.
   * @param proxy The proxy triggering the sync
   * @param listener The listener to notify
   */
  public SynchronizationMonitor(VisualProxy proxy,
                                SynchronizationListener listener) {
    // Defaults disable to true, so the proxy must be a JComponent.
    this(proxy, listener, null, null, null);
  }
}
