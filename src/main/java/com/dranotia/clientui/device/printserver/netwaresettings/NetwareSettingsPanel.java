/*
 * Builds and drives a settings page for the netwareSettings of one print server target or several
 * joined by ";". The constructor checks each target's authorization: one unauthorized device gets
 * a password prompt (onOk), several with any unauthorized get only a message, and otherwise
 * enableSettingPage builds the page at once. The page fetches the single target's netwareSettings
 * into _map and adds settings rows through getProxy; each row talks to a NetwareSettingsConduit,
 * so edits collect in _netwareMap and the ipx fields. Apply runs synchronize, which lets every row
 * write back and then sends the collected changes to each target. Undo rebuilds the page through
 * refresh, and Reset calls resetNetwareProtocol on each target, re-enabling controls when
 * _outstandingCalls falls to zero.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NetwareSettingsPanel extends MVPanel implements MethodListener, ItemListener, DataListener, DocumentListener, SetDataListener
{

/**
 * Set true whenever the settings page is built or a password is accepted in onOk.
 */
protected boolean flag = false;

/**
 * When true, enableSettingPage adds Undo and Apply buttons; onOk and refresh set it, so a page
 * built straight from the constructor for an authorized target has only the reset button.
 */
private boolean _statusFlag = false;

private Hashtable _params;

/**
 * Raw Target parameter: one device namespace or several separated by ";", and each multi-device
 * branch below tests for that separator.
 */
String _target;

/**
 * Device whose password initialize fetches and onOk stores as authorized; for "prt" targets it is
 * the name of the last MapElem in connectedDevices, otherwise the target itself.
 */
private String _adapterName = new String();

MVPComboBox _modeCombo;

MVPButton _advancedButton;

MVPButton _applyButton;

MVPButton _undoButton;

JPanel _proxyPanel;

JPanel _basicPanel;

JPanel _modeSpecificPanel;

JPanel _psPanel;

JPanel _advancedPSNetwarePanel;

JPanel _advancedNetwarePanel;

JPanel _modePanel;

JPanel _advanceButtonPanel;

JPanel _fspsPanel;

JPanel _basicPSPanel;

/**
 * True once the PSERVER rows in _basicPSPanel exist, so switching modes re-adds that panel instead
 * of creating new proxies; refresh clears it.
 */
boolean _fileserverProxy;

/**
 * Same as _fileserverProxy for the RPRINTER rows in _psPanel.
 */
boolean _printserverProxy;

/**
 * True once createAdvancedNetwarePanel has run; it also keeps the Advanced button disabled in
 * setEnabled.
 */
boolean _advancedFlag;

/**
 * True once createAdvancedPSNetwarePanel has run; whether that panel is on screen is tracked by
 * its "visible" client property.
 */
boolean _advancedPSFlag;

/**
 * With several targets, lets createModeSpecificPanel enable the Advanced button only on its first
 * call.
 */
boolean _advanceButtonEnabled;

/**
 * Set when a row wrote the ipx setting; synchronize sends _ipxValue only while this is true and
 * clears it afterwards.
 */
boolean _ipxChanged;

CompoundBorder _compBorder;

/**
 * Every proxy made by getProxy; setEnabled and synchronize walk it, and createBasicPanels replaces
 * it with a new vector.
 */
Vector _proxies;

/**
 * The single target's netwareSettings tree; it decides which optional rows exist, and multi-target
 * branches never read it.
 */
MapElem _map;

/**
 * Pending changes keyed by path below netwareSettings, filled by the conduit's setData and
 * itemStateChanged, and sent by synchronize.
 */
MapElem _netwareMap = new MapElem();

String _ipxValue;

MVPButton _resetButton;

boolean _dirty = false;

/**
 * Number of resetNetwareProtocol calls still unanswered; controls come back when it reaches zero.
 */
int _outstandingCalls;

/**
 * Target namespace to device name, used in reset progress messages and removed as each answer
 * arrives.
 */
HashMap _deviceNames = new HashMap(20);

/**
 * Devices authorized for this session, keyed by namespace; dataUpdate replaces it with the local
 * conduit's copy and onOk adds to it.
 */
Hashtable _localConduitDeviceList = new Hashtable();

/** Counted down when the local conduit has answered the authorized device list. */
CountDownLatch _localAnswer;

private LocalConduit _localConduit = LocalConduit.getInstance();

private JPasswordField _oldPassword = new JPasswordField(17);

/**
 * True unless _target holds more than one token; only then can a password be entered here.
 */
private boolean _setFlag;

/**
 * False when any target fails checkTargetAuthorizedState.
 */
private boolean _authorizedFlag;

private MVPButton _okButton;

/**
 * The device's current password from initialize, compared with the upper-cased input in onOk.
 */
private String _passwordString;

VisualProxy _devicePasswordPage;


public NetwareSettingsPanel(OutputConduit conduit, Hashtable params)
	{
	super(conduit);

	// params must hold a "Target" entry.
	_target = params.get("Target").toString();

	setLayout(new BorderLayout());

	int countTargets = 0;

	// _target may contain multiple devices separated by ";"
    _setFlag = true;
	_authorizedFlag = true;
	
	// Stops at the first unauthorized target, so later targets are not queried.
	StringTokenizer tok = new StringTokenizer(_target,";");
    
    while (tok.hasMoreTokens()) 
	    {
        String s = (String)tok.nextToken();
        if(!checkTargetAuthorizedState(s))
		    {
		    _authorizedFlag = false;
		    break;
		    }
	    }

	// Counts tokens only to tell one from many: "a" leaves _setFlag true, "a;b" sets it false on
	// the second token.
	tok = new StringTokenizer(_target,";");
        
        while (tok.hasMoreTokens()) 
	    {
	    tok.nextToken();
            countTargets++;
            if(countTargets > 1)
		    {
		    _setFlag = false;
		    break;
		    }
	    }

    
	// One unauthorized device: show a password prompt whose OK button leads to onOk.
	if(_setFlag && !_authorizedFlag)
			{
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			p.setBackground(Color.white);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 3;
			MVPLabel label1 = new MVPLabel("UnauthorizeddeviceSingle");
			p.add(label1,gbc);
			JPanel tempPanel = new JPanel(new FlowLayout(FlowLayout.LEFT ));
			tempPanel.setBackground(Color.white);
			MVPLabel label2 = new MVPLabel("DevicePassword");
			tempPanel.add(label2);
			// The document listener enables OK only while the field is non-empty.
			_oldPassword.getDocument().addDocumentListener(this);
			tempPanel.add(_oldPassword);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridy++;
			gbc.gridwidth = 1;
			p.add(tempPanel,gbc);
			add(p,BorderLayout.NORTH);
						
			// create the "ok" button
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,10,10));
			buttonPanel.setBackground(Color.white);
			_okButton = new MVPButton("Ok",MVPButton.DEFAULT_BUTTON);
			_okButton.setEnabled(false);
			_okButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					onOk();
					}
				});

			buttonPanel.add(_okButton);	
			
			add(buttonPanel,BorderLayout.CENTER);
			
			// Focus is requested after the new components are laid out on the event thread.
			SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
								revalidate();
								repaint();
								_oldPassword.requestFocus();
								}
							});
			
			}
								
	else if(!_setFlag && !_authorizedFlag)
		{
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			p.setBackground(Color.white);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			MVPLabel label1 = new MVPLabel("Oneormoreunauthorizeddevices");
			p.add(label1,gbc);
			add(p,BorderLayout.NORTH);
			
			SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
								revalidate();
								repaint();
								}
							});
		}
	
	else
		{
		// Every target authorized: build the settings page right away.
		flag = true;	
		enableSettingPage();
		}
		
	}


