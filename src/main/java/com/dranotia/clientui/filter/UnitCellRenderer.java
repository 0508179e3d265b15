/*
 * Shows each unit key from the memory filter's unit box as its label from _labels, then renders it
 * the default way; a null item is passed through unchanged.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.VisualProxy;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class UnitCellRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList jlist, Object obj, int i, boolean flag, boolean flag1) {
        if (obj != null)
            obj = VisualProxy._labels.getString((String) obj);
        return super.getListCellRendererComponent(jlist, obj, i, flag, flag1);
    }
}
