/*
 * Failure to remove an observer. It records the object names, event name and listener of the
 * request, the underlying exception as detail, and an optional message. Detail is not passed to
 * the Exception constructor, so getCause does not return it; read it through getDetail.
 */
package com.dranotia.clientui;

import java.util.Vector;

public class RemoveObserverException extends OutputConduitException {
  Vector _objNames;
  String _event;
  EventListener _listener;
  Exception _detail;

  public Exception getDetail() {
    return _detail;
  }

  public String getEvent() {
    return _event;
  }

  public EventListener getListener() {
    return _listener;
  }

  public Vector getObjNames() {
    return _objNames;
  }

  public RemoveObserverException(Vector objNames, String event, EventListener listener, Exception detail) {
    super();
    _objNames = objNames;
    _event = event;
    _listener = listener;
    _detail = detail;
  }

  public RemoveObserverException(Vector objNames, String event, EventListener listener, Exception detail, String message) {
    super(message);
    _objNames = objNames;
    _event = event;
    _listener = listener;
    _detail = detail;
  }
}
