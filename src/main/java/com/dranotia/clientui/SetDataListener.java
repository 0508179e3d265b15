/*
 * Answers a listener-form setData with the names that were set, or the failure.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface SetDataListener {
   void setDataSucceeded(Vector objNames);

   void setDataFailed(SetDataException e);
}
