/*
 * Event-thread task that tells the user the client and server versions differ, filling both
 * versions into the WrongGraniteVersion label pattern. It then disposes the server-down dialog,
 * which marks the conduit disconnected and fails its parked calls.
 */
package com.dranotia.clientui.conduit;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

class ShowGraniteMismatchTask implements Runnable {
  // Captured state:
  private final ReconnectTask task;
  private final String clientGraniteVersion;
  private final String serverGraniteVersion;
  private final Conduit.ServerDownDialog dialog;

  public void run() {
    JOptionPane.showMessageDialog(null, MessageFormat.format(Conduit.ServerDownDialog._labels.getString("WrongGraniteVersion"),
        new Object[] {clientGraniteVersion, serverGraniteVersion}), Conduit.ServerDownDialog._labels.getString("Error"),
        JOptionPane.INFORMATION_MESSAGE);
    dialog.dispose();
  }

  ShowGraniteMismatchTask(ReconnectTask task, String clientGraniteVersion, String serverGraniteVersion) {
    this.clientGraniteVersion = clientGraniteVersion;
    this.serverGraniteVersion = serverGraniteVersion;
    this.task = task;
    dialog = task.dialog;
  }
}
