/*
 * Save stage for a new view. It is posted to the conduit once the reference is reserved and the
 * Undo label set, and it writes the view and the frequent list through onSynchronize, reporting to
 * the shared monitor.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.SynchronizationMonitor;

class SynchronizeApplyTask implements Runnable {
    private final SynchronizeDoneTask doneTask;
    private final SynchronizationMonitor monitor;
    private final SynchronizeTask synchronizer;
    private final CustomViewPanel panel;

    public void run() {
        panel.onSynchronize(monitor);
    }

    SynchronizeApplyTask(SynchronizeDoneTask t, SynchronizationMonitor mon) {
        monitor = mon;
        doneTask = t;
        synchronizer = t.synchronizer;
        panel = synchronizer.panel;
    }
}