public void initialize()
	{
	// The password lookup runs only for a single target.
	if(_setFlag)
		{
		MapElem setting_mapelem = new MapElem();
		ListElem device_id_list_elem = new ListElem();
		ListElem typeData_list_elem = new ListElem();

		// prtSnmp targets get no password lookup.
		if(!_target.startsWith("deviceFactory.devices.prtSnmp"))
			{
			if(_target.startsWith("deviceFactory.devices.prt"))
				{
				try
						{
						// When connectedDevices holds several maps, the last one's name is kept.
						Element connnectedDevices = _conduit.getData(_target+".connectedDevices");
				
						ElementIterator i = connnectedDevices.iterator();
						while(i.hasNext())
							{
							Element e = i.next();
							if (e instanceof MapElem)
								{
								_adapterName = e.getChild("name").stringValue();
								}
							}
						}catch(Exception e){}

                    
				}
			else
				{
				_adapterName  = _target;
				}

			// Request arguments: a map naming the device list type, the adapter name and the
			// setting type, then the list of setting ids, here only "general.password".
			setting_mapelem.addChild("typeName",new StringElem("deviceIdList")); 
			typeData_list_elem.add(new StringElem(_adapterName));
			setting_mapelem.addChild("typeData",typeData_list_elem);
			setting_mapelem.addChild("settingType",new StringElem("PrintServer"));
			device_id_list_elem.add(new StringElem("general.password"));
                
	    		try{
	    			Element obj = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(setting_mapelem).add(device_id_list_elem));
	    			// The reply is expected as a map keyed by setting id whose entry holds a
	    			// "current" value.
	    			if (obj instanceof MapElem)
					{
	    			if (obj.hasChild("general.password"))
	    				{
	    				MapElem password = (MapElem)obj.getChild("general.password");
	    				if (password.hasChild("current"))
	    					{
	    					_passwordString=password.getChild("current").stringValue();	
	    				 	}
				    		}
					}
	    		}catch(Exception e){}
		    	
		 }
	 }
	}

// enable/disable every proxy along with the panel itself
public void setEnabled(boolean state)
{
        super.setEnabled(state);
        // _proxies is set only by createBasicPanels, so this needs the settings page to have been
        // built.
        Enumeration i = _proxies.elements();
        while(i.hasMoreElements())
        {
	        JComponent comp = (JComponent)i.nextElement();
	        comp.setEnabled(state);
        }
        
		// Advanced stays disabled once its panel is shown, since pressing it again would add
		// another copy.
		_advancedButton.setEnabled(state && !_advancedFlag);
        
 }

public boolean eventOccurred(Object evtOrigin, Object value, int type)
{

        // Only events the superclass accepts change the button state; type 2 marks the page dirty
        // and type 3 clean.
        if (super.eventOccurred(evtOrigin, value, type))
        {
	        switch (type)
	        {
	        case 2:
	                _dirty = true;
	
	                if (isIndicatorLightGreen(evtOrigin))
	                {
		                // enable the Apply button
		                if (_applyButton != null)
		                {
		                        _applyButton.setEnabled(true);
		                }
	                }
	                else
	                {
		                // enable the Apply button
		                if (_applyButton != null)
		                {
		                        _applyButton.setEnabled(true);
		                }
	                }
	
	                // enable the undo button
	                if (_undoButton != null)
	                {
	                        _undoButton.setEnabled(true);
	                }
	
	                break;
	
	        case 3:
	                _dirty = false;
	
	                // disable the Apply and Undo buttons; an Undo's rebuild may have made only the
	                // first of them yet, and makes both disabled
	                if (_applyButton != null
	                        && _undoButton != null)
	                {
	                        _applyButton.setEnabled(false);
	                        _undoButton.setEnabled(false);
	                }
	
	                break;
	
	        default:
	                break;
	        }
	
	        return true;
        }
	
        return false;

}

