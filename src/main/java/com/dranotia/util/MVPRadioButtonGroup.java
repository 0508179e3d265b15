/*
 * Extends a button group so arrow keys move focus among its radio buttons in the order they were
 * added. Each add binds Right/Down on the previous last button, binds Right/Down and Left/Up on
 * the new one, and rebinds Left/Up on the first button, so focus wraps around at both ends. The
 * bound actions carry the button's index from when it was added and call requestFocusForward or
 * requestFocusBackward, which walk the group's button list cyclically.
 */
package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class MVPRadioButtonGroup extends ButtonGroup {
    
    private static final String REQUEST_FOCUS_FORWARD_KEY = "requestFocusForwardKey";
    private static final String REQUEST_FOCUS_BACKWARD_KEY = "requestFocusBackwardKey";

    public void add( AbstractButton button ) {
    	super.add(button);
    	// A lone button has no neighbour yet, so its forward key is bound only when the next
    	// button arrives and it becomes the second-to-last.
    	final int size = buttons.size();
    	if( size == 1 ) {
    		return;
    	}
    	// Members must be JRadioButtons, because these casts throw ClassCastException otherwise,
    	// after super.add has already stored the button.
    	final 
    	JRadioButton firstRadioButton = (JRadioButton) buttons.get(0);
    	final 
    	JRadioButton addedRadioButton = (JRadioButton) button;
    	final
    	JRadioButton secondToLastRadioButton = (JRadioButton) buttons.get(size - 2);    	  
        // The index passed to the action is fixed here, so adding a third button binds button 1's
        // forward key to requestFocusForward(1).
        secondToLastRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), REQUEST_FOCUS_FORWARD_KEY );
        secondToLastRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), REQUEST_FOCUS_FORWARD_KEY );
        secondToLastRadioButton.getActionMap().put(REQUEST_FOCUS_FORWARD_KEY,
                new AbstractAction(REQUEST_FOCUS_FORWARD_KEY) {
                    public void actionPerformed(ActionEvent e) {
                    	requestFocusForward(size - 2);
                    }
                });
        addedRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), REQUEST_FOCUS_BACKWARD_KEY );
        addedRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), REQUEST_FOCUS_BACKWARD_KEY );
        addedRadioButton.getActionMap().put(REQUEST_FOCUS_BACKWARD_KEY,
                new AbstractAction(REQUEST_FOCUS_BACKWARD_KEY) {
                    public void actionPerformed(ActionEvent e) {
                    	requestFocusBackward(size - 1);
                    }
                });
        addedRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), REQUEST_FOCUS_FORWARD_KEY );
        addedRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), REQUEST_FOCUS_FORWARD_KEY );
        addedRadioButton.getActionMap().put(REQUEST_FOCUS_FORWARD_KEY,
                new AbstractAction(REQUEST_FOCUS_FORWARD_KEY) {
                    public void actionPerformed(ActionEvent e) {
                    	requestFocusForward(size - 1);
                    }
                });
        // This is rebound on every add with index 0, and requestFocusBackward reads the list size
        // when the key is pressed, so Up on the first button reaches whichever button is last at
        // that moment.
        firstRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), REQUEST_FOCUS_BACKWARD_KEY );
        firstRadioButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), REQUEST_FOCUS_BACKWARD_KEY );
        firstRadioButton.getActionMap().put(REQUEST_FOCUS_BACKWARD_KEY,
                new AbstractAction(REQUEST_FOCUS_BACKWARD_KEY) {
                    public void actionPerformed(ActionEvent e) {
                    	requestFocusBackward(0);
                    }
                });
    }
    
    /**
     * Scans from index+1 upward, wrapping to 0 past the end, and focuses the first button that is
     * focusable, visible and enabled; reaching index again ends the scan with no change. Example:
     * with 3 buttons and index 2, it checks button 0 and then button 1.
     */
    final void requestFocusForward( int index ) {
    	int focus = index + 1;
    	while(true) {
    		if( focus > buttons.size() - 1 ) { 
    			focus = 0;
    		}
    		if( focus == index ) {
    			break;
    		}
    		final 
    		JRadioButton radioButton = (JRadioButton) buttons.get(focus++);
    		if( radioButton.isFocusable() && radioButton.isVisible() && radioButton.isEnabled() ) {
    			radioButton.requestFocus();
    			break;
    		}
    	}
    }
    
    /**
     * Mirrors requestFocusForward: it scans down from index-1 and wraps to the last button below
     * 0.
     */
    void requestFocusBackward( int index ) {
    	int focus = index - 1;
    	while(true) {
    		if( focus < 0 ) {
    			focus = buttons.size() - 1;
    		}
    		if( focus == index ) {
    			break;
    		}
    		final 
    		JRadioButton radioButton = (JRadioButton) buttons.get(focus--);
    		if( radioButton.isFocusable() && radioButton.isVisible() && radioButton.isEnabled() ) {
    			radioButton.requestFocus();
    			break;
    		}
    	}
    }
}
