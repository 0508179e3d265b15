/*
 * Runs a scheduling wizard that creates a new scheduled service or edits an existing one. A row of
 * step toggle buttons sits above a panel that shows the selected step's visual proxy. The first
 * two steps are fixed: an event-selection panel and a time-selection panel. Picking a service on
 * the first panel calls onServiceSelection, which rebuilds the row with that service's extra
 * steps, read from "ScheduleWizard.<service>.steps" keys. Each step reports completion through
 * event types 9 and 10, and broadcastEvent combines these into Back/Next state. synchronize builds
 * the schedule element and calls Schedule, Reschedule or Unschedule+Schedule on serviceManager.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NumberElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Ellipse2D;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class ScheduleWizard extends MVPanel
{
	static final Font BOLD_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.BOLD, UIManager.getFont("Label.font").getSize());
	/**
	 * Schedule id of the event being edited, taken from the "Event" parameter; null means a new
	 * schedule is being created.
	 */
	String _eventId;
	Element _eventData = null;
	JPanel _controlPanel = new JPanel();
	JPanel _stepPanel = new JPanel();
	/**
	 * Fixed first and second steps. They stay at indices 0 and 1 of _controlPanel, so
	 * service-specific steps always start at index 2.
	 */
	StepButton _eventButton;
	StepButton _timeButton;
	VisualProxy _eventSelectionPanel;
	VisualProxy _timeSelectionPanel;
	/**
	 * Service key that picks the per-service proxy and config entries; null when no service is
	 * chosen.
	 */
	String _currentService;
	/**
	 * Service of the loaded event, set only in the edit path; synchronize compares it with the
	 * configured service to decide between rescheduling and moving the event.
	 */
	String _previousService;
	/**
	 * Cache of per-service proxies keyed by service, filled lazily by onServiceSelection so a
	 * proxy's state survives switching services back and forth.
	 */
	HashMap _scheduledServices = new HashMap(5);
	/**
	 * Index in _controlPanel of the selected step; each StepButton sets it when selected.
	 */
	int _step = 0;
	String _date;
	LinkedList buttons;
	
	public boolean eventOccurred(Object source, Object event, int type)
	{
		if(super.eventOccurred(source, event, type))
		{
			// A type 0 event whose payload is "Next" moves one step forward, and any other payload
			// moves one step back. Selecting that button's toggle then swaps the step panel
			// through itemStateChanged.
			if(type == 0)
			{
				if(event.equals("Next"))
					_step++;
				else
					_step--;
					
				((StepButton) _controlPanel.getComponent(_step)).setSelected(true);
			}
			return true;
		}
		else
			return false;
	}
	
	public void initialize()
	{
		try
		{
			// Edit mode: the existing schedule entry is found by comparing each listed entry's
			// scheduleId with _eventId.
			if(_eventId != null)
			{
				ElementIterator events = _conduit.callMethod("serviceManager", "ListSchedule").iterator();
				
				while(events.hasNext())
				{
					_eventData = events.next();
					if(_eventData.getChild("scheduleId").stringValue().equals(_eventId))
					{
						// Swing work is queued to the event thread because initialize may run off
						// it; _eventData still holds the matched entry because the loop breaks
						// right after the match.
						SwingUtilities.invokeLater(
							new Runnable()
							{				
								public void run()
								{
									String service = _eventData.getChild("service").stringValue();
									_previousService = service;
									// For services flagged as enhanced, the cache key is the
									// service name with the first parameter appended, matching the
									// per-variant "ScheduleWizard" config entries.
									if("true".equalsIgnoreCase(_core.getValue("EnhancedServices." + service)))
										service += _eventData.getChild("parameters").getChild(0).stringValue();
									
									_eventSelectionPanel.refresh(_eventData);
									
									_timeSelectionPanel.refresh(_eventData.getChild("schedule"));
									// Drops any proxy built during construction so that
									// onServiceSelection requests a new one seeded with
									// _eventData's parameters.
									_scheduledServices.remove(service);
									onServiceSelection(service);
								}
							});
						break;
					}
				}
			}
			else
			{
				// New-schedule mode only seeds the time panel with the requested date.
				_timeSelectionPanel.refresh(_date);
			}
			
			/*
			 * After we have initialized both panels, we can enable the dialog and users
			 * will be able to interact in a stable state.
			 */
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						setEnabled(true);
					}
				});
		}
		catch (MethodException e)
		{
			e.printStackTrace();
			// Even when listing schedules fails, the dialog is re-enabled so the user is not left
			// with disabled controls.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						setEnabled(true);
					}
				});
		}
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_eventButton.setEnabled(enabled);
		_timeButton.setEnabled(enabled);
		
		((JComponent) _eventSelectionPanel).setEnabled(enabled);
		((JComponent) _timeSelectionPanel).setEnabled(enabled);
		
		// Starts at 2 because the event and time buttons are handled by name above.
		for (int i = 2; i < _controlPanel.getComponentCount(); i++)
		{
			_controlPanel.getComponent(i).setEnabled(enabled);
		}
		// Each cached service proxy is switched too, including those for services that are not
		// currently shown.
		for (Iterator it = _scheduledServices.values().iterator(); it.hasNext();)
		{
			((JComponent) it.next()).setEnabled(enabled);
		}
	}
	
	/**
	 * Work runs on the conduit through post. The service proxy is synchronized first, and the
	 * serviceManager calls are made only from its success callback.
	 */
	public void synchronize(final SynchronizationListener listener)
	{
		String name = _labels.getString(_currentService);
		
		_conduit.post(
			new Runnable()
			{				
				public void run()
				{
					
					// The time panel's run data becomes the schedule element, and the event
					// panel's run data is nested under it as "description".
					Element schedElem = ((ScheduledService) _timeSelectionPanel).getRunData();
					schedElem.addChild("description", ((ScheduledService) _eventSelectionPanel).getRunData());
					
					((VisualProxy) _scheduledServices.get(_currentService)).synchronize(new SynchronizationMonitor(
					ScheduleWizard.this,
					listener,
					_labels.getString("ApplyingScheduleChanges") + name,
					_labels.getString("FinishedApplyingScheduleChanges") + name,
					_labels.getString("ErrorApplyingScheduleChanges") + name)
				{
					public void synchronizationFailed(VisualProxy proxy)
					{
						super.synchronizationFailed(proxy);
					}
					
					public void synchronizationSucceeded(VisualProxy proxy)
					{
						// incrementCalls here and finalCall at the end bracket the serviceManager
						// calls made in between, each of which passes this monitor as its
						// callback.
						incrementCalls();
						if(_eventId != null)
						{
							// When editing and the configured service for the current key differs
							// from the original one, the old entry is unscheduled and a new one
							// scheduled; otherwise the existing id is rescheduled in place.
							if(!_previousService.equals(_core.getValue("ScheduleWizard." + _currentService + ".service")))
							{
								try
								{
									_conduit.callMethod("serviceManager", "UnscheduleService", new ListElem().add(_previousService).add(new NumberElem(new Integer(_eventId))));
									_conduit.callMethod("serviceManager", "ScheduleService", new ListElem().add(_core.getValue("ScheduleWizard." + _currentService + ".service")).add(schedElem).add(((ScheduledService) _scheduledServices.get(_currentService)).getRunData()), this);
								}
								catch(MethodException e)
								{
									// Only the unschedule call can surface a MethodException here;
									// it is reported through the monitor's failure path.
									this.synchronizationFailed(proxy);
								}
							}
							else
							{
								_conduit.callMethod("serviceManager", "RescheduleService", new ListElem().add(_core.getValue("ScheduleWizard." + _currentService + ".service")).add(new NumberElem(new Integer(_eventId))).add(schedElem).add(((ScheduledService) _scheduledServices.get(_currentService)).getRunData()), this);
							}
						}
						else
							_conduit.callMethod("serviceManager", "ScheduleService", new ListElem().add(_core.getValue("ScheduleWizard." + _currentService + ".service")).add(schedElem).add(((ScheduledService) _scheduledServices.get(_currentService)).getRunData()), this);
						finalCall();
					}
				});
				}
			});
	}
	/**
	 * Called when a completion event is received, checks to see if all the components
	 * were completed and propagates the appropriate event.
	 * 
	 */
	protected void broadcastEvent()
	{
		boolean complete = true;
		// Completion is the logical AND of every button's "Complete" client property; the loop
		// stops at the first step without one.
		for(int i = 0; i < _controlPanel.getComponentCount() && complete; i++)
		{
			complete = complete & ((StepButton) _controlPanel.getComponent(i)).getClientProperty("Complete") != null;
		}
		// "Next" is offered up to the last index when the last step is enabled, otherwise only up
		// to the one before it. With 4 buttons and _step 2, an enabled last step gives "BackNext";
		// a disabled one gives "Back". Type 10 signals all complete, 9 not.
		if(_controlPanel.getComponentCount() > 0 && _controlPanel.getComponent(_controlPanel.getComponentCount() - 1).isEnabled())
			eventOccurred(this, new String((_step > 0 ? "Back" : "") + (_step < _controlPanel.getComponentCount() - 1 ? "Next" : "")), complete ? 10 : 9);
		else
			eventOccurred(this, new String((_step > 0 ? "Back" : "") + (_step < _controlPanel.getComponentCount() - 2 ? "Next" : "")), complete ? 10 : 9);
	}
	
	protected void onServiceSelection(String service)
	{
		_currentService = service;
		
		// Old service steps unregister from their proxy so they stop reacting to its completion
		// events once detached.
		for(int i = 2; i < _controlPanel.getComponentCount(); i++)
		{
			((StepButton) _controlPanel.getComponent(i)).shutDown();
		}
		
		_controlPanel.removeAll();
		buttons = new LinkedList();
		// A new ButtonGroup each time keeps exactly one step selected among the current buttons
		// only.
		ButtonGroup group = new ButtonGroup();
		group.add(_eventButton);
		buttons.add(_eventButton);
		
		// With a null service only the event step remains, which is the initial state the
		// constructor ends in.
		if(_currentService != null)
		{
			group.add(_timeButton);
			buttons.add(_timeButton);
			try
			{
				if(!_scheduledServices.containsKey(_currentService))
				{
					// In edit mode the proxy is created with the loaded event's parameters, so it
					// opens showing the existing settings.
					MVEventSource proxy = (_eventData == null) ? _conduit.requestVisualProxy(_core.getValue("ScheduleWizard." + _currentService + ".proxy")) : _conduit.requestVisualProxy(_core.getValue("ScheduleWizard." + _currentService + ".proxy"), _eventData.getChild("parameters"));
					
					// Registers the wizard for event types 4 to 8, 11 and 12, the same set as the
					// event and time panels.
					for(int i = 4; i <= 8; i++)
					{
						proxy.registerForEvent(i, this);
					}
					proxy.registerForEvent(11, this);
					proxy.registerForEvent(12, this);
					
					_scheduledServices.put(_currentService, proxy);
				}
				
				VisualProxy service_proxy = ((VisualProxy) _scheduledServices.get(_currentService));
				
				// Every key under the service's "steps" entry becomes one step button, numbered
				// from 2 in the order the enumeration returns.
				Enumeration steps = _core.getKeys("ScheduleWizard." + _currentService + ".steps");
				StepButton step;
				int ind = 2;
				String el;
				
				while(steps.hasMoreElements())
				{
					el = (String) steps.nextElement();
					
					try
					{
						// The label comes from a ".name" sub-key when present, otherwise from the
						// step key's own value.
						step = new StepButton(ind, _core.getValue("ScheduleWizard." + _currentService + ".steps." + el + ".name"), service_proxy, el);
					}
					catch(MissingResourceException e)
					{
						step = new StepButton(ind, _core.getValue("ScheduleWizard." + _currentService + ".steps." + el), service_proxy, el);
					}
						
					try
					{
						// A step with a dependentStep key starts disabled for new schedules and
						// enabled when editing. Steps without the key skip setEnabled through the
						// caught exception.
						step.putClientProperty("Dependent", _core.getValue("ScheduleWizard." + _currentService + ".steps." + el + ".dependentStep"));
						step.setEnabled(_eventId != null);
					}
					catch(MissingResourceException e){}
					group.add(step);
					buttons.add(step);
					ind++;
				}
				
				// Refreshes the service proxy after its steps are registered.
				service_proxy.refresh();
			}
			catch(MissingResourceException e){}
		}
		
		GridBagConstraints stepPanelConst = new GridBagConstraints();
		stepPanelConst.fill = GridBagConstraints.HORIZONTAL;
		stepPanelConst.anchor = GridBagConstraints.NORTHWEST;
		stepPanelConst.gridy = 0;
		stepPanelConst.weightx = 1;
		stepPanelConst.gridwidth = 1;
		stepPanelConst.fill = GridBagConstraints.VERTICAL;
		StepButton button_2;
		Iterator labels_1 = buttons.iterator();
		// One row with one equal-width cell per step.
		_controlPanel.setLayout(new GridLayout(1, buttons.size()));
		for (int i = 0; i < buttons.size(); i++)
		{
			button_2 = (StepButton) labels_1.next();
			button_2.setPreferredSize(button_2.getPreferredSize());
			_controlPanel.add(button_2);
		}
		_controlPanel.revalidate();
		_controlPanel.repaint();
		// Resets to the event step whenever the step set changes.
		_step = 0;
		((StepButton) _controlPanel.getComponent(_step)).setSelected(true);
	}
	
	public ScheduleWizard(OutputConduit conduit, HashMap params)
	{
		super(conduit);
		
		_eventId = (String) params.get("Event");
		_date = (String) params.get("Date");
		
		setPreferredSize(new Dimension(860, 650));
		setMinimumSize(new Dimension(860, 650));
		setLayout(new GridBagLayout());
		
		JPanel _panel = new JPanel(new BorderLayout());
		
		GridBagConstraints gridConst = new GridBagConstraints();
		gridConst.anchor = GridBagConstraints.NORTHWEST;
		gridConst.gridx = 0;
		gridConst.gridy = 0;
		gridConst.weightx = 0;
		gridConst.weighty = 0;
		gridConst.insets = new Insets(0, 0, 0, 0);
		gridConst.fill = GridBagConstraints.BOTH;
		
		// The control panel's border paints a 2-pixel light-blue bar and reserves no insets.
		_controlPanel.setLayout(new GridBagLayout());
		_controlPanel.setBorder(new Border()
		{
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				g.setColor(new Color(148, 186, 222));
				g.fillRect(5, width/2-1, width - 10, 2);
			}
			
			public Insets getBorderInsets(Component c)
			{
				return new Insets(0, 0, 0, 0);
			}
			
			public boolean isBorderOpaque()
			{
				return true;
			}
		});
		
		_panel.add(_controlPanel);
		add(_panel, gridConst);

		_panel = new JPanel(new BorderLayout());
		_stepPanel.setLayout(new BorderLayout());
		// Frames the step panel with a 5-pixel grey band; the 15-pixel insets keep content clear
		// of it.
		_panel.setBorder(new Border()
		{
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				g.setColor(new Color(224, 224, 224));
				
				g.fillRect(x + 5, y + 5, width - 10, 5);
				g.fillRect(width - 5, y + 5, 5, height - 10);
				g.fillRect(x + 5, height - 10, width - 10, 5);
				g.fillRect(x + 5, y + 5, 5, height - 10);
			}
			
			public Insets getBorderInsets(Component c)
			{
				return new Insets(15, 15, 15, 15);
			}
			
			public boolean isBorderOpaque()
			{
				return true;
			}
		});
		_panel.add(_stepPanel);
		gridConst.gridy += 1;
		gridConst.weightx = 3;
		gridConst.weighty = 5;
		gridConst.fill = GridBagConstraints.BOTH;
		add(_panel, gridConst);
		
		// Both fixed panels start disabled; initialize enables them once data is loaded.
		_eventSelectionPanel = _conduit.requestVisualProxy("clientui.schedule.EventSelectionPanel");
		((JComponent) _eventSelectionPanel).setEnabled(false);		
		
		for(int i = 4; i <= 8; i++)
		{
			_eventSelectionPanel.registerForEvent(i, this);
		}
		_eventSelectionPanel.registerForEvent(11, this);
		_eventSelectionPanel.registerForEvent(12, this);
		// Type 0 from the event panel carries the chosen service key and rebuilds the step row.
		_eventSelectionPanel.registerForEvent(0, new MVEventListener()
		{
			public boolean eventOccurred(Object source, Object event, int type)
			{
				onServiceSelection((String) event);
				return true;
			}
		});
		
		// The date parameter, when given, is passed to the time panel at creation.
		_timeSelectionPanel = (params.containsKey("Date")) ? _conduit.requestVisualProxy("clientui.schedule.TimeSelectionPanel", params.get("Date")) : _conduit.requestVisualProxy("clientui.schedule.TimeSelectionPanel");
		((JComponent) _timeSelectionPanel).setEnabled(false);		
		
		for(int i = 4; i <= 8; i++)
		{
			_timeSelectionPanel.registerForEvent(i, this);
		}
		
		_timeSelectionPanel.registerForEvent(11, this);
		_timeSelectionPanel.registerForEvent(12, this);
		
		_eventButton = new StepButton(0, "Event", _eventSelectionPanel);
		_eventButton.setEnabled(false);
		_timeButton = new StepButton(1, "Time", _timeSelectionPanel);
		_timeButton.setEnabled(false);
		
		Dimension max = new Dimension();
		
		// Selecting every configured service once creates and caches all service proxies during
		// construction; the measured maximum is discarded in favour of a fixed 860x100 control
		// panel.
		Enumeration services = _core.getKeys("ScheduleWizard");
		while(services.hasMoreElements())
		{
			onServiceSelection((String) services.nextElement());
			
			Dimension temp = _controlPanel.getPreferredSize();
			max.width = (max.width < temp.width) ? temp.width : max.width;
			max.height = (max.height < temp.height) ? temp.height : max.height;
		}
		_controlPanel.setMinimumSize(new Dimension(860, 100));
		_controlPanel.setPreferredSize(new Dimension(860, 100));
		
		max = new Dimension();
		
		// Selecting the event, time and first service step for each service makes each proxy be
		// laid out in the step panel while sizes are measured.
		services = _core.getKeys("ScheduleWizard");
		while(services.hasMoreElements())
		{
			onServiceSelection((String) services.nextElement());
			
			_eventButton.setSelected(true);
			Dimension temp = getPreferredSize();
			max.width = (max.width < temp.width) ? temp.width : max.width;
			max.height = (max.height < temp.height) ? temp.height : max.height;
			
			_timeButton.setSelected(true);
			temp = getPreferredSize();
			max.width = (max.width < temp.width) ? temp.width : max.width;
			max.height = (max.height < temp.height) ? temp.height : max.height;
			
			if(_controlPanel.getComponentCount() > 2)
			{
				((StepButton) _controlPanel.getComponent(2)).setSelected(true);
				
				temp = getPreferredSize();
				max.width = (max.width < temp.width) ? temp.width : max.width;
				max.height = (max.height < temp.height) ? temp.height : max.height;
			}
		}
		// Leaves the wizard showing only the event step until a service is chosen.
		onServiceSelection(null);
		
	}

	/**
	 * Toggle button for one wizard step. It shows a numbered name label and two description lines,
	 * and listens to its proxy's completion events (10) and incompletion events (9).
	 */
	class StepButton extends JToggleButton implements MVEventListener, ItemListener
	{
		int _index;
		VisualProxy _proxy;
		/**
		 * Prefix that this step's proxy events must start with; null for the fixed event and time
		 * steps.
		 */
		String _param;
		NameLabel _name;
		JLabel _description1;
		JLabel _description2;
		boolean _enabled;
		JPanel panel2;
		Color _unselectedBackground;
		boolean  _completed;
		boolean _selectedButtonState;
		
		public boolean eventOccurred(Object source, Object params, int type)
		{
			String str = (String) params;
			// A step with a _param reacts only to payloads starting with it, so several steps can
			// share one proxy.
			if(source != this && _param == null || str.startsWith(_param))
			{
				for(int i = 0; i < _controlPanel.getComponentCount(); i++)
				{
					try
					{
						// Enables every step whose Dependent property is a prefix of the payload;
						// steps without that property give a NullPointerException that is ignored.
						if(params!=null && str.startsWith((String)((StepButton) _controlPanel.getComponent(i)).getClientProperty("Dependent"))){
							((StepButton) _controlPanel.getComponent(i)).setEnabled(true);
						}
					} catch(NullPointerException np){
						
					}
					
				}
				// After a _param, one separator character is skipped. For example, _param "Filter"
				// and payload "Filter:Daily\nAt 3" give description lines "Daily" and "At 3".
				StringTokenizer tokens = (_param == null) ? new StringTokenizer(str, "\n") : new StringTokenizer(str.substring(_param.length() + 1), "\n");
				// Type 10 marks the step complete and shows its summary; any other type shows the
				// "NotCompleted" label.
				if(type == 10){
					_description1.setText(tokens.nextToken());
					_completed=true;
					_name.repaint();
				}else{
					_description1.setText(_labels.getString("NotCompleted"));
					_completed=false;
					_name.repaint();
				}
				if(tokens.hasMoreTokens())
				{
					_description2.setText((type == 10) ? tokens.nextToken() : "");
				}
				else
					_description2.setText("");
				
				// The property is removed (set to null) on incompletion so broadcastEvent sees the
				// step as incomplete.
				putClientProperty("Complete", (type == 10) ? new Boolean(true) : null);
				broadcastEvent();
				return true;
			}
			else
				return true;
		}
		
		public Dimension getMinimumSize()
		{
			Dimension min = super.getMinimumSize();
			min.width = (min.width < 200) ? 200 : min.width;
			return min;
		}
		
		public void itemStateChanged(ItemEvent e)
		{
			switch(e.getStateChange())
			{
			case ItemEvent.SELECTED:
				
				setBackground(new Color(224,224,224));
				panel2.setBackground(new Color(224,224,224));
				repaint();
				_name.setEnable(true);
				_name.repaint();
				// Selecting a step records its index, refreshes its proxy (with _param when
				// present) and shows that proxy in the shared step panel.
				_step = _index;
				_stepPanel.removeAll();
				if(_param != null)
					_proxy.refresh(_param);
				else
					_proxy.refresh();
				
				_stepPanel.add((JComponent) _proxy);
				((JComponent) _proxy).requestDefaultFocus();
				_stepPanel.revalidate();
				_stepPanel.repaint();
				_selectedButtonState=true;
				broadcastEvent();
				break;
				
			// Deselection only restores the look; the step panel is replaced by the next selected
			// step.
			case ItemEvent.DESELECTED:
				_selectedButtonState=false;
				setBackground(_unselectedBackground);
				repaint();
				panel2.setBackground(_unselectedBackground);
				_name.setEnable(false);
				_name.repaint();
				break;
			}
		}
		
		public void setEnabled(boolean e)
		{
			_enabled = e;
			super.setEnabled(e);
			// Child components follow the enabled state, and the name label redraws with the
			// matching circle style.
			for(int i = 0; i < this.getComponentCount(); i++)
			{
				getComponent(i).setEnabled(e);
			}
			_name.setEnable(e);
			_name.repaint();
			_name.revalidate();
		}
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			int avg =(int)(this.getBounds().getWidth());
			g.setColor(new Color(148, 186, 222));
			g.fillRect(0,avg/2-1, avg, 2);
		}
		/**
		 * Called for replaced service steps so their proxy no longer notifies them.
		 */
		protected void shutDown()
		{
			_proxy.unregisterForEvent(10, this);
			_proxy.unregisterForEvent(9, this);
		}
		protected StepButton(int index, String name, VisualProxy proxy)
		{
			this(index, name, proxy, null);
		}
		
		protected StepButton(int index, String label, VisualProxy proxy, String event)
		{
			_description1=new JLabel("("+_labels.getString("NotCompleted")+")");
			_description2=new JLabel("");
			_index = index;
			_proxy = proxy;
			_param = event;
			setLayout(new GridLayout(2, 1));
			// The default background is captured before any selection changes it, so deselection
			// can restore it.
			_unselectedBackground=getBackground();
			setBackground(super.getBackground());
			setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setFocusPainted(false);
			_name = new NameLabel();
			_name.setString(label);
			_name.setIndex(_index);
			_name.repaint();
			_name.revalidate();
			add(_name);
			panel2=new JPanel(new GridLayout(2,1));
			panel2.add(_description1);
			panel2.add(_description2);
					
			add(panel2);
			
			addItemListener(this);
			// Listener registration happens at creation, so each step must be matched by a
			// shutDown call when discarded.
			_proxy.registerForEvent(10, this);
			_proxy.registerForEvent(9, this);
		}
		/**
		 * Paints the step number in a circle (filled when enabled, outlined when not), the
		 * localized step name, and a check mark.
		 */
		class NameLabel extends JLabel{
			String _text;
			int _ind;
			boolean _enable;
			public void paintComponent(Graphics g){
				Graphics2D g2=(Graphics2D)g;
				super.paintComponent(g2);
				Ellipse2D.Double circle;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if(_enable){
					g2.setPaint(Color.black);
					circle=new Ellipse2D.Double(8,17,23,23);
					g2.fill(circle);
					circle=new Ellipse2D.Double(10,19,19,19);
					g2.setPaint(new Color(166,186,252));
					g2.fill(circle);
				}else{
					g2.setPaint(Color.white);
					circle=new Ellipse2D.Double(8,17,23,23);
					g2.draw(circle);
				}
				
				if(_enable){
					g2.setPaint(Color.black);
				}else{
					g2.setPaint(Color.white);
				}
				g2.setFont(new java.awt.Font("",Font.BOLD,14));
				g2.drawString(new Integer(_ind).toString(),15,34);
				g2.drawString(_labels.getString(_text),40,35);
					
				// The check mark is drawn green when complete, otherwise in the current background
				// colour so it does not show.
				if(_completed){
					g2.setColor(Color.green);
				}else{
					if(_selectedButtonState){
						g2.setColor(new Color(224,224,224));
					}else{
						g2.setColor(_unselectedBackground);
					}
				}
					
				g2.drawLine(185,30,195,35);
				g2.drawLine(195,35,205,20);
				
			}
			void setString(String s){
				_text=s;
			}
			String  getString(){
				return _text;
			}
			void setIndex(int i){
				// Stored one higher so steps display as 1-based (index 0 shows "1").
				_ind=i+1;
			}
			int getIndex(){
				return _ind;
			}
			void setEnable(boolean b){
				_enable=b;
			}
			NameLabel(){
				
				setBorder(new Border()
				{
					public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
					{
						g.setColor(new Color(148, 186, 222));
						g.fillRect(x, height - 3, width, 2);
					}
					
					public Insets getBorderInsets(Component c)
					{
						return new Insets(0, 0, 0, 0);
					}
					
					public boolean isBorderOpaque()
					{
						return true;
					}
				});	
			}
		}
	}
}
