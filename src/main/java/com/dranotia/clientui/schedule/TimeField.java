package com.dranotia.clientui.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This is the TimeField class that allows the user to select time such as 12:45 AM
 */
public class TimeField extends JPanel implements AdjustmentListener, DocumentListener
{
	/**
	 * A TimeField document for hour and min entry. This document limits the
	 * input to the given length and only allows numbers.
	 */
	class TimeDocument extends PlainDocument
	{
		/*
		 * (non-Javadoc)
		 * @see javax.swing.text.PlainDocument#insertString(int, java.lang.String,
		 *      javax.swing.text.AttributeSet)
		 */
        @Override
		public void insertString(int offs, String str, AttributeSet a)
		   throws BadLocationException {
			// The whole text after the edit is validated, not just the inserted piece, so pasting
			// or typing in the middle is checked as the resulting number.
			String test = getText(0, offs) + str + getText(offs, getLength() - offs);

			try {
				// Non-digit input, including a leading sign, throws NumberFormatException and the
				// insert is discarded.
				int value = new Integer(test).intValue();

				// Bounds are exclusive: hour document (0,13) accepts 1..12, minute document
				// (-1,60) accepts 0..59. An edit that would make the field empty fails to parse
				// and is silently dropped.
				if ((test.length() <= _maxLength) &&
					(value > _minValue) &&
					(value < _maxValue)) {					
						super.insertString(offs, str, a);
				} 				
			} catch (NumberFormatException e) {}
		}
		
		/**
		 * TimeDocument constructor
		 * @param outer TimeField which is panel containing the TimeFields
		 * @param maxLength int of maximum string length
		 * @param min minimum valid value
		 * @param max maximum valid value
		 */
		protected TimeDocument(TimeField outer, int maxLength, int min, int max) {
			_maxLength = maxLength;
			_minValue = min;
			_maxValue = max;
			// The hour document is recognised only by its maximum of 13; insertUpdate relies on
			// this "name" property to tell hour from minute edits.
			putProperty("name", ((_maxValue == 13)? "hour" : "minute"));
		}
		
		int _maxLength, _maxValue, _minValue;
	}
	
	/**
	 * A TimeField document for AM and PM. This document limits the input
	 * to text.
	 */
	class AMPMDocument extends PlainDocument
	{
		
		public AMPMDocument(TimeField outer, int maxLength) {
			_maxLength = maxLength;
		}
		
        @Override
        public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException 
		{
			// Typing a single "a" or "p" into an empty field expands to "AM" or "PM"; otherwise
			// only text that becomes "AM" or "PM" (any case) is kept, upper-cased.
			String test = getText(0, offs) + str + getText(offs, getLength() - offs);

			if (test.equals("a") || test.equals("A")) {
				super.insertString(offs, "AM", a);
			}
			else if (test.equals("p") || test.equals("P")) {
				super.insertString(offs, "PM", a);
			}
			else if (getLength() + str.length() > _maxLength) {
				return;
			}
			else if (test.toUpperCase().equals("AM") || test.toUpperCase().equals("PM")) {
				super.insertString(offs, (str.toUpperCase()), a);
			}
		}

		int _maxLength;
	}
		
	LinkedList _listeners = new LinkedList();

	JTextField _hrField, _minField, _ampmField;
	JScrollBar _bar;

	/**
	 * @param listener object that implements ActionListener
	 */
	public void addActionListener(ActionListener listener) { _listeners.add(listener); }
	
