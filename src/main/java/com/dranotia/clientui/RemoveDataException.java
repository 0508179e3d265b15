/*
 * Failure of a data removal that carries the table of failed entries; the table is stored as
 * passed, so later additions to it remain visible through getParams.
 */
package com.dranotia.clientui;

import java.util.Hashtable;

public class RemoveDataException extends OutputConduitException {
  Hashtable _params;

  public Hashtable getParams() {
    return _params;
  }

  public RemoveDataException(Hashtable params) {
    super();
    _params = params;
  }

  public RemoveDataException(Hashtable params, String message) {
    super(message);
    _params = params;
  }
}
