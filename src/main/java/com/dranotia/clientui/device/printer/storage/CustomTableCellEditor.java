package com.dranotia.clientui.device.printer.storage;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of the resource, queue and plug-in tables: a click on a cell shows the renderer's
 * component and changes nothing.
 */
public class CustomTableCellEditor implements TableCellEditor
{
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // Editing reuses the cell renderer's component with focus set, so an edit
        // shows the same component as the display.
        return table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, isSelected, true, row, column);
    }

    public boolean isCellEditable(EventObject anEvent)
    {
        // Any event, a single click included, starts editing, so a component in the cell receives
        // that click.
        return true;
    }

    public Object getCellEditorValue()
    {
        // The editor returns itself as the value; the rows' setValue ignores
        // whatever value arrives.
        return this;
    }

    /**
     * No listeners are kept, and stopping or cancelling an edit always succeeds without notifying
     * anyone.
     */
    public void addCellEditorListener(CellEditorListener l)
    {}

    public void removeCellEditorListener(CellEditorListener l)
    {}

    public boolean shouldSelectCell(EventObject anEvent)
    {
        // The clicked row also becomes selected.
        return true;
    }

    public boolean stopCellEditing()
    {
        return true;
    }

    public void cancelCellEditing()
    {}
}
