package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * panel with a scrolling list and buttons displayed horizontally
 */
public class HorzListPanel extends ListPanel {

    /**
     * called by the constructor to initialize the panel
     */
    protected void initialize(String title,
            String[] text,
            ActionListener[] listeners,
            int buttonWidth,
            int buttonHeight,
            int buttonSpacing,
            String mnemonics) {

        // Laid out as the list in the center with the buttons in a column at the east edge.
        setLayout(new BorderLayout());
        if (title != null) {
            // the border for the component
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
                    title));
        }

        // create the buttons
        createButtons(text, listeners, buttonWidth, buttonHeight, buttonSpacing);

        // the list on the left
        add(new JScrollPane(_list), BorderLayout.CENTER);

        // the button panel on the right
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        GridBagConstraints gridbagConstraints = new GridBagConstraints();
        // Buttons keep to the bottom of their column; only the first row gets vertical weight, so
        // the spare space goes above it and pushes the whole stack down.
        gridbagConstraints.anchor = GridBagConstraints.SOUTH;
        gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbagConstraints.weightx = 1.0f;
        gridbagConstraints.gridx = 0;
        gridbagConstraints.insets = new Insets(5, 0, 0, 0); // why is this still needed?
        // Buttons come from createButtons, so it must run before this loop; each button takes the
        // next grid row in array order.
        for (gridbagConstraints.gridy = 0; gridbagConstraints.gridy < _buttons.length; ++gridbagConstraints.gridy) {
            // add some vertical space to the top of the first button to nicely balance the layout
            gridbagConstraints.weighty = (gridbagConstraints.gridy == 0) ? 1.0f : 0.0f;
            buttonPanel.add(_buttons[gridbagConstraints.gridy], gridbagConstraints);
        }
        add(buttonPanel, BorderLayout.EAST);
    }

    public HorzListPanel(
            String title,
            String[] text,
            ActionListener[] listeners,
            int[] mnemonics,
            int buttonWidth,
            int buttonHeight,
            int buttonSpacing) {
        super(title, text, listeners, mnemonics, buttonWidth, buttonHeight, buttonSpacing);
    }

    public HorzListPanel(
            String title,
            ActionListener upListener,
            ActionListener downListener,
            ActionListener addListener,
            ActionListener copyListener,
            ActionListener removeListener) {
        super(title, upListener, downListener, addListener, copyListener, removeListener);
    }
}
// end HorzListPanel.java
