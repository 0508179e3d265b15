/*
 * A Swing form for choosing when a scheduled job runs: a start date from a pop-up calendar, a time
 * of day, and a repeat mode of once, every N days, every N weeks on chosen weekdays, or every N
 * months on a chosen week of the month and weekdays. The constructor builds every control and lays
 * out the repeat rows from localized format strings. initialize then applies a future start date
 * or saved run data, and only after that attaches the listeners. Each user change goes through
 * actionPerformed, which enables the chosen mode's controls and calls generateEvent to report a
 * summary or an incomplete state. getRunData writes the same map keys that initialize reads back.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.MVPArrowButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.MVPTimeSpinner;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class TimeSelectionPanel extends MVPanel implements ScheduledService, ActionListener {

    /**
     * Shared US short date format; it formats today's date for the calendar popup and the start
     * date parsed in initialize.
     */
    static DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

    MVPRadioButton _once;
    MVPRadioButton _weekly;
    MVPRadioButton _monthly;
    MVPRadioButton _daily;
    MVPLabel _dateLabel;
    MVPTimeSpinner _timeField;

    MVPNumberSpinner _daySpinner;
    MVPNumberSpinner _weekSpinner;
    MVPNumberSpinner _monthSpinner;
    MVPComboBox _monthCombo;

    DaysSelectionPanel _weeklyCheck;
    DaysSelectionPanel _monthlyCheck;

    com.dranotia.util.DateSelectionPanel _dsp;

    /**
     * Short-format date string read back from _dsp; it is the date part of every summary and of
     * getRunData.
     */
    String _selectedDate;
    String _startDate;
    MapElem _initialRunData;
    /**
     * While true, generateEvent skips its code-2 event; initialize sets it so the first report
     * after a restore carries only the summary.
     */
    boolean _firstAction = true;

    /**
     * Clicking a radio button enables only the controls of that mode. Events from spinners, the
     * combo, the day checks or the time field match no branch and only regenerate the summary, so
     * every change is reported.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == _once) {
            disableAll();
            _once.setEnabled(true);
        }

        if (e.getSource() == _daily) {
            disableAll();
            _daily.setEnabled(true);
            _daySpinner.setEnabled(true);
        }

        if (e.getSource() == _weekly) {
            disableAll();
            _weekly.setEnabled(true);
            _weekSpinner.setEnabled(true);
            _weeklyCheck.setEnabled(true);
        }

        if (e.getSource() == _monthly) {
            disableAll();
            _monthly.setEnabled(true);
            _monthSpinner.setEnabled(true);
            _monthCombo.setEnabled(true);
            _monthlyCheck.setEnabled(true);
        }

        generateEvent();
    }

    // ##################
    // PUBLIC METHODS
    // ##################
    public void setEnabled(boolean enabled) {
        // disableAll touches only the spinners, combo and day panels, never the radio buttons, so
        // passing false greys out the detail controls and leaves the mode buttons alone; passing
        // true turns on just the selected mode's controls.
        disableAll();

        if (enabled) {
            if (_once.isSelected()) {
                _once.setEnabled(true);
            } else if (_daily.isSelected()) {
                _daily.setEnabled(true);
                _daySpinner.setEnabled(true);
            } else if (_weekly.isSelected()) {
                _weekly.setEnabled(true);
                _weekSpinner.setEnabled(true);
                _weeklyCheck.setEnabled(true);
            } else if (_monthly.isSelected()) {
                _monthly.setEnabled(true);
                _monthSpinner.setEnabled(true);
                _monthCombo.setEnabled(true);
                _monthlyCheck.setEnabled(true);
            }
        }
    }

    /**
     * Expects the controls built by the constructor; a String start date or a run-data map set by
     * a constructor or refresh is applied here.
     */
    public void initialize() {
        if (_startDate != null) {
            // The start date is split on dots into year, month and day, and the middle token goes
            // straight into Calendar's zero-based month field; for example "2030.0.15" becomes 15
            // January 2030.
            StringTokenizer st = new StringTokenizer(_startDate, ".");
            Calendar cal = Calendar.getInstance();
            cal.set(Integer.parseInt(st.nextToken()),
				    Integer.parseInt(st.nextToken()),
				    Integer.parseInt(st.nextToken()));
            // A start date that is not later than now is ignored, so the calendar keeps its
            // default of today.
            if (cal.after(Calendar.getInstance())) {
                _dsp.setDate(df.format(cal.getTime()));
                _selectedDate = _dsp.getSelectedDate();
                setDateLabel(_selectedDate);
            }
        }

        // Run data overrides any start date set above, because it sets the date again afterwards.
        if (_initialRunData != null) {
            _dsp.setDate(_initialRunData.getChild("date").stringValue());
            _selectedDate = _dsp.getSelectedDate();
            setDateLabel(_selectedDate);

            _timeField.setTime(_initialRunData.getChild("time").stringValue());

            String freq = _initialRunData.getChild("frequency").stringValue();

            if (!freq.equals("Once")) {
                ListElem days = (ListElem)_initialRunData.getChild("days");
                // Saved days are 1-based (Sunday = 1) while the checkboxes are 0-based, so each is
                // lowered by one and unused slots stay -1; saved [2, 4] becomes {1, 3, -1, ...},
                // which checks Mon and Wed.
                int[] intDays = {-1, -1, -1, -1, -1, -1, -1};
                for (int i = 0; i < days.getNumChildren(); i++) {
                    intDays[i] = days.getChild(i).intValue() - 1;
                }

                // The frequency string is dot-separated: "Daily.3" reads one number, "Weekly.2"
                // one number, and any other leading word, such as "Monthly.2.3", reads a 1-based
                // week index (here 2, the second entry of the combo) followed by the month count
                // (3).
                StringTokenizer st = new StringTokenizer(freq, ".");
                while (st.hasMoreTokens()) {
                    String type = st.nextToken();
                    if (type.equals("Daily")) {
                        _daySpinner.setValue(Integer.parseInt(st.nextToken()));
                        _daily.setSelected(true);
                        setEnabled(true);
                    } else if (type.equals("Weekly")) {
                        _weeklyCheck.setSelectedDays(intDays);
                        _weekSpinner.setValue(Integer.parseInt(st.nextToken()));
                        _weekly.setSelected(true);
                        setEnabled(true);
                    } else {
                        _monthCombo.setSelectedIndex(Integer.parseInt(st.nextToken()) - 1);
                        _monthSpinner.setValue(Integer.parseInt(st.nextToken()));
                        _monthlyCheck.setSelectedDays(intDays);
                        _monthly.setSelected(true);
                        setEnabled(true);
                    }
                }

            } else {
                _once.setSelected(true);
                setEnabled(true);
            }
        }

        // Listeners are added only after the restore, so the setSelected and setValue calls above
        // raise no action events; this one call reports the restored state.
        _firstAction = true;
        generateEvent();

        _daySpinner.addActionListener(this);
        _weekSpinner.addActionListener(this);
        _monthSpinner.addActionListener(this);
        _weeklyCheck.addActionListener(this);
        _monthlyCheck.addActionListener(this);
        _monthCombo.addActionListener(this);

        _timeField.addActionListener(this);
        _once.addActionListener(this);
        _daily.addActionListener(this);
        _weekly.addActionListener(this);
        _monthly.addActionListener(this);
    }

    /**
     * Shows the given short-format date in the date label.
     */
    public void setDateLabel(String date) {
        // If parsing fails, the calendar keeps the current moment, so the label shows today's
        // date.
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(DateFormat.getDateInstance(DateFormat.SHORT).parse(date));
        } catch (ParseException e) { /* Do nothing. */ }
        // Fills the "DateFormat" label pattern with year, localized month name, day of month and
        // localized weekday; DAY_OF_WEEK runs 1 to 7 from Sunday, hence the minus one for the
        // array index.
        _dateLabel.format(
						  "DateFormat",
						  new Object[] {
						      String.valueOf(c.get(Calendar.YEAR)),
							  VisualProxy._labels.getString(SchedulePage.MONTHS_OF_YEAR[c.get(Calendar.MONTH)]),
							  String.valueOf(c.get(Calendar.DAY_OF_MONTH)),
							  VisualProxy._labels.getString(SchedulePage.DAYS_OF_WEEK[c.get(Calendar.DAY_OF_WEEK) - 1])});

			_dateLabel.revalidate();
			_dateLabel.repaint();
		    }

		    /**
		     * A String is taken as a dotted start date and anything else as a run-data map; either
		     * way the panel is re-initialized at once.
		     */
		    public void refresh(Object o) {
        if (o instanceof String) {
            _startDate = (String)o;
        } else {
            _initialRunData = (MapElem)o;
        }
        initialize();
    }

		    /**
		     * Disables every mode-specific control but none of the radio buttons; callers then
		     * enable what the chosen mode needs.
		     */
		    private void disableAll() {
			_daySpinner.setEnabled(false);
			_weekSpinner.setEnabled(false);
			_weeklyCheck.setEnabled(false);
			_monthSpinner.setEnabled(false);
			_monthCombo.setEnabled(false);
			_monthlyCheck.setEnabled(false);
		    }

		    /**
		     * Reports state through eventOccurred: on later calls an empty code-2 event goes
		     * first, then code 10 with "date time", a newline and the localized mode name, or code
		     * 9 with the NotCompleted text when a weekly or monthly mode has no day checked.
		     */
		    private void generateEvent() {
			if (!_firstAction) {
			    eventOccurred(this, new String(), 2);
			}

			if (_once.isSelected()) {
			    eventOccurred(this,
					  new String(_selectedDate + " " + _timeField.getTime() +
						     "\n" + VisualProxy._labels.getString("Once")),
					  10);
			} else if (_daily.isSelected()) {
			    eventOccurred(this,
					  new String(_selectedDate + " " + _timeField.getTime() +
						     "\n" + VisualProxy._labels.getString("Daily")),
					  10);
			} else if (_weekly.isSelected()) {
			    int[] daysSelected = _weeklyCheck.getSelectedDays();
			    // getSelectedDays packs checked days at the front, so a -1 in slot 0 means no day
			    // is checked at all.
			    boolean daySelected = (daysSelected[0] != -1 ? true : false);
			    if (!daySelected) {
				eventOccurred(this, new String(VisualProxy._labels.getString("NotCompleted")), 9);
			    } else {
				eventOccurred(this,
					      new String(_selectedDate + " " + _timeField.getTime() +
							 "\n" + VisualProxy._labels.getString("Weekly")),
					      10);
			    }
			} else {
			    int[] daysSelected = _monthlyCheck.getSelectedDays();
			    boolean daySelected = (daysSelected[0] != -1 ? true : false);
			    if (!daySelected) {
				eventOccurred(this, new String(VisualProxy._labels.getString("NotCompleted")), 9);
			    } else {
				eventOccurred(this,
					      new String(_selectedDate + " " + _timeField.getTime() +
							 "\n" + VisualProxy._labels.getString("Monthly")),
					      10);
			    }
			}

			_firstAction = false;
		    }

		    /**
		     * Builds a map with date, time, frequency and days keys. Frequency is "Once",
		     * "Daily.N", "Weekly.N" or "Monthly.W.N", where W is the combo index plus one (1 to
		     * 5); days holds the 1-based weekday numbers.
		     */
		    public Element getRunData() {
			MapElem returnData = new MapElem();

			returnData.addChild("date", new StringElem(_selectedDate));
			returnData.addChild("time", new StringElem(_timeField.getTime()));

			if (_once.isSelected()) {
			    returnData.addChild("frequency", new StringElem("Once"));
			    returnData.addChild("days", new ListElem());
			    return returnData;
			} else if (_daily.isSelected()) {
			    returnData.addChild("frequency", new StringElem("Daily." + _daySpinner.getValue()));
			    returnData.addChild("days", new ListElem());
			    return returnData;
			} else if (_weekly.isSelected()) {
			    returnData.addChild("frequency", new StringElem("Weekly." + _weekSpinner.getValue()));
			    ListElem days = new ListElem();
			    int[] intDays = _weeklyCheck.getSelectedDays();
			    // Only real entries are copied: with Mon and Wed checked, getSelectedDays returns
			    // {2, 4, -1, -1, -1, -1, -1} and the list becomes [2, 4].
			    for (int i = 0; i < intDays.length; i++) {
				if (intDays[i] != -1) {
				    days.add(new IntegerElem(new Integer(intDays[i])));
				}
			    }
			    returnData.addChild("days", days);
			    return returnData;
			} else { // Monthly
			    returnData.addChild("frequency", new StringElem("Monthly." + (_monthCombo.getSelectedIndex() + 1) +
									"." + _monthSpinner.getValue()));
			    ListElem days = new ListElem();
			    int[] intDays = _monthlyCheck.getSelectedDays();
			    for (int i = 0; i < intDays.length; i++) {
				if (intDays[i] != -1) {
				    days.add(new IntegerElem(new Integer(intDays[i])));
				}
			    }
			    returnData.addChild("days", days);
			    return returnData;
			}
		    }

		    /**
		     * Once and daily count as complete at once; weekly and monthly need at least one
		     * checked day, the same rule generateEvent uses for its code-9 event.
		     */
		    public boolean isComplete() {
			boolean complete = false;
			if (_once.isSelected()) {
			    complete = true;
			} else if (_daily.isSelected()) {
			    complete = true;
			} else if (_weekly.isSelected()) {
			    int[] days = _weeklyCheck.getSelectedDays();
						for (int i = 0; i < days.length; i++) {
								if (days[i] != -1) {
										complete = true;
										break;
								}
						}
			} else {
			    int[] days = _monthlyCheck.getSelectedDays();
						for (int i = 0; i < days.length; i++) {
								if (days[i] != -1) {
										complete = true;
										break;
								}
						}
			}
			return complete;
		    }

		    // ################
		    // Constructors
		    // ################
		    /** Creates a new instance of TimeSelectionPanel */
		    public TimeSelectionPanel(OutputConduit outCon) {
			// Rows are stacked top to bottom in one GridBag column by raising c.gridy before each
			// add: start label, date and time row, spacer, repeat label, then the four mode rows.
			super(outCon);
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 0;
			c.gridx = 0; c.gridy = 0;
			add(new MVPLabel("StartTime"), c);

			_dateLabel = new MVPLabel();
			_dateLabel.setBackground(Color.white);
			_dateLabel.setOpaque(true);
			_dateLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			Dimension maxSize = new Dimension();
			// Sizes the date label for its widest possible text by formatting every month and
			// weekday pair with "9999" and "99" standing in for year and day, keeping the largest
			// width and height, and adding 20 pixels; this stops the label from resizing when the
			// date changes.
			for (int i = 0; i < SchedulePage.MONTHS_OF_YEAR.length; i++) {
				for (int j = 0; j < SchedulePage.DAYS_OF_WEEK.length; j++) {
				    _dateLabel.format(
						      "DateFormat",
						      new Object[] {
							  "9999",
								VisualProxy._labels.getString(SchedulePage.MONTHS_OF_YEAR[i]),
								"99",
								VisualProxy._labels.getString(SchedulePage.DAYS_OF_WEEK[j])});
				    Dimension size = _dateLabel.getPreferredSize();
				    maxSize.width = (maxSize.width < size.width ? size.width : maxSize.width);
				    maxSize.height = (maxSize.height < size.height ? size.height : maxSize.height);
				}
			}
			maxSize.width += 20;
			_dateLabel.setPreferredSize(maxSize);
			_dateLabel.setMinimumSize(maxSize);

			_dsp = new com.dranotia.util.DateSelectionPanel(_dateLabel, false,
								       df.format(Calendar.getInstance().getTime()));
			// When a date is picked, the field, the label and the reported summary are updated in
			// that order, because generateEvent reads _selectedDate.
			_dsp.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent e) {
					_selectedDate = _dsp.getSelectedDate();
					setDateLabel(_selectedDate);
					generateEvent();
				    }
				});
			// Seeds the date and label from the calendar's initial value, today, before any start
			// date or run data is applied.
			_selectedDate = _dsp.getSelectedDate();
			setDateLabel(_selectedDate);

			MVPArrowButton showCalButton = new MVPArrowButton(5,"CalendarButton");
			_dateLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
				    _dsp.show();
				}
			    });

			showCalButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
				    _dsp.show();
				}
			    });

			_timeField = new MVPTimeSpinner();
			_timeField.setOpaque(false);
			// The calendar button is 20 pixels wide and as tall as the time spinner, so the date
			// row lines up.
			showCalButton.setPreferredSize(new Dimension(20, _timeField.getPreferredSize().height));
			showCalButton.setMinimumSize(new Dimension (20, _timeField.getPreferredSize().height));
			JPanel holderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			holderPanel.setOpaque(false);
			holderPanel.add(_dateLabel);
			holderPanel.add(showCalButton);
                        holderPanel.add(Box.createHorizontalStrut(5));
			holderPanel.add(_timeField);
			c.gridy++;
			add(holderPanel,c);

			c.gridy++;
			add(Box.createVerticalStrut(15), c);

			c.gridy++;
			add(new MVPLabel("RepeatThisEvent"), c);

			MVPRadioButtonGroup rbg = new MVPRadioButtonGroup();

			_once = new MVPRadioButton("Once");
			_once.setOpaque(false);
			_once.setFont(EventSelectionPanel.BOLD_FONT);
			// Once is the default mode; the other radio buttons get their text later from the
			// format strings.
			_once.setSelected(true);
			rbg.add(_once);

			_daily = new MVPRadioButton();
            AccessibilityHelper.setAccessibleInfo("DailyScheduleFormat", false, _daily);
			_daily.setOpaque(false);
			rbg.add(_daily);

			_weekly = new MVPRadioButton();
            AccessibilityHelper.setAccessibleInfo("WeeklyScheduleFormat", false, _weekly);
			_weekly.setOpaque(false);
			rbg.add(_weekly);

			_monthly = new MVPRadioButton();
            AccessibilityHelper.setAccessibleInfo("MonthlyScheduleFormat", false, _monthly);
			_monthly.setOpaque(false);
			rbg.add(_monthly);

			// Shared border for each mode row: a gray rule two pixels above the bottom, running
			// from 10 pixels in to 25 pixels short of the right edge, with a 3-pixel top inset.
			Border line = new Border() {
				public void paintBorder(Component c,
							Graphics g,
							int x,
							int y,
							int  width,
							int height) {
				    Color old = g.getColor();
				    g.setColor(new Color(128, 128, 128));
				    g.drawLine(x + 10, height - 2, width - 25, height - 2);
				    g.setColor(old);
				}

				public Insets getBorderInsets(Component c) {
				    return new Insets(3, 0, 0, 0);
				}

				public boolean isBorderOpaque() {
				    return true;
				}
			    };

			JPanel onePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			onePanel.setOpaque(false);
			onePanel.setBorder(BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(5, 0, 4, 0)));
			onePanel.add(_once);

			JPanel dailyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			dailyPanel.setOpaque(false);
			dailyPanel.setBorder(BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(5, 0, 4, 0)));
			dailyPanel.add(_daily);

			// Daily interval ranges from 1 to 31.
			_daySpinner = new MVPNumberSpinner(1, 31);
			_daySpinner.setValue(1);

			// Build the row from the localized format; "{n}" marks where a control goes.
			StringTokenizer tok = new StringTokenizer(VisualProxy._labels.getString("DailyScheduleFormat"), "{");
			// Splitting on "{" gives text pieces and pieces that begin with "n}". For "Every {0}
			// day(s)" the tokens are "Every " and "0} day(s)": the first brace-free piece becomes
			// the radio button's text, and a braced piece places the spinner plus any text after
			// "}" as a label. If the format starts with "{", the radio button gets no text.
			boolean isFirst = true;
			while (tok.hasMoreTokens()) {
				MVPLabel lsTemp = new MVPLabel();
				String part = tok.nextToken();
				if (part.indexOf("}") == -1) {
				    if (isFirst) {
					_daily.setTextLiteral(part);
					isFirst = false;
				    } else {
					lsTemp.setTextLiteral(part);
					dailyPanel.add(lsTemp);
				    }
				} else {
				    dailyPanel.add(_daySpinner);
				    if (!part.endsWith("}")) {
					dailyPanel.add(Box.createHorizontalStrut(5));
					lsTemp.setTextLiteral(part.substring(part.indexOf("}") + 1, part.length()));
					dailyPanel.add(lsTemp);
				    }
				}
				dailyPanel.add(Box.createHorizontalStrut(5));
			}

			JPanel weeklyPanel = new JPanel(new GridBagLayout());
			weeklyPanel.setOpaque(false);
			weeklyPanel.setBorder(BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(5, 0, 4, 0)));
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0; c2.gridy = 0; c2.anchor = GridBagConstraints.NORTHWEST;
			weeklyPanel.add(_weekly, c2);
			c2.insets = new Insets(0, 2, 0, 2);

			// Weekly interval ranges from 1 to 52.
			_weekSpinner = new MVPNumberSpinner(1, 52);
			_weekSpinner.setValue(1);

			_weeklyCheck = new DaysSelectionPanel(this);
			_weeklyCheck.getAccessibleContext().setAccessibleName("WeeklyCheck");
			_weeklyCheck.setOpaque(false);

			// Build the row from the localized format; "{n}" marks where a control goes.
			tok = new StringTokenizer(VisualProxy._labels.getString("WeeklyScheduleFormat"), "{");
			isFirst = true;
			while (tok.hasMoreTokens()) {
				MVPLabel lsTemp = new MVPLabel();
				String part = tok.nextToken();
				// Each piece takes the next grid column; the last piece gets weightx 1.0 so it
				// takes up the extra width and the row stays left-aligned.
				c2.gridx++;
				if (!tok.hasMoreTokens()) {
				    c2.weightx = 1.0;
				}
				if (part.indexOf("}") == -1) {
				    if (isFirst) {
					_weekly.setTextLiteral(part);
					isFirst = false;
				    } else {
					lsTemp.setTextLiteral(part);
					weeklyPanel.add(lsTemp, c2);
				    }
				} else if (part.indexOf("0}") != -1) {
				    weeklyPanel.add(_weekSpinner,c2);
				    if (!part.endsWith("}")) {
					c2.gridx++;
					lsTemp.setTextLiteral(part.substring(part.indexOf("}") + 1, part.length()));
					weeklyPanel.add(lsTemp, c2);
				    }
				} else {
				    weeklyPanel.add(_weeklyCheck, c2);
				    if (!part.endsWith("}")) {
					c2.gridx++;
					lsTemp.setTextLiteral(part.substring(part.indexOf("}") + 1, part.length()));
					weeklyPanel.add(lsTemp, c2);
				    }
				}
			}

			JPanel monthlyPanel = new JPanel(new GridBagLayout());
			monthlyPanel.setOpaque(false);
			monthlyPanel.setBorder(BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(5, 0, 4, 0)));
			// c2 is reused, so its column, weight and insets are reset before the monthly row is
			// built.
			c2.gridx = 0; c2.gridy = 0; c2.anchor = GridBagConstraints.NORTHWEST; c2.weightx = 0.0;
			c2.insets = new Insets(0,0,0,0);
			monthlyPanel.add(_monthly, c2);
			c2.insets = new Insets(0, 2, 0, 2);

			// Monthly interval ranges from 1 to 12.
			_monthSpinner = new MVPNumberSpinner(1, 12);
			_monthSpinner.setValue(1);
			_monthCombo = new MVPComboBox();
			_monthCombo.getAccessibleContext().setAccessibleName("MonthCombo");
			DefaultComboBoxModel model = (DefaultComboBoxModel)_monthCombo.getModel();
			// Five week-of-month choices; the selected index (0 to 4) is saved as 1 to 5 by
			// getRunData.
			String[] weeks = {VisualProxy._labels.getString("First"),
					  VisualProxy._labels.getString("Second"),
					  VisualProxy._labels.getString("Third"),
					  VisualProxy._labels.getString("Fourth"),
					  VisualProxy._labels.getString("Last")};

			for (int i = 0; i < weeks.length; i++) {
			    model.addElement(new String(weeks[i]));
			}

			_monthlyCheck = new DaysSelectionPanel(this);
			_monthlyCheck.getAccessibleContext().setAccessibleName("MonthlyCheck");
			_monthlyCheck.setOpaque(false);

			// Build the row from the localized format; "{n}" marks where a control goes.
			tok = new StringTokenizer(VisualProxy._labels.getString("MonthlyScheduleFormat"), "{");
				isFirst = true;
				while (tok.hasMoreTokens()) {
				String part = tok.nextToken();
				MVPLabel lsTemp = new MVPLabel();
				c2.gridx++;
				// countTokens counts only pieces still ahead, so weightx becomes 1.0 when exactly
				// one piece remains after this one, and stays 1.0 for the rest.
				if (tok.countTokens() == 1) {
				    c2.weightx = 1.0;
				}
				if (part.indexOf("}") == -1) {
				    if (isFirst) {
					_monthly.setTextLiteral(part);
					isFirst = false;
				    } else {
					lsTemp.setTextLiteral(part);
					monthlyPanel.add(lsTemp, c2);
				    }
				} else if (part.startsWith("0}")) {
				    monthlyPanel.add(_monthSpinner, c2);
				    if (!part.endsWith("}")) {
					c2.gridx++;
					lsTemp.setTextLiteral(part.substring(part.indexOf("}") + 1, part.length()));
					monthlyPanel.add(lsTemp, c2);
				    }
				} else if (part.startsWith("1}")) {
				    monthlyPanel.add(_monthCombo, c2);
				    if (!part.endsWith("}")) {
					c2.gridx++;
					lsTemp.setTextLiteral(part.substring(part.indexOf("}") + 1, part.length()));
					monthlyPanel.add(lsTemp, c2);
				    }
				} else {
				    c2.gridy++;
				    c2.weightx = 1.0;
				    c2.gridx = 4;
				    monthlyPanel.add(_monthlyCheck, c2);
				}
			    }

			c.gridy++;
			add(onePanel, c);
			c.gridy++;
			add(dailyPanel, c);
			c.gridy++;
			add(weeklyPanel, c);
			c.gridy++;
			// Only the last row takes extra vertical space, which keeps the rows packed at the
			// top.
			c.weighty = 1.0;
			add(monthlyPanel, c);

			// Starts with every detail control off, matching the default Once selection.
			disableAll();
		    }

		    /**
		     * Creates a new instance of TimeSelectionPanel; the given start date is
		     * preselected when it lies in the future.
		     */
		    public TimeSelectionPanel(OutputConduit outCon, String startDate) {
			// The start date is only stored; initialize applies it, and only if it lies in the
			// future.
			this(outCon);
			_startDate = startDate;
		    }

		    /**
		     * Creates a new instance of TimeSelectionPanel; the given run data will be
		     * used as the initial values for the chooser.
		     */
		    public TimeSelectionPanel(OutputConduit outCon, MapElem runData) {
			// The run data is only stored and takes effect when initialize runs.
			this(outCon);
			_initialRunData = runData;
		    }


		    /**
		     * Seven weekday checkboxes, Sunday first, in a 2-by-4 grid with one cell left empty;
		     * every checkbox action is passed on to the listeners registered here.
		     */
		    static class DaysSelectionPanel extends JPanel implements ActionListener {
			private final TimeSelectionPanel owner;

			/**
			 * Returns 1-based numbers of the checked days packed at the front, with -1 filling the
			 * rest; for example, Sun and Sat checked gives {1, 7, -1, -1, -1, -1, -1}.
			 */
			public int[] getSelectedDays() {
			    int[] selectedDays = {-1, -1, -1, -1, -1, -1, -1};
			    int idx = 0;
			    for (int i = 0; i < 7; i++) {
				if (_days[i].isSelected()) {
				    selectedDays[idx] = i + 1;
				    idx++;
				}
			    }
			    return selectedDays;
			}

			/**
			 * Expects 0-based checkbox indices (Sun = 0), with -1 entries skipped. This is why
			 * initialize() subtracts 1 from the stored 1-based numbers before calling here.
			 * Existing checks are cleared first, so only the given days end up checked.
			 */
			public void setSelectedDays(int[] days) {
			    // Clearing all boxes first means a repeated call replaces the selection rather
			    // than adding to it.
			    for (int i = 0; i < _days.length; i++) {
				_days[i].setSelected(false);
			    }
			    for (int i = 0; i < days.length; i++) {
				if (days[i] != -1) {
				    _days[days[i]].setSelected(true);
				}
			    }
			}

			String[] _daysOfWeek;
			JCheckBox[] _days;
			List _listeners;
			AccessibleContext _accessibleContext;

			/**
			 * The context is created on first request and kept, so names set through it go to the
			 * subclass below.
			 */
			public AccessibleContext getAccessibleContext() {
			    if (_accessibleContext == null) {
				_accessibleContext = new AccessibleDaysSelectionPanel();
			    }
			    return _accessibleContext;
			}

			public void addActionListener(ActionListener a) {
			    _listeners.add(a);
			}

			public void removeActionListener(ActionListener a) {
			    _listeners.remove(a);
			}

			/**
			 * Forwards the same checkbox event to each listener in the order they were added.
			 */
			public void actionPerformed(ActionEvent e) {
			    Iterator iter = _listeners.iterator();
			    while (iter.hasNext()) {
				((ActionListener)iter.next()).actionPerformed(e);
			    }
			}

			/**
			 * Enables or disables the checkboxes individually, so the days grey out when the mode
			 * is inactive.
			 */
			public void setEnabled(boolean b) {
			    for (int i = 0; i < _days.length; i++) {
				_days[i].setEnabled(b);
			    }
			}

            public DaysSelectionPanel(TimeSelectionPanel owner) {
				this.owner = owner;
				_daysOfWeek = new String[] {
				    VisualProxy._labels.getString("Sun"),
					VisualProxy._labels.getString("Mon"),
					VisualProxy._labels.getString("Tue"),
					VisualProxy._labels.getString("Wed"),
					VisualProxy._labels.getString("Thu"),
					VisualProxy._labels.getString("Fri"),
					VisualProxy._labels.getString("Sat")};
				// The checkboxes exist before the owner sets accessible names, which the
				// accessible context below relies on.
				_days = new JCheckBox[7];
				_listeners = new LinkedList();
				setLayout(new GridLayout(2, 4));
				for (int i = 0; i < 7; i++) {
				    _days[i] = new JCheckBox(_daysOfWeek[i]);
				    _days[i].setOpaque(false);
				    _days[i].addActionListener(this);
				    add(_days[i]);
				}
    			}

			protected class AccessibleDaysSelectionPanel extends JPanel.AccessibleJPanel {
			    /**
			     * Also names each checkbox as panel name, dash and its label, e.g.
			     * "WeeklyCheck-Mon", so assistive tools can tell the weekly and monthly sets
			     * apart.
			     */
			    public void setAccessibleName(String name) {
					super.setAccessibleName(name);
					for (int i = 0; i < 7; i++) {
					    _days[i].getAccessibleContext().setAccessibleName(name + "-" + _days[i].getText());
					}
			    }
			}
		    }
		}
