/*
 * Shows the remote schedule as a sortable table. initialize asks serviceManager for ListSchedule
 * and wraps each event map, except those whose service is Persistence, in a RowRenderer that
 * formats its column values up front. It then hands those renderers to the table model on the
 * Swing thread. Row selection is shared with other views through eventOccurred: local selections
 * and double-clicks are posted as schedule ids joined by semicolons. Ids arriving from other
 * sources reselect the matching rows, with the selection listener detached so they are not posted
 * back.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The panel listens for the same events it posts, and tells its own posts apart by comparing the
 * source with this.
 */
public class ScheduleTable extends MVPanel implements MVEventListener {
   /**
    * Column indices: the constructor creates TableColumn i for header i, so these must stay in the
    * same order as the headers array and RowRenderer.getValue.
    */
   final static int COLUMN_EVENT       = 0;
   final static int COLUMN_DESCRIPTION = 1;
   final static int COLUMN_RECURRENCE  = 2;
   final static int COLUMN_NEXTRUN     = 3;
   final static int COLUMN_LASTRUN     = 4;
   final static int COLUMN_STATUS      = 5;

   static int MAXIMUM_DEFAULT_WIDTH = 200;

   /**
    * Indexed by day number minus one, so day 1 maps to Sun and day 7 to Sat; the entries are label
    * keys, translated when a row is built.
    */
   static String[] _daysOfWeek  = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
   /**
    * Indexed by the monthly basis minus one: basis 1 gives First and basis 5 gives Last.
    */
   static String[] _weeksInAMonth = {"First", "Second", "Third", "Fourth", "Last"};

   /**
    * Status icons shared by all rows and loaded once by the static block.
    */
   static ImageIcon _red = null;
   static ImageIcon _green = null;
   static ImageIcon _yellow = null;

   static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable";

   ConvSortedTable _table;
   Hashtable _rowRenderers = new Hashtable(50);
   /**
    * Latest ListSchedule result, replaced by each initialize call whose remote call succeeds.
    */
   Element   _schedule  = new ListElem();
   /**
    * Kept in a field so eventOccurred can detach and reattach it around selection changes made in
    * code.
    */
   ListSelectionListener _listListener;

   // ----------------------------------------------------
   // refresh
   // ----------------------------------------------------
  public void refresh() {
    // initialize makes a blocking remote call and queues its own Swing updates, so it is run as a
    // task on the conduit rather than inline.
    _conduit.post(new Runnable() {
      public void run() {
        initialize();
      }
    });
  }

   // ----------------------------------------------------
   // eventOccurred
   // ----------------------------------------------------
   public boolean eventOccurred(Object src, Object args, int eventType) {
      // This method acts and returns true only when the superclass accepts the event; otherwise it
      // returns false and leaves the table untouched.
      if (super.eventOccurred(src, args, eventType)) {
         // type 0 is posted by the list selection, type 1 by a double-click
         if (src != this && (eventType == 0 || eventType == 1)) {
          // args is a string of schedule ids separated by semicolons, such as 4;7, in the form the
          // list listener builds.
          StringTokenizer st = new StringTokenizer((String) args, ";");
          SortedTableModel model = (SortedTableModel) _table.getModel();

               //unselect any existing selected rows since this selection may be just a subset
               _table.getSelectionModel().removeListSelectionListener(_listListener);
               _table.clearSelection();
               // The listener is reattached straight away so that later user clicks are posted
               // again.
               _table.getSelectionModel().addListSelectionListener(_listListener);

          while (st.hasMoreTokens()) {
             String eventId = st.nextToken();

             // Every row is scanned for each id, so a duplicate id just reselects the same row and
             // an id with no matching row is ignored.
             for (int i=0; i<model.getRowCount(); i++) {
                     // Ids are compared as text: the int id 7 becomes "7" and matches the token 7,
                     // but not 07.
                     if (("" + ((RowRenderer) model.getRenderer(i))._eventId).equals(eventId)) {
                         _table.getSelectionModel().removeListSelectionListener(_listListener);
                         // addRowSelectionInterval adds to the selection, so all the matched rows
                         // end up selected together.
                         _table.addRowSelectionInterval(i, i);
                         _table.getSelectionModel().addListSelectionListener(_listListener);
               }
             }
          }
         }
         return true;
      }
      else
         return false;
   }

