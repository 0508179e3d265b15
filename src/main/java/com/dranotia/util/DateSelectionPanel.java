/*
 * Shows a month calendar in a floating popup so the user can pick a day, with dates held as short
 * US strings. The constructor builds a header with previous and next buttons, a weekday row and a
 * six-by-seven grid, then fills the grid through setCalendar. setCalendar runs again whenever the
 * displayed month changes. Each grid cell is a toggle button that carries its date string.
 * Clicking a cell stores that string, closes the popup and passes the same event on to every
 * registered listener, which can then read getSelectedDate.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Date Selection panel.
 *
 */
public class DateSelectionPanel extends FloatingPanel implements ActionListener {
	static String[] _months;
	/**
	 * Bold (style 1) version of the look and feel's label font, used for the weekday headings and
	 * for today's cell.
	 */
	static Font BOLD_FONT = new Font(UIManager.getFont("Label.font").getName(), 1, UIManager.getFont("Label.font").getSize());
	static ImageIcon BACKWARD_ICON;
	static ImageIcon FORWARD_ICON;
	/**
	 * Short US date format; every date string the panel parses, stores or compares goes through
	 * it, so selection matching needs strings in exactly this form.
	 */
	static DateFormat df = DateFormat.getDateInstance(3, Locale.US);
	Vector _listeners = new Vector(2, 2);
	String _selectedDate;
	/**
	 * The grid uses this calendar's year, month and first day of the week.
	 */
	Calendar _displayedCalendar = Calendar.getInstance();
	boolean _allowPrevious;
	MVPButton _previousButton;
	MVPLabel _monthAndYear = new MVPLabel("", 0);
	JPanel _cellPanel;
	/**
	 * Set by the CalendarCell constructor when it builds the cell for the current day, so show can
	 * give that cell focus.
	 */
	CalendarCell _today;

	public void actionPerformed(ActionEvent event) {
		// Only calendar cells have this panel as a listener, so the cast holds.
		_selectedDate = ((CalendarCell)event.getSource()).getDate();
		// The popup closes before the listeners run, so they find it gone and the new selection
		// already stored.
		dispose();
		Enumeration enumeration = _listeners.elements();

		while (enumeration.hasMoreElements()) {
			((ActionListener)enumeration.nextElement()).actionPerformed(event);
		}
	}

	public void addActionListener(ActionListener actionListener) {
		_listeners.addElement(actionListener);
	}

	public void show() {
		super.show();

		if (_today != null) {
			// Keyboard focus starts on today's cell when one has been built.
			_today.requestFocusInWindow();
		}
	}

	protected void dispose() {
		super.dispose();
		// Focus goes back to the reference component and then moves on to the next focusable
		// component.
		_reference.requestFocus();
		_reference.transferFocus();
	}

	/**
	 * Gets the current date selection
	 * @return Date in short US format (M/d/yy).
	 */
	public String getSelectedDate() {
		return _selectedDate;
	}

	public void removeActionListener(ActionListener actionListener) {
		_listeners.removeElement(actionListener);
	}

	/**
	 * Sets the calendar to a date
	 * @param date Date in short US format (M/d/yy).
	 */
	public void setDate(String date) {
		// The raw string is kept even if it fails to parse; a parse failure only leaves the
		// displayed month as it was.
		_selectedDate = date;

		try {
			_displayedCalendar.setTime(df.parse(date));
		} catch (ParseException parseexception) {
		}

		setCalendar();
	}

	protected void onNext() {
		// Field 2 is the month; Calendar rolls the year over, so December plus one gives January
		// of the next year.
		_displayedCalendar.add(2, 1);
		setCalendar();
	}

	protected void onPrevious() {
		_displayedCalendar.add(2, -1);
		setCalendar();
	}

