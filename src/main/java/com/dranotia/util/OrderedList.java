package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel holding a list with up and down arrow buttons that move the single selected item one place
 * and report the move to OrderedListListeners.
 */
public class OrderedList extends JPanel implements ListDataListener, ListSelectionListener
{
	//Member Variables

	/** Button that moves the item up*/
	MVPArrowButton	 _upButton = new MVPArrowButton(SwingConstants.NORTH);

	/** Button that moves the item down*/
	MVPArrowButton _downButton = new MVPArrowButton(SwingConstants.SOUTH);
	
	/** JPanel on which up and down buttons reside*/
	JPanel _upDownPanel = new JPanel();

	/** Reference to the list*/
	MVPList _list;

	/** List of OrderedListListeners.*/ 
	Vector _listeners = new Vector(3, 3);

	/** If false, when updateUpDown is called, no action is taken.*/
	boolean _okToUpdateUpDown = true;
	
	/**
	 * Add an OrderedList listener.
	 *
	 * @param listener the listener to be added
	 */
	public void addListener(OrderedListListener listener)
	{
		_listeners.addElement(listener);
	}
	
	/**
	 * Called when the contents of the list changed.
	 *
	 * @param event the event
	 */
	public void contentsChanged(ListDataEvent event)
	{
		// Every add, removal or content change logs to standard output before refreshing the
		// buttons.
		System.out.println("Contents changed!");
		updateUpDown();
	}
	
	/**
	 * Return the list of the items.
	 *
	 * @return The list
	 */
	public JList getList()
	{
		return _list;
	}
	
	/**
	 * Called when the interval of the list changed.
	 *
	 * @param event the event
	 */
	public void intervalAdded(ListDataEvent event)
	{
		contentsChanged(event);
	}
	
	/**
	 * Called when the interval of the list changed.
	 *
	 * @param event the event
	 */
	public void intervalRemoved(ListDataEvent event)
	{
		contentsChanged(event);
	}
	
	/**
	 * Remove an OrderedList listener.
	 *
	 * @param listener the listener to be removed
	 */
	public void removeListener(OrderedListListener listener)
	{
		_listeners.removeElement(listener);
	}
	
	/**
	 * Overrides setBackground in JPanel
	 * <p>
	 * @param value the new color.
	 *
	 * @see java.awt.Component#setBackground
	 */
	public void setBackground(Color value)
	{
		super.setBackground(value);

		// _upDownPanel may not exist yet during superclass construction
		try{
			_upDownPanel.setBackground(value);
		}
		catch (NullPointerException npe)
		{
		}	
	}
	
	/**
	 * Set if this panel is enabled.
	 *
	 * @param enabled true to enable
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// Enabling does not turn both buttons on; they follow the selection, so the top item still
		// cannot move up.
		if (enabled)
		{
			updateUpDown();
		}
		else
		{
			_upButton.setEnabled(false);
			_downButton.setEnabled(false);
		}
	}
	
	/**
   	 * Called when list selected value changed
	 *
	 * @param evt the event that was invoked
	 */
	public void valueChanged(ListSelectionEvent evt)
	{
		updateUpDown();
	}
	
	/**
	 * Called when the down button pressed.
	 */
	protected void onDown()
	{
		// Only called from the down button, which updateUpDown enables only for one selected item
		// that is not last, so index + 1 stays within the model.
		int index = _list.getSelectedIndex();
		DefaultListModel model = (DefaultListModel)_list.getModel();
		Object item = model.elementAt(index);

		// Removing and re-adding the item fires list events; updates are suspended so the buttons
		// do not flicker off while nothing is selected.
		_okToUpdateUpDown = false;
		// removeElement drops the first equal element; with duplicates in the list a different
		// copy than the selected one may move.
		model.removeElement(item);
		model.add(index + 1, item);
		_list.setSelectedValue(item, true);	
		_okToUpdateUpDown = true;
		// Refreshed once after the selection is restored; e.g. moving index 2 of 4 to 3 disables
		// the down button.
		updateUpDown();
		
		for (Enumeration e = _listeners.elements(); e.hasMoreElements(); )
		{
			((OrderedListListener)e.nextElement()).itemReordered(this, item);	
		}		
	}
	
	/**
	 * Called when the up button pressed.
	 */
	protected void onUp()
	{	
		// The up button is enabled only when index is above 0, so index - 1 is at least 0.
		int index = _list.getSelectedIndex();
		DefaultListModel model = (DefaultListModel)_list.getModel();
		Object item = model.elementAt(index);
		
		_okToUpdateUpDown = false;		
		model.removeElement(item);
		model.add(index - 1, item);
		_list.setSelectedValue(item, true);	
		_okToUpdateUpDown = true;
		updateUpDown();

		for (Enumeration e = _listeners.elements(); e.hasMoreElements(); )
		{
			((OrderedListListener)e.nextElement()).itemReordered(this, item);	
		}				
	}
	
	/**
	 * Enable and disable the buttons by examining the selected indices of
	 * the list.
 	 *
	 */
	protected void updateUpDown()
	{
		if (_okToUpdateUpDown)
		{
			int[] selected = _list.getSelectedIndices();

			// Zero or several selected items disable both buttons, since a move works on one item.
			if (selected.length == 1)
			{
				_upButton.setEnabled(selected[0] > 0);
				// For a list of 5 items, index 4 is last and cannot move down.
				_downButton.setEnabled(selected[0] < _list.getModel().getSize() - 1);
			}
			else
			{
				_upButton.setEnabled(false);
				_downButton.setEnabled(false);
			}
		}
	}

	/**Constructs OrderedList with given Object.
	 *
	 * @param arr Given Object.
	 */
	public OrderedList(Object[] arr)
	{
		this(new MVPList(arr));
	}	
	
	/** Constructs OrderedList with given Vector.
	 *
	 * @param vector Vector given.
	 */
	public OrderedList(Vector vector)
	{
		this(new MVPList(vector));
	}
	
	/** Constructs OrderedList*/
	public OrderedList()
	{
		this(new MVPList());
	}
	
	/**Constructs an OrderedList. Private.
	 *
	 * @param list given list to construct orderedlist.
	 */
	private OrderedList(MVPList list)
	{
		_list = list;

		setLayout(new BorderLayout());		
		_list.addListSelectionListener(this);
		// Listening to the model keeps the buttons right when items are added or removed from
		// outside; a model replaced later is not watched.
		_list.getModel().addListDataListener(this);
		
		add(new JScrollPane(_list), BorderLayout.CENTER);

		_upDownPanel.setLayout(new GridBagLayout());

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 5, 5);
		gbc.gridx = 0;
			
		_upButton.setEnabled(false);
		_upButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				 onUp();
			}
		});
		gbc.gridy = 0;
		_upDownPanel.add(_upButton, gbc);
		_downButton.setEnabled(false);
		_downButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				 onDown();
			}
		});

		gbc.gridy++;

		_upDownPanel.add(_downButton, gbc);

		add(_upDownPanel, BorderLayout.EAST);
	}
}
