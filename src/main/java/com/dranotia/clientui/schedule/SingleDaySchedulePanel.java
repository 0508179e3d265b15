/*
 * Shows the scheduled service events of one day as a multi-select list, or a message when the day
 * has none. The panel gets the schedule once through the conduit's ListSchedule call, and
 * ScheduleCalendar.getScheduledEvents picks out the events for the panel's date. The list items
 * are built on the Swing event thread, and refresh repeats that whole cycle. Clicks publish the
 * selected event ids through eventOccurred, and selections from other sources are copied back into
 * the list. Icons, time formats and the cell renderer are static, so every instance shares them.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SingleDaySchedulePanel extends MVPanel implements MVEventListener {

	/**
	 * Keys come from the ScheduleWizard keys loaded in the static block; a lookup by an action
	 * that has no entry yields a null icon.
	 */
	static HashMap _eventIcons;
	/**
	 * Times from the schedule are parsed with the US short time form and rewritten in the UK short
	 * form.
	 */
	static DateFormat _dfUS;
	static DateFormat _dfUK;
	static ListCellRenderer _renderer;
	
	String _date;
	/**
	 * Semicolon-separated event ids to select after the first build; stays null when the data map
	 * has no "Events" entry.
	 */
	String _selectedEvents;
	MVPList _list;
	/**
	 * The same _list is reused by every rebuild, so the click listener must be attached only once.
	 */
	boolean _mouseListenerAdded;

public SingleDaySchedulePanel(OutputConduit conduit, HashMap data) {
	super(conduit);
	_list = new MVPList(new SortedListModel());
	_date = (String)data.get("Date");
	if( data.containsKey("Events") )
		_selectedEvents = (String)data.get("Events");
	setBackground(Color.white);
	setLayout(new GridBagLayout());
}

