package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This class provides the user interface for choosing a date. It provides a
 * simple next/back day interface. When the date is changed it notifies an
 * OutputConduit that the value has changed.
 * 
 */
public class DateSelectionPanel extends MVPanel
{
    /**
     * The ImageIcon used to display the backward button.
     */
    static ImageIcon BACKWARD_ICON;

    /**
     * The ImageIcon used to display the forward button.
     */
    static ImageIcon FORWARD_ICON;

    /**
     * Create static ImageIcons.
     */
    static
    {
        // If an image fails to load, the matching icon stays null and the buttons are built
        // without an icon.
        try
        {
            BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/back.gif"));
            FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/next.gif"));
        } catch (IOException e)
        {
            System.err.println("Error loading MarkVisionToolbar icons: " + e.getMessage());
        }
    }

    JLabel _dateLabel = new JLabel("", SwingConstants.CENTER);
    JButton _previousButton;
    JButton _nextButton;
    // note that this calendar is internal. This will use the default locale
    // because a locale is not provided - might not be the best thing.
    // It provides a means to add days without having to do strange date
    // calculations.
    Calendar _current = Calendar.getInstance();

    public boolean eventOccurred(Object sender, Object arg, int id)
    {
        // The date is only applied when the superclass accepts the event, so a rejected event
        // leaves the displayed date unchanged.
        if (super.eventOccurred(sender, arg, id))
        {
            // id 0 carries a "year.month.day" string
            if (id == 0)
            {
                // The string is split on "." into year, month, day; the month is zero-based as
                // Calendar.MONTH expects, so "2024.0.15" means January 15th. A missing token or
                // non-numeric part throws out of this handler.
                StringTokenizer tokenizer = new StringTokenizer((String) arg, ".");
                _current.set(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer
                        .nextToken()), Integer.parseInt(tokenizer.nextToken()));
                updateCurrentDisplay();
            }
            return true;
        }
        return false;
    }

    protected void onNext()
    {
        // Calendar.add rolls over month and year boundaries, so stepping forward from December
        // 31st gives January 1st of the next year.
        _current.add(Calendar.DATE, 1);
        // The month is written zero-based, matching what eventOccurred parses for id 0, so the
        // round trip keeps the same date.
        eventOccurred(this, _current.get(Calendar.YEAR) + "." + _current.get(Calendar.MONTH) + "."
                + _current.get(Calendar.DATE), 0);
    }

    protected void onPrevious()
    {
        _current.add(Calendar.DATE, -1);
        eventOccurred(this, _current.get(Calendar.YEAR) + "." + _current.get(Calendar.MONTH) + "."
                + _current.get(Calendar.DATE), 0);
    }

    protected void updateCurrentDisplay()
    {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so one is subtracted to index DAYS_OF_WEEK; MONTH is
        // already zero-based.
        _dateLabel.setText(MessageFormat.format(VisualProxy._labels.getString("DateFormat"),
                new String[] { String.valueOf(_current.get(Calendar.YEAR)),
                        VisualProxy._labels.getString(SchedulePage.MONTHS_OF_YEAR[_current
                                .get(Calendar.MONTH)]),
                        String.valueOf(_current.get(Calendar.DAY_OF_MONTH)),
                        VisualProxy._labels.getString(SchedulePage.DAYS_OF_WEEK[_current
                                .get(Calendar.DAY_OF_WEEK) - 1]) }));
    }

    /**
     * Builds the UI.
     */
    public DateSelectionPanel(OutputConduit panel)
    {
        super(panel);

        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBorder(BorderFactory.createEmptyBorder());

        _previousButton = new JButton(BACKWARD_ICON);
        _previousButton.getAccessibleContext().setAccessibleName("PreviousDateButton");
        _previousButton.setBorder(null);
        _previousButton.setOpaque(false);
        _previousButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onPrevious();
            }
        });
        add(_previousButton);

        _dateLabel.setBorder(null);
        // we need to find the longest month label and the longest day of
        // week label so that we can set the size of the label to that pref
        // width.
        Dimension prefSize = new Dimension();
        for (int month = 0; month < SchedulePage.MONTHS_OF_YEAR.length; month++)
        {
            for (int day = 0; day < SchedulePage.DAYS_OF_WEEK.length; day++)
            {
                // Each month and weekday label is measured with the widest digits, "9999" and
                // "99", so the label never resizes as the date changes.
                _dateLabel.setText(MessageFormat.format(VisualProxy._labels.getString("DateFormat"),
                        new String[] { "9999", VisualProxy._labels.getString(SchedulePage.MONTHS_OF_YEAR[month]),
                                "99", VisualProxy._labels.getString(SchedulePage.DAYS_OF_WEEK[day]) }));
                Dimension size = _dateLabel.getPreferredSize();
                prefSize.width = prefSize.width < size.width ? size.width : prefSize.width;
                prefSize.height = prefSize.height < size.height ? size.height : prefSize.height;
            }
        }
        // a little extra space for padding
        prefSize.width += 20;
        // Setting both preferred and minimum size keeps the FlowLayout from shrinking the label
        // below the widest date.
        _dateLabel.setPreferredSize(prefSize);
        _dateLabel.setMinimumSize(prefSize);
        add(_dateLabel);

        _nextButton = new JButton(FORWARD_ICON);
        _nextButton.getAccessibleContext().setAccessibleName("NextDateButton");
        _nextButton.setBorder(null);
        _nextButton.setOpaque(false);
        _nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onNext();
            }
        });
        add(_nextButton);

        // Runs last so the label shows the current date instead of the last string used while
        // measuring.
        updateCurrentDisplay();
    }
}
