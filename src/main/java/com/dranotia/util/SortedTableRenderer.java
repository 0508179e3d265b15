package com.dranotia.util;

/**
 * One row of a SortedTableModel: it supplies the value, class and
 * editability of each of its cells.
 *
 * @see     SortedTableModel
 */
public interface SortedTableRenderer
{
   /**
    * Returns the value shown in the given column; its toString() is also
    * the sort key.
    */
   public Object getValue(int column);

   /**
    * Returns the class of the values in the given column.
    */
   public Class getColumnClass(int column);

   /**
    * Tells whether the cell in the given column can be edited.
    */
   public boolean isEditable(int column);

   /**
    * Stores an edited value for the given column.
    */
   public void setValue(int column, Object value);
}
