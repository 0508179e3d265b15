/*
 * Wraps another OutputConduit: calls that take a listener are passed straight to it, and blocking
 * versions are added for getting, setting and removing data, for method and rule calls, and for
 * adding and removing observers. Each blocking call creates a one-shot handler. The handler passes
 * itself as the listener to this adapter's own listener overload, waits on a private lock until
 * its callbacks report completion, and then returns the collected result or throws the recorded
 * failure. Single names and arrays are copied into a Vector and routed to the Vector overload.
 * Visual proxies are built by reflection from a class name and initialized later by a posted
 * runnable; an MVLabel replaces any proxy that fails to build. Each proxy's preferred size is
 * cached by name after the first successful measurement.
 */
package com.dranotia.clientui;

import com.dranotia.util.SoftHashMap;

import core.Element;
import core.ListElem;

import java.awt.Dimension;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The <B>OutputConduitAdapter</B> class provides default handling
 * implementations for most of the OutputConduit interface methods.
 *
 */
public class OutputConduitAdapter extends JPanel implements OutputConduit {
  /**
   * Stores the OutputConduit to wrap.
   *
   */
  protected OutputConduit _conduit;

  /**
   * Preferred sizes already measured by getMaximumPreferredSize, keyed by proxy name; each adapter
   * instance keeps its own table.
   */
  SoftHashMap _maximumPreferredSizes = new SoftHashMap(20);

  /**
   * Interface classes used as fallback constructor parameter types in createVisualProxy. They are
   * loaded on first need and shared by all instances.
   */
  private static Class mapClass;
  private static Class listClass;

