package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A component that contains a list with vertical layout and a set of buttons
 * to perform actions on the list elements
 */
public class VertListPanel extends ListPanel {

	/**
	 * Builds caption on top, list in the centre and buttons below; the list must already exist
	 * because the label and scroll pane wrap it.
	 */
	protected void initialize(
		String caption, String labels[], ActionListener listeners[],
		int buttonCols, int height, int maxButtonWidth, String helpTag) {
		// Set the layout
		setLayout(new BorderLayout());
		// Use a panel in flow layout for the caption and add to the panel
		JPanel captionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		// The label is tied to the list and also serves as the anchor for the help button.
		MVPLabel label = new MVPLabel(caption, _list);
		captionPanel.add(label);
		// Create the help button if requested and add
		if (helpTag != null){
			MVPHelpButton hb = new MVPHelpButton(label, helpTag);
			hb.setBackground(Color.white);			
			captionPanel.add(hb);
		}
		add(captionPanel, BorderLayout.NORTH);
		// Create the buttons and add to the panel
		createButtons(labels, listeners, buttonCols, height, maxButtonWidth);
		// Make the list scrollable and add to the panel
		JScrollPane scrollPane = new JScrollPane(_list);
		add(scrollPane, BorderLayout.CENTER);

		// Add the buttons to the panel
		JPanel p = new JPanel();
		// A plain FlowLayout keeps buttons on one row, so extra ones are clipped when the panel is
		// narrow.
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		for (int ii = 0; ii < _buttons.length; ii++)
			p.add(_buttons[ii]);
		add(p, BorderLayout.SOUTH);
	}

	/**
	 * Create a VertListPanel with the supplied header label, action listeners and button labels
	 */
	public VertListPanel(
		String caption, String labels[], ActionListener listeners[],
		int[] mnemonics, int buttonCols, int height, int maxButtonWidth) {
		// The superclass constructor receives the layout parameters, and the buttons and list are
		// built through initialize.
		super(caption, labels, listeners, mnemonics, buttonCols, height, maxButtonWidth);
	}

	/**
	 * Create a VertListPanel with the supplied header label, action listeners and button labels
	 */
	public VertListPanel(
		String caption, String labels[], ActionListener listeners[],
		int[] mnemonics, int buttonCols, int height, int maxButtonWidth, String helpTag) {
		super(caption, labels, listeners, mnemonics, buttonCols, height, maxButtonWidth, helpTag);
	}

	/**
	 * Create a VertListPanel with the supplied header label, action listeners and button labels
	 */
	public VertListPanel(
		String caption,
		ActionListener add,
		ActionListener delete,
		ActionListener deleteAll,
		ActionListener up,
		ActionListener down) {
		// Convenience form that supplies only the five standard list actions.
		super(caption, add, delete, deleteAll, up, down);
	}

} // VertListPanel
