/*
 * Clears the component selection when the mouse is released over the panel background, but only
 * while the panel is enabled.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelMouseAdapter extends MouseAdapter {
    private final CustomViewPanel panel;

    public void mouseReleased(MouseEvent e) {
        if(panel.isEnabled()) panel.selectNone();
    }

    PanelMouseAdapter(CustomViewPanel panel1) {
        panel = panel1;
    }
}
