package com.dranotia.clientui.conduit;

/** Hears when a conduit loses its server for good. */
public interface ConduitListener {
  /**
   * Gets the lost conduit, so one listener can serve several conduits.
   */
  void conduitDisconnected(Conduit conduit);
}
