/*
 * Shows an italic placeholder message in its own document while indeterminate, and switches to the
 * real document on the first edit. The field listens to both documents and passes every insert,
 * remove and change event on to its own listener list, so listeners added through
 * addDocumentListener hear whichever document is showing. A custom caret keeps the whole
 * placeholder selected, so the first keystroke replaces it. Each constructor calls initialize,
 * which sets up the switching listener, the caret and the toolkit that addNotify uses.
 */
package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that can be put into an indeterminate state, in which it
 * shows an italic placeholder message until the user edits it.
 */
public class MDTextField extends JTextField implements DocumentListener,
								       AWTEventListener {
    
    /*** Constants */	

    static String INDETERMINATE_MESSAGE =
	LabelResourceManager.getLabelResource("Label").getString("EditHere");
    static Font INDETERMINATE_FONT = new Font(UIManager.getFont("TextField.font").getName(), 
					      Font.ITALIC, 
					      UIManager.getFont("TextField.font").getSize());

    /* FIELDS */
    boolean _indeterminate = false; /* Flag indicating whether the text is indeterminate */
    Document _indeterminateDocument = new PlainDocument();
    /**
     * Has no initializer, so the document that setDocument stores during the superclass
     * constructor is kept.
     */
    Document _document; /* document shown while the text is not indeterminate */
    LinkedList _listeners = new LinkedList();

    /** Listeners stuff */

    public void addDocumentListener (DocumentListener dl){
	_listeners.add (dl);
    }

    public void changedUpdate (DocumentEvent e){
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).changedUpdate (e);
	}
    }

    /**
     * The placeholder document goes in before setText, so the message never lands in the real
     * document. The flag is set last, so the switching listener in initialize, which acts only
     * while indeterminate, ignores the message being written.
     */
    public void clearState (){
	if (!isIndeterminate ()){
	    superSetDocument (_indeterminateDocument);
	    setText (INDETERMINATE_MESSAGE);
	    setFont (INDETERMINATE_FONT);
	    selectAll ();
	    _indeterminate = true;
	}
    }

    public void insertUpdate (DocumentEvent e){
	// The superclass constructor installs a document, through the overridden setDocument, before
	// this class's field initializers run, so events can arrive while the list is still null.
	if (_listeners == null) return;
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).insertUpdate (e);
	}
    }

    public boolean isIndeterminate (){
	return _indeterminate;
    }

    public void removeDocumentListener (DocumentListener dl){
	_listeners.remove (dl);
    }

    public void removeUpdate (DocumentEvent e){
	if (_listeners == null) return;
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).removeUpdate (e);
	}
    }

    /**
     * Set up a new document and attach our listener to it
     **/
    public void setDocument (Document doc){
	_document = doc;
	_document.addDocumentListener (this);

	// While indeterminate, the new document is only recorded; it is shown when the first edit ends
	// the indeterminate state.
	if (!_indeterminate){
	    superSetDocument (_document);
	}
    }

    protected void superSetDocument (Document doc){
	super.setDocument (doc);
    }

    private void initialize (){
	_indeterminateDocument.addDocumentListener (this);

	/* The first edit of the placeholder text leaves the indeterminate state
	   and moves the typed text over to the real document */
	_indeterminateDocument.addDocumentListener (new DocumentListener (){
		public void changedUpdate (DocumentEvent e){
		    if (isIndeterminate ()){
			_indeterminate = false;
			setFont (UIManager.getFont("TextField.font"));

			// Waits until the current edit finishes, so getText reads the edited placeholder
			// document. For example, typing "a" over the selected message first fires a remove,
			// which ends the state, then inserts "a"; the later run copies "a" into the real
			// document.
			SwingUtilities.invokeLater (new Runnable (){
				public void run (){
				    String text = getText ();
				    superSetDocument (_document);
				    // Detached during the copy so that moving the text over is not passed on to
				    // outside listeners as a second edit.
				    _document.removeDocumentListener (MDTextField.this);
				    setText (text);
				    _document.addDocumentListener (MDTextField.this);
				}
			    });
		    }
		}

		public void insertUpdate (DocumentEvent e){
		    changedUpdate (e);
		}

		public void removeUpdate (DocumentEvent e){
		    changedUpdate (e);
		} 	    
	    });

	/* While indeterminate, the caret is kept at the start and the
	   selection is stretched to the end of the text */
	setCaret (new DefaultCaret (){
		// Sending drags to the text end and clicks to 0 keeps the selection spanning the whole
		// placeholder.
		public void moveDot (int index){
		    super.moveDot (isIndeterminate () ? getText ().length () : index);
		}

		public void setDot (int index){
		    super.setDot (isIndeterminate () ? 0 : index);
		}

		protected void moveCaret (MouseEvent e){
		    if (isIndeterminate ()){
			try {
			    Rectangle r = getComponent ().getUI ().modelToView (getComponent (), 
										getText ().length ());
			    // Aims at the right edge, vertically centred, of the view rectangle for the end
			    // position, so the mouse-driven caret code maps the point to the end of the text.
			    Point p = new Point (r.x + r.width, 
						 r.y + r.height / 2);
			    super.moveCaret (new MouseEvent ((Component)e.getSource (),
							     e.getID (),
							     e.getWhen (),
							     e.getModifiers (),
							     p.x,
							     p.y,
							     e.getClickCount (),
							     e.isPopupTrigger ()));
			}
			catch (BadLocationException e2){
			    
			}
		    }
		    else {
			super.moveCaret (e);
		    }
		}

		protected void positionCaret (MouseEvent e){
		    if (isIndeterminate ()){
			try {
			    Rectangle r = getComponent ().getUI ().modelToView (getComponent (), 0);
			    Point p = new Point (r.x + r.width, 
						 r.y + r.height / 2);
			    super.positionCaret (new MouseEvent ((Component)e.getSource (),
								 e.getID (),
								 e.getWhen (),
								 e.getModifiers (),
								 p.x,
								 p.y,
								 e.getClickCount (),
								 e.isPopupTrigger ()));
			    // Stretches the selection from the start, set just above, to the end.
			    moveCaret (e);
			}
			catch (BadLocationException e2){
			    
			}
		    }
		    else {
			super.positionCaret (e);
		    }
		}
	    });
		// Stored here because addNotify and removeNotify use it.
		_toolkit = getToolkit();
	
    }

    public void addNotify (){
	super.addNotify ();
	// Text and key events are listened for only while the field is displayable; removeNotify drops
	// both registrations in one call.
	_toolkit.addAWTEventListener(this, AWTEvent.TEXT_EVENT_MASK);
	_toolkit.addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
    }

    public void removeNotify (){
	_toolkit.removeAWTEventListener(this);
	super.removeNotify ();
    }
	
	    public void eventDispatched (AWTEvent ev){
	
    }private Toolkit _toolkit;


    /**
     * @see JTextField#JTextField
     */
    public MDTextField (){
	super ();
	initialize ();
	// Only the no-argument and column-only constructors start indeterminate; the others show their
	// text at once.
	clearState ();
    }

    /**
     * @see JTextField#JTextField
     */
    public MDTextField (String text){
	super (text);
	initialize ();
    }

    /**
     * @see JTextField#JTextField
     */
    public MDTextField (int columns){
	super (columns);
	initialize ();
	clearState ();
    }

    /**
     * @see JTextField#JTextField
     */
    public MDTextField (String text, int columns){
	super (text, columns);
	initialize ();
    }

    /**
     * @see JTextField#JTextField
     */
    public MDTextField (Document doc,
		     String text,
		     int columns){
	super (doc, text, columns);
	initialize ();
    }
}
