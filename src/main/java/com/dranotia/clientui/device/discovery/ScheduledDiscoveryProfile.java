/*
 * Presents a profile selector as a schedulable job whose run data pairs the "AddDevices" command
 * with the chosen profile. The constructor requests the selector proxy from the output conduit,
 * places it in a single row between a label and a help button, and subscribes to the proxy's
 * events. getRunData later reads the chosen profile ID back from that proxy. refresh, shutDown and
 * setEnabled pass straight through to the same proxy.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ScheduledDiscoveryProfile extends MVPanel implements ScheduledService, MVEventSource{

	JPanel _panel;
	VisualProxy _profileSelectionPanel;
	ListElem _initialData;
	String _profile;

	MVPLabel _discoveryProfile;
	MVPHelpButton _dProfileHelp;

	public boolean eventOccurred(final Object source, final Object param, final int idEvent){

		return super.eventOccurred(source, param, idEvent);
	}

	/**
	 * Returns a two-item list: "AddDevices", then a map holding type "profile" and the selected
	 * profileId. The cast requires the conduit to have returned a ProfileSelectionPanel; any other
	 * proxy type throws ClassCastException here.
	 */
	public Element getRunData(){

		MapElem mapElem = new MapElem();

		mapElem.addChild("type", new StringElem("profile")); 
		mapElem.addChild("profileId", new StringElem(((ProfileSelectionPanel)_profileSelectionPanel).getProfileID())); 

		ListElem listData = new ListElem();

		listData.add("AddDevices");
		listData.add(mapElem);

		return listData;
	}

	public void refresh()
	{
		_profileSelectionPanel.refresh();
	}

	public void refresh(Object params)
	{
	}

	public void shutDown()
	{		
		_profileSelectionPanel.shutDown();
	}
	
	//Overriden method from MVPanel
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		((JComponent)_profileSelectionPanel).setEnabled(flag);
	}

	//Reports the synchronization result to the listener through the conduit
	public void synchronize(SynchronizationListener listener) {
		// init stores the listener in the Runnable and returns that Runnable, so it can go
		// straight to post. The callback therefore runs when the conduit runs its posted work, not
		// during this call.
		_conduit.post(new Runnable() {
									private SynchronizationListener listener;
							   		Runnable init(SynchronizationListener listener)
							   		{
							   			this.listener = listener;
							   			return this;
							   		}
							   		public void run()
							   		{
							   			try
							   			{
							   				listener.synchronizationSucceeded(ScheduledDiscoveryProfile.this);	
							   			}
							   			catch(Exception localException)
							   			{
							   				// Reached only when synchronizationSucceeded throws;
							   				// an exception thrown from here escapes run.
							   				listener.synchronizationFailed(ScheduledDiscoveryProfile.this); 
							   			}
									}
								}.init(listener));
	}

	protected boolean broadcastEvent(final String source, final int id)
	{
		// Re-raises through eventOccurred, with this panel as the source and the already prefixed
		// action as param.
		return eventOccurred(ScheduledDiscoveryProfile.this, source, id);
	}

	public ScheduledDiscoveryProfile(final OutputConduit outputconduit)
	{
		// With null initial data the argument table stays empty, so the proxy gets neither
		// "InitialData" nor "header".
		this(outputconduit, null);
	}

	public ScheduledDiscoveryProfile(final OutputConduit oc, ListElem initialData)
	{
		super(oc);

		setLayout(new BorderLayout());

		_panel = new JPanel();
		_panel.setLayout(new GridBagLayout());
		_panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		// 18 and 2 are GridBagConstraints.NORTHWEST and HORIZONTAL. One constraints object serves
		// all three cells of row 1; only gridx, weightx and fill change between adds.
		gridbagconstraints.anchor = 18;
		gridbagconstraints.fill = 2;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.weightx = 0.0D;
		gridbagconstraints.weighty = 0.0D;
		gridbagconstraints.insets = new Insets(0, 0, 5, 5);

		Hashtable dProfileArgs = new Hashtable(1);
		if(initialData != null){
			_initialData = initialData;
			dProfileArgs.put("InitialData", initialData);
			dProfileArgs.put("header", "Profiles");
		}
		_profileSelectionPanel = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel", dProfileArgs);

		_panel.add(new MVPLabel("DiscoveryProfile", _discoveryProfile), gridbagconstraints);		

		gridbagconstraints.gridx = 1;
		_panel.add((JComponent)_profileSelectionPanel, gridbagconstraints);

		_dProfileHelp = new MVPHelpButton((JComponent)_profileSelectionPanel, "DiscoverVendor");
		_dProfileHelp.setBackground(_panel.getBackground());

		gridbagconstraints.gridx = 2;
		// The help column takes all spare width while the button keeps its own size, so the label
		// and selector stay packed at the left.
		gridbagconstraints.weightx = 1;
		gridbagconstraints.fill= GridBagConstraints.NONE;
		_panel.add(_dProfileHelp, gridbagconstraints);

		add(_panel, BorderLayout.NORTH);

		//Forwards events from the profile panel prefixed with "DiscoveryProfile:"
		MVEventListener listener = new MVEventListener(){
								   	public boolean eventOccurred(Object source, Object action, final int idEvent){
			   							return broadcastEvent("DiscoveryProfile:" + action, idEvent);
			   			   	   		}};

		// Ids 4 to 8, 11, 12 and 0 reach this panel unchanged. Only 9 and 10 pass through the
		// listener, so an action "X" on id 10 arrives as "DiscoveryProfile:X" with id 10.
		for (int i = 4; i <= 8; i++)
		{
			_profileSelectionPanel.registerForEvent(i, this);
		}
		_profileSelectionPanel.registerForEvent(10, listener);
		_profileSelectionPanel.registerForEvent(9, listener);
			
		_profileSelectionPanel.registerForEvent(11, this);
		_profileSelectionPanel.registerForEvent(12, this);
		_profileSelectionPanel.registerForEvent(0, this);

	}
}
