/*
 * Disables the panel on the Swing thread when observing a newly reserved view fails.
 */
package com.dranotia.markvision.tasks.customview;

class SynchronizeFailedTask implements Runnable {
    private final SynchronizeTask synchronizer;
    private final CustomViewPanel panel;

    public void run() {
        panel.setEnabled(false);
    }

    SynchronizeFailedTask(SynchronizeTask t) {
        synchronizer = t;
        panel = t.panel;
    }
}
