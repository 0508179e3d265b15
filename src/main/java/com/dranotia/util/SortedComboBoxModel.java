/*
 * Adds combo-box selection to the sorted list model. The selected item is kept apart from the
 * sorted contents and need not be one of them.
 */
package com.dranotia.util;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;

public class SortedComboBoxModel extends SortedListModel implements ComboBoxModel
{
	/**
   	 * The currently selected item in the combo box
     */
  	Object _selected;

	/**
  	 * Constructor
  	 */
  	public SortedComboBoxModel() {
  		super();
		_selected = null;
  	}

	public Object getSelectedItem()
	{
		return _selected;
	}

	public void setSelectedItem(Object anItem)
	{
		_selected = anItem;
		// The range -1 to -1 names no row, because only the selection changed and the sorted
		// contents did not.
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
	}
}