void enableSettingPage()
	{
		this.removeAll();

		// removeAll leaves a stale layout, so revalidate and repaint are queued for the event
		// thread.
		SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
								revalidate();
								repaint();
								}
							});
		flag = true;
		
		// One button panel holds all buttons; adding it to SOUTH again only places the same
		// component there again.
		Container buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		if(_statusFlag)
		       {
		           _undoButton = new MVPButton("Undo");
		           _undoButton.setEnabled(false);
		           _undoButton.addActionListener(new ActionListener()
		            {
		               public void actionPerformed(ActionEvent e)
		                   {
		                       onUndo();
		                   }
		            });
		           buttonPanel.add(_undoButton);
		           add(buttonPanel,BorderLayout.SOUTH);

		           _applyButton = new MVPButton("Apply");
		           _applyButton.setEnabled(false);
		           _applyButton.addActionListener(new ActionListener()
		            {
		               public void actionPerformed(ActionEvent e)
		            {
		                       onApply();
		                   }
		            });
		           buttonPanel.add(_applyButton);
		           add(buttonPanel,BorderLayout.SOUTH);
		                              
		       }

		_resetButton = new MVPButton("ResetNetwareProtocol");
        // Reset stays disabled until the scroll pane is added on the event thread below.
        _resetButton.setEnabled(false);
        _resetButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                        onReset();
                    }
                });
                buttonPanel.add(_resetButton);
                add(buttonPanel,BorderLayout.SOUTH);

         // With several targets a bold notice goes at the top of the page.
         if(_target.indexOf(";")!=-1)
		        {
		        JPanel progress = new JPanel();
		        progress.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		        MVPLabel label = new MVPLabel("MultipleDeviceBlurb");
		        Font tempFont = label.getFont();
		        label.setFont(new Font(tempFont.getName(),Font.BOLD,tempFont.getSize()));
		        progress.add(label);
		        add(progress,BorderLayout.NORTH);
		        }

                try
                {
                        // Create the main proxyPanel.  This has the various panels for
                        // users to enter data on.
                	_proxyPanel = new JPanel();
                	_proxyPanel.setLayout(new GridBagLayout());
                	_proxyPanel.setBackground(Color.white);
                    

                        // Print Mode
                        _modeCombo = new MVPComboBox(new SortedComboBoxModel());
                        _modeCombo.setRenderer(new LabelRenderer());
                        _modeCombo.addItemListener(this);

                        // The model holds label keys; LabelRenderer shows the translated text,
                        // while code elsewhere compares the selection with the raw keys "PSERVER"
                        // and "RPRINTER".
                        SortedListModel model = (SortedComboBoxModel)_modeCombo.getModel();
                        model.addItem("PSERVER");
                        model.addItem("RPRINTER");       

                        MVPLabel label = new MVPLabel("PrintMode");

                        _modePanel = new JPanel();
                        _modePanel.setLayout(new GridBagLayout());

                        // top panel, the Mode
                        GridBagConstraints gbc = new GridBagConstraints();
                        gbc.anchor = GridBagConstraints.NORTHWEST;
                        gbc.weightx = 0.0;
                        gbc.gridx = 0;
                        gbc.gridy = 0;
                        _modePanel.setBackground(Color.white);
                        _modePanel.add(label, gbc);
                        gbc.gridx = 1;
                        _modePanel.add(Box.createHorizontalStrut(20), gbc);
                        gbc.weightx = 1.0;
                        gbc.gridx = 2;
                        _modePanel.add(_modeCombo, gbc);
                        
                        // Shared border: 10-pixel outer margin, grey line, then 10,10,5,10 inner
                        // padding.
                        _compBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10,10,10,10),BorderFactory.createLineBorder(Color.gray)),BorderFactory.createEmptyBorder(10,10,5,10));

                        //top
                        _basicPanel = new JPanel();
                        _basicPanel.setLayout(new BoxLayout(_basicPanel,BoxLayout.Y_AXIS));
                        _basicPanel.setBorder(_compBorder);
                        _basicPanel.setBackground(Color.white);
                        
                        _modeSpecificPanel = new JPanel();
                        _modeSpecificPanel.setLayout(new BoxLayout(_modeSpecificPanel,BoxLayout.Y_AXIS));
                        _modeSpecificPanel.setBorder(_compBorder);
                        _modeSpecificPanel.setBackground(Color.white);
                        
                        _fspsPanel = new JPanel();
                        _fspsPanel.setLayout(new BoxLayout(_fspsPanel,BoxLayout.Y_AXIS));
                        _fspsPanel.setBackground(Color.white);
                        
                        _advancedButton = new MVPButton("Advanced");

                        _advanceButtonPanel = new JPanel();
                        _advanceButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                        _advanceButtonPanel.setBackground(Color.white);
                        _advanceButtonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
                        _advanceButtonPanel.add(_advancedButton);
                                                
                        // If we're working on multiple printservers and/or nps's
                        // we can't do advanced settings.
                        if(_target.indexOf(";")!=-1)
                        	{
                        	_advancedButton.setEnabled(false);
                        	}
                                               
                        _advancedButton.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                    {
                                    	// Disabling first means one click shows the advanced
                                    	// panels once.
                                    	_advancedButton.setEnabled(false);
                                    	showAdvancedData();
                                    }				
                            });	        
        

						// The scroll pane is added on the event thread; MyScrollPane lets later
						// size changes of _proxyPanel relayout the whole page.
						SwingUtilities.invokeLater(new Runnable()
											{
											public void run()
												{
												_resetButton.setEnabled(true);                			
												JScrollPane scroll = new MyScrollPane(_proxyPanel);
												scroll.getVerticalScrollBar().setUnitIncrement(15);
												add(scroll, BorderLayout.CENTER);
						                		revalidate();
						                		repaint();
						                		}
												});
                		

                // Only a single target's settings are fetched, synchronously; with several targets
                // h stays empty and createBasicPanels adds every row.
                Vector v = new Vector(2, 1);
                Hashtable h = new Hashtable();
                if (_target.indexOf(";") == -1)
                	{
					v.addElement(_target + ".configuration.netwareSettings");
                    h = _conduit.getData(v);
                	}

                if (_target.indexOf(";") == -1)
                {
                        // If the reply lacks the key, no rows are built and _proxyPanel stays
                        // empty.
                        if (h.containsKey(_target + ".configuration.netwareSettings"))
                        {
                                _map = (MapElem)h.get(_target + ".configuration.netwareSettings");
                                createBasicPanels();
                        }
                }
                else
                {
                	createBasicPanels();
                }
        }
        catch (GetDataException gde)
        {
        		
		// A failed fetch shows a placeholder label inside _proxyPanel instead of rows.
		SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
								// message to display if the data couldn't be fetched
				                GridBagConstraints gbc = new GridBagConstraints();
				        		gbc.anchor = GridBagConstraints.NORTHWEST;
				        		gbc.insets = new Insets(10,10,10,10);
				                gbc.gridx = 0;
				                gbc.weightx = 1.0;
				                gbc.gridy = 0;
				                gbc.weighty = 1.0;
				                _proxyPanel.add(new MVPLabel("Unknown"), gbc);
				                _proxyPanel.revalidate();
				                _proxyPanel.repaint();
								}
							});
         }
	}

public void onApply()
{
        synchronize();
}

