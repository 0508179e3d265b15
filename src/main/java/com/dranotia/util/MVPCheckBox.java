package com.dranotia.util;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/** 
 * MVPCheckBox is a replacement for JCheckBox. 
 * MVPCheckBoxes look up their label from a label id in the label resource.
 * If a label ID is used, it need only be set for the CheckBox label - the
 * CheckBox takes care of the accessible info.
 */
public class MVPCheckBox extends JCheckBox {
    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    private String _labelLookUpId;
    private String _labelText;
    private String _unformattedLabelText;
    

    void superSetText (String text){
	super.setText (text);
    }
    
    public void setTextLiteral (String text){
	// Literal text, used as is with no lookup.
	_unformattedLabelText = _labelText = text;
	update ();
    }
    
    /**
     * Sets the Key that looks up the CheckBox Label and sets the
     * Label automatically.  Overridden to look up the Label in
     * the LabelResource.
     */
    public void setText (String lbl){
	// null is not equal to "", so a null key reaches LABELS.getString.
	_unformattedLabelText = _labelText = "";
	_labelLookUpId = lbl;

	if (!"".equals (_labelLookUpId)){
	    _unformattedLabelText = _labelText = LABELS.getString (_labelLookUpId);
	}
	update ();
    }

    private void update (){
	// update always shows the last stored text, looked up or literal; with null nothing changes.
	_labelText = _unformattedLabelText;
	if (_labelText != null){
	    super.setText (_labelText);
	    /* Set Accessible Info */
	    AccessibilityHelper.setAccessibleInfo (_labelLookUpId, 
						   true,
						   this);
	}
    }

    /**
     * @return the label id of the check box.
     */
    public String getLabelLookUpId (){
	return _labelLookUpId;
    }

    
    public MVPCheckBox (){
	this (null, null, false);
    }

    public MVPCheckBox (Icon _icon){
	this (null, _icon, false);
    }
    public MVPCheckBox (Icon _icon, boolean _selected){
	this (null, _icon, _selected);
    }

    
    public MVPCheckBox (String lbl){
	this (lbl, null,false);
    }
    
    public MVPCheckBox (Action a){
	this (null, null, false);
	setAction (a);
    }
    
    public MVPCheckBox (String lbl, boolean _selected){
	this (lbl, null, _selected);
    }

    public MVPCheckBox (String lbl, Icon _icon){
	this (lbl, _icon, false);
    }

    
    public MVPCheckBox (String lbl, Icon _icon, boolean _selected){
	super (null, _icon, _selected);
	
	_labelLookUpId = lbl;

	// The key is set and looked up here; the next update call repeats the work.
	setText (lbl);
						    
	update ();

    }
}
