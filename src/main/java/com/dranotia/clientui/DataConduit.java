package com.dranotia.clientui;

import java.util.Hashtable;
import java.util.Vector;

/** A source of named data that listeners can read, watch, set and remove. */
public interface DataConduit {
   /**
    * Every operation returns nothing and answers through its listener. Names always travel as a
    * Vector.
    */
   void addListener(Vector objNames, DataListener listener);

   void removeListener(Vector objNames, DataListener listener);

   void getData(Vector objNames, DataListener listener);

   void setData(Hashtable data, SetDataListener listener);

   void removeData(Vector objNames, RemoveDataListener listener);
}
