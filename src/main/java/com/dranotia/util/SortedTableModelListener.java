package com.dranotia.util;

/**
 * Listener told when a SortedTableModel is sorted on another column or in
 * the other direction.
 *
 * @see     SortedTableModel#addListener(SortedTableModelListener)
 */
public interface SortedTableModelListener
{
   /**
    * Invoked after the model has been sorted.
    *
    * @param model the model that was sorted
    * @param column the sort column
    * @param ascending true for an ascending sort
    */
   public void sortedColumnChanged(SortedTableModel model, int column, boolean ascending);
}
