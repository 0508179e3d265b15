/*
 * Event-thread task that builds, and thereby shows, one conduit's server-down dialog.
 */
package com.dranotia.clientui.conduit;

class ShowServerDownDialog implements Runnable {
  // Surrounding instance:
  private final Conduit conduit;

  public void run() {
    new Conduit.ServerDownDialog(conduit);
  }

  ShowServerDownDialog(Conduit conduit) {
    this.conduit = conduit;
  }
}
