/*
 * A Swing-thread task that disables the owning manager's tree when the filter temp-folder rule
 * fails.
 */
package com.dranotia.clientui.folder.tree;

class FilterFailureRunnable implements Runnable {
  private final FilterFolderListener listener;
  private final ChildManager owner;
  public void run() {
    owner._tree.setEnabled(false);
  }
  FilterFailureRunnable(final FilterFolderListener parent) {
    listener = parent;
    owner = listener.owner;
  }
}
