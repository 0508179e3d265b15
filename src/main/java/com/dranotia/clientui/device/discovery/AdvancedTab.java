/*
 * A Swing panel for editing device discovery settings. Users choose IP unicast queries and SLP
 * multicast, choose whether to also search for generic SNMP devices, and set three numeric
 * spinners for wait times and retries. Settings arrive in two map layouts: a profile-style layout
 * through setData(MapElem) and a protocolSettings/deviceTypes layout through setData(MapElem,
 * boolean). They leave through the matching getData overloads. Both setData methods queue their
 * widget updates on the Swing event thread. User edits go through actionPerformed, which keeps
 * dependent widgets enabled and reports to eventOccurred with code 10 or 9. The _bSlpSupport flag
 * decides in setData, setEnabled and onDefaults whether the SLP controls can be enabled or ticked.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Registered as action listener on its own checkboxes and spinners, so each registered widget's
 * action events reach actionPerformed below.
 */
public class AdvancedTab extends MVPanel implements ActionListener {

	/** <code>_ipPanel</code> displays all allowed protocols*/	
	JPanel _ipPanel;

	/** <code>_cbIPUnicast</code> if IP Unicast protocols are enabled*/
	MVPCheckBox _cbIPUnicast;
	/**
	 * Ticked when SLP multicast discovery is chosen; the setData overloads only tick it while
	 * _bSlpSupport is true.
	 */
	MVPCheckBox _cbSLPMulticast;

	/**
	 * Set by setSupportedProtocols when its list contains SLP_MULTICAST, and overwritten by the
	 * slpSupport entry in setData(MapElem); the other setData overload, setEnabled and onDefaults
	 * only read it.
	 */
	boolean _bSlpSupport;

	/** <code>_cbOtherVendors</code>if we are also searching for other vendors*/
	MVPCheckBox _cbOtherVendors;

	/** <code>_paramsPanel</code> displays the parameters for discovery*/
	JPanel _paramsPanel;

	/** <code>_lMaxWait</code> label for the maximum wait spinner*/
	MVPLabel _lMaxWait;
	
	/** <code>_spMaxWait</code> maximum wait for preliminary response before timeout*/
	MVPNumberSpinner _spMaxWait;

	/** <code>_lMaxSLPWait</code> label for the maximum SLP wait spinner*/
	MVPLabel _lMaxSLPWait;

	/** <code>_spMaxSLPWait</code> maximum wait for preliminary SLP response before timeout*/
	MVPNumberSpinner _spMaxSLPWait;

	/** <code>_lNumRetries</code> label for the retries spinner*/
	MVPLabel _lNumRetries;

	/** <code>_spNumRetries</code> number of times that device discovery is retried*/
	MVPNumberSpinner _spNumRetries;

	/**<code>_defaultsButton</code> resets panel to default values */
	MVPButton _defaultsButton;

	/** <code>ListElem _supportedProtocols</code> the list of supported protocols for Discovery */
	ListElem _supportedProtocols;
	
