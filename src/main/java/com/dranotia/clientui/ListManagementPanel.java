package com.dranotia.clientui;

import com.dranotia.util.SortedListModel;
import com.dranotia.util.VertListPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps a list of items keyed by id, with at most one unsaved item (_newItem) shown in the list
 * but not yet in _items until an id arrives for it.
 */
public abstract class ListManagementPanel extends MVPanel implements ListSelectionListener
{
    //////////////////////////////////////
    // Class Item
    //////////////////////////////////////
    public class Item 			
	{	String	_name;
		String	_id;
		Icon	_icon;
		public String toString()
			{	return _name;
			}
		protected Icon getIcon()
			{	return _icon;
			}
		protected String getId()
			{	return _id;
			}
		protected void setId(String id)
			{	_id = id;
			}
		protected boolean update(String newName, Icon newIcon)
			{	_icon = newIcon;
				if (!_name.equals(newName))
				{	_name = newName;
					return true;
				}
				else
					return false;
			}
		protected Item(String id, String name, Icon icon)
			{	_id = id; 
				_name = name; 
				_icon = icon;
			}
	}
	
    //////////////////////////////////////
    // Class ListManagementPanel
    //////////////////////////////////////
    protected HashMap _items = new HashMap(20);
    protected VertListPanel _itemList;
    protected Item _newItem = null;
	String _newItemDisplay;
	String _newItemKey;
	boolean _removingItem = false;

	/*********************************************
	 * Override this if you want to add components to the listmanagement panel.
	 *
	 * @param panel JPanel
	 */
	public void addOtherComponents(JPanel panel)
	{	panel.add(new JPanel());
	}

	/*********************************************
	 * Handles panel events.
	 * Button indexes: 0 = New, 1 = Copy, 2 = Remove.
	 *
	 */
	public boolean eventOccurred(Object sender, Object userData, int event)
	{
		switch (event)
		{
			case 10:
				{	setEnabled(true);
					break;
				}

			case 1:
				// Only acts while an unsaved item exists; otherwise a selection change passes
				// straight to the superclass.
				if (_newItem != null && !this.alreadyHandled(userData, event))
				{	if (sender != this && ((String)userData).length() > 0)		// We have an ID for a new item, it is added and selected
					{	if (_items.containsKey(userData))					//  This handles over-write.
						{	Item replacedItem = (Item)_items.get(userData);			//   The ItemList may have something valid for userData
							// The old entry is removed from both map and model so the id maps to
							// _newItem alone; _newItem takes over the replaced item's name and
							// icon.
							_items.remove(userData);								//   Thus, maintain the _newItem in the ItemList
							((SortedListModel)_itemList.getList().getModel()).removeItem(replacedItem);
							_newItem.update(replacedItem.toString(), 
											replacedItem.getIcon());				//   _newItem is temporary; "over-write" it, then make it permanent.
						}
						// Once the item has a real id, New and Copy are enabled again.
						_newItem.setId((String)userData);
						_items.put(userData, _newItem);					
						_newItem = null;
						_itemList.enableButton(0, true);
						_itemList.enableButton(1, true);
						return true;
					}
					// Self-sent events carry the selected item's id, so an id other than the
					// unsaved item's means the user moved off it and it is discarded.
					if (!userData.equals(_newItem.getId()))
					{	super.eventOccurred(sender, userData, event);
						Item removedItem = _newItem;                        // Another item was selected: drop the unsaved new item.
						_newItem = null;
						JList itemList = _itemList.getList();
						((SortedListModel)itemList.getModel()).removeItem(removedItem);
						_itemList.enableButton(0, true);
						// Copy needs a selection to copy from.
						_itemList.enableButton(1, !itemList.isSelectionEmpty());
						this.enableOtherItems(itemList);
						return true;
					}
				}
				return super.eventOccurred(sender, userData, event);
		}
		return super.eventOccurred(sender, userData, event);
	}

	/*********************************************
	 * All access to itemList's model should allow this
	 *  to change the editability of items in the list.
	 *
	 */
	public void enableOtherItems(JList itemList)
	{
	}

	/*********************************************
	 * Enables/Disables this object.
	 *
	 */
	public void setEnabled(boolean enable)
	{	super.setEnabled(enable);
		_itemList.setEnabled(enable);
		JList itemList = _itemList.getList();
		// New and Copy stay off while an unsaved item exists, so there is never more than one.
		_itemList.enableButton(0, enable && _newItem == null);
		_itemList.enableButton(1, enable && !itemList.isSelectionEmpty() && _newItem == null);
		// Remove stays off until a pending removal finishes, which clears _removingItem.
		_itemList.enableButton(2, enable && !itemList.isSelectionEmpty() && !_removingItem);
	}

