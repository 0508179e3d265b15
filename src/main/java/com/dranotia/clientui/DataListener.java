package com.dranotia.clientui;

import java.util.Hashtable;

/**
 * Hears data that was read or watched through a conduit, or why that failed.
 */
public interface DataListener {
   /** records: data name to Element. */
   void dataUpdate(Hashtable records);

   void dataRequestFailed(GetDataException e);
}