public void onUndo()
{
        // Discards pending edits by rebuilding the page from fresh device data, then marks it
        // clean so Apply and Undo are disabled.
        refresh();
        eventOccurred(this, (new String()), 3);
}


class MyScrollPane extends JScrollPane
	{					
	MyScrollPane(Component c)
	{
	super(c);
	}

	/**
	 * Returning false lets revalidate of the scrolled contents travel up to this panel, so the
	 * page relayouts when rows are added.
	 */
	public boolean isValidateRoot()
		{
		return false;
		}
	}

public void setDataSucceeded(Vector uts)
	{
	// After the session list is stored, other local listeners are told an entry changed.
	_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}


public void setDataFailed(SetDataException e1)
	{
	}
	
void onOk()
{
	
    flag = true;
	_statusFlag = true;
	MapElem elem = new MapElem();

	try
		{
		// Only the input is upper-cased: typed "abc" matches a stored "ABC" but not a stored
		// "abc".
		if(_passwordString.equals((new String(_oldPassword.getPassword())).toUpperCase()))
			{
			// On success the adapter is added to the session list under its device name and the
			// whole list is written back to the local conduit.
			String deviceName = _conduit.getData(_adapterName + ".getName").stringValue();
			_localConduitDeviceList.put(_adapterName,deviceName);
			elem.add("AuthorizedDeviceList",_localConduitDeviceList);
			Hashtable conduitTable = new Hashtable(1);
			conduitTable.put("SessionBased.AuthorizedDeviceList",elem);
			_localConduit.setData(conduitTable,this);
			_oldPassword.setText("");
			_okButton.setEnabled(false);
			eventOccurred(this,(new String((String) VisualProxy._labels.getString("SuccessfullyEnteredPasswordForThisSession"))),7);
		    // _statusFlag was set above, so the rebuilt page gets Undo and Apply.
		    enableSettingPage();
			}

		else
			{
			eventOccurred(this,(new String((String) VisualProxy._labels.getString("InvalidPassword"))),5);
			}

		}

	catch(Exception e)
		{
		}
	
		
}	

boolean checkTargetAuthorizedState(Object token)
	{
	boolean authorizedState = false;
	String ePortDeviceName = new String();

	Element obj;
	String namespace = (String) token;

	Vector pmrNames = new Vector(1,1);
	pmrNames.addElement("SessionBased.AuthorizedDeviceList");
	
	// A new latch per call, and the session list is requested before the device query so both can
	// be answered while the device is asked.
	_localAnswer = new CountDownLatch(1);
	_localConduit.getData(pmrNames,this);	
	
	// An empty token counts as authorized.
	if (namespace == null || namespace.equals(""))
		{
		return true;
		}
	
	if(namespace != null )
	    {
	// strip the "deviceFactory.devices." prefix
      	String type = namespace.substring(22);
	// prtSnmp targets count as authorized without asking the device.
	if(type.startsWith("prtSnmp"))
	    {
	    return true;
	    }
	// For "prt" targets the query goes to the connected device: the name of the last map in
	// connectedDevices, or an empty name when none is found.
	if(type.startsWith("prt"))
        {
	    	try
	    	    {
    		    obj = _conduit.getData(namespace + ".connectedDevices");
    		    ElementIterator i = obj.iterator();
		    
    		    while(i.hasNext())
			{
			Element e = i.next();
			if (e instanceof MapElem)
			    {
				ePortDeviceName = e.getChild("name").stringValue();
			    }
			}
           }

	    catch(Exception e)
		{
		}
				
	    }
	else
	    {
	    ePortDeviceName = (String) token;
	    }

	try
	    {
	    BooleanElem authorizedStateElem= (BooleanElem)_conduit.getData(ePortDeviceName + ".getAdapterAuthorizedState");
	    boolean value = authorizedStateElem.booleanValue();
	    // Blocks until dataUpdate or dataRequestFailed counts the latch down, so
	    // _localConduitDeviceList is current for the check below.
	    _localAnswer.await();
	    boolean valueContainedInPMR = _localConduitDeviceList.containsKey(ePortDeviceName);

	    
	    // Authorized when the device says so or when it was authorized earlier this session; any
	    // exception leaves the result false.
	    if (value || valueContainedInPMR)
		{
		    authorizedState = true;
		}
	    }
	catch(Exception e)
	    {
	    }
		
	}
	return authorizedState;
	}	


public void insertUpdate(DocumentEvent e)
	{
	// Every edit of the password field ends in changedUpdate.
	changedUpdate(e);
	}

public void removeUpdate(DocumentEvent e)
	{
	changedUpdate(e);
	}

public void changedUpdate(DocumentEvent e)
	{
	SwingUtilities.invokeLater(new Runnable()
		{
		public void run()
			{
			// The button is updated on the event thread and is enabled only while the field has
			// text.
			_okButton.setEnabled(_oldPassword.getText().length() > 0);
			repaint();
			}
		});
	}

public void dataUpdate(Hashtable dataTable)
	{
			
	// Answers the request made in checkTargetAuthorizedState.
	Element e = (Element) dataTable.get("SessionBased.AuthorizedDeviceList");
			
	if (e.hasChild("AuthorizedDeviceList"))
		{
			_localConduitDeviceList = (Hashtable) e.getChild("AuthorizedDeviceList").objectValue();
		}
	// The latch is counted down even when the list is absent, so the waiting check never blocks on
	// a reply that arrived.
	_localAnswer.countDown();
	}

public void dataRequestFailed(GetDataException e)
	{
	// A failed request also releases the latch; the session list keeps its earlier contents.
	_localAnswer.countDown();
	}

public boolean isIndicatorLightGreen(Object evtOrigin)
	{
	boolean result = true;

	// Depends on AssignedFileServersPanel's layout: its first component is a panel whose third
	// child is the indicator; any other origin counts as green.
	if (evtOrigin instanceof AssignedFileServersPanel)
	{
		// If the green indicator is red, we need to return false, else return
		// true;
		JPanel labelPanel = (JPanel)((AssignedFileServersPanel)(evtOrigin)).getComponent(0);
		IndicatorLight p = (IndicatorLight)labelPanel.getComponent(2);
		if (p.getColor() == Color.red)
		{
			result = false;
		}
	}
	return result;
	}

