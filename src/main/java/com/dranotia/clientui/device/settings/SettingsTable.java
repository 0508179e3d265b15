package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;
import com.dranotia.util.SortedTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.MissingResourceException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The settings of a group as a table: a column for each parameter of "&lt;key&gt;.controls" (headed by
 * its label), a row for each thing the subclass lists (a data set, a device), each cell the
 * parameter's component, read when its row is made active or its column sorted. "&lt;key&gt;.printtitle"
 * is the title of the printed table; "&lt;key&gt;.sortcolumn" (one of the parameters) and "&lt;key&gt;.ascending" its
 * first order.
 */
public abstract class SettingsTable extends SettingsPanel
{
    /** The cell of a value that is not read yet. */
    public static final JComponent UNKNOWN_COMPONENT = new JLabel("--") {
        // Where the cell is turned into a string, this gives "--" as its text.
        public String toString()
        {
            return getText();
        }
    };

    protected SortedTable _table = new SortedTable();

    /** Set once the table is shut down: values read after that are dropped. */
    protected boolean _shutDown;

    /**
     * A row of the table: the cells are the components of the row's settings, null until read.
     * Making the row active (setActive) reads them (onSetActive); when the table is sorted by
     * another column, the row reads that column first (onSortColumnChanged). A cell that tells it
     * has loaded (event 10) has its row shown again.
     */
    public abstract class AbstractTableRowRenderer implements SortedTableRenderer, MVEventListener
    {
        /**
         * There is one slot for each parameter, at the same index as its column. The slots stay
         * null until read.
         */
        protected JComponent[] _components = new JComponent[_params.size()];

        /**
         * This is the sort column when the row is made. The model listener below keeps it current.
         */
        protected int _sortedColumn = ((SortedTableModel) _table.getModel()).getSortColumn();

        public void setActive()
        {
            onSetActive();
        }

        protected abstract void onSetActive();

        protected abstract void onSortColumnChanged();

        public Object getValue(int column)
        {
            // All unread cells of all rows share this one component.
            return (_components[column] == null) ? UNKNOWN_COMPONENT : _components[column];
        }

        public Class getColumnClass(int column)
        {
            return JComponent.class;
        }

        public boolean isEditable(int column)
        {
            return false;
        }

        public void setValue(int column, Object value)
        {
        }

        /**
         * Any event from a cell redraws the whole row, whatever its type.
         */
        public boolean eventOccurred(Object source, Object data, int event)
        {
            ((SortedTableModel) _table.getModel()).update(this);
            return true;
        }

        protected AbstractTableRowRenderer()
        {
        }
    }

    protected SettingsTable(OutputConduit conduit, String target, String params, ConfigResource res)
    {
        super(conduit, target, params, res, false, false);

        // One renderer serves every column. It sets the colors on the cell's own component at each
        // paint, so a shared component such as UNKNOWN_COMPONENT always gets the colors of the
        // cell being painted.
        TableCellRenderer renderer = new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
            {
                JComponent component = (JComponent) value;
                component.setOpaque(true);
                component.setBackground(UIManager.getColor(selected ? "Table.selectionBackground" : "Table.background"));
                component.setForeground(UIManager.getColor(selected ? "Table.selectionForeground" : "Table.foreground"));
                return component;
            }
        };
        for (int i = 0; i < _params.size(); i++) {
            // The model index of the column is i, the same index the rows use in _components.
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(getParameterDisplay((String) _params.get(i)));
            column.setCellRenderer(renderer);
            _table.addColumn(column);
        }
        try {
            // The print title is optional. A missing key leaves the table without one.
            _table.setPrintTitle(_res.getValue(_key + ".printtitle"));
        } catch (MissingResourceException mre) {
            // no title
        }

        ((SortedTableModel) _table.getModel()).addListener(new SortedTableModelListener() {
            public void sortedColumnChanged(SortedTableModel model, int column, boolean ascending)
            {
                for (int row = 0; row < model.getRowCount(); row++) {
                    // Renderers of other kinds in the model are left alone.
                    if (model.getRenderer(row) instanceof AbstractTableRowRenderer) {
                        AbstractTableRowRenderer renderer = (AbstractTableRowRenderer) model.getRenderer(row);
                        // The column is set first, so onSortColumnChanged knows which column to
                        // read.
                        renderer._sortedColumn = column;
                        renderer.onSortColumnChanged();
                    }
                }
            }
        });

        setLayout(new BorderLayout());
        setBackground(Color.white);
        InnerScrollPane scroller = new InnerScrollPane(_table, true);
        scroller.getViewport().setBackground(Color.white);
        add(scroller, BorderLayout.CENTER);
    }

    /** Puts the rows in the configured order (by the first column, ascending, if none or no parameter of the table is given). */
    protected void onInitialize() throws OutputConduitException
    {
        int column = 0;
        boolean ascending = true;
        try {
            // A name that is not one of the parameters gives -1, which becomes the first column.
            // If the sort column is given but ".ascending" is missing, the column stays and the
            // order is ascending.
            column = Math.max(0, _params.indexOf(_res.getValue(_key + ".sortcolumn")));
            // Any text but "true" (in any case) gives descending.
            ascending = Boolean.valueOf(_res.getValue(_key + ".ascending")).booleanValue();
        } catch (MissingResourceException e) {
            // none given: the first column
        }
        final int sortColumn = column;
        final boolean sortAscending = ascending;
        // The sort column is set on the event thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                ((SortedTableModel) _table.getModel()).setSortColumn(sortColumn, sortAscending);
            }
        });
    }

    public void shutDown()
    {
        // The flag is set before the base shuts down, so reads still running see it and drop their
        // values.
        _shutDown = true;
        super.shutDown();
    }
}