  /**
   * Wraps the one name in a Vector so that only the Vector overload talks to the wrapped conduit;
   * the other single-name and array overloads follow the same pattern.
   */
  public void addListener(String objName, DataListener listener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    addListener(temp, listener);
  }
  public void addListener(Vector objNames, DataListener listener) {
    _conduit.addListener(objNames, listener);
  }
  /**
   * Copies the names in array order; a null array throws NullPointerException at objNames.length.
   */
  public void addListener(String[] objNames, DataListener listener) {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    addListener(temp, listener);
  }
  public void addObserver(String objName, String eventName, EventListener eventListener, AddObserverListener jesListener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    addObserver(temp, eventName, eventListener, jesListener);
  }
  /**
   * Listener form: the outcome is reported through jesListener, not by return value or exception.
   */
  public void addObserver(Vector objNames, String eventName, EventListener eventListener, AddObserverListener jesListener) {
    _conduit.addObserver(objNames, eventName, eventListener, jesListener);
  }
  public void addObserver(final String objName, final String eventName, final EventListener eventListener) throws AddObserverException {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    addObserver(temp, eventName, eventListener);
  }
  /**
   * Blocking form: returns once the observer is added, or throws the AddObserverException that the
   * conduit reported.
   */
  public void addObserver(final Vector objNames, final String eventName, final EventListener eventListener) throws AddObserverException {
    AddObserverHandler handler = new AddObserverHandler();
    handler.execute(objNames, eventName, eventListener);
  }
  public void callMethod(final String objName, final String methodName, final ListElem params, MethodListener listener) {
    _conduit.callMethod(objName, methodName, params, listener);
  }
  public void callMethod(final String objName, final String methodName, MethodListener listener) {
    callMethod(objName, methodName, new ListElem(), listener);
  }
  /**
   * Blocking form built on the listener overload above; the handler supplies itself as the
   * MethodListener and waits for its callback.
   */
  public Element callMethod(final String objName, final String methodName, final ListElem params) throws MethodException {
    CallMethodHandler handler = new CallMethodHandler();
    return handler.getResult(objName, methodName, params);
  }
  public Element callMethod(String objName, String methodName) throws MethodException {
    return callMethod(objName, methodName, new ListElem());
  }
  public void callRule(String ruleName, ListElem params, RuleListener listener) {
    _conduit.callRule(ruleName, params, listener);
  }
  public void callRule(String ruleName, RuleListener listener) {
    callRule(ruleName, new ListElem(), listener);
  }
  /**
   * Blocking form built on the listener overload of callRule, in the same way as the blocking
   * callMethod.
   */
  public Element callRule(final String ruleName, final ListElem params) throws RuleException {
    CallRuleHandler handler = new CallRuleHandler();
    return handler.getResult(ruleName, params);
  }
  public Element callRule(String ruleName) throws RuleException {
    return callRule(ruleName, new ListElem());
  }
  public String getConduitName() {
    return _conduit.getConduitName();
  }
  public String getConduitHost() {
    return _conduit.getConduitHost();
  }
  public void getData(final String objName, DataListener listener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    getData(temp, listener);
  }
  public void getData(Vector objNames, DataListener listener) {
    _conduit.getData(objNames, listener);
  }
  public void getData(final String[] objNames, DataListener listener) {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    getData(temp, listener);
  }
  /**
   * Blocks until updates and failures together account for as many entries as names were
   * requested, then returns the merged records or throws a GetDataException that lists the
   * failures.
   */
  public Hashtable getData(Vector objNames) throws GetDataException {
    GetDataHandler handler = new GetDataHandler(this, objNames);
    return handler.getResult();
  }
  /**
   * Returns the record stored under objName in the merged table, or null when the table has no
   * entry for that name.
   */
  public Element getData(String objName) throws GetDataException {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    return (Element) getData(temp).get(objName);
  }
  public Hashtable getData(String[] objNames) throws GetDataException {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    return getData(temp);
  }
  /**
   * A cached size is returned directly. Otherwise a throwaway proxy is built against an anonymous
   * adapter that wraps this one, so its data calls still pass through this adapter to _conduit.
   * The proxy's preferred size is stored and returned.
   */
  public Dimension getMaximumPreferredSize(String proxyName) {
    try {
      if (_maximumPreferredSizes.containsKey(proxyName)) {
        return(Dimension)_maximumPreferredSizes.get(proxyName);
      }
    } catch (NullPointerException npe) {
    }
    try {
      // Measure with a conduit whose proxies are created but never initialized
      VisualProxy vp = createVisualProxy(new OutputConduitAdapter(this) {
        // Differs from the outer requestVisualProxy only in that it posts no initialize runnable;
        // it keeps the same error report and MVLabel fallback.
        public VisualProxy requestVisualProxy(String className) {
          VisualProxy result = null;
          try {
            result = super.createVisualProxy(this, className);
          } catch (InvocationTargetException ite) {
            System.err.println(
                "Error creating visual proxy: " +
                ite.getTargetException().getClass().getName() + "-" +
                ite.getTargetException().getMessage());
            ite.getTargetException().printStackTrace();
          } catch (Exception e) {
            System.err.println(
                "Error creating visual proxy: " +
                e.getClass().getName() + "-" +
                e.getMessage());
            e.printStackTrace();
          }
          if (result == null)
            return new MVLabel(className);
          else
            return result;
        }
        // Two-argument form with the same handling, passing extraData as the constructor's second
        // argument.
        public VisualProxy requestVisualProxy(String className, Object extraData) {
          VisualProxy result = null;
          try {
            result = super.createVisualProxy(this, className, extraData);
          } catch (InvocationTargetException ite) {
            System.err.println(
                "Error creating visual proxy: " +
                ite.getTargetException().getClass().getName() + "-" +
                ite.getTargetException().getMessage());
            ite.getTargetException().printStackTrace();
          } catch (Exception e) {
            System.err.println(
                "Error creating visual proxy: " +
                e.getClass().getName() + "-" +
                e.getMessage());
            e.printStackTrace();
          }
          if (result == null)
            return new MVLabel(className);
          else
            return result;
        }
      }, proxyName);
      // The proxy must also be a JComponent. If this cast or any earlier step throws, the outer
      // catch handles it.
      JComponent temp = (JComponent) vp;
      Dimension result = temp.getPreferredSize();
      _maximumPreferredSizes.put(proxyName, result);
      return result;
    } catch (Exception e) {
      // A failed measurement yields a 0 x 0 size and is not cached, so the next call for the same
      // name tries again.
      return new Dimension();
    }
  }
  /**
   * Posting is delegated to the wrapped conduit; requestVisualProxy uses it to run each proxy's
   * initialize call.
   */
  public void post(Runnable vpRunnable) {
    _conduit.post(vpRunnable);
  }
  public void post(int threadId, Runnable vpRunnable) {
    _conduit.post(threadId, vpRunnable);
  }
  public void post(int threadId, Runnable vpRunnable, boolean waitUntilDone) {
    _conduit.post(threadId, vpRunnable, waitUntilDone);
  }
  /**
   * Goes from a one-element array to a Vector before it reaches the blocking Vector overload.
   */
  public void removeData(String objName) throws RemoveDataException {
    String[] args = new String[1];
    args[0] = objName;
    removeData(args);
  }
  public void removeData(Vector objNames, RemoveDataListener listener) {
    _conduit.removeData(objNames, listener);
  }
  public void removeData(String[] objNames) throws RemoveDataException {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    removeData(temp);
  }
  /**
   * Blocks until successful removals and failures together add up to the number of names. If any
   * removal failed, it throws the handler itself, which holds the failed entries.
   */
  public void removeData(Vector objNames) throws RemoveDataException {
    RemoveDataHandler handler = new RemoveDataHandler(this, objNames);
    handler.execute();
  }
  public void removeData(String data, RemoveDataListener listener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(data);
    removeData(temp, listener);
  }
  public void removeData(String[] objNames, RemoveDataListener listener) {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    removeData(temp, listener);
  }
  public void removeListener(String objName, DataListener listener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    removeListener(temp, listener);
  }
  public void removeListener(Vector objNames, DataListener listener) {
    _conduit.removeListener(objNames, listener);
  }
  public void removeListener(String[] objNames, DataListener listener) {
    Vector temp = new Vector(objNames.length, 1);
    for (int i = 0; i < objNames.length; i++)
      temp.addElement(objNames[i]);
    removeListener(temp, listener);
  }
  public void removeObserver(String objName, String eventName, EventListener eventListener, RemoveObserverListener jesListener) {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    removeObserver(temp, eventName, eventListener, jesListener);
  }
  public void removeObserver(Vector objNames, String eventName, EventListener eventListener, RemoveObserverListener jesListener) {
    _conduit.removeObserver(objNames, eventName, eventListener, jesListener);
  }
  public void removeObserver(final String objName, final String eventName, final EventListener eventListener) throws RemoveObserverException {
    Vector temp = new Vector(1, 1);
    temp.addElement(objName);
    removeObserver(temp, eventName, eventListener);
  }
  public void removeObserver(final Vector objNames, final String eventName, final EventListener eventListener) throws RemoveObserverException {
    RemoveObserverHandler handler = new RemoveObserverHandler();
    handler.execute(objNames, eventName, eventListener);
  }
  /**
   * Builds the proxy at once but defers initialize() to a runnable posted to the conduit; the
   * proxy is returned without waiting for that runnable.
   */
  public VisualProxy requestVisualProxy(final String className) {
    VisualProxy result = null;
    try {
      final VisualProxy proxy = createVisualProxy(this, className);
      post(new Runnable() {
        public void run() {
          proxy.initialize();
        }
      });
      result = proxy;
    } catch (InvocationTargetException ite) {
      System.err.println(
          "Error creating visual proxy: " +
          ite.getTargetException().getClass().getName() + "-" +
          ite.getTargetException().getMessage());
      ite.getTargetException().printStackTrace();
    } catch (Exception e) {
      System.err.println(
          "Error creating visual proxy: " +
          e.getClass().getName() + "-" +
          e.getMessage());
      e.printStackTrace();
    }
    // Any creation failure falls back to an MVLabel built from the requested class name, so this
    // method does not return null.
    if (result == null)
      result = new MVLabel(className);
    return result;
  }
  /**
   * Same as the one-argument form, with extraData passed to the proxy constructor as its second
   * argument.
   */
  public VisualProxy requestVisualProxy(final String className, final Object extraData) {
    VisualProxy result = null;
    try {
      final VisualProxy proxy = createVisualProxy(this, className, extraData);
      post(new Runnable() {
        public void run() {
          proxy.initialize();
        }
      });
      result = proxy;
    } catch (InvocationTargetException ite) {
      System.err.println(
          "Error creating visual proxy: " +
          ite.getTargetException().getClass().getName() + "-" +
          ite.getTargetException().getMessage());
      ite.getTargetException().printStackTrace();
    } catch (Exception e) {
      System.err.println(
          "Error creating visual proxy: " +
          e.getClass().getName() + "-" +
          e.getMessage());
      e.printStackTrace();
    }
    if (result == null)
      result = new MVLabel(className);
    return result;
  }
  public void setData(Hashtable data, SetDataListener listener) {
    _conduit.setData(data, listener);
  }
  /**
   * Blocks until each key of data has been acknowledged or reported as failed. If any key failed,
   * it throws the handler, which carries the failures.
   */
  public void setData(Hashtable data) throws SetDataException {
    SetDataHandler handler = new SetDataHandler(this, data);
    handler.execute();
  }
  public int getFreeThread() {
    return _conduit.getFreeThread();
  }
  public void shutDown() {
    _conduit.shutDown();
  }