public void itemStateChanged(ItemEvent e)
{
        // The mode panel is rebuilt first so the rows match the new selection before the page is
        // marked dirty.
        createModeSpecificPanel();
        eventOccurred(this, (new String()), 2);

        // The chosen mode key is recorded as a pending "printMode" change for synchronize; a combo
        // fires for both the deselected and the selected item, and the repeat only re-adds cached
        // panels and overwrites this value.
        addElement(_netwareMap, "printMode", new StringElem(_modeCombo.getSelectedItem().toString()));
}

public void methodFailed(MethodException me)
{
        // The count is updated on the calling thread and its zero test captured before the message
        // is queued for the event thread.
        _outstandingCalls--;
        final boolean enable = (_outstandingCalls == 0);
		
		SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
		                        // The target is looked up in _deviceNames, filled by onReset, and
		                        // removed once reported.
		                        eventOccurred(NetwareSettingsPanel.this, (new String(VisualProxy._labels.getString("ErrorResettingNetwareProtocol")) +
			                        ": " + _deviceNames.get(me.getObjName())), 5);
		                        _deviceNames.remove(me.getObjName());
		
		                        if (enable)
		                        {
			                        setEnabled(true);
		                        }
								}
							});
}

public void methodSucceeded(String targetObjName, String methodName, ListElem args, Element result)
{
        // Same counting as methodFailed, with a success message.
        _outstandingCalls--;
        final boolean enable = (_outstandingCalls == 0);
		
		SwingUtilities.invokeLater(new Runnable()
							{
							public void run()
								{
		                        eventOccurred(NetwareSettingsPanel.this, (new String(VisualProxy._labels.getString("FinishedResettingNetwareProtocol")) +
			                        ": " + _deviceNames.get(targetObjName)), 7);
		                        _deviceNames.remove(targetObjName);
		
		                        if (enable)
		                        {
			                        setEnabled(true);
		                        }
								}
							});
}

/**
 * Walks a dotted path, creating MapElems for missing inner nodes, and sets the last node to elem;
 * e.g. "pserverMode.bannerPages.serialPort1" makes pserverMode and bannerPages if absent, then
 * adds serialPort1; an empty path adds nothing.
 */
public void addElement(Element map, String path, Element elem) throws ObjectStoreException
{
        Element e = map;
        StringTokenizer st = new StringTokenizer(path, ".");
        String node;
        while (st.hasMoreElements())
        {
	        node = st.nextToken();
	        if (st.hasMoreElements())
	        {
		        if (e.hasChild(node))
		        {
			        e = e.getChild(node);
		        }
		        else
		        {
			        Element tmp = new MapElem();
			        e.addChild(tmp, node);
			        e = tmp;
		        }
	        }
	        else
	        {
		        e.addChild(node, elem);
		        break;
	        }
        }
}	

public VisualProxy getProxy(String settings)
{
        Hashtable h = new Hashtable(2);
        h.put("Target", _target);
        h.put("Settings", settings);

        // Each row gets its own NetwareSettingsConduit, so it reads from _map and its writes land
        // in _netwareMap instead of the device.
        VisualProxy retval = (new NetwareSettingsConduit(this, _conduit)).requestVisualProxy(
                "clientui.device.settings.SettingsRowPanel", h);

        // Registering for type 2 routes the row's edits to eventOccurred, which enables Apply and
        // Undo.
        retval.registerForEvent(2, this);
        _proxies.addElement(retval);

        return retval;
}

public void showAdvancedData()
{
	

        // Advanced stuff was turned off in the panel, turn it back on.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        // Rows 0 to 2 of _proxyPanel hold the basic, mode and Advanced-button panels; with several
        // targets the advanced panels start one row lower.
        if(_target.indexOf(";")!=-1)
		{
		gbc.gridy = 4;
		}
	else
		{
		gbc.gridy = 3;		
		}
        if (_modeCombo.getSelectedItem().equals("RPRINTER"))// if it is RPRINTER mode
        {
                // RPRINTER mode hides the PSERVER advanced rows and marks them not visible,
                // keeping the panel for later reuse.
                if (_advancedPSFlag == true) // if it is true, then remove the PS advanced list
                {
                        _proxyPanel.remove(_advancedPSNetwarePanel);
                        _advancedPSNetwarePanel.putClientProperty("visible", "false");
                }
                boolean match = !_advancedFlag;
                if (match) // if it is not true, then create advanced list
                {
                        createAdvancedNetwarePanel();
                        _proxyPanel.add(_advancedNetwarePanel, gbc);
                }
        }
        else
        {
                boolean match = !_advancedFlag;
                if (match) // if it is not true, then create advanced list
                {
                        createAdvancedNetwarePanel();
                        _proxyPanel.add(_advancedNetwarePanel, gbc);
                }
                
                // PSERVER mode shows both advanced panels, the PSERVER one a row below, re-adding
                // it only if it is not already on screen.
                if(_advancedPSFlag == true)    // if it is true, then check its visible client property
                {
                        if (_advancedPSNetwarePanel.getClientProperty("visible").equals("true") == false)
                        {
                                gbc.gridy++;
                                _proxyPanel.add(_advancedPSNetwarePanel, gbc);
                                _advancedPSNetwarePanel.putClientProperty("visible", "true");
                        }
                }
                else // if it is not true, the create the advanced list
                {
                        createAdvancedPSNetwarePanel();
                        gbc.gridy++;
                        _proxyPanel.add(_advancedPSNetwarePanel, gbc);
                        _advancedPSNetwarePanel.putClientProperty("visible", "true");
                }
        }
        
	SwingUtilities.invokeLater(new Runnable()
		{
		public void run()
			{
		        revalidate();
	                repaint();
			}
	});
}

public void refresh()
{
        // The scroll pane is the grandparent of _proxyPanel (through its viewport), so this drops
        // the whole settings area.
        remove(_proxyPanel.getParent().getParent());
        _fileserverProxy = false;
        _printserverProxy = false;
        _advancedFlag = false;
        _advancedPSFlag = false;
        _advanceButtonEnabled = false;
        // Clearing the flags and pending changes makes enableSettingPage create every panel and
        // proxy anew.
        _netwareMap = new MapElem();
        _ipxChanged = false;
        // the page is built again with Undo and Apply of its own, as after a device password
        _statusFlag = true;

        // Posted to the conduit thread because enableSettingPage fetches data with a blocking
        // call.
        _conduit.post(new Runnable()
            {
                public void run()
                    {
                        enableSettingPage();
                    }
                });
}

