package com.dranotia.clientui;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

/**
 * Carries the target object name, method name, parameters and any underlying exception of a failed
 * method call.
 */
public class MethodException extends OutputConduitException {
  String _objName;
  String _method;
  ListElem _params;
  /**
   * May be null when no underlying exception was supplied.
   */
  Exception _detail;

  /** Return the detailed exception, if any. */
  public Exception getDetail() {
    return _detail;
  }

  /** Return the details the server gave with the failure (such as failcode and values), or null. */
  public Element getContext() {
    return (_detail instanceof ObjectStoreException) ? ((ObjectStoreException)_detail).getContext() : null;
  }

  /** Return the name of the method that was called. */
  public String getMethod() {
    return _method;
  }

  /** Return the object name that the attempted method call was on. */
  public String getObjName() {
    return _objName;
  }

  /** Return the parameters to the method call. */
  public ListElem getParams() {
    return _params;
  }

  public MethodException(String objName, String method, ListElem params, Exception exception) {
    super();
    _objName = objName;
    _method = method;
    _params = params;
    _detail = exception;
  }

  /**
   * Same as the constructor above, with a message passed to the superclass.
   */
  public MethodException(String objName, String method, ListElem params, Exception exception, 
			 String message) {
    super(message);
    _objName = objName;
    _method = method;
    _params = params;
    _detail = exception;
  }


}
