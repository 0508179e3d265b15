/*
 * Abstract base for the conduit's checked failures, with an optional message.
 */
package com.dranotia.clientui;

public abstract class OutputConduitException extends Exception {
  protected OutputConduitException() {
    super();
  }
  protected OutputConduitException(String message) {
    super(message);
  }
}
