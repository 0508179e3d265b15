/*
 * Builds a tabbed panel for configuring device discovery and runs discovery when the settings are
 * applied. initialize reads the current profile, a persistent setting, communication parameters
 * and the discovery schedule from the conduit into _mOriginalData, then hands that data to the
 * Devices, Schedule and Advanced tabs. synchronize later gathers the tabs' data, compares it with
 * that baseline, writes the changes back and may start a full or incremental discovery task, so
 * initialize must run before it. Server events for that task arrive through event, which counts
 * new and removed devices and reports a summary when the task ends. eventOccurred tracks clean and
 * complete state from the tabs and passes it on to listeners.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.DateSelectionPanel;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DiscoveryPane extends MVPanel implements EventListener 
{
    //Instance Variables

	//Date Format
	static DateFormat   					df               = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
	//IconS
	static ImageIcon    					TAB_ICON[]       = new ImageIcon[4];
	//Tab Title Localization
    static String       					TAB_TITLE[]      = { _labels.getString("Welcome"), 
																			_labels.getString("Devices"), 
																			_labels.getString("Schedule"),
																			_labels.getString("Advanced") };
	/**
	 * Maps each category key read from the "DeviceNode" keys to its icon. It is filled once in the
	 * static block and read when a newly found device is logged; a category with no entry yields a
	 * null icon, so the label shows no image.
	 */
	static HashMap                  _deviceTypeIcons = new HashMap(5);
    /**
     * Baseline settings, as last read by initialize or last applied by synchronize. compareConfig
     * diffs the tabs' current data against it, and whether its "schedule" is empty decides if
     * synchronize creates a schedule or reschedules.
     */
    MapElem             					_mOriginalData;
    JTabbedPane         					_tabbedPane;
    /**
     * Stays null unless the pane runs in setup mode, which is why setEnabled checks it.
     */
    VisualProxy         					_welcomeTab      = null;
    VisualProxy         					_devicesTab;
    VisualProxy         					_scheduleTab;
    /**
     * Id of the existing discovery schedule found in initialize; replaced by the id returned when
     * the schedule is created or rescheduled.
     */
    String              					_scheduleId      = null;
    VisualProxy         					_advancedTab;
    /**
     * Created only in setup mode, so every use is guarded by _bSetup.
     */
    MVPCheckBox         					_cbDisable;
    /**
     * Task id of the discovery last started; event reacts only to a finished status whose task id
     * equals it, and clears it when that task ends.
     */
    String              					_activeDiscoveryId = null;
    /**
     * Incremented once per device event and reported, then reset to zero, when the active task
     * finishes.
     */
    int                 				  _discoveredCount = 0;
    int 	          					_removedCount    = 0;
    /**
     * When true, synchronize skips the comparison and the prompt and always runs a full discovery;
     * the posted apply step sets it back to false.
     */
    boolean             				  _bNoPrompt = false;
    /**
     * Reported by isSynchronizing. Set in synchronize's no-prompt branch and cleared when the
     * apply fails, ends without discovery, or the discovery finishes or is stopped.
     */
    boolean             				  _bSynchronizing = false;
    /**
     * 4 in setup mode and 3 otherwise; eventOccurred compares the selected index with it to detect
     * the last tab.
     */
    int                 				  _numTabs;
    /**
     * Flipped by codes 3 (clean) and 2 (dirty) in eventOccurred and re-announced after each
     * change.
     */
    boolean             				  _bClean          = true;
    /**
     * Recomputed by code 10 from the Advanced and Schedule tabs and forced false by code 9.
     */
    boolean             				  _bComplete       = true;
    boolean             				  _bSetup          = false;
    /**
     * A value from 0 to 9 chosen at construction and passed to post for the runnables that event
     * queues.
     */
    int                 				  _threadId;
    
    //Initialization
    static
	{
		// A failed image load stops the block at that point; icons and categories not yet loaded
		// stay null or absent, and the class still initializes because the exception is only
		// printed.
		try
		{
			//Load Tab Icons
			TAB_ICON[0] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/WC.gif"));
			TAB_ICON[1] = new ImageIcon(ImageLoader.getImage("/graphics/printers.gif"));
			TAB_ICON[2] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/JT.gif"));
			TAB_ICON[3] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/SL.gif"));
			
			//Load Device Type Icons
			Enumeration e = _core.getKeys("DeviceNode");
	        // Each key under "DeviceNode" is a category whose configured value is the image path
	        // for that category's icon.
	        while (e.hasMoreElements())
	        {
	            String category = (String)e.nextElement();
	            _deviceTypeIcons.put(
	                category,
	                new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + category)))
	            );
	        }
		}
		catch(IOException ioe)
		{
			System.err.println("Error loading DiscoveryPane icon" + ": " + ioe.getMessage());
		}
	}
	
	//Methods
		//Public Methods
    public void addNotify()
    {
        super.addNotify();
        // Once the panel joins a container in setup mode, focus moves to the checkbox; outside
        // setup mode _cbDisable is null, hence the guard. super.addNotify must come first.
        if (_bSetup)
            _cbDisable.requestFocus();
            
        return;
    }

    public String getTitle()
    {
		 String sMarkVisionSetup = _labels.getString("MarkVisionSetup");
        return sMarkVisionSetup;
    }

    public void refresh()
    {
        // Code 10 makes eventOccurred recompute completeness from the Advanced and Schedule tabs
        // and re-announce clean and complete state; the "Next" text is not read for that code.
        eventOccurred(this, new String("Next"), 10);
        return;
    }
    
	public void setPrompt(boolean b)
	{
    	// Stored inverted: setPrompt(false) makes the next synchronize skip the comparison and the
    	// prompt and run a full discovery. The posted apply step resets the flag, so it lasts for
    	// one synchronize.
    	_bNoPrompt = !b;
	    return;
	}
	
	public boolean hasIncludes()
	{
	    return ((DevicesTab)_devicesTab).hasIncludes();
	}
	
	public boolean isSynchronizing()
	{
	    return _bSynchronizing;
	}
	 
	public void initialize()
	{
	    try
	    {
	        //Executed the first time this panel is displayed.
	        MapElem profile = null;
	        
	        //Get the current Discovery Profile
	        boolean bDefaultProfile = false;
	        // An empty map or a RuleException from the Get call both lead to writing a default
	        // profile.
	        try
	        {
	            //The CallService rule should return a map containing the profile data
	            profile = (MapElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
	            if (profile.getNumChildren() == 0)
	                bDefaultProfile = true;
	        }
	        catch(RuleException re)
	        {
	            bDefaultProfile = true;
	        }
	        
	        //Set the profile if not configured or none received
	        if (bDefaultProfile)
	        {
	            //Create the profile map
	            profile = new MapElem();
	            // Default profile: under data.IP, three discovery methods, two adapter types and
	            // an empty include list. It is sent with Set right after, and the same map becomes
	            // the baseline profile.
	            MapElem md = new MapElem();
	            MapElem ip = new MapElem();
	            ListElem methods = new ListElem();
	            methods.add("IP Unicast");
	            methods.add("SLP Multicast");
	            methods.add("SLP Listen");
	            ListElem adapters = new ListElem();
	            adapters.add("Dranotia");
	            adapters.add("Generic SNMP");
	            ListElem includes = new ListElem();
	            ip.addChild("methods", methods);
	            ip.addChild("adapter types", adapters);
	            ip.addChild("include addresses", includes);
	            md.addChild("IP", ip);
	            profile.addChild("data", md);
	            
	            //Call the service rule
	            _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(profile)));
	        }
	        
			//Read the settings
			String pid = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
			// Stays true if the getData call throws a MethodException.
			boolean bAddQuickFound = true;
			try
			{
			    bAddQuickFound = _conduit.callMethod(pid, "getData", new ListElem().add("MarkVision").add("AddQuickFound")).booleanValue();
			}
			catch(MethodException me)
			{
			}
			// The three parameter values are stored in the baseline; synchronize later writes the
			// current values of the same keys back, copying the timeout to further transports.
			StringElem commRetries = (StringElem)_conduit.callRule("Parameter", new ListElem().add("get").add("device.discovery.IP.retries"));
			StringElem commTimeout = (StringElem)_conduit.callRule("Parameter", new ListElem().add("get").add("transport.NPANT.timeout"));
			StringElem multicastTimeout = (StringElem)_conduit.callRule("Parameter", new ListElem().add("get").add("device.discovery.SLP.multicast.timeout"));
			
			//Check for IPX Support
			boolean bIpxSupport = false;
			// Support is assumed only when the rule returns a non-empty string; a RuleException
			// counts as no support.
			try
			{
			    if (_conduit.callRule("IpxSupport").stringValue().length() > 0)
			        bIpxSupport = true;
			}
			catch(RuleException re)
			{
			}
			
			//Check for SLP Support
			boolean bSlpSupport = false;
			try
			{
			    // Same test as for IPX: a non-empty result means supported.
			    if (_conduit.callRule("SlpDeviceDiscoverySupport").stringValue().length() > 0)
			        bSlpSupport = true;
			}
			catch(RuleException re)
			{
			}
			
			//Get the current list of schedules for Discovery
			Element res = _conduit.callMethod("serviceManager", "ListSchedule", new ListElem());
			// Stays empty if no listed schedule names Discovery as its service; because of the
			// break, only the first matching schedule is used.
			MapElem schedule = new MapElem();
			ElementIterator iter = res.iterator();
			while (iter.hasNext()) //Loop through schedules
			{
			    MapElem m = (MapElem)iter.next();
			    if (m.getChild("service").stringValue().equals("Discovery")) //If the schedule is for Discovery
			    {
			        _scheduleId = m.getChild("scheduleId").stringValue();
			        schedule = (MapElem)m.getChild("schedule"); //Remember the schedule map element
			        break;
			    }
			}
			
			//Remember the original data
			_mOriginalData = new MapElem();
			// compareConfig and the apply step in synchronize compare against this map; an empty
			// schedule here later makes synchronize create a new schedule instead of rescheduling.
			_mOriginalData.addChild("schedule", schedule);
			_mOriginalData.addChild("profile", profile);
			_mOriginalData.addChild("addQuickFound", BooleanElem.valueOf(bAddQuickFound));
			_mOriginalData.addChild("ipxSupport", BooleanElem.valueOf(bIpxSupport));
			_mOriginalData.addChild("slpSupport", BooleanElem.valueOf(bSlpSupport));
			_mOriginalData.addChild("commRetries", commRetries);
			_mOriginalData.addChild("commTimeout", commTimeout);
			_mOriginalData.addChild("multicastTimeout", multicastTimeout);
			
            // With no existing schedule, the Schedule tab gets defaults instead of the baseline:
            // today's date formatted through a throwaway DateSelectionPanel, frequency "Daily.1",
            // 1:00 AM and no days. The baseline schedule stays empty, so the first apply creates
            // the schedule.
            if (schedule.getNumChildren() == 0)
            {
                //Set defaults
                Calendar calendar = Calendar.getInstance();
                JLabel tempLabel = new JLabel();
                DateSelectionPanel p = new DateSelectionPanel(tempLabel, false, df.format(calendar.getTime()));
                MapElem scheduleMap = new MapElem();
                scheduleMap.addChild("date", new StringElem(p.getSelectedDate()));
                scheduleMap.addChild("frequency", new StringElem("Daily.1"));
                scheduleMap.addChild("time", new StringElem("1:00 AM"));
                scheduleMap.addChild("days", new ListElem());
                MapElem appData = new MapElem();
                appData.addChild("schedule", scheduleMap);
                
                //Initialize the Schedule tab
                ((ScheduleTab)_scheduleTab).setData(appData);
            }
            else
            {
				//Initialize the Schedule tab
				((ScheduleTab)_scheduleTab).setData(_mOriginalData);
            }
			
			//Set the components
			((DevicesTab)_devicesTab).setData(_mOriginalData);
			((AdvancedTab)_advancedTab).setData(_mOriginalData);

			//Mark the settings clean and update the complete state
			eventOccurred(this, new String(), 3);
			// Code 3 marks the panel clean, then code 10 recomputes completeness from the freshly
			// loaded tabs.
			eventOccurred(this, new String("Next"), 10);
	    }
	    catch(OutputConduitException oe)
	    {
	        //Settings that could not be read are not offered for changing, so there is nothing to apply
	        setEnabled(false);
	    }
	}
	
	/**
	 * Applies the tabs' settings. With prompting, compareConfig decides whether a full,
	 * incremental or no discovery is needed, and the user may decline discovery or cancel
	 * everything. The writes and any discovery start happen later on a runnable posted to the
	 * conduit. The listener, which may be null, hears success once settings are written and any
	 * discovery is started, and failure on cancel or on a conduit error.
	 */
	public void synchronize(SynchronizationListener listener)
	{
	    //Disable the panel
		setEnabled(false);
	    
	    //Get the data
	    final MapElem mCurrentData = getData();
	    
	    //Check if they changed anything
	    boolean bCancel = false;
	    MapElem mResults;
	    String strDiscovery;
	    // No-prompt path: no comparison, a full discovery always runs, and _bSynchronizing is set
	    // before the post.
	    if (_bNoPrompt)
	    {
	        mResults = new MapElem();
	        strDiscovery = "full";
	        
	        //Set the synchronizing flag
			_bSynchronizing = true;
	        eventOccurred(this, new String(), 3);
	    }
	    else
	    {
		    mResults = compareConfig(mCurrentData);
		    strDiscovery = mResults.getChild("discovery").stringValue();
		    // Only a needed discovery asks the user. Yes keeps it, No applies the settings without
		    // discovering, and Cancel or closing the dialog applies nothing.
		    if (strDiscovery.equals("full") || strDiscovery.equals("incremental"))
		    {
				//Ask the user if they want to discover the printers
	            int iVal = JOptionPane.showConfirmDialog(
					this,
					_labels.getString("PerformIncrementalDiscovery"),
					_labels.getString("DiscoveryRequired"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE
				);
				if (iVal == JOptionPane.NO_OPTION)
				    strDiscovery = "none";
				else if (iVal == JOptionPane.CANCEL_OPTION || iVal == JOptionPane.CLOSED_OPTION)
				{
				    strDiscovery = "none";
				    bCancel = true;
				}
		    }
		}
		
		//Check if the user cancelled
		if (!bCancel)
		{
			//Finish discovery synchronization
			final MapElem fmData = mResults;
			final String fsDiscovery = strDiscovery;
			// Everything below runs in the posted runnable, so the panel stays disabled until that
			// runnable re-enables it, or until a started discovery finishes or is stopped.
			_conduit.post(new Runnable()
			{
				public void run()
				{
				    try
				    {
					    //Notify all
	                    eventOccurred(DiscoveryPane.this, _labels.getString("ApplyingDiscoveryChanges"), 7);
						
						//Apply the settings
						String pid = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
						// Settings are written in this order: the persistent add-quick-found flag,
						// the profile, the schedule update, then the communication parameters. A
						// conduit failure at any step skips the rest and goes to the catch below.
						boolean bAddQuickFound = ((BooleanElem)mCurrentData.getChild("addQuickFound")).booleanValue();
						_conduit.callMethod(pid, "putData", new ListElem().add("MarkVision").add("AddQuickFound").add(bAddQuickFound));
						MapElem profile = (MapElem)mCurrentData.getChild("profile");
						_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(profile)));
						new ScheduleUpdater(_conduit, DiscoveryPane.this).updateSchedule("Device");
						//Apply communication settings
						StringElem commRetries = (StringElem)mCurrentData.getChild("commRetries");
						_conduit.callRule("Parameter", new ListElem().add("set").add("device.discovery.IP.retries").add(commRetries));
						// Local retries are derived as retries plus one, so a retries value of 3
						// writes 4.
						_conduit.callRule("Parameter", new ListElem().add("set").add("device.discovery.IP.localRetries").add(new StringElem(String.valueOf(commRetries.intValue() + 1))));
						StringElem commTimeout = (StringElem)mCurrentData.getChild("commTimeout");
						// The single timeout value is copied to four transport parameters.
						_conduit.callRule("Parameter", new ListElem().add("set").add("transport.NPANT.timeout").add(commTimeout));
						_conduit.callRule("Parameter", new ListElem().add("set").add("transport.NPAV0.timeout").add(commTimeout));
						_conduit.callRule("Parameter", new ListElem().add("set").add("transport.SNMP.timeout").add(commTimeout));
						_conduit.callRule("Parameter", new ListElem().add("set").add("transport.UDP9300V2.timeout").add(commTimeout));
						StringElem multicastTimeout = (StringElem)mCurrentData.getChild("multicastTimeout");
						_conduit.callRule("Parameter", new ListElem().add("set").add("device.discovery.SLP.multicast.timeout").add(multicastTimeout));
						
						//Check if they modified the schedule
						try
						{
						    MapElem originalSchedule = (MapElem)_mOriginalData.getChild("schedule");
							// An empty original schedule means none existed, so a new Discovery
							// schedule is created and its returned numeric id kept as a string.
							if (originalSchedule.getNumChildren() == 0)
							{
							    //Create service
								MapElem data = new MapElem();
								data.addChild("type", new StringElem("full"));
							    MapElem newSchedule = (MapElem)mCurrentData.getChild("schedule");
								_scheduleId = Integer.toString(_conduit.callMethod("serviceManager", "ScheduleService", new ListElem().add("Discovery").add(newSchedule).add(data)).intValue());
							}
							else
							{
							    MapElem newSchedule = (MapElem)mCurrentData.getChild("schedule");
							    boolean bSame = false;
							    try
							    {
								    // The schedule counts as unchanged only when date, time,
								    // frequency and the days list all match, with days compared
								    // element by element in order; two lists holding the same days
								    // in different order count as changed. A missing child leaves
								    // bSame false, which forces a reschedule.
								    if (originalSchedule.getChild("date").isDataEqual(newSchedule.getChild("date"))
								        && originalSchedule.getChild("time").isDataEqual(newSchedule.getChild("time"))
								        && originalSchedule.getChild("frequency").isDataEqual(newSchedule.getChild("frequency")))
								    {
										ListElem l1 = (ListElem)originalSchedule.getChild("days");
										ListElem l2 = (ListElem)newSchedule.getChild("days");
										if (l1.getNumChildren() == l2.getNumChildren())
										{
											boolean bRecurse = true;
											for (int i = 0; bRecurse && i < l1.getNumChildren(); ++i)
											    if (!l1.getChild(i).isDataEqual(l2.getChild(i)))
											        bRecurse = false;
											bSame = bRecurse;
										}
								    }
								}
								catch(NoSuchElementException nsee)
								{
								}
								
								//Reschedule if the schedule changed
								if (!bSame)
								{
								    MapElem data = new MapElem();
									data.addChild("type", new StringElem("full"));
									_scheduleId = Integer.toString(_conduit.callMethod("serviceManager", "RescheduleService", new ListElem().add("Discovery").add(_scheduleId).add(newSchedule).add(data)).intValue());
								}
							}
						}
						catch(NoSuchElementException nsee)
						{
						}
					    
					    //Update the original data
					    _mOriginalData = mCurrentData;
						
						//Set the settings clean
						eventOccurred(this, new String(), 3);
						
						//Check for discovery
						if (fsDiscovery.equals("full") || fsDiscovery.equals("incremental"))
						{
							//Create the task data
						    MapElem data = null;
						    StringElem taskId = null;
							// Full discovery: a unique id is requested and stored as the active
							// id, and the pane observes task status and device added and removed
							// events before the run call below. The listener is told of success
							// when the task is started, not when it finishes.
							if (fsDiscovery.equals("full")) //Complete discover
							{
							    //Make a unqiue id to give the discovery
							    taskId = (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDFD")));
								_activeDiscoveryId = taskId.stringValue();
								
								//Register for events
								_conduit.addObserver("discoveryService", "taskStatus", DiscoveryPane.this);
								_conduit.addObserver("deviceFactory", "deviceRemoved", DiscoveryPane.this);
								_conduit.addObserver("deviceFactory", "newDevice", DiscoveryPane.this);
        
								//Notify all
								eventOccurred(DiscoveryPane.this, new String(), 11);
								eventOccurred(DiscoveryPane.this, _labels.getString("StartingDiscovery"), 7);
								
							    //Create the data to call the service
							    data = new MapElem();
							    data.addChild("type", new StringElem("full"));
							    data.addChild("taskId", taskId);
								
								//Notify of success
								if (listener != null)
									listener.synchronizationSucceeded(DiscoveryPane.this);
							}
							else if (fsDiscovery.equals("incremental"))
							{
							    //Recreate the data object
							    MapElem mData;
							    // Incremental discovery with changed addresses: the current
							    // profile data is cloned, every include and exclude list is
							    // removed from the IP and IPX sections, and only the changed
							    // addresses are added back as includes. Each removal has its own
							    // try, so a missing section or key does not stop the others.
							    if (fmData.hasChild("IpAddresses") || fmData.hasChild("IpxAddresses"))
							    {
								    mData = (MapElem)((MapElem)mCurrentData.getChild("profile").getChild("data")).clone();
								    try
								    {
								        ((MapElem)mData.getChild("IP")).removeChild("include addresses");
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
								    try
								    {
								        ((MapElem)mData.getChild("IP")).removeChild("exclude addresses");
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
								    try
								    {
								        ((MapElem)mData.getChild("IPX")).removeChild("include addresses");
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
								    try
								    {
								        ((MapElem)mData.getChild("IPX")).removeChild("exclude addresses");
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
								    try
								    {
								        ListElem ipAddresses = (ListElem)fmData.getChild("IpAddresses");
								        ((MapElem)mData.getChild("IP")).addChild("include addresses", ipAddresses);
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
								    try
								    {
								        // An IPX section is created when only IP data existed, so
								        // IPX addresses always have a place to go.
								        ListElem ipxAddresses = (ListElem)fmData.getChild("IpxAddresses");
								        MapElem md = null;
										try
										{
										    md = ((MapElem)mData.getChild("IPX"));
										}
										catch(NoSuchElementException nsee)
										{
										    md = new MapElem();
										    mData.addChild("IPX", md);
										}
								        md.addChild("include addresses", ipxAddresses);
								    }
								    catch(NoSuchElementException nsee)
								    {
								    }
							    }
							    else
							        mData = new MapElem();
							        
							    //Generate task id
							    StringElem sTaskId = (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
							    
							    //Set up task parameters
							    data = new MapElem();
							    data.addChild("taskId", sTaskId);
							    // A non-empty map runs a "specified" task over the chosen
							    // addresses. An empty one, which happens when compareConfig saw
							    // changes but queued no address (for example only an added exclude
							    // or a removed include), runs a "cleanup" task.
							    if (mData.getNumChildren() != 0)
							    {
							        data.addChild("type", new StringElem("specified"));
							        data.addChild("data", mData);
							    }
							    else
							        data.addChild("type", new StringElem("cleanup"));
	
	                            //Register for events
								_activeDiscoveryId = sTaskId.stringValue();
								_conduit.addObserver("discoveryService", "taskStatus", DiscoveryPane.this);
								_conduit.addObserver("deviceFactory", "deviceRemoved", DiscoveryPane.this);
								_conduit.addObserver("deviceFactory", "newDevice", DiscoveryPane.this);
	                        
	                            //Notify all
	                            eventOccurred(DiscoveryPane.this, new String(), 11);
	                            eventOccurred(DiscoveryPane.this, _labels.getString("StartingDiscovery"), 7);
	                            
	                            //Notify of success
	                            if (listener != null)
	                                listener.synchronizationSucceeded(DiscoveryPane.this);
						    }
	                        //Call the service rule
	                        _conduit.callRule("CallService", new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(data)));
						}
						else
						{
						    //No discovery needed
							setEnabled(true);
							// No discovery: the panel is re-enabled here, since no task status
							// event will arrive to do it.
							_bSynchronizing = false;

							//Check the settings
							eventOccurred(this, new String(), 3);
							
							//Notify all
                            eventOccurred(DiscoveryPane.this, _labels.getString("FinishedApplyingDiscoveryChanges"), 7);
							if (listener != null)
								listener.synchronizationSucceeded(DiscoveryPane.this);
						}
				    }
				    catch(OutputConduitException oe)
				    {
				        //Enable the panel
				        setEnabled(true);
				        // On a conduit failure the panel is re-enabled, and the message depends on
				        // whether a discovery was planned. If the failure comes before the
				        // baseline update, _mOriginalData keeps its old value even though earlier
				        // writes took effect.
				        _bSynchronizing = false;

				        //Notify
						if (listener != null)
							listener.synchronizationFailed(DiscoveryPane.this);
		
				        //Notify the user
				        eventOccurred(DiscoveryPane.this, new String(), 12);
				        if (fsDiscovery.equals("full") || fsDiscovery.equals("incremental"))
	                        eventOccurred(DiscoveryPane.this, _labels.getString("DiscoveryFailed"), 5);
	                    else
	                        eventOccurred(DiscoveryPane.this, _labels.getString("ErrorApplyingDiscoveryChanges"), 5);
				    }
					// Runs after both success and failure, so a no-prompt request lasts for one
					// synchronize.
					_bNoPrompt = false;
				}
			});
		}
		else
		{
            // Cancelled: nothing was written. Code 2 marks the panel dirty, so the changes remain
            // pending.
            setEnabled(true);
			if (listener != null)
				listener.synchronizationFailed(this);
		    eventOccurred(this, new String(), 2);
		}
	    return;
	}
	
	/**
	 * Receives server observer callbacks. For "taskStatus", data holds the status at index 0 and
	 * the task id at index 1; only a "complete" or "stopped" status for the active task ends the
	 * discovery. "deviceRemoved" increments a counter, and every other event is treated as a new
	 * device whose handle is data's string value. Counters change on the calling thread, while the
	 * summary, the reset and the log rows run on runnables posted with _threadId.
	 */
	public void event(String objectHandle, String event, Element data)
	{
	    //Check if we're discovering
	    if (event.equals("taskStatus"))
	    {
	        try
	        {
		        String status = data.getChild(0).stringValue();
		        if ((status.equals("complete") || status.equals("stopped")) && data.getChild(1).stringValue().equals(_activeDiscoveryId))
		        {
		            //We completed discovery
                    setEnabled(true);
                    final String sObjectHandle = objectHandle;
			        // Wrap-up marks the panel clean and reports the found and removed counts. It
			        // sends code 13 with "DiscoveryPane:discoveryComplete", then clears the active
			        // id and both counts and removes all three observers, the status one from the
			        // handle that sent the event.
			        _conduit.post(_threadId, new Runnable()
			        {
			            public void run()
			            {
							//Set the settings clean
							_bSynchronizing = false;
							eventOccurred(this, new String(), 3);
							
							//Remove the listeners
							RemoveObserverAdapter roa = new RemoveObserverAdapter();
							
                            //Notify all
                            eventOccurred(this, _labels.getString("DiscoveryFinished"), 7);
                            // The count is passed as a string argument, so a count of 5 fills
                            // placeholder {0} with "5".
                            eventOccurred(this, MessageFormat.format(_labels.getString("DiscoveredXNewDevices"), String.valueOf(_discoveredCount)), 8);
                            eventOccurred(this, MessageFormat.format(_labels.getString("RemovedXDevices"), String.valueOf(_removedCount)), 8);
                            eventOccurred(this, _labels.getString("FinishedApplyingDiscoveryChanges"), 7);
					        
					        //Notify the user
					        eventOccurred(this, new String(), 12);
					        eventOccurred(this, new String("DiscoveryPane:discoveryComplete"), 13);
					        
					        //Reset the number of discovered and removed printers
					        _activeDiscoveryId = null;
					        _discoveredCount = _removedCount = 0;
					        
					        _conduit.removeObserver(sObjectHandle, "taskStatus", DiscoveryPane.this, roa);
                            _conduit.removeObserver("deviceFactory", "deviceRemoved", DiscoveryPane.this, roa);
                            _conduit.removeObserver("deviceFactory", "newDevice", DiscoveryPane.this, roa);
                        }
			        });
		        }
	        }
	        catch(ObjectStoreException ose)
	        {
	        }
	    }
	    else if (event.equals("deviceRemoved"))
	    {
	        //Keep a count of removed printers
	        _removedCount++;
	    }
	    else //New device
	    {
	        //Keep a count of discovered printers
	        _discoveredCount++;
	        
	        //Create the device
	        final Element worker = data;
		    // Builds a log row for the new device on a posted runnable: a "Discovered" label, then
		    // a label with the device's name, its localized category and that category's icon. The
		    // row is sent with code 8.
		    _conduit.post(_threadId, new Runnable()
		    {
		        public void run()
		        {
		            try
		            {
			            //Create the panel
						JPanel panel = new JPanel()
						{
						    // toString joins the texts of the row's labels, so the row reads as
						    // the "Discovered" prefix followed by name and category; every child
						    // must be a JLabel for the cast.
						    public String toString()
						    {
						        String str = "";
						        for (int i = 0; i < getComponentCount(); str += ((JLabel)getComponent(i++)).getText()) ;
						        return str;
						    }
						};
						panel.setBackground(Color.white);
						panel.setLayout(new FlowLayout(FlowLayout.LEFT , 0, 0));
						
						//Create the components
						JLabel jTypeDiscovered = new JLabel(_labels.getString("Discovered") + ": ");
					    panel.add(jTypeDiscovered);
					    // The category is read from the data key formed by the device handle plus
					    // ".category" and also selects the icon.
					    String itemCategory = _conduit.getData(worker.stringValue() + ".category").stringValue();
						JLabel jItemDiscovered = new JLabel(_conduit.callMethod(worker.stringValue(), "getName").stringValue() +
																		" (" + _labels.getString(itemCategory) + ")",
																		(ImageIcon)_deviceTypeIcons.get(itemCategory),
																		SwingConstants.LEADING);
						panel.add(jItemDiscovered);
						
			            //Add the device to the event log
			            eventOccurred(DiscoveryPane.this, panel, 8);
		            }
		            catch(OutputConduitException oe)
		            {
		            }
		        }
		    });
	    }
	}
	
	/**
	 * Enables or disables the panel and each of its tabs. The checkbox and the welcome tab exist
	 * only in setup mode. If another tab field is still null, the NullPointerException is
	 * swallowed and the tabs after it are left unchanged.
	 */
	public void setEnabled(boolean b)
	{
		//Enable the components
		super.setEnabled(b);
		try
		{
            if (_bSetup)
    			_cbDisable.setEnabled(b);
    			
    		if (_welcomeTab != null)
    			((WelcomeTab)_welcomeTab).setEnabled(b);
			((DevicesTab)_devicesTab).setEnabled(b);
			((ScheduleTab)_scheduleTab).setEnabled(b);
			((AdvancedTab)_advancedTab).setEnabled(b);
		}
		catch(NullPointerException npe)
		{
		}
	}
	
	/**
	 * Stops the active discovery. Observers are removed and code 12 is sent at once, then the stop
	 * request goes out asynchronously with the active task id. Because the observers are gone,
	 * event's wrap-up does not run for this task, so only the success handler re-enables the panel
	 * and marks it clean; on failure an error is reported and the panel stays disabled.
	 */
	public void onStopDiscovery()
	{
	    //Remove from server events
		RemoveObserverAdapter roa = new RemoveObserverAdapter();
		_conduit.removeObserver("discoveryService", "taskStatus", this, roa);
		_conduit.removeObserver("deviceFactory", "deviceRemoved", this, roa);
		_conduit.removeObserver("deviceFactory", "newDevice", this, roa);
		eventOccurred(this, new String(), 12);
		
		//Stop the discovery
		_conduit.callMethod("discoveryService", "Control", new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId))), new MethodListener()
		{
		    public void methodFailed(MethodException me)
		    {
			    eventOccurred(DiscoveryPane.this, _labels.getString("ErrorCancellingDiscovery"), 5);
		    }
		    
		    public void methodSucceeded(String objectHandle, String method, ListElem arguments, Element result)
		    {
                //Enable the panel
			    setEnabled(true);
        
                //Set the settings clean
				_bSynchronizing = false;
				eventOccurred(this, new String(), 3);
                eventOccurred(DiscoveryPane.this, _labels.getString("FinishedCancellingDiscovery"), 7);
		    }
		});
	}
	
	/**
	 * Handles navigation and state codes and forwards every other code to the superclass,
	 * returning its result. Code 0 moves one tab forward when data equals "Next" and back
	 * otherwise. Codes 3 and 2 set the panel clean or dirty, code 10 recomputes completeness and
	 * code 9 clears it; after any of these four, both the clean/dirty code and the
	 * complete/incomplete code are re-sent to the superclass.
	 */
	public boolean eventOccurred(Object src, Object data, int event)
	{
	    boolean bHandled = false;
		if (event == 0)
		{
			//Change the current tab
			int iIndex = _tabbedPane.getSelectedIndex();
			if(data.equals("Next"))
				iIndex++;
			else
				iIndex--;
			_tabbedPane.setSelectedIndex(iIndex);
			bHandled = true;
		}
		else if (event == 3 || event == 2 || event == 10 || event == 9)
		{
			//Set dirty flag
			switch(event)
			{
			    case 3:
			        _bClean = true;
			        break;
			    case 2:
			        _bClean = false;
			        break;
			    case 10:
					//Update the complete flag
					boolean bComplete = true;
					// Complete only when both the Advanced and Schedule tabs exist and report
					// complete; the Devices tab is not consulted.
					if (_advancedTab == null)
					    bComplete = false;
					else if (!((AdvancedTab)_advancedTab).isComplete())
					    bComplete = false;
					if (_scheduleTab == null)
					    bComplete = false;
					else if (!((ScheduleTab)_scheduleTab).isComplete())
					    bComplete = false;
					_bComplete = bComplete;
			        break;
			    case 9:
			        _bComplete = false;
			        break;
			}
			
			//Notify listeners
			if (_bClean)
		 	    super.eventOccurred(this, new String(), 3);
	        else
	            super.eventOccurred(this, new String(), 2);
	        String sAction = new String();
			// The action string tells listeners which navigation applies. In setup mode it is
			// "Next" on the first tab, "Back" on the last and "BackNext" between; with four tabs
			// and index 3 selected it is "Back". Outside setup mode it stays empty.
			if (_bSetup)
			{
				if (_tabbedPane.getSelectedIndex() == 0)
					sAction = new String("Next");
				else if (_tabbedPane.getSelectedIndex() == (_numTabs - 1))
					sAction = new String("Back");
				else
					sAction = new String("BackNext");
			}
			if (_bComplete)
		        super.eventOccurred(this, sAction, 10);
		    else
		        super.eventOccurred(this, sAction, 9);
			bHandled = true;
		}
		
		//Handle if needed
		if (!bHandled)
			return super.eventOccurred(src, data, event);
		return true;
	}
	
		//Private Methods
	private MapElem getData()
	{
	    //Create the map
	    MapElem map = ((DevicesTab)_devicesTab).getData();
	    
	    //Merge data into map
		Element element = ((ScheduleTab)_scheduleTab).getData();
		// The current settings start from the Devices tab's map, which must hold profile.data. The
		// Schedule tab's schedule and the Advanced tab's methods, adapter types and three
		// communication values are laid over it. Any field a tab does not supply is skipped and
		// keeps whatever the Devices map held.
		try
		{
		    map.addChild("schedule", (MapElem)element.getChild("schedule"));
		}
		catch(NoSuchElementException nsee)
		{
		}
	    
	    //Merge data into map
		element = ((AdvancedTab)_advancedTab).getData();
		MapElem data = null;
		try
		{
			// If the profile data has no IP section, one is created so methods and adapter types
			// always have a place; the fallback itself still reads profile.data.
			data = (MapElem)map.getChild("profile").getChild("data").getChild("IP");
		}
		catch(NoSuchElementException nsee)
		{
		    data = new MapElem();
		    map.getChild("profile").getChild("data").addChild("IP", data);
		}
		try
		{
		    data.addChild("methods", (ListElem)element.getChild("methods"));
		}
		catch(NoSuchElementException nsee)
		{
		}
		try
		{
		    data.addChild("adapter types", (ListElem)element.getChild("adapter types"));
		}
		catch(NoSuchElementException nsee)
		{
		}
		try
		{
		    map.addChild("commRetries", (StringElem)element.getChild("commRetries"));
		}
		catch(NoSuchElementException nsee)
		{
		}
		try
		{
		    map.addChild("commTimeout", (StringElem)element.getChild("commTimeout"));
		}
		catch(NoSuchElementException nsee)
		{
		}
		try
		{
		    map.addChild("multicastTimeout", (StringElem)element.getChild("multicastTimeout"));
		}
		catch(NoSuchElementException nsee)
		{
		}
		return map;
	}
	
	/**
	 * Returns a map whose "discovery" is "none", "full" or "incremental"; an incremental result
	 * also carries "IpAddresses" and "IpxAddresses" lists when addresses apply. Full is chosen
	 * only when the "Generic SNMP" adapter type is in the current profile but not in the baseline.
	 * Otherwise the include and exclude entries of both profiles are flattened by buildMap and
	 * compared by key.
	 */
	private MapElem compareConfig(MapElem mCurrentData)
	{
	    //Create the results
	    MapElem results = new MapElem();
	    results.addChild("discovery", new StringElem("none"));
	    boolean bOriginalGenericSnmpRequired = false;
	    boolean bNewGenericSnmpRequired = false;

	    //Check whether Generic SNMP is requested
	    try
	    {
		    // If the current profile has no IP adapter list, neither flag is set. A missing
		    // baseline list only leaves the original flag false, so the type then counts as newly
		    // required.
		    ElementIterator iter = ((ListElem)((MapElem)mCurrentData.getChild("profile").getChild("data").getChild("IP")).getChild("adapter types")).iterator();
		    while (iter.hasNext())
			    if ((iter.next().stringValue()).equals("Generic SNMP"))
				    bNewGenericSnmpRequired = true;
		    try
			{
				iter = ((ListElem)((MapElem)_mOriginalData.getChild("profile").getChild("data").getChild("IP")).getChild("adapter types")).iterator();
				while (iter.hasNext())
					if ((iter.next().stringValue()).equals("Generic SNMP"))
						bOriginalGenericSnmpRequired = true;
			}
			catch(NoSuchElementException nse)
			{
			}
	    }
	    catch(NoSuchElementException nse)
	    {
	    }
	        
	    //Check if generic snmp is newly required
	    if (bNewGenericSnmpRequired && !bOriginalGenericSnmpRequired)
	    {
	        results.addChild("discovery", new StringElem("full"));
	    }
	    else
	    {
	        //Check for differences in settings
		    MapElem mapOriginalMap = buildMap(_mOriginalData);
		    MapElem mapCurrentMap = buildMap(mCurrentData);
			boolean bNeed = false;
			ListElem ipAddresses = new ListElem();
			ListElem ipxAddresses = new ListElem();
		    // Keys only in the baseline are removed entries, and of those only removed excludes
		    // are queued. Keys only in the current data are added entries, and of those only added
		    // includes are queued. Any difference makes the result incremental. Example: the
		    // baseline excludes host1 and the current data does not, so "IP exclude host1" is
		    // missing and that entry goes into IpAddresses.
		    Enumeration e = mapOriginalMap.getChildNames();
		    while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if (!mapCurrentMap.hasChild(name))
				{
				    bNeed = true;
					//Add the address to the incremental discovery list
				    if (name.startsWith("IP exclude"))
				    	ipAddresses.add(mapOriginalMap.getChild(name));
				    else if (name.startsWith("IPX exclude"))
				    	ipxAddresses.add(mapOriginalMap.getChild(name));
			    }
			}
		    e = mapCurrentMap.getChildNames();
		    while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if (!mapOriginalMap.hasChild(name))
				{
				    bNeed = true;
				    // The prefix test keeps IP and IPX apart: "IPX include" does not start with
				    // "IP include" because its third character is X, not a space.
				    if (name.startsWith("IP include"))
				    	ipAddresses.add(mapCurrentMap.getChild(name));
				    else if (name.startsWith("IPX include"))
				    	ipxAddresses.add(mapCurrentMap.getChild(name));
			    }
			}
			// When the only differing keys queue no address, for example an added exclude, the
			// result is incremental with no address lists, which synchronize turns into a cleanup
			// task.
			if (bNeed)
			{
                results.addChild("discovery", new StringElem("incremental"));
                
				//Add the address lists
				if (ipAddresses.getNumChildren() != 0)
					results.addChild("IpAddresses", ipAddresses);
				if (ipxAddresses.getNumChildren() != 0)
					results.addChild("IpxAddresses", ipxAddresses);
			}
	    }
	    return results;
	}
	
	private MapElem buildMap(MapElem mData)
	{
	    // Flattens the IP and IPX include and exclude lists into one map keyed by kind and
	    // address, plus the read and write community names for IP includes only, so comparing key
	    // sets reveals changes. Addresses are lowercased, so "HOST1" and "host1" match. Example:
	    // an IP include for host1 with communities "public" and "private" gets the key "IP include
	    // host1 public private"; changing either community changes the key, so the entry counts as
	    // both removed and added. Missing sections or lists are skipped.
	    MapElem map = new MapElem();
	    try
	    {
		    MapElem data = (MapElem)mData.getChild("profile").getChild("data").getChild("IP");
		    try
			{
	            //Add includes
			    ListElem include = (ListElem)data.getChild("include addresses");
			    ElementIterator iter = include.iterator();
			    while (iter.hasNext())
			    {
		            //Add them to the map
		            MapElem mapAddress = (MapElem)iter.next();
		            String strKey = mapAddress.getChild("address").stringValue().toLowerCase();
					map.addChild("IP include " + strKey + " " + mapAddress.getChild("readCommunityName").stringValue() + " " + mapAddress.getChild("writeCommunityName").stringValue(), mapAddress);
			    }
			}
			catch(NoSuchElementException nse2)
			{
			}
			try
			{
			    //Add excludes
			    ListElem exclude = (ListElem)data.getChild("exclude addresses");
			    ElementIterator iter = exclude.iterator();
			    while (iter.hasNext())
			    {
				    //Add them to the map
			    	MapElem mapAddress = (MapElem)iter.next();
				    String strKey = mapAddress.getChild("address").stringValue().toLowerCase();
				    map.addChild( "IP exclude " + strKey , mapAddress);
				}
			}
			catch(NoSuchElementException nse2)
			{
			}
	    }
	    catch(NoSuchElementException nse)
	    {
	    }
        // IPX entries are keyed by address only, so a change to any other field of an IPX entry is
        // not seen as a change.
        try
        {
		    MapElem data = (MapElem)mData.getChild("profile").getChild("data").getChild("IPX");
		    try
			{
	            //Add includes
			    ListElem include = (ListElem)data.getChild("include addresses");
			    ElementIterator iter = include.iterator();
			    while (iter.hasNext())
			    {
				    //Add them to the map
			    	MapElem mapAddress = (MapElem)iter.next();
				    String strKey = mapAddress.getChild("address").stringValue().toLowerCase();
				    map.addChild( "IPX include " + strKey , mapAddress);
				}
			}
			catch(NoSuchElementException nse2)
			{
			}
			try
			{
			    //Add excludes
			    ListElem exclude = (ListElem)data.getChild("exclude addresses");
			    ElementIterator iter = exclude.iterator();
			    while (iter.hasNext())
			    {
				    //Add them to the map
			    	MapElem mapAddress = (MapElem)iter.next();
				    String strKey = mapAddress.getChild("address").stringValue().toLowerCase();
				    map.addChild( "IPX exclude " + strKey , mapAddress);
				}
			}
			catch(NoSuchElementException nse2)
			{
			}
        }
        catch(NoSuchElementException nse)
        {
        }
	    return map;
	}
	
	//Constructors
    public DiscoveryPane(final OutputConduit conduit, Hashtable settings)
    {
        // Tabs are built in a fixed order. A settings "identity" of "Setup" selects setup mode,
        // which puts the welcome tab first and the checkbox at the bottom. Each tab comes from the
        // conduit, and this pane registers with it for the codes it handles.
        super(conduit);
        
        //Create a random thread id
        _threadId = (new Random(System.currentTimeMillis())).nextInt(10);
        
        //Set the layout
        setLayout(new BorderLayout());
        
        //Set borders to keep components off wall
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        //Check if we're running the setup wizard
        if (((String)settings.get("identity")).equals("Setup"))
        {
        	_bSetup = true;
        	// _numTabs must match the tabs added below, because eventOccurred uses it to detect
        	// the last tab.
        	_numTabs = 4;
        }
        else
        {
        	_bSetup = false;
        	_numTabs = 3;
        }
        
		//Create tabbed pane
		_tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		_tabbedPane.getAccessibleContext().setAccessibleName("DiscoveryTabbedPane");
		// Each tab switch re-sends the current completeness: code 10 recomputes it from the tabs,
		// code 9 keeps it false, and both re-announce the clean state and the action string for
		// the new tab.
		_tabbedPane.addChangeListener(new ChangeListener()
		{
		    public void stateChanged(ChangeEvent ce)
            {
				if(_bComplete)
			        eventOccurred(this, new String(""), 10);
			    else
			        eventOccurred(this, new String(""), 9);
			}
		});
        
        //Create welcome tab
        if (_numTabs == 4)
        {
			_welcomeTab = _conduit.requestVisualProxy("clientui.device.discovery.WelcomeTab");
			// Every tab sends codes 4 to 8, 2 and 3 to this pane. The Devices tab also sends 11,
			// 12 and 13, and the Schedule and Advanced tabs also send 9 and 10, which feed the
			// completeness check.
			for (int i = 4; i <= 8; ++i) //Register for the synchronization events
	            _welcomeTab.registerForEvent(i, this);
			_welcomeTab.registerForEvent(2, this);
			_welcomeTab.registerForEvent(3, this);
			_tabbedPane.addTab(TAB_TITLE[0], TAB_ICON[0], (JComponent)_welcomeTab);
        }
        
        //Create configuration tab
        _devicesTab = _conduit.requestVisualProxy("clientui.device.discovery.DevicesTab");
        for (int i = 4; i <= 8; ++i) //Register for the synchronization events
            _devicesTab.registerForEvent(i, this);
        _devicesTab.registerForEvent(2, this);
        _devicesTab.registerForEvent(3, this);
        _devicesTab.registerForEvent(13, this);
		_devicesTab.registerForEvent(11, this);
		_devicesTab.registerForEvent(12, this);
        _tabbedPane.addTab(TAB_TITLE[1], TAB_ICON[1], (JComponent)_devicesTab);

        //Create schedule tab
        _scheduleTab = _conduit.requestVisualProxy("clientui.device.discovery.ScheduleTab");
        for (int i = 4; i <= 8; ++i) //Register for the synchronization events
	        _scheduleTab.registerForEvent(i, this);
        _scheduleTab.registerForEvent(2, this);
        _scheduleTab.registerForEvent(3, this);
	    _scheduleTab.registerForEvent(10, this);
	    _scheduleTab.registerForEvent(9, this);
        _tabbedPane.addTab(TAB_TITLE[2], TAB_ICON[2], (JComponent)_scheduleTab);
        
        //Create advanced tab
        _advancedTab = _conduit.requestVisualProxy("clientui.device.discovery.AdvancedTab");
        for (int i = 4; i <= 8; ++i) //Register for the synchronization events
	        _advancedTab.registerForEvent(i, this);
        _advancedTab.registerForEvent(2, this);
        _advancedTab.registerForEvent(3, this);
	    _advancedTab.registerForEvent(10, this);
	    _advancedTab.registerForEvent(9, this);
        _tabbedPane.addTab(TAB_TITLE[3], TAB_ICON[3], (JComponent)_advancedTab);
        
        //Add tabbed pane to interface
        add(_tabbedPane, BorderLayout.CENTER);
        
        if (_bSetup)
        {
            //Add check box      
	        _cbDisable = new MVPCheckBox("DisableSetupDialog", false);
	        _cbDisable.setEnabled(true);
            // Toggling the checkbox stores its state in persistent data on a posted runnable; a
            // conduit failure is only printed.
            _cbDisable.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
	    	        _conduit.post(new Runnable()
	    	        {
            	        public void run()
            	        {
							try
							{
								String pid = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
								_conduit.callMethod(pid, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(_cbDisable.isSelected()));
							}
							catch(OutputConduitException oe)
							{
								oe.printStackTrace();
							}
						}
					});            
                }
            });
	        // Holds the checkbox flush left along the panel's bottom edge.
	        Container cbContainer = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	        cbContainer.add( _cbDisable );
	        add( cbContainer, BorderLayout.SOUTH );
		}
    }
}
