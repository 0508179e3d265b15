/*
 * Client-side link to a core server session that queues data, method, rule and observer requests
 * and reports each outcome to listeners. Each public request method hands an onX Runnable to
 * _thread, and each onX branches on _status: it fails at once when disconnected, parks itself in
 * _pendingCalls while a connection is pending, or calls _coreSession with retries when connected.
 * Success and failure callbacks, and server events arriving through ConduitCoreObserver, are
 * handed to _mainThread. When retries run out, promptForReconnect disconnects and shows
 * ServerDownDialog; its Retry path (ReconnectTask) replays the parked calls, while dismissing it
 * fails them. Optional file logging and console tracing record every attempt under a transaction
 * number.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.Cache;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InternalThread;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import purple.CoreObserver;
import purple.CoreObserverImpl;
import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * Extends Cache, whose _dataListeners map, NSE_EXCEPTION and setData are used by shutDown,
 * onGetData and superSetData.
 */
public class Conduit extends Cache implements ServerConduit {
  // States of behavior
  static final int STATUS_DISCONNECTED = 0;
  static final int STATUS_CONNECTIONPENDING = 1;
  static final int STATUS_CONNECTED = 2;

  // Exception used to report that a call could not be made because the
  // conduit is currently disconnected
  static final ConnectException CONNECT_EXCEPTION = new ConnectException("Disconnected");

  /**
   * Maps "objName.event" to a Vector of EventListeners. A key is put after the server accepts an
   * AddObservers call and removed after it accepts RemoveObservers, so its presence decides
   * whether an add or remove must go to the server.
   */
  protected Hashtable _eventListeners = new Hashtable(50);

  /**
   * Either a bare host or "host:port"; connect() and the name getters split it at the first colon.
   */
  String _hostname;
  /**
   * Set when a SetCurrentUser rule call succeeds and sent again by ReconnectTask on a new session;
   * stays null until then.
   */
  String _currentUser;

  /**
   * Starts as pending. connect() sets connected, and disconnect() returns it to pending so new
   * requests wait in _pendingCalls. ServerDownDialog.dispose() sets disconnected, after which
   * requests fail at once with CONNECT_EXCEPTION.
   */
  int _status = STATUS_CONNECTIONPENDING;

  // Internal threads used to communicate with the server and to serialize
  // any calls made
  InternalThread _thread = new InternalThread("Conduit", 10);
  /**
   * Listener callbacks and server events are delivered through this thread, while _thread runs the
   * requests that talk to the server.
   */
  InternalThread _mainThread = new InternalThread("MainConduit");

  // Listeners on this conduit
  Vector _conduitListeners = new Vector();

  /**
   * Replaced by each connect(); every request handled in the connected state calls through it.
   */
  CoreSession _coreSession;
  /**
   * Server-side callback object created by connect(); it is passed to AddObservers and
   * RemoveObservers and re-registered by ReconnectTask.
   */
  CoreObserver _observer;

  // Used for logging and tracing communications with the server
  boolean _logging;
  /**
   * Tracing prints the same messages as logging, but to standard output; either can be on without
   * the other.
   */
  boolean _tracing;
  /**
   * Passed to the core service factory; it is null when a constructor without a conduit type is
   * used.
   */
  String _conduitType;
  /**
   * Log file stream, created only when logging is requested and the file opens; logMessage
   * synchronizes on it.
   */
  DataOutputStream _out;
  /**
   * Incremented once per attempt, not once per request, so a request tried three times uses three
   * numbers. It only labels log and trace lines.
   */
  int _transaction = 1;

  // Operations waiting for a connection before they can continue
  Stack _pendingCalls = new Stack();

  // Static flag used to report that an out of memory error has occurred
  static boolean _outOfMemory = false;

  // Settings for retrying calls which throw RemoteExceptions
  int _retries;
  /**
   * Milliseconds slept after a failed attempt in the observer add and remove paths; _retries is
   * the number of extra attempts allowed after the first.
   */
  int _waitPeriod;

  /**
   * add a ConduitListener to the list of ConduitListeners for this Conduit
   *
   * @param listener a ConduitListener instance
   */
  public void addListener(final ConduitListener listener) {
    // The listener vector is changed on _mainThread and read by ServerDownDialog.dispose() to
    // announce a disconnect.
    _mainThread.makeCall(new Runnable() {
      public void run() {
        _conduitListeners.addElement(listener);
      }
    });
  }

  /**
   * register to receive events from an array of object names. (implemented from ServerConduit)
   */
  public void addObserver(final Vector objNames, final String event, final EventListener listener,
      final AddObserverListener addObserverListener) {
    // Each request method wraps its onX handler in a Runnable for _thread and returns at once; the
    // outcome comes back through the supplied listener.
    _thread.pushCall(new Runnable() {
      public void run() {
        onAddObserver(objNames, event, listener, addObserverListener);
      }
    });
  }

  /**
   * call a method on the core
   *
   * @param objName the object to call
   * @param method the method to call
   * @param params the parameters to pass to the method
   * @param listener the listener for success/fail of this call
   */
  public void callMethod(final String objName, final String method, final ListElem params,
      final MethodListener listener) {
    _thread.pushCall(new Runnable() {
      public void run() {
        onCallMethod(objName, method, params, listener);
      }
    });
  }

  /**
   * call a rule on the core
   *
   * @param rule the rule to call
   * @param params the parameter to pass to the rule
   * @param listener the listener for success/fail of this call
   */
  public void callRule(final String rule, final ListElem params, final RuleListener listener) {
    _thread.pushCall(new Runnable() {
      public void run() {
        onCallRule(rule, params, listener);
      }
    });
  }

  /**
   * get the hostname associated with this conduit. The default port 9188 is left out of the name.
   */
  public String getConduitName() {
    // Drops the port only when it is the default: "srv:9188" gives "srv", "srv:8080" stays
    // "srv:8080", and "srv" stays "srv".
    return _hostname.substring(0, _hostname.indexOf(":") != -1 ? _hostname.substring(
        _hostname.indexOf(":")).equals(":9188") ? _hostname.indexOf(":") : _hostname.length()
        : _hostname.length());
  }

  /** get the host associated with this conduit, without any port. */
  public String getConduitHost() {
    // Cuts at the first colon, so "srv:8080" gives "srv"; a name without a colon is returned
    // whole.
    return _hostname.substring(0, _hostname.indexOf(":") != -1 ? _hostname.indexOf(":") : _hostname
        .length());
  }

  /**
   * get a set of data from the core. (implemented from ServerConduit)
   */
  public void getData(final Vector params, final DataListener listener) {
    _thread.pushCall(new Runnable() {
      public void run() {
        onGetData(params, listener);
      }
    });
  }

  /** removing data registrations is not supported; does nothing */
  public void removeData(Vector vector, RemoveDataListener listener) {}

  /**
   * remove the listener for events from a set of object names. (implemented from ServerConduit)
   */
  public void removeObserver(final Vector objNames, final String event,
      final EventListener listener, final RemoveObserverListener removeObserverListener) {
    _thread.pushCall(new Runnable() {
      public void run() {
        onRemoveObserver(objNames, event, listener, removeObserverListener);
      }
    });
  }

