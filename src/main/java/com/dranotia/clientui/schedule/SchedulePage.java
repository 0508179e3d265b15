/*
 * Builds a page that shows scheduled service events in a table, a calendar with a date selection
 * panel, and a one-day list, and lets the user add, edit or remove events through a wizard or a
 * background task. The page creates each visual piece through the conduit and wires them with
 * numbered event codes: the calendar's code 0 rebuilds the day view, and code 0 from the table or
 * day view tracks the selected event ids and updates the buttons. The conduit is wrapped first so
 * that repeated requests for the schedule list share one server call and one cached result, which
 * is dropped whenever an event is scheduled, rescheduled or unscheduled. Removal reads the shared
 * semicolon-separated selection when its task runs, unschedules each matching entry, reports
 * progress through this page's own events and then refreshes every view.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLinkLabel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This page allows the user to manage scheduled service events.  It shows
 * a table of scheduled events at the top and, below it, a calendar with a
 * date selection panel and a single day view panel to the right of the
 * calendar.<P>
 *
 * When a date is selected in the calendar, the single day view panel fills
 * with a list of scheduled events for the selected day.<P>
 *
 * A service event can easily be added, edited, or removed through the buttons
 * at the bottom of the page.  These buttons are enabled and disabled based on
 * the selected date and event.
 */



public class SchedulePage extends MVPanel implements EventListener
{


    /**
     * Schedule table proxy. It reports selection as code 0 and double-click as code 1, and it also
     * listens to this page's code 0 events.
     */
    VisualProxy _table;

    /**
     * Calendar proxy. Its code 0 (date picked) and code 1 (day double-clicked) are handled by the
     * anonymous listener built in the constructor.
     */
    VisualProxy _calendar;

    /**
     * Registered both ways with the calendar on code 0, so the two stay in step.
     */
    VisualProxy _dateSelectionPanel;

    /**
     * Panel containing the single day view of scheduled events
     */
    JPanel _singleDayPanel = new JPanel();

    /**
     * Edit and Remove start disabled and are enabled only by a selection event. Add is always
     * enabled.
     */
    MVPButton _addButton, _editButton, _removeButton;

    /**
     * Shows today's date and, when clicked, selects today in the calendar.
     */
    MVPLinkLabel _todayLabel = new MVPLinkLabel();

    /**
     * Selected event ids joined by ';', or empty when nothing is selected. Set by code 0 events
     * and read by onEdit and RemoveScheduleTask.
     */
    String _selectedEvent = "";

    /**
     * Date string from the calendar's most recent code 0 event. onAdd passes it to the wizard.
     */
    String _currentDate = "";

    /**
     * Sunday sits at index 0, so a Calendar.DAY_OF_WEEK value, where Sunday is 1, needs one
     * subtracted before it can index this array.
     */
    static String[] DAYS_OF_WEEK =
    {
     "Sunday",
     "Monday",
     "Tuesday",
     "Wednesday",
     "Thursday",
     "Friday",
     "Saturday"
    };

    /**
     * January sits at index 0, which matches the zero-based Calendar.MONTH value directly.
     */
    static String[] MONTHS_OF_YEAR =
    {
     "January",
     "February",
     "March",
     "April",
     "May",
     "June",
     "July",
     "August",
     "September",
     "October",
     "November",
     "December"
    };

    // Default to doing the delete process with a confirmation dialog
    boolean _confirmDeletion = true;

    /**
     * Name of the per-user settings object returned by the GetPersistentData rule. It stays null
     * until initialize succeeds, and shutDown depends on that.
     */
    String _persistentData;

    // Cache the images used
    static ImageIcon YELLOW_ICON, WHITE_ICON;


    // Load the legend icons
    static
    {
        // If an image fails to load, the icon fields stay null and only a message is printed.
        // Class loading goes on.
        try
        {
            YELLOW_ICON = new ImageIcon(ImageLoader.getImage("/graphics/yellowlegend.gif"));
            WHITE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/whitelegend.gif"));
        }
        catch (IOException ioe)
        {
            System.err.println(
                "Error loading MarkVisionToolbar icons: " + ioe.getMessage());
        }
    }


