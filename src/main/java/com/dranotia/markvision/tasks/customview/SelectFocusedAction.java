/*
 * Bound to Space: marks the component that has keyboard focus as selected. The focus owner is cast
 * directly, so it must be a ViewComponent.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectFocusedAction extends AbstractAction {
    private final CustomViewPanel panel;

    public void actionPerformed(ActionEvent actionevent) {
        panel.setViewComponentSelected((ViewComponent) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), true);
    }

    SelectFocusedAction(CustomViewPanel panel1) {
        panel = panel1;
    }
}
