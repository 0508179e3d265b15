/*
 * A Swing panel that edits fax settings for one device, or for a ';'-separated list of device ids
 * held in _target. initialize reads the device's fax map and asks the settingManager for the
 * fax.general.faxMode choices. It then rebuilds, on the event thread, a scroll pane that holds an
 * optional mode combo box and the row proxies whose configured supportedMode matches the current
 * mode. Each row proxy answers reads of .fax. and .do. keys from _map, and gathers its writes into
 * the shared _faxMap instead of sending them. synchronize sends a changed mode through SetSetting
 * and then synchronizes every proxy; once that succeeds, sendFaxMap pushes _faxMap to each device.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class FaxSettingsPanel extends MVPanel implements java.awt.event.ItemListener
//-------------------------------------------------------------------------------------------------
{
//====================================================================================================
//   Instance Variables
	MapElem            _map;
	/**
	 * Nested map built by the proxies' setData from the key paths after ".fax." or ".do.";
	 * sendFaxMap sends this same map to every target device.
	 */
	MapElem            _faxMap = new MapElem();
	JPanel             _basicPanel;
	JPanel             _proxyPanel;
	/**
	 * Replaced on each run of initialize; the old pane is removed first so panes do not stack up.
	 */
	MyScrollPane        _proxyScrollPane;
	JPanel             _modePanel;
	MVPComboBox        _modeCombo;
	String             _target; // either a single deviceId or a ';'-separated list of deviceIds
	/**
	 * Set in the constructor, true when _target contains no ';'.
	 */
	boolean            _singleDevice = false;
	boolean            _faxModeChanged; // set when the user picks a different fax mode
	/**
	 * Holds the mode key (the entry's text from the setting info), not the label shown in the
	 * combo; itemStateChanged maps the label back to the key.
	 */
	String             _faxMode;
	/**
	 * Every row proxy made by getProxy; used to enable, synchronize and remove the rows.
	 */
	Vector             _proxies;

	CompoundBorder     _compBorder;
	boolean            _dirty = false;
	/**
	 * Becomes true once the mode listing in initialize ends, even if no entry was read; it stays
	 * false if GetSettingInfo fails.
	 */
	boolean            _faxModeSupported = false;
	HashMap _deviceNames = new HashMap(20);
	/**
	 * Maps each mode text to its IntegerElem value; for a duplicate text the first value read is
	 * kept.
	 */
	Hashtable          _faxModes = new Hashtable();
	/**
	 * Sent with a mode change in SetSetting, but only for a single device.
	 */
	Element            _variableInfo;

	
//---------------------------------------------------------------------------------------------------
	public boolean eventOccurred(Object source, Object type, int eTag)
//---------------------------------------------------------------------------------------------------
	{
		// The dirty flag changes only when the superclass handles the event, and the method
		// returns the superclass's answer.
		if (super.eventOccurred(source, type, eTag)) {
			// event 2 marks the settings dirty, event 3 marks them clean
			switch(eTag) {
				case 2:
					_dirty = true;
					break;
				case 3:
					_dirty = false;
					break;
			}
			return true;
	    }
		return false;
	}

//---------------------------------------------------------------------------------------------------
	public void initialize()