	/**
	 * @param listener object that implements ActionListener
	 */
	public void removeActionListener(ActionListener listener) { _listeners.remove(listener); }
	
	
	/**
	 * This method automatically updates the text fields based on the first component of this
	 * panel that has focus
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Scrollbar changes are ignored when this field sits in a four-tab JTabbedPane whose first
		// tab is selected; only the nearest tabbed pane is examined.
		Component parent = getParent();
		
		while (parent != null) {
			if (parent instanceof JTabbedPane) {
				if (((JTabbedPane) parent).getTabCount() == 4) {
					if (((JTabbedPane) parent).getSelectedIndex() == 0) {
						return;
					}
				}
				break;
			}

			parent = parent.getParent();
		}
		
		
		// With no sub-field focused, the hour field is chosen as the target of the scroll.
		if (!_hrField.hasFocus() && !_minField.hasFocus() && !_ampmField.hasFocus())
			_hrField.requestFocus();
		
		if (_hrField.hasFocus()) {
			try {
				// The bar runs inverted, so the shown value is max + min - value. For hours the
				// bar is (0..13): value 3 shows 13 + 0 - 3 = 10; the ends 0 and 13 clamp to 1 and
				// 12.
				if (_bar.getValue() == 13) _hrField.setText("12");
				else if (_bar.getValue() == 0) _hrField.setText("1");
				else _hrField.setText(String.valueOf(_bar.getMaximum() + _bar.getMinimum() - _bar.getValue()));
			} catch (IllegalStateException e2) {}
		} else if (_minField.hasFocus()) {
			try {
				// For minutes the bar is (-1..60): value 50 shows 60 - 1 - 50 = 9, padded to "09";
				// the ends clamp to "00" and "59".
				if (_bar.getValue() == 60) _minField.setText("59");
				else if (_bar.getValue() == -1) _minField.setText("00");
				else if (String.valueOf(_bar.getMaximum() + _bar.getMinimum() -
						   _bar.getValue()).length() == 1)
					_minField.setText(new StringBuffer("0").append(String.valueOf(_bar.getMaximum() +
							_bar.getMinimum() -	_bar.getValue())).toString());
				else _minField.setText(String.valueOf(_bar.getMaximum() + _bar.getMinimum() -
						   _bar.getValue()));
			} catch (IllegalStateException e2) {}
			
		} else if (_ampmField.hasFocus()) {
			// Any scroll movement flips AM/PM regardless of direction.
			_ampmField.setText((_ampmField.getText().equals("AM")) ? "PM" : "AM");
		}
	}
	
	/**
	 * Checks to see whether the data for one of the three sub-fields (hour,
	 * minutes, ampm) has been changed. If so, this method updates the scroll bar
	 * and data for the scrollbar accordingly, and informs any listeners of the
	 * update.
	 */
    public void changedUpdate(DocumentEvent evt) { insertUpdate(evt); }
    /**
     * Also reached from changedUpdate and removeUpdate, so every edit in any sub-field ends here.
     */
    @Override
	public void insertUpdate(DocumentEvent evt) {
		Document doc = evt.getDocument();
				
		if (!(doc instanceof AMPMDocument)) {
			try {
				int val = 0;

				// Maps text back to bar position, the inverse of adjustmentValueChanged: hour 10
				// gives 13 - 10 = 3. Comparing before setValue stops a loop between the field and
				// the bar.
				if (((String)doc.getProperty("name")).equals("hour"))
					val = 13 - new Integer(_hrField.getText()).intValue();
				else val = 59 - new Integer(_minField.getText()).intValue();
				
				if (_bar.getValue() != val) _bar.setValue(val);
			} catch (NumberFormatException e) {}
		}
			
		// Listeners get one event per document change, so replacing text fires twice (remove then
		// insert) and partial edits are reported too.
		Iterator iter = _listeners.iterator();
		while (iter.hasNext()) {
			((ActionListener)iter.next()).actionPerformed(new ActionEvent(this, 0, new String()));
		}
	}
    @Override
	public void removeUpdate(DocumentEvent evt) { insertUpdate(evt); }
	