public void initialize() {
	try {
		// The remote call runs on the calling thread, and only the UI work is deferred; a
		// MethodException from it disables the panel instead.
		final LinkedList scheduledEvents = ScheduleCalendar.getScheduledEvents(_date, _conduit.callMethod("serviceManager", "ListSchedule"));
		
		Runnable build = new Runnable() {
			public void run() {
				GridBagConstraints gbcon = new GridBagConstraints();
				gbcon.anchor = GridBagConstraints.NORTHWEST;
				gbcon.fill = GridBagConstraints.HORIZONTAL;
				gbcon.weightx = 1.0;
				gbcon.weighty = 1.0;
				gbcon.insets = new Insets(5,10,0,10);
				gbcon.gridx = 0;
				gbcon.gridy = 0;

				((SortedListModel)_list.getModel()).removeAllItems();
				removeAll();
				if( scheduledEvents.size() > 0 ) {
					_list.setCellRenderer(_renderer);
					
					Iterator iter = scheduledEvents.iterator();
					while( iter.hasNext() ) {
						MapElem event = (MapElem)iter.next();
						String action = event.getChild("service").stringValue();
						// When the enhanced flag is "true", the first parameter is appended to the
						// service name, so service "X" with parameter "Y" uses "XY" as its label
						// and icon key.
						if( "true".equalsIgnoreCase(VisualProxy._core.getValue("EnhancedServices."+action)) )
							action += event.getChild("parameters").getChild(0).stringValue();
						Element sched = event.getChild("schedule");
						String desc = sched.hasChild("description") ? sched.getChild("description").stringValue() : "";
						
						MapElem mchild = (MapElem)event.getChild("schedule");
						String eventid = event.getChild("scheduleId").stringValue();
						String frequency = mchild.getChild("frequency").stringValue();
						String time = mchild.getChild("time").stringValue();
						String startTime = "";
						// Convert the US short time to the UK (24-hour) short form
						try {
							// For example, "2:30 PM" becomes "14:30"; on a parse failure startTime
							// stays empty.
							startTime = _dfUK.format(_dfUS.parse(time));
						} catch( ParseException parseEx ) {
						}
						
						String daysList = "";
						ListElem days = (ListElem)mchild.getChild("days");
						for( int i = 0 ; i < days.getNumChildren() ; i++ ) {
							// Day numbers are 1-based, so day 1 reads _daysOfWeek[0]; the names
							// are joined with ", " and none follows the last.
							daysList += VisualProxy._labels.getString(ScheduleTable._daysOfWeek[days.getChild(i).intValue()-1]) + (i == days.getNumChildren()-1 ? "" : ", ");
						}
						
						String scheduleLabel = "";
						// The frequency holds dot-separated tokens: the type, then its arguments.
						// For "Monthly.2.Z", mi is 2, which selects _weeksInAMonth[1], and mt is
						// "Z". An unknown type leaves scheduleLabel empty.
						StringTokenizer schedTokens = new StringTokenizer(frequency, ".");
						String schedType = schedTokens.nextToken();
						if (schedType.equals("Once")) {

							String da = mchild.getChild("date").stringValue();
							
							Object args [] = {da, time};
							scheduleLabel += MessageFormat.format(VisualProxy._labels.getString("OnceScheduleLabelFormat"), args);
							
						} else if (schedType.equals("Daily")) {
							
							String di = schedTokens.nextToken();
							
							Object args [] = {time, di};
							scheduleLabel += MessageFormat.format(VisualProxy._labels.getString("DailyScheduleLabelFormat"), args);
							
						} else if (schedType.equals("Weekly")) {
							
							int wi = Integer.parseInt(schedTokens.nextToken());
							
							Object args [] = {time, "" + wi, daysList};
							scheduleLabel += MessageFormat.format(VisualProxy._labels.getString("WeeklyScheduleLabelFormat"), args);
							
						} else if (schedType.equals("Monthly")) {
							
							int mi = Integer.parseInt(schedTokens.nextToken());
							String mt = schedTokens.nextToken();
							
							Object args [] = {time, ScheduleTable._weeksInAMonth[mi-1], mt, daysList};
							scheduleLabel += MessageFormat.format(VisualProxy._labels.getString("MonthlyScheduleLabelFormat"), args);
							
						}
						
						// The text is the action label, then the description when it is non-empty,
						// then the schedule text, each separated by ", ".
						ScheduleLabel label = new ScheduleLabel(VisualProxy._labels.getString(action)+", "+(desc.length()>0 ? desc+", " : "")+scheduleLabel, (Icon)_eventIcons.get(action), eventid, startTime);
						((SortedListModel)_list.getModel()).addItem(label);
					}

					add(_list, gbcon);
					
					// The assignment inside the condition sets the flag on the first pass only, so
					// later rebuilds skip adding the listener.
					if( !_mouseListenerAdded && (_mouseListenerAdded = true) )
					_list.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							// A double click sends the single selected id with id 1. Any other
							// click sends every selected id joined by ";", such as "a;b", with id
							// 0.
							if( e.getClickCount() == 2 )
								eventOccurred(SingleDaySchedulePanel.this, new String(((ScheduleLabel)_list.getSelectedValue()).getEventid()), 1);
							else {
								Object values[] = _list.getSelectedValues();
								String eventids = "";
								for( int i = 0 ; i < values.length ; i++ )
									eventids = eventids + ((ScheduleLabel)values[i]).getEventid() + (i < values.length-1 ? ";" : "");
								eventOccurred(SingleDaySchedulePanel.this, new String(eventids), 0);
							}
						}
					});				
					
					// This restores the selection passed in at construction. An id not found in
					// the list selects nothing.
					if( _selectedEvents != null ) {
						StringTokenizer tokens = new StringTokenizer(_selectedEvents, ";");
						// The array is sized for every token. Ids not found in the list leave
						// unused slots at the end, and the copy into found trims them.
						int indices[] = new int[tokens.countTokens()];
						int currentIndex = 0;
						while( tokens.hasMoreTokens() ) {
							String eventid = tokens.nextToken();
							for( int i = 0 ; i < _list.getModel().getSize() ; i++ ) {
								if( ((ScheduleLabel)_list.getModel().getElementAt(i)).getEventid().equals(eventid) ) {
									indices[currentIndex++] = i;
									break;
								}
							}
						}
						int found[] = new int[currentIndex];
						System.arraycopy(indices, 0, found, 0, currentIndex);
						_list.setSelectedIndices(found);
					}
				}
				else {
					JLabel l = new JLabel(VisualProxy._labels.getString("NoEventsHaveBeenScheduledForThisDay"));
					add(l, gbcon);
				}
				revalidate();
				repaint();
			}
		};
		// Components are changed only on the event dispatch thread.
		SwingUtilities.invokeLater(build);
	} catch( MethodException mEx ) {
		Runnable disable = new Runnable() {
			public void run() {
				setEnabled(false);
			}
		};
		SwingUtilities.invokeLater(disable);
	}
}