//---------------------------------------------------------------------------------------------------
	{
		// Reset so that a refresh starts from an empty mode table and does not keep a stale mode.
		_faxModeSupported = false;
		_faxMode = null;
		_faxModes.clear();
		// the device's fax settings, which the panels' fax.* and do.* values are read from
		try {
			// A failure here is swallowed, so _map keeps its earlier value.
			_map = (MapElem) _conduit.getData(_target + ".fax");
		} catch (Exception excep) {}
		try {
			//now determine if we have multiple fax modes
	 	    MapElem  parms        = new MapElem();
	 	    ListElem clauses      = new ListElem();

    		// Each device id becomes its own clause; for example "a;b" gives the clauses a and b.
    		if (!_singleDevice) {
	    		StringTokenizer st = new StringTokenizer(_target, ";");
			
				while (st.hasMoreElements()) 
					clauses.add((String) st.nextElement());
			}
			else {
				clauses.add(_target);
			}
			parms.addChild("typeData", clauses);
			parms.addChild("settingType", new StringElem("PrintServer"));
			parms.addChild("typeName", new StringElem("deviceIdList")); 


			String fax = "fax.general.faxMode";
 	    	ListElem args = new ListElem();
			Element setting;
	    	args = args.add(parms);
	    	args.add(new ListElem().add(fax));
 	    	// The arguments are a list of [parms, [fax]], and the answer is looked up under the
 	    	// setting name itself.
 	    	setting = _conduit.callMethod("settingManager",
	  			                          "GetSettingInfo",
			               	              args).getChild(fax);
			Element faxInfo = setting.getChild("variableInformation");       
			_variableInfo = faxInfo;
			// Walks the numbered entries 0.text/0.value, 1.text/1.value and so on until a lookup
			// or cast fails; that exception ends the listing. For example, with entries 0 and 1,
			// i=2 throws, and the current mode is then resolved.
			for (int i=0; ;i++) {
				try {
					String modeName = setting.getChild(i+".text").stringValue();
					IntegerElem value = (IntegerElem)setting.getChild(i+".value");
					if(!_faxModes.containsKey(modeName)) _faxModes.put(modeName, value);
				} catch (Exception excep) {
					try {
						// "current" holds the index of the chosen entry, and that entry's text
						// becomes _faxMode; if it is missing, _faxMode stays null and
						// addProxiesByMode adds no rows.
						_faxMode = setting.getChild(setting.getChild("current").stringValue() + ".text").stringValue();
					} catch (NoSuchElementException e){
                    }
					_faxModeSupported = true;
					break;
				}
			}
		} catch (Exception excep) {}

		// Components are rebuilt on the event dispatch thread, because refresh runs initialize
		// through _conduit.post.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				if (_proxyScrollPane != null)
					FaxSettingsPanel.this.remove(_proxyScrollPane);
				_proxyPanel = new JPanel();
				_proxyPanel.setLayout(new BoxLayout(_proxyPanel, BoxLayout.Y_AXIS));
				_proxyPanel.setBorder(_compBorder);
				_proxyPanel.setBackground(Color.white);
				_proxyScrollPane = new FaxSettingsPanel.MyScrollPane(_proxyPanel);
	
				_proxyScrollPane.getVerticalScrollBar().setUnitIncrement(15);
	    		FaxSettingsPanel.this.add(_proxyScrollPane, BorderLayout.CENTER);
	
				// The mode panel is inserted at index 0, so it sits above any rows added next.
				if (_faxModeSupported)
					addModePanel();
				// For several devices, no rows are shown until the user picks a mode in the combo.
				if (_singleDevice)
					addProxiesByMode();

				revalidate();
				repaint();
			}
		});
	}
//--------------------------------------------------------------------------------------------------
	/**
	 * The user selected a fax mode from the drop-down box.
	 */
	public void itemStateChanged(java.awt.event.ItemEvent event)
//--------------------------------------------------------------------------------------------------
	{
		// Tag 2 marks the settings dirty.
		eventOccurred(this,new String(),2);
		// The combo shows localized labels, so each mode key is compared by its label; if no label
		// matches, _faxMode stays as the shown text, and addProxiesByMode and the _faxModes lookup
		// then find nothing for it.
		_faxMode = _modeCombo.getSelectedItem().toString().trim();
		for (Enumeration e = _faxModes.keys(); e.hasMoreElements();) {
			String modeName = (String) e.nextElement();
			if (_labels.getString(modeName).trim().equals(_faxMode)) {
				_faxMode = modeName;
				break;
			}
		}
		_faxModeChanged = true;	
		// Rows for the old mode are taken off the panel before the rows for the new mode are
		// added.
		for (Enumeration e = _proxies.elements() ;e.hasMoreElements() ;) 
			_proxyPanel.remove((JComponent)e.nextElement());
		addProxiesByMode();
	}
	
//--------------------------------------------------------------------------------------------------
	public void addElement(Element map, String name, Element data) throws ObjectStoreException
//--------------------------------------------------------------------------------------------------
	{
		// Walks a dotted path, following or creating a MapElem for each token but the last, which
		// receives data. For example, "general.header.text" yields map.general.header.text = data;
		// an empty name adds nothing.
		StringTokenizer st = new StringTokenizer(name, ".");
		
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			if (!st.hasMoreElements()) {
				map.addChild(token, data);
				break;
			}
			if (map.hasChild(token)) 
				map = map.getChild(token);
			else {
				Element temp = new MapElem();
				map.addChild(temp, token);
				map = temp;
			}
		}
	}
//--------------------------------------------------------------------------------------------------
	public VisualProxy getProxy(String settings)
