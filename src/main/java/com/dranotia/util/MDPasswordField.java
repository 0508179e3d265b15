/*
 * Password field that can show an italic placeholder message, held in a separate document, instead
 * of its real document. `clearState` swaps in the placeholder with echo turned off, and the first
 * edit to it restores the font and echo char. A later step then swaps back to the real document,
 * carrying over what was typed. The field registers itself on both documents and forwards their
 * events to listeners added through its own `addDocumentListener`. While the placeholder shows, a
 * custom caret keeps the whole message selected so typing replaces it.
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

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class MDPasswordField extends JPasswordField implements DocumentListener, AWTEventListener
{
	/**
	 * Looked up once, at class load, and shared by every instance.
	 */
	static String INDETERMINATE_MESSAGE = LabelResourceManager.getLabelResource("Label").getString("EditHere");
	/**
	 * An italic copy of the text field font taken at class load, same name and size.
	 */
	static Font INDETERMINATE_FONT = new Font(UIManager.getFont("TextField.font").getName(),
	                                          Font.ITALIC,
	                                          UIManager.getFont("TextField.font").getSize());
  boolean _indeterminate = false;
  /**
   * Per-instance placeholder document, so the message never enters the document the caller
   * supplied.
   */
  Document _indeterminateDocument = new PlainDocument();
  /**
   * Has no initializer because the parent constructor calls the overridden `setDocument` before
   * field initializers run, and an initializer would erase the document stored there.
   */
  Document _document;
  LinkedList _listeners = new LinkedList();
  Toolkit _toolkit;
  
  /**
   * Listeners go into the field's own list and hear events from both the placeholder and the real
   * document.
   */
  public void addDocumentListener(DocumentListener listener)
  {
    _listeners.add(listener);
  }
  
  public void changedUpdate(DocumentEvent event)
  {
  	Iterator iterator = _listeners.iterator();
  	while(iterator.hasNext())
  	{
  		((DocumentListener)iterator.next()).changedUpdate(event);
  	}
  }
  
  /**
   * Does nothing if the placeholder already shows; `setEchoChar('\0')` makes the message readable
   * and `selectAll` lets the first keystroke replace it.
   */
  public void clearState()
  {
  	if (!isIndeterminate())
  	{
    	setEchoChar('\0');
			superSetDocument(_indeterminateDocument);
	    setText(INDETERMINATE_MESSAGE);
	    setFont(INDETERMINATE_FONT);
	    selectAll();
	    // Set last: the `setText` above fires the placeholder listener, which would otherwise see
	    // the flag and switch straight back.
	    _indeterminate = true;
  	}
  }

  public void eventDispatched(AWTEvent event) {
	}
  
  public void insertUpdate(DocumentEvent event)
  {
  	if(_listeners == null)
  	{
  		// Text inserted by the parent constructor arrives before the list exists.
  		return;
  	}
  	Iterator iterator = _listeners.iterator();
  	while(iterator.hasNext())
  	{
  		((DocumentListener)iterator.next()).insertUpdate(event);
  	}
  }
  
  public boolean isIndeterminate()
  {
  	return _indeterminate;
  }
  
  public void removeDocumentListener(DocumentListener listener)
  {
  	_listeners.remove(listener);
  }
  
  public void removeUpdate(DocumentEvent event)
  {
  	Iterator iterator = _listeners.iterator();
  	while(iterator.hasNext())
  	{
  		((DocumentListener)iterator.next()).removeUpdate(event);
  	}
  }
  
  /**
   * Registers the field on every document passed in; while the placeholder shows, the document is
   * only remembered and is installed on the first edit.
   */
  public void setDocument(Document document)
  {
  	_document = document;
    _document.addDocumentListener(this);
    if(!_indeterminate)
    {
    	superSetDocument(_document);
    }
  }
  
  protected void superSetDocument(Document document)
  {
  	super.setDocument(document);	
  }
  
  /**
   * Every constructor calls this before `clearState`, so listeners, caret and `_toolkit` exist
   * before the placeholder is shown.
   */
  private void initialize()
  {
    _indeterminateDocument.addDocumentListener(this);

    final char echoChar = getEchoChar();
    // Leaves placeholder mode on any change to the placeholder document.
    _indeterminateDocument.addDocumentListener(new DocumentListener()
      {
        public void insertUpdate(DocumentEvent event)
        {
          changedUpdate(event);
        }

        public void removeUpdate(DocumentEvent event)
        {
          changedUpdate(event);
        }

        public void changedUpdate(DocumentEvent  event)
        {
          if(isIndeterminate())
          {
            _indeterminate = false;

            setFont(UIManager.getFont("TextField.font"));
            setEchoChar(echoChar);
            // Deferred so the whole edit has reached the placeholder first: replacing the selected
            // message with "a" removes the message (which triggers this) then inserts "a", so
            // `value` becomes "a".
            SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  String value = String.valueOf(getPassword());
                  superSetDocument(_document);
                  // Detached during the copy so listeners, which already saw the edit through the
                  // placeholder, do not get it a second time.
                  _document.removeDocumentListener(MDPasswordField.this);
                  setText(value);
                  _document.addDocumentListener(MDPasswordField.this);
                }
              }
            );
          }
        }
      }
    );
    setCaret(new DefaultCaret()
      {
        // While the placeholder shows, the mark is held at 0 and the dot at the text end, keeping
        // the whole message selected.
        public void moveDot(int dot)
        {
          super.moveDot(isIndeterminate()?String.valueOf(getPassword()).length():dot);
        }

        public void setDot(int dot)
        {
          super.setDot(isIndeterminate()?0:dot);
        }

        // While the placeholder shows, a drag is redirected to the point just right of the last
        // character, so the selection always extends to the end.
        protected void moveCaret(MouseEvent event)
        {
          if(isIndeterminate())
          {
    				try
    				{
    					Rectangle rectangle = getComponent().getUI().modelToView(getComponent(), String.valueOf(getPassword()).length());
    					Point point = new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height / 2);
              super.moveCaret(
                new MouseEvent(
                  (Component)event.getSource(),
                  event.getID(),
                  event.getWhen(),
                  event.getModifiers(),
                  point.x,
                  point.y,
                  event.getClickCount(),
                  event.isPopupTrigger()
                )
              );
            }
            catch (BadLocationException e)
            {
            }
          }
          else
          {
            super.moveCaret(event);
          }
        }
        
        // A click is redirected to the start of the text and then passed through `moveCaret`,
        // which extends the selection to the end.
        protected void positionCaret(MouseEvent event)
        {
          if(isIndeterminate())
          {
    				try
    				{
    					Rectangle rectangle = getComponent().getUI().modelToView(getComponent(), 0);
    					Point point = new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height / 2);
              super.positionCaret(
                new MouseEvent(
                  (Component)event.getSource(),
                  event.getID(),
                  event.getWhen(),
                  event.getModifiers(),
                  point.x,
                  point.y,
                  event.getClickCount(),
                  event.isPopupTrigger()
                )
              );
              moveCaret(event);
            }
            catch (BadLocationException e)
            {
            }
          }
          else
          {
            super.positionCaret(event);
          }
        }
      }
    );
    _toolkit = getToolkit();
  }

  /**
   * Uses `_toolkit`, assigned in `initialize`, which every constructor calls.
   */
  public void addNotify()
  {
    super.addNotify();
    _toolkit.addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
  }

  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }

  /**
   * The no-argument and columns-only constructors start with the placeholder; constructors given
   * text start with that text instead.
   */
  public MDPasswordField()
  {
  	this.initialize();
  	clearState();
  }
  
  public MDPasswordField(String text)
  {
  	super(text);
  	this.initialize();
  }
  
  public MDPasswordField(int columns)
  {
  	super(columns);
  	this.initialize();
  	clearState();
  }
  
  public MDPasswordField(String text, int columns)
  {
  	super(text, columns);
  	this.initialize();
  }
  
  public MDPasswordField(Document document, String text, int columns)
  {
  	super(document, text, columns);
  	this.initialize();
  }
}
