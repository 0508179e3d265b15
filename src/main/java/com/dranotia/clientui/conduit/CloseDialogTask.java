/*
 * Runnable that closes the reconnect dialog through close(), which skips the failure handling in
 * the dialog's dispose() override.
 */
package com.dranotia.clientui.conduit;

class CloseDialogTask implements Runnable {
  // Surrounding instances:
  private final ReconnectTask task;
  private final Conduit.ServerDownDialog dialog;

  public void run() {
    dialog.close();
  }

  CloseDialogTask(ReconnectTask task) {
    this.task = task;
    dialog = task.dialog;
  }
}
