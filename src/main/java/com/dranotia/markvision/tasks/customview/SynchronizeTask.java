/*
 * Apply work posted to the conduit by CustomViewPanel.synchronize. An existing view is saved
 * directly through onSynchronize. A new view first reserves a CustomView<n> reference, switches
 * the panel to it, observes its stored entry and grants the current user a privilege on it. It
 * then hands off to SynchronizeDoneTask on the Swing thread, which starts the save.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;

import core.ListElem;
import core.MapElem;

import javax.swing.SwingUtilities;

class SynchronizeTask implements Runnable {
    final CustomViewPanel panel;
    private final SynchronizationMonitor monitor;

    public void run() {
        if(panel._newView) try {
            monitor.incrementCalls();
            panel._view = panel.getUniqueReference();
            panel._newView = false;
            // Listeners get code 1 together with the newly reserved reference.
            panel.eventOccurred(this, panel._view, 1);
            try {
                panel._conduit.addObserver(panel._globalData, "MarkVision.CustomViews." + panel._view, panel);
            } catch(AddObserverException e) {
                // An observer failure disables the panel but does not stop the save.
                SwingUtilities.invokeLater(new SynchronizeFailedTask(this));
            }
            try {
                panel._conduit.callMethod(panel._conduit.callRule("GetCurrentUser").stringValue(), "addPrivilege", new ListElem().add(panel._view).add(new MapElem()));
            } catch(RuleException e) {
            }
            SwingUtilities.invokeLater(new SynchronizeDoneTask(this, monitor));
        } catch(MethodException e) {
            monitor.methodFailed(e);
            monitor.finalCall();
        } else {
            monitor.incrementCalls();
            panel.onSynchronize(monitor);
        }
    }

    SynchronizeTask(CustomViewPanel panel1, SynchronizationMonitor mon) {
        monitor = mon;
        panel = panel1;
    }
}
