/*
 * Event-thread task that reports a reconnect is impossible while the server has client plugins,
 * then disposes the dialog, taking the disconnect path.
 */
package com.dranotia.clientui.conduit;

import javax.swing.JOptionPane;

class ShowPluginsErrorTask implements Runnable {
  // Surrounding instances:
  private final ReconnectTask task;
  private final Conduit.ServerDownDialog dialog;

  public void run() {
    JOptionPane.showMessageDialog(null, Conduit.ServerDownDialog._labels
        .getString("CantReconnectClientPlugins"), Conduit.ServerDownDialog._labels
        .getString("Error"), JOptionPane.INFORMATION_MESSAGE);
    dialog.dispose();
  }

  ShowPluginsErrorTask(ReconnectTask task) {
    this.task = task;
    dialog = task.dialog;
  }
}