  /**
   * set the data at the core. (implemented from ServerConduit)
   */
  public void setData(final Hashtable params, final SetDataListener listener) {
    _thread.pushCall(new Runnable() {
      public void run() {
        onSetData(params, listener);
      }
    });
  }

  /**
   * Drains and stops the request thread before the callback thread, so callbacks queued by the
   * last requests still run. It then dumps any listeners still registered, shuts the cache down,
   * releases the session and closes the log.
   */
  public void shutDown() {
    _thread.waitForPendingCalls();
    _thread.shutDown();

    _mainThread.waitForPendingCalls();
    _mainThread.shutDown();

    if (_logging || _tracing) {
      if (_logging) {
        logMessage("Residual Listeners:");
      }
      if (_tracing) {
        System.out.println("Residual Listeners:");
      }

      // _dataListeners comes from Cache and maps each attribute name to a LinkedList of
      // DataListeners.
      Iterator iterator = _dataListeners.keySet().iterator();
      while (iterator.hasNext()) {
        String attribute = (String) iterator.next();
        if (_logging) {
          logMessage("  " + attribute + ":");
        }
        if (_tracing) {
          System.out.println("  " + attribute + ":");
        }

        Iterator iterator2 = ((LinkedList) _dataListeners.get(attribute)).iterator();
        while (iterator2.hasNext()) {
          DataListener listener = (DataListener) iterator2.next();
          if (_logging) {
            logMessage("    " + listener.getClass().getName());
          }
          if (_tracing) {
            System.out.println("    " + listener.getClass().getName());
          }
        }
      }

      if (_logging) {
        logMessage("Residual Observers:");
      }
      if (_tracing) {
        System.out.println("Residual Observers:");
      }

      Enumeration enumeration = _eventListeners.keys();
      while (enumeration.hasMoreElements()) {
        String objName = (String) enumeration.nextElement();
        if (_logging) {
          logMessage("  " + objName + ":");
        }
        if (_tracing) {
          System.out.println("  " + objName + ":");
        }

        Enumeration enumeration2 = ((Vector) _eventListeners.get(objName)).elements();
        while (enumeration2.hasMoreElements()) {
          EventListener listener = (EventListener) enumeration2.nextElement();
          if (_logging) {
            logMessage("    " + listener.getClass().getName());
          }
          if (_tracing) {
            System.out.println("    " + listener.getClass().getName());
          }
        }
      }
    }

    // The cache shuts down first; disconnect() then releases the server session only if the status
    // is still connected.
    super.shutDown();

    disconnect();

    // _out exists only when logging is on; a close error turns logging off and is printed to
    // stderr.
    if (_logging) {
      try {
        _out.flush();
        _out.close();
      } catch (IOException exception) {
        _logging = false;
        System.err.println("Error closing log file: " + exception.getMessage());
      }
    }
  }

  /**
   * Renders an element tree for logs. Each element shows its simple class name; a list then shows
   * each child as "index - ..." and a map shows "name - ...", indented two more spaces per level.
   * For example, a list holding elements a and b gives "ListElem: ", a newline, "  0 - ...a", a
   * newline, "  1 - ...b". Leaf elements show stringValue().
   */
  protected String getDisplay(String whitesp, Element elem) {
    String className = elem.getClass().getName();
    String message = className.substring(className.lastIndexOf(".") + 1, className.length()) + ": ";
    if (elem instanceof ListElem) {
      message += "\n";
      int index = 0;
      // A newline is added only between children, so the result never ends with one.
      for (ElementIterator iter = elem.iterator(); iter.hasNext(); index++) {
        message += whitesp + "  " + index + " - "
            + getDisplay(whitesp + "  ", iter.next()) + (iter.hasNext() ? "\n" : "");
      }
    } else if (elem instanceof MapElem) {
      message += "\n";
      for (Enumeration children = elem.getChildNames(); children.hasMoreElements();) {
        String childName = (String) children.nextElement();
        message += whitesp + "  " + childName + " - "
            + getDisplay(whitesp + "  ", elem.getChild(childName))
            + (children.hasMoreElements() ? "\n" : "");
      }
    } else {
      message += elem.stringValue();
    }
    return message;
  }

  /**
   * Writes one line and flushes it at once. Any IOException turns _logging off instead of
   * propagating, so later messages go only to tracing, if that is on.
   */
  protected void logMessage(String message) {
    synchronized (_out) {
      try {
        _out.writeBytes(message + "\n");
        _out.flush();
      } catch (IOException exception) {
        _logging = false;
        System.err.println("Error writing to log file: " + exception.getMessage());
      }
    }
  }

  /**
   * Registers listener for event on each object. Only objects with no existing "obj.event" key are
   * sent to the server; the others just get the listener added locally. A call made while pending
   * is queued in _pendingCalls like the other requests.
   */
  protected void onAddObserver(final Vector objNames, final String event,
      final EventListener listener, final AddObserverListener addObserverListener) {
    // When disconnected, the whole request fails. When pending, this call is parked for later
    // replay. When connected, the names are split into those needing a server registration and
    // those already registered.
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging || _tracing) {
        String message = "Adding Observer FAILED because " + getConduitName()
            + " disconnected\n  Objects:\n";
        for (Enumeration enumeration = objNames.elements(); enumeration.hasMoreElements();) {
          message += "    " + (String) enumeration.nextElement() + "\n";
        }
        message += "  Event:    " + event + "\n" + "  Listener: "
            + listener.getClass().getName();
        if (_logging) {
          logMessage(message);
        }
        if (_tracing) {
          System.out.println(message);
        }
      }

      // Even the immediate failure is delivered through _mainThread, like every other callback.
      _mainThread.pushCall(new Runnable() {
        public void run() {
          addObserverListener.addObserverFailed(new AddObserverException(objNames, event, listener,
              CONNECT_EXCEPTION));
        }
      });
      break;
    case STATUS_CONNECTIONPENDING:
      // The parked Runnable re-enters this method later: on _thread after a reconnect, or as a
      // failure once the dialog is dismissed.
      _pendingCalls.push(new Runnable() {
        public void run() {
          onAddObserver(objNames, event, listener, addObserverListener);
        }
      });
      break;
    case STATUS_CONNECTED:
      final Vector newRegistrations = new Vector(objNames.size(), 1);
      final Vector alreadyRegistered = new Vector(objNames.size(), 1);

