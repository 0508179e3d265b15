/*
 * Closes the given panel's task popup and returns keyboard focus to its New button; it is bound to
 * Escape.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EscapeAction extends AbstractAction {
    private final CustomViewPanel panel;

    public void actionPerformed(ActionEvent actionevent) {
        panel._menu.setVisible(false);
        panel._newButton.requestFocus();
    }

    EscapeAction(CustomViewPanel panel1) {
        panel = panel1;
    }
}
