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
public class VertListPanelWrap extends VertListPanel {

	/**
	 * Same layout as the parent except the button row, which wraps instead of clipping.
	 */
	protected void initialize(
		String caption, String labels[], ActionListener listeners[],
		int buttonCols, int height, int maxButtonWidth, String helpTag) {
		// Set the layout
		setLayout(new BorderLayout());
		// Use a panel in flow layout for the caption and add to the panel
		JPanel captionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		// The list must exist before this point since the label and scroll pane refer to it.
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
		// WrappedFlowLayout adds rows as the width shrinks, so every button stays visible.
		p.setLayout(new WrappedFlowLayout( FlowLayout.LEFT));
		for (int ii = 0; ii < _buttons.length; ii++)
			p.add(_buttons[ii]);
		add(p, BorderLayout.SOUTH);

	}

   public VertListPanelWrap(String caption, String labels[], ActionListener listeners[], int[] mnemonics, int buttonCols, int height, int maxButtonWidth)
   {
        super(caption, labels, listeners, mnemonics, buttonCols, height, maxButtonWidth);
   }

   public VertListPanelWrap(String caption, String labels[], ActionListener listeners[], int[] mnemonics, int buttonCols, int height, int maxButtonWidth, String helpTag)
   {
        super(caption, labels, listeners, mnemonics, buttonCols, height, maxButtonWidth, helpTag);
   }

	/**
	 * Create a VertListPanelWrap with the supplied header label, action listeners and button labels
	 */
	public VertListPanelWrap(String caption, ActionListener add, ActionListener delete, ActionListener deleteAll, ActionListener up, ActionListener down){
		 // Same five-action form as the parent; only the button layout differs.
		 super(caption, add, delete, deleteAll, up, down);
	}
} // VertListPanelWrap
