package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The month calendar of the schedule page: one button per day, yellow on the days with scheduled
 * events. Dates travel as "year.month.day" with a zero-based month, as DateSelectionPanel sends
 * them. Event 0 in selects that date; out, 0 is a selected day and 1 a double-clicked one.
 */
public class ScheduleCalendar extends MVPanel {
   /**
    * This is the label font at the same size, in bold.
    */
   public static Font BOLD_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.BOLD,
         UIManager.getFont("Label.font").getSize());

   static final Color SCHEDULED_COLOR = new Color(0xff, 0xff, 0x99);

   /** The schedule dates are US short dates, as TimeSelectionPanel writes them. */
   static DateFormat _dfUS = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

   /**
    * Milliseconds in one day.
    */
   static final long DAY = 24L * 60 * 60 * 1000;

   Calendar _selected = Calendar.getInstance();
   Element _schedule = new ListElem();
   JLabel _monthLabel = new JLabel("", SwingConstants.CENTER);
   JPanel _days = new JPanel(new GridLayout(0, 7, 1, 1));

   /**
    * The events of the list (ListSchedule) that run on the day "year.month.day", in list order.
    * A Once event runs on its date; Daily.N every N days from it; Weekly.N on its days of every
    * Nth week from its week; Monthly.W.N on the Wth (5 = last) of its days of every Nth month
    * from its month. Days are 1 (Sunday) to 7. Persistence events are not listed, as in the table.
    */
   public static LinkedList getScheduledEvents(String date, Element schedule) {
      LinkedList events = new LinkedList();
      Calendar day = toCalendar(date);
      for (ElementIterator i = schedule.iterator(); i.hasNext();) {
         MapElem event = (MapElem)i.next();
         if (!event.getChild("service").stringValue().equals("Persistence")
               && runsOn((MapElem)event.getChild("schedule"), day))
            events.add(event);
      }
      return events;
   }

   static Calendar toCalendar(String date) {
      StringTokenizer tokens = new StringTokenizer(date, ".");
      Calendar day = Calendar.getInstance();
      // clear() drops the time of day, so the day starts at midnight like the start date. A month
      // of 0 is January.
      day.clear();
      day.set(Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()),
            Integer.parseInt(tokens.nextToken()));
      return day;
   }

   static boolean runsOn(MapElem schedule, Calendar day) {
      Calendar start = Calendar.getInstance();
      try {
         start.setTime(_dfUS.parse(schedule.getChild("date").stringValue()));
      } catch (ParseException e) {
         return false;
      }
      // The time of day is dropped so that days counts whole days.
      start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 0, 0);
      start.set(Calendar.MILLISECOND, 0);
      if (day.before(start))
         return false;

      // Whole days from the start; the half day absorbs a change of summer time
      long days = (day.getTimeInMillis() - start.getTimeInMillis() + DAY / 2) / DAY;
      StringTokenizer frequency = new StringTokenizer(schedule.getChild("frequency").stringValue(), ".");
      String type = frequency.nextToken();
      if (type.equals("Once"))
         return days == 0;
      int every = Integer.parseInt(frequency.nextToken());
      if (type.equals("Daily"))
         return days % every == 0;

      boolean onDay = false;
      for (ElementIterator i = schedule.getChild("days").iterator(); i.hasNext();)
         onDay |= i.next().intValue() == day.get(Calendar.DAY_OF_WEEK);
      if (!onDay)
         return false;
      if (type.equals("Weekly")) {
         // Weeks counted from the Sunday of the start week
         long weeks = (days + start.get(Calendar.DAY_OF_WEEK) - 1) / 7;
         // For example, a start on a Wednesday (4) and a day five days later give (5 + 4 - 1) / 7
         // = 1, the next week.
         return weeks % every == 0;
      }
      if (type.equals("Monthly")) {
         int week = every;
         every = Integer.parseInt(frequency.nextToken());
         // This counts months only and ignores the day. For example, from month 10 to month 1 of
         // the next year gives 12 + 1 - 10 = 3.
         int months = (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
               + day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
         if (months % every != 0)
            return false;
         if (week == 5)
            return day.get(Calendar.DATE) + 7 > day.getActualMaximum(Calendar.DATE);
         // Days 1 to 7 are the first week, 8 to 14 the second, and so on. For example, day 15
         // gives 14 / 7 + 1 = 3.
         return (day.get(Calendar.DATE) - 1) / 7 + 1 == week;
      }
      // An unknown frequency type never runs.
      return false;
   }

   static String dateString(Calendar day) {
      return day.get(Calendar.YEAR) + "." + day.get(Calendar.MONTH) + "." + day.get(Calendar.DATE);
   }

   public boolean eventOccurred(Object source, Object data, int event) {
      // Only events the superclass accepts are acted on, and the calendar's own events are not
      // read back.
      if (super.eventOccurred(source, data, event)) {
         if (event == 0 && source != this) {
            // The data must be "year.month.day", as sent by DateSelectionPanel.
            _selected = toCalendar((String)data);
            showMonth();
         }
         return true;
      }
      return false;
   }

   /** Reads the schedule again (off the event thread) and marks its days. */
   public void refresh() {
      _conduit.post(new Runnable() {
         public void run() {
            initialize();
         }
      });
   }

   public void initialize() {
      try {
         final Element schedule = _conduit.callMethod("serviceManager", "ListSchedule");
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // The schedule is set on the event thread, where showMonth() reads it.
               _schedule = schedule;
               showMonth();
            }
         });
      } catch (MethodException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // When reading fails, the calendar is disabled. setEnabled() also redraws the
               // month.
               setEnabled(false);
            }
         });
      }
   }

   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      showMonth();
   }

   /** Lays out the month of the selected date, the selected day pressed. */
   void showMonth() {
      _monthLabel.setText(VisualProxy._labels.getString(SchedulePage.MONTHS_OF_YEAR[_selected.get(Calendar.MONTH)])
            + " " + _selected.get(Calendar.YEAR));
      _days.removeAll();
      for (int i = 0; i < ScheduleTable._daysOfWeek.length; i++) {
         JLabel name = new JLabel(VisualProxy._labels.getString(ScheduleTable._daysOfWeek[i]), SwingConstants.CENTER);
         name.setFont(BOLD_FONT);
         _days.add(name);
      }

      // The code works on a clone, so moving to the 1st leaves the selected date unchanged.
      Calendar day = (Calendar)_selected.clone();
      day.set(Calendar.DATE, 1);
      // One blank cell is added per weekday before the 1st. A month starting on a Wednesday (4)
      // gets three blanks, and one starting on a Sunday gets none.
      for (int i = 1; i < day.get(Calendar.DAY_OF_WEEK); i++)
         _days.add(new JLabel());
      ButtonGroup group = new ButtonGroup();
      int last = day.getActualMaximum(Calendar.DATE);
      for (int date = 1; date <= last; date++) {
         day.set(Calendar.DATE, date);
         final String value = dateString(day);
         JToggleButton cell = new JToggleButton(String.valueOf(date));
         cell.setMargin(new java.awt.Insets(2, 2, 2, 2));
         cell.setBackground(getScheduledEvents(value, _schedule).isEmpty() ? Color.white : SCHEDULED_COLOR);
         cell.setSelected(date == _selected.get(Calendar.DATE));
         cell.setEnabled(isEnabled());
         // The ButtonGroup keeps only one day pressed at a time.
         group.add(cell);
         cell.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               _selected = toCalendar(value);
               eventOccurred(ScheduleCalendar.this, new String(value), 0);
            }
         });
         cell.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
               // The clicks of a double-click also press the button, so event 0 comes before event
               // 1.
               if (e.getClickCount() == 2 && isEnabled())
                  eventOccurred(ScheduleCalendar.this, new String(value), 1);
            }
         });
         _days.add(cell);
      }
      revalidate();
      repaint();
   }

   /** Shows the month before (-1) or after (1), on the same day or the last one it has. */
   void onMonth(int step) {
      int date = _selected.get(Calendar.DATE);
      // With the day held at 1, the month step cannot run past a month's end. The old day is then
      // clamped, so the 31st becomes the 30th in a 30-day month.
      _selected.set(Calendar.DATE, 1);
      _selected.add(Calendar.MONTH, step);
      _selected.set(Calendar.DATE, Math.min(date, _selected.getActualMaximum(Calendar.DATE)));
      showMonth();
      // The new date goes out as event 0, just as a click on a day would send it.
      eventOccurred(this, dateString(_selected), 0);
   }

   public ScheduleCalendar(OutputConduit conduit) {
      super(conduit);
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createLineBorder(Color.lightGray));

      JPanel header = new JPanel(new BorderLayout());
      header.setOpaque(false);
      JButton previous = new JButton(DateSelectionPanel.BACKWARD_ICON);
      previous.getAccessibleContext().setAccessibleName("PreviousMonthButton");
      previous.setBorder(null);
      previous.setOpaque(false);
      previous.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onMonth(-1);
         }
      });
      JButton next = new JButton(DateSelectionPanel.FORWARD_ICON);
      next.getAccessibleContext().setAccessibleName("NextMonthButton");
      next.setBorder(null);
      next.setOpaque(false);
      next.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onMonth(1);
         }
      });
      _monthLabel.setFont(BOLD_FONT);
      header.add(previous, BorderLayout.WEST);
      header.add(_monthLabel, BorderLayout.CENTER);
      header.add(next, BorderLayout.EAST);
      add(header, BorderLayout.NORTH);

      _days.setOpaque(false);
      add(_days, BorderLayout.CENTER);
      showMonth();
   }
}
