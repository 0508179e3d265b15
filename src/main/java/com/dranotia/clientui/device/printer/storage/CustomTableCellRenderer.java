package com.dranotia.clientui.device.printer.storage;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the resource, queue and plug-in tables: a cell value that is a component is
 * shown as it is, any other value as text.
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component cell;

        // A component value is returned as it is, so it is shown and edited as the same instance,
        // without the table's selection colors.
        if (value instanceof Component)
            cell = (Component)value;
        else
            cell = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

        // Every cell follows the table's enabled state so disabling the panel greys out
        // all rows.
        cell.setEnabled(table.isEnabled());

        return cell;
    }
}