public void synchronize(final SynchronizationListener listener)
{
        // a settings row writes its changes into _netwareMap from a conduit thread of its own
        // (SettingsPanel posts its setData): they are sent once every proxy has written them
        final CountDownLatch written = new CountDownLatch(1);
        // This first monitor only releases the latch once the proxies' write-back reports success
        // or failure.
        final SynchronizationMonitor mon = new SynchronizationMonitor(this, new SynchronizationListener()
            {
                public void synchronizationSucceeded(VisualProxy proxy) { written.countDown(); }
                public void synchronizationFailed(VisualProxy proxy) { written.countDown(); }
            });

        _conduit.post(new Runnable()
            {
                public void run()
                    {
                        // let each proxy write back its own changes
                        for (int i = 0; i < _proxies.size(); i++)
                        {
                                // Each proxy counts one call before it starts, and finalCall marks
                                // that no more will be added.
                                mon.incrementCalls();
                                ((VisualProxy)_proxies.elementAt(i)).synchronize(mon);
                        }
                        mon.finalCall();
                        try
                        {
                                // Waits for the proxies' writes into _netwareMap before they are
                                // read below.
                                written.await();
                        }
                        catch (InterruptedException e)
                        {
                        }

                        SynchronizationMonitor monitor = new SynchronizationMonitor(NetwareSettingsPanel.this, listener,
                                VisualProxy._labels.getString("ApplyingNetwareChanges"),
                                VisualProxy._labels.getString("FinishedApplyingNetwareChanges"),
                                VisualProxy._labels.getString("ErrorApplyingNetwareChanges"));

                        // send the collected netware and ipx changes to every target
                        StringTokenizer st = new StringTokenizer(_target, ";");
                        while (st.hasMoreTokens())
                        {
                                String targetTmp = st.nextToken().toString();
                                Hashtable h = new Hashtable(2, 1.0f);
                                // An empty _netwareMap and an unchanged ipx value add no entry, so
                                // a target with no changes gets no write.
                                if (_netwareMap.getNumChildren() > 0)
                                {
                                        h.put(targetTmp + ".configuration.netwareSettings", _netwareMap);
                                }
                                if (_ipxChanged)
                                {
                                        h.put(targetTmp + ".configuration.transportProtocol.ipx.enabled", new StringElem(_ipxValue));
                                }
                                if (h.size() > 0)
                                {
                                        // One count per entry: two targets each with netware and
                                        // ipx changes give four calls.
                                        monitor.incrementCalls(h.size());
                                        _conduit.setData(h, monitor);
                                }
                        }
                        monitor.finalCall();
                        _ipxChanged = false;
                        // The page is marked clean, which disables Apply and Undo.
                        eventOccurred(NetwareSettingsPanel.this, (new String()), 3);
                    }
                });
}

protected void onReset()
{
        // Everything stays disabled until the last reset answers or the name lookup fails.
        setEnabled(false);

        _conduit.post(new Runnable()
            {
                public void run()
                    {
                try
                            {
                                    // First we need to get the printer names
                                    // we use below.
                                    StringTokenizer st = new StringTokenizer(_target, ";");
                                    // One name request per target: "a;b" asks for "a.getName" and
                                    // "b.getName" in one call.
                                    Vector v = new Vector(st.countTokens(), 1);
                                    while (st.hasMoreTokens())
                                    {
                                        v.addElement(st.nextToken() + ".getName");
                                    }
                                    Hashtable deviceNames = _conduit.getData(v);
                    
                                    // We get the text one time for all printers
                                    String str = VisualProxy._labels.getString("ResettingNetwareProtocol");
                    
                                    st = new StringTokenizer(_target, ";");
                                    // Set before any call is issued, so a quick answer cannot
                                    // reach zero while later calls are still to be made.
                                    _outstandingCalls = st.countTokens();
                                    while (st.hasMoreTokens())
                                    {
                                        String targetTmp = st.nextToken();
                                        String deviceNameTmp = ((Element)deviceNames.get(targetTmp + ".getName")).stringValue();
                                        _deviceNames.put(targetTmp, deviceNameTmp);
                    
                                            eventOccurred(NetwareSettingsPanel.this, (new String(str +
                                                    ": " + _deviceNames.get(targetTmp))), 7);
                            // The call is asynchronous; methodSucceeded or methodFailed decrements
                            // _outstandingCalls.
                            _conduit.callMethod(targetTmp, "resetNetwareProtocol", NetwareSettingsPanel.this);
                    }
                            }
                            catch (GetDataException ex)
                            {
                                    SwingUtilities.invokeLater(new Runnable()
                                        {
                                            public void run()
                                                {
                                                    eventOccurred(NetwareSettingsPanel.this, (new String((String) VisualProxy._labels.getString("ErrorResettingNetwareProtocol"))), 5);
                                                    setEnabled(true);
                                                }
                                        });
                            }
                    }
                });
        
}