//--------------------------------------------------------------------------------------------------
	{
		// Hints for the SettingsRowPanel: the device target and the resource prefix of this row.
		Hashtable table = new Hashtable(2);
		table.put("Target", _target);
		table.put("Settings", settings);
	
		// The anonymous adapter overrides only getData and setData; other requests go to _conduit.
		VisualProxy proxy = new OutputConduitAdapter(_conduit) {
		public void getData(Vector keys, DataListener listener)
		{
			Hashtable values = new Hashtable(keys.size());
			Hashtable exceptions = new Hashtable(keys.size());
			Vector remainder = new Vector(keys.size());
		
			for (Enumeration e = keys.elements(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
	  		
				// Keys under the target's .fax. or .do. branch are served locally from _map rather
				// than from the conduit.
				if ((key.startsWith(_target + ".fax.")) || (key.startsWith(_target + ".do."))){
					String prefix;
					if (key.startsWith(_target + ".fax"))
						prefix = new String(_target + ".fax.");
					else
						prefix = new String(_target + ".do.");
					// For target dev1, the key "dev1.fax.general.x" gives the path "general.x",
					// which is read as the child general and then x of _map.
					String path = key.substring(prefix.length(), key.length());

					StringTokenizer st = new StringTokenizer(path, ".");
					// A failed lookup is recorded against its own key, so the other keys still
					// resolve.
					Element map = _map;
					try { 
					for (; st.hasMoreTokens();)
						map = map.getChild(st.nextToken().toString());
					values.put(key, map);
					} catch (ObjectStoreException excep) {
						exceptions.put(key, excep);
					}
				}
				else 
					remainder.addElement(key);
			}
			// One request can produce a data update, a failure report and a forwarded request for
			// the remaining keys.
			if (values.size() > 0)
				listener.dataUpdate(values);
			if (exceptions.size() > 0)
				listener.dataRequestFailed(new GetDataException(exceptions));
			if (remainder.size() > 0)
				super.getData(remainder, listener);
		}
		// Collect fax settings into _faxMap instead of sending them, and report success
		public void setData(Hashtable data, SetDataListener listener)
		{ 
			// Every key is reported as succeeded; keys with neither prefix are neither stored nor
			// sent.
			Vector v = new Vector(data.size(), 1);
			String faxPrefix = ".fax.";
			String doPrefix = ".do.";
			int prefixStart;
			for (Enumeration e = data.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				//Only capture the first fax or do in a key. Usually occur at the start
				//of the key anyway
				if ((prefixStart = key.indexOf(faxPrefix)) != -1)
				{
					// For example, "dev1.fax.general.x" stores its value in _faxMap under
					// general.x.
					String faxPath = key.substring(prefixStart+faxPrefix.length(), key.length());
					addElement(_faxMap, faxPath, (Element) data.get(key));
				}
				else if ((prefixStart = key.indexOf(doPrefix)) != -1)
				{
					String faxPath = key.substring(prefixStart+doPrefix.length(), key.length());
					addElement(_faxMap, faxPath, (Element)data.get(key));
				}
				v.addElement(key);
			}
			listener.setDataSucceeded(v);
		}
	
		}.requestVisualProxy("clientui.device.settings.SettingsRowPanel", table);
		
		try {
			// The title comes from the core resources under settings + ".title" and is translated
			// when the labels have it, otherwise it is used as is; with no title at all, the row
			// gets only padding.
			String title = _core.getValue(settings + ".title");
			try {
				title = _labels.getStringWithException(title);
			} catch (MissingResourceException e) {
			}
			((JComponent)proxy).setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), 
							       title, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, ComponentSettingsPage.TITLE_FONT), BorderFactory.createEmptyBorder(0, 10, 5, 10)));       
		} catch (MissingResourceException e) {
			((JComponent)proxy).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		// Event tags 4 to 8, 11, 12 and 2 are forwarded here; tag 2 reaches eventOccurred and
		// marks the panel dirty.
		for (int i = 4 ; i <= 8; i++)
			proxy.registerForEvent(i, this);
		proxy.registerForEvent(11, this);

		proxy.registerForEvent(12, this);
		proxy.registerForEvent(2, this);
		
		_proxies.addElement(proxy);
	
		return proxy;
	}

//--------------------------------------------------------------------------------------------------
	public void refresh()
//--------------------------------------------------------------------------------------------------
	{
		// _proxyPanel sits in a viewport inside the scroll pane, so its grandparent is the scroll
		// pane that gets removed.
		remove(_proxyPanel.getParent().getParent());
	
		_conduit.post(new Runnable() 
	  	{
			public void run()  {
				initialize();
			}
		});
	}
//--------------------------------------------------------------------------------------------------
	public void setEnabled(boolean enable)