    /**
     * Builds the table, the calendar grid, the day view holder and the buttons in that order, then
     * selects today so the day view has content. The conduit is wrapped before any proxy is
     * requested, so every proxy built here shares the caching wrapper.
     */
    public SchedulePage(OutputConduit conduit)
    {
        super(conduit);
        this.setPreferredSize(new Dimension(750, 550));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Wrap the output conduit so that we can make sure when the user
        // wants to see the schedule, we only pass the request on to the server
        // once
        _conduit = new ScheduleCachingConduit(_conduit);

        setLayout(new BorderLayout());

        Container main = new JPanel(new BorderLayout());

        JPanel schedulePanel = new JPanel();
        schedulePanel.setLayout(new GridBagLayout());
        schedulePanel.setBackground(Color.white);
        schedulePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        // Proxies are requested from the wrapped conduit, so any ListSchedule calls they make go
        // through the cache.
        _table = _conduit.requestVisualProxy(
            "clientui.schedule.ScheduleTable");
        // The page listens for the table's double-click (1) and selection (0) codes, which
        // eventOccurred handles below.
        _table.registerForEvent(1, this);
        _table.registerForEvent(0, this);
        ((ScheduleTable)_table).setPreferredSize(new Dimension(700, 200));

        // The table in turn receives this page's code 0 events.
        registerForEvent(0, _table);

        main.add((JComponent)_table, BorderLayout.NORTH);

        /**
         * Place a label with the current date at the upper
         * left of the grid bag panel. The label is a link to select
         * today's date in the calendar.
         */
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.CENTER;

        // Final so the anonymous listener can capture it. Clicking the link therefore selects the
        // day the page was built, not the day of the click.
        final Calendar today = Calendar.getInstance();
        // The label shows the month plus one, because Calendar.MONTH counts from zero.
        _todayLabel.format("TodayIsXXX", new Object[] {
            String.valueOf(today.get(Calendar.YEAR)),
            String.valueOf(today.get(Calendar.MONTH) + 1),
            String.valueOf(today.get(Calendar.DATE))}
        );

        _todayLabel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Passes "year.month.day" with the raw zero-based month, the same form the
                    // constructor uses for the initial selection, so the third month arrives as 2.
                    _calendar.eventOccurred(SchedulePage.this,
                        "" + today.get(Calendar.YEAR)
                        + "." + today.get(Calendar.MONTH)
                        + "." + today.get(Calendar.DATE),
                      0);
                }
            });
        _todayLabel.setBackground(Color.white);

        schedulePanel.add(_todayLabel, constraints);

        constraints.gridy++;
        // The strut spans four grid columns, so the row below starts clear of the label.
        constraints.gridwidth = 4;

        schedulePanel.add(Box.createVerticalStrut(4), constraints);

        _calendar = _conduit.requestVisualProxy(
            "clientui.schedule.ScheduleCalendar");
        ((JPanel)_calendar).setBackground(Color.white);

        // Handles calendar events: code 0 swaps in a fresh day view for the picked date, and code
        // 1 opens the add wizard.
        MVEventListener mv = new MVEventListener() {
            public boolean eventOccurred(Object source, Object data, int eventCode)
            {
                switch (eventCode) {
                    // A date was selected in the calendar
                    case 0:
                        // Keeps the date so a later Add or double-click uses the date last picked.
                        _currentDate = (String)data;
                        // On the first selection the holder is empty and getComponent(0) throws,
                        // which is swallowed. Otherwise the old day view is shut down and removed,
                        // so the holder keeps exactly one child.
                        try {
                            ((VisualProxy)_singleDayPanel.getComponent(0)).shutDown();
                            _singleDayPanel.removeAll();
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}

                        // Create the single day panel and add
                        // it to the right side of the calendar
                        HashMap data2 = new HashMap(2);
                        // Carries the date and, when the selection is not null (the empty string
                        // included), the selected ids, so the new view can show that selection.
                        data2.put("Date", _currentDate);

                        if (_selectedEvent != null)
                        {
                            data2.put("Events", _selectedEvent);
                        }

                        // A new day view proxy is built for every date pick rather than reused.
                        VisualProxy singleDay =
                            _conduit.requestVisualProxy(
                                "clientui.schedule.SingleDaySchedulePanel",
                                data2);
                        // The page hears the day view's selection (0) and double-click (1) the
                        // same way it hears the table. The day view also receives the page's code
                        // 0.
                        singleDay.registerForEvent(0, SchedulePage.this);
                        singleDay.registerForEvent(1, SchedulePage.this);
                        registerForEvent(0, singleDay);
                        _singleDayPanel.add((JComponent)singleDay,
                                            BorderLayout.CENTER);
                        // After the holder's children change, revalidate and repaint are needed
                        // for the new view to be laid out and drawn.
                        _singleDayPanel.revalidate();
                        _singleDayPanel.repaint();

                        break;

                    // A day was double-clicked in the calendar
                    case 1:
                        // A double-click adds an event using _currentDate.
                        onAdd();
                        break;
                }

                return true;
            }
        };

        // Both calendar codes go to the same listener. It always returns true.
        _calendar.registerForEvent(1, mv);
        _calendar.registerForEvent(0, mv);

        constraints.weightx = 0.0;
        constraints.weighty = 1.0;

        constraints.gridy++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridwidth = 1;
        // Traced rows: label at row 0, strut at row 1, calendar at column 0 spanning rows 2 to 4,
        // and a spacer at column 1 over the same rows.
        constraints.gridheight = 3;
        constraints.fill = GridBagConstraints.NONE;
        schedulePanel.add((JComponent)_calendar, constraints);

        constraints.gridx++;
        constraints.gridheight = 3;
        schedulePanel.add(Box.createHorizontalStrut(5), constraints);

        // Placed at column 2, row 3, three columns wide, with no vertical weight so it keeps its
        // height.
        _dateSelectionPanel = _conduit.requestVisualProxy(
            "clientui.schedule.DateSelectionPanel");
        constraints.gridx++;
        constraints.gridy++;
        constraints.gridwidth = 3;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0;
        schedulePanel.add((JComponent)_dateSelectionPanel, constraints);
        // The two-way code 0 registration lets a change made in either the calendar or the date
        // selection panel reach the other.
        _dateSelectionPanel.registerForEvent(0, _calendar);
        _calendar.registerForEvent(0, _dateSelectionPanel);

        _singleDayPanel.setLayout(new BorderLayout());
        _singleDayPanel.setBackground(Color.white);
        _singleDayPanel.setBorder(
            BorderFactory.createLineBorder(Color.lightGray));

        // Starts at row 4 and spans two rows. Weight in both directions gives the day view all the
        // spare space, with scrolling for long lists.
        JScrollPane singleDayScrollPane = new JScrollPane(_singleDayPanel);
        constraints.gridy++;
        constraints.weighty = 1.0;
        constraints.gridheight = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        schedulePanel.add(singleDayScrollPane, constraints);

        main.add(schedulePanel, BorderLayout.CENTER);
        add(main, BorderLayout.CENTER);

        // Right-aligned buttons along the bottom edge.
        Container buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        _addButton = new MVPButton("Add");
        _addButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onAdd();
                }
            }
        );
        buttonPanel.add(_addButton);

        _editButton = new MVPButton("Edit");
        // Stays disabled until exactly one event is selected.
        _editButton.setEnabled(false);
        _editButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onEdit();
                }
            }
        );
        buttonPanel.add(_editButton);

        _removeButton = new MVPButton("Remove");
        // Stays disabled until at least one event is selected.
        _removeButton.setEnabled(false);
        _removeButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onRemove();
                }
            }
        );
        buttonPanel.add(_removeButton);

        add(buttonPanel, BorderLayout.SOUTH);


        /**
         * Select the current date in the calendar initially so that the
         * single day view shows up without the user having to pick a date.
         */
        Calendar initialDate = Calendar.getInstance();

        // Sends the calendar a code 0 for today in the zero-based-month "year.month.day" form, so
        // the page opens with today selected.
        _calendar.eventOccurred(this,
                                "" + initialDate.get(Calendar.YEAR) +
                                "." + initialDate.get(Calendar.MONTH) +
                                "." + initialDate.get(Calendar.DATE),
                                0);
    }

    /**
     * The focus request comes after super.addNotify, when the page has become displayable, and it
     * places focus on the today link.
     */
    public void addNotify()
    {
        super.addNotify();

       _todayLabel.requestFocus();
    }

    /**
     * Receives notification that an event occurred.  This handles the selection
     * of one or more scheduled events and the double-click of an event, which
     * opens it for editing.
     * @param source the object which is reporting the selection
     * @param data the selected event ids, separated by ';'
     * @param eventCode describes the nature of the event
     * @return true once the event has been handled
     */
    public boolean eventOccurred(Object source, Object data, int eventCode)
    {
        // The inherited handler decides whether the event applies. When it returns false, nothing
        // changes here and false is passed back.
        if (super.eventOccurred(source, data, eventCode))
        {
            switch (eventCode)
            {
            // Event selection changed
            case 0:
            {
                // Events from the table and from the day view both end up here, so whichever
                // reported last defines the selection.
                _selectedEvent = (String)data;

                /**
                 * Enable the edit button unless we have multiple events selected
                 * or no events selected
                 */
                _editButton.setEnabled(
                    _selectedEvent.length() > 0 &&
                    _selectedEvent.indexOf(";") == -1
                    );

                /**
                 * Enable the remove button if at least one event is selected
                 */
                _removeButton.setEnabled(_selectedEvent.length() > 0);

                break;
            }
            // Event double-clicked
            case 1:
            {
                // Edits the current selection, which must hold a single id.
                onEdit();

                break;
            }
            // Other codes, such as the progress codes 5 and 7 that RemoveScheduleTask sends
            // through this method, only reach the inherited handler.
            default:
            {
            }
            }

            return true;
        }

        return false;
    }

    /**
     * Start listening to changes to the scheduling options
     */
    public void initialize()
    {
        // Loads the delete-confirmation setting and keeps watching it. Any conduit failure is
        // swallowed, which leaves _persistentData null.
        try
        {
            // Asks the server rule for the current user's settings object name.
            _persistentData = _conduit.callRule("GetPersistentData",
                                                new ListElem().add("user")).stringValue();

            // Registers this page as an observer, so later changes to the setting arrive through
            // event().
            _conduit.addObserver(_persistentData,
                                 "MarkVision.PersonalSettings.ConfirmScheduleDeletion",
                                 this);

            try
            {
                // Reads the stored value once and routes it through event(), so the flag matches
                // the setting before any change is observed.
                event(_persistentData,
                      "MarkVision.PersonalSettings.ConfirmScheduleDeletion",
                      _conduit.callMethod(_persistentData,
                                                "getData",
                                                new ListElem().add("MarkVision")
                                                               .add("PersonalSettings.ConfirmScheduleDeletion")));
            }
            catch (MethodException me)
            {
                // There is no default set
            }
        }
        catch (OutputConduitException oce)
        {
            // This shouldn't happen
        }
    }



    /**
     * Observer callback: the flag becomes the element's boolean value, whatever the conduit or
     * key.
     */
    public void event(String conduit, String key, Element data)
    {
        _confirmDeletion = data.booleanValue();
    }



    /**
     * Asks each view to reload. The day view is reached as the holder's only child, which the
     * code-0 handling keeps at exactly one.
     */
    public void refresh()
    {
        _table.refresh();

        _calendar.refresh();

        ((VisualProxy)_singleDayPanel.getComponent(0)).refresh();
    }



    /**
     * Stops observing the confirmation setting after the inherited shutdown.
     */
    public void shutDown()
    {
        super.shutDown();

        try
        {
            _conduit.removeObserver(_persistentData,
                                    "MarkVision.PersonalSettings.ConfirmScheduleDeletion",
                                    this,
                                    new RemoveObserverAdapter());
        }
        catch (NullPointerException npe)
        {
            // Thrown if _persistentData is not initialized
        }
    }



    /**
     * Adds the current date to the HashMap and launches the wizard.
     */
    protected void onAdd()
    {
        // Only the "Date" key is set, which makes launchWizard title the wizard as an add.
        HashMap map = new HashMap(1);
        map.put("Date", _currentDate);

        launchWizard(map);
    }

    /**
     * Adds the selected event to the HashMap
     * and launches the wizard.
     */
    protected void onEdit()
    {
        // No "Date" key is set here, so launchWizard titles it as an edit. The value is the single
        // id that enabled the Edit button.
        HashMap map = new HashMap(1);
        map.put("Event", _selectedEvent);

        launchWizard(map);
    }


    /**
     * Display a confirmation dialog and unschedules the selected
     * scheduleServices.
     */
    protected void onRemove()
    {
        // When confirmation is off, removal goes ahead at once. Otherwise only a Yes answer does.
        if (!_confirmDeletion ||
            JOptionPane.YES_OPTION ==
              JOptionPane.showConfirmDialog(this,
                             VisualProxy._labels.getString("VerifyDelete"),
                             VisualProxy._labels.getString("ConfirmScheduledEventDeletion"),
                             JOptionPane.YES_NO_OPTION,
                             JOptionPane.QUESTION_MESSAGE))
        {
            // Both buttons are disabled before the task is posted. They come back only with the
            // next selection event.
            _editButton.setEnabled(false);
            _removeButton.setEnabled(false);

            // The conduit runs the task. It reads _selectedEvent when it runs, not when it is
            // posted.
            _conduit.post(new RemoveScheduleTask(this));
        }
    }

    /**
     * Creates a wizard for either adding or editing scheduled services.
     * @param data The data which is passed to the wizard to be used
     */
    private void launchWizard(HashMap data)
    {
        // The top-level ancestor must be a JFrame or a JDialog, because of the casts below.
        Component owner = getTopLevelAncestor();
        MVWizard wiz;

        Hashtable features = new Hashtable(1);

        Color toolbarColor = new Color(0x94, 0xba, 0xde);

        features.put("color", toolbarColor);

        // The wait cursor covers the wizard's construction and is restored before show.
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (owner instanceof JFrame)
        {
            wiz = new MVWizard( (JFrame) owner, _conduit,
                               _conduit.requestVisualProxy(
                                 "clientui.schedule.ScheduleWizard", data),
                               features);
        }
        else
        {
            wiz = new MVWizard( (JDialog) owner, _conduit,
                               _conduit.requestVisualProxy(
                                 "clientui.schedule.ScheduleWizard", data),
                               features);
        }
        // The map key picks the title: onAdd supplies "Date" and onEdit supplies "Event".
        if (data.containsKey("Date"))
        {
            wiz.setTitle(VisualProxy._labels.getString("AddScheduleWizard"));
        }
        else
        {
            wiz.setTitle(VisualProxy._labels.getString("EditScheduleWizard"));
        }

        // Listen to the wizard's events
        for (int code = 4;
             code <= 8;
             code++)
        {
            wiz.registerForEvent(code, this);
        }
        wiz.registerForEvent(11, this);
        wiz.registerForEvent(12, this);

        owner.setCursor(Cursor.getDefaultCursor());

        // Wait for user input
        wiz.show();

        // Checked after show returns. Only a finished wizard refreshes the page.
        if (wiz.finishPressed())
        {
            refresh();
        }
    }

    /**
     * Wraps a conduit so that asynchronous ListSchedule requests to serviceManager share one
     * server call and one cached result. Calls that schedule, reschedule or unschedule clear the
     * cache, and every other call passes through unchanged.
     */
    static class ScheduleCachingConduit extends OutputConduitAdapter
    {
        /**
         * Listeners waiting on the one outstanding ListSchedule request. Also the lock that guards
         * the cached result.
         */
        LinkedList _methodListeners;

        /**
         * Cached schedule list, or null when no list is cached.
         */
        Element schedule;

        ScheduleCachingConduit(OutputConduit conduit)
        {
            super(conduit);

            _methodListeners = new LinkedList();
        }

        /**
         * Only this four-argument asynchronous form is overridden in this class.
         */
        public void callMethod(String conduit, String method, ListElem params,
                               MethodListener listener)
        {
            if (conduit.equals("serviceManager") &&
                method.equals("ListSchedule"))
            {
                synchronized (_methodListeners)
                {
                    // A cached list is delivered at once, on the calling thread and while the lock
                    // is held.
                    if (schedule != null)
                    {
                        listener.methodSucceeded(conduit, method, params, schedule);
                    }
                    else if (_methodListeners.size() > 0)
                    {
                        // A request is already in flight, so this listener just waits for its
                        // result.
                        _methodListeners.add(listener);
                    }
                    else
                    {
                        // The first requester is queued and triggers the single real call. Traced:
                        // three requests before the reply give one server call, then three
                        // callbacks, then an empty queue.
                        _methodListeners.add(listener);
                        super.callMethod(conduit, method, params,
                                         new MethodListener() {
                            public void methodFailed(MethodException mex)
                            {
                                // On failure every waiting listener is told, and the queue is
                                // cleared. The cache stays null, so the next request tries again.
                                synchronized (_methodListeners)
                                {
                                    for (Iterator methodIterator = _methodListeners.iterator();
                                         methodIterator.hasNext();)
                                    {
                                        MethodListener currentListener = (MethodListener)methodIterator.next();
                                        currentListener.methodFailed(mex);
                                    }

                                    _methodListeners.clear();
                                }
                            }

                            public void methodSucceeded(String conduit, String method, ListElem params, Element result)
                            {
                                synchronized (_methodListeners)
                                {
                                    // The result is stored before the waiters are notified, so a
                                    // request made during the callbacks is served from the cache.
                                    schedule = result;

                                    for (Iterator methodIterator = _methodListeners.iterator();
                                         methodIterator.hasNext();)
                                    {
                                        MethodListener currentListener = (MethodListener)methodIterator.next();

                                        currentListener.methodSucceeded(conduit, method, params, schedule);
                                    }

                                    _methodListeners.clear();
                                }
                            }
                        });
                    }
                }
            }
            else if (method.equals("ScheduleService") ||
                     method.equals("RescheduleService") ||
                     method.equals("UnscheduleService"))
            {
                // These three method names clear the cache whatever the conduit name, and then
                // forward the call.
                schedule = null;
                super.callMethod(conduit, method, params, listener);
            }
            else
            {
                // All other calls pass through unchanged.
                super.callMethod(conduit, method, params, listener);
            }
        }
    }

    /**
     * Disables the task's page. It is posted with invokeLater so the change happens on the Swing
     * event thread.
     */
    class DisablePageTask implements Runnable
    {
        /**
         * The task whose page field names the page to disable.
         */
        private final RemoveScheduleTask _task;

        public void run()
        {
            _task.page.setEnabled(false);
        }

        DisablePageTask(RemoveScheduleTask task)
        {
            _task = task;
        }
    }

    /**
     * Removes every event id in the current selection, reporting progress through this page's
     * events, and then refreshes all views.
     */
    class RemoveScheduleTask implements Runnable
    {
        /**
         * Read by DisablePageTask when removal fails.
         */
        final SchedulePage page;

        public void run()
        {
            try
            {
                // An empty selection yields no tokens, so nothing is removed but the refresh still
                // runs.
                StringTokenizer st = new StringTokenizer(_selectedEvent, ";");

                Element wrappedScheduleList;

                // The list is fetched once per run and searched again for each id.
                wrappedScheduleList = _conduit.callMethod("serviceManager",
                                                          "ListSchedule");

                while (st.hasMoreTokens())
                {
                    String currentId = st.nextToken();

                    // Each child is expected to be a map with scheduleId, service and parameters
                    // entries.
                    ListElem scheduleList = (ListElem)wrappedScheduleList;

                    for (int i = 0; i < scheduleList.getNumChildren(); i++)
                    {
                        Element currentEvent = (MapElem)scheduleList.getChild(i);

                        // Every entry whose id matches is removed, so the cost is ids times
                        // entries.
                        if (currentEvent.getChild("scheduleId").stringValue().equals(currentId))
                        {
                            String key = currentEvent.getChild("service").stringValue();

                            // If this is an enhanced service, its first
                            // parameter is part of the label key
                            if ("true".equalsIgnoreCase(VisualProxy._core.getValue("EnhancedServices." + key)))
                            {
                                // For an enhanced service the first parameter is appended. Service
                                // "A" with first parameter "B" gives the label key "AB".
                                key += currentEvent.getChild("parameters").getChild(0).stringValue();
                            }

                            // Code 7 carries the progress text through this page's own handler.
                            eventOccurred(SchedulePage.this,
                                          VisualProxy._labels.getString("RemovingScheduledEvent") + ": " + VisualProxy._labels.getString(key),
                                          7);

                            try
                            {
                                // Unschedules by service and schedule id, the two elements taken
                                // from the matched entry.
                                _conduit.callMethod("serviceManager",
                                       "UnscheduleService",
                                       new ListElem().add(currentEvent.getChild("service")).add(currentEvent.getChild("scheduleId")));

                                // Looks for wizard entries whose configured service equals this
                                // event's service, so the proxy class can clean up after the
                                // removal.
                                Enumeration allScheduleWizardNames = VisualProxy._core.getKeys("ScheduleWizard");

                                while (allScheduleWizardNames.hasMoreElements())
                                {
                                    String current = (String)allScheduleWizardNames.nextElement();
                                    String category = VisualProxy._core.getValue("ScheduleWizard." + current+ ".service");

                                    if (currentEvent.getChild("service").stringValue().equals(category))
                                    {
                                        // The proxy class name is read using the label key and
                                        // prefixed with "com.dranotia.".
                                        Class wizardPageClass = Class.forName("com.dranotia." +
                                                VisualProxy._core.getValue("ScheduleWizard." + key + ".proxy"));
                                        // Takes the first public method named onEventRemoved and
                                        // calls it with a null target, so it must be static and
                                        // accept the conduit and the removed event.
                                        Method[] allMethods = wizardPageClass.getMethods();

                                        for (int j = 0; j < allMethods.length; j++)
                                        {
                                            Method m = allMethods[j];

                                            if (m.getName().equals("onEventRemoved"))
                                            {
                                                m.invoke(null,
                                                         new Object[] { _conduit, currentEvent });

                                                break;
                                            }
                                        }
                                    }
                                }

                                // Sent only when the unschedule and any cleanup calls finished
                                // without an exception.
                                eventOccurred(SchedulePage.this,
                                        VisualProxy._labels.getString("FinishedRemovingScheduledEvent") + ": " + VisualProxy._labels.getString(key),
                                        7);
                            }
                            catch (ClassNotFoundException cnfe)
                            {
                            }
                            catch (MethodException me)
                            {
                                // The source here is the task, not the page. Code 5 carries the
                                // error text.
                                eventOccurred(this,
                                  VisualProxy._labels.getString("ErrorRemovingScheduledEvent") + ": " + VisualProxy._labels.getString(key),
                                  5);
                            }
                            catch (IllegalAccessException iae)
                            {
                            }
                            catch (InvocationTargetException ite)
                            {
                                // A failure inside onEventRemoved is printed, and the loop moves
                                // on to the next id.
                                System.err.println("Error invoking method onEventRemoved: " + ite.getTargetException().getClass().getName() + "-" + ite.getTargetException().getMessage());
                                ite.getTargetException().printStackTrace();
                            }
                        }
                    }
                }

                // Runs after every id has been handled, so all views show the reduced schedule.
                refresh();

            }
            catch (MethodException me)
            {
                // This shouldn't happen so just disable the page
                SwingUtilities.invokeLater(new DisablePageTask(this));
            }
        }


        /**
         * Keeps the page for DisablePageTask.
         */
        RemoveScheduleTask(SchedulePage page)
        {
            this.page = page;
        }
    }
}
