/*
 * Listener with empty callbacks, for data removals whose outcome is ignored.
 */
package com.dranotia.clientui;

import java.util.Vector;

public class RemoveDataAdapter implements RemoveDataListener {
  public void removeDataFailed(RemoveDataException e) {
  }
  public void removeDataSucceeded(Vector objNames) {
  }
}