      // The lock is held across the server call and the retry sleeps. Hashtable's own methods lock
      // the same object, so concurrent adds, removes and even onEvent's lookup wait until this
      // finishes.
      synchronized (_eventListeners) {
        for (Enumeration enumeration = objNames.elements(); enumeration.hasMoreElements();) {
          String objName = (String) enumeration.nextElement();
          String value = objName + "." + event;
          // A missing key means no server registration exists for this object and event; an
          // existing key only needs the listener appended locally.
          if (!_eventListeners.containsKey(value)) {
            newRegistrations.addElement(objName);
          } else {
            alreadyRegistered.addElement(objName);
            ((Vector) _eventListeners.get(value)).addElement(listener);
          }
        }

        // Only the names not yet registered are sent, all in one AddObservers call.
        if (newRegistrations.size() > 0) {
          ListElem params = new ListElem();
          for (Enumeration enumeration = newRegistrations.elements(); enumeration.hasMoreElements();) {
            params.add(enumeration.nextElement());
          }

          // Allows _retries + 1 attempts. With _retries = 2, a call that keeps throwing errors
          // other than ObjectStoreException is tried three times, sleeping _waitPeriod after each
          // failure.
          boolean attempted = false;
          for (int i = 0; i < _retries + 1 && !attempted; i++) {
            int transaction = _transaction++;
            try {
              try {
                if (_logging || _tracing) {
                  String message = "Adding Observer (" + transaction + ")\n" + "  Objects:\n";
                  for (Enumeration enumeration2 = newRegistrations.elements(); enumeration2.hasMoreElements();) {
                    message += "    " + (String) enumeration2.nextElement() + "\n";
                  }
                  message += "  Event:    " + event + "\n" + "  Listener: "
                      + listener.getClass().getName();
                  if (_logging) {
                    logMessage(message);
                  }
                  if (_tracing) {
                    System.out.println(message);
                  }
                }

                // The arguments are the list of object names, the event name and this conduit's
                // observer.
                _coreSession.callRule("AddObservers", new ListElem().add(params).add(event).add(
                    _observer));
                attempted = true;

                // Listener vectors are created only after the server accepts the registration. A
                // failed call therefore leaves no key behind, and a later add goes to the server
                // again.
                Enumeration enumeration2 = newRegistrations.elements();
                while (enumeration2.hasMoreElements()) {
                  String objName = (String) enumeration2.nextElement();
                  Vector listeners = new Vector(5, 5);
                  listeners.add(listener);
                  _eventListeners.put(objName + "." + event, listeners);
                }

                // Success for the new names is reported separately from the already registered
                // names, so one request can produce two addObserverSucceeded calls.
                _mainThread.pushCall(new Runnable() {
                  public void run() {
                    addObserverListener.addObserverSucceeded(newRegistrations, event, listener);
                  }
                });

                if (_logging) {
                  logMessage("Add Observer Successful (" + transaction + ")");
                }
                if (_tracing) {
                  System.out.println("Add Observer Successful (" + transaction + ")");
                }
              } catch (RemoteException exception) {
                // Rethrowing the wrapped cause lets a server-side ObjectStoreException reach the
                // no-retry handler below; any other cause goes to the retry handler.
                throw exception.detail;
              }
            } catch (final ObjectStoreException exception) {
              // An ObjectStoreException is a definite answer from the server: it ends the loop and
              // is reported as a failure without retrying.
              if (_logging) {
                logMessage("Add Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage());
              }
              if (_tracing) {
                System.out.println("Add Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage());
              }
              attempted = true;

              _mainThread.pushCall(new Runnable() {
                public void run() {
                  addObserverListener.addObserverFailed(new AddObserverException(newRegistrations,
                      event, listener, exception));
                }
              });
            } catch (Throwable exception) {
              // Any other throwable, such as a transport failure, counts as a failed attempt, and
              // the loop tries again.
              if (_logging) {
                logMessage("Add Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
              }
              if (_tracing) {
                System.out.println("Add Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
              }

              // The static flag shows the out-of-memory message once across all conduits. If
              // showing the message fails, the flag is cleared so a later error can try again.
              boolean outOfMemError = exception instanceof OutOfMemoryError;
              if (outOfMemError) {
                try {
                  if (!_outOfMemory) {
                    _outOfMemory = true;
                    LabelResource labels = LabelResourceManager.getLabelResource("Label");
                    JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"),
                        labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
                  }
                } catch (Throwable t) {
                  _outOfMemory = false;
                }
              }

              try {
                // An interrupt just cuts the pause short; the next attempt still runs.
                Thread.sleep(_waitPeriod);
              } catch (InterruptedException ignored) {}
            }
          }

          // Every attempt failed without an answer from the server. Only the new names are queued
          // for replay after reconnecting; the already registered names are still reported as
          // successful below.
          if (!attempted) {
            promptForReconnect(new Runnable() {
              public void run() {
                onAddObserver(newRegistrations, event, listener, addObserverListener);
              }
            });
          }
        }

        if (alreadyRegistered.size() > 0) {
          _mainThread.pushCall(new Runnable() {
            public void run() {
              addObserverListener.addObserverSucceeded(alreadyRegistered, event, listener);
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Follows the same three-state pattern as onAddObserver for a single method call, passing the
   * result element to methodSucceeded. Unlike the observer paths, a failed attempt is retried
   * immediately, with no sleep.
   */
  protected void onCallMethod(final String objName, final String method, final ListElem params,
      final MethodListener listener) {
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging) {
        logMessage("Method Call FAILED because " + getConduitName() + " disconnected\n"
            + "  Object:   " + objName + "\n" + "  Method:   " + method + "\n" + "  Params:\n"
            + "    " + getDisplay("    ", params) + "\n" + "  Listener: "
            + listener.getClass().getName());
      }
      if (_tracing) {
        System.out.println("Method Call FAILED because " + getConduitName() + " disconnected\n"
            + "  Object:   " + objName + "\n" + "  Method:   " + method + "\n" + "  Params:\n"
            + "    " + getDisplay("    ", params) + "\n" + "  Listener: "
            + listener.getClass().getName());
      }

      _mainThread.pushCall(new Runnable() {
        public void run() {
          listener.methodFailed(new MethodException(objName, method, params, CONNECT_EXCEPTION));
        }
      });
      break;
    case STATUS_CONNECTIONPENDING:
      _pendingCalls.push(new Runnable() {
        public void run() {
          onCallMethod(objName, method, params, listener);
        }
      });
      break;
    case STATUS_CONNECTED:
      boolean attempted = false;
      for (int i = 0; i < _retries + 1 && !attempted; i++) {
        int transaction = _transaction++;
        try {
          try {
            if (_logging) {
              logMessage("Calling Method (" + transaction + ")\n" + "  Object:   " + objName
                  + "\n" + "  Method:   " + method + "\n" + "  Params:\n" + "    "
                  + getDisplay("    ", params) + "\n" + "  Listener: "
                  + listener.getClass().getName());
            }
            if (_tracing) {
              System.out.println("Calling Method (" + transaction + ")\n" + "  Object:   "
                  + objName + "\n" + "  Method:   " + method + "\n" + "  Params:\n" + "    "
                  + getDisplay("    ", params) + "\n" + "  Listener: "
                  + listener.getClass().getName());
            }

            final Element result = _coreSession.callMethod(objName, method, params);
            if (_logging) {
              logMessage("Method Call Successful (" + transaction + ")\n" + "  Result:\n"
                  + "    " + getDisplay("    ", result));
            }
            if (_tracing) {
              System.out.println("Method Call Successful (" + transaction + ")\n" + "  Result:\n"
                  + "    " + getDisplay("    ", result));
            }
            // Set before the callback is queued so the loop stops after this attempt.
            attempted = true;

            _mainThread.pushCall(new Runnable() {
              public void run() {
                listener.methodSucceeded(objName, method, params, result);
              }
            });
          } catch (RemoteException exception) {
            throw exception.detail;
          }
        } catch (final ObjectStoreException exception) {
          if (_logging) {
            logMessage("Method Call FAILED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
          }
          if (_tracing) {
            System.out.println("Method Call FAILED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
          }
          attempted = true;

          _mainThread.pushCall(new Runnable() {
            public void run() {
              listener.methodFailed(new MethodException(objName, method, params, exception));
            }
          });
        } catch (Throwable exception) {
          if (_logging) {
            logMessage("Method Call to be RETRIED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage()
                + "\n" + "  Attempt:   " + (i + 1));
          }
          if (_tracing) {
            System.out.println("Method Call to be RETRIED (" + transaction + ")\n"
                + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
          }

          boolean outOfMemError = exception instanceof OutOfMemoryError;
          if (outOfMemError) {
            try {
              if (!_outOfMemory) {
                _outOfMemory = true;
                LabelResource labels = LabelResourceManager.getLabelResource("Label");
                JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"), labels
                    .getString("Error"), JOptionPane.ERROR_MESSAGE);
              }
            } catch (Throwable t) {
              _outOfMemory = false;
            }
          }
        }
      }

      // Queues this exact call for replay; if it is the first parked call, the server-down dialog
      // appears.
      if (!attempted) {
        promptForReconnect(new Runnable() {
          public void run() {
            onCallMethod(objName, method, params, listener);
          }
        });
      }
      break;
    }
  }

  /**
   * Follows the same pattern as onCallMethod, for server rules, with one extra side effect on
   * success.
   */
  protected void onCallRule(final String rule, final ListElem params, final RuleListener listener) {
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging) {
        logMessage("Rule Call FAILED because " + getConduitName() + " disconnected\n"
            + "  Rule:     " + rule + "\n" + "  Params:\n" + "    " + getDisplay("    ", params)
            + "\n" + "  Listener: " + listener.getClass().getName());
      }
      if (_tracing) {
        System.out.println("Rule Call FAILED because " + getConduitName() + " disconnected\n"
            + "  Rule:     " + rule + "\n" + "  Params:\n" + "    " + getDisplay("    ", params)
            + "\n" + "  Listener: " + listener.getClass().getName());
      }

      _mainThread.pushCall(new Runnable() {
        public void run() {
          listener.ruleFailed(new RuleException(rule, params, CONNECT_EXCEPTION));
        }
      });
      break;
    case STATUS_CONNECTIONPENDING:
      _pendingCalls.push(new Runnable() {
        public void run() {
          onCallRule(rule, params, listener);
        }
      });
      break;
    case STATUS_CONNECTED:
      boolean attempted = false;
      for (int i = 0; i < _retries + 1 && !attempted; i++) {
        int transaction = _transaction++;
        try {
          try {
            if (_logging) {
              logMessage("Calling Rule (" + transaction + ")\n" + "  Rule:     " + rule + "\n"
                  + "  Params:\n" + "    " + getDisplay("    ", params) + "\n" + "  Listener: "
                  + listener.getClass().getName());
            }
            if (_tracing) {
              System.out.println("Calling Rule (" + transaction + ")\n" + "  Rule:     " + rule
                  + "\n" + "  Params:\n" + "    " + getDisplay("    ", params) + "\n"
                  + "  Listener: " + listener.getClass().getName());
            }

            final Element result = _coreSession.callRule(rule, params);
            if (_logging) {
              logMessage("Rule Call Successful (" + transaction + ")\n" + "  Result:\n" + "    "
                  + getDisplay("    ", result));
            }
            if (_tracing) {
              System.out.println("Rule Call Successful (" + transaction + ")\n" + "  Result:\n"
                  + "    " + getDisplay("    ", result));
            }
            attempted = true;

            _mainThread.pushCall(new Runnable() {
              public void run() {
                listener.ruleSucceeded(rule, params, result);
              }
            });

            // A successful SetCurrentUser rule records its first parameter as the current user,
            // which ReconnectTask sends again on a new session. A failed one leaves _currentUser
            // unchanged.
            if (rule.equals("SetCurrentUser")) {
              _currentUser = ((Element) params).getChild(0).stringValue();
            }
          } catch (RemoteException exception) {
            throw exception.detail;
          }
        } catch (final ObjectStoreException exception) {
          if (_logging) {
            logMessage("Rule Call FAILED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
          }
          if (_tracing) {
            System.out.println("Rule Call FAILED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
          }
          attempted = true;

          _mainThread.pushCall(new Runnable() {
            public void run() {
              listener.ruleFailed(new RuleException(rule, params, exception));
            }
          });
        } catch (Throwable exception) {
          if (_logging) {
            logMessage("Rule Call to be RETRIED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage()
                + "\n" + "  Attempt:   " + (i + 1));
          }
          if (_tracing) {
            System.out.println("Rule Call to be RETRIED (" + transaction + ")\n"
                + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
          }

          boolean outOfMemError = exception instanceof OutOfMemoryError;
          if (outOfMemError) {
            try {
              if (!_outOfMemory) {
                _outOfMemory = true;
                LabelResource labels = LabelResourceManager.getLabelResource("Label");
                JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"), labels
                    .getString("Error"), JOptionPane.ERROR_MESSAGE);
              }
            } catch (Throwable t) {
              _outOfMemory = false;
            }
          }
        }
      }

      if (!attempted) {
        promptForReconnect(new Runnable() {
          public void run() {
            onCallRule(rule, params, listener);
          }
        });
      }
      break;
    }
  }

  /**
   * Delivers the event to listeners on _mainThread.
   */
  protected void onEvent(final String objName, final String event, final Element data) {
    _mainThread.makeCall(new Runnable() {
      public void run() {
        try {
          String key = objName + "." + event;
          Vector listeners;

          // The vector is cloned so a listener that adds or removes observers during delivery does
          // not disturb the loop. When no vector exists for the key, get returns null and the
          // NullPointerException from clone() is caught, so the event is dropped.
          listeners = (Vector) ((Vector) _eventListeners.get(key)).clone();

          for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements();) {
            EventListener listener = (EventListener) enumeration.nextElement();
            listener.event(objName, event, data);
          }
        } catch (NullPointerException exception) {}
      }
    });
  }

  /**
   * Fetches attribute values in one getAttributes call. Each requested name missing from the reply
   * is reported with NSE_EXCEPTION, and a server error marks every name as failed.
   */
  protected void onGetData(final Vector params, final DataListener listener) {
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging || _tracing) {
        String message = "GetAttributes FAILED because " + getConduitName()
            + " disconnected\n  Params:\n";

        for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
          message += "    " + (String) enumeration.nextElement() + "\n";
        }

        message += "  Listener: " + listener.getClass().getName();

        if (_logging) {
          logMessage(message);
        }
        if (_tracing) {
          System.out.println(message);
        }
      }

      // When disconnected, every requested attribute maps to CONNECT_EXCEPTION in a single
      // dataRequestFailed call.
      final Hashtable _failure = new Hashtable(params.size());

      for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
        Object param = enumeration.nextElement();
        _failure.put(param, CONNECT_EXCEPTION);
      }

      _mainThread.pushCall(new Runnable() {
        public void run() {
          listener.dataRequestFailed(new GetDataException(_failure));
        }
      });

      break;
    case STATUS_CONNECTIONPENDING:
      _pendingCalls.push(new Runnable() {
        public void run() {
          onGetData(params, listener);
        }
      });

      break;
    case STATUS_CONNECTED:
      // The result and failure tables are created outside the retry loop and filled by the attempt
      // that gets an answer.
      final Hashtable result = new Hashtable(params.size());
      final Hashtable failure = new Hashtable(params.size());

      final ListElem paramList = new ListElem();
      for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
        paramList.add(enumeration.nextElement());
      }

      boolean attempted = false;
      for (int i = 0; i < _retries + 1 && !attempted; i++) {
        int transaction = _transaction++;
        try {
          try {
            try {
              if (_logging || _tracing) {
                String message = "Calling GetAttributes (" + transaction + ")\n" + "  Params:\n";
                for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
                  message += "    " + (String) enumeration.nextElement() + "\n";
                }
                message += "  Listener: " + listener.getClass().getName();
                if (_logging) {
                  logMessage(message);
                }
                if (_tracing) {
                  System.out.println(message);
                }
              }

              // A name counts as retrieved only if the reply has a child with exactly that name.
              // For params a and b and a reply holding only a, result gets a and failure gets b.
              Element data = _coreSession.getAttributes(paramList);
              for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
                String attr = (String) enumeration.nextElement();
                if (data.hasChild(attr)) {
                  result.put(attr, data.getChild(attr));
                } else {
                  failure.put(attr, NSE_EXCEPTION);
                }
              }

              if (_logging || _tracing) {
                if (failure.size() > 0) {
                  String message = "";
                  for (Enumeration enumeration = failure.keys(); enumeration.hasMoreElements();) {
                    String attribute = (String) enumeration.nextElement();
                    Exception exception = (Exception) failure.get(attribute);
                    message += "\n    " + attribute + "\n" + "     Exception: "
                        + exception.getClass().getName() + "\n" + "     Message:   "
                        + exception.getMessage();
                  }

                  if (_logging) {
                    logMessage("GetAttributes FAILED (" + transaction + ")\n"
                        + "  Data Retrieved:\n" + "    " + getDisplay("    ", data)
                        + "  Data Not Retrieved:" + message);
                  }
                  if (_tracing) {
                    System.out.println("GetAttributes FAILED (" + transaction + ")\n"
                        + "  Data Retrieved:\n" + "    " + getDisplay("    ", data)
                        + "  Data Not Retrieved:" + message);
                  }
                } else {
                  if (_logging) {
                    logMessage("GetAttributes Successful (" + transaction + ")\n" + "  Result:\n"
                        + "    " + getDisplay("    ", data));
                  }
                  if (_tracing) {
                    System.out.println("GetAttributes Successful (" + transaction + ")\n"
                        + "  Result:\n" + "    " + getDisplay("    ", data));
                  }
                }
              }
            } catch (RemoteException exception) {
              throw exception.detail;
            }
          } catch (ObjectStoreException exception) {
            if (_logging) {
              logMessage("GetAttributes FAILED (" + transaction + ")\n" + "  Exception: "
                  + ((Object) exception).getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage());
            }
            if (_tracing) {
              System.out.println("GetAttributes FAILED (" + transaction + ")\n" + "  Exception: "
                  + ((Object) exception).getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage());
            }

            // A server error fails every requested name with the same exception.
            for (Enumeration enumeration = params.elements(); enumeration.hasMoreElements();) {
              failure.put(enumeration.nextElement(), exception);
            }
          }

          // Reached after either a reply or an ObjectStoreException, so both end the loop; only
          // other throwables cause a retry.
          attempted = true;
          _mainThread.pushCall(new Runnable() {
            public void run() {
              // One request can fire either callback or both: dataUpdate first with what arrived,
              // then dataRequestFailed with the rest.
              if (result.size() > 0) {
                listener.dataUpdate(result);
              }
              if (failure.size() > 0) {
                listener.dataRequestFailed(new GetDataException(failure));
              }
            }
          });
        } catch (Throwable exception) {
          if (_logging) {
            logMessage("GetAttributes to be RETRIED (" + transaction + ")\n" + "  Exception: "
                + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage()
                + "\n" + "  Attempt:   " + (i + 1));
          }
          if (_tracing) {
            System.out.println("GetAttributes to be RETRIED (" + transaction + ")\n"
                + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
          }


          boolean outOfMemError = exception instanceof OutOfMemoryError;

          if (outOfMemError) {
            try {
              if (!_outOfMemory) {
                _outOfMemory = true;
                LabelResource labels = LabelResourceManager.getLabelResource("Label");
                JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"), labels
                    .getString("Error"), JOptionPane.ERROR_MESSAGE);
              }
            } catch (Throwable t) {
              _outOfMemory = false;
            }
          }
        }
      }

      // The whole request, with every name, is replayed after reconnecting.
      if (!attempted) {
        promptForReconnect(new Runnable() {
          public void run() {
            onGetData(params, listener);
          }
        });
      }
      break;
    }
  }

  /**
   * Removes a listener from each object's event. The server registration is dropped only when this
   * listener is the last one on the key.
   */
  protected void onRemoveObserver(final Vector objNames, final String event,
      final EventListener listener, final RemoveObserverListener removeObserverListener) {
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging || _tracing) {
        String message = "Removing Observer FAILED because " + getConduitName()
            + " disconnected\n  Objects:\n";

        for (Enumeration enumeration = objNames.elements(); enumeration.hasMoreElements();) {
          message += "    " + (String) enumeration.nextElement() + "\n";
        }
        message += "  Event:    " + event + "\n" + "  Listener: " + listener.getClass().getName();

        if (_logging) {
          logMessage(message);
        }
        if (_tracing) {
          System.out.println(message);
        }
      }

      _mainThread.pushCall(new Runnable() {
        public void run() {
          removeObserverListener.removeObserverFailed(new RemoveObserverException(objNames, event,
              listener, CONNECT_EXCEPTION));
        }
      });
      break;
    case STATUS_CONNECTIONPENDING:
      _pendingCalls.push(new Runnable() {
        public void run() {
          onRemoveObserver(objNames, event, listener, removeObserverListener);
        }
      });
      break;
    case STATUS_CONNECTED:
      // unregister collects names whose last listener is leaving; stayRegistered collects names
      // reported as successful without any server call.
      final Vector unregister = new Vector(objNames.size(), 1);
      final Vector stayRegistered = new Vector(objNames.size(), 1);

      synchronized (_eventListeners) {
        // Each name falls into one of three cases. With no key, it is reported as successful and
        // nothing changes. With a vector holding only this listener, it goes to the server.
        // Otherwise the listener is removed locally and the name is reported as successful.
        for (Enumeration enumeration = objNames.elements(); enumeration.hasMoreElements();) {
          String objName = (String) enumeration.nextElement();
          String value = objName + "." + event;
          if (_eventListeners.containsKey(value)) {
            Vector listeners = (Vector) _eventListeners.get(value);
            // The listener stays in the vector until the server accepts the removal, so a failed
            // call keeps local delivery working.
            if ((listeners.size() == 1) && listeners.contains(listener)) {
              unregister.addElement(objName);
            } else {
              listeners.removeElement(listener);
              stayRegistered.addElement(objName);
            }
          } else {
            stayRegistered.addElement(objName);
          }
        }

        if (unregister.size() > 0) {
          ListElem params = new ListElem();
          for (Enumeration enumeration = unregister.elements(); enumeration.hasMoreElements();) {
            params.add(enumeration.nextElement());
          }

          // Uses the same retry loop as onAddObserver, including the _waitPeriod sleep after each
          // failed attempt.
          boolean attempted = false;
          for (int i = 0; i < _retries + 1 && !attempted; i++) {
            int transaction = _transaction++;
            try {
              try {
                if (_logging || _tracing) {
                  String message = "Removing Observer (" + transaction + ")\n" + "  Objects:\n";
                  for (Enumeration enumeration2 = unregister.elements(); enumeration2.hasMoreElements();) {
                    message += "    " + (String) enumeration2.nextElement() + "\n";
                  }
                  message += "  Event:    " + event + "\n" + "  Listener: "
                      + listener.getClass().getName();
                  if (_logging) {
                    logMessage(message);
                  }
                  if (_tracing) {
                    System.out.println(message);
                  }
                }

                // Mirrors AddObservers, passing the object names, the event and the observer.
                _coreSession.callRule("RemoveObservers", new ListElem().add(params).add(event).add(
                    _observer));
                attempted = true;

                // Whole keys are removed only after the server accepts, and the last listener goes
                // with them.
                for (Enumeration enumeration2 = unregister.elements(); enumeration2.hasMoreElements();) {
                  String objName = (String) enumeration2.nextElement();
                  _eventListeners.remove(objName + "." + event);
                }

                _mainThread.pushCall(new Runnable() {
                  public void run() {
                    removeObserverListener.removeObserverSucceeded(unregister, event, listener);
                  }
                });
                if (_logging) {
                  logMessage("Remove Observer Successful (" + transaction + ")");
                }
                if (_tracing) {
                  System.out.println("Remove Observer Successful (" + transaction + ")");
                }
              } catch (RemoteException exception) {
                throw exception.detail;
              }
            } catch (final ObjectStoreException exception) {
              if (_logging) {
                logMessage("Remove Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage());
              }
              if (_tracing) {
                System.out.println("Remove Observer FAILED (" + transaction + ")\n"
                    + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage());
              }
              attempted = true;

              _mainThread.pushCall(new Runnable() {
                public void run() {
                  removeObserverListener.removeObserverFailed(new RemoveObserverException(
                      unregister, event, listener, exception));
                }
              });
            } catch (Throwable exception) {
              if (_logging) {
                logMessage("Remove Observer FAILED (" + transaction + ")\n" + "  Exception: "
                    + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
              }
              if (_tracing) {
                System.out.println("Remove Observer FAILED (" + transaction + ")\n"
                    + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                    + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
              }

              boolean outOfMemError = exception instanceof OutOfMemoryError;
              if (outOfMemError) {
                try {
                  if (!_outOfMemory) {
                    _outOfMemory = true;

                    LabelResource labels = LabelResourceManager.getLabelResource("Label");
                    JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"),
                        labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
                  }
                } catch (Throwable t) {
                  _outOfMemory = false;
                }
              }

              try {
                Thread.sleep(_waitPeriod);
              } catch (InterruptedException ignored) {}
            }
          }

          // Only the names that needed the server are replayed after reconnecting; stayRegistered
          // is still reported below.
          if (!attempted) {
            promptForReconnect(new Runnable() {
              public void run() {
                onRemoveObserver(unregister, event, listener, removeObserverListener);
              }
            });
          }
        }

        if (stayRegistered.size() > 0) {
          _mainThread.pushCall(new Runnable() {
            public void run() {
              removeObserverListener.removeObserverSucceeded(stayRegistered, event, listener);
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Writes each "object.attribute" key with its own setAttribute call and retry loop. It then
   * reports successes and failures in one callback batch and copies the successful values into the
   * local cache.
   */
  protected void onSetData(final Hashtable params, final SetDataListener listener) {
    switch (_status) {
    case STATUS_DISCONNECTED:
      if (_logging || _tracing) {
        String message = "SetAttribute FAILED because " + getConduitName() + " disconnected\n";

        for (Enumeration enumeration = params.keys(); enumeration.hasMoreElements();) {
          message += "  Param:    " + (String) enumeration.nextElement() + "\n";
        }
        message += "  Listener: " + listener.getClass().getName();
        if (_logging) {
          logMessage(message);
        }
        if (_tracing) {
          System.out.println(message);
        }
      }

      _mainThread.pushCall(new Runnable() {
        public void run() {
          // When disconnected, the failure table is built on _mainThread, with each key mapped to
          // CONNECT_EXCEPTION.
          Hashtable failure = new Hashtable(params.size());

          for (Enumeration enumeration = params.keys(); enumeration.hasMoreElements();) {
            failure.put(enumeration.nextElement(), CONNECT_EXCEPTION);
          }
          listener.setDataFailed(new SetDataException(failure));
        }
      });
      break;
    case STATUS_CONNECTIONPENDING:
      _pendingCalls.push(new Runnable() {
        public void run() {
          onSetData(params, listener);
        }
      });

      break;
    case STATUS_CONNECTED:
      // success lists keys in the order they were written; failure maps each failed key to its
      // exception.
      final Vector success = new Vector(params.size(), 1);
      final Hashtable failure = new Hashtable(params.size());

      for (Enumeration enumeration = params.keys(); enumeration.hasMoreElements();) {
        String key = (String) enumeration.nextElement();
        Element value = (Element) params.get(key);
        // attempted is tracked per key, so each key gets its own _retries + 1 attempts and its own
        // transaction numbers.
        boolean attempted = false;

        for (int i = 0; i < _retries + 1 && !attempted; i++) {
          int transaction = _transaction++;
          try {
            try {
              if (_logging) {
                logMessage("Calling SetAttribute (" + transaction + ")\n" + "  Param:    " + key
                    + "\n" + "  Setting:\n" + "    " + getDisplay("    ", value) + "\n"
                    + "  Listener: " + listener.getClass().getName());
              }
              if (_tracing) {
                System.out.println("Calling SetAttribute (" + transaction + ")\n" + "  Param:    "
                    + key + "\n" + "  Setting:\n" + "    " + getDisplay("    ", value) + "\n"
                    + "  Listener: " + listener.getClass().getName());
              }

              // Splits the key at its last dot: "printer1.status.name" sets attribute "name" on
              // object "printer1.status".
              _coreSession.setAttribute(key.substring(0, key.lastIndexOf('.')), key.substring(key
                  .lastIndexOf('.') + 1), value);
              if (_logging) {
                logMessage("SetAttribute Successful (" + transaction + ")");
              }
              if (_tracing) {
                System.out.println("SetAttribute Successful (" + transaction + ")");
              }

              attempted = true;
              success.addElement(key);
            } catch (RemoteException exception) {
              throw exception.detail;
            }
          } catch (ObjectStoreException exception) {
            if (_logging) {
              logMessage("SetAttribute FAILED (" + transaction + ")\n" + "  Exception: "
                  + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
            }
            if (_tracing) {
              System.out.println("SetAttribute FAILED (" + transaction + ")\n" + "  Exception: "
                  + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
            }
            attempted = true;
            // An ObjectStoreException fails only this key; the remaining keys are still sent.
            failure.put(key, exception);
          } catch (Throwable exception) {
            if (_logging) {
              logMessage("SetAttribute to be RETRIED (" + transaction + ")\n" + "  Exception: "
                  + exception.getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
            }
            if (_tracing) {
              System.out.println("SetAttribute to be RETRIED (" + transaction + ")\n"
                  + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage() + "\n" + "  Attempt:   " + (i + 1));
            }

            boolean outOfMemError = exception instanceof OutOfMemoryError;
            if (outOfMemError) {
              try {
                if (!_outOfMemory) {
                  _outOfMemory = true;

                  LabelResource labels = LabelResourceManager.getLabelResource("Label");
                  JOptionPane.showMessageDialog(null, labels.getString("OutOfMemoryMessage"),
                      labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
              } catch (Throwable t) {
                _outOfMemory = false;
              }
            }
          }
        }

        if (!attempted) {
          // Retry this key and all remaining ones once the connection is back
          final Hashtable newParams = new Hashtable(params.size());

          newParams.put(key, params.get(key));
          // Continues the same enumeration, so newParams holds the stuck key plus every key not
          // yet tried. Keys that already succeeded or failed are reported now and are not
          // replayed.
          while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            newParams.put(key, params.get(key));
          }

          promptForReconnect(new Runnable() {
            public void run() {
              onSetData(newParams, listener);
            }
          });

          // Leaves the key loop, so nothing after the stuck key is attempted on this connection.
          break;
        }
      }

      // Nothing is reported when the first key got stuck, because the whole table is replayed.
      if ((success.size() > 0) || (failure.size() > 0)) {
        final Hashtable successParams;

        // When only some keys succeeded, the cache update gets a table of just those keys; when
        // all did, params itself is reused.
        if (success.size() != params.size()) {
          successParams = new Hashtable(success.size() + 1);
          for (Enumeration enumeration = params.keys(); enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            if (success.contains(key)) {
              successParams.put(key, params.get(key));
            }
          }
        } else {
          successParams = params;
        }

        _mainThread.pushCall(new Runnable() {
          public void run() {
            if (success.size() > 0) {
              listener.setDataSucceeded(success);
              // Listeners hear of the success before the local cache is updated with the written
              // values.
              superSetData(successParams);
            }

            if (failure.size() > 0) {
              listener.setDataFailed(new SetDataException(failure));
            }
          }
        });
      }
      break;
    }
  }

  /**
   * Pushes newly written values into the inherited cache, but only for keys that some data
   * listener is registered under.
   */
  protected void superSetData(Hashtable params) {
    Hashtable registrations = new Hashtable(params.size());

    for (Enumeration enumeration = params.keys(); enumeration.hasMoreElements();) {
      String key = (String) enumeration.nextElement();

      for (Iterator iterator = _dataListeners.keySet().iterator(); iterator.hasNext();) {
        String attr = (String) iterator.next();

        // Uses a prefix match: key "p.a" qualifies if any listened attribute starts with it, such
        // as "p.a" or "p.ab". The first match is enough.
        if (attr.startsWith(key)) {
          registrations.put(key, params.get(key));
          break;
        }
      }
    }

    if (registrations.size() > 0) {
      // A fresh SetDataAdapter serves as the listener for this cache write.
      super.setData(registrations, new SetDataAdapter());
    }
  }

  /**
   * Opens a new core session and observer and marks the conduit connected; the constructor and
   * ReconnectTask both call it.
   */
  final void connect() throws RemoteException, MalformedURLException, NotBoundException {
    try {
      // A host given as "srv:9000" asks the factory for port 9000; a bare host uses the factory
      // overload without a port.
      if (_hostname.indexOf(":") != -1) {
        String hostname = _hostname.substring(0, _hostname.indexOf(":") != -1
            ? _hostname.indexOf(":")
            : _hostname.length());
        _coreSession = CoreServiceFactory.getInstance().getCoreService(hostname,
            (new Integer(_hostname.substring(_hostname.indexOf(":") + 1))).intValue(), _conduitType)
            .requestSession("");
      } else {
        _coreSession = CoreServiceFactory.getInstance().getCoreService(_hostname, _conduitType)
            .requestSession("");
      }

      // The status changes only after both the session and the observer exist, so an exception
      // leaves it as it was.
      _observer = new ConduitCoreObserver(this);
      _status = STATUS_CONNECTED;
    } catch (RemoteException exception) {
      // Output error messages if logging or tracing
      if (_logging) {
        // For a RemoteException, the wrapped cause is logged, and the original exception is
        // rethrown unchanged.
        logMessage("Error connecting to server\n" + "  Exception: "
            + exception.detail.getClass().getName() + "\n" + "  Message:   "
            + exception.detail.getMessage());
      }
      if (_tracing) {
        System.out.println("Error connecting to server\n" + "  Exception: "
            + exception.detail.getClass().getName() + "\n" + "  Message:   "
            + exception.detail.getMessage());
      }

      // Pass the remote exception up for the caller to handle
      throw exception;
    } catch (Exception exception) {
      // Output error messages if logging or tracing
      if (_logging) {
        logMessage("Error connecting to server\n" + "  Exception: "
            + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
      }
      if (_tracing) {
        System.out.println("Error connecting to server\n" + "  Exception: "
            + exception.getClass().getName() + "\n" + "  Message:   " + exception.getMessage());
      }

      // Re-throw the exception
      if (exception instanceof NotBoundException) {
        throw (NotBoundException) exception;
      }
      throw (MalformedURLException) exception;
    }
  }

  /**
   * Releases the session only when connected. The status moves to pending first, so requests
   * arriving meanwhile park in _pendingCalls. A release failure is only logged.
   */
  private void disconnect() {
    if (_status == STATUS_CONNECTED) {
      _status = STATUS_CONNECTIONPENDING;
      try {
        _coreSession.releaseSession();
      } catch (RemoteException exception) {
        if (_logging) {
          logMessage("Error releasing core session: " + exception.getClass().getName() + "-"
              + exception.getMessage());
        }
        if (_tracing) {
          System.out.println("Error releasing core session: " + exception.getClass().getName() + "-"
              + exception.getMessage());
        }
      }
    }
  }

  /**
   * Parks the call. For the first parked call only, it also disconnects and schedules the
   * server-down dialog on the Swing event thread, so many failing requests raise a single dialog.
   */
  private void promptForReconnect(Runnable call) {
    boolean promptForReconnect = false;
    synchronized (_pendingCalls) {
      _pendingCalls.push(call);
      // A size of 1 means the stack was empty before this push; later failures just add to it
      // while the dialog is up.
      promptForReconnect = _pendingCalls.size() == 1;
    }

    if (promptForReconnect) {
      disconnect();
      SwingUtilities.invokeLater(new ShowServerDownDialog(this));
    }
  }

  /**
   * Constructor.
   * 
   * @param hostname The name of the machine with which this conduit should communicate
   * @param logging True if messages should be logged. False otherwise
   * @param tracing True if messages should be printed to the console. False otherwise.
   * @param append True if messages should be appended to an existing log file.
   * @exception RemoteException if connecting to the server fails
   */
  public Conduit(String hostname, boolean logging, boolean tracing, boolean append)
      throws RemoteException, MalformedURLException, NotBoundException {
    // Delegates with a null conduit type.
    this(hostname, logging, tracing, append, null);
  }

  /**
   * Constructor.
   * 
   * @param hostname The name of the machine with which this conduit should communicate
   * @param logging True if messages should be logged. False otherwise
   * @param tracing True if messages should be printed to the console. False otherwise.
   * @exception RemoteException if connecting to the server fails
   */
  public Conduit(String hostname, boolean logging, boolean tracing) throws RemoteException,
      MalformedURLException, NotBoundException {
    // Delegates with no appending and a null conduit type.
    this(hostname, logging, tracing, false);
  }

  /**
   * Constructor.
   * 
   * @param hostname The name of the machine with which this conduit should communicate
   * @param logging True if messages should be logged. False otherwise
   * @param tracing True if messages should be printed to the console. False otherwise.
   * @exception RemoteException if connecting to the server fails
   */
  public Conduit(String hostname, boolean logging, boolean tracing, String conduitType)
      throws RemoteException, MalformedURLException, NotBoundException {
    this(hostname, logging, tracing, false, conduitType);
  }

  /**
   * Constructor.
   * 
   * @param hostname The name of the machine with which this conduit should communicate
   * @param logging True if messages should be logged. False otherwise
   * @param tracing True if messages should be printed to the console. False otherwise.
   * @param append True if messages should be appended to an existing log file.
   * @exception RemoteException if connecting to the server fails
   */
  public Conduit(String hostname, boolean logging, boolean tracing, boolean append,
      String conduitType) throws RemoteException, MalformedURLException, NotBoundException {
    // The main constructor, where every other constructor ends up. It reads the retry settings,
    // opens the optional log, then connects, so a connection error propagates out of the
    // constructor.
    _hostname = hostname;
    _logging = logging;
    _tracing = tracing;
    _conduitType = conduitType;

    ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
    // Both settings come from the Core config resource and are parsed as int; a non-numeric value
    // makes Integer.parseInt throw NumberFormatException.
    _retries = Integer.parseInt(_core.getValue("Conduit.RemoteException.Retries"));
    _waitPeriod = Integer.parseInt(_core.getValue("Conduit.RemoteException.WaitPeriod"));

    if (_logging) {
      try {
        // The log lives in the user's home directory, and append decides whether an existing file
        // is extended or overwritten. If the file cannot be opened, logging is switched off and
        // construction continues.
        _out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(System
            .getProperty("user.home")
            + File.separator + "MarkVision.log", append)));
      } catch (IOException exception) {
        _logging = false;
        System.err.println("Error creating log file: " + exception.getMessage());
      }
    }

    connect();
  }

  /**
   * Server callback object that logs or traces each incoming event, then hands it to onEvent for
   * delivery on _mainThread. conduit is the enclosing instance, passed in by connect().
   */
  class ConduitCoreObserver extends CoreObserverImpl {
    // Surrounding instance:
    private final Conduit conduit;

    public void event(String objName, String event, Element data) throws RemoteException {
      if (conduit._logging) {
        logMessage("Event\n" + "  Object: " + objName + "\n" + "  Event:  " + event + "\n"
            + "  Data:   " + getDisplay("    ", data));
      }
      if (conduit._tracing) {
        System.out.println("Event\n" + "  Object: " + objName + "\n" + "  Event:  " + event + "\n"
            + "  Data:   " + getDisplay("    ", data));
      }
      onEvent(objName, event, data);
    }

    protected ConduitCoreObserver(Conduit conduit) throws RemoteException {
      this.conduit = conduit;
    }
  }

  /**
   * Modal dialog shown when a request runs out of retries. Retry starts a ReconnectTask;
   * dismissing the dialog marks the conduit disconnected and fails all parked calls.
   */
  static class ServerDownDialog extends MVPDialog {
    /**
     * Static label and config resources, also read by ReconnectTask and the error tasks.
     */
    static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");
    static final ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");

    /**
     * Written by ReconnectTask with the discovery service status; it is set to "ready" before
     * polling starts.
     */
    String _discoveryStatus;

    MVPLabel _messageLabel;
    MVPButton _retryButton;
    MVPButton _closeButton;

    // Surrounding instance:
    final Conduit conduit;

    public void dispose() {
      // Swing's shared owner frame disposes its windows once more after they close; a dialog
      // already ended, by close() or here, has nothing left to fail.
      if (!isDisplayable()) {
        return;
      }
      super.dispose();

      // Disconnected is set first, so every parked call replayed below fails at once with
      // CONNECT_EXCEPTION instead of parking again.
      conduit._status = STATUS_DISCONNECTED;

      // Calls are handed to _thread in stack order from bottom to top, oldest first.
      for (Enumeration enumeration = conduit._pendingCalls.elements(); enumeration.hasMoreElements();) {
        conduit._thread.pushCall((Runnable) enumeration.nextElement());
      }

      // Each conduit listener is told of the disconnect, on the thread that runs dispose().
      for (Enumeration enumeration = conduit._conduitListeners.elements(); enumeration.hasMoreElements();) {
        ((ConduitListener) enumeration.nextElement()).conduitDisconnected(conduit);
      }
    }

    /**
     * Ends the dialog through super.dispose(), skipping this class's dispose() override, so the
     * status, parked calls and listeners are left as they are; CloseDialogTask uses it.
     */
    public void close() {
      setCursor(Cursor.getDefaultCursor());
      super.dispose();
    }

    /**
     * Switches the dialog to its reconnecting state: wait cursor, new message text, Retry hidden
     * and the close button turned into Cancel. It then starts ReconnectTask on a new thread,
     * keeping the event thread free.
     */
    protected void onRetry() {
      final Object sync = new Object();

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      _messageLabel.setIcon(null);
      _messageLabel.setText("ReconnectingToServer");

      _closeButton.setText("Cancel");
      _closeButton.setType(MVPButton.DEFAULT_AND_CANCEL_BUTTON);
      _retryButton.setVisible(false);

      invalidate();
      repaint();

      new Thread(new ReconnectTask(this, sync)).start();
    }

    /**
     * The window's close action takes the same failure path as the close button.
     */
    protected void onDialogClose() {
      dispose();
    }

    /**
     * Builds, centers and shows the dialog, which is modal and cannot be resized.
     */
    protected ServerDownDialog(Conduit conduit) {
      this.conduit = conduit;

      setTitle(conduit.getConduitName());

      JPanel pane = (JPanel) getContentPane();
      pane.setLayout(new BorderLayout());

      _messageLabel = new MVPLabel("ServerDownMessage", UIManager
          .getIcon("OptionPane.errorIcon"), SwingConstants.LEFT);
      _messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      pane.add(_messageLabel, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      final ServerDownDialog thisDialog = this;
      _retryButton = new MVPButton("Retry");
      _retryButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          thisDialog.onRetry();
        }
      });
      buttonPanel.add(_retryButton);

      _closeButton = new MVPButton("CloseMarkVision");
      _closeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // Both Close, and Cancel during a retry, call dispose(), which fails every parked call.
          thisDialog.dispose();
        }
      });
      buttonPanel.add(_closeButton);

      pane.add(buttonPanel, BorderLayout.SOUTH);

      // Closing the window disposes it, and so also reaches the dispose() override.
      setDefaultCloseOperation(MVPDialog.DISPOSE_ON_CLOSE);

      setResizable(false);
      setModal(true);
      pack();

      // Centers the dialog on screen: on a screen 1920 pixels wide, a dialog 400 pixels wide gets
      // x = (1920 - 400) / 2 = 760.
      setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2,
          (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);

      setVisible(true);
    }
  }
}