   // ----------------------------------------------------
   // initialize
   // ----------------------------------------------------
   public void initialize() {
      try {
    // model is captured as final so the queued Swing tasks below can use it.
    final SortedTableModel model = (SortedTableModel) _table.getModel();

    // The old rows are cleared on the Swing event thread before the remote call, so if
    // ListSchedule fails the table is left empty and then disabled.
    SwingUtilities.invokeLater(new Runnable() {
       public void run() {
    model.removeAllRenderers();
    }});
    // This remote call runs on the calling thread and blocks it; a MethodException here skips the
    // task that builds the rows.
    final Element schedule = _conduit.callMethod("serviceManager", "ListSchedule");
    _schedule = schedule;

    SwingUtilities.invokeLater(new Runnable() {
       public void run() {
    // invokeLater runs tasks in order, so this task runs after the clearing task and new rows are
    // never mixed with old ones.
    for (int i=0; i<((ListElem) schedule).getNumChildren(); i++) {
        Element eventMap = ((ListElem) schedule).getChild(i);

        if (!eventMap.getChild("service").stringValue().equals("Persistence")) {
      model.addRenderer(new RowRenderer(eventMap));
        }
    }
    }});
      }
      catch (MethodException e) {
    System.out.println("Caught an Exception  initialize():" + e.getMessage());
    SwingUtilities.invokeLater(new Runnable() {
       public void run() {
       // Disabling the panel also disables the table through the override below, and the cell
       // renderer greys each cell to match.
       setEnabled(false);
    }});
      }
   }

   // ----------------------------------------------------
   // setEnabled
   // ----------------------------------------------------
   public void setEnabled(boolean value) {
      super.setEnabled(value);
      // The table is toggled as well because the cell renderer copies table.isEnabled onto every
      // cell.
      _table.setEnabled(value);
   }

   // ----------------------------------------------------
   // shutDown
   // ----------------------------------------------------
   public void shutDown() {
      super.shutDown();

      // Every stored row renderer is shut down before the table itself.
      Enumeration e = _rowRenderers.elements();

      while (e.hasMoreElements())
         ((RowRenderer) e.nextElement()).shutDown();

      _table.shutDown();
   }

   static {
      try {
          // If an image fails to load, the icon that failed and any after it stay null and the
          // error is only logged.
          _red    = new ImageIcon(ImageLoader.getImage("/graphics/red.gif"));
          _green  = new ImageIcon(ImageLoader.getImage("/graphics/green.gif"));
          _yellow = new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"));
   }catch (IOException e) { System.err.println("Error loading status icons: " + e.getMessage());}

   }

