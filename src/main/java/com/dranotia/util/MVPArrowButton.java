package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/** 
 *  <b>MVPArrowButton</b> is a replacement for Swing's
 *  <b>BasicArrowButton</b>.
 *  <P> If a label ID is not specified, then an ID based on the arrow
 *  direction is used for the accessible info.  MVPArrowButton also
 *  outlines the button if it has focus.
 */
public class MVPArrowButton extends BasicArrowButton {
    
    /** Instance Fields */
    String _labelLookUpId;

    /**
     * Overridden so that the MVPArrowButton is only reached by keyboard
     * traversal while it is enabled
     */
    public boolean isFocusTraversable (){
	// A disabled button is skipped when moving focus by keyboard.
	return isEnabled ();
    }

    /**
     * Repaints the MVPArrowButton.  If the MVPArrowButton has focus, it adds an
     * outline around itself (dashed under the Windows look and feel).
     */
    public void paint (Graphics g){
	super.paint (g);
	if (hasFocus ()){
	    Color oldColor = g.getColor ();
	    g.setColor (UIManager.getColor ("Button.focus"));
	    Dimension theSize = getSize ();
	    
	    // Compares the look-and-feel name exactly; any other name gets the solid outline.
	    if (UIManager.getLookAndFeel ().getName ().equals ("Windows")){
		BasicGraphicsUtils.drawDashedRect (g,
						   0,
						   0, 
						   theSize.width,
						   theSize.height);
	    }
	    else {
		// Width and height minus one keep the right and bottom edges inside the button.
		g.drawRect (0,
			    0,
			    theSize.width - 1,
			    theSize.height - 1);
	    }
	    
	    // Restores the colour so later painting with g is not affected.
	    g.setColor (oldColor);
	}
    }
    
    /**
     * @see javax.swing.plaf.basic.BasicArrowButton
     */
    public MVPArrowButton (int direction){
	this (direction, "");
    }
    
    /**
     * @see javax.swing.plaf.basic.BasicArrowButton
     */
    public MVPArrowButton (int direction, String labelLookUpId){
	super (direction);
	// An empty id picks a key from the direction; any other direction ends with an empty key.
	if ("".equals (labelLookUpId)){
	    switch (direction){
	    case NORTH:
		_labelLookUpId = "UpArrowButton";
		break;
	    case SOUTH:
		_labelLookUpId = "DownArrowButton";
		break;
	    case WEST:
		_labelLookUpId = "LeftArrowButton";
		break;
	    case EAST:
		_labelLookUpId = "RightArrowButton";
		break;
	    default:
		_labelLookUpId = "";
	    }
	}
	else {
	    _labelLookUpId = labelLookUpId;
	}
	// Repaints on every focus change so the outline is drawn or erased.
	addFocusListener (new FocusListener (){
	    public void focusGained (FocusEvent fe){
		repaint ();
	    }
	    public void focusLost (FocusEvent fe){
		repaint ();
	    }
	});
	AccessibilityHelper.setAccessibleInfo (_labelLookUpId, false, this);
    }
}
