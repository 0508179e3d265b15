package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * MVPComboBox is a replacement for Swing's JComboBox.
 * It acts as a table cell editor, hides its popup on every action and
 * binds Ctrl+Home and Ctrl+End to pass-through actions.
 */

public class MVPComboBox extends JComboBox {
    protected void init (){

	// Marks the box as a table cell editor for the look and feel.
	putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		addActionListener (new ActionListener (){
	    public void actionPerformed (ActionEvent ae){
		// The popup closes after any action, including a choice made by keyboard.
		hidePopup ();
	    }
	});
	// Bound when the box holds the focus or has a descendant that does; whatever runs depends on
	// the action map entries for these names.
	getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (KeyStroke.getKeyStroke (KeyEvent.VK_HOME,KeyEvent.CTRL_MASK),
								   "homePassThrough");
	
	getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (KeyStroke.getKeyStroke (KeyEvent.VK_END,KeyEvent.CTRL_MASK),
								   "endPassThrough");
    }

    /**
     * Creates a <code>MVPComboBox</code> that uses
     * the argument model to contain selection items.
     *
     * @param aModel     the ComboBoxModel that provides the displayed
     *                   list of items
     * @see ComboBoxModel
     */
    public MVPComboBox (ComboBoxModel aModel){
        super (aModel);
	init ();
    }

    /**
     * Creates a <code>MVPComboBox</code> that contains
     * the elements in the specified array.
     *
     * @param items  an array of objects to insert into the combo box
     */
    public MVPComboBox (final Object items[]){
        super (items);
	init ();
    }

    /**
     * Creates a <code>MVPComboBox</code> that contains the elements
     * in the specified Vector.
     *
     * @param items  a vector of items to insert into the combo box
     */
    public MVPComboBox (Vector items){
        super (items);
	init ();
    }
    
    /**
     * Creates a <code>MVPComboBox</code> with a default data model
     * that is empty.
     */
    public MVPComboBox (){
       super ();
	init ();
    }
}
