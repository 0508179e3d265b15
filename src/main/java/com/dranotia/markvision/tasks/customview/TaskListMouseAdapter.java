/*
 * Makes the popup list follow the pointer: hovering selects the row under it, and releasing the
 * mouse adds whichever row is selected.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

class TaskListMouseAdapter extends MouseInputAdapter {
    private final CustomViewPanel panel;

    public void mouseMoved(MouseEvent e) {
        // locationToIndex gives -1 for an empty list, which clears the selection so a release adds
        // nothing.
        panel._tasks.setSelectedIndex(panel._tasks.locationToIndex(e.getPoint()));
    }

    public void mouseReleased(MouseEvent e) {
        if(panel._tasks.getSelectedIndex() != -1) panel.onTaskSelection();
    }

    TaskListMouseAdapter(CustomViewPanel panel1) {
        panel = panel1;
    }
}