	/**
	 * This method sets the time, using simpledateformat.  Example calls:
	 * setTime("12:25 PM")
	 */
	public void setTime(String time) {
		// On a parse failure the calendar keeps the current time, so the fields are filled with
		// now rather than left unchanged.
		Calendar cal	= Calendar.getInstance(Locale.US);
		DateFormat df	= DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
		
		try {
			cal.setTime(df.parse(time));
		} catch (ParseException p) {
			System.out.println("String is not in the right format:" + p.getMessage());
		}
		
		//gets hour and minute in the correct format
		int hr   = cal.get(Calendar.HOUR);
		int min  = cal.get(Calendar.MINUTE);		
		if (hr == 0) hr = 12;		
		_hrField.setText(String.valueOf(hr));

		_minField.setText((min > 9)? String.valueOf(min) : new StringBuffer("0").append(String.valueOf(min)).toString());

		_ampmField.setText((cal.get(Calendar.AM_PM) == 0)? "AM" : "PM");
	}

	/**
	 * This method gets the time in string format, using simpledateformat
	 */
	public String getTime() {
		String time = new String(_hrField.getText() + ":" + 
			_minField.getText() + " " + _ampmField.getText());
		String printTime = "";
		
		// Returns an empty string when the three fields do not form a parseable US short time.
		Calendar cal = Calendar.getInstance();
		try {
	   		cal.setTime(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).parse(time));
	
			//Prints time in STRING FORMAT
   			DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
			printTime += formatter.format(cal.getTime());
		} catch (ParseException p) {}
		
