package com.dranotia.clientui;

/** The output conduit of a whole session; its listeners hear when it shuts down. */
public interface DataModel extends OutputConduit {
   /**
    * These overload OutputConduit's data listener methods by type and take a DataModelListener
    * instead.
    */
   void addListener(DataModelListener listener);

   void removeListener(DataModelListener listener);
}
