/*
 * Edits a time of day in a spinner over a SpinnerDateModel, shown as "hh:mm aa" text, and keeps
 * the typed text and the model in step. Focus, mouse release and left/right key release record the
 * caret in _position, and changeCalendarField maps it to the hour, minute or AM/PM field that the
 * spinner arrows step. Each document edit reaches insertUpdate, which later parses the text
 * through setTime and then notifies the registered ActionListeners. getTime, setTime and
 * compareTime all read and write text in the US short time format.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * MVPTimeSpinner protected methods
 * --------------------------------
 * void changeCalendarField()
 * boolean compareTime(String time1, String time2)
 * <p>
 * MVPTimeSpinner public methods
 * -----------------------------
 * void addActionListener(ActionListener listener)
 * void removeActionListener(ActionListener listener)
 * void changedUpdate(DocumentEvent event)
 * void insertUpdate(DocumentEvent event)
 * void removeUpdate(DocumentEvent event)
 * String getTime()
 * void setTime(String time)
 * <p>
 * MVPTimeSpinner protected member variables
 * -----------------------------------------
 * SpinnerDateModel _timeModel
 * JTextField _timeField
 * List _listeners
 * int _position
 * int _currentCalendarField
 */
public class MVPTimeSpinner extends JSpinner implements DocumentListener
{
	protected SpinnerDateModel _timeModel;
	protected JTextField _timeField;
	/**
	 * ActionListeners, notified in registration order after every edit of the text field.
	 */
	protected List _listeners = new LinkedList();
	/**
	 * Caret offset from the last focus gain, mouse release or arrow-key release.
	 */
	protected int _position = 0;
	/**
	 * Calendar field the arrows step; -1 until the first caret move, and while -1 insertString
	 * leaves the model's field alone.
	 */
	protected int _currentCalendarField = -1;
    
	/**
	 * Adds given ActionListener to the list of ActionListeners
	 */
	public void addActionListener(ActionListener listener)
	{
		_listeners.add(listener);	
	}
    
	/**
	 * Removes given ActionListener from the list of ActionListeners
	 */
	public void removeActionListener(ActionListener listener)
	{
		_listeners.remove(listener);
	}
    
	/**
	 * changedUpdate sends on to insertUpdate
	 */
	public void changedUpdate(DocumentEvent event)
	{
		insertUpdate(event);
	}
    
