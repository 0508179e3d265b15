package com.dranotia.clientui;

import java.util.Vector;

/**
 * Convenience class to hide empty <code>SetDataListener</code> methods.
 *
 */
public class SetDataAdapter implements SetDataListener {

  /**
   * @see SetDataListener#setDataFailed
   */
  public void setDataFailed(SetDataException sde) {
  }

  /**
   * @see SetDataListener#setDataSucceeded
   */
  public void setDataSucceeded(Vector path) {
  }
}
