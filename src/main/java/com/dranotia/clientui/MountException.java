package com.dranotia.clientui;

import core.ListElem;

/** A method call on a storage device that failed because the device could not be mounted. */
public class MountException extends MethodException {
  /**
   * Takes the same arguments as MethodException. Only the type marks a mount failure.
   */
  public MountException(String objName, String method, ListElem params, Exception exception) {
    super(objName, method, params, exception);
  }
}