protected void createBasicPanels()
{
        // A new vector each time, so rows from an earlier build are no longer enabled or
        // synchronized.
        _proxies = new Vector(10, 3);
        
	if(_target.indexOf(";")==-1)
		{

        _basicPanel.removeAll();
        _basicPanel.add((JComponent)getProxy("NetwareLoginPanel"));

        // Only ports present under portsEnabled get a row.
        MapElem portsEnabled = (MapElem)_map.getChild("portsEnabled");
        // Add selected ports
        if (portsEnabled.hasChild("parallelPort1"))
        {
        _basicPanel.add((JComponent)getProxy("EnableP1Panel"));
        }
        if (portsEnabled.hasChild("parallelPort2"))
        {
        _basicPanel.add((JComponent)getProxy("EnableP2Panel"));
        }
        if (portsEnabled.hasChild("serialPort1"))
        {
        _basicPanel.add((JComponent)getProxy("EnableS1Panel"));
        }
        if (portsEnabled.hasChild("integratedPort1"))
        {
        _basicPanel.add((JComponent)getProxy("EnableI1Panel"));
        }

        // The listener is removed while loading the stored mode, so loading neither marks the page
        // dirty nor records a printMode change.
        _modeCombo.removeItemListener(this);
        _modeCombo.setSelectedItem(_map.getChild("printMode").stringValue());
        _modeCombo.addItemListener(this);

        _modeSpecificPanel.removeAll();
        _modeSpecificPanel.add(_modePanel);
        _modeSpecificPanel.add(Box.createVerticalStrut(5));

        // Built directly here because the listener was off when the mode was selected.
        createModeSpecificPanel();
        _modeSpecificPanel.add(_fspsPanel);
		}
		
	else
		{
		// With several targets every port row is shown, since no single tree says which ports
		// exist.
		_basicPanel.removeAll();
        _basicPanel.add((JComponent)getProxy("MultipleNetwareLoginPanel"));
        
	    //add ports supported in all devices.
	 	_basicPanel.add((JComponent)getProxy("EnableP1Panel"));
		_basicPanel.add((JComponent)getProxy("EnableP2Panel"));
		_basicPanel.add((JComponent)getProxy("EnableS1Panel"));
		_basicPanel.add((JComponent)getProxy("EnableI1Panel"));

	
		//mode panel
        _modeSpecificPanel.add(_modePanel);
        _modeSpecificPanel.add(Box.createHorizontalStrut(2));
        _modeSpecificPanel.add(_fspsPanel);
		_modeCombo.addItemListener(this);
		}
		
		// Rows 0 to 2 are added on the event thread; the Advanced-button row takes the spare
		// height.
		SwingUtilities.invokeLater(new Runnable()
		{
		public void run()
			{
		        GridBagConstraints gbc = new GridBagConstraints();
		
		        gbc.gridx = 0;
		        gbc.gridy = 0;
		        gbc.anchor = GridBagConstraints.NORTHWEST;
		        gbc.fill = GridBagConstraints.HORIZONTAL;
		        gbc.weightx = 1.0;
		        _proxyPanel.add(_basicPanel, gbc);
		        gbc.gridy++;
		        _proxyPanel.add(_modeSpecificPanel, gbc);
		        gbc.gridy++;
		        gbc.weighty = 1.0;
		        _proxyPanel.add(_advanceButtonPanel, gbc);
		        
		        _proxyPanel.revalidate();
		        _proxyPanel.repaint();
			}
	});
		 
}

protected void createAdvancedNetwarePanel()
{

        _advancedNetwarePanel = new JPanel();
        _advancedNetwarePanel.setBackground(Color.white);
        _advancedNetwarePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
	gbc.weighty = 1.0;


        JPanel advancedPanel = new JPanel();
        advancedPanel.setBorder(_compBorder);
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
        advancedPanel.setBackground(Color.white);
        // With one target, broadcast search appears only if the device tree has it; with several
        // it always appears.
        if(_target.indexOf(";")==-1)
		{
        if (_map.hasChild("broadcastSearch"))
        {
                advancedPanel.add((JComponent)getProxy("BroadcastSearchPanel"));
        }
		}
	else
		{
		advancedPanel.add((JComponent)getProxy("BroadcastSearchPanel"));
		}

        advancedPanel.add((JComponent)getProxy("NetwareSearchPanel"));

        _advancedNetwarePanel.add(advancedPanel, gbc);
        gbc.gridy++;

        // With one target, only frame types listed under frameTypes get a row; with several both
        // go into one bordered grid.
        if(_target.indexOf(";")==-1)
		{
        MapElem frameTypes = (MapElem)_map.getChild("frameTypes");
        // Add supported frame types
        if (frameTypes.hasChild("ethernetType2"))
        {
                VisualProxy ethernet = getProxy("EthernetPanel");
                ((JComponent)ethernet).setBorder(_compBorder);
                _advancedNetwarePanel.add((JComponent)ethernet, gbc);
                gbc.gridy++;
        }
        if (frameTypes.hasChild("tokenRing"))
        {
                VisualProxy tokenRing = getProxy("TokenRingPanel");
                ((JComponent)tokenRing).setBorder(_compBorder);
                _advancedNetwarePanel.add((JComponent)tokenRing, gbc);
                gbc.gridy++;
        }
		}
	else
		{
		JPanel framePanel = new JPanel();
		framePanel.setLayout(new GridLayout(0,1));
		framePanel.setBackground(Color.white);
		framePanel.setBorder(_compBorder);
                framePanel.add((JComponent)getProxy("EthernetPanel"));
                framePanel.add((JComponent)getProxy("TokenRingPanel"));
		_advancedNetwarePanel.add(framePanel,gbc);
		gbc.gridy++;
		}
        VisualProxy nwsap = getProxy("NetwareSAPPanel");
        ((JComponent)nwsap).setBorder(_compBorder);
        _advancedNetwarePanel.add((JComponent)nwsap, gbc);
        gbc.gridy++;

        // Marks the panel as built so showAdvancedData and setEnabled do not rebuild or re-enable
        // it.
        _advancedFlag = true;
}

 protected void createAdvancedPSNetwarePanel()
{
    _advancedPSNetwarePanel = new JPanel();
    _advancedPSNetwarePanel.setLayout(new GridBagLayout());
    _advancedPSNetwarePanel.setBackground(Color.white);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;

    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
    leftPanel.setBorder(_compBorder);
     leftPanel.setBackground(Color.white);

    JPanel rightPanel = new JPanel();
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
    rightPanel.setBorder(_compBorder);
    rightPanel.setBackground(Color.white);

	// With one target, banner and polling rows follow the ports listed in the device tree, and the
	// right column adds packet burst and notification only if present; with several targets every
	// row is added.
	if(_target.indexOf(";")==-1)
		{
		MapElem pserverMode = (MapElem)_map.getChild("pserverMode");
		MapElem bannerPages = (MapElem)pserverMode.getChild("bannerPages");
		if (bannerPages.hasChild("parallelPort1"))
		{
				leftPanel.add((JComponent)getProxy("P1BannerPanel"));
		}
		if (bannerPages.hasChild("parallelPort2"))
		{
				leftPanel.add((JComponent)getProxy("P2BannerPanel"));
		}
		if (bannerPages.hasChild("serialPort1"))
		{
				leftPanel.add((JComponent)getProxy("S1BannerPanel"));
		}
		if (bannerPages.hasChild("integratedPort1"))
		{
				leftPanel.add((JComponent)getProxy("I1BannerPanel"));
		}
		MapElem pollingRates = (MapElem)pserverMode.getChild("pollingRates");
		if (pollingRates.hasChild("parallelPort1"))
		{
				leftPanel.add((JComponent)getProxy("P1PollingPanel"));
		}
		if (pollingRates.hasChild("parallelPort2"))
		{
				leftPanel.add((JComponent)getProxy("P2PollingPanel"));
		}
		if (pollingRates.hasChild("serialPort1"))
		{
				leftPanel.add((JComponent)getProxy("S1PollingPanel"));
		}
		if (pollingRates.hasChild("integratedPort1"))
		{
				leftPanel.add((JComponent)getProxy("I1PollingPanel"));
		}
		if (pserverMode.hasChild("packetBurst"))
		{
				rightPanel.add((JComponent)getProxy("PacketBurstPanel"));
		}
		rightPanel.add((JComponent)getProxy("NetwarePacketsPanel"));
		if (pserverMode.hasChild("notifyLanguage"))
		{
				rightPanel.add((JComponent)getProxy("NetwareNotificationPanel"));
		}
		}
	else
		{
		leftPanel.add((JComponent)getProxy("P1BannerPanel"));
		leftPanel.add((JComponent)getProxy("P2BannerPanel"));
		leftPanel.add((JComponent)getProxy("S1BannerPanel"));
		leftPanel.add((JComponent)getProxy("I1BannerPanel"));

		leftPanel.add((JComponent)getProxy("P1PollingPanel"));
		leftPanel.add((JComponent)getProxy("P2PollingPanel"));
		leftPanel.add((JComponent)getProxy("S1PollingPanel"));
		leftPanel.add((JComponent)getProxy("I1PollingPanel"));

		rightPanel.add((JComponent)getProxy("PacketBurstPanel"));
		rightPanel.add((JComponent)getProxy("NetwarePacketsPanel"));
		rightPanel.add((JComponent)getProxy("NetwareNotificationPanel"));
		}

    _advancedPSNetwarePanel.add(leftPanel, gbc);
    gbc.gridy++;
    _advancedPSNetwarePanel.add(rightPanel, gbc);

    // Marks the panel as built so showAdvancedData reuses it.
    _advancedPSFlag = true;
}

