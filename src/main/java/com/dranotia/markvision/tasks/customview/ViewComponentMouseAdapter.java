/*
 * Sets selection when a ViewComponent is pressed while the panel is enabled. A plain press makes
 * it the only selected component. A Ctrl-press toggles it and leaves the others alone. Either way
 * it takes keyboard focus, so the Space and Delete bindings act on it.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ViewComponentMouseAdapter extends MouseAdapter {
    private final CustomViewPanel panel;

    public void mousePressed(MouseEvent e) {
        if(panel.isEnabled()) {
            ViewComponent c = (ViewComponent) e.getSource();
            boolean val;
            if(!e.isControlDown()) {
                panel.selectNone();
                val = true;
            } else {
                val = !c.isSelected();
            }
            panel.setViewComponentSelected(c, val);
            c.requestFocus();
        }
    }

    ViewComponentMouseAdapter(CustomViewPanel panel1) {
        panel = panel1;
    }
}
