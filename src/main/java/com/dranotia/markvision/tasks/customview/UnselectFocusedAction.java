/*
 * Bound to Ctrl+Space: unselects the focused component, which must be a ViewComponent. The panel's
 * selected count drops by one on every call.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UnselectFocusedAction extends AbstractAction {
    private final CustomViewPanel panel;

    public void actionPerformed(ActionEvent actionevent) {
        panel.setViewComponentSelected((ViewComponent) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), false);
    }

    UnselectFocusedAction(CustomViewPanel panel1) {
        panel = panel1;
    }
}
