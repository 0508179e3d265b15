package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A visual panel that may be used as an element of the right side of the
 * SettingsView screen. This class provides methods that make interaction with
 * the OutputConduit easier, though subclasses may interact directly with the
 * OutputConduit if they choose. This class also provides several
 * functions: labelling the components of connected devices with their
 * connection type, creating a composite print server/printer panel, and various
 * methods for getting the labels for the components. This class is
 * abstract, though this is only to force subclasses to provide the
 * onInitialize() method.
 */
public abstract class SettingsPanel extends MVPanel implements ActionListener
{
	/**
	 * Italic font used for connected devices labels
	 */
	public static Font ITALIC_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.ITALIC, UIManager.getFont("Label.font").getSize());

	/**
	 * Semicolon-separated IDs of the devices configured by this panel
	 */
	protected String _target;

	/**
	 * The list of parameters that this panel may contain, read from the
	 * _key.controls entries of the resource.
	 */
	List _params = new LinkedList();
    
    /**
     * List of parameters stored in object store.
     */
    List _objectStoreParameters = new LinkedList();

    /**
     * List of parameters stored in variable manager.
     */
    List _variableManagerParameters = new LinkedList();

	/**
	 * True if settings in this panel are read-only
	 */
	boolean _readonly;
    
    /**
     * Maps parameters to the VisualProxy class that should display them.
     */
    Map _specialProxyParameters = new HashMap(20);

    /**
     * List of controls on this panel. Controls are objects responsible for
     * accepting user input and updating the associated printer setting, as
     * required.
     */
    List _controls = new LinkedList();

    String _key;

    ConfigResource _res;

    int _outstandingCalls = 0;

    /** All the VisualProxy objects on this panel */
    List _proxies = new LinkedList();

    /**
     * Maps device IDs to device types
     */
    Map _deviceTypes = new HashMap(20);

    /**
     * Maps device IDs to their connected devices
     */
    Map _connectedDevices = new HashMap(20);

    /**
     * Maps connected IDs to the string that should be appended to the connected devices' labels.
     * The keys for this map are joined by a hyphen and the connected device label is the value.
     * Ex. device1-device2, (Twinax)
     */
    Map _connectedSuffixes = new HashMap(20);
    
    // the factory used to instantiate controls
    ControlFactory _factory;
    
    // True if the mapelem control being built is a composite control
    boolean _isComposite;
    
    // name of the last setting read from the variable manager
    String _compositeSettingName;
    
    // setting name of an individual setting within a composite setting
    String _compositeSubSettingName;
    
    // vector of strings containing all sub setting names
    Vector _compositeSettings = new Vector();
    
    Map _compositeSettingValues = new HashMap();

    /**
     * Creates a new settings panel. This object displays printer
     * setting information.
     *
     * @param dc the output conduit to get the server info from
	 * @param titleFlag true if a title should be displayed
     */
    protected SettingsPanel(OutputConduit dc, String target, String key, ConfigResource res, boolean titleFlag, boolean lookandfeel)
    {
        super(dc, titleFlag, lookandfeel);

		_target = target;
        _key = key;
        _res = res;

		try {
			_readonly = new Boolean(_res.getValue(_key + ".readonly")).booleanValue();
		} catch (MissingResourceException mre) {
			_readonly = false;
		}

        _factory = new ControlFactory(_readonly);

        Enumeration en = _res.getKeys(_key + ".controls");
        int index = 0;
        while (en.hasMoreElements()) {
            String param = _res.getValue(_key + ".controls." + (String) en.nextElement());

            _params.add(param);
            
            // Check if there is a substitute proxy for this parameter
            try {
                _specialProxyParameters.put(param, VisualProxy._core.getValue("SettingsPanel.settings." + param + ".proxy"));
            } catch (MissingResourceException mre) {
                // See if it is in core
                try {
                    VisualProxy._core.getKeys("SettingsPanel.settings." + param);
                    // This key is in core, it will take one of the other
                    // two management types. See if there is a UseVariableManager property
                    // If not, it's an object store setting.
                    try {
                        if (new Boolean(VisualProxy._core.getValue("SettingsPanel.settings." + param + ".useVariableManager")).booleanValue())
                        {
                            _variableManagerParameters.add(param);
                        } else {
                            _objectStoreParameters.add(param);
                        }
                    } catch (MissingResourceException mre2) {
                        _objectStoreParameters.add(param);
                    }
                } catch (MissingResourceException mre2) {
                    // Parameters that are not in core are managed by
                    // the variable manager.
                    _variableManagerParameters.add(param);
                }
            }

            ++index;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        eventOccurred(this, new String(), 2);
    }

    public boolean eventOccurred(Object source, Object data, int eventType)
    {
        // The base class decides whether to handle the event; only a handled type 10 event ends
        // one outstanding call.
        if (super.eventOccurred(source, data, eventType)) {
            // A type 10 event ends one outstanding call
            if (eventType == 10) {
                decrementCalls();
            }
            // Keep forwarding the event up the chain
            return true;
        }
        return false;
    }
    /**
     * Called when the screen is being initialized. This method is
     * called by initialize().
     *
     * @exception OutputConduitException thrown if an error occurs trying
     * to retrieve data
     */
    protected abstract void onInitialize() throws OutputConduitException;

    public final void initialize()
    {
        try {
			// all devices to be configured
			StringTokenizer st = new StringTokenizer(_target, ";");
			while (st.hasMoreTokens()) {
				String target = st.nextToken();
				// Device type comes from familyId: below -1 is a print server, up to 65536 a
				// printer, and above that an SNMP printer.
				int familyId = _conduit.getData(target + ".familyId").intValue(); 
				String deviceType;
				
				if (familyId < -1) {
					deviceType = "PrintServer";
				}
				else if (familyId <= 65536) {
					deviceType = "Printer";
				} else {
					deviceType = "SNMPPrinter";
				}
				
				_deviceTypes.put(target, deviceType);
				
				// snmp printers have no connected devices; others only need them
				// when some parameter belongs to another device type
                if (!deviceType.equals("SNMPPrinter")) {
                    boolean include = false;

                    Iterator iter = _params.iterator();
                    while (iter.hasNext()) {
                        String param = (String) iter.next();
                        // Connected devices are fetched only when some parameter does not start
                        // with this device's type; otherwise there is no _connectedDevices entry
                        // for this target.
                        if (!param.startsWith(deviceType)) {
                            include = true;
                            break;
                        }
                    }
                    if (include == false) {
                        continue;
                    }

                    List l = new LinkedList();
                    Element connectedDevices = _conduit.getData(target + ".connectedDevices");
                    Element connectedDevice;

                    for (ElementIterator ei = connectedDevices.iterator(); ei.hasNext(); ) {
                        connectedDevice = ei.next();
                        String name = connectedDevice.getChild("name").stringValue();
                        l.add(name);
                        _deviceTypes.put(name, _conduit.getData(name + ".category").stringValue());
                        // Suffix labels are only needed when more than one device is connected;
                        // the suffix is the label of the "connectedTo<deviceType>Via" value in parentheses
                        if (connectedDevices.getNumChildren() > 1) {
                            String suffix;
                            try {
                                suffix = "(" + VisualProxy._labels.getStringWithException(connectedDevice.getChild("connectedTo" + deviceType + "Via").stringValue()) + ")";
                            }
                            catch (MissingResourceException mre) {
                                suffix = "(" + VisualProxy._labels.getString("Unknown") + ")";
                            }
                            _connectedSuffixes.put(target + "-" + name, suffix);
                        }
                    }
                    _connectedDevices.put(target, l);
                }
			}

            onInitialize();

		} catch (OutputConduitException e) {
			// On failure the panel content is replaced with an error title; this runs on the event
			// thread because initialize may not.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeAll();
					setLayout(new BorderLayout());
					setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

					JComponent title = new JLabel(VisualProxy._labels.getString("Error"));
					title.setBackground(Color.white);
					title.setOpaque(true);
					title.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
					add(title, BorderLayout.NORTH);

					revalidate();
					repaint();
				}
			});
        }
    }

    public void shutDown() {
        super.shutDown();
        for (Iterator i = _proxies.iterator(); i.hasNext(); ) {
            ((VisualProxy) i.next()).shutDown();
        }
    }
    
    /**
     * Applies all settings on the panel. The updated values are sent using
     * OutputConduits through out-of-the-box calls to Print Services and through
     * methods on VisualProxies using the Variable Manager.
     *
     * @param sml the monitor to return success or failure of the operation to
     */
    public void synchronize(SynchronizationListener sml)
    {
        final SynchronizationMonitor sm = new SynchronizationMonitor(this, sml, false);
        Iterator iter = _proxies.iterator();
        
        while (iter.hasNext()) {
            VisualProxy vp = (VisualProxy) iter.next();
            // Each proxy counts as one call on the monitor before it synchronizes, so the monitor
            // waits for all of them.
            sm.incrementCalls();
            vp.synchronize(sm);
        }

        {
            final Hashtable osParams = new Hashtable(50);
            final HashMap vmParams = new HashMap(10);

            iter = _controls.iterator();
            while (iter.hasNext()) {
                Control c = (Control) iter.next();
                c.getUpdatedSettings(osParams, vmParams);
            }

            if (osParams.size() > 0 || vmParams.size() > 0) {
                // The conduit runs the setting updates later, and finalCall is issued only after
                // they run. When nothing changed, finalCall is made at once.
                _conduit.post(new Runnable() {
                    public void run() {
                        if (osParams.size() > 0) {
                            // post updates to object store
                            try {
                                _conduit.setData(osParams);
                            } catch (SetDataException sde) {
                                // Set of the settings failed,
                                // report each error that occurred
                                Map contexts = new HashMap();
                                String setting;

                                for (Enumeration en = sde.getParams().keys();
                                     en.hasMoreElements(); )
                                {
                                    try {
                                        String errorKey = (String) en.nextElement();
                                        // The device ID is the error key up to the first dot after
                                        // the "deviceFactory.devices." prefix; the rest is the
                                        // parameter path.
                                        String d = errorKey.substring(0, errorKey.indexOf(".", "deviceFactory.devices.".length()));
                                        String p = errorKey.substring(d.length());
                                        if (!contexts.containsKey(d)) {
                                            contexts.put(d, _conduit.callMethod(d, "getName").stringValue());
                                        }
                                        String key = (String) _deviceTypes.get(d);
                                        // When the stored device type plus this path is not a
                                        // known parameter, every characteristics key is tried as
                                        // the prefix, and the last one tried is used if none
                                        // matches.
                                        if (!_objectStoreParameters.contains(key + p)) {
                                            
                                            // The device type may not contain the given parameter
                                            for (Enumeration en2 = VisualProxy._charac.getKeys(); en2.hasMoreElements(); ) {
                                                key = (String) en2.nextElement();
                                                if (_objectStoreParameters.contains(key + p)) {
                                                    break;
                                                }
                                            }
                                        }
                                        setting = VisualProxy._labels.getString(VisualProxy._charac.getValue(key + p));
                                        eventOccurred(SettingsPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + (String) contexts.get(d) + " (" + setting + ")", 5);
                                    } catch (MethodException err) {
                                        // The device does not exist, don't report this error
                                    }
                                }
                            }
                        }

                        MapElem map;
                        ElementIterator ei;
                        Element e;
                        String message = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");

                        // Build and send messages to Printer services
                        for (Iterator vmIter = vmParams.keySet().iterator(); vmIter.hasNext(); ) {
                            String target = (String) vmIter.next();
                            // set when this target's changes hold a composite setting
                            boolean isCompositeSetResponse = false;
                            StringTokenizer st = new StringTokenizer(target, ";");
                            String targetName = st.nextToken();
                            
                            map = new MapElem();
                            map.addChild("settingType", new StringElem((String) _deviceTypes.get(targetName)));
                            map.addChild("typeName", new StringElem("deviceIdList"));
                            
                            ListElem targetList = new ListElem();
                            targetList.add(targetName);
                            while (st.hasMoreTokens()) {
                                targetList.add(st.nextToken());
                            }
                            map.addChild("typeData", targetList);

                            ei = ((ListElem) vmParams.get(target)).iterator();
                            // this target's changed settings that are not part of the composite one
                            ListElem otherSettings = new ListElem();
                            while (ei.hasNext()) {

                                // Trim whitespace around the values before sending them
                                e = ei.next();
                                if (e.hasChild("value")) {
                                    e.setChild("value", new StringElem((e.getChild("value")).stringValue().trim()));
                                }
                                // Does this setting contain sub elements
                                // of a composite setting
                                if (e.hasChild("setting")) {
                                    String setName = ((StringElem) e.getChild("setting")).stringValue();
                                    if (isMemberOfCompositeSetting(setName)) {
                                        // Composite values are keyed by the last segment of the
                                        // setting name, which replaces the value read at load
                                        // time.
                                        _compositeSettingValues.put(setName.substring(setName.lastIndexOf('.') + 1), e.getChild("value"));
                                        isCompositeSetResponse = true;
                                        continue;
                                    }
                                }
                                otherSettings.add(e);
                            }
                            
                            // create a new list if a complexSetting exists.
                            ListElem le;
                            if (isCompositeSetResponse) {
                                String parameter = _compositeSettingName.substring(_compositeSettingName.indexOf('.') + 1);
                                le = getNewCompositeSetSettingList(parameter, "modify");
                                for (ei = otherSettings.iterator(); ei.hasNext(); ) {
                                    le.add(ei.next());
                                }
                            } else {                                    
                                le = (ListElem) vmParams.get(target);    
                            }
                            try {
                                sm.incrementCalls();
                                // SetSetting takes a fresh unique ID, the device selector, the
                                // value list and a null fourth argument. Each call counts on the
                                // monitor and is closed by methodSucceeded or methodFailed.
                                Element responses = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(map).add(le).add(NullElem.getInstance()));

                                Element results;
                                String state;
                                Enumeration en = responses.getChildNames();
                                while (en.hasMoreElements()) {
                                    String name = (String) en.nextElement();
                                    e = responses.getChild(name);
                                    state = e.getChild("state").stringValue();
                                    if (state.equals("ERROR")) {
                                        eventOccurred(SettingsPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(name, "getName").stringValue(), 5);
                                    } else if (state.equals("WARNING")) {
                                        results = e.getChild("results");
                                        String dname = _conduit.callMethod(name, "getName").stringValue();
                                        String dv;
                                        // loop again through all the setting we attempted to set
                                        // to see what had a warning
                                        for (Iterator variableIter = _variableManagerParameters.iterator(); variableIter.hasNext(); ) {
                                            String param = (String) variableIter.next();
                                            String settingName = param.substring(param.indexOf(".") + 1);
                                            for (Enumeration variableEnum = results.getChildNames(); variableEnum.hasMoreElements(); ) {
                                                dv = (String) variableEnum.nextElement();
                                                // Warnings are matched by prefix, so one result name
                                                // can raise messages for several parameters.
                                                if (dv.startsWith(settingName)) {
                                                    eventOccurred(SettingsPanel.this, MessageFormat.format(message, new Object[] {getParameterDisplay(param), dname, VisualProxy._labels.getString(results.getChild(dv).stringValue())}), 5);
                                                }
                                            }
                                        }
                                    }
                                }

                                sm.methodSucceeded(null, null, null, null);
                            } catch (MethodException me) {
                                sm.methodFailed(me);
                            }
                        }
                        sm.finalCall();
                    }
                });

            } else {
                sm.finalCall();
            }
        }
            
        eventOccurred(this, new String(), 3);
    }
    
    /**
     * Helper method for creating the value part of a set setting method
     * NOTE: This method does not support nested composite settings. Values
     * must be IntegerElem, NumberElem or StringElem elements.
     */
    private ListElem getNewCompositeSetSettingList(String settingName, String command) {
        ListElem listElem = new ListElem();
        MapElem map = new MapElem();
        MapElem valueMap = new MapElem();
        map.add("operation", new StringElem(command));
        map.add("setting", new StringElem(settingName));
        
        String setting;
        Object value;
        for (Iterator iter = _compositeSettingValues.keySet().iterator(); iter.hasNext(); ) {
            setting = (String) iter.next();
            value = _compositeSettingValues.get(setting);
            StringElem vElem;
            
            // All value elements should be of StringElems.  For values that
            // started as IntegerElem and NumberElem, this is just a conversion.
            // For a value that actually came from the form as a StringElem,
            // just use that value.
            if (value instanceof IntegerElem) {
                vElem = new StringElem(((IntegerElem) value).stringValue());
            } else if (value instanceof NumberElem) {
                vElem = new StringElem(((NumberElem) value).stringValue());
            } else {
                // Any value that is not numeric must already be a StringElem, or a
                // ClassCastException is thrown.
                vElem = (StringElem) value;
            }
            valueMap.add(setting, vElem);
        }

        map.add("value", valueMap);
        listElem.add(map);
        return listElem;
    }
    
    /**
     * Returns true if the given setting is one of the collected composite
     * sub-settings.
     */
    protected boolean isMemberOfCompositeSetting(String setting) {
        String compositeSetting;
        for (int i = 0; i < _compositeSettings.size(); i++) {
            compositeSetting = (String) _compositeSettings.get(i);
            if (compositeSetting.substring(compositeSetting.indexOf('.') + 1).equals(setting)) {
                return true;
            }                
        }
        return false;
    }

    /**
     * Creates a Control connected to the given setting for the device passed in
     * 
     * @return a Control connected to the given setting; if the parameter
     * cannot be represented, null is returned
     */
    protected JComponent createComponent(String target, String parameter, MVEventListener errorListener)
    {
        return createComponent(target, null, parameter, errorListener);
    }
    
    protected HashMap createComponents(String target, MVEventListener errorListener)
    {
        return createComponents(target, null, _params, errorListener);
    }

    protected HashMap createComponents(String target, List params, MVEventListener errorListener)
    {
        return createComponents(target, null, params, errorListener);
    }
    
    /**
     * Creates a JComponent connected to the given setting for the device passed in
     *
     * @return a Control connected to the given setting; if the parameter
     * cannot be represented, null is returned
     */
    protected JComponent createComponent(String target, String suffix, String parameter, MVEventListener errorListener)
    {
	    // The single parameter is passed in a list of its own that createComponents may edit for a
	    // composite setting.
	    return (JComponent) createComponents(target, suffix, new LinkedList(Collections.singletonList(parameter)), errorListener).get(parameter);
    }

    protected HashMap createComponents(String target, String suffix, MVEventListener errorListener)
    {
        return createComponents(target, suffix, _params, errorListener);
    }
    
	/**
	 * Creates several JComponents connected to the given setting for the device passed in
	 *
	 * @return a HashMap mapping the parameters to components connected to the given settings; if any 
	 * parameter cannot be represented, it is simply skipped by this method
	 */
	protected HashMap createComponents(final String target, final String suffix, List params, MVEventListener errorListener)
	{
        // Increment the number of calls so that the class knows that it hasn't finished yet
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                incrementCalls();
            }
        });
        
        // set again below only when this call reads a composite setting
        _isComposite = false;
        
        // Controls keyed by parameter followed by device
        HashMap controls = new HashMap(20);
        createVisualProxyControls(target, suffix, params, controls, errorListener);
        
        // build a muliparameter call to the data conduit for all parameters
        // that are managed by the ObjectStorageSubsystem
        createObjectStoreControls(target, suffix, params, controls);
        
        // Build a Variable Manager call to get all controls that should be managed by use of the
        // VariableManager.
        createVariableManagerControls(target, params, controls);
        
        // The HashMap created to return
        HashMap newControls = new HashMap(params.size());

		Insets normalInsets = new Insets(0, 0, 0, 0);
		Insets suffixInsets = new Insets(0, 5, 0, 0);
		
		// A composite setting read in this call swaps the first parameter for its sub-setting
		// names, so the loop below looks up the controls stored under those names. This changes
		// the caller's list in place, and it only works on a list that supports remove and add,
		// not the one Collections.singletonList gives.
		if (_isComposite) {
		    params.remove(0);
		    for (int i = 0; i < _compositeSettings.size(); i++) {
		        params.add(_compositeSettings.get(i));
		    }
		}
		
		for (Iterator iter = params.iterator(); iter.hasNext(); ) {
			String parameter = (String) iter.next();

			// For a multi-device target, each control is keyed by the whole target string, and
			// connected devices are not expanded.
			if (target.indexOf(';') != -1) {
				if (controls.containsKey(parameter + target)) {
					newControls.put(parameter, controls.get(parameter + target));
				}
				continue;
			}
			
			// Check if this setting should be for the device, it's parent or any of its the devices connected to it
			StringTokenizer st = new StringTokenizer(getTarget(target, parameter), ";");

			switch (st.countTokens()) {

			case 0:
				// the parameter does not match anything, skip it
				continue;
        

			case 1:
				// if there is only one string token, we are done with the control creating and
				// can just add this control to the newControls array
				String t = st.nextToken();
				if (controls.containsKey(parameter + t)) {
					newControls.put(parameter, controls.get(parameter + t));
				}
				continue;

			// The parameter applies to several connected devices, so one row per device is built,
			// sorted by suffix label, each with its value or "--" and an italic suffix label.
			default:
				// When dealing with connected devices, we do want the suffix label because we
				// will have a single device setting (Installed options, for example) as well as
				// connected twinax or local printer settings.

				// maps each suffix label to the device it refers to
				boolean anyControls = false;
				Map suffixToDevice = new HashMap(st.countTokens());
				SortedLinkedList suffixes = new SortedLinkedList();

				// Figure out which devices have the control setting and associate the devices to its connected suffix
				while (st.hasMoreTokens()) {
					String device = st.nextToken();
					// The suffix is null when the target had a single connected device, since
					// suffixes are only recorded when there are several.
					String suffixTitle = (String) _connectedSuffixes.get(target + "-" + device);

					suffixes.add(suffixTitle);
					suffixToDevice.put(suffixTitle, device);
					anyControls |= controls.containsKey(parameter + device);
				}

				// do we have any values to display?
				if (anyControls) {

					CompositeSettingPanel panel = new CompositeSettingPanel(this, new GridBagLayout());
					panel.setBackground(Color.white);
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.NORTHWEST;

					Iterator it = suffixes.iterator();
					gbc.gridy = 0;
					for (; it.hasNext(); gbc.gridy++) {
						String suffixTitle = (String) it.next();
						String device = (String) suffixToDevice.get(suffixTitle);

						// Only the last parameter's panel lets its rows take extra vertical space,
						// which pushes the content to the top.
						gbc.weighty = (iter.hasNext() ? 0.0 : 1.0);

						gbc.gridx = 0;
						gbc.weightx = 0.0;
						gbc.insets = normalInsets;

						JComponent comp;
						if (controls.containsKey(parameter + device)) {
							comp = (JComponent) controls.get(parameter + device);
						} else {
							comp = new EmptyValueLabel(this, "--");
						}
						panel.add(comp, gbc);

						gbc.gridx++;
						gbc.weightx = 1.0;
						gbc.insets = suffixInsets;
						comp = new ConnectedDeviceLabel(this, suffixTitle);
						comp.setFont(ITALIC_FONT);
						panel.add(comp, gbc);
					}

					newControls.put(parameter, panel);
				}
			}
		}

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                decrementCalls();
            }
        });

        return newControls;
    }

    /**
     * Fires onCallInitiated only on the change from zero outstanding calls.
     */
    protected void incrementCalls(int i) {
        if (_outstandingCalls == 0) {
            onCallInitiated();
        }
        _outstandingCalls += i;
    }

    /**
     * Records that an additional call made by this panel is outstanding
     */
    protected void incrementCalls() {
        incrementCalls(1);
    }


    /**
     * Called when setting panel makes a new call to the server where previously there were no outstanding calls.
     * @see #onAllCallsComplete()
     */
    protected void onCallInitiated () {
    }


    /**
     * Records that the given number of calls made by this panel are complete
     */
    protected void decrementCalls(int i) {
        // No check for going below zero; increments and decrements must stay paired, or
        // onAllCallsComplete fires at the wrong time or never.
        _outstandingCalls -= i;
        if (_outstandingCalls == 0) {
            onAllCallsComplete();
        }
    }

    /**
     * Records that one call made by this panel is complete
     */
    protected void decrementCalls() {
        decrementCalls(1);
    }

    /**
     * Called when all outstanding calls on this panel have completed. Subclasses may implement this method, but it is
     * not necessary.
     * @see #onCallInitiated()
     */
    protected void onAllCallsComplete() {
    }

    protected boolean checkForOutstandingCalls() {
        return _outstandingCalls > 0;
    }

    protected String getParameterDisplay(String parameter)
    {
        String category = "";

        try {
            // When enabled, the label gets the category of the shortest matching dotted prefix,
            // for example "Printer" then "Printer.paper", followed by ": ".
            if (new Boolean(_res.getValue(_key + ".useParameterCategories")).booleanValue()) {

                String match = "";

                StringTokenizer st = new StringTokenizer(parameter, ".");
                while (st.hasMoreTokens()) {
                    match += "." + st.nextToken();
                    try {
                        category = VisualProxy._labels.getString(VisualProxy._core.getValue("AdvancedFilterPanel.categories" + match)) + ": ";
                        break;
                    }
                    catch (MissingResourceException mre) {}
                }
            }
        } catch (MissingResourceException mre) {}

        return category + VisualProxy._labels.getString(VisualProxy._charac.getValue(parameter));
    }

	private void createObjectStoreControls(String target, String suffix, List params, HashMap controls) {
		
		// A single device gets its current values read now; a multi-device target gets controls
		// with no current value.
		if (target.indexOf(';') == -1) {
			// Keys asked for by more than one parameter for the same device are requested once;
			// the later parameter is recorded here and gets a copy of the same value.
			final Map redundantKeys = new HashMap(1, 2);
			final Vector v = new Vector(params.size(), 2);
			final Map storeKeys = new HashMap(params.size());

			// first, build the list of keys
			for (Iterator iter = params.iterator(); iter.hasNext(); ) {
				String parameter = (String) iter.next();
				String index;

				if (!_objectStoreParameters.contains(parameter)) continue;

				if (suffix != null) {
					index = "";
					// With a suffix, every "*" in the parameter after its first dot is replaced by
					// the suffix; for example ".tray*.size" with suffix "2" becomes ".tray2.size".
					StringTokenizer st = new StringTokenizer(parameter.substring(parameter.indexOf('.')), "*", true);
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						index += token.equals("*") ? suffix : token;
					}
				} else {
					index = parameter.substring(parameter.indexOf('.'));
				}

				StringTokenizer st = new StringTokenizer(getTarget(target, parameter), ";");
				while (st.hasMoreTokens()) {
					String t = st.nextToken();
					if (!v.contains(t + index)) {
						v.add(t + index);
						storeKeys.put(t + index, parameter + "\n" + t);
					} else {
						redundantKeys.put(t + index, parameter + "\n" + t);
					}

				}
			}

			if (v.size() > 0) {
				// make the request in all ui settings
				
				final HashMap result = new HashMap(v.size());
				// Local monitor that blocks this thread until every requested key has been
				// answered, either with data or as a failure.
				final Object lock = new Object();
				synchronized (lock) {
					final List complete = new LinkedList();
					_conduit.getData(v, new DataListener() {
						public void dataRequestFailed(GetDataException gde) {
							for (Enumeration en = gde.getParams().keys(); en.hasMoreElements(); ) {
								complete.add(en.nextElement());
							}
							if (complete.size() == v.size()) {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						}

						public void dataUpdate(Hashtable table) {
							for (Enumeration args = table.keys(); args.hasMoreElements(); ) {
								String name = (String) args.nextElement();
								result.put(storeKeys.get(name), table.get(name));
								if (redundantKeys.containsKey(name)) {
									result.put(redundantKeys.get(name), table.get(name));
								}
								complete.add(name);
							}
							// If this is the final update, notify any threads that
							// are waiting for all updates to complete
							if (complete.size() == v.size()) {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						}
					});

					// The listener may have finished before this check, so waiting only when
					// results are still missing avoids blocking forever. Holding lock from before
					// getData means a notifyAll from the listener cannot be lost between this
					// check and wait().
					if (complete.size() < v.size()) {
						try {
							lock.wait();
						} catch (InterruptedException ie) {
							// continue with the data received so far
						}
					}
				}

				// Result keys are "parameter\ntarget", so each control is stored in controls under
				// parameter + target.
				for (Iterator it = result.keySet().iterator(); it.hasNext(); ) {
					String tmp = (String) it.next();
					StringTokenizer st = new StringTokenizer(tmp, "\n");
					String parameter = st.nextToken();
					String target2 = st.nextToken();
					Control c = _factory.createObjectStoreControl(parameter, suffix, target2, (Element) result.get(tmp));
					c.addListener(this);
					controls.put(parameter + target2, c);
					_controls.add(c);
				}
			}

		} else {
			for (Iterator iter = params.iterator(); iter.hasNext(); ) {
				String parameter = (String) iter.next();

				if (_objectStoreParameters.contains(parameter)) {
					Control c = _factory.createObjectStoreControl(parameter, suffix, target, null);
					c.addListener(this);
					controls.put(parameter + target, c);
					_controls.add(c);
				}
			}
		}
	}

	private void createVariableManagerControls(String target, List params, HashMap controls) {
		HashMap targetParams = new HashMap(params.size(), 2);
		HashMap paramKeys = new HashMap(params.size());

        if (target.indexOf(';') == -1) {
            for (Iterator iter = params.iterator(); iter.hasNext(); ) {
                String parameter = (String) iter.next();

                if (!_variableManagerParameters.contains(parameter)) continue;

                // The setting name sent to the setting manager is the parameter without its
                // leading device-type segment.
                String settingName = parameter.substring(parameter.indexOf('.') + 1);

                StringTokenizer st = new StringTokenizer(getTarget(target, parameter), ";");
                while (st.hasMoreTokens()) {
                    String t = st.nextToken();
                    if (!targetParams.containsKey(t)) {
                        targetParams.put(t, new ListElem());
                    }
                    ((ListElem) targetParams.get(t)).add(settingName);
                    // Lets each returned setting name be mapped back to "device\nparameter".
                    paramKeys.put(t + settingName, t + "\n" + parameter);
                }
            }
        } else {
            for (Iterator iter = params.iterator(); iter.hasNext(); ) {
                String parameter = (String) iter.next();

                if (!_variableManagerParameters.contains(parameter)) continue;

                String tmp = getTarget(target, parameter);
                if (!targetParams.containsKey(tmp)) {
                    targetParams.put(tmp, new ListElem());
                }
                String settingName = parameter.substring(parameter.indexOf('.') + 1);
                ((ListElem) targetParams.get(tmp)).add(settingName);
                paramKeys.put(tmp + settingName, tmp + "\n" + parameter);
            }
        }

        if (targetParams.size() > 0) {
            Element e;
            final HashMap result = new HashMap(params.size());
			MapElem map = new MapElem();
			map.addChild("typeName", new StringElem("deviceIdList"));
			for (Iterator iter = targetParams.keySet().iterator(); iter.hasNext(); ) {
				String device = (String) iter.next();
				ListElem le = new ListElem();
				StringTokenizer st = new StringTokenizer(device, ";");
				String t = st.nextToken();
				le.add(t);
				while (st.hasMoreTokens()) {
					le.add(st.nextToken());
				}
				map.addChild("typeData", le);
				map.addChild("settingType", new StringElem((String) _deviceTypes.get(t)));
				try {
                    // A failed call for one device is ignored, and that device simply gets no
                    // controls.
                    e = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(map).add(targetParams.get(device)));
					for (Enumeration en = e.getChildNames(); en.hasMoreElements(); ) {
						String key = (String) en.nextElement();
						result.put(paramKeys.get(device + key), e.getChild(key));
					}
				} catch (MethodException me) {
				}
			}

            // Create the controls from the setting information of each device;
            // composite settings get one control per field.
            MapElem updateElem;
            String errorText;
            String errorMessage;
            for (Iterator iter = result.keySet().iterator(); iter.hasNext(); ) {
			
                // The key in the result hashmap is a combination of the device and 
                // parameter key from which the hashtable object is made from.
                String tmp = (String) iter.next();
                StringTokenizer st = new StringTokenizer(tmp, "\n");
                String target2 = st.nextToken();
                String parameter = st.nextToken();
			
			boolean isCompositeError = false;
			String commandType = "";
			Element complexSetting = null;
			
			Element e2 = (Element) result.get(tmp);
			
			// A "variableInformation" block marks a setting with a command type. A
			// "compositeError" is reported as an event (type 5) and no control is created for that
			// parameter.
			if (e2.hasChild("variableInformation")) {
			    complexSetting = e2.getChild("variableInformation");
			    commandType = ((StringElem) complexSetting.getChild("commandType")).stringValue();
			} else if (e2.hasChild("compositeError")) {

			    String errorMessageFormat = VisualProxy._labels.getString("XCouldNotBeRetrievedFromYZ");
			    errorText = VisualProxy._labels.getString(((StringElem) e2.getChild("compositeError")).stringValue());
			    String devicePrintName = "Unknown device";
			    try {
			        devicePrintName = _conduit.callMethod(_target, "getName").stringValue();
			    } catch (MethodException me) {
			    }

			    errorMessage = getParameterDisplay(parameter);

			    eventOccurred(this, MessageFormat.format(errorMessageFormat, new Object[] {errorMessage, devicePrintName, errorText}), 5);
			    isCompositeError = true;
			}

			// Composite is the only command type whose setting block
			// contains sub elements.
			if (commandType.equals("Composite")) {

			    _isComposite = true;
			    // synchronize names the composite setting it sends by this
			    _compositeSettingName = parameter;

			    // current is a map elem within the current mapelem.
			    Element current = ((MapElem) result.get(tmp)).getChild("current").getChild(0);

			    ElementIterator ei = ((ListElem) complexSetting.getChild("fields")).iterator();
			    MapElem complexSet;

			    while (ei.hasNext()) {
				complexSet = (MapElem) ei.next();
				String settingName = ((StringElem) complexSet.getChild("title")).stringValue();
				// Each field gets its own current value, so its control can show it.
				complexSet.add("current", ((MapElem) current).getChild(settingName));

				// create a list of setting names that are within the composite control.
				_compositeSubSettingName = parameter.substring(0, parameter.lastIndexOf('.') + 1) + settingName;
				_compositeSettings.add(_compositeSubSettingName);
				    
				Element currentValue = ((MapElem) current).getChild(settingName);
				String key;
				if (currentValue instanceof IntegerElem) {
				    key = ((IntegerElem) currentValue).stringValue();
				} else if (currentValue instanceof NumberElem) {
				    key = ((NumberElem) currentValue).stringValue();
				} else {              
				    key = ((StringElem) currentValue).stringValue();
				}

				// When the field offers "<value>.value", that display element is stored in place
				// of the raw value; for example current "3 " looks up "3.value".
				key = key.trim() + ".value"; // trim whitespace from the value
				Element valueElem;
				if (complexSet.hasChild(key)) {
				    valueElem = complexSet.getChild(key);
				} else {
				    valueElem = currentValue;
				}

				_compositeSettingValues.put(_compositeSubSettingName.substring(_compositeSubSettingName.lastIndexOf('.') + 1), valueElem);

				Control control = _factory.createVariableManagerControl(_compositeSubSettingName, target2, complexSet);

				populateControlsHashMap(control, controls, _compositeSubSettingName, target2);
			    }

			} else {
			
			    if (!isCompositeError) {
				updateElem = (MapElem) result.get(tmp);
				Control control = _factory.createVariableManagerControl(parameter, target2, updateElem);

				populateControlsHashMap(control, controls, parameter, target2);
			    }
			}
		}
	}
        }

        private void createVisualProxyControls(String target, String suffix, List params, HashMap controls, MVEventListener errorListener) {
            Map specialParams = new HashMap(params.size());
            for (Iterator it = params.iterator(); it.hasNext(); ) {
                String param = (String) it.next();
                if (_specialProxyParameters.containsKey(param)) {
                    String proxyClass = (String) _specialProxyParameters.get(param);
                    if (target.indexOf(';') == -1) {
                        StringTokenizer st = new StringTokenizer(getTarget(target, param), ";");
                        while (st.hasMoreTokens()) {
                            specialParams.put(param + "\n" + st.nextToken(), proxyClass);
                        }
                    } else {
                        specialParams.put(param + "\n" + getTarget(target, param), proxyClass);
                    }
                }
            }
            // Create controls for each of these params
            for (Iterator it = specialParams.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                StringTokenizer st = new StringTokenizer(key, "\n");
                String param = st.nextToken();
                String target2 = st.nextToken();
                String proxyClass = (String) specialParams.get(key);
                Hashtable config;
                if (VisualProxy._core.containsKey("SettingsPanel.settings." + param + ".proxydata")) {
                    config = VisualProxy._core.getSettings("SettingsPanel.settings." + param + ".proxydata");
                } else {
                    config = new Hashtable(3);
                }
                config.put("Target", target2);
                config.put("ReadOnly", new Boolean(_readonly));
                if (suffix != null) {
                    String p = "";
                    // Here the "*" replacement drops the first dot segment, unlike the
                    // object-store path, which keeps the leading dot.
                    StringTokenizer st2 = new StringTokenizer(param.substring(param.indexOf('.') + 1), "*", true);
                    while (st2.hasMoreTokens()) {
                        String token = st2.nextToken();
                        p += token.equals("*") ? suffix : token;
                    }
                    config.put("Parameter", p);
                } else {
                    config.put("Parameter", param.substring(param.indexOf('.') + 1));
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        incrementCalls();
                    }
                });
                // Each proxy registers for events of type 2 and type 10, and eventOccurred turns
                // each type 10 event into a decrement. That pairs it with the increment queued
                // above.
                MVEventSource evt = _conduit.requestVisualProxy(proxyClass, config);
                evt.registerForEvent(2, this);
                evt.registerForEvent(10, this);
                evt.registerForEvent(10, errorListener);
                _proxies.add(evt);
                controls.put(param + target2, evt);
            }
        }

        private void populateControlsHashMap(Control c, HashMap controls, String parameter, String target) {
            c.addListener(this);
            // A composite setting's controls come with their sub-setting names as the parameter.
            controls.put(parameter + target, c);
            _controls.add(c);
        }

	/**
	 * Resolves which devices a parameter applies to, as a semicolon-separated list. A target
	 * matches itself when it is an SNMP printer or the parameter starts with its device type or
	 * with "Device"; otherwise each connected device whose type prefixes the parameter is listed
	 * instead. An empty result means the parameter applies to no device. Every token must already
	 * be in _deviceTypes, and non-SNMP targets must have a _connectedDevices entry, or this throws
	 * NullPointerException.
	 */
	private String getTarget(String target, String parameter) {
		String ret = "";
		StringTokenizer st = new StringTokenizer(target, ";");
		while(st.hasMoreTokens()) {
			String t = st.nextToken();
			String dt = (String) _deviceTypes.get(t);
			if (dt.equals("SNMPPrinter") || parameter.startsWith(dt) || parameter.startsWith("Device")) {
				ret += (ret.length() > 0 ? ";" : "") + t;
			} else {
				Iterator it = ((List) _connectedDevices.get(t)).iterator();
				while (it.hasNext()) {
					String connectedDevice = (String) it.next();
					if (parameter.startsWith((String) _deviceTypes.get(connectedDevice))) {
						ret += (ret.length() > 0 ? ";" : "") + connectedDevice;
					}
				}
			}
		}
		return ret;
	}

}