//--------------------------------------------------------------------------------------------------
	{
		super.setEnabled(enable);
		// Proxies removed after a mode change stay in _proxies, so they are enabled or disabled
		// too.
		for (Enumeration e = _proxies.elements();e.hasMoreElements();) {
			((JComponent)e.nextElement()).setEnabled(enable);
		}
	}
//--------------------------------------------------------------------------------------------------
	public void synchronize(final SynchronizationListener listener)
//--------------------------------------------------------------------------------------------------
	{
		_conduit.post(new Runnable() 
		{ 
			public void run() {
				// the settings the panels collect in _faxMap go to the devices once they all answered
				SynchronizationMonitor sync = new SynchronizationMonitor(FaxSettingsPanel.this, new SynchronizationListener() {
					public void synchronizationFailed(VisualProxy proxy) {
						listener.synchronizationFailed(proxy);
					}

					public void synchronizationSucceeded(VisualProxy proxy) {
						sendFaxMap(listener);
					}
				});
				// A changed mode is applied to all target devices before the rows synchronize.
				if (_faxModeChanged) {
	            MapElem source = new MapElem(); 
    	        source.addChild("settingType", new StringElem("PrintServer")); 
        	    source.addChild("typeName", new StringElem("deviceIdList")); 
			
				MapElem target = new MapElem()
							.add("setting", new StringElem("fax.general.faxMode"))
							.add("value", _faxModes.get(_faxMode));
				if (_singleDevice)
					target.addChild("info", _variableInfo);
				// Each device id is its own clause, as in initialize.
				ListElem clause = new ListElem();
				StringTokenizer st = new StringTokenizer(_target, ";");
				while (st.hasMoreTokens()) clause.add(st.nextToken());
				source.addChild("typeData", clause);
 		    	try
				{
					// The call is counted before it runs and then settled by methodSucceeded or
					// methodFailed. SetSetting gets a fresh id from GetUniqueId, the source, the
					// target list and a null element.
					sync.incrementCalls();
	        		_conduit.callMethod("settingManager", "SetSetting", new ListElem()
			              	.add(_conduit.callMethod("settingManager", "GetUniqueId"))
			           		.add(source).add(new ListElem().add(target)).add(NullElem.getInstance()));
					sync.methodSucceeded(null, null, null, null);
				}
				catch (com.dranotia.clientui.MethodException excep){
					sync.methodFailed(excep);
				}
				// Cleared even after a failure.
				_faxModeChanged = false;
				} //end of if (_faxModeChanged)

				// Each proxy adds one expected call; finalCall comes after all of them are counted
				// so the monitor can finish.
				for (int i = 0 ; i < _proxies.size() ; i++) {
					sync.incrementCalls();
	     	     	((VisualProxy)_proxies.elementAt(i)).synchronize(sync);
				}
	    	    sync.finalCall(); 

				// Tag 3 clears the dirty flag right after the calls are issued, without waiting
				// for their results.
				eventOccurred(FaxSettingsPanel.this, new String(), 3);
			}
		});
	}

	void sendFaxMap(SynchronizationListener listener)
	{
		// A second monitor, which shows progress and error labels, reports the outcome to the
		// caller's listener.
		SynchronizationMonitor lb_sync = new SynchronizationMonitor(FaxSettingsPanel.this, listener, 
									  _labels.getString("ApplyingFaxChanges"), 
									  _labels.getString("FinishedApplyingFaxChanges"), 
									  _labels.getString("ErrorApplyingFaxChanges"));

	
		StringTokenizer st = new StringTokenizer(_target, ";");
		Hashtable work;
		String deviceId;
		while (st.hasMoreTokens()) {
			deviceId = st.nextToken().toString();
			work = new Hashtable(2, 1);
			// Each device gets the same _faxMap under its own id; if the map is empty nothing is
			// sent, and finalCall alone closes the monitor.
			if(_faxMap.getNumChildren() > 0)
			{
				work.put(deviceId, _faxMap);
			}
			if(work.size() > 0)
			{
				lb_sync.incrementCalls(work.size());
				_conduit.setData(work, lb_sync);
			}
		}
		lb_sync.finalCall();
	}
//---------------------------------------------------------------------------------------------------
	static class LabelRenderer extends DefaultListCellRenderer
//---------------------------------------------------------------------------------------------------
	{
		/**
		 * String values are passed as their text, and cellHasFocus is forced to false, so no focus
		 * border is drawn.
		 */
		public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	    {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value instanceof String ? value.toString() : value, index, isSelected, false);
			return label;
		}
	}
