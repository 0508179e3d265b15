package com.dranotia.clientui;

import java.util.Hashtable;

/**
 * This exception is thrown by the Peer when a setData method call fails.
 *
 */
public class SetDataException extends OutputConduitException {

  /**
   * May be null when the constructor is given null; the table is stored as passed.
   */
  Hashtable _params;

  /**
   * To retrieve the table of parameters passed in, plus any additional
   * information that might be useful to a client handling this
   * exception.
   * @return the table of parameters
   */
  public Hashtable getParams() {
    return _params;
  }

  /**
   * Constructs an exceiption object with the specified parameters.
   * @param params the parameters passed to the setData method
   */
  public SetDataException(Hashtable params) {
    // The message is left at the superclass default.
    _params = params;
  }

  /**
   * Constructs an exception object with the specified parameters and a
   * more specific message.
   * @param params the parameters passed to the setData method
   * @param msg a more specific message describing the problem
   */
  public SetDataException(Hashtable params, String msg) {
    super(msg);
    _params = params;
  }
}
