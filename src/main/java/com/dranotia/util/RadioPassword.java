package com.dranotia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * a password field with associated radiobuttons
 *
 * the last radiobutton corresponds to the password
 *
 * @see     ActionListener
 */
public class RadioPassword extends JPanel implements ActionListener {

    /**
     * Field initializers run only after the JPanel constructor returns, so overrides called from
     * that constructor find these still null.
     */
    JPasswordField _password = new JPasswordField();
    /**
     * Holds the choice buttons in order, then the password button that initialize adds last.
     */
    Vector _radioButtons = new Vector(3, 3);
    Vector _listeners = new Vector(3, 3);

    public RadioPassword(String[] choices) {
        // create a JRadioButton for each choice
        for (int index = 0; index < choices.length; ++index) {
            _radioButtons.addElement(new JRadioButton(choices[index]));
        }

        initialize();
    }

    public RadioPassword(Collection choices) {
        // create a JRadioButton for each choice
        for (Iterator iterator = choices.iterator(); iterator.hasNext();) {
            _radioButtons.addElement(new JRadioButton((String)iterator.next()));
        }

        initialize();
    }


    public void actionPerformed(ActionEvent event) {
        ActionEvent newEvent;

        // Events from the inner buttons and field are sent on with this panel as the source,
        // keeping their ID and command.
        newEvent = new ActionEvent(this, event.getID(), event.getActionCommand());

        for (Enumeration listeners = _listeners.elements(); listeners.hasMoreElements();) {
            ((ActionListener)listeners.nextElement()).actionPerformed(newEvent);
        }
    }

    public void addActionListener(ActionListener listener) {
        _listeners.addElement(listener);
    }

    /**
     * returns the text of the selected regular choice, or null if none is selected
     */
    public String getSelectedChoice() {
        JRadioButton radioButton;

        // The last button belongs to the password, so it is left out; with no regular choices this
        // loop does not run.
        for (int index = 0; index < _radioButtons.size() - 1; ++index) {
            radioButton = (JRadioButton)_radioButtons.elementAt(index);
            if (radioButton.isSelected()) {
                return(radioButton.getText());
            }
        }
        return(null);
    }

    /**
     * returns the password text
     */
    public String getPassword() {
        return(_password.getText());
    }

    /**
     * returns the password text, no matter which choice was selected
     */
    public String getText() {
        return(_password.getText());
    }

    public void setColumns(int columns) {
        _password.setColumns(columns);
    }

    /**
     * returns true iff the last radio button (the password field) is selected
     */
    public boolean isPasswordChosen() {
        // Relies on initialize having added the password button at the end of the vector.
        return(((JRadioButton)_radioButtons.lastElement()).isSelected());
    }

    public void removeActionListener(ActionListener listener) {
        _listeners.removeElement(listener);
    }

