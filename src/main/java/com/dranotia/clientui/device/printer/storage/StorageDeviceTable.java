/*
 * Shows a table whose rows are cell components, and reports the user's selection as a single
 * string. Height is capped at 150 pixels for both minimum and preferred size. On every selection
 * change, the constructor's listener joins the column-0 names of the selected rows with ';' and
 * passes the result to eventOccurred. One renderer, shared by every instance, colours the rows:
 * entries ending in " *" are greyed, and the "None" placeholder row never looks selected.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.SingleDeviceSettingsTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class StorageDeviceTable extends SingleDeviceSettingsTable
{

    public Dimension getMinimumSize()
    {
        Dimension dimension = super.getMinimumSize();
        // Keeps the superclass width and caps only the height; a height of 400 becomes 150, while
        // 90 stays 90.
        dimension.height = dimension.height <= 150 ? dimension.height : 150;
        return dimension;
    }

    public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();
        // The preferred size gets the same 150-pixel cap, so layouts never make the table taller
        // than that.
        dimension.height = dimension.height <= 150 ? dimension.height : 150;
        return dimension;
    }

    public StorageDeviceTable(OutputConduit outputconduit, String s)
    {
        super(outputconduit, s, "StorageDeviceTable", VisualProxy._core);
        ListSelectionModel listselectionmodel = _table.getSelectionModel();
        if(this == null)
            throw null;
        // The listener rebuilds the whole string from the current selection rather than tracking
        // changes, and always fires with code 0; an empty selection sends "".
        listselectionmodel.addListSelectionListener(new ListSelectionListener() {

            // Reports the selected file names joined by ';', skipping system files and the empty placeholder row
            public void valueChanged(ListSelectionEvent listselectionevent)
            {
                String s1 = "";
                int ai[] = _table.getSelectedRows();
                int i = 0;
                do
                {
                    if(i >= ai.length)
                        break;
                    String s2 = _table.getValueAt(ai[i], 0).toString();
                    // A row is the placeholder only when column 0 equals the localized "None" and
                    // column 2 is empty; for example, selecting "a.txt" and "b *" reports "a.txt".
                    if(!s2.endsWith(" *") && (!s2.equals(VisualProxy._labels.getString("None")) || _table.getValueAt(ai[i], 2).toString().length() > 0))
                        s1 = (new StringBuilder()).append(s1).append(s1.length() <= 0 ? "" : ";").append(s2).toString();
                    i++;
                } while(true);
                eventOccurred(StorageDeviceTable.this, s1, 0);
            }

        });
        TableColumnModel tablecolumnmodel = _table.getColumnModel();
        // Only columns that exist at construction get the shared renderer.
        for(int i = 0; i < tablecolumnmodel.getColumnCount(); i++)
            tablecolumnmodel.getColumn(i).setCellRenderer(_cellRenderer);

    }

    /**
     * Cell values must be JComponents; the renderer restyles the value object itself and returns
     * it.
     */
    static TableCellRenderer _cellRenderer = new TableCellRenderer() {

        public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag, boolean flag1, int i, int j)
        {
            if(obj != null)
            {
                JComponent jcomponent = (JComponent)obj;
                jcomponent.setFont(jtable.getFont());
                if(jcomponent.toString().endsWith(" *"))
                {
                    jcomponent.setForeground(flag ? Color.lightGray : Color.gray);
                    jcomponent.setBackground(flag ? UIManager.getColor("Table.selectionBackground") : UIManager.getColor("Table.background"));
                } else
                if(i == 0 && jtable.getValueAt(i, 0).toString().equals(VisualProxy._labels.getString("None")) && jtable.getValueAt(i, 2).toString().length() == 0)
                {
                    jcomponent.setForeground(UIManager.getColor("Table.foreground"));
                    jcomponent.setBackground(UIManager.getColor("Table.background"));
                } else
                {
                    jcomponent.setForeground(flag ? UIManager.getColor("Table.selectionForeground") : UIManager.getColor("Table.foreground"));
                    jcomponent.setBackground(flag ? UIManager.getColor("Table.selectionBackground") : UIManager.getColor("Table.background"));
                }
                // setEnabled(false) is never reversed, so a cell component drawn while the table
                // is disabled stays disabled.
                if(!jtable.isEnabled())
                    jcomponent.setEnabled(false);
                return jcomponent;
            } else
            {
                return new JLabel();
            }
        }

    };

}
