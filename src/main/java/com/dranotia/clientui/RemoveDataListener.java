/*
 * Answers a listener-form removeData with the removed names or the failure.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface RemoveDataListener {
   void removeDataSucceeded(Vector objNames);

   void removeDataFailed(RemoveDataException e);
}