		return printTime;
	}
	
	/**
	 * Constructs a new TimeField panel containing two text boxes for hour 
	 * and minute entry, a text box for am or pm, and a scrollbar
	 * to the right of the text boxes to adjust the hour and minute values swiftly.
	 * The initial value is the current time.
	 */
	public TimeField() {
		
		//panel setup
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.setBackground(Color.white);
		this.setBorder(BorderFactory.createLineBorder(Color.black));

		_hrField	= new JTextField (2);
		_hrField.setHorizontalAlignment	(SwingConstants.RIGHT);
		_minField	= new JTextField (2);
		_minField.setHorizontalAlignment(SwingConstants.CENTER);
		_ampmField	= new JTextField (2);

		_hrField.setBorder(BorderFactory.createEmptyBorder	(1, 0, 1, 0));
		// Bounds are exclusive; see TimeDocument.insertString.
		_hrField.setDocument(new TimeDocument(this, 2, 0, 13));
	
		_minField.setBorder(BorderFactory.createEmptyBorder (1, 0, 1, 0));
		_minField.setDocument(new TimeDocument(this, 2, -1, 60));
	
		_ampmField.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		_ampmField.setDocument(new AMPMDocument(this, 2));
		
		_bar	= new JScrollBar();
		_bar.setPreferredSize(new Dimension(_bar.getPreferredSize().width,
				_hrField.getPreferredSize().height));

		_hrField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent evt) {
				_hrField.setSelectedTextColor(SystemColor.textHighlightText);
				// The listener is removed while the bar is reconfigured so setValues does not
				// write back into the field. Range 0..13 matches the hour inversion used in
				// adjustmentValueChanged.
				_bar.removeAdjustmentListener(TimeField.this);
				// Throws NumberFormatException if the hour field is empty when focused.
				_bar.setValues(13 - new Integer(_hrField.getText()).intValue(), 0, 0, 13);
				_bar.addAdjustmentListener(TimeField.this);
			}
			
			public void focusLost(FocusEvent evt) {
				String text = _hrField.getText();
				// An empty field is filled with "12" when leaving it; because the document rejects
				// "0", that second test only matters if such text reached the field by another
				// path.
				if (text.length() == 0 || text.equals("0")) _hrField.setText("12");
			}
		});
				
		_minField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent evt) {
				_minField.setSelectedTextColor(SystemColor.textHighlightText);

				_bar.removeAdjustmentListener(TimeField.this);
				// Minute bar range -1..60 gives the inverted mapping 59 - minute; an empty minute
				// field throws here.
				_bar.setValues(59 - new Integer(_minField.getText()).intValue(), 0, -1, 60);
				_bar.addAdjustmentListener(TimeField.this);
			}
			
			public void focusLost (FocusEvent evt) {
				String text = _minField.getText();
				// Single digits are padded so the minute always shows two characters.
				if (text.length() == 1) {
					text = "0".concat(text);
					_minField.setText(text);
				}
				
				if (text.length() == 0) _minField.setText("00");
			}
		});		
		
		_ampmField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent evt) {
				_ampmField.setSelectedTextColor(SystemColor.textHighlightText);
			}
			
			public void focusLost  (FocusEvent evt) {
				//normalize the text without notifying the document listener
				_ampmField.getDocument().removeDocumentListener(TimeField.this);
				
				// Anything other than "PM"/"pm" becomes "AM".
				String text = _ampmField.getText();
				if (text.length() == 0) _ampmField.setText("AM");
				else if (text.equals("PM") || text.equals("pm")) _ampmField.setText("PM");
				else _ampmField.setText("AM");
				
				_ampmField.getDocument().addDocumentListener(TimeField.this);
			}
		});
		
		//add listeners
		_hrField  .getDocument().addDocumentListener(this);
		_minField .getDocument().addDocumentListener(this);
		_ampmField.getDocument().addDocumentListener(this);		
		_bar	  .addAdjustmentListener(this);

		_hrField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Up on the hour field wraps 12 to 1; unparseable text starts from 0 and becomes
				// 1.
				int hr = 0;
				try { hr = Integer.parseInt(_hrField.getText()); }
				catch (NumberFormatException e) { hr = 0; }
				
				_hrField.setText((hr < 12) ? String.valueOf(++hr) : String.valueOf(1));
			}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		_hrField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Down wraps 1 to 12; unparseable text starts from 13 and becomes 12.
				int hr = 13;
				try { hr = Integer.parseInt(_hrField.getText()); }
				catch (NumberFormatException e) { hr = 13; }
				
				_hrField.setText((hr > 1) ? String.valueOf(--hr) : String.valueOf(12));
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		_minField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Up on minutes wraps 59 to 0; the result is not zero-padded until focus is lost.
				int min = -1;
				try { min = Integer.parseInt(_minField.getText()); }
				catch (NumberFormatException e) { min = -1; }
				
				_minField.setText((min < 59) ? String.valueOf(++min) : String.valueOf(0));
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		_minField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Down wraps 0 to 59; unparseable text starts from 60 and becomes 59.
				int min = 60;
				try { min = Integer.parseInt(_minField.getText()); }
				catch (NumberFormatException e) { min = 60; }
				
				_minField.setText((min > 0) ? String.valueOf(--min) : String.valueOf(59));
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
		// Up and down both just flip AM/PM.
		_ampmField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_ampmField.setText((_ampmField.getText().equals("AM")) ? "PM" : "AM");
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		_ampmField.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_ampmField.setText((_ampmField.getText().equals("AM")) ? "PM" : "AM");
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		//add parts to container
		this.add(_hrField);
		JLabel c = new JLabel(":");
		c.setOpaque(true);
		c.setBackground(Color.white);
		c.setFont(new Font("SansSerif", Font.BOLD, 12));
		this.add(c);
		this.add(_minField);
		this.add(_ampmField);
		this.add(_bar);
		
		//initialize the TextFields to the current time
		Calendar cal	= Calendar.getInstance(Locale.US);
		// The same 0-to-12 mapping as setTime; the minute is padded to two digits.
		int hr   = cal.get(Calendar.HOUR);
		int min  = cal.get(Calendar.MINUTE);
		
		if (hr == 0) hr = 12;
		
		_hrField.setText(String.valueOf(hr));
		_minField.setText((min > 9)? String.valueOf(min) : new StringBuffer("0").append(String.valueOf(min)).toString());
		_ampmField.setText((cal.get(Calendar.AM_PM) == 0)? "AM" : "PM");
	}
}