	/*********************************************
	 * From ListSelectionListener
	 *
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Runs only once per finished selection change; it is deferred so the list has settled
		// before the selection is read. An empty selection is sent as an empty string, which the
		// event 1 handler treats as a plain selection change.
		if (!e.getValueIsAdjusting()) 
		{	SwingUtilities.invokeLater(new Runnable()
			{	public void run() 
				{JList itemList = _itemList.getList();
					eventOccurred(ListManagementPanel.this, (itemList.isSelectionEmpty() ? new String() : ((Item)itemList.getSelectedValue()).getId()), 1);
				}
			});
		}
	}

	/*********************************************
	 * Add a new item
	 *
	 * @param id String
	 * @param displayName String
	 */
	protected void addItem(final String id, final String displayName)
	{
		addItem(id, displayName, null);
	}

	/*********************************************
	 * Add a new item
	 *
	 * @param id String
	 * @param displayName String
	 * @param icon Icon
	 */
	protected void addItem(final String id, final String displayName, final Icon icon)
	{	SwingUtilities.invokeLater(new Runnable()
		{	public void run()
			{
				// The panel is not notified of selection changes while the item is re-sorted, so a
				// reorder does not count as the user leaving an unsaved item.
				if (_items.containsKey(id))
				{	Item item = (Item)_items.get(id);
					item.update(displayName, icon);
					JList itemList = _itemList.getList();
					itemList.removeListSelectionListener(ListManagementPanel.this);
					((SortedListModel)itemList.getModel()).setItemChanged(item);				
					itemList.addListSelectionListener(ListManagementPanel.this);
				}
				else
				{	Item item = new Item(id, displayName, icon);
					_items.put(id, item);
					((SortedListModel)_itemList.getList().getModel()).addItem((Object)item);
				}
			}
		});
	}

	/*********************************************
	 * This is called when a copy event occurs.
	 *
	 */
	protected void onCopy()
	{
            setEnabled(false);
            // The id is the selected item's id with "CopyOf" in front, for example "abc" gives
            // "CopyOfabc". This assumes an item is selected; Copy is enabled only then.
            _newItem = new Item("CopyOf" + ((Item)_itemList.getList().getSelectedValue()).getId(), _newItemDisplay, null);
            JList itemList = _itemList.getList();
            ((SortedListModel)itemList.getModel()).addItem(_newItem);
            itemList.setSelectedValue(_newItem, true);
	}

	/*********************************************
	 * This is called when a new event occurs.
	 * Override this if you need other fields cleared.
	 *
	 */
	protected void onNew()
	{
            // Disabling first turns off New, Copy and Remove before _newItem is set.
            setEnabled(false);
            _newItem = new Item(new String(_newItemKey), _newItemDisplay, null);
            JList itemList = _itemList.getList();
			((SortedListModel)itemList.getModel()).addItem(_newItem);
            itemList.setSelectedValue(_newItem, true);
	}

	/*********************************************
	 * This is called when a remove event occurs.
	 *
	 */
	protected void onRemove()
	{	final Item item = (Item)_itemList.getList().getSelectedValue();
		// This is captured before the events below, which may clear _newItem or the selection.
		final boolean isNewItem = item == _newItem;
		eventOccurred(this, new String(), 3);
		eventOccurred(this, new String(), 1);		// Clear the list selection.
		// An unsaved item is dropped by the selection-clearing event, so only saved items are
		// removed via the conduit. Remove stays disabled until removeItem(id) or updateItemList
		// resets _removingItem.
		if (!isNewItem)
		{	_removingItem = true;
			_conduit.post(new Runnable()
						  {	public void run()
							{	removeItem(item.getId(), item.toString());
							}
						  }
			);
		}
	}

	/*********************************************
	 * Remove an item
	 *
	 * @param id String
	 */
	protected void removeItem(final String id)
	{	SwingUtilities.invokeLater(new Runnable()
		{	public void run()
			{	Item item = (Item)_items.get(id);
				// If the id is unknown, the item is null and nothing in the model matches it.
				_items.remove(id);	
				((SortedListModel)_itemList.getList().getModel()).removeItem(item);
				_removingItem = false;
				_itemList.enableButton(2, isEnabled() && !_itemList.getList().isSelectionEmpty());				
			}
		});
	}

	/*********************************************
	 * Remove an item, default operation
	 *
	 * @param id String
	 * @param displayName String
	 */
    protected abstract void removeItem(final String id, final String displayName);

	/*********************************************
	 * Update an item
	 *
	 * @param id String
	 * @param displayName String
	 */
	protected void updateItem(final String id, final String displayName)
	{
		updateItem(id, displayName, null);
	}

	/*********************************************
	 * Update an item
	 *
	 * @param id String
	 * @param displayName String
	 * @param icon Icon
	 */
	protected void updateItem(final String id, final String displayName, final Icon icon)
	{	SwingUtilities.invokeLater(new Runnable()
		{	public void run()
			{	Item item = (Item)_items.get(id);
				// The id must already be in _items or this throws NullPointerException on the
				// event thread.
				item.update(displayName, icon);
				((SortedListModel)_itemList.getList().getModel()).setItemChanged(item);
			}
		});
	}