  final VisualProxy createVisualProxy(OutputConduit conduit, String className) throws Exception {
    // The class name is resolved relative to the com.dranotia package, for example
    // "clientui.MVLabel" becomes "com.dranotia.clientui.MVLabel"; the class needs a public
    // constructor taking an OutputConduit.
    Class clazz = Class.forName("com.dranotia." + className);
    Class[] paramTypes = new Class[1];
    paramTypes[0] = Class.forName("com.dranotia.clientui.OutputConduit");
    Constructor ctor = clazz.getConstructor(paramTypes);
    Object[] params = new Object[1];
    params[0] = conduit;
    Object result = ctor.newInstance(params);
    return (VisualProxy) result;
  }

  /**
   * extraData must be non-null because its runtime class selects the constructor. The lookup is
   * exact: a Hashtable argument first looks for an (OutputConduit, Hashtable) constructor, and
   * only when that is missing does the fallback try (OutputConduit, Map).
   */
  final VisualProxy createVisualProxy(OutputConduit conduit, String className, Object extraData) throws Exception {
    Class clazz = Class.forName("com.dranotia." + className);
    Class[] paramTypes = new Class[2];
    paramTypes[0] = Class.forName("com.dranotia.clientui.OutputConduit");
    paramTypes[1] = extraData.getClass();
    Constructor ctor = null;
    try {
      ctor = clazz.getConstructor(paramTypes);
    } catch (NoSuchMethodException nsme) {
      // Fall back to a constructor declared with the Map or List interface
      Class extraDataClass = null;
      try {
        // Map is tested before List, so an object that implements both is matched against a Map
        // constructor.
        if (extraData instanceof Map) {
          if (mapClass != null) {
            extraDataClass = mapClass;
          } else {
            // The chained assignment stores the loaded class in the static field, so later calls
            // skip the lookup.
            extraDataClass = mapClass = loadClass("java.util.Map");
          }
        } else if (extraData instanceof List) {
          if (listClass != null) {
            extraDataClass = listClass;
          } else {
            extraDataClass = listClass = loadClass("java.util.List");
          }
        }
        paramTypes[1] = extraDataClass;
        ctor = clazz.getConstructor(paramTypes);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
    }
    Object[] params = new Object[2];
    params[0] = conduit;
    params[1] = extraData;
    Object result = ctor.newInstance(params);
    return (VisualProxy) result;
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
   * can use this method inside plain assignments without a try block.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Turns the listener form of addObserver into a blocking call. Use one instance per call,
   * because flags left from an earlier call would end the wait of a later one at once.
   */
  class AddObserverHandler implements AddObserverListener {
	    Object _sync = new Object();
	    AddObserverException _exception;
	    boolean _observerAdded = false;
	    /**
	     * Records the failure before taking the lock; execute throws it after it wakes.
	     */
	    public void addObserverFailed(AddObserverException e) {
	      _exception = e;
	      _observerAdded = false;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    public void addObserverSucceeded(Vector objNames, String eventName, EventListener listener) {
	      _exception = null;
	      _observerAdded = true;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    /**
	     * The lock is held across the conduit call. A callback on another thread blocks at its
	     * synchronized block until wait releases the monitor, so its notify cannot come before the
	     * wait. A callback on the same thread re-enters the lock and sets the flags before they
	     * are checked, so no wait happens.
	     */
	    protected void execute(Vector objNames, String eventName, EventListener listener) throws AddObserverException {
	      synchronized (_sync) {
	        addObserver(objNames, eventName, listener, this);
	        if (!_observerAdded && _exception == null) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      if (_exception != null)
	        throw _exception;
	    }
	  }

  /**
   * Turns the listener form of callMethod into a blocking call; the result or failure of a single
   * call is kept in its fields.
   */
  class CallMethodHandler implements MethodListener {
	    Object _sync = new Object();
	    Element _result;
	    MethodException _exception;
	    public void methodFailed(MethodException mme) {
	      _result = null;
	      _exception = mme;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    public void methodSucceeded(String objName, String methodName, ListElem params, Element result) {
	      _result = result;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    /**
	     * Waits in the same way as AddObserverHandler.execute. A success with a null result that
	     * arrives from another thread still ends the wait, because the callback notifies.
	     */
	    protected Element getResult(String objName, String methodName, ListElem params) throws MethodException {
	      synchronized (_sync) {
	        callMethod(objName, methodName, params, this);
	        if (_result == null && _exception == null) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      // A successful call, even with a null result, returns its result; only a recorded
	      // failure is thrown.
	      if (_exception == null)
	        return _result;
	      throw _exception;
	    }
	  }

  /**
   * Rule counterpart of CallMethodHandler, with the same waiting and result rules.
   */
  class CallRuleHandler implements RuleListener {
	    Object _sync = new Object();
	    Element _result;
	    RuleException _exception;
	    public void ruleFailed(RuleException re) {
	      _result = null;
	      _exception = re;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    public void ruleSucceeded(String ruleName, ListElem params, Element result) {
	      _result = result;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    protected Element getResult(String ruleName, ListElem params) throws RuleException {
	      synchronized (_sync) {
	        callRule(ruleName, params, this);
	        if (_result == null && _exception == null) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException e) {
	          }
	        }
	      }
	      // Same rule as method calls: only a recorded failure is thrown, otherwise the result is
	      // returned.
	      if (_exception == null)
	        return _result;
	      throw _exception;
	    }
	  }

  /**
   * Static, so it reaches the adapter through _adapter. It extends GetDataException so that on
   * failure it can throw itself, with the failed entries already collected in its inherited
   * _params table.
   */
  static class GetDataHandler extends GetDataException implements DataListener {
	    Object _sync;
	    /**
	     * Entries still awaiting an answer. It starts at the number of names requested and drops
	     * by the size of each update or failure table. Example: with 3 names, an update with 2
	     * records leaves 1, and a failure for 1 name leaves 0 and wakes getResult.
	     */
	    int _outstanding;
	    Vector _getParams;
	    Hashtable _result;
	    boolean _complete;
	    private final OutputConduitAdapter _adapter;
	    /**
	     * Copies the failed entries into this handler's own table instead of keeping e.
	     */
	    public void dataRequestFailed(GetDataException e) {
	      Hashtable newData = e.getParams();
	      Iterator iter = newData.keySet().iterator();
	      while (iter.hasNext()) {
	        Object key = iter.next();
	        _params.put(key, newData.get(key));
	      }
	      _outstanding -= newData.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    /**
	     * Adds each delivered record to the result under its own key.
	     */
	    public void dataUpdate(Hashtable records) {
	      Iterator iter = records.keySet().iterator();
	      while (iter.hasNext()) {
	        Object key = iter.next();
	        _result.put(key, records.get(key));
	      }
	      _outstanding -= records.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    /**
	     * Returns the records only when no failure was collected; otherwise it throws this
	     * handler, whose params hold the failures.
	     */
	    protected Hashtable getResult() throws GetDataException {
	      synchronized (_sync) {
	        _adapter.getData(_getParams, this);
	        if (!_complete) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      if (_params.size() == 0)
	        return _result;
	      throw this;
	    }
	    /**
	     * Initial capacities come from the number of names; the params table starts empty and
	     * fills only on failure.
	     */
	    protected GetDataHandler(OutputConduitAdapter oca, Vector objNames) {
	      super(new Hashtable(objNames.size()));
	      _adapter = oca;
	      _sync = new Object();
	      _complete = false;
	      _getParams = objNames;
	      _result = new Hashtable(_getParams.size() + 1);
	      _outstanding = _getParams.size();
	    }
	  }

  /**
   * Built like GetDataHandler but with no result table: a success only lowers the count by the
   * number of names it reports.
   */
  static class RemoveDataHandler extends RemoveDataException implements RemoveDataListener {
	    Object _sync;
	    int _outstanding;
	    boolean _complete;
	    Vector _removeParams;
	    private final OutputConduitAdapter _adapter;
	    public void removeDataFailed(RemoveDataException e) {
	      Hashtable newData = e.getParams();
	      Iterator iter = newData.keySet().iterator();
	      while (iter.hasNext()) {
	        Object key = iter.next();
	        _params.put(key, newData.get(key));
	      }
	      _outstanding -= newData.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    public void removeDataSucceeded(Vector objNames) {
	      _outstanding -= objNames.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    /**
	     * Throws itself only if at least one removal failed; otherwise it returns normally.
	     */
	    protected void execute() throws RemoveDataException {
	      synchronized (_sync) {
	        _adapter.removeData(_removeParams, this);
	        if (!_complete) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      if (_params.size() > 0)
	        throw this;
	    }
	    protected RemoveDataHandler(OutputConduitAdapter oca, Vector objNames) {
	      super(new Hashtable(objNames.size()));
	      _adapter = oca;
	      _sync = new Object();
	      _complete = false;
	      _removeParams = objNames;
	      _outstanding = _removeParams.size();
	    }
	  }

  /**
   * Counterpart of AddObserverHandler for removeObserver, with the same one-per-call use and the
   * same locking.
   */
  class RemoveObserverHandler implements RemoveObserverListener {
	    Object _sync = new Object();
	    RemoveObserverException _exception;
	    boolean _observerRemoved = false;
	    public void removeObserverFailed(RemoveObserverException e) {
	      _exception = e;
	      _observerRemoved = false;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    public void removeObserverSucceeded(Vector objNames, String eventName, EventListener listener) {
	      _exception = null;
	      _observerRemoved = true;
	      synchronized (_sync) {
	        _sync.notifyAll();
	      }
	    }
	    protected void execute(Vector objNames, String eventName, EventListener listener) throws RemoveObserverException {
	      synchronized (_sync) {
	        removeObserver(objNames, eventName, listener, this);
	        if (!_observerRemoved && _exception == null) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      if (_exception != null)
	        throw _exception;
	    }
	  }

  /**
   * Stores the conduit that the listener overloads and the pass-through methods delegate to.
   */
  public OutputConduitAdapter(OutputConduit conduit) {
    super();
    _conduit = conduit;
  }

  /**
   * Turns the listener form of setData into a blocking call. It counts one pending answer per key
   * in the settings table, and each success lowers the count by the number of names it reports.
   */
  static class SetDataHandler extends SetDataException implements SetDataListener {
	    Object _sync;
	    int _outstanding;
	    Hashtable _settings;
	    boolean _complete;
	    private final OutputConduitAdapter _adapter;
	    public void setDataFailed(SetDataException e) {
	      Hashtable newData = e.getParams();
	      Iterator iter = newData.keySet().iterator();
	      while (iter.hasNext()) {
	        Object key = iter.next();
	        _params.put(key, newData.get(key));
	      }
	      _outstanding -= newData.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    public void setDataSucceeded(Vector objNames) {
	      _outstanding -= objNames.size();
	      if (_outstanding == 0) {
	        _complete = true;
	        synchronized (_sync) {
	          _sync.notifyAll();
	        }
	      }
	    }
	    /**
	     * Issues the call while holding the lock, as the other handlers do, and throws itself only
	     * when some setting failed.
	     */
	    protected void execute() throws SetDataException {
	      synchronized (_sync) {
	        _adapter.setData(_settings, this);
	        if (!_complete) {
	          try {
	            _sync.wait();
	          } catch (InterruptedException ie) {
	          }
	        }
	      }
	      if (_params.size() > 0)
	        throw this;
	    }
	    protected SetDataHandler(OutputConduitAdapter oca, Hashtable settings) {
	      super(new Hashtable(settings.size()));
	      _adapter = oca;
	      _sync = new Object();
	      _complete = false;
	      _outstanding = settings.size();
	      _settings = settings;
	    }
	  }
}
