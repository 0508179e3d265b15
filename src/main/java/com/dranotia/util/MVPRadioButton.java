package com.dranotia.util;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * This is a fully translatable and accessible extension of the standard JRadioButton.
 * 
 */
public class MVPRadioButton extends JRadioButton {
	
    private String _labelLookUpId;
    private String _labelText;
    private String _unformattedLabelText;
    private boolean _containsHTML;
    
    private final static String EMPTY_STRING = "";
    private final static LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    
    /**
     * The HTML wrapper built by update() embeds a gray color when disabled, so the label is
     * rebuilt whenever the enabled state changes.
     */
    public void setEnabled( boolean enabled ) {
        super.setEnabled(enabled);
        if( _containsHTML ) {
            update();
        }
    }
    
    /**
     * The HTML wrapper copies the font face, bold and italic into markup, so a new font needs the
     * label rebuilt.
     */
    public void setFont( Font font ) {     
        super.setFont(font);
        if( _containsHTML ) {
            update();
        }
    }
    
    /**
     * Sets the displayed text directly, bypassing the lookup, the stored label fields and the HTML
     * wrapping done by update().
     */
    void superSetText( String text ) { 
        super.setText(text);
    }
    
    /**
     * Shows the text as given, without a resource lookup. _labelLookUpId is kept, so accessibility
     * info still uses the last lookup id.
     */
    public void setTextLiteral( String text ) {
        _labelText = text;
        _unformattedLabelText = text;
        update();
    }
    
    
    /**
     * An empty id skips the lookup. The label becomes empty and update() then leaves the displayed
     * text as it was.
     */
    public void setText( String lookUpId ) { 
        _labelText = EMPTY_STRING;
        _labelLookUpId = lookUpId;
        if( !EMPTY_STRING.equals(_labelLookUpId) ) {
            _labelText = LABELS.getString(_labelLookUpId);
            _unformattedLabelText = _labelText;
        }   
        update();
    } 
    
    /** Do not call this yourself unless you know what you're doing.  Call setText or setTextLiteral.  
     * 
     * @see MVPRadioButton#setText
     * @see MVPRadioButton#setTextLiteral
     */
    protected void update() {
        // Starts again from the unformatted text each time, so the newline conversion and HTML
        // wrapping are never applied twice.
        _labelText = _unformattedLabelText;
        // super.setText() should not be called if the Font is not set.
        // this call should only be made if it is known that the text is correct.
        // do not call setText if the look up failed and returned "***<label>***"
        if( (null!=getFont()) && (null!=_labelText) && (_labelText.length() > 0) && (!_labelText.startsWith("***")) && (!_labelText.endsWith("***")) ){
            // Once _containsHTML becomes true it is never reset here, so later labels are wrapped
            // in HTML even if they have no tags.
            checkForHTML();
            if( _containsHTML ) {
                _labelText = (new StringBuffer("<html>")).
                    append("<font face=\"").append(getFont().getName()).append("\"").
                    append( isEnabled() ? "" : " color=\"gray\"").
                    append(">").
                    append(getFont().isBold() ? "<b>" : "").
                    append(getFont().isItalic() ? "<i>" : ""). 
					append(_labelText).
                    append(getFont().isItalic() ? "</i>" : ""). 
                    append(getFont().isBold() ? "</b>" : "").
                    append("</font>").
                    append("</html>").toString();
            }
            super.setText(_labelText);         
            // Passes true here, while MVPTable passes false for its lookup.
            AccessibilityHelper.setAccessibleInfo(_labelLookUpId, true, this);
        }
    }
    
    /**
     * Turns newlines into <br>, e.g. "A\nB" becomes "A<br>B". StringTokenizer drops empty tokens,
     * so "A\n\nB" also becomes "A<br>B". Text with <b> or <br> is marked as HTML.
     */
    private void checkForHTML() {
        StringBuffer buffer = new StringBuffer();
        if( _labelText.indexOf('\n') != -1 ) {
            StringTokenizer tokens = new StringTokenizer(_labelText,"\n");
            while(tokens.hasMoreTokens()) {
                buffer.append(tokens.nextToken());
                buffer.append( tokens.hasMoreTokens() ? "<br>" : "" );
            }
            _labelText = buffer.toString();
        }
        if( (_labelText.indexOf("<b>") != -1) || 
            (_labelText.indexOf("<br>") != -1) ) {
            _containsHTML = true;
        }
    }
    
    /**
     * Creates an initially unselected radio button
	 * with no set text or icon.
	 */
    public MVPRadioButton() {
        this(null, null, false);
    }
	
    /**
     * Creates an initially unselected radio button
     * with the specified icon and no set text.
     */
    public MVPRadioButton(Icon icon) {
        this(null, icon, false);
    }
	
    /**
     * Creates a radio button whose properties are
     * taken from the Action supplied.
     * 
     * @see javax.swing.JRadioButton#setAction(javax.swing.Action)
     */
    public MVPRadioButton(Action a) {
        this();
        setAction(a);
    }
	
    /**
     * Creates a radio button with the specified icon and
     * selection state, but no set text.
     */
    public MVPRadioButton(Icon icon, boolean selected) {
        this(null, icon, selected);
    }
	
    /**
     * Creates an unselected radio button with the specified text
     * lookUp string.
     *
     * @param text the string looked up from the message bundle to display in the button
     * @see LabelResource#getString(String)
     */
    public MVPRadioButton(String text) {
        this(text, null, false);
    }
	
    /**
     * Creates a radio button with the specified text and
     * selection state.
     *
     * @param text  the string looked up from the message bundle to display in the button
     * @param selected  if true, the button is initially selected; otherwise, the button is initially unselected
     * @see LabelResource#getString(String)
     */
    public MVPRadioButton(String text, boolean selected) {
        this(text, null, selected);
    }
	
    /**
     * Creates a radio button that has the specified
     * text and image, and that is initially unselected.
     *
     * @param text the string looked up from the message bundle to display in the button
     * @param icon  the image that the button should display
     * @see LabelResource#getString(String)
     */
    public MVPRadioButton(String text, Icon icon) {
        this(text, icon, false);
    }
	
    /**
     * Creates a radio button with text and specified
     * image and selection state.
     *
     * @param text the string looked up from the message bundle to display in the button
     * @param icon  the image that the button should display
     * @param selected  if true, the button is initially selected; otherwise, the button is initially unselected
     * @see LabelResource#getString(String)
     */
    public MVPRadioButton(String text, Icon icon, boolean selected) {
        // The text goes to the superclass as null and is set afterwards through setText, so it
        // goes through the lookup and update().
        super(null, icon, selected);
        setBorderPainted(false);
        setHorizontalAlignment(SwingConstants.LEADING);
        setText(text);
    }
}