	/*********************************************
	 * Updates the itemlist. Removes all items not in passed hashmap.
	 * Adds items from passed hashmap.
	 *
	 * @param passedItems A HashMap of display names indexed by id.
	 */
	protected void updateItemList(final HashMap passedItems)
	{	updateItemList(passedItems, new HashMap(1));
	}

	/*********************************************
	 * Updates the itemlist. Removes all items not in passed hashmap.
	 * Adds items from passed hashmap.
	 *
	 * @param passedItems A HashMap of display names indexed by id.
	 * @param icons A HashMap of Icons indexed by id.
	 */
	protected void updateItemList(final HashMap passedItems, final HashMap icons)
	{	SwingUtilities.invokeLater(new Runnable()
		{	public void run()
			{
				{	JList itemList = _itemList.getList();
					SortedListModel model = (SortedListModel)itemList.getModel();
					itemList.removeListSelectionListener(ListManagementPanel.this);
					// The loop works on a copy because _items is modified while it iterates.
					HashMap clonedItems = (HashMap)_items.clone();
					for (Object displayNameObj : clonedItems.keySet())		// Remove any items not being added
					{	String id = (String)displayNameObj;
						if (!passedItems.containsKey(id))
						{	model.removeItem(_items.get(id));
							_items.remove(id);
						}
					}
					// New items are collected and added in one call after the loop.
					Vector itemsToAdd = new Vector(10, 10);
					for (Object displayNameObj : passedItems.keySet())			// Add/Replace entries.
					{	String id = (String)displayNameObj;
						String displayName = (String)passedItems.get(id);
						if (!_items.containsKey(id))
						{	Item newItem = new Item(id, displayName, (Icon)icons.get(id));
							itemsToAdd.addElement(newItem);
							_items.put(id, newItem);
						}
						else
						{	Item item = (Item)_items.get(id);
							// Icons are always replaced, but the model is only notified when the
							// name changes.
							if (item.update(displayName, (Icon)icons.get(id)))		// only need to update list if item is changed.
								model.setItemChanged(item);
						}
					}
					if (itemsToAdd.size() > 0)
						model.addItems(itemsToAdd);
					// The listener is added back only after all edits, so no selection events
					// reach the panel mid-sync.
					itemList.addListSelectionListener(ListManagementPanel.this);
					itemList.revalidate();
					itemList.repaint();
		
				}
				// A full refresh ends any pending removal.
				_removingItem = false;
				_itemList.enableButton(2, isEnabled() && !_itemList.getList().isSelectionEmpty());				
			}
		}
		);
	}

	/*********************************************
	 * Class Constructor
	 *
	 * @param conduit OutputConduit
	 * @param newKey A string key used when the New button is pressed.
	 * @param newLabelKey The label field that should get used for the
	 * name for the New Item
	 * @param listTitleGroup String
	 * @param otherTitleGroup String
	 */
	protected ListManagementPanel(final OutputConduit conduit, String newKey, String newLabelKey,  String listTitleGroup,  String otherTitleGroup)
    {	super(conduit);
		// The placeholder name is the label wrapped in angle brackets, for example "Printer" shows
		// as "<Printer>".
		_newItemDisplay = "<" + VisualProxy._labels.getString(newLabelKey) + ">";
		_newItemKey = newKey;

		this.setLayout(new BorderLayout());
		this.setBorder(	BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(2, 1));
		final String ADD = "New";
		final String REMOVE = "Remove";
		final String COPY = "Copy";
		final String labels[] = { ADD, COPY, REMOVE };
		final ActionListener funcs[] = 
		{	new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	onNew();
				} 
			},
			new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	onCopy();
				}
			},
			new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	onRemove();
				}
			} 
		};
		// The button indexes follow the order of labels: 0 New, 1 Copy, 2 Remove.
		_itemList = new VertListPanel(listTitleGroup, labels, funcs, new int[]{}, -1, -1, 2);
		_itemList.enableButton(1, false);
		_itemList.enableButton(2, false);

		final JList itemList = _itemList.getList();
		itemList.setCellRenderer(new ItemCellRenderer(ListManagementPanel.this));
		itemList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				Item removeItem = (Item)itemList.getSelectedValue();
				// Copy is disabled when the unsaved item is selected, so it cannot be copied
				// before it has an id.
				_itemList.enableButton(1, (removeItem != null && removeItem != ListManagementPanel.this._newItem));
				_itemList.enableButton(2, (removeItem != null && !_removingItem));
			}
		});
		itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		panel.add(_itemList);
		addOtherComponents(panel);
		this.add(panel, BorderLayout.CENTER);
		// This is registered last so the button listener above is already set up.
		itemList.addListSelectionListener(this);
    }
}
