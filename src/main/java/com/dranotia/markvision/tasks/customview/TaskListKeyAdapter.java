/*
 * Adds the highlighted task when Enter is released in the popup list without Alt, Ctrl or Meta,
 * provided the list is enabled and has a selection.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TaskListKeyAdapter extends KeyAdapter {
    private final CustomViewPanel panel;

    public void keyReleased(KeyEvent ke) {
        if(panel._tasks.isEnabled() && KeyEvent.VK_ENTER == ke.getKeyCode() && !ke.isAltDown() && !ke.isControlDown() && !ke.isMetaDown() && panel._tasks.getSelectedIndex() != -1) panel.onTaskSelection();
    }

    TaskListKeyAdapter(CustomViewPanel panel1) {
        panel = panel1;
    }
}
