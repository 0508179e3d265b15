/*
 * Key binding action that deletes all selected components in the given panel, as the Delete button
 * does.
 */
package com.dranotia.markvision.tasks.customview;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteSelectedAction extends AbstractAction {
    private final CustomViewPanel panel;

    public void actionPerformed(ActionEvent actionevent) {
        panel.onDelete();
    }

    DeleteSelectedAction(CustomViewPanel panel1) {
        panel = panel1;
    }
}
