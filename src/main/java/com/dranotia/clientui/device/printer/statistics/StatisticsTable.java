package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * One table of a printer's statistics (ViewStatisticsPanel): its title and columns come from the
 * Core config named by "Settings" (ViewPrinterStatistics.tables.<table>: title, a label key; columns,
 * each a label key naming the printer attribute it shows), its one row from the printer "Target".
 * A value the printer does not report shows as "--".
 */
public class StatisticsTable extends MVPanel {
   String _target;
   String _settings;
   Vector _paths = new Vector();
   /**
    * Every cell is read-only.
    */
   DefaultTableModel _model = new DefaultTableModel() {
      public boolean isCellEditable(int row, int column) {
         return false;
      }
   };

   public StatisticsTable(OutputConduit conduit, Hashtable params) {
      super(conduit);
      _target = (String)params.get("Target");
      _settings = (String)params.get("Settings");
      setLayout(new BorderLayout());
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      JTable table = new JTable(_model);
      // The header label and the attribute path go in at the same index, so each row value lines
      // up under its column.
      for (Enumeration columns = _core.getKeys(_settings + ".columns"); columns.hasMoreElements();) {
         String column = (String)columns.nextElement();
         _model.addColumn(_labels.getString(column));
         _paths.add(_core.getValue(_settings + ".columns." + column));
      }
      MVPLabel title = new MVPLabel(_core.getValue(_settings + ".title"), table);
      title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
      add(title, BorderLayout.NORTH);
      JPanel rows = new JPanel(new BorderLayout());
      // The table is not in a scroll pane, which would normally show the header, so the header is
      // added here.
      rows.add(table.getTableHeader(), BorderLayout.NORTH);
      rows.add(table, BorderLayout.CENTER);
      add(rows, BorderLayout.CENTER);
   }

   /** Reads the rows from the printer (off the event thread) and shows them. */
   public void initialize() {
      // Rows are read on the calling thread, and the model is changed only on the event thread.
      final Vector rows = rows();
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // Old rows are cleared first, so calling initialize again replaces the rows instead of
            // adding to them.
            _model.setRowCount(0);
            for (int i = 0; i < rows.size(); i++)
               _model.addRow((Vector)rows.get(i));
         }
      });
   }

   /** The one row: the value of each column's attribute of the printer. */
   protected Vector rows() {
      Vector rows = new Vector();
      rows.add(row(_target + "."));
      return rows;
   }

   /** The values of the column attributes under the prefix. */
   Vector row(String prefix) {
      Vector row = new Vector();
      for (int i = 0; i < _paths.size(); i++) {
         try {
            // For example, prefix "p1." and path "a.b" read "p1.a.b".
            row.add(_conduit.getData(prefix + _paths.get(i)).stringValue());
         } catch (GetDataException e) {
            // A missing value keeps its cell, so the columns stay aligned.
            row.add("--");
         }
      }
      return row;
   }
}
