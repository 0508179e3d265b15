/*
 * Runs on the Swing thread once a new view has its reserved reference. It relabels Cancel as Undo,
 * because the view now exists, and posts the save stage to the conduit.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.SynchronizationMonitor;

class SynchronizeDoneTask implements Runnable {
    final SynchronizeTask synchronizer;
    private SynchronizationMonitor monitor;
    private final CustomViewPanel panel;

    public void run() {
        panel._undoButton.setText("Undo");
        panel._conduit.post(new SynchronizeApplyTask(this, monitor));
    }

    SynchronizeDoneTask(SynchronizeTask t, SynchronizationMonitor mon) {
        monitor = mon;
        synchronizer = t;
        panel = t.panel;
    }
}
