package com.dranotia.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class provides a table model that sorts itself using the toString() value of the
 * sort column of each renderer. Rows are added via addRenderer(...) and removed via
 * removeRenderer(...), and the model will add or remove the row to acheive the appropriate
 * sorting order.
 */
public class SortedTableModel implements TableModel, ListSelectionModel {
	
	private Timer _sortDelayTimer;
	private java.awt.event.ActionListener _timerListener;
	
	private int _sortCounter = 0;
	private int _realSortCounter = 0;
	
	
	/** Table this model is acting with. */
	JTable _table;
	
	/** Renderers being acted on. */
	List _renderers = new java.util.LinkedList();
	
	/** Classes for use with getColumnClass(int) method. */
	List _classes = new java.util.LinkedList();
	
	/** The column to be sorted. */
	int _sortColumn = 0;
	
	/** Whether the sort is ascending or not. */
	boolean _ascending = true;
	
	/** The default column to be sorted. */
	int _defaultSortColumn = 0;
	
	/** Whether the default sort is ascending or not. */
	boolean _defaultAscending = true;
	
	/** Current selected rows. */
	List _selected = new java.util.LinkedList();
	
	/** Anchor renderer. */
	SortedTableRenderer _anchor = null;
	
	/** Lead renderer. */
	SortedTableRenderer _lead = null;
	
	/** Whether adjustement is occurring. */
	boolean _isAdjusting = false;
	
	/** List selection listeners. */
	List _listSelectionListeners = new java.util.LinkedList();
	
	/** Table model listeners. */
	List _tableModelListeners = new java.util.LinkedList();
	
	/** Listeners notifying when the table is sorted and on what column. */
	List _listeners = new java.util.LinkedList();
	
	/** Keep track of the smallest row number selected for ListSelectionEvent. */
	int _minimumSelected = -1;
	
	/** Keep track of the largest row number selected for ListSelectionEvent. */
	int _maximumSelected = -1;
	
	/** Keep track of the smallest row number updated for ListSelectionEvent. */
	int _minimumUpdate = -1;
	
	/**
	 * Keep track of the largest row number updated for ListSelectionEvent.
	 */
	int _maximumUpdate = -1;
	
	/**
	 * Current selection mode. Default is
	 * <code>javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION</code> .
	 */
	int _mode = javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	
	