   // ----------------------------------------------------
   // Constructor
   // ----------------------------------------------------
   public ScheduleTable(OutputConduit conduit) {
      super(conduit);
      setLayout(new BorderLayout());
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      _table = new ConvSortedTable(_conduit, "Schedule", "", "ScheduleTable", POPUP_MENU_PROVIDER_KEY);

      final SortedTableModel model = (SortedTableModel) _table.getModel();
      _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // One renderer serves every column: a value that is already a Component, such as a row's
      // status panel, is shown as it is, and anything else is drawn as text with the focus border
      // suppressed.
      DefaultTableCellRenderer renderer  = new DefaultTableCellRenderer() {
         public Component getTableCellRendererComponent
            (JTable table, Object colorData, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp;

            if (colorData instanceof Component)
         comp = (Component) colorData;
            else
         comp = super.getTableCellRendererComponent(table, colorData, isSelected, false, row, column);

                            // Copies the table's enabled state so that a disabled panel shows
                            // greyed cells.
                            comp.setEnabled(table.isEnabled());
            return comp;
         }
      };

      _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // getSelectedRow gives the first selected row, so a double-click with several rows
                // selected posts only that row's id.
                int selectedRow = _table.getSelectedRow();
                            String event = "";

                if (selectedRow != -1) {
                    event = ("" + ((RowRenderer) model.getRenderer(selectedRow))._eventId);

                    // Single clicks post nothing here, because selection changes reach other views
                    // through the list listener instead.
                    if (me.getClickCount() == 2) {
                        eventOccurred(ScheduleTable.this, event, 1);
                    }
                }
            }
          }
      );

      // Posts the whole selection as one string: rows with ids 4 and 7 give 4;7, and an empty
      // selection posts an empty string.
      _listListener = new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
              String selection = "";
              int[] selectedRows = _table.getSelectedRows();

              for (int i=0; i < selectedRows.length; i++) {
                  selection = selection + ((selection.length() > 0)?";":"") + ("" + ((RowRenderer) model.getRenderer(selectedRows[i]))._eventId);
              }

              eventOccurred(ScheduleTable.this, selection, 0);
          }
      };
      _table.getSelectionModel().addListSelectionListener(_listListener);

      String[] headers = {
    VisualProxy._labels.getString("Event"),
    VisualProxy._labels.getString("Description"),
    VisualProxy._labels.getString("Recurrence"),
    VisualProxy._labels.getString("NextRun"),
    VisualProxy._labels.getString("LastRun"),
    VisualProxy._labels.getString("StatusOfLastRun")
      };

      for (int i=0; i<headers.length; i++) {
         // Model index i ties this column to RowRenderer.getValue(i).
         TableColumn column = new TableColumn(i);
         column.setHeaderValue(headers[i]);
         column.setCellRenderer(renderer);

         // The editor returns the renderer's own component, so in the editable status column the
         // live panel and its link label receive mouse clicks.
         column.setCellEditor(new TableCellEditor() {
            public Component getTableCellEditorComponent
               (JTable table, Object val, boolean sel, int row, int col) {
               TableCellRenderer tcr = table.getCellRenderer (row, col);

               return tcr.getTableCellRendererComponent (table, val, sel, true, row, col);
            }

            public boolean isCellEditable(EventObject e) {
               return true;
            }

            // Whatever this returns is dropped, because RowRenderer.setValue does nothing.
            public Object getCellEditorValue() {
               return this;
            }

            public void addCellEditorListener(CellEditorListener ce) {
            }

            public boolean shouldSelectCell(EventObject e) {
               return true;
            }

            public boolean stopCellEditing() {
               return true;
            }

            public void cancelCellEditing() {
            }

            public void removeCellEditorListener(CellEditorListener ce) {
            }
         });
         _table.addColumn(column);
      }

      // Called only once all the columns exist.
      _table.updateTable();
      InnerScrollPane tableScrollPane = new InnerScrollPane(_table, true);
      tableScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
      tableScrollPane.getViewport().setBackground(Color.white);
      MVPLabel label = new MVPLabel("AllScheduledEvents", _table);
      label.setFont(ScheduleCalendar.BOLD_FONT);
      JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      topPanel.setBorder(BorderFactory.createEmptyBorder());
      topPanel.setOpaque(false);
      topPanel.add(label);
      // The title label sits above, and the scrolling table fills the rest of the panel.
      add(topPanel, "North");
      add(tableScrollPane, "Center");
   }

   // ----------------------------------------------------
   // RowRenderer
   // ----------------------------------------------------
   class RowRenderer implements SortedTableRenderer {
     Element _eventMap;

      /**
       * A field left at -- means the map lacked that data or parsing stopped before reaching it.
       */
      String _event       = "--";
      String _description = "--";
      String _recurrence  = "--";
      String _lastRun     = "--";
      String _nextRun     = "--";
      JPanel _statusPanel;
      /**
       * Stays 0 unless the constructor reaches its final step.
       */
      int    _eventId;

      // ----------------------------------------------------
      // getColumnClass
      // ----------------------------------------------------
      public Class getColumnClass(int index) {
         // Text columns report JLabel, and the status column reports the class of its panel.
         return (getValue(index) instanceof String) ? JLabel.class : getValue(index).getClass();
      }

      // ----------------------------------------------------
      // getValue
      // ----------------------------------------------------
      public Object getValue(int index) {
         // Every index above COLUMN_LASTRUN, not only COLUMN_STATUS, returns the status panel.
         switch (index) {
        case COLUMN_EVENT:
           return _event;
        case COLUMN_DESCRIPTION:
           return _description;
        case COLUMN_RECURRENCE:
           return _recurrence;
        case COLUMN_NEXTRUN:
           return _nextRun;
        case COLUMN_LASTRUN:
           return _lastRun;
        default:
           return _statusPanel;
     }
      }

      // ----------------------------------------------------
      // isEditable
      // ----------------------------------------------------
      public boolean isEditable(int index) {
         // Only the status column is editable, which is what lets the cell editor pass clicks
         // through to the link label.
         return (index == COLUMN_STATUS);
      }

      // ----------------------------------------------------
      // setValue
      // ----------------------------------------------------
      public void setValue(int index, Object value) {
      }

      protected int getEventId() {
          return _eventId;
      }

      // ----------------------------------------------------
      // shutDown
      // ----------------------------------------------------
      protected void shutDown() {
      }

      // ----------------------------------------------------
      // Constructor
      // ----------------------------------------------------
     protected RowRenderer(Element eventMap) {
    // A missing tokenizer token throws NoSuchElementException, which is caught at the end; later
    // fields then keep their defaults and _eventId stays 0.
    try {
        StringTokenizer st;

        _eventMap = eventMap;

        String serviceS = _eventMap.getChild("service").stringValue();
        // enhanced services are labelled by the service name followed by
        // their first parameter
        String isEnhancedS = VisualProxy._core.getValue("EnhancedServices."+serviceS);
        // The setting enables this only when it reads true, in any letter case; a null or other
        // value keeps the plain service name. For example, service S with first parameter P gives
        // the label key SP.
        if ((isEnhancedS != null) && "true".equalsIgnoreCase(isEnhancedS)){
        serviceS = serviceS + _eventMap.getChild("parameters").getChild(0).stringValue();
        }
        _event = VisualProxy._labels.getString(serviceS);

        Element schedule = _eventMap.getChild("schedule");
        // A schedule without a description shows an empty cell rather than --.
        _description = (schedule.hasChild("description") ? schedule.getChild("description").stringValue() : "");

        String frequency = schedule.getChild("frequency").stringValue();
        String time      = schedule.getChild("time").stringValue();
        String date      = schedule.getChild("date").stringValue();
        String days = "";

        ListElem daysOfWeek = (ListElem) schedule.getChild("days");

        // Day numbers run from 1 for Sunday to 7 for Saturday, so days 2 and 4 give Mon, Wed after
        // translation, with a comma between entries and none after the last.
        for (int i=0; i<daysOfWeek.getNumChildren(); i++) {
           days = days + VisualProxy._labels.getString(
        _daysOfWeek[daysOfWeek.getChild(i).intValue()-1]) +
        (i == daysOfWeek.getNumChildren() - 1 ? "" : ", ");
        }

        // frequency holds fields separated by dots; the first is the type, and the Daily, Weekly
        // and Monthly branches below read the following tokens from this same tokenizer.
        st = new StringTokenizer(frequency, ".");
        String type = st.nextToken();

        Calendar calendar = Calendar.getInstance();
        // Short US date format, used both to parse the date part of run times and to print it
        // back, so date cells share one style.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

        // toString returns the link text, which is the state of the last run, because the link is
        // the second child after the icon; with no last run the panel is empty and it returns an
        // empty string.
        _statusPanel = new JPanel() {
            public String toString() {
                Component[] comp = getComponents();
                String str;

                try {
                    str = ((MVPLinkLabel) comp[1]).getText();
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    str = "";
                }

                return str;
            }
        };
        _statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        _statusPanel.setBackground(Color.white);

        // Without lastRun, the status panel stays empty and _lastRun stays --.
        if (_eventMap.hasChild("lastRun")) {
                         Element lastRun = _eventMap.getChild("lastRun");
                         String startTime = lastRun.getChild("startTime").stringValue();

           MVPLinkLabel jLabel = new MVPLinkLabel(lastRun.getChild("state").stringValue());
           jLabel.setBackground(Color.white);
           // Opens a StatusDialog on this panel's frame, showing a ScheduleStatusPanel built from
           // the row's event, description, recurrence and lastRun element.
           jLabel.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            HashMap argList = new HashMap(5);

            argList.put("Event", _event);
            argList.put("Description", _description);
            argList.put("Recurrence", _recurrence);
            argList.put("LastRun", _eventMap.getChild("lastRun"));

            JFrame topFrame = (JFrame) ScheduleTable.this.getTopLevelAncestor();
            StatusDialog sDialog = new StatusDialog(topFrame, _conduit, _conduit.requestVisualProxy("clientui.schedule.ScheduleStatusPanel", argList));
            sDialog.show();
          }
           });

                         // ERROR shows the red icon, WARNING the yellow one, and any other state
                         // the green one.
                         if (lastRun.getChild("state").stringValue().equals("ERROR"))
                            _statusPanel.add(new MVPLabel(_red, "ScheduleErrorIcon"));
                         else if (lastRun.getChild("state").stringValue().equals("WARNING"))
                            _statusPanel.add(new MVPLabel(_yellow, "ScheduleWarningIcon"));
                         else
                            _statusPanel.add(new MVPLabel(_green, "ScheduleOkIcon"));

                         //the icon and the link share the one status panel
           _statusPanel.add(jLabel);

                         // Only the first token of startTime, split on spaces, is parsed as the
                         // date.
                         StringTokenizer startTokens = new StringTokenizer(startTime, " ");

           // If the date can't be parsed, _lastRun stays at --.
           try {
              calendar.setTime(format.parse(startTokens.nextToken()));
                            // The time shown is the schedule's configured time, not the time part
                            // of startTime.
                            _lastRun = format.format(calendar.getTime()) + " " + time;
           }
           catch (ParseException e) {
           }
        }

        String nextRun = schedule.getChild("nextRun").stringValue();
        StringTokenizer nextRunTokens = new StringTokenizer(nextRun, " ");

          try {
           // An empty nextRun is parsed as "", which fails and is handled like any unparsable value.
           calendar.setTime(format.parse(nextRunTokens.hasMoreTokens() ? nextRunTokens.nextToken() : ""));
                        _nextRun = format.format(calendar.getTime()) + " " + time;
               }
               catch (ParseException e) {
                        // When nextRun can't be parsed, a schedule whose status is running shows
                        // Running, and any other status shows Never.
                        if (schedule.getChild("status").stringValue().equals("running"))
                            _nextRun = VisualProxy._labels.getString("Running");
                        else
                            _nextRun = VisualProxy._labels.getString("Never");
           }

        // Any type other than these four leaves _recurrence at --.
        if (type.equals("Once")) {
           _recurrence = MessageFormat.format(
        VisualProxy._labels.getString("OnceScheduleLabelFormat"),
        new Object[]{date, time});
        }
        else if (type.equals("Daily")) {
           // The Daily branch passes its second token through as text.
           String every = st.nextToken();

           _recurrence = MessageFormat.format(
        VisualProxy._labels.getString("DailyScheduleLabelFormat"),
        new Object[]{time, every});
        }
        else if (type.equals("Weekly")) {
           // The Weekly branch parses its interval as an int, so a token such as 02 is shown as 2.
           int every  = Integer.parseInt(st.nextToken());
           _recurrence = MessageFormat.format(
        VisualProxy._labels.getString("WeeklyScheduleLabelFormat"),
        new Object[]{time, "" + every, days});
        }
        else if (type.equals("Monthly")) {
           // In the Monthly branch, the second token picks the week from _weeksInAMonth, 1 for
           // First through 5 for Last, and the third token is passed through as text.
           int basis = Integer.parseInt(st.nextToken());

           _recurrence = MessageFormat.format(
        VisualProxy._labels.getString("MonthlyScheduleLabelFormat"),
        new Object[]{time, _weeksInAMonth[basis-1], st.nextToken(), days});
        }

    // Set last, so _eventId holds the scheduleId only when all the parsing above succeeded;
    // eventOccurred and the selection listener match rows by this value.
    _eventId  = eventMap.getChild("scheduleId").intValue();
   } catch (NoSuchElementException nsee) {nsee.printStackTrace();}
     }
   }
}