public void refresh() {
	// initialize is handed to the conduit rather than run directly, so its remote call happens
	// wherever the conduit runs posted tasks.
	_conduit.post(new Runnable() {
		public void run() {
			initialize();
		}
	});
}

public boolean eventOccurred(Object source, Object value, int id) {
	// Acts only when the superclass accepts the event, and returns that result. The source check
	// skips this panel's own click events, whose selection is already shown.
	if( super.eventOccurred(source, value, id) ) {
		if( source != this && (id == 0 || id == 1) ) {
			StringTokenizer tokens = new StringTokenizer((String)value, ";");
			int indices[] = new int[tokens.countTokens()];
			int currentIndex = 0;
			while( tokens.hasMoreTokens() ) {
				String eventid = tokens.nextToken();
				for( int i = 0 ; i < _list.getModel().getSize() ; i++ ) {
					if( ((ScheduleLabel)_list.getModel().getElementAt(i)).getEventid().equals(eventid) ) {
						indices[currentIndex++] = i;
						break;
					}
				}
			}
			int found[] = new int[currentIndex];
			System.arraycopy(indices, 0, found, 0, currentIndex);
			_list.setSelectedIndices(found);
		}
		return true;
	}
	return false;
}

/**
 * A list entry carrying display text, an icon and the schedule id. toString returns the UK start
 * time rather than the text.
 */
static class ScheduleLabel extends JLabel {
	String _eventId;
	String _time;
	Icon _icon;
	public void setSelected(boolean select) {
		// Selection colours are taken from the look and feel's Table.selection keys.
		setBackground(select ? (Color)UIManager.get("Table.selectionBackground") : Color.white);
		setForeground(select ? (Color)UIManager.get("Table.selectionForeground") : Color.black);
		revalidate();
		repaint();
	}
	public String getEventid() { return _eventId; }
	public String toString() { return _time; }
	public Icon getIcon() { return _icon; }
	private ScheduleLabel(String text, Icon icon, String eventid, String starttime) {
		super(text, icon, JLabel.LEADING);
		_eventId = eventid;
		_time = starttime;
		_icon = icon;
	} 
}
static {
	_eventIcons = new HashMap();
	_dfUS = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
	_dfUK = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.UK);
	// The default renderer would show toString, which is the start time; this one copies each
	// ScheduleLabel's text and icon instead. Selection colours still come from the default
	// renderer.
	_renderer = new DefaultListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel renderer = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if( value != null ) {
				renderer.setText(((ScheduleLabel)value).getText());
				renderer.setIcon(((ScheduleLabel)value).getIcon());
			}
			return renderer;
		}
	};
	try {
		// Each key's icon path is read from "ScheduleWizard.<key>.icon". An IOException stops the
		// loop, and the icons already loaded stay in the map.
		Enumeration keys = VisualProxy._core.getKeys("ScheduleWizard");
		while( keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			_eventIcons.put(key, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("ScheduleWizard."+key+".icon"))));
		}
		
	} catch( IOException ioEx ) {
		System.err.println("Error loading Schedule Event icons: "+ioEx.getMessage());
	}
}
}
