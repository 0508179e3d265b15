package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A statistics table with a row per entry of a list the printer reports (such as its supplies):
 * the list attribute is "rows" of the table's config, and each column names an attribute of the
 * entry.
 */
public class MultiRowStatisticsTable extends StatisticsTable {
   public MultiRowStatisticsTable(OutputConduit conduit, Hashtable params) {
      super(conduit, params);
   }

   protected Vector rows() {
      Vector rows = new Vector();
      // With target "p1" and rows "supplies", the list is "p1.supplies", and row i reads
      // "p1.supplies.<i>.<column path>".
      String list = _target + "." + _core.getValue(_settings + ".rows");
      try {
         int entries = _conduit.getData(list).getNumChildren();
         for (int i = 0; i < entries; i++)
            rows.add(row(list + "." + i + "."));
      } catch (GetDataException e) {
      }
      return rows;
   }
}
