package com.dranotia.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Pick panel whose right-hand list can be reordered with up and down buttons; moves are reported
 * to OrderedListPickPanelListeners.
 */
public class OrderedListPickPanel extends ListPickPanel implements ListSelectionListener
{
	//Member Variables
	/** Model used for list in right column.*/
	DefaultListModel _model;

	/** Button that moves the item up*/
	MVPArrowButton _upButton = new MVPArrowButton(SwingConstants.NORTH);

	/** Button that moves the item down*/
	MVPArrowButton _downButton = new MVPArrowButton(SwingConstants.SOUTH);
	
	/** JPanel on which up and down buttons reside*/
	JPanel _upDownPanel;

	/** If false, when updateUpDown is called, no action is taken.*/
	boolean _okToUpdateUpDown = true;
	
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

		// _upDownPanel is created in constructor, but just to be sure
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
	 * Creates the model.
	 * <p>
	 * @return the new list model
	 */
	protected ListModel getRightListModel()
	{
		// Called while the base class builds, so _model must exist before any of the onAdd,
		// onRemove or move methods run.
		_model = new DefaultListModel();

		return _model;
	}
	
	/**
	 * Creates the selection model.
	 * <p>
	 * @return the new selection model
	 */
	protected ListSelectionModel getRightListSelectionModel()
	{
		return new DefaultListSelectionModel();
	}
	
	/**
	 * Adds the item to the right list's model.
	 * <p>
	 * @param item The item to add to the right panel.
	 */
	protected void onAddItemToRight(Object item)
	{
		_model.addElement(item);

		// Adding may make the selected item no longer last, so the down button is re-evaluated.
		updateUpDown();
	}
    
	/**
	 * Called when the down button pressed.
	 */
	protected void onDown()
	{
		// The down button is enabled only for a single selection that is not last, keeping index +
		// 1 in range.
		int index = getRightList().getSelectedIndex();
		Object item = _model.elementAt(index);

		// Suspending updates stops the remove and add from disabling both buttons through
		// selection events.
		_okToUpdateUpDown = false;
		// With equal items in the list, removeElement takes the first match, which may not be the
		// selected one.
		_model.removeElement(item);
		_model.add(index + 1, item);
		getRightList().setSelectedValue(item, true);	
		_okToUpdateUpDown = true;
		updateUpDown();
		
		for (Enumeration e = _listeners.elements(); e.hasMoreElements(); )
		{
			((OrderedListPickPanelListener)e.nextElement()).itemReordered(this, item);	
		}
	}

	/**
	 * Removes the item from the right list's model.
	 * <p>
	 * @param item The item to remove from the right panel.
	 */
	protected void onRemoveItemFromRight(Object item)
	{
		_model.removeElement(item);
		updateUpDown();
	}
	
	/**
	 * Called when the up button pressed.
	 */
	protected void onUp()
	{	
		// The up button is enabled only when index is above 0, so index - 1 is never negative.
		int index = getRightList().getSelectedIndex();
		Object item = _model.elementAt(index);
		
		_okToUpdateUpDown = false;		
		_model.removeElement(item);
		_model.add(index - 1, item);
		getRightList().setSelectedValue(item, true);	
		_okToUpdateUpDown = true;
		updateUpDown();

		for (Enumeration e = _listeners.elements(); e.hasMoreElements(); )
		{
			((OrderedListPickPanelListener)e.nextElement()).itemReordered(this, item);	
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
			int[] selected = getRightList().getSelectedIndices();

			if (selected.length == 1)
			{
				_upButton.setEnabled(selected[0] > 0);
				// Bounds come from _model, which backs the right list; for 3 items index 2 cannot
				// move down.
				_downButton.setEnabled(selected[0] < _model.getSize() - 1);
			}
			else
			{
				_upButton.setEnabled(false);
				_downButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Constructs an OrderedListPickPanel with a tooltip string
	 *
	 * @param title The question being asked.
	 *
	 * @param leftLabel Label above pick panel's left list.
	 *
	 * @param rightLabel Label above pick panel's right list.
	 *
	 * @param rightMax Maximum number of items shown in right list
	 *			
	 * @param leftTooltip Tooltip for the left list.
	 *
	 * @param rightTooltip Tooltip for the right list.
	 */
	public OrderedListPickPanel(String title, String leftLabel, String rightLabel, int rightMax, String leftTooltip, String rightTooltip)
	{
		super(title, leftLabel, rightLabel, rightMax, leftTooltip, rightTooltip);
			
		_upDownPanel =  new JPanel(new GridLayout(2, 1, 2, 2));

		_upButton.setEnabled(false);
		_upButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				 onUp();
			}
		});

		_upDownPanel.add(_upButton);

		_downButton.setEnabled(false);
		_downButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				 onDown();
			}
		});
		
		_upDownPanel.add(_downButton);
		_upDownPanel.setMinimumSize(_upDownPanel.getPreferredSize());

		final GridBagConstraints gbc = new GridBagConstraints();
		// Column 5, row 1 places the buttons to the right of the right list in the parent's grid
		// layout.
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(0, 5, 0, 0);

		add(_upDownPanel, gbc);

		getRightList().addListSelectionListener(this);
	}
	
	/**
	 * Construct a pick list panel.
	 *
	 * @param title The question being asked.
	 *
	 * @param leftLabel Label above pick panel's left list.
	 *
	 * @param rightLabel Label above pick panel's right list.
	 *
	 * @param rightMax Max number of items shown in right list
	 */
	public OrderedListPickPanel(String title, String leftLabel, String rightLabel, int rightMax)
	{
		this(title, leftLabel, rightLabel, rightMax, null, null);
	}
	
	/**
	 * Constructs a pick list panel.
	 *
	 * @param leftLabel Label above pick panel's left list.
	 *
	 * @param rightLabel Label above pick panel's right list.
	 */
	public OrderedListPickPanel(String leftLabel, String rightLabel)
	{
		// The shorter constructors use 255 as the right list maximum.
		this("", leftLabel, rightLabel, 255, null, null);
	}
	
	/**
	 * Constructs a pick list panel.
	 *
	 * @param title The title name.
	 */
	public OrderedListPickPanel(String title)
	{
		this(title, "", "", 255, null, null);
	}
	
	/**
	 * Constructs a pick list panel. Calls another constructor.
	 */
	public OrderedListPickPanel()
	{
		this("", "", "", 255, null, null);
	}
}
