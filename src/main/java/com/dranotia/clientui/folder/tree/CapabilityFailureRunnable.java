/*
 * Runs on the Swing event thread after the capability temp-folder rule fails, and disables the
 * owning manager's whole tree.
 */
package com.dranotia.clientui.folder.tree;

class CapabilityFailureRunnable implements Runnable {
  private final CapabilityFolderListener listener;
  private final ChildManager owner;
  public void run() {
    owner._tree.setEnabled(false);
  }
  CapabilityFailureRunnable(final CapabilityFolderListener parent) {
    listener = parent;
    owner = listener.owner;
  }
}
