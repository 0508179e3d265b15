package com.dranotia.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/** 
 * MVPButton is a replacement for Swing's <b>JButton</b>. 
 * MVPButtons look up their label from a label id in the label resource.
 * If a label ID is used, it need only be set for the Button label - the
 * Button takes care of the accessible info.
 */
public class MVPButton extends JButton {
    /**
     * Regular Button - No DEFAULT or CANCEL
     */
    public static final int REGULAR_BUTTON = 0;
    
    /**
     * Default Button
     */
    public static final int DEFAULT_BUTTON = 1;
    
    /**
     * Cancel Button
     */
    public static final int CANCEL_BUTTON = 2;
    
    /**
     * Default and Cancel Button
     */
    public static final int DEFAULT_AND_CANCEL_BUTTON = 3;
    
    /**
     * Plain Button - No DEFAULT or CANCEL
     */
    public static final int PLAIN_BUTTON = 4;

    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    
    private int _buttonType;
    private String _labelLookUpId;

    void superSetText (String text){
	super.setText (text);
    }
    
    /**
     * Used when a label resource is not available.  Use primarily for
     * dialog and message box buttons (YES, NO, etc...)
     */
    public void setTextLiteral (String text){
	if (text != null){
	    super.setText (text);
	}
    }

    /**
     * Sets the Key that looks up the Button Label and sets the
     * Label automatically.  Overridden to look up the Label in
     * the LabelResource.
     */
    public void setText (String lbl){
	// The argument is a lookup key, not display text; update shows the looked-up label.
	_labelLookUpId = lbl;

	update ();
    }
    
    /**
     * Puts the Button in Default or Cancel Mode
     */
    public void setType (int type){
	_buttonType = getVerifiedType  (type);
	if (getParent () != null &&
	    (_buttonType == DEFAULT_BUTTON ||
	     _buttonType == DEFAULT_AND_CANCEL_BUTTON)){
	    ((JComponent)getParent ()).getRootPane ().setDefaultButton (this);
	}
	update ();
    }

    public void addNotify (){
	super.addNotify ();
	// Registers again as the default button once the button joins a hierarchy.
	if (_buttonType == DEFAULT_BUTTON ||
	    _buttonType == DEFAULT_AND_CANCEL_BUTTON){
	    ((JComponent)getParent ()).getRootPane ().setDefaultButton (this);
	}	
    }
    
    /**
     * Updates the button label and accessible info from the label id
     */
    protected void update (){
	if (_labelLookUpId != null){
	    super.setText (LABELS.getString (_labelLookUpId));

	    /* Set Accessible Info */
	    boolean useItalics = false;
	    // Only REGULAR_BUTTON asks for italics in its accessible info.
	    if (_buttonType == REGULAR_BUTTON){
		useItalics = true;
	    }
	    AccessibilityHelper.setAccessibleInfo (_labelLookUpId, 
						   useItalics,
						   this);
						   
	    
	}
    }
    
    /**
     * Returns the given type if it is a known button type, otherwise
     * REGULAR_BUTTON.
     * <P> Subclasses that want to handle type differently should override this
     * method.
     * @return the button type.
     */
    protected int getVerifiedType (int type){
	// Unknown values, negative or out of range, become REGULAR_BUTTON.
	int foo;
	
	switch (type){
	case PLAIN_BUTTON:
	case DEFAULT_BUTTON:
	case CANCEL_BUTTON:
	case DEFAULT_AND_CANCEL_BUTTON:
	    foo = type;
	    break;
	default:
	    foo = REGULAR_BUTTON;
	}
	
	return foo;
    }
    
    public MVPButton (){
	this (null, null, REGULAR_BUTTON);
    }
    public MVPButton (Icon icon){
	this (null, icon, REGULAR_BUTTON);
    }
    public MVPButton (Icon icon, String labelLookUpId){
	this (null, icon, REGULAR_BUTTON);
	// The id is used only for accessible info here; the button gets no text label.
	AccessibilityHelper.setAccessibleInfo (labelLookUpId, 
					       false,
					       this);
    }
    
    public MVPButton (String lbl){
	this (lbl, null, REGULAR_BUTTON);
    }
    
    public MVPButton (Action a){
	this (a, REGULAR_BUTTON);
    }
    
    public MVPButton (String lbl, Icon icon){
	this (lbl, icon, REGULAR_BUTTON);
    }
    
    public MVPButton (int type){
	this (null, null, type);
    }
    
    public MVPButton (Icon icon, int type){
	this (null, icon, type);
    }
    
    public MVPButton (String lbl, int type){
	this (lbl, null, type);
    }
    
    public MVPButton (Action a, int type){
	// The type is set first, then the Action sets its properties.
	this (null, null, type);
	setAction (a);
    }
    
    public MVPButton (String lbl, Icon icon, int type){
	// Text is passed as null so the lookup key is never shown as a label; update sets the text.
	super (null, icon);
	
	_labelLookUpId = lbl;
	/* A disabled button passes the focus on */
	addFocusListener (new FocusAdapter (){
	    public void focusGained (FocusEvent fe){
		// A disabled button passes focus on to the next component.
		if (!isEnabled ()){
		    transferFocus ();
		}
	    }
	});

	_buttonType = getVerifiedType (type);
	update ();
    }
}
