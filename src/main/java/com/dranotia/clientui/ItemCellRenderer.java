/*
 * Draws each entry of a list management panel's list as the default Swing label, with the icon
 * held by that entry added.
 */
package com.dranotia.clientui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders list items with their icons.
 */
class ItemCellRenderer extends DefaultListCellRenderer
{
	private final ListManagementPanel owner;
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The same label is reused for every cell, so a null value must clear the icon left by the
		// previous cell; any non-null value must be an Item or the cast throws.
		label.setIcon(value != null ? ((ListManagementPanel.Item)value).getIcon() : null);
		return label;
	}
	ItemCellRenderer(ListManagementPanel o)
	{
		owner = o;
	}
}