	/**
	 * Updates spinner if the time typed into _timeField differs from it,
	 * then notifies the ActionListeners
	 */
	public void insertUpdate(DocumentEvent event)
	{
		// Deferred to the event queue because setTime can make the editor rewrite this same
		// document, which Swing forbids while a DocumentListener is being notified.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run() {
					String time = _timeField.getText();
					// Partial text such as "10:3" fails to parse, so compareTime returns false and
					// setTime leaves the model unchanged.
					if(!compareTime(getTime(), time)) 
						setTime(time);
					// Listeners are notified after every edit, even when the time did not change;
					// each gets an ActionEvent with id 0 and an empty command.
					for(Iterator i = _listeners.iterator(); i.hasNext(); )
						((ActionListener)i.next()).actionPerformed(new ActionEvent(MVPTimeSpinner.this, 0, new String()));
				}
			});
	}
    
	/**
	 * removeUpdate sends on to insertUpdate
	 */
	public void removeUpdate(DocumentEvent event)
	{
		insertUpdate(event);
	}
    
	/**
	 * Returns time as a String
	 */
	public String getTime()
	{
		Date date = (Date) _timeModel.getValue();
		String timeString = "";
        
		// The result's layout can differ from the editor's zero-padded "hh", so callers compare
		// times with compareTime rather than equals.
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
		timeString += timeFormat.format(date);
        
		return timeString;
	}
    
	/**
	 * Sets time
	 */
	public void setTime(String time)
	{
		Calendar c = Calendar.getInstance(Locale.US);
		DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
		try
			{
				// The parsed Date holds only a time of day, so the model's date part is replaced
				// as well.
				c.setTime(timeFormatter.parse(time));
				// Change listeners are detached so setValue alone notifies no one.
				ChangeListener[] l = _timeModel.getChangeListeners();
				for(int i = 0; i < l.length; i++)
					_timeModel.removeChangeListener(l[i]);
				_timeModel.setValue(c.getTime());
				for(int j = 0; j < l.length; j++)
					_timeModel.addChangeListener(l[j]);
				// The spinner and its editor are refreshed only when the field does not already
				// show this time, so text being typed is not rewritten under the caret.
				if(!compareTime(time, _timeField.getText())) 
					fireStateChanged();
			}
		catch (ParseException exception) 
			{
			}
	}
    
	/**
	 * Called by mouseListener and actionListener, changes
	 * _currentCalendarField according to _position.
	 */
	protected void changeCalendarField()
	{
		int currentCalendarField;
		// Offsets follow "hh:mm aa": 0 to 2 is the hour, 3 to 5 the minute, and 6 onward AM/PM; a
		// caret at 4 in "02:35 PM" selects MINUTE.
		if(_position <= 2)
			currentCalendarField = Calendar.HOUR;
		else if(_position >= 3 && _position <= 5)
			currentCalendarField = Calendar.MINUTE;
		else
			currentCalendarField = Calendar.AM_PM;
        
		_currentCalendarField = currentCalendarField;
        
		if(currentCalendarField == Calendar.HOUR || currentCalendarField == Calendar.MINUTE || currentCalendarField == Calendar.AM_PM)
			{
				// setCalendarField notifies change listeners, so they are detached while the step
				// field changes.
				ChangeListener[] l = _timeModel.getChangeListeners();
				for(int i = 0; i < l.length; i++)
					_timeModel.removeChangeListener(l[i]);
				_timeModel.setCalendarField(currentCalendarField);
				for(int j = 0; j < l.length; j++)
					_timeModel.addChangeListener(l[j]);
			}
		try
			{
				// The caret is put back at the recorded offset; an offset past the end of the text
				// throws, and the exception is ignored.
				_timeField.setCaretPosition(_position);
			}
		catch (IllegalArgumentException e) { }
	}
    
	/**
	 * Returns true if time1 equals time2
	 */
	protected boolean compareTime(String time1, String time2)
	{
		boolean result = false;
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

		try
			{
				// Equal means both strings parse to the same time; text that fails to parse gives
				// false.
				result = format.parse(time1).equals(format.parse(time2));
			}
		catch(ParseException exception) 
			{
			}
		return result;
	}
    

	public MVPTimeSpinner()
	{
		_timeModel = new SpinnerDateModel();
		setModel(_timeModel);	
        
		// This pattern fixes the character offsets that changeCalendarField maps to fields.
		setEditor(new DateEditor(this, "hh:mm aa"));

		_timeField = ((DateEditor)getEditor()).getTextField();
        
		Insets insets = new Insets(0, 5, 0, 5);
		_timeField.setMargin(insets);
		_timeField.setHorizontalAlignment(JTextField.RIGHT);

		_timeField.setBorder(BorderFactory.createEmptyBorder(1,1,1,3));
        
		setBorder(BorderFactory.createLineBorder(Color.black, 1));
        
		_timeField.setDocument(new PlainDocument()
			{
				public void insertString(int x, String key, AttributeSet a) throws BadLocationException
				{
					//if there is text in the field
					String combined = (getText(0, x) + key + getText(x, getLength() - x));
					if(combined.length() > 0)
						{
							super.insertString(x, key, a);
							// Once a caret move has chosen a field, it is set again on the model
							// after each insertion.
							if(_currentCalendarField != -1)
							_timeModel.setCalendarField(_currentCalendarField);
						}
					else
						super.insertString(x, key, a);
				}
                
			});
        
		_timeField.addFocusListener(new FocusListener()
			{
				public void focusGained(java.awt.event.FocusEvent event)
				{
					_position = _timeField.getCaretPosition();
					changeCalendarField();					
				}
                
				public void focusLost(java.awt.event.FocusEvent event)
				{
				}
			});
        
		_timeField.addMouseListener(new MouseAdapter()
			{
				public void mouseReleased(java.awt.event.MouseEvent event)
				{				
					_position = _timeField.getCaretPosition();
					changeCalendarField();
				}
			});
        
		ActionListener arrow = new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent event)
				{
					_position = _timeField.getCaretPosition();
					changeCalendarField();                    
				}
			};
        
		// Bound to key release, so the caret has already moved when its position is read.
		_timeField.registerKeyboardAction(arrow, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		_timeField.registerKeyboardAction(arrow, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);        
        
		// Added last, so document changes made during setup do not reach insertUpdate.
		_timeField.getDocument().addDocumentListener(this);
		setValue(new Date());
		// Notifies the spinner's listeners so the editor shows the initial current time.
		fireStateChanged();
	}
}