	/**
	 * Creates new SortedTableModel based on table passed.
	 */
	public SortedTableModel(JTable table) {
        _table = table;
        _table.setAutoCreateColumnsFromModel(false);
        _table.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent event) {
                    if (!event.isPopupTrigger()) {
                        int column = _table.convertColumnIndexToModel(_table.getTableHeader().columnAtPoint(event.getPoint()));
                        setSortColumn(column, _sortColumn == column ? !_ascending : true);
                    }
                }
            });
    }
	
	/**
	 * Add a listener notifying when the table re-sorts
	 * 
	 * @param listener The listener.
	 */
	public void addListener(SortedTableModelListener listener) {
        _listeners.add(listener);
    }
	
	/**
	 * Add a list selection listener to this model.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
        _listSelectionListeners.add(listener);
    }
	
	/**
	 * Adds new row to table by adding renderer to the list. The row will be
	 * appropriately sorted when added.
	 * 
	 * @param renderer The renderer which controls the row.
	 */
	public void addRenderer(SortedTableRenderer renderer) {
        int index = -1;
		
        // New rows go at the end when there is no sort column, the list is empty, or the value
        // sorts at or after the last row, so rows added in order never reach the binary search.
        if ((_sortColumn == -1) || (_renderers.size() == 0) ||
			(SortedLinkedList.compare(renderer.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(_renderers.size() - 1)).getValue(_sortColumn).toString(), _ascending) >= 0)) {
			index = _renderers.size();
        } else if (SortedLinkedList.compare(renderer.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(0)).getValue(_sortColumn).toString(), _ascending) < 0) {
			index = 0;
        } else {
			// Reached only when the value falls strictly between the first and last rows, which is
			// what compare(...) needs to return an index between them.
			index = compare(renderer, 0, _renderers.size() - 1);
        }
		
        _renderers.add(index, renderer);
		
        // Column classes are read once, from the first renderer ever added, and are never cleared,
        // so every later renderer is assumed to report the same classes.
        if (_classes.size() == 0) {
			for (int i = 0; i < getColumnCount(); i++) {
                _classes.add(renderer.getColumnClass(i));
            }
        }
		
		// The INSERT event carries the sorted position, not the end of the list, so listeners must
		// not assume rows are appended.
		fireTableModelEvent(new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT));
    }
	
	/**
	 * Adds the rows in the given range to the selection, as allowed by the
	 * current selection mode.
	 */
	public void addSelectionInterval(int index1, int index2) {
        switch (_mode) {
			/* This one only allows 1 entry. */
		case javax.swing.ListSelectionModel.SINGLE_SELECTION:
			// SINGLE_SELECTION falls through on purpose: the range shrinks to the single row
			// index2 and then, like SINGLE_INTERVAL_SELECTION, the old selection is cleared before
			// adding.
			index1 = index2;
			
			/* This one only allows multiple entries in contiguous ranges. */
		case javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION:
			/* Clear out the entire selection. */
			clearSelection();
		// MULTIPLE_INTERVAL_SELECTION keeps the existing selection and only adds to it; any other
		// mode value matches no case and does nothing.
		case javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
			int minimum = index1 < index2 ? index1 : index2;
			int maximum = index1 > index2 ? index1 : index2;
			
			// Indices past the end are skipped one by one, so a range that runs off the table
			// selects only the rows that exist. A row already selected is not added again.
			for (int i = minimum; i <= maximum; i++) {
                try {
                    if (!_selected.contains(_renderers.get(i))) {
                        _selected.add(_renderers.get(i));
                    }
                } catch (IndexOutOfBoundsException exception) {
				}
            }
			
			// The bounds only widen here; they are narrowed again only by removeSelection or
			// clearSelection.
			_minimumSelected = _minimumSelected == -1 ? minimum : _minimumSelected < minimum ? _minimumSelected : minimum;
			_maximumSelected = _maximumSelected == -1 ? maximum : _maximumSelected > maximum ? _maximumSelected : maximum;
			
			try {
                // Anchor and lead are stored as renderers, not indices, so they follow their rows
                // when a sort moves them.
                setAnchorSelectionIndex(index1);
                setLeadSelectionIndex(index2);
            } catch (IndexOutOfBoundsException exception) {
                /* The anchor or lead row does not exist; ignore it. */
			}
			
			fireListSelectionEvent(minimum, maximum);
        }
    }
	
	public void addTableModelListener(TableModelListener listener) {
        _tableModelListeners.add(listener);
    }
	
	public void clearSelection() {
        if (_selected.size() > 0) {
			_selected.clear();
            
			// The old bounds are saved before the reset so the event covers the rows that were
			// deselected.
			int minimum = _minimumSelected;
			int maximum = _maximumSelected;
			_minimumSelected = -1;
			_maximumSelected = -1;
			fireListSelectionEvent(minimum, maximum);
        }
    }
	
	public int getAnchorSelectionIndex() {
        // Recomputed each call because sorting moves rows; a renderer no longer in the model
        // yields -1.
        return _anchor != null ? _renderers.indexOf(_anchor) : -1;
    }
	
	/**
	 * Returns the class of object in this column. This value is derived from
	 * the renderer passed to this model.
	 */
	public Class getColumnClass(int column) {
        return (Class)_classes.get(column);
    }
	
	/**
	 * Retrieves the number of columns in this model. This value is inferred
	 * from the table this model was passed on construction.
	 */
	public int getColumnCount() {
        return _table.getColumnCount();
    }
	
	/**
	 * Returns the name of the column specified. Where index 0 gives the column
	 * header name of A, 1 gives B, and so on and so forth.
	 */
	public String getColumnName(int column) {
        /*
		 * Names are generated spreadsheet style: A..Z, then AA, AB and so on.
		 */
		String name = "";
		// Spreadsheet-style bijective base 26: 0 gives A, 25 gives Z, 26 gives AA (26 % 26 gives
		// A, then 26 / 26 - 1 = 0 gives A), 27 gives AB.
		while (column >= 0) {
            name = (char)(column % 26 + 'A') + name;
			column = (column / 26) - 1;
        }
		return name;
    }
	
	public int getLeadSelectionIndex() {
        return _lead != null ? _renderers.indexOf(_lead) : -1;
    }
	
	public int getMaxSelectionIndex() {
        // Selection bounds are recomputed from the selected rows each call, because a sort can
        // move the selected rows.
        int maximum = -1;
        for (Iterator iter = _selected.iterator(); iter.hasNext(); ) {
            int index = _renderers.indexOf(iter.next());
            if (index > maximum) {
                maximum = index;
            }
        }
        return maximum;
    }
	
	public int getMinSelectionIndex() {
        int minimum = -1;
        for (Iterator iter = _selected.iterator(); iter.hasNext(); ) {
            int index = _renderers.indexOf(iter.next());
            if ((index != -1) && ((minimum == -1) || (index < minimum))) {
                minimum = index;
            }
        }
        return minimum;
    }
	
	/**
	 * Returns the row model.
	 * 
	 * @param index The index of the row the model provides.
	 */
	public SortedTableRenderer getRenderer(int index) {
        return (SortedTableRenderer)_renderers.get(index);
    }
	
	/**
	 * Gives a row number which a renderer occupies.
	 * 
	 * @param renderer The renderer you need the row for.
	 */
	public int getRow(SortedTableRenderer renderer) {
        return _renderers.indexOf(renderer);
    }
	
	/**
	 * Retrieves the number of rows in this model. This is derived from the
	 * number of renderers that have been added to this model.
	 */
	public int getRowCount() {
        return _renderers.size();
    }
	
	public int getSelectionMode() {
        return _mode;
    }
	
	public int getSortColumn() {
        return _sortColumn;
    }
	
	public int getDefaultSortColumn() {
        return _defaultSortColumn;
    }
	
	public Object getValueAt(int row, int column) {
        try {
			return ((SortedTableRenderer)_renderers.get(row)).getValue(column);
        } catch (ArrayIndexOutOfBoundsException exception) {
            // For a row that does not exist, a fresh instance of the column class is returned so
            // the renderer still gets a value of the expected type; if that fails, an empty string
            // is returned.
            try {
				return getColumnClass(column).newInstance();
            } catch (InstantiationException exception2) {
                System.err.println("Error creating renderer in table: " + exception2 + '-' + exception2.getMessage());
            } catch (IllegalAccessException exception2) {
                System.err.println("Error creating renderer in table: " + exception2 + '-' + exception2.getMessage());
            } catch (NoSuchMethodError exception2) {
                /* The column class has no usable constructor. */
			}
			
            return new String();
        }
    }
	
	public boolean getValueIsAdjusting() {
        return _isAdjusting;
    }
	
	public void insertIndexInterval(int index1, int index2, boolean before) {
    }
	
	public boolean isAscendingSort() {
        return _ascending;
    }
	
	public boolean isDefaultAscendingSort() {
        return _defaultAscending;
    }
	
	public boolean isCellEditable(int row, int column) {
        try {
			return ((SortedTableRenderer)_renderers.get(row)).isEditable(column);
        } catch (ArrayIndexOutOfBoundsException exception) {
            return false;
        }
    }
	
	public boolean isSelectedIndex(int index) {
        try {
			return index >= 0 && index < _renderers.size() && _selected.contains(_renderers.get(index));
        } catch (ArrayIndexOutOfBoundsException exception) {
            return false;
        }
    }
	
	public boolean isSelectionEmpty() {
        return _selected.size() == 0;
    }
	
	/**
	 * Removes all renderers from table. The selection is cleared first, and
	 * the appropriate events are fired.
	 */
	public void removeAllRenderers() {
        // A copy of the selection is iterated because removeSelection changes _selected while the
        // loop runs.
        for (Iterator iter = ((List)((LinkedList)_selected).clone()).iterator(); iter.hasNext(); ) {
			SortedTableRenderer renderer = (SortedTableRenderer)iter.next();
            removeSelection(_renderers.indexOf(renderer), _renderers.indexOf(renderer));
		}
        
		if (_renderers.size() > 0) {
			// The last index is taken before clearing, so the DELETE event spans every row that
			// was removed.
			int size = _renderers.size() - 1;
			_renderers.clear();
			fireTableModelEvent(new TableModelEvent(this, 0, size, -1, TableModelEvent.DELETE));
        }
    }
	
	public void removeIndexInterval(int index1, int index2) {
    }
	
	public void removeListener(SortedTableModelListener listener) {
        _listeners.remove(listener);
    }
	
	public void removeListSelectionListener(ListSelectionListener listener) {
        _listSelectionListeners.remove(listener);
    }
	
	/**
	 * This removes a renderer from the table model. Model events are fired as
	 * necessary to continue.
	 * 
	 * @param renderer The renderer to remove.
	 */
	public void removeRenderer(SortedTableRenderer renderer) {
        if (_selected.contains(renderer)) {
            // Deselection runs first, while the renderer still has a row index for the selection
            // event.
            removeSelection(_renderers.indexOf(renderer), _renderers.indexOf(renderer));
		}
		
		// The index is read before removal so the DELETE event names the row that was removed.
		int index = _renderers.indexOf(renderer);
		_renderers.remove(renderer);
		fireTableModelEvent(new TableModelEvent(this, index, index, -1, TableModelEvent.DELETE));
    }
	
	/**
	 * Removes the rows in the given range from the selection. The rows
	 * themselves stay in the model.
	 */
	public void removeSelectionInterval(int index1, int index2) {
        removeSelection(index1, index2);
    }
	
	public void removeTableModelListener(TableModelListener listener) {
        _tableModelListeners.remove(listener);
    }
	
	public void setAnchorSelectionIndex(int index) {
        _anchor = (index < 0) ? null : (SortedTableRenderer)_renderers.get(index);
    }
	
	public void setLeadSelectionIndex(int index) {
        _lead = (index < 0) ? null : (SortedTableRenderer)_renderers.get(index);
    }
	
	public void setSelectionInterval(int index1, int index2) {
        clearSelection();
		addSelectionInterval(index1, index2);
    }
	
	/**
	 * Sets the column which is to be sorted and whether or not ascending order
	 * is correct.
	 * 
	 * @param column The column to sort.
	 * @param ascending Whether or not the ascending order is correct.
	 */
	public void setSortColumn(int column, boolean ascending) {
        _sortColumn = column;
		_ascending = ascending;
		for (java.util.Iterator iter = _listeners.iterator(); iter.hasNext(); ) {
            ((SortedTableModelListener)iter.next()).sortedColumnChanged(this, _sortColumn, _ascending);
		}
		sort();
    }
	
	/**
	 * Sets the default sort column and whether or not ascending order is
	 * correct.
	 * 
	 * @param column The column to sort.
	 * @param ascending Whether or not the ascending order is correct.
	 */
	public void setDefaultSortColumn(int column, boolean ascending) {
        _defaultSortColumn = column;
		_defaultAscending = ascending;
    }
	
	public void setValueAt(Object value, int row, int column) {
        ((SortedTableRenderer)_renderers.get(row)).setValue(column, value);
    }
	
	public void setValueIsAdjusting(boolean newValue) {
        _isAdjusting = newValue;
		
        // Ending an adjustment sends one event covering every range that changed during it.
        if ((!_isAdjusting) && (_minimumUpdate != -1)) {
			fireListSelectionEvent(_minimumUpdate, _maximumUpdate);
        }
    }
	
	public void setSelectionMode(int selectionMode) {
        _mode = selectionMode;
    }
	
	/**
	 * Called to notify the model that that a renderer has changed. Which
	 * columns in the renderer have changed can be specified.
	 * <OL>
	 * <LI>If the column(s) changed include the column being sorted, the
	 * model is re-sorted.</LI>
	 * <LI>If the column(s) changed are disjointed from the column being
	 * sorted, only the cells that have changed will be marked as updated.</LI>
	 * </OL>
	 * 
	 * @param renderer The renderer which has changed.
	 * @param startColumn The first column that changed.
	 * @param endColumn The final column that changed.
	 */
	public void update(SortedTableRenderer renderer, int startColumn, int endColumn) {
        if (_renderers.contains(renderer)) {
			// Sort column -1 means unsorted; a change that touches the sort column can move the
			// row, so the whole model is resorted.
			if ((_sortColumn != -1) && (_sortColumn >= startColumn) && (_sortColumn <= endColumn)) {
				sort();
            } else {
				/* Mark only the affected rows. */
				int row = _renderers.indexOf(renderer);
				for (int i = startColumn; i <= endColumn; i++) {
                    fireTableModelEvent(new TableModelEvent(this, row, row, i, TableModelEvent.UPDATE));
                }
			}
        }
    }
	
	/**
	 * Alternate form of updating which treats all columns of the renderer as
	 * changed. If a sort column is set the model is re-sorted, otherwise the
	 * row is marked as updated. If you only want to update certain columns
	 * <I>-AND</I> those columns are not the column being sorted use the other
	 * form of this method.
	 * 
	 * @param renderer The renderer which has changed. All columns are assumed
	 * to be a part of this change.
	 * @see com.dranotia.util.SortedTableModel#update(SortedTableRenderer,int,int)
	 */
	public void update(SortedTableRenderer renderer) {
        if (_renderers.contains(renderer)) {
			if (_sortColumn != -1) {
				/*
				 * The row will be placed in sorted order by the sort command.
				 */
				sort();
            } else {
				/* We just mark the row.  Nothing else here. */
				fireTableModelEvent(new TableModelEvent(this, _renderers.indexOf(renderer), _renderers.indexOf(renderer), -1, TableModelEvent.UPDATE));
            }
        }
    }
	
	/*
	 * Binary search for the index at which the renderer should be inserted.
	 * 
	 * @param renderer The row to compare.
	 * 
	 * @param from The row to compare against (where the search should start)
	 * 
	 * @param to The final row to compare against.
	 */
	protected int compare(SortedTableRenderer renderer, int from, int to) {
        // The search narrows to two adjacent rows and returns the upper one, so a value equal to
        // the middle row goes after it. Callers must ensure the value sorts strictly between the
        // rows at from and to. For rows 0..4: middle 2, then 2..4, middle 3, then 3..4 returns 4.
        // A row's value may change on a conduit thread between addRenderer's reads, which then
        // passes from == to: that one row is the answer.
        int middle = (from + to) / 2;
		int result = middle;
        
		try {
			if ((to - from) <= 1) {
				result = to;
            } else if (SortedLinkedList.compare(renderer.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(middle)).getValue(_sortColumn).toString(), _ascending) < 0) {
				result = compare(renderer, from, middle);
            } else {
				result = compare(renderer, middle, to);
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
		}
        
		return result;
    }
	
	protected void fireListSelectionEvent(int minimum, int maximum) {
        for (Iterator iter = _listSelectionListeners.iterator(); iter.hasNext(); ) {
			((ListSelectionListener)iter.next()).valueChanged(new ListSelectionEvent(_table, minimum, maximum, _isAdjusting));
		}
        // While adjusting, the range of each event is merged into _minimumUpdate/_maximumUpdate
        // for the closing event in setValueIsAdjusting; any event outside an adjustment resets
        // them.
        if (_isAdjusting) {
			_minimumUpdate = _minimumUpdate == -1 ? minimum : _minimumUpdate < minimum ? _minimumUpdate : minimum;
			_maximumUpdate = _maximumUpdate == -1 ? maximum : _maximumUpdate > maximum ? _maximumUpdate : maximum;
        } else {
			_minimumUpdate = -1;
			_maximumUpdate = -1;
        }
    }
	
	protected void fireTableModelEvent(TableModelEvent event) {
        for (Iterator iter = _tableModelListeners.iterator(); iter.hasNext(); ) {
            ((TableModelListener)iter.next()).tableChanged(event);
		}
    }
	
	/**
	 * Removes selection from interval specified
	 */
	protected void removeSelection(int index1, int index2) {
        int minimum = index1 < index2 ? index1 : index2;
		int maximum = index1 > index2 ? index1 : index2;
		
		for (int i = minimum; i <= maximum; i++) {
            try {
                _selected.remove(_renderers.get(i));
            } catch (ArrayIndexOutOfBoundsException exception) {
			}
        }
		
		// The bounds are rebuilt from the rows still selected, while the event reports the range
		// that was asked for.
		_minimumSelected = -1;
		_maximumSelected = -1;
		for (java.util.Iterator selected = _selected.iterator(); selected.hasNext(); ) {
			int indexOfNext = _renderers.indexOf(selected.next());
			_minimumSelected = _minimumSelected == -1 ? indexOfNext : _minimumSelected < indexOfNext ? _minimumSelected : indexOfNext;
			_maximumSelected = _maximumSelected == -1 ? indexOfNext : _maximumSelected > indexOfNext ? _maximumSelected : indexOfNext;
        }
		
		fireListSelectionEvent(minimum, maximum);
    }
	
	/**
	 * Schedules a re-sort of the rows. Repeated calls within the delay
	 * (system property "tableSortDelay", in milliseconds) result in one sort.
	 */
	protected void sort() {
        // The timer and its listener are made once and reused, so the delay property is read only
        // on the first sort.
        if (_sortDelayTimer == null) {
            _timerListener = new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent event) {
                        // The sort runs on the Swing event thread when the timer fires, rebuilding
                        // the list by inserting each row in order into an emptied list. Rows with
                        // equal values keep their previous relative order.
                        // Sort column -1 means unsorted; the rows keep their current order.
                        if (_sortColumn == -1) {
                            return;
                        }
                        _realSortCounter++;
                        
                        // A copy is iterated because _renderers is cleared and refilled in the
                        // same loop.
                        Iterator old_renderers = ((List)((LinkedList)_renderers).clone()).iterator();
                        
                        _renderers.clear();
                    
                        SortedTableRenderer renderer;
                        int size = 0;
                        
                        while (old_renderers.hasNext()) {
                            size = _renderers.size();
                            renderer = (SortedTableRenderer)old_renderers.next();
                            
                            String value = renderer.getValue(_sortColumn).toString(); // get the current value
                            
                            if ((size == 0) ||
                                (SortedLinkedList.compare(value, ((SortedTableRenderer)_renderers.get(size - 1)).getValue(_sortColumn).toString(), _ascending) >= 0)) {
                                _renderers.add(_renderers.size(), renderer);
                            } else if (SortedLinkedList.compare(value, ((SortedTableRenderer)_renderers.get(0)).getValue(_sortColumn).toString(), _ascending) < 0) {
                                _renderers.add(0, renderer);
                            } else {
                                try {
                                    _renderers.add(compare(renderer, 0, size - 1), renderer);
                                } catch (ArrayIndexOutOfBoundsException exception) {
                                    _renderers.add(size, renderer);
                                }
                            }
                        }
                        
                        /* Fire this event off so the user gets some view into what has happened. */
                        fireTableModelEvent(new TableModelEvent(SortedTableModel.this, 0, _renderers.size() - 1, -1, TableModelEvent.UPDATE));
                    }       
                };
            
            // A non-numeric tableSortDelay property makes parseInt throw here.
            int delay_time = Integer.parseInt(System.getProperty("tableSortDelay", "500"));
            _sortDelayTimer = new Timer(delay_time, _timerListener);
            _sortDelayTimer.setRepeats(false);
        }
        
        // _sortCounter counts requests and _realSortCounter counts sorts actually run, so their
        // difference shows how many requests were merged.
        _sortCounter++;
        // restart() pushes the pending sort back by the full delay, so a steady stream of updates
        // postpones the sort until the calls stop.
        _sortDelayTimer.restart();
    }

    public int getSortCounter() {
        return _sortCounter;
    }
    
    public int getRealSortCounter() {
        return _realSortCounter;
    }
    
    public void resetCounters() {
        _sortCounter = 0;
        _realSortCounter = 0;
    }
}
