package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A scrolling, word-wrapping text area that can be put into an
 * indeterminate state, in which it shows an italic placeholder message
 * until the user edits it.
 */
public class MDTextArea extends JScrollPane implements DocumentListener,
								       AWTEventListener {
    
    /*** Constants */	
    static int DEFAULT_ROWS = 5;
    static int DEFAULT_MAXIMUM = 250;
    static String INDETERMINATE_MESSAGE =
	LabelResourceManager.getLabelResource("Label").getString("EditHere");
    static Font INDETERMINATE_FONT = new Font(UIManager.getFont("TextField.font").getName(), 
					      Font.ITALIC, 
					      UIManager.getFont("TextField.font").getSize());

    /* FIELDS */
    JTextArea _textArea; 
    boolean _indeterminate = false; /* Flag indicating whether the text is indeterminate */
    Document _indeterminateDocument = new PlainDocument();
    Document _document; /* document shown while the text is not indeterminate */
    LinkedList _listeners = new LinkedList();

    /** Listeners stuff */
    public void addDocumentListener (DocumentListener dl){
	_listeners.add (dl);
    }

    /**
     * Re-broadcasts every event from the real document and from the placeholder document to the
     * listeners kept in _listeners; placeholder edits reach them too.
     */
    public void changedUpdate (DocumentEvent e){
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).changedUpdate (e);
	}
    }

    /**
     * Switches to the placeholder document, so the real document keeps its text while the message
     * is shown. Does nothing if already indeterminate.
     */
    public void clearState (){

	if (!isIndeterminate ()){
	    superSetDocument (_indeterminateDocument);
	    setText (INDETERMINATE_MESSAGE);
	    _textArea.setFont (INDETERMINATE_FONT);
	    // Selecting the whole message lets the first keystroke replace it at once.
	    _textArea.selectAll ();
	    // Set last, after setText, so the placeholder's own listener does not take the message
	    // text as a user edit and leave the state again.
	    _indeterminate = true;
	}
    }

    public void eventDispatched (AWTEvent ev){
	
    }

    public void insertUpdate (DocumentEvent e){
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).insertUpdate (e);
	}
    }

    public boolean isIndeterminate (){
	return _indeterminate;
    }

    /**
     * Removes only from this list; Swing's own document listeners are not touched.
     */
    public void removeDocumentListener (DocumentListener dl){
	_listeners.remove (dl);
    }

    public void removeUpdate (DocumentEvent e){
	for (Iterator ili = _listeners.iterator(); ili.hasNext (); ){
	    (((DocumentListener)ili.next ())).removeUpdate (e);
	}
    }

    /**
     * Set up a new document and attach our listener to it
     **/
    public void setDocument (Document doc){
	// The real document is remembered even while indeterminate and swapped in on the first edit.
	_document = doc;
	_document.addDocumentListener (this);

	// While indeterminate the placeholder document stays in view; the new document only appears
	// once the user edits.
	if (!_indeterminate){
	    superSetDocument (_document);
	}
    }

    protected void superSetDocument (Document doc){
	_textArea.setDocument (doc);
    }

    private void initialize (){
	// This component sits before the anonymous listener in registration order.
	_indeterminateDocument.addDocumentListener (this);
	/* The first edit of the placeholder text leaves the indeterminate state
	   and moves the typed text over to the real document */
	_indeterminateDocument.addDocumentListener (new DocumentListener (){
		public void changedUpdate (DocumentEvent e){
		    if (isIndeterminate ()){
			// Cleared right away so the later edit events of the same keystroke, and this listener
			// itself, do not start the switch again.
			_indeterminate = false;
			_textArea.setFont (UIManager.getFont("TextField.font"));

			// Deferred because a document should not be replaced or rewritten from inside its own
			// notification.
			SwingUtilities.invokeLater (new Runnable (){
				public void run (){
				    // Read before the swap: this is the placeholder text after the user's edit,
				    // not the real document's text.
				    String text = getText ();
				    superSetDocument (_document);
				    // Detached while the text is copied over, so the copy does not reach the
				    // listeners as an edit of their own.
				    _document.removeDocumentListener (MDTextArea.this);
				    setText (text);
				    _document.addDocumentListener (MDTextArea.this);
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
	_textArea.setCaret (new DefaultCaret (){
		// While indeterminate a drag always extends to the end, so the whole message stays
		// selected.
		public void moveDot (int index){
		    super.moveDot (isIndeterminate () ? getText ().length () : index);
		}

		// While indeterminate the dot always goes to 0; with moveDot this gives a selection from 0
		// to the end.
		public void setDot (int index){
		    super.setDot (isIndeterminate () ? 0 : index);
		}

		protected void moveCaret (MouseEvent e){
		    if (isIndeterminate ()){
			try {
			    // The point of the character at the end of the text, used in place of the mouse
			    // position.
			    Rectangle r = getComponent ().getUI ().modelToView (getComponent (), getText ().length ());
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
			    // A click maps to the start of the text, then moveCaret stretches the selection to
			    // the end.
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
    }

    public String getText (){
	return _textArea.getText ();
    }

    public void setText (String text){
	_textArea.setText (text);
    }

    /**
     * Builds an empty text area that starts in the indeterminate state.
     */
    public MDTextArea (){
	// Builds on the four-argument constructor, then enters the indeterminate state, so the message
	// shows first.
	this (new PlainDocument (), new String (), DEFAULT_ROWS, DEFAULT_MAXIMUM);
	clearState ();
    }

    /**
     * Builds a text area with the given text.
     */
	public MDTextArea (String text){
	this (new PlainDocument (), text, DEFAULT_ROWS, DEFAULT_MAXIMUM);
    }

    
    /**
     * Builds an empty text area with the given number of columns that
     * starts in the indeterminate state.
     */
    public MDTextArea (int columns){
	// The int is passed as the JTextArea columns argument, though the field it replaces is named
	// DEFAULT_MAXIMUM.
	this (new PlainDocument (), new String (), DEFAULT_ROWS, columns);
	clearState ();
    }

    /**
     * Builds a text area with the given text and number of columns.
     */
    public MDTextArea (String text, int maxChars){
	this (new PlainDocument (), text, DEFAULT_ROWS, maxChars);
    }

    /**
     * Create a new MDTextArea
     */
    public MDTextArea (Document doc,
                       String text,
                       int maxChars){
	this (doc, text, DEFAULT_ROWS, maxChars);
    }

    public MDTextArea (Document doc,
		     String text,
		     int rows, 
		     int maxChars){
	// The last argument is the JTextArea column count; it does not limit how many characters may
	// be typed.
	_textArea = new JTextArea (doc, text, rows, maxChars);
	_textArea.setLineWrap (true);
	_textArea.setWrapStyleWord (true); 
	setViewportView (_textArea);

	// Needs _textArea, so it must follow its creation.
	initialize ();
	setDocument (doc);

	setBorder (BorderFactory.createLineBorder (Color.gray,
						   2));

       _toolkit = getToolkit();
	
    }
    private Toolkit _toolkit;

    public void addNotify (){
	super.addNotify ();
	// eventDispatched is empty, so these registrations have no effect here.
	_toolkit.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
	_toolkit.addAWTEventListener(this, AWTEvent.ADJUSTMENT_EVENT_MASK);
    }

    public void removeNotify (){
	_toolkit.removeAWTEventListener(this);
	super.removeNotify ();
    }

    
}
