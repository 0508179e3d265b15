/*
 * Told when a VisualProxy it was added to shuts down.
 */
package com.dranotia.clientui;

public interface VisualProxyListener {
   void visualProxyShutDown(VisualProxy proxy);
}