    public void setBackground(Color color) {
        super.setBackground(color);

        // because this is called by the parent class constructor
        // we can not, in fact, invoke methods on us of ours
        // since they don't exist yet!
        try {
            // Inside the try because the superclass constructor can call this before the vector
            // exists, which would throw NullPointerException.
            Enumeration radioButtons = _radioButtons.elements();
            while (radioButtons.hasMoreElements()) {
                ((JRadioButton)radioButtons.nextElement()).setBackground(color);
            }
            _password.setBackground(color);
        } catch (NullPointerException exception) {
            // _radioButtons has not been initialized yet
        }
    }

    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        // because this is called by the parent class constructor
        // we can not, in fact, invoke methods on us of ours
        // since they don't exist yet!
        try {
            Enumeration radioButtons = _radioButtons.elements();
            while (radioButtons.hasMoreElements()) {
                ((JRadioButton)radioButtons.nextElement()).setEnabled(enable);
            }
            // The password field is only enabled while the panel is enabled and the password
            // button is selected.
            _password.setEnabled(enable && ((JRadioButton)_radioButtons.lastElement()).isSelected());
        } catch (NullPointerException exception) {
            // _radioButtons has not been initialized yet
        }
    }

    public void setForeground(Color color) {
        super.setForeground(color);

        // because this is called by the parent class constructor
        // we can not, in fact, invoke methods on us of ours
        // since they don't exist yet!
        try {
            Enumeration radioButtons = _radioButtons.elements();
            while (radioButtons.hasMoreElements()) {
                ((JRadioButton)radioButtons.nextElement()).setForeground(color);
            }
            _password.setForeground(color);
        } catch (NullPointerException exception) {
            // _radioButtons has not been initialized yet
        }
    }

    public void setFont(Font font) {
        super.setFont(font);

        // because this is called by the parent class constructor
        // we can not, in fact, invoke methods on us of ours
        // since they don't exist yet!
        try {
            Enumeration radioButtons = _radioButtons.elements();
            while (radioButtons.hasMoreElements()) {
                ((JRadioButton)radioButtons.nextElement()).setFont(font);
            }
            _password.setFont(font);
        } catch (NullPointerException exception) {
            // _radioButtons has not been initialized yet
        }
    }

    /**
     * selects the radio button corresponding to choice
     */
    public void setSelectedChoice(String choice) {
        int index;

        for (index = 0; index < _radioButtons.size() - 1; ++index) {
            JRadioButton radioButton;

            radioButton = (JRadioButton)_radioButtons.elementAt(index);
            // Only the regular choices are compared; if no text matches, the selection stays as it
            // is.
            if (radioButton.getText().equals(choice)) {
                radioButton.setSelected(true);
                break;
            }
        }
    }

    /**
     * sets the password text
     */
    public void setText(String text) {
        ((JRadioButton)_radioButtons.lastElement()).setSelected(true);
        // Selecting the button with setSelected fires no action event, so the field is enabled
        // here directly.
        _password.setEnabled(true);
        _password.setText(text);
    }

    public void setToolTipText(String toolTip) {
        super.setToolTipText(toolTip);

        // Not guarded like the setters above, so calling this before the fields are initialized
        // throws.
        Enumeration radioButtons = _radioButtons.elements();
        while (radioButtons.hasMoreElements()) {
            ((JRadioButton)radioButtons.nextElement()).setToolTipText(toolTip);
        }
        _password.setToolTipText(toolTip);
    }

    /**
     * initializes the password field and layout
     */
    private void initialize() {
        // layout the components
        setLayout(new GridBagLayout());
        GridBagConstraints gridbagConstraints = new GridBagConstraints();
        gridbagConstraints.anchor = GridBagConstraints.NORTHWEST;

        ButtonGroup buttonGroup = new ButtonGroup();

        // initialize & add the choices
        gridbagConstraints.gridx = 0;
        gridbagConstraints.gridwidth = 2;
        gridbagConstraints.weightx = 1.0F;
        gridbagConstraints.weighty = 0.0F;
        JRadioButton radioButton;
        Enumeration radioButtons;
        for (radioButtons = _radioButtons.elements(), gridbagConstraints.gridy = 0;
             radioButtons.hasMoreElements();
             ++gridbagConstraints.gridy) {

            radioButton = (JRadioButton)radioButtons.nextElement();
            // Each regular choice button also disables the password field; the password button
            // enables it instead. This panel is added too, so its own listeners hear every click.
            radioButton.setBorder(null);

            radioButton.addActionListener(this);
            radioButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    _password.setEnabled(false);
                }
            });
            buttonGroup.add(radioButton);
            add(radioButton, gridbagConstraints);
        }

        // initialize & add the Password field
        radioButton = new JRadioButton();
        radioButton.addActionListener(this);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                _password.setEnabled(true);
            }
        });
        // Added last so that lastElement always means the password button.
        _radioButtons.addElement(radioButton);
        buttonGroup.add(radioButton);
        // Starts disabled because no button is selected yet.
        _password.setEnabled(false);
        _password.addActionListener(this);

        ++gridbagConstraints.gridy;
        gridbagConstraints.gridwidth = 1;
        gridbagConstraints.weightx = 0.0F;
        // The last row takes the spare vertical space, so every row above keeps to the top.
        gridbagConstraints.weighty = 1.0F;
        add(radioButton, gridbagConstraints);

        ++gridbagConstraints.gridx;
        gridbagConstraints.weightx = 1.0F;
        add(_password, gridbagConstraints);
    }
}
// end RadioPassword.java
