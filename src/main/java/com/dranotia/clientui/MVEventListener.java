package com.dranotia.clientui;

/** Hears the numbered events of MVEventHandler. */
public interface MVEventListener {
   /**
    * DownloadStatusPanel returns true for another source's event 0, which it takes itself and does
    * not pass on.
    */
   boolean eventOccurred(Object source, Object data, int event);
}