	private void setCalendar() {
		Object obj[] = {Integer.toString(_displayedCalendar.get(1)), _months[_displayedCalendar.get(2)]};
		_monthAndYear.format("MonthAndYear", obj);
		Calendar now = Calendar.getInstance();

		if (!_allowPrevious) {
			// Without allowPrevious, going back is enabled only while the displayed month is later
			// than the current one, comparing years first and then months within the same year.
			_previousButton.setEnabled(_displayedCalendar.get(1) > now.get(1) || _displayedCalendar.get(2) > now.get(2) && _displayedCalendar.get(1) == now.get(1));
		}

		// The grid is rebuilt from scratch on each call; a fresh ButtonGroup keeps at most one
		// cell selected.
		_cellPanel.removeAll();
		ButtonGroup grp = new ButtonGroup();
		Calendar cal = Calendar.getInstance();
		// Starts at day 1 of the displayed month but keeps the current time of day, which the
		// cells later compare against midnight.
		cal.set(_displayedCalendar.get(1), _displayedCalendar.get(2), 1);

		// Steps back to the first day of the week (field 7 is the weekday), so the grid opens with
		// the last days of the previous month when the 1st falls mid-week.
		while (cal.get(7) != cal.getFirstDayOfWeek()) {
			cal.add(5, -1);
		}

		// 42 cells cover six full weeks, enough for any month wherever its first day falls.
		for (int i = 0; i < 42; i++) {
			CalendarCell gridcell = new CalendarCell(this, cal);
			grp.add(gridcell);
			gridcell.addActionListener(this);
			gridcell.updateSelection();
			_cellPanel.add(gridcell);
			cal.add(5, 1);
		}

		// The children were replaced, so layout must be redone before repainting.
		revalidate();
		repaint();
	}