protected void createModeSpecificPanel()
{
	// With several targets Advanced is disabled at build time and becomes usable on the first mode
	// change.
	if( (_target.indexOf(";")!=-1) && !_advanceButtonEnabled  )
	{
               _advancedButton.setEnabled(true);
               _advanceButtonEnabled = true;
	}
	
	// Emptied first, so only the panel for the selected mode is shown.
	_fspsPanel.removeAll();

        if (_modeCombo.getSelectedItem().equals("PSERVER"))// if it is PSERVER mode
        {
                if (_fileserverProxy == true) // if it is true, then re-add the _basicPSPanel
                {
                        _fspsPanel.add(_basicPSPanel);
                }
                else // if it is not true, create the _basicPSPanel
                {
                        _basicPSPanel = new JPanel();
                        _basicPSPanel.setLayout(new BoxLayout(_basicPSPanel, BoxLayout.Y_AXIS));
                        if(_target.indexOf(";")==-1)
							{
                            if (_map.getChild("pserverMode").hasChild("ndsTree"))
                                {
                                    _basicPSPanel.add((JComponent)getProxy("NDSTreePanel"));
                                }
                            _basicPSPanel.add((JComponent)getProxy("BasicPSNetwarePanel"));
							}
						else
							{
							_basicPSPanel.add((JComponent)getProxy("NDSTreePanel"));
							_basicPSPanel.add((JComponent)getProxy("BasicPSNetwarePanel"));
							}
                      
                        _fspsPanel.add(_basicPSPanel);
                        _fileserverProxy = true;
                }

                 // if the second tier panel is collapsed, expand it.
             if( !(_advancedButton.isEnabled()) )
             {
				showAdvancedData();
             }
        }
        else if  (_modeCombo.getSelectedItem().equals("RPRINTER")) 
        {
                if (_printserverProxy == true)
                {
					_fspsPanel.add(_psPanel);              
                }
                else
                {
                        _psPanel = new JPanel();
                        _psPanel.setLayout(new BoxLayout(_psPanel, BoxLayout.Y_AXIS));
                       	if(_target.indexOf(";")==-1)
							{
	                        // Only ports listed under rprinterMode.assignedPrintServers get a
	                        // server row.
	                        MapElem assignedPrintServers = (MapElem)((MapElem)_map.getChild("rprinterMode")).getChild("assignedPrintServers");
	                        // Add selected ports
	                        if (assignedPrintServers.hasChild("parallelPort1"))
	                        {
	                                _psPanel.add((JComponent)getProxy("RPP1ServerPanel"));
	                        }
	                        if (assignedPrintServers.hasChild("parallelPort2"))
	                        {
	                                _psPanel.add((JComponent)getProxy("RPP2ServerPanel"));
	                        }
	                        if (assignedPrintServers.hasChild("serialPort1"))
	                        {
	                                _psPanel.add((JComponent)getProxy("RPS1ServerPanel"));
	                        }
							if (assignedPrintServers.hasChild("integratedPort1"))
	                        {
	                                _psPanel.add((JComponent)getProxy("RPI1ServerPanel"));
	                        }
							}
						else
							{
							_psPanel.add((JComponent)getProxy("RPP1ServerPanel"));
							_psPanel.add((JComponent)getProxy("RPP2ServerPanel"));
							_psPanel.add((JComponent)getProxy("RPS1ServerPanel"));
							_psPanel.add((JComponent)getProxy("RPI1ServerPanel"));
							}
                        	
                        _fspsPanel.add(_psPanel);
                        _printserverProxy = true;
                }
		
                if( !(_advancedButton.isEnabled()) )
                        {
                        showAdvancedData();
                        }
						
        }
        
	SwingUtilities.invokeLater(new Runnable()
		{
		public void run()
			{
			_proxyPanel.revalidate();
			_proxyPanel.repaint();		                
			}
	});

}

  static class LabelRenderer extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      Object tmpObj = value;

      if(tmpObj instanceof String)
      {
        // String items are label keys and are shown as their translated text; the model keeps the
        // keys.
        tmpObj = VisualProxy._labels.getString(tmpObj.toString());
      }

      return (JLabel) super.getListCellRendererComponent(list,tmpObj,index,isSelected,false); //never show focus.
    }
  }

}
