/*
 * Told how a VisualProxy's synchronize ended; DownloadStatusPanel calls it from its posted work.
 */
package com.dranotia.clientui;

public interface SynchronizationListener {
   void synchronizationSucceeded(VisualProxy proxy);

   void synchronizationFailed(VisualProxy proxy);
}
