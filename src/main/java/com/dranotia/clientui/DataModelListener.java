/*
 * Told when a DataModel shuts down, and given that model.
 */
package com.dranotia.clientui;

public interface DataModelListener {
   void modelShutDown(DataModel model);
}