	/**
	 * Date Selection Panel
	 * @param reference JComponent that references the top-level container this dialog will belong to
	 * @param allowPrevious Whether to allow navigating to months before the current month
	 * @param selectedDate Selected date in short US format (M/d/yy)
	 */
	public DateSelectionPanel(JComponent reference, boolean allowPrevious, String selectedDate) {
		super(reference);
		_allowPrevious = allowPrevious;
		// With no date given, the selection defaults to today formatted as a short US string, and
		// the displayed month stays at the current one.
		_selectedDate = selectedDate != null ? selectedDate : df.format(Calendar.getInstance().getTime());

		if (selectedDate != null) {
			try {
				_displayedCalendar.setTime(df.parse(selectedDate));
			} catch (ParseException parseexception2) {
			}
		}

		// BoxLayout axis 1 stacks the header, the weekday row and the grid vertically.
		setLayout(new BoxLayout(this, 1));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(5, 5, 0, 5)));
		_previousButton = new MVPButton(BACKWARD_ICON, "PreviousMonth");
		_previousButton.setBorder(null);
		_previousButton.setOpaque(false);
		_previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent1) {
				onPrevious();
			}
		});
		MVPButton nextbutton = new MVPButton(FORWARD_ICON, "NextMonth");
		nextbutton.setBorder(null);
		nextbutton.setOpaque(false);
		nextbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent1) {
				onNext();
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(175, 22));
		panel.setMinimumSize(new Dimension(175, 22));
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		panel.add(_previousButton, "West");
		panel.add(_monthAndYear, "Center");
		panel.add(nextbutton, "East");
		String s[] = {"Sun1", "Mon1", "Tue1", "Wed1", "Thu1", "Fri1", "Sat1"};
		JPanel weekdaypanel = new JPanel(new GridLayout(1, 7));
		weekdaypanel.setBackground(Color.white);
		int firstDayOfWeek = _displayedCalendar.getFirstDayOfWeek();

		for (int i = 0; i <= 6; i++) {
			// Rotates the heading names to begin at the calendar's first day of the week (Sunday
			// is 1). With Monday first (2), i=0 gives index 1 (Mon1) and i=6 gives 7, which wraps
			// to 0 (Sun1).
			int idx = i - 1 + firstDayOfWeek > 6 ? (i - 1 + firstDayOfWeek) - 7 : i - 1 + firstDayOfWeek;
			MVPLabel label = new MVPLabel(s[idx], 0);
			label.setMinimumSize(new Dimension(25, 22));
			label.setPreferredSize(new Dimension(25, 22));
			label.setFont(BOLD_FONT);
			label.setBorder(BorderFactory.createLineBorder(Color.lightGray));
			label.setOpaque(true);
			label.setBackground(new Color(152, 178, 244));
			label.setForeground(Color.white);
			weekdaypanel.add(label);
		}

		_cellPanel = new JPanel();
		_cellPanel.setBackground(Color.white);
		_cellPanel.setLayout(new GridLayout(6, 7));
		add(panel);
		add(weekdaypanel);
		add(_cellPanel);
		// Must run after _previousButton and _cellPanel exist, since setCalendar uses both.
		setCalendar();
		// FloatingPanel.show places the panel using its current size, and the layered pane does
		// not lay it out, so the size is set here.
		setSize(getPreferredSize());
	}

	/**
	 * Date Selection Panel
	 * @param reference JComponent that references the top-level container this dialog will belong to
	 * @param selectedDate Selected date in short US format (M/d/yy)
	 */
	public DateSelectionPanel(JComponent reference, String selectedDate) {
		this(reference, false, selectedDate);
	}

	/**
	 * Date Selection Panel
	 * @param reference JComponent that references the top-level container this dialog will belong to
	 * @param allowPrevious Whether to allow navigating to months before the current month
	 */
	public DateSelectionPanel(JComponent reference, boolean allowPrevious) {
		this(reference, allowPrevious, null);
	}

	/**
	 * Date Selection Panel
	 * @param reference JComponent that references the top-level container this dialog will belong to
	 */
	public DateSelectionPanel(JComponent reference) {
		this(reference, false, null);
	}

	/**
	 * One day of the grid; its date string is fixed at construction and read back when the cell is
	 * clicked.
	 */
	static class CalendarCell extends JToggleButton {
		String _date;
		private final DateSelectionPanel owner;

		protected String getDate() {
			return _date;
		}

		protected void updateSelection() {
			// Matching is by string equality, so a selected string written with leading zeros
			// would not match the formatter's output.
			if (owner._selectedDate != null && owner._selectedDate.equals(_date)) {
				setSelected(true);
			}
		}

		protected String getSuffix(String day) {
			String suffix = "th";

			// 11, 12 and 13 are excluded and keep "th", while 21, 22, 23 and 31 get st, nd and rd.
			if (day.endsWith("1") && !day.equals("11")) {
				suffix = "st";
			} else if (day.endsWith("2") && !day.equals("12")) {
				suffix = "nd";
			} else if (day.endsWith("3") && !day.equals("13")) {
				suffix = "rd";
			}

			return suffix;
		}

		protected CalendarCell(DateSelectionPanel dateselectionpanel1, Calendar calendar) {
			owner = dateselectionpanel1;
			setPreferredSize(new Dimension(25, 22));
			setMinimumSize(new Dimension(25, 22));
			setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
			_date = df.format(calendar.getTime());
			String day = String.valueOf(calendar.get(5));
			setText(day);
			// The accessible name is the ordinal, for example 22nd.
			getAccessibleContext().setAccessibleName((new StringBuffer()).append(day).append(getSuffix(day)).toString());
			// Days from the neighbouring months are drawn in gray.
			setForeground(calendar.get(2) == owner._displayedCalendar.get(2) ? Color.black : Color.gray);
			Calendar now = Calendar.getInstance();
			// Keeps today's date and sets hours, minutes and seconds to zero.
			now.set(now.get(1), now.get(2), now.get(5), 0, 0, 0);
			// Only cells later than this midnight are enabled; earlier days are disabled and light
			// gray. Today's cell stays enabled because the cell calendars carry the current time
			// of day.
			setBackground(now.before(calendar) ? Color.white : Color.lightGray);
			setEnabled(now.before(calendar));
			Calendar today = Calendar.getInstance();

			if (calendar.get(1) == today.get(1) && calendar.get(2) == today.get(2) && calendar.get(5) == today.get(5)) {
				setFont(DateSelectionPanel.BOLD_FONT);
				owner._today = this;
			}

			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent changeevent) {
					// A selected cell gets a thick blue border, and deselecting it restores the
					// thin gray one.
					setBorder(isSelected() ? BorderFactory.createLineBorder(Color.blue, 2) : BorderFactory.createLineBorder(Color.lightGray, 1));
				}
			});
		}
	}

	static {
		// Indexed by the Calendar month field, which counts January as 0.
		_months = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

		try {
			BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/back.gif"));
			FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/next.gif"));
		} catch (IOException ioException) {
			// If loading fails, the icons stay null and the class still initializes.
			System.err.println("Error loading MarkVisionToolbar icons: " + ioException.getMessage());
		}
	}
}