//--------------------------------------------------------------------------------------------------
	protected void addModePanel()
//--------------------------------------------------------------------------------------------------
	{
		// A sorted model lists the localized label of each mode key.
		_modeCombo = new MVPComboBox(new SortedComboBoxModel());
		_modeCombo.setRenderer(new FaxSettingsPanel.LabelRenderer());
  		_modeCombo.addItemListener(this);
		SortedListModel model = (SortedComboBoxModel)_modeCombo.getModel();
		Enumeration e = _faxModes.keys();
		while(e.hasMoreElements()) {
    		model.addItem(_labels.getString((String)e.nextElement()));
		}
		JComponent label = new JLabel(_labels.getString("FaxMode"));
		label.setFont(ComponentSettingsPage.TITLE_FONT);
		_modePanel = new JPanel();
		_modePanel.setLayout(new GridBagLayout());
		_modePanel.setBackground(Color.white);
		_modePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	
		// Grid row: the label, a 20-pixel strut, then the combo, which takes the extra width.
		GridBagConstraints gbc = new GridBagConstraints();
    	gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
	    gbc.gridx = 0;
    	gbc.gridy = 0;
    	_modePanel.add(label, gbc);
    	gbc.gridx = 1;
		_modePanel.add(Box.createHorizontalStrut(20), gbc);
    	gbc.weightx = 1;
    	gbc.weighty = 1;
    	gbc.gridx = 2;
    	_modePanel.add(_modeCombo, gbc);
		_proxyPanel.add(_modePanel, 0);
		_proxyPanel.setSize(_modePanel.getSize());
		// The listener is detached while the current mode is preselected, so this does not fire
		// itemStateChanged, which would mark the panel dirty and set _faxModeChanged.
		if (_faxMode != null) {
			_modeCombo.removeItemListener(this);
			_modeCombo.setSelectedItem(_labels.getString(_faxMode));
			_modeCombo.addItemListener(this);
		}
	}
//--------------------------------------------------------------------------------------------------
	protected void addProxiesByMode()
	//--------------------------------------------------------------------------------------------------
	{
		if (_faxMode == null) 
			return;
		// Row panels are numbered 1 to 19 in the core resources, and the first number with no
		// supportedMode ends the scan; only rows whose mode equals _faxMode are added.
		for (int i = 1; i < 20; i++) {
			String supportedMode = "";
			try { supportedMode = _core.getValue("PrintServerFaxPage.panels." + i + ".supportedMode"); }
			catch (MissingResourceException e) { break; }
			if (_faxMode.equals(supportedMode))
				_proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels." + i));
		}
		// Sums the heights of every proxy in _proxies.
		int size = 0;
		for (Enumeration e = _proxies.elements();e.hasMoreElements();) {
	    	JComponent c = (JComponent)e.nextElement();
	
			size += c.getSize().height;
		}
		_proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().width, size));
	}

//====================================================================================================
	public FaxSettingsPanel(OutputConduit conduit, Hashtable hints)
	//----------------------------------------------------------------------------------------------------
	{
	//============================================================================================
		super(conduit);
		// The "Target" hint is required; a missing one throws a NullPointerException here.
		_target = hints.get("Target").toString();
	
		setLayout(new BorderLayout());
		_compBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
							BorderFactory.createLineBorder(Color.gray)), BorderFactory.createEmptyBorder(10, 10, 5, 10));
		_basicPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(_basicPanel, BorderLayout.SOUTH);
	
		_proxies = new Vector(10, 3);

		if (_target.indexOf(";") == -1)
			_singleDevice = true;
		else
			_singleDevice = false;
	
		// Several devices get a bold explanatory label at the top.
		if (!_singleDevice) {
			JPanel blurbPanel = new JPanel();
			blurbPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JLabel blurb = new JLabel(_labels.getString("MultipleDeviceBlurb"));
			Font labelFont = blurb.getFont();
			blurb.setFont(new Font(labelFont.getName(), Font.BOLD, labelFont.getSize()));
			blurbPanel.add(blurb);
			add(blurbPanel, BorderLayout.NORTH);
		}
	}
//---------------------------------------------------------------------------------------------------
	static class MyScrollPane extends JScrollPane
//---------------------------------------------------------------------------------------------------
	{
		MyScrollPane(Component parent) {
		super(parent);
		}
		
		/**
		 * Returning false lets revalidation pass up to the enclosing containers, so the
		 * surrounding layout adjusts when rows change.
		 */
		public boolean isValidateRoot() {
		return false;
		}
	}
} // end of FaxSettingsPanel