	/**
	 * <code>actionPerformed(ActionEvent)</code> called when any event is fired
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// IP UNICAST checkbox
		_cbOtherVendors.setEnabled(_cbIPUnicast.isSelected());

		// Enable the spinner and its label if the SLP multicast box is clicked.
		_spMaxSLPWait.setEnabled(_cbSLPMulticast.isSelected());
		_lMaxSLPWait.setEnabled(_cbSLPMulticast.isSelected());

		// Code 2 goes out on every event; the second event carries 10 when all three spinners hold
		// text and 9 otherwise, judged by areSpinnersComplete rather than by which boxes are
		// ticked.
		eventOccurred(this, new String(), 2);

		if(areSpinnersComplete())
			eventOccurred(this,new String(),10);
		else
			eventOccurred(this,new String(),9);

	}
	
	/**
	 * <code>setData</code> /c is used to update the panel with new data;
	 * the data is in the form of a MapElem
	 */
	public void setData(MapElem mNewData)
	{
		// Only the profile/data and slpSupport lookups run inside this try; if either is missing
		// the whole update is skipped. Nothing inside run is covered by it, because run executes
		// later on the event thread.
		try
		{
			// Expected layout: profile, then data, then IP holding "methods" and "adapter types"
			// lists of strings, plus top-level slpSupport, commRetries, commTimeout and
			// multicastTimeout entries.
			MapElem mData = (MapElem)((Element)mNewData).getChild("profile").getChild("data");			

			// Stored in the field before scheduling, so run, setEnabled and later calls all read
			// the same value.
			_bSlpSupport = ((Element)mNewData).getChild("slpSupport").booleanValue();

			// decouple from your UI thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
					{
						// The constructor leaves the defaults button and every checkbox disabled;
						// loading data is what first enables them.
						_defaultsButton.setEnabled(true);
						
						// enable/disable the checkboxes
						_cbIPUnicast.setEnabled(true);
						// The SLP box is only enabled here, never disabled, so its enabled state
						// from an earlier call stays when slpSupport is false.
						if (_bSlpSupport) {
							_cbSLPMulticast.setEnabled(true);
						}
						
						try
						{							
							Enumeration eMethods;
							StringElem sMethod;
							
							// set selected items in ui
							_cbSLPMulticast.setSelected(false);
							// Both boxes are cleared first so each ends up ticked only when its
							// method name appears in the list; unknown names are ignored.
							_cbIPUnicast.setSelected(false);
							// If IP or methods is missing, getChild throws and the catch leaves
							// both boxes cleared, while the rest of run still executes.
							eMethods = ((ListElem)((Element)mData).getChild("IP").getChild("methods")).getChildren();
							while (eMethods.hasMoreElements())
							{
								// put method through to the UI
								sMethod = (StringElem)eMethods.nextElement();
								String sVal = sMethod.stringValue();
								if (sVal.equals("IP Unicast")) {
									_cbIPUnicast.setSelected(true);
								} else if (sVal.equals("SLP Multicast")) {
									// Example: methods [IP Unicast, SLP Multicast] with slpSupport
									// false ticks only the unicast box.
									if (_bSlpSupport)
										_cbSLPMulticast.setSelected(true);
								}  
							} // okay, we've set the selected items
						} catch (NoSuchElementException nsee) {}

						// Uses isComplete here: 10 if at least one method box is ticked, 9 if
						// neither is.
						eventOccurred(AdvancedTab.this, new String(), isComplete() ? 10 : 9);


						// add action listeners
						_cbIPUnicast.addActionListener(AdvancedTab.this);
						_cbSLPMulticast.addActionListener(AdvancedTab.this);
						// The constructor never wires _cbOtherVendors, so until data has been
						// loaded its clicks do not reach actionPerformed.
						_cbOtherVendors.addActionListener(AdvancedTab.this);

                        // Same rule as in actionPerformed: the other-vendors option is usable only
                        // while IP unicast is ticked.
                        _cbOtherVendors.setEnabled(_cbIPUnicast.isSelected());

						try
						{							
							Enumeration eMethods;
							StringElem sMethod;
							
							// The box is cleared first, so it ends up ticked only when the
							// "adapter types" list has a "Generic SNMP" entry.
							_cbOtherVendors.setSelected(false);
							// This layout spells the entry "Generic SNMP", while the deviceTypes
							// list read by the other overload uses "GENERIC SNMP".
							eMethods = ((ListElem)((Element)mData).getChild("IP").getChild("adapter types")).getChildren();
							while (eMethods.hasMoreElements())
							{
								// put method through to the UI
								sMethod = (StringElem)eMethods.nextElement();
								String sVal = sMethod.stringValue();
								if (sVal.equals("Generic SNMP")) {
									_cbOtherVendors.setSelected(true);
								}
							} // okay, we've set the selected items
						} catch (NoSuchElementException nsee) {}
					
						
		                        // update the Retries spinner
		                        String sRetries =
		                                ((Element)mNewData).getChild("commRetries").stringValue();
		
		                        // new Integer(String) parses decimal text, e.g. "2" gives 2;
		                        // non-numeric text throws NumberFormatException out of run.
		                        int iRetries = (new Integer(sRetries)).intValue();
		
		                        _spNumRetries.setValue(iRetries);
								_lNumRetries.setEnabled(true);
								_spNumRetries.setEnabled(true);
								_spNumRetries.addActionListener(AdvancedTab.this);
		
		                        // update the MaxWait spinner
		                        String sMaxWait =
		                                ((Element)mNewData).getChild("commTimeout").stringValue();
		
		                        int iMaxWait = (new Integer(sMaxWait)).intValue();
						
								_spMaxWait.setValue(iMaxWait);
								_lMaxWait.setEnabled(true);
								_spMaxWait.setEnabled(true);
								_spMaxWait.addActionListener(AdvancedTab.this);

		                        // update the MaxSLPWait spinner
		                        String sMaxSLPWait =
		                                ((Element)mNewData).getChild("multicastTimeout").stringValue();

		                        int iMaxSLPWait = (new Integer(sMaxSLPWait)).intValue();
						
								_spMaxSLPWait.setValue(iMaxSLPWait);
								// The SLP wait label and spinner follow SLP support here, not
								// whether the SLP box is ticked as they do in actionPerformed.
								_lMaxSLPWait.setEnabled(_bSlpSupport);
								_spMaxSLPWait.setEnabled(_bSlpSupport);
								_spMaxSLPWait.addActionListener(AdvancedTab.this);

						// force a recalculation of layout
						AdvancedTab.this.revalidate();
						AdvancedTab.this.repaint();

					}
			});
		} catch (NoSuchElementException nsee) {
			// this means do nothing
		}
	}

	/**
	 * Applies the protocolSettings/deviceTypes layout that getData(MapElem) writes. All lookups
	 * happen later inside run, so missing entries are handled by the inner catches; the outer
	 * catch only guards the scheduling call.
	 */
	public void setData(MapElem mNewData, boolean bLoading)
	{
		try
		{
				SwingUtilities.invokeLater(new Runnable()
				{
                    public void run()
					{

						// remove action listeners
						_cbIPUnicast.removeActionListener(AdvancedTab.this);
						_cbOtherVendors.removeActionListener(AdvancedTab.this);
						_cbSLPMulticast.removeActionListener(AdvancedTab.this);
						_spMaxSLPWait.removeActionListener(AdvancedTab.this);
						_spMaxWait.removeActionListener(AdvancedTab.this);
						_spNumRetries.removeActionListener(AdvancedTab.this);

						// Until the listeners are re-added below, action events from these widgets
						// do not reach actionPerformed; completeness is reported explicitly
						// instead.
						_defaultsButton.setEnabled(true);
					
						// enable/disable the checkboxes
						_cbIPUnicast.setEnabled(true);
						// Both enables and disables the SLP box from the current _bSlpSupport, so
						// setSupportedProtocols needs to have run before this is scheduled.
						_cbSLPMulticast.setEnabled(_bSlpSupport);

						try
						{
							// A missing protocolSettings entry throws here and skips both protocol
							// branches, leaving boxes and spinners as they were.
							MapElem mAllProtocols = (MapElem)((Element)mNewData).getChild("protocolSettings");

							// With IP_UNICAST present, its retries and timeout fill the retry and
							// wait spinners. When it is absent, only the box is cleared, and those
							// spinners keep their previous values and enabled state.
							if (mAllProtocols.hasChild("IP_UNICAST"))
							{
								_cbIPUnicast.setSelected(true);
								MapElem mProtocol = (MapElem)((Element)mAllProtocols).getChild("IP_UNICAST");
								// set the NumRetries spinner
								String sRetries = mProtocol.getChild("retries").stringValue();
								int iRetries = (new Integer(sRetries)).intValue();
								_spNumRetries.setValue(iRetries);
								_lNumRetries.setEnabled(true);
								_spNumRetries.setEnabled(true);
								
								// set the MaxWait spinner
								String sTimeout = mProtocol.getChild("timeout").stringValue();
								int iTimeout = (new Integer(sTimeout)).intValue();
								
								_spMaxWait.setValue(iTimeout);
								_lMaxWait.setEnabled(true);
								_spMaxWait.setEnabled(true);	
							}
							else
							{
								_cbIPUnicast.setSelected(false);
							}
							
							// Both conditions are needed: e.g. SLP_MULTICAST present but
							// _bSlpSupport false still lands in the else branch, which clears the
							// box and disables the SLP wait label and spinner.
							if (mAllProtocols.hasChild("SLP_MULTICAST") && _bSlpSupport) {
							    _cbSLPMulticast.setSelected(true);
							    
							    MapElem mProtocol = (MapElem)((Element)mAllProtocols).getChild("SLP_MULTICAST");
								// set the MaxSLPWait spinner
								String sTimeout = mProtocol.getChild("timeout").stringValue();
								int iTimeout = (new Integer(sTimeout)).intValue();
							    _spMaxSLPWait.setValue(iTimeout);
							    _lMaxSLPWait.setEnabled(_bSlpSupport);
                                _spMaxSLPWait.setEnabled(_bSlpSupport);
							} else {
								_cbSLPMulticast.setSelected(false);
								_lMaxSLPWait.setEnabled(false);
                                _spMaxSLPWait.setEnabled(false);
							}
							
							
						} catch (NoSuchElementException nsee) {}	

						// At least one ticked method gives 10, otherwise 9, as in
						// setData(MapElem).
						eventOccurred(AdvancedTab.this, new String(), ((isComplete()) ? 10 : 9));



						_cbOtherVendors.setEnabled(_cbIPUnicast.isSelected());
						
						try
						{
							_cbOtherVendors.setSelected(false);
							// Only the exact string "GENERIC SNMP" ticks the box; a missing
							// deviceTypes list leaves it cleared.
							ListElem lDevices= (ListElem)((Element)mNewData).getChild("deviceTypes");
							Enumeration eDevice = lDevices.getChildren();
							while (eDevice.hasMoreElements())
							{
								if (((StringElem)eDevice.nextElement()).stringValue().equals("GENERIC SNMP"))
								    _cbOtherVendors.setSelected(true);
							}  
						} catch (NoSuchElementException nsee) {}

					// Re-attaches the same six listeners removed at the start of run.
					_cbIPUnicast.addActionListener(AdvancedTab.this);
					_cbOtherVendors.addActionListener(AdvancedTab.this);
					_cbSLPMulticast.addActionListener(AdvancedTab.this);
					_spMaxSLPWait.addActionListener(AdvancedTab.this);
					_spMaxWait.addActionListener(AdvancedTab.this);
					_spNumRetries.addActionListener(AdvancedTab.this);


					// force a recalculation of layout
					AdvancedTab.this.revalidate();
					AdvancedTab.this.repaint();
						
					// Every load ends with this event tagged "FinishSettingData" and code 10, even
					// when 9 was sent above because no method was ticked.
					eventOccurred(AdvancedTab.this, new String("FinishSettingData"), 10);
					} // end run
					});
		} catch (NoSuchElementException nsee) {
            System.out.println("Exception in new setData(), exception=" + nsee.toString());
		}
	}		
				


	/**
	 * Writes the protocolSettings / deviceTypes layout into the caller's map and returns that same
	 * map. A protocol appears only when its box is ticked, so the spinner values of an unticked
	 * protocol are dropped. DRANOTIA is always listed first.
	 */
	public MapElem getData(MapElem mNewData)
	{
		// A new map on every call, so a protocol that is unticked now has no settings in the
		// result.
		MapElem mPispSettings = new MapElem();

		MapElem mProtocolSetting;
		if (_cbIPUnicast.isSelected())
		{
			mProtocolSetting = new MapElem();
			// Spinner values go in as IntegerElem, while getData() stores them as decimal strings;
			// setData(MapElem, boolean) reads them back with stringValue and parses them.
			mProtocolSetting.add("retries", new IntegerElem(new Integer(_spNumRetries.getIntValue())));
			mProtocolSetting.add("timeout", new IntegerElem(new Integer(_spMaxWait.getIntValue())));

			mPispSettings.add(
				new String("IP_UNICAST"),
				mProtocolSetting);
		}
		
		if (_cbSLPMulticast.isSelected())
		{
			mProtocolSetting = new MapElem();
			mProtocolSetting.add("timeout", new IntegerElem(new Integer(_spMaxSLPWait.getIntValue())));
			
			mPispSettings.add(
				new String("SLP_MULTICAST"),
				mProtocolSetting);
		}		

		
		mNewData.addChild("protocolSettings", mPispSettings);

		
		ListElem lDeviceTypes = new ListElem();
		lDeviceTypes.add(new StringElem("DRANOTIA"));
		
		// Example: unicast and other vendors ticked, SLP not, gives protocolSettings {IP_UNICAST:
		// {retries, timeout}} and deviceTypes [DRANOTIA, GENERIC SNMP].
		if (_cbOtherVendors.isSelected())
			lDeviceTypes.add(new StringElem("GENERIC SNMP"));

		mNewData.addChild("deviceTypes", lDeviceTypes);
		
		return mNewData;
	}


	/**
	 * Builds a new map of string-valued entries (methods, adapter types, commRetries, commTimeout,
	 * multicastTimeout), all at the top level. The three spinner values are written whether or not
	 * their protocol is ticked.
	 */
	public MapElem getData()
	{	
		MapElem mData = new MapElem();
		
		// --- methods ---
		ListElem leMethods = new ListElem();
			
		if (_cbIPUnicast.isSelected())
			leMethods.add(new StringElem("IP Unicast"));
		if (_cbSLPMulticast.isSelected())
			leMethods.add(new StringElem("SLP Multicast"));
		
		// An empty methods list is left out, so with neither box ticked the map has no methods
		// entry at all.
		if(leMethods.getNumChildren() != 0) {
			mData.addChild("methods", leMethods);
		}

		// --- adapter types ---
		ListElem leAdapters = new ListElem();
		// "Dranotia" is always the first adapter type; "Generic SNMP" is appended only when the
		// other-vendors box is ticked.
		leAdapters.add(new StringElem("Dranotia"));
		
		if (_cbOtherVendors.isSelected())
            leAdapters.add(new StringElem("Generic SNMP"));

		mData.addChild("adapter types", leAdapters);

	
		// --- retries ---
		mData.addChild("commRetries",
					   new StringElem(String.valueOf(_spNumRetries.getIntValue())));

		// --- timeout ---
		mData.addChild("commTimeout",
					   new StringElem(String.valueOf(_spMaxWait.getIntValue())));

		// --- multicastTimeout ---
		mData.addChild("multicastTimeout",
					   new StringElem(String.valueOf(_spMaxSLPWait.getIntValue())));

		
		return mData;
	}


	/**
	 * Enables or disables the panel and its controls together, keeping the same dependencies:
	 * other vendors needs IP unicast ticked, the SLP box needs support, and the SLP wait label and
	 * spinner need both support and a ticked SLP box.
	 */
	public void setEnabled(boolean bEnable)
	{
		super.setEnabled(bEnable);

		// The widget fields are null until the constructor has built them, so a call arriving
		// earlier ends in this catch after super.setEnabled has already run.
		try {
			_cbIPUnicast.setEnabled(bEnable);
			_cbOtherVendors.setEnabled(bEnable && _cbIPUnicast.isSelected());
			_cbSLPMulticast.setEnabled(bEnable && _bSlpSupport);
	
			_spNumRetries.setEnabled(bEnable); 
			_defaultsButton.setEnabled(bEnable);
	
			_spMaxWait.setEnabled(bEnable); 
			_lMaxWait.setEnabled(bEnable);
	
			_spMaxWait.setEnabled(bEnable);
			_lMaxSLPWait.setEnabled(bEnable && _bSlpSupport && _cbSLPMulticast.isSelected());
			_spMaxSLPWait.setEnabled(bEnable && _bSlpSupport && _cbSLPMulticast.isSelected());
			_lNumRetries.setEnabled(bEnable);
		} catch (NullPointerException npe) {
			System.out.println("Caught NullPointerException from SetEnabled:" + npe.getMessage());
		}
	}

	// returns true if _cbIPUnicast or _cbSLPMulticast are selected
	public boolean isComplete()
	{	return _cbIPUnicast.isSelected() || _cbSLPMulticast.isSelected();
	}
	

	/**
	 * Defaults: IP unicast and other vendors ticked and enabled, SLP ticked only when supported,
	 * retries 0, wait 5, SLP wait 10.
	 */
	protected void onDefaults()
	{
		// apply the defaults on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
					_cbIPUnicast.setSelected(true);
                    _cbOtherVendors.setSelected(true);
                    _cbOtherVendors.setEnabled(true);
                    _cbSLPMulticast.setSelected(_bSlpSupport);
                    _lMaxSLPWait.setEnabled(_bSlpSupport && _cbSLPMulticast.isSelected());
                    // Its box was just set to _bSlpSupport, so this has the same result as the
                    // label line above.
                    _spMaxSLPWait.setEnabled(_cbSLPMulticast.isSelected());
                    
                    _spNumRetries.setValue(0);
                    _spMaxWait.setValue(5);
                    _spMaxSLPWait.setValue(10);

					// Unicast is always ticked here, so isComplete holds and 10 is sent without
					// checking.
					eventOccurred(AdvancedTab.this, new String(), 2);
					eventOccurred(AdvancedTab.this, new String(), 10);
			}
		});
	}

	/**
	 * Only ever sets _bSlpSupport to true; a list without SLP_MULTICAST leaves the previous value.
	 * Each element is cast to StringElem.
	 */
	public void setSupportedProtocols(ListElem supportedProtocols)
	{
		_supportedProtocols = supportedProtocols;
		
		ElementIterator eMethods = ((Element)_supportedProtocols).iterator();
		while (eMethods.hasNext()) {
			StringElem sMethod = (StringElem)eMethods.next();
			if (sMethod.stringValue().equals("SLP_MULTICAST"))
				_bSlpSupport = true;
		}  
	}
	
	/**
	 * True only when all three spinners hold some text, including the SLP wait spinner while it is
	 * disabled; the text is not checked to be a number.
	 */
	private boolean areSpinnersComplete(){
		if(_spNumRetries.getText().length() > 0 && _spMaxWait.getText().length() > 0 && _spMaxSLPWait.getText().length() > 0 ){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the two bordered sections and the defaults button with every checkbox, parameter
	 * spinner, spinner label and the button disabled; setData or setEnabled makes them usable.
	 */
	public AdvancedTab(OutputConduit oc) {
		super(oc);
	
			setLayout (new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(  10,  10,  10,  10));
			setBackground(Color.white);
	
		{ // --- build us a new set of containers and dtls --- 
	
			// c places the three top-level parts in column 0, one row each, stretched horizontally
			// with 10 pixels of space below.
			GridBagConstraints c = new GridBagConstraints();
			
			
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = new Insets( 0, 0, 10, 0);
			
			c.gridx=0;
			c.gridy=0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 0.0; 

			// bold font shared by the section headings
			Font f;
	
				// --- Create and add the IPDiscoverySettings Panel ---
				{
					GridBagConstraints c2 = new GridBagConstraints();
					
					_ipPanel = new JPanel();
					_ipPanel.setLayout(new GridBagLayout());
					_ipPanel.setBackground(Color.white);
					_ipPanel.setBorder(BorderFactory.createCompoundBorder(
				            BorderFactory.createLineBorder(Color.darkGray),
				            BorderFactory.createEmptyBorder(  5,  5,  5,  5)));
	
					c2.anchor = GridBagConstraints.NORTHWEST ;
					
					c2.gridx=0;
					c2.gridy=0;
					c2.fill = GridBagConstraints.HORIZONTAL;
					c2.weightx = 1.0;
					c2.weighty = 1.0;
					c2.gridwidth = 2;
					
					MVPLabel label = new MVPLabel("IPDiscoverySettings");
	                // f is assigned here and reused for the parameter headings, so this block has
	                // to come before the parameters block.
	                f = label.getFont();
	                f = new Font(f.getName(), Font.BOLD, f.getSize());
	                label.setFont(f);
					_ipPanel.add(label,c2);
	
					_cbIPUnicast = new MVPCheckBox("QueryEachAddress", false);
					_cbIPUnicast.setBackground(Color.white);
					_cbIPUnicast.setEnabled(false);
					c2.gridy++;
					c2.gridwidth = 1;
					// Left inset 15 indents the top-level options; the other-vendors row below
					// uses 35 so it sits under IP unicast, the option it depends on.
					c2.insets = new Insets(0,15,0,0);
	
					MVPHelpButton helpIPUnicast  = new MVPHelpButton(_cbIPUnicast, "DiscoverQuery");
					helpIPUnicast.setBackground(Color.white);
					
					JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					panel.setBackground(Color.white);
					panel.add(_cbIPUnicast);
					panel.add(helpIPUnicast);
					_ipPanel.add(panel,c2);
	
					_cbOtherVendors = new MVPCheckBox("SNMPCommunitySearch", false);
					_cbOtherVendors.setBackground(Color.white);
					_cbOtherVendors.setEnabled(false);
					// In the constructor, only the unicast and SLP boxes get this listener; the
					// other-vendors box gets one when setData runs.
					_cbIPUnicast.addActionListener(this);
					c2.gridy++;
					c2.insets = new Insets(0,35,0,0);
					
					MVPHelpButton helpOtherVendors = new MVPHelpButton(_cbOtherVendors, "DiscoverVendor");
					helpOtherVendors.setBackground(Color.white);
					
					panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					panel.setBackground(Color.white);
					panel.add(_cbOtherVendors);
					panel.add(helpOtherVendors);
					_ipPanel.add(panel,c2);
					
					_cbSLPMulticast = new MVPCheckBox("SLPMulticast", false);
					_cbSLPMulticast.setBackground(Color.white);
					_cbSLPMulticast.setEnabled(false);
					_cbSLPMulticast.addActionListener(this);
					c2.gridy++;
					c2.insets = new Insets(0,15,0,0);
					
					MVPHelpButton helpSLPMulticast = new MVPHelpButton(_cbSLPMulticast, "DiscoverMulticast");
					helpSLPMulticast.setBackground(Color.white);
					
					panel =  new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					panel.setBackground(Color.white);
					panel.add(_cbSLPMulticast);
					panel.add(helpSLPMulticast);
					_ipPanel.add(panel,c2);
					
					c2.gridy++;
	
					c.weighty = 0.0;
					add(_ipPanel, c);
				} //end add IPDiscovery Panel
	
				// --- Create and add the ParametersPanel ---
				{
					GridBagConstraints c3 = new GridBagConstraints();
					
					_paramsPanel = new JPanel();
					_paramsPanel.setLayout(new GridBagLayout());
					_paramsPanel.setBackground(Color.white);
					_paramsPanel.setBorder(BorderFactory.createCompoundBorder(
				            BorderFactory.createLineBorder(Color.darkGray),
				            BorderFactory.createEmptyBorder(  5,  5,  5,  5)));
	
					c3.anchor = GridBagConstraints.NORTHWEST ;
					
					c3.gridx=0;
					c3.gridy=0;
					c3.insets = new Insets(0,0,0,0);
					c3.weightx = 1.0;
					c3.weighty = 1.0;
					c3.gridwidth = 3;
					MVPLabel label = new MVPLabel("DiscoveryParameters1");
	                label.getFont();
					label.setFont(f);
					_paramsPanel.add(label,c3);
					c3.gridy++;
	
					label = new MVPLabel("DiscoveryParameters2");
	                label.getFont();
					label.setFont(f);
					_paramsPanel.add(label,c3);		
					
					c3.gridwidth=1;
	
					// ---- BEGIN PARAM ROW1 ----
					c3.gridy++;
					c3.insets = new Insets(5,15,0,0);
					c3.weightx = 0.0;
					_lMaxWait = new MVPLabel("MaximumWait", _spMaxWait);
					_lMaxWait.setEnabled(false);
					_paramsPanel.add(_lMaxWait, c3);				
	
					// spMaxWait text box
					_spMaxWait = new MVPNumberSpinner(2, 30);
					_spMaxWait.setBackground(Color.white);
					_spMaxWait.setEnabled(false);
					_spMaxWait.setLabel(_lMaxWait);
					_spMaxWait.addActionListener(this);
					
	                c3.gridx=1;
	                c3.weightx = 0.0;
					c3.anchor = GridBagConstraints.NORTHEAST;
			        _paramsPanel.add(_spMaxWait, c3);
	
					c3.anchor = GridBagConstraints.NORTHWEST;
					MVPHelpButton helpSPMaxWait  = new MVPHelpButton(_spMaxWait, "DiscoverWait");
					helpSPMaxWait.setBackground(Color.white);
					c3.gridx=2;
					c3.weightx = 1.0;
					_paramsPanel.add(helpSPMaxWait ,c3);
					// ---- END PARAM ROW1 ----
	
					// ---- BEGIN PARAM ROW2 ----
					c3.gridy++;
					c3.gridx=0;
					_lMaxSLPWait= new MVPLabel("MaximumSLPWait", _spMaxSLPWait);
					_lMaxSLPWait.setEnabled(false);
	                c3.weightx = 0.0;
					_paramsPanel.add(_lMaxSLPWait, c3);				
	
					_spMaxSLPWait = new MVPNumberSpinner(2,30);
					_spMaxSLPWait.setBackground(Color.white);
					_spMaxSLPWait.setEnabled(false);
					_spMaxSLPWait.setLabel(_lMaxSLPWait);
					// The SLP wait starts at 10, the same value onDefaults restores.
					_spMaxSLPWait.setValue(10);
					_spMaxSLPWait.addActionListener(this);
					
	                c3.gridx = 1;
	                c3.weightx = 0.0;
					c3.anchor = GridBagConstraints.NORTHEAST;
					_paramsPanel.add(_spMaxSLPWait, c3);
	
					c3.anchor = GridBagConstraints.NORTHWEST;
					MVPHelpButton helpMaxSLPWait = new MVPHelpButton(_spMaxSLPWait, "DiscoverSLPWait");
					helpMaxSLPWait.setBackground(Color.white);
					c3.gridx=2;
					c3.weightx = 1.0;
					_paramsPanel.add(helpMaxSLPWait ,c3);
					// ---- END PARAM ROW2 ----
	
					// ---- BEGIN PARAM ROW3 ----
					c3.gridy++;
					c3.gridx=0;
					_lNumRetries= new MVPLabel("NumRetries", _spNumRetries);
					_lNumRetries.setEnabled(false);
					c3.weightx = 0.0;
					_paramsPanel.add(_lNumRetries, c3);
	
					_spNumRetries = new MVPNumberSpinner(0, 3);
					// String.valueOf(30) is "30", so the retries field is sized to 2 columns.
					_spNumRetries.setColumns(String.valueOf(30).length());
					_spNumRetries.setBackground(Color.white);
					_spNumRetries.setEnabled(false);
					_spNumRetries.setLabel(_lNumRetries);
					_spNumRetries.addActionListener(this);
					
	                c3.gridx=1;
	                c3.weightx = 0.0;
					c3.anchor = GridBagConstraints.NORTHEAST;
					_paramsPanel.add(_spNumRetries, c3);
	
					c3.anchor = GridBagConstraints.NORTHWEST;
					MVPHelpButton helpSNumRetries = new MVPHelpButton(_spNumRetries, "DiscoverRetry");
					helpSNumRetries.setBackground(Color.white);
					c3.gridx=2;
					c3.weightx = 1.0;
					_paramsPanel.add(helpSNumRetries ,c3);
					// ---- END PARAM ROW3 ----
					
					c.gridy++;
					add(_paramsPanel, c);			
	
				} //end add Params Panel
			
			_defaultsButton = new MVPButton("Defaults");
			// onDefaults queues its own work on the event thread, so this handler only delegates
			// to it.
			_defaultsButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					onDefaults();
				}
			});
			_defaultsButton.setEnabled(false);
	        // The third row takes all leftover height through weighty 1.0, and with fill NONE and
	        // SOUTHEAST the button sits at its natural size in the bottom-right corner.
	        c.gridy++;
	        c.fill = GridBagConstraints.NONE;
	        c.anchor = GridBagConstraints.SOUTHEAST;
	        c.insets = new Insets( 0,0,0,0);
	        c.weighty = 1.0; 
			add(_defaultsButton, c);
	
	
		} //end build container
	}
}
