/*
 * Shows a sorted table of destination-setting rows for one or more devices and keeps the user's
 * changes as pending add, modify and remove maps until synchronize sends them to the setting
 * manager. initialize sorts each target into a category, records its first connected device and
 * fetches setting info. createTableInfo then reads the fields, primary key, supported operations
 * and current rows, builds the table and buttons, and fills the rows. Add and Edit open a
 * DestinationSettingsPanel dialog, and dialogAboutToClose turns its values into queued maps and
 * redrawn rows; onRemove and onRemoveAll queue removals. _rowHash holds rows loaded from the
 * current data and _rowAdd holds rows added in this session; together they decide how each later
 * change is queued.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NonterminalElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class DestinationSettingsTable extends MVPanel implements MVDialogListener
{
	/**
	 * One device id, or several joined by ";"; the presence of ";" selects the multi-target paths
	 * in initialize and synchronize.
	 */
	protected String 	 _target;
	
	String				 _key;
	
	/**
	 * Device id to a LinkedList with the name of its first connected device; filled only for
	 * non-SNMPPrinter targets that report at least one.
	 */
	HashMap				 _connectedDevices = new HashMap(20);

	/**
	 * Keyed by "device-connectedDevice"; holds a "(label)" suffix, stored only when the device
	 * reports more than one connected child.
	 */
	HashMap				 _connectedSuffixes = new HashMap(20);
	
	/**
	 * Device id to category string; getTarget and manageInfo look every target up here, so
	 * initialize must have filled it first.
	 */
	HashMap				 _deviceTypes = new HashMap(20);
	
	/**
	 * Setting paths read from configuration; the part before the first "." is dropped to get the
	 * setting name that is matched or requested.
	 */
	LinkedList			 _params = new LinkedList();
	
	/**
	 * Elements of the "current" list, one per table row; setTableData replaces the whole vector.
	 */
	Vector				 _current = new  Vector(2,1);
			
	/**
	 * Field description maps in column order; each has a "title" and choice fields also carry
	 * "N.value"/"N.text" pairs.
	 */
	Vector				 _fields = new  Vector(2,1);
			
	/**
	 * Rows loaded from _current, keyed by the primary-key column value and holding stored values
	 * rather than display text.
	 */
	Hashtable			 _rowHash = new Hashtable(10);
	
	/**
	 * Rows added in this session, in the same form as _rowHash; row selection falls back to it
	 * when a key is not in _rowHash.
	 */
	Hashtable			 _rowAdd = new Hashtable(10);
	
	/**
	 * StringElem operation names; createTable adds a button for each of add, modify, remove and
	 * removeAll found here.
	 */
	Vector				 _supportedOperations = new Vector(2,1);
	
	/**
	 * Column titles taken from _fields in the same order; also the child names read from each
	 * current row map.
	 */
	String[] 			 _tableColumns;

	SortedTable 		 _table;
	
	MVPButton 			 _addButton;

	MVPButton 			 _editButton;

	MVPButton 			 _removeButton;

	MVPButton 			 _removeAllButton;
	
	/**
	 * Last dotted segment of the setting name; combined with "Destinations" it forms the label key
	 * for the title, and createTable upper-cases its first letter.
	 */
	String				 _functionString;
	
	VisualProxy          _destinationProxy;

	MVDialog             _dialog;

	/**
	 * Only the first listener in this vector is ever told about changes.
	 */
	Vector 			     _compositeListeners = new Vector();

	/**
	 * "Add" or "Edit", set by onAdd or onEdit and read when the dialog closes to decide which
	 * pending vector gets the result.
	 */
	String 				 _operation;
	
	/**
	 * Setting name placed in the "setting" field of every SetSetting change.
	 */
	String				 _settingString;
	
	/**
	 * Title-to-stored-value maps for rows added since the last synchronize.
	 */
	Vector 				 _addMaps = new Vector();
	
	/**
	 * Same form as the add maps plus a "modifyName" child holding the row's key before the edit.
	 */
	Vector 				 _editMaps = new Vector();
	
	/**
	 * Title-to-value maps of rows to delete, sent with the "remove" operation.
	 */
	Vector 				 _removeMaps = new Vector();
	
	/**
	 * One title-to-value map per loaded row, rebuilt by populateTableRows and pruned when rows are
	 * removed or edited.
	 */
	Vector 				 _existingMaps = new Vector();

	/**
	 * Column index of the unique row key, read from variableInformation.primaryKey; -1 until
	 * createTableInfo runs.
	 */
	int					 _primaryKey = -1;
	
	private Vector		 _selectedRow;
	
	int					 _selectedRowIndex = -1;
	
	/**
	 * Once set, a single-target synchronize sends removeAll before the queued adds, edits and
	 * removes.
	 */
	private boolean      _flagRemove = false;
	
	/**
	 * Setting-info map that holds "current" and "variableInformation"; arrangeTableData checks it
	 * for "current".
	 */
	private MapElem		 _resultMap;
	
	/**
	 * Display values from the last dialog result, in field order.
	 */
	private Vector		 _valueVector;
	
	/**
	 * Stored values from the last dialog result, in field order; element 0 is used as the row key.
	 */
	private Vector		 _valueVector2;
	
	/**
	 * Title-to-stored-value map from the last dialog result, queued as an add or edit map.
	 */
	private MapElem		 _mapValue;
	
	private MapElem		 _mapExisting;
	
	/**
	 * Listener record given to the dialog, kept so shutDown can remove the same object.
	 */
	private Hashtable	 _hashListener;

	/**
	 * Must run before any table method, because createTable, reached from here, is what creates
	 * _table; conduit failures are caught and shown as an error label instead.
	 */
	public void initialize ()
	{
		try
		{			
			StringTokenizer tk = new StringTokenizer(_target, ";");
			
			while (tk.hasMoreTokens())
			{
				String strDevice = tk.nextToken();
				String strDeviceCategory;
				
				// A familyId below -1 gives PrintServer, -1 through 65536 gives Printer, and
				// anything larger gives SNMPPrinter.
				int nFamilyID = 
					_conduit.getData(strDevice + ".familyId").intValue();
				
				if ( nFamilyID < -1 )
				{
					strDeviceCategory = "PrintServer";
				}
				else if ( nFamilyID <= 65536 )
				{
					strDeviceCategory = "Printer";
				}
				else
				{
					strDeviceCategory = "SNMPPrinter";
				}
				
				_deviceTypes.put(strDevice, strDeviceCategory); 
				
				if (!strDeviceCategory.equals("SNMPPrinter"))
				{
					LinkedList collection = new LinkedList();

					// Each child of connectedDevices is a map with at least a "name"; only the
					// first child is read.
					Element elem = _conduit.getData(strDevice + ".connectedDevices");
					
					ElementIterator print = elem.iterator(); 
							
					// Only the first connected device is recorded
					if (!print.hasNext())
					{
						continue;
					}

					Element printer = print.next();
				
					String strConnectedDevice = printer.getChild("name").stringValue();
					
					collection.add(strConnectedDevice);
					
					String strConnectedDeviceCategory = 
						_conduit.getData(strConnectedDevice + ".category").stringValue();

					_deviceTypes.put(strConnectedDevice, strConnectedDeviceCategory); 
					
					// The suffix label key is read from the printer's child named "connectedTo" +
					// category + "Via", e.g. "connectedToPrinterVia" for a Printer target; a
					// missing label gives "(Unknown)".
					if ( elem.getNumChildren() > 1 )
					{
						String suffix; 
						
						try
						{
							suffix = 	 "(" +
							VisualProxy._labels.getStringWithException
							( printer.getChild("connectedTo" +
												strDeviceCategory + 
												"Via").stringValue()
							) +	")";
						}
						catch (MissingResourceException mrx)
						{
							suffix = 	 "(" + 
							VisualProxy._labels.getString("Unknown") + ")";
						}	
						
						_connectedSuffixes.put(strDevice+"-"+strConnectedDevice, suffix);
					}

					
					_connectedDevices.put(strDevice, collection);	
				}
			}

			// Several targets: look the setting up among the print server settings
			if ((_target != null) && (_target.indexOf(";") > -1))
			{
				HashMap packageSettings = new HashMap(50);
                
				extractSettings
				(
					"",
					_conduit.callRule
					(
						"CallService",
						new ListElem().add("DevicePolicy").add("Configure").
                        add(new ListElem().add("GetSettingInfoByType").
                        add(new ListElem().add("PrintServer")))
					),
					packageSettings
				);
				
				Iterator items = packageSettings.keySet().iterator(); 
				
				while (items.hasNext())
				{
					String temp = (String)items.next();

					Iterator item = _params.iterator(); 
					
					while (item.hasNext())
					{
						String setting = (String)item.next();
						
						int start = setting.indexOf(".") + 1;
						
						String settingName = setting.substring(start); 
						
						if (settingName.equals(temp))
						{
							Element packageSetting = 
								(Element)packageSettings.get(temp);

							_settingString = temp;
							int temp_start = temp.lastIndexOf(".") + 1;
							_functionString = temp.substring(temp_start);
							// Create table with info 
							createTableInfo(packageSetting);
							
							// Returning here shows only the first matching setting; if no param
							// matches, no table is built.
							return;							
						}					
					}
				}
			}

			else if (_target != null)
			{
				// Create table with info 
				createTableInfo(manageInfo());
			}
		}
		catch (OutputConduitException ex)
		{
			// The error view is built on the Swing event thread, replacing whatever the panel
			// already held.
			SwingUtilities.invokeLater
			(
				new Runnable()
				{
					public void run()
					{
						removeAll();
						
						setLayout(new BorderLayout());
						
						setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
					
						JLabel label = new JLabel(VisualProxy._labels.getString("Error"));
						label.setBackground(Color.white);
						label.setOpaque(true);
						label.setBorder
						(
							BorderFactory.createCompoundBorder
							(
								BorderFactory.createLineBorder(Color.darkGray),
								BorderFactory.createEmptyBorder(10,10,10,10)
							)
						);
						
						add(label,BorderLayout.NORTH);
						
						revalidate();
						
						repaint();
					}
				}
			);
			
		}		
	}
	
	/**
	 * Sends each queued change as its own SetSetting call and counts every call on one monitor;
	 * finalCall closes the batch and event 3 is raised last.
	 */
	public void synchronize(SynchronizationListener listener)
	{	
		SynchronizationMonitor monitor = 
			new SynchronizationMonitor ( this, listener, false );
		
		// Device group sent with every call: settingType PrintServer, typeName deviceIdList and a
		// typeData list of device ids.
		MapElem groupOfDevices = new MapElem();
		
		groupOfDevices.addChild("settingType", new StringElem("PrintServer"));
		groupOfDevices.addChild("typeName", new StringElem("deviceIdList"));
		
		ListElem deviceIdList = new ListElem();
		
		// With several targets, only pending adds are sent, one SetSetting per device and per add
		// map. Each device gets a device id list of its own.
		if (_target.indexOf(";") > -1)
		{
			StringTokenizer tk = new StringTokenizer(_target, ";");
			
			while (tk.hasMoreTokens())
			{
				String device = tk.nextToken();
				// A fresh one-element list per device, so each add is sent once per device, e.g.
				// two targets and three adds give six calls.
				deviceIdList = new ListElem();
				deviceIdList.add(device);
				groupOfDevices.addChild("typeData", deviceIdList);
				// add			
				if (_addMaps.size() > 0)
				{									
					for (int i = 0; i < _addMaps.size(); i++)
					{						
						MapElem eleChanges = new MapElem();
						
						// Build the SetSetting data
						eleChanges.addChild("setting", new StringElem(_settingString));
						eleChanges.addChild("operation", new StringElem("add"));
						
						eleChanges.addChild("value", (MapElem)_addMaps.elementAt(i));
						
						///////////////////////////////////////////////////////////
						// SET the Setting
						///////////////////////////////////////////////////////////
						try
						{ 
							// The call is counted before it is made, so the monitor expects one
							// result per queued change.
							monitor.incrementCalls();
	
							// Each SetSetting gets a new id from GetUniqueId, the device group, a
							// one-element change list and a null last argument.
							_conduit.callMethod
							(
								"settingManager", 
								"SetSetting", 
								new ListElem().
								  add(_conduit.callMethod("settingManager", "GetUniqueId")).
								  add(groupOfDevices).
								  add(new ListElem().add(eleChanges)).
								  add(NullElem.getInstance())
							);
						}
						catch (MethodException mx)
						{
							monitor.methodFailed(mx);
						}
								
						monitor.methodSucceeded(null,null,null,null);
					}
				}
			}
		}
		else
		{
			// SetSetting
			deviceIdList.add(_target);
			
			groupOfDevices.addChild("typeData", deviceIdList);
			
			// Flag Remove, indicating removeAll 
			if ( _flagRemove )
			{				
				// removeAll carries an empty value map and is sent before the adds, so rows added
				// after Remove All survive the clear.
				MapElem eleChanges = new MapElem();
				
				// Build the SetSetting data
				eleChanges.addChild("setting", new StringElem(_settingString));
				eleChanges.addChild("operation", new StringElem("removeAll"));
				
				eleChanges.addChild("value", new MapElem());
				
				try
				{
					monitor.incrementCalls();

					Element results = _conduit.callMethod
					("settingManager", "SetSetting", new ListElem()
							.add(_conduit.callMethod("settingManager", "GetUniqueId"))
							.add(groupOfDevices).add(new ListElem().add(eleChanges))
							.add(NullElem.getInstance()));
							
					// The reply has one child per device, each with a "state"; ERROR raises event
					// 5 with the localized message and the device name, and WARNING raises event 5
					// with an empty text.
					Enumeration children = results.getChildNames();
					
					while (children.hasMoreElements())
					{
						String device = (String) children.nextElement();
							
						String state = 
							results.getChild(device).getChild("state").stringValue();
							
						if (state.equals("ERROR"))
						{
							String name = 
								_conduit.callMethod(device, "getName").stringValue();
								
							eventOccurred(this, 
								VisualProxy._labels.getString("ErrorApplyingSettingsChanges") +" - "+ name, 
								5);
						}
						else if (state.equals("WARNING"))
						{
							eventOccurred(this, new String(""), 5);
						}
					}
				}
				catch (MethodException mx)
				{
					monitor.methodFailed(mx);
				}
				
				monitor.methodSucceeded(null,null,null,null);
			}

			// Adds are sent before modifies and removes; each map goes with operation "add".
			if (_addMaps.size() > 0)
			{									
				for (int i = 0; i < _addMaps.size(); i++)
				{						
					MapElem eleChanges = new MapElem();
					
					// Build the SetSetting data
					eleChanges.addChild("setting", new StringElem(_settingString));
					eleChanges.addChild("operation", new StringElem("add"));
					
					eleChanges.addChild("value", (MapElem)_addMaps.elementAt(i));
					
					///////////////////////////////////////////////////////////
					// SET the Setting
					///////////////////////////////////////////////////////////
					try
					{ 
						monitor.incrementCalls();

						Element results = _conduit.callMethod
						("settingManager", "SetSetting", new ListElem()
								.add(_conduit.callMethod("settingManager", "GetUniqueId"))
								.add(groupOfDevices).add(new ListElem().add(eleChanges))
								.add(NullElem.getInstance()));
								
						Enumeration children = results.getChildNames();
						
						while (children.hasMoreElements())
						{
							String device = (String) children.nextElement();
								
							String state = 
								results.getChild(device).getChild("state").stringValue();
								
							if (state.equals("ERROR"))
							{
								String name = 
									_conduit.callMethod(device, "getName").stringValue();
									
								eventOccurred(this, 
									VisualProxy._labels.getString("ErrorApplyingSettingsChanges") +" - "+ name, 
									5);
							}
							else if (state.equals("WARNING"))
							{
								eventOccurred(this, new String(""), 5);
							}
						}
					}
					catch (MethodException mx)
					{
						monitor.methodFailed(mx);
					}
					
					monitor.methodSucceeded(null,null,null,null);
				}
			}
			
			// Edit maps carry "modifyName" so the setting manager can find the row under its old
			// key.
			if (_editMaps.size() > 0)
			{								
				for (int i = 0; i < _editMaps.size(); i++)
				{						
					MapElem eleChanges = new MapElem();
					
					// Build the SetSetting data
					eleChanges.addChild("setting", new StringElem(_settingString));
					eleChanges.addChild("operation", new StringElem("modify"));
					
					eleChanges.addChild("value", (MapElem)_editMaps.elementAt(i));
					
					///////////////////////////////////////////////////////////
					// SET the Setting
					///////////////////////////////////////////////////////////
					try
					{ 
						monitor.incrementCalls();
						
						_conduit.callMethod
						(
							"settingManager", 
							"SetSetting", 
							new ListElem().
							  add(_conduit.callMethod("settingManager", "GetUniqueId")).
							  add(groupOfDevices).
							  add(new ListElem().add(eleChanges)).
							  add(NullElem.getInstance())
						);
					}
					catch (MethodException mx)
					{
						monitor.methodFailed(mx);
					}
							
					monitor.methodSucceeded(null,null,null,null);
				}
			}
			
			// Remove maps hold the row's column values keyed by field title.
			if (_removeMaps.size() > 0)
			{								
				for (int i = 0; i < _removeMaps.size(); i++)
				{						
					MapElem eleChanges = new MapElem();
					
					// Build the SetSetting data
					eleChanges.addChild("setting", new StringElem(_settingString));
					eleChanges.addChild("operation", new StringElem("remove"));
					
					eleChanges.addChild("value", (MapElem)_removeMaps.elementAt(i));
					
					///////////////////////////////////////////////////////////
					// SET the Setting
					///////////////////////////////////////////////////////////
					try
					{ 
						monitor.incrementCalls();
	
						_conduit.callMethod
						(
							"settingManager", 
							"SetSetting", 
							new ListElem().
							  add(_conduit.callMethod("settingManager", "GetUniqueId")).
							  add(groupOfDevices).
							  add(new ListElem().add(eleChanges)).
							  add(NullElem.getInstance())
						);
					}
					catch (MethodException mx)
					{
						monitor.methodFailed(mx);
					}
							
					monitor.methodSucceeded(null,null,null,null);
				}
			}
		}
		
		// Called after every call has been counted and made, so the monitor can report the whole
		// batch.
		monitor.finalCall();
		
		eventOccurred(this, new String(), 3);		
	}
	
	/**
	 * Replaces the row source and enables Remove All only when it holds rows; the rows are
	 * appended through populateTableRows, and no renderer is removed here.
	 */
	public void setTableData(Vector vector)
	{
		_current = vector;
		
		if (_current.size() > 0) _removeAllButton.setEnabled(true);
		else _removeAllButton.setEnabled(false);
		
		populateTableRows();
	}

	/**
	 * Drops all loaded rows and renderers and marks a pending removeAll, but leaves the queued
	 * add, edit and remove maps as they are.
	 */
	public void clearTableData()
	{
		Enumeration rows;
		
		for (rows = _rowHash.keys(); rows.hasMoreElements();)
		{
			String nameOfDestination = (String) rows.nextElement();
			_rowHash.remove(nameOfDestination);
		}
		
		// Flag Remove
		_flagRemove = true;
		
		SortedTableModel model = (SortedTableModel)_table.getModel();
		model.removeAllRenderers();
		
	}

	/**
	 * Returns the live pending vector itself, so callers see and affect later changes.
	 */
	public Vector getAddedData()
	{
		return _addMaps;
	}

	public Vector getEditedData()
	{
		return _editMaps;
	}

	public Vector getExistingData()
	{
		return _existingMaps;
	}

	/**
	 * Called as the Add or Edit dialog closes; each settingData entry is a Vector of [field info
	 * map with "title", value map with "value"]. Returns [""] when the row was queued,
	 * ["ERROR","DuplicateNameExists"] on a key clash, and an empty vector when there was no data
	 * or an edit kept its own key.
	 */
	public Vector dialogAboutToClose(MVDialog dlg, String id)
	{		
		DestinationSettingsPanel panel = (DestinationSettingsPanel)_destinationProxy;
		Vector settingData = panel.getSettingData();
		_valueVector = new Vector(2,1);
		_valueVector2 = new Vector(2,1);
		Vector errorVector = new Vector(2,1);
		_mapValue = new MapElem();

		if (settingData != null && settingData.size() > 0)
		{
			// Preparing data for table
			for (int i = 0; i < settingData.size(); i++)
			{
				Vector vec = (Vector)settingData.elementAt(i);
				String display = "";
				String toStore = "";
				HashMap hash = (HashMap)vec.elementAt(0);
				HashMap hashValueSet = (HashMap)vec.elementAt(1);
				String name = (String)hash.get("title");
				
				Element value = (Element)hashValueSet.get("value");	
								
				// A ListElem value is a (stored, display) pair, e.g. ("2","Two") stores "2" and
				// shows "Two"; a plain value serves as both.
				if (value instanceof ListElem)
				{
					toStore = value.getChild(0).stringValue();
					display = value.getChild(1).stringValue();
				}
				else
				{
					toStore = value.stringValue();
					display = toStore;
				}

				// building the map for add
				_mapValue.addChild(name, new StringElem(toStore));

				// vector for showing in Table
				_valueVector.addElement(display);				
				_valueVector2.addElement(toStore);
			}

			// The first column's stored value must be new to both the loaded and the added rows
			// for the result to be taken as is.
			if(!(_rowHash.containsKey(_valueVector2.elementAt(0)) || _rowAdd.containsKey(_valueVector2.elementAt(0))))
			{
				errorVector.addElement("");
				
				if (_operation != null && _operation.equals("Add"))
				{
					_addMaps.addElement(_mapValue);
					
					RowRenderer rows = new RowRenderer(_valueVector);
	
					SortedTableModel model = (SortedTableModel)_table.getModel();
					
					model.addRenderer(rows);
	
					// Keyed by the primary-key column so row selection can find the added row
					// again.
					_rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
	
					_removeAllButton.setEnabled(true);
					
				}
				else if (_operation != null && _operation.equals("Edit"))
				{
					edit();
				}
				
				// Listeners are told only after the change is queued and the table updated.
				if (_compositeListeners.size() > 0)
				{
					CompositeSettingsListener listener = (CompositeSettingsListener) 
					_compositeListeners.elementAt(0);

					listener.settingsChanged();
				}
			}
			else
			{
				if (_operation != null)
				{
					if (_operation.equals("Add"))
					{
						errorVector.addElement("ERROR");
						errorVector.addElement("DuplicateNameExists");
					}
					else if (_operation.equals("Edit"))
					{
						// On Edit, a clash is accepted only when the key equals the selected row's
						// own key, i.e. the key was not changed.
						String name = (String)getSelectedRow().elementAt(_primaryKey);
						
						if (!((String)_valueVector2.elementAt(0)).equals(name))
						{
							errorVector.addElement("ERROR");
							errorVector.addElement("DuplicateNameExists");
						}
						else
						{
							edit();
							
							if (_compositeListeners.size() > 0)
							{
								CompositeSettingsListener listener = (CompositeSettingsListener) 
								_compositeListeners.elementAt(0);

								listener.settingsChanged();
							}
						}
					}
				}
			}

		}

		// Event 2 is raised whatever the outcome, even when nothing was queued.
		eventOccurred(this, new String(), 2);		
		
		return errorVector;
	}
		
	public void dialogClosing(MVDialog dlg, String id)
	{
	}

	public void dialogOpening(MVDialog dlg)
	{
	}

	public void addCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.addElement(listener);
	}

	public void removeCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.removeElement(listener);
	}

	/**
	 * Unregisters from the last dialog proxy and removes the listener record that was registered
	 * with the dialog.
	 */
	public void shutDown()
	{
		if (_destinationProxy != null)
		{
			_destinationProxy.unregisterForEvent(2, this);
			_destinationProxy.unregisterForEvent(3, this);
		}
		if (_dialog != null)
		{
			_dialog.removeMVDialogListener(_hashListener);
		}
		super.shutDown();
	}

	public int getRowCount()
	{
		return _table.getRowCount();
	}

	/**
	 * Opens the dialog with the field descriptions, localized title, function and primary-key
	 * index; the result comes back through dialogAboutToClose.
	 */
	void onAdd()
	{
		_operation = "Add";
		
		// Start up destination settings dialog
		Hashtable hash = new Hashtable(3);
		hash.put("operation", "Add");
		hash.put("fields", _fields);

		//Getting localized version of function key
		String key = _functionString+"Destinations";

		hash.put("title", VisualProxy._labels.getString(key));
		hash.put("function", _functionString);
		hash.put("primaryKey", new Integer(_primaryKey));
		
		_destinationProxy = 
		_conduit.requestVisualProxy("clientui.device.settings." +
									"DestinationSettingsPanel", hash);

		// Events 2 and 3 from the dialog panel are delivered to this table until shutDown
		// unregisters them.
		_destinationProxy.registerForEvent(2, this);
		_destinationProxy.registerForEvent(3, this);

		_dialog = new MVDialog(this, _conduit, _destinationProxy, 0, false, null, null);
		
		// The dialog receives this table as "Object" with an empty "param"; the same record must
		// be kept for removal.
		_hashListener = new Hashtable(2);
		_hashListener.put("Object", this);
		_hashListener.put("param", "");
		_dialog.addMVDialogListener(_hashListener);
		_dialog.show();
	}

	/**
	 * Same as onAdd but also passes the selected row's stored values as "selectedValue", so a row
	 * must have been selected first.
	 */
	void onEdit()
	{
		_operation = "Edit";
		
		// Start up destination settings dialog
		Hashtable hash = new Hashtable(3);
		hash.put("operation", "Edit");
		hash.put("fields", _fields);

		//Getting localized version of function key
		String key = _functionString+"Destinations";

		hash.put("title", VisualProxy._labels.getString(key));
		hash.put("function", _functionString);
		hash.put("primaryKey", new Integer(_primaryKey));
		hash.put("selectedValue", getSelectedRow());
		
		_destinationProxy = _conduit.requestVisualProxy("clientui.device.settings." +
												 	   "DestinationSettingsPanel", hash);

		_destinationProxy.registerForEvent(2, this);
		_destinationProxy.registerForEvent(3, this);

		_dialog = new MVDialog(this, _conduit, _destinationProxy, 0, false, null, null);
		
		_hashListener = new Hashtable(2);
		_hashListener.put("Object", this);
		_hashListener.put("param", "");
		_dialog.addMVDialogListener(_hashListener);
		_dialog.show();
	}

	/**
	 * Acts only after a row was clicked; a removed row leaves the table and its change is queued,
	 * folded into a pending edit, or cancels a pending add.
	 */
	void onRemove()
	{
		// Only works if there is a set _selectedRowIndex
		if (_selectedRowIndex > -1)
		{
			int answer = JOptionPane.showConfirmDialog(this, 
					VisualProxy._labels.getString("DoYouWantToRemoveTheChosenDestinationSettings")+"?", 
					VisualProxy._labels.getString("RemoveDestinationSettings"), 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

			// YES is 0
			if (answer == 0)
			{
				Enumeration rows;				
				Vector rowToBeRemoved = getSelectedRow();
				
				// Built from the selected row's stored values, each keyed by the field title at
				// the same column index.
				MapElem removeMap = new MapElem();
				
				for (int i = 0; rowToBeRemoved != null && i < rowToBeRemoved.size(); i++ )
				{
					String valueInField = (String)rowToBeRemoved.elementAt(i);
					MapElem mapField = (MapElem)_fields.elementAt(i);
					String titleOfTable = 
						mapField.getChild("title").stringValue();
					
					removeMap.addChild(titleOfTable, new StringElem(valueInField));
				}	
				
				// If the selected key is a loaded row a remove is queued; otherwise edit maps
				// whose "Name" equals the selected key are dropped and replaced by a remove under
				// their "modifyName", the name the server still knows.
				for (rows = _rowHash.keys(); rows.hasMoreElements();)
				{
					String nameOfDestination = (String) rows.nextElement();

					if (nameOfDestination.equals(rowToBeRemoved.elementAt(0)))
					{
						_removeMaps.addElement(removeMap);
					}
					else
					{
						for (int i = 0; _editMaps != null && i < _editMaps.size(); i++)
						{
							// if name of the SetSetting = the selected name
							if ( 	((MapElem)_editMaps.elementAt(i)).getChild("Name").
									stringValue().equals
									(
										rowToBeRemoved.elementAt(0)
									)
							)
							{
								// Check what we are removing after doing Edit
								String editName = 
									((MapElem)_editMaps.elementAt(i)).getChild("modifyName").
									stringValue();

								// Remove the Edit from _editMaps
								_editMaps.removeElementAt(i);
								
								removeMap.removeChild("Name");
								
								// Add the _removeMap and fill it with the edited values
								removeMap.addChild("Name", new StringElem(editName));
								
								_removeMaps.addElement(removeMap);
							}
						}
					}
					
				}

				Enumeration row;

				// A row added in this session never reached the server, so its pending add is
				// dropped instead of queuing a remove.
				for ( row = _rowAdd.keys(); row.hasMoreElements(); )
				{
					String name = (String)row.nextElement();

					if (name.equals(rowToBeRemoved.elementAt(0)))
					{
						for ( int i = 0; i < _addMaps.size(); i++ )
						{
							if (((MapElem)_addMaps.elementAt(i)).getChild("Name").stringValue().equals(name))
							{
								_addMaps.removeElementAt(i);
							}
						}
					}					
				}
				
				SortedTableModel model = (SortedTableModel)_table.getModel();
				
				// The renderer is taken by the clicked row index, and its first value gives the
				// name used to prune _existingMaps.
				RowRenderer rowRemoved = (RowRenderer)model.getRenderer(_selectedRowIndex);
				model.removeRenderer(rowRemoved);
				
				// removing the corresponding row from _existingMaps
				// once it has been deleted
				String nameOfElement = (String)rowRemoved.getValue(0);
				int i = 0;
				
				while (i < _existingMaps.size())
				{
					MapElem mapeleExisting = (MapElem)_existingMaps.elementAt(i);
					
					if (mapeleExisting.hasChild("Name"))
					{					
						if (((StringElem)(((Element)mapeleExisting).getChild("Name"))).stringValue().equals(nameOfElement))
						{
							_existingMaps.removeElementAt(i);
						}
					}
					
					i++;
				}
				
				// Get rid of the buttons
				setState(false);

				if(model.getRowCount() < 1) _removeAllButton.setEnabled(false);
				
				if (_compositeListeners.size() > 0)
				{
					CompositeSettingsListener listener = (CompositeSettingsListener) 
					_compositeListeners.elementAt(0);

					listener.settingsChanged();
				}
			}

			eventOccurred(this, new String(), 2);
		}
	}

	/**
	 * After confirmation clears every row and every pending map and relies on the single removeAll
	 * call that synchronize sends for the flag.
	 */
	void onRemoveAll()
	{
		int answer = JOptionPane.showConfirmDialog(this, 
				VisualProxy._labels.getString("DoYouWantToRemoveAllTheChosenDestinationSettings")+"?", 
				VisualProxy._labels.getString("RemoveAllDestinationSettings"), 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		// YES is 0
		if (answer == 0)
		{
			Enumeration rows;

			for (rows = _rowHash.keys(); rows.hasMoreElements();)
			{
				String nameOfDestination = (String) rows.nextElement();
				_rowHash.remove(nameOfDestination);
			}
			
			// Flag Remove
			_flagRemove = true;
			// removeAll takes every row: the changes made to rows before (applied or not) are not
			// sent again after it
			_addMaps.removeAllElements();
			_editMaps.removeAllElements();
			_removeMaps.removeAllElements();
			
			SortedTableModel model = (SortedTableModel)_table.getModel();
			model.removeAllRenderers();
			
			_existingMaps.removeAllElements();

			// Get rid of the all buttons
			_removeAllButton.setEnabled(false);
			if (_removeButton != null)
				_removeButton.setEnabled(false);
			if (_editButton != null)
				_editButton.setEnabled(false);

			if (_compositeListeners.size() > 0)
			{
				CompositeSettingsListener listener = (CompositeSettingsListener) 
				_compositeListeners.elementAt(0);

				listener.settingsChanged();
			}
			
			eventOccurred(this, new String(), 2);
		}
	}

	/**
	 * Enables or disables Edit and Remove together; either may be absent when its operation is not
	 * supported.
	 */
	void setState(boolean bool)
	{
		if (_editButton != null)
			_editButton.setEnabled(bool);
		
		if (_removeButton != null)
			_removeButton.setEnabled(bool);
	}

	void setSelectedRow(Vector row)
	{
		_selectedRow = row;
	}

	Vector getSelectedRow()
	{
		return _selectedRow;
	}

	/**
	 * Assigning the targets to the appropriate settings 
     * @param strTargets
	 * @param setting
	 * @return the matching targets, separated by ";"
     */
	String getTarget(String strTargets, String setting)
	{
		String strTargetSubSet = "";
		
		StringTokenizer tk = new StringTokenizer(strTargets, ";");
		
		while (tk.hasMoreTokens())
		{
			String strTarget = tk.nextToken();
			String strTargetCategory = (String)_deviceTypes.get(strTarget); 
			if (strTargetCategory.equals("SNMPPrinter") ||
				setting.startsWith(strTargetCategory) || 
				setting.startsWith("Device"))
			{
				strTargetSubSet +=  (strTargetSubSet.length() > 0 ? ";" : "") + strTarget;
			}
			else
			{
				LinkedList linkedDevices = (LinkedList)_connectedDevices.get(strTarget);
				
				if (linkedDevices != null)
				for (String strLinkedDevice: (LinkedList<String>)linkedDevices)
				{
					String strLinkedDeviceCategory = (String)_deviceTypes.get(strLinkedDevice);
					if (setting.startsWith(strLinkedDeviceCategory))
						strTargetSubSet += (strTargetSubSet.length() > 0 ? ";" : "") + strLinkedDevice;
				}
			} 				
		}
		
		return strTargetSubSet;
	}
	
	/**
	 * Groups the wanted setting names per resolved target and asks GetSettingInfo once per target,
	 * with settingType set to that target's category. Returns the reply of the last call made, in
	 * HashMap order, or null when no param resolved to a target; _settingString and
	 * _functionString are left at the last param's values.
	 */
	Element manageInfo () throws MethodException
	{
		Element packageSetting = null;
		
		HashMap settingInfoBySettingByTarget = new HashMap(_params.size(), 2);
		
		HashMap settingByTargetByParam = new HashMap(_params.size());
		
		for (String setting: (LinkedList<String>)_params)
		{
			// For param "P.a.b" the setting name is "a.b" and the function is "b".
			String temp = setting.substring(setting.indexOf('.') + 1);
					
			_settingString = temp;
			
			int start = temp.lastIndexOf(".") + 1;
			_functionString = temp.substring(start);	
					
			StringTokenizer tk = new StringTokenizer(getTarget(_target, setting), ";");
			
			while (tk.hasMoreTokens())
			{								
				String strTarget = tk.nextToken();

				if (!settingInfoBySettingByTarget.containsKey(strTarget))
				{                   
					settingInfoBySettingByTarget.put(strTarget, new ListElem());
				}

				((ListElem)settingInfoBySettingByTarget.get(strTarget)).add(temp);

				// Keyed by target plus setting name, e.g. "dev1a.b", so each reply child can be
				// traced back to its param.
				settingByTargetByParam.put(strTarget + temp, strTarget + "\n" + setting);
			}	
		}	

		if (settingInfoBySettingByTarget.size() > 0)
		{
            HashMap settingInfoBySettingByParam = new HashMap(_params.size());
	        MapElem groupOfDevices = new MapElem();		

	        groupOfDevices.addChild("typeName", new StringElem("deviceIdList"));
			
			for (String strTargets: (Set<String>)settingInfoBySettingByTarget.keySet())
			{
				ListElem deviceIdList = new ListElem();
				
				// Each key is a single device id from getTarget, so the list normally holds one
				// id.
				StringTokenizer tk = new StringTokenizer(strTargets, ";");
				
				String strDevice = tk.nextToken(); 
				
				deviceIdList.add(strDevice);
				
				while (tk.hasMoreTokens())
				{
					deviceIdList.add(tk.nextToken());
				}
				groupOfDevices.addChild("typeData", deviceIdList);
				
				groupOfDevices.addChild("settingType", new StringElem((String)_deviceTypes.get(strDevice)));
					
				try
				{
					packageSetting = _conduit.callMethod
                    (
                        "settingManager", "GetSettingInfo", new ListElem()
                            .add(groupOfDevices).add(settingInfoBySettingByTarget.get(strTargets))
                    );
					
					Enumeration e = packageSetting.getChildNames();
					
					while (e.hasMoreElements())
					{
	                    String key = (String)e.nextElement();
	                    settingInfoBySettingByParam.put(settingByTargetByParam.get(strTargets + key), packageSetting.getChild(key));
					}
				}
				catch (MethodException mx)
				{
					throw mx;
				}
			
			}

			return packageSetting;
		}
		
		else return null;
	}

	/**
	 * Accepts either a named setting map or an unnamed wrapper whose first child is the setting.
	 * Fields, primary key, operations and column titles must be read before createTable, and
	 * createTable must run before populateTableRows, which needs _table.
	 */
	void createTableInfo(Element packageSetting)
	{	
        // suppose to be MapElem - getChild("0");

		if (((NonterminalElem)packageSetting).getName().trim().length() > 0)
		{
			_resultMap = (MapElem)packageSetting;
		}
		else
		{
            MapElem mapElement = (MapElem)packageSetting;
 		    ElementIterator i = mapElement.iterator(true);
			_resultMap = (MapElem)i.next();
		}
		
		if ( _resultMap.hasChild("current") )
		{
			// Current rows are appended to _current, not replacing what is already there.
			Element eleCurrent =  ((ListElem)((Element)_resultMap).getChild("current")); 
			
			ElementIterator currents = ((ListElem)eleCurrent).iterator(true);
								
			while (currents.hasNext())
			{
				_current.addElement(currents.next());
			}
		}

		Element eleVars = (MapElem)((Element)_resultMap).getChild("variableInformation");
		
		// VariableInformation -> MapElem : fields, primaryKey, supportedOperations;
		
		// fields -> ListElem of MapElems
		ListElem fields = (ListElem)((MapElem)eleVars).getChild("fields");
       
		ElementIterator iterFields = fields.iterator(true);

		while (iterFields.hasNext())
		{
			_fields.addElement(iterFields.next());
		}

		IntegerElem intElem = (IntegerElem)((MapElem)eleVars).getChild("primaryKey");
		
		_primaryKey = intElem.intValue();
		
		// supportedOperations -> ListElem - StringElement
		ListElem supportedOperations = (ListElem)((MapElem)eleVars).getChild("supportedOperations");

		ElementIterator iterSupportedOperations = supportedOperations.iterator();

		while (iterSupportedOperations.hasNext())
		{
			_supportedOperations.addElement(iterSupportedOperations.next());
		}

		// retrieve title of all the columns for the table
		_tableColumns = new String[_fields.size()];

		for (int i = 0; i < _fields.size(); i++)
		{
			Element eleField = (MapElem)_fields.elementAt(i);
			
			_tableColumns[i] = 
			  eleField.getChild("title").
			  stringValue();
		}
	
		// Create Panel layout
		createTable();
		
		populateTableRows();
	}

	/**
	 * Builds the table, column headers, title label and one button per supported operation; the
	 * components are added on the Swing event thread.
	 */
	void createTable()
	{
		setLayout(new BorderLayout(0,5));
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		_table = new SortedTable();
		_table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		
		// Component values are shown as they are; other values use the default renderer with focus
		// ignored, and every cell follows the table's enabled state.
		DefaultTableCellRenderer cellRenderer  = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
														   boolean hasFocus, int row, int column)
			{
				Component component = null;
				
				if (value instanceof Component)
					component = (Component)value;
				else				
					component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				
				component.setEnabled(table.isEnabled());
				
				return component;

			}
		};

		_table.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent evt)
			{
				// Selection reads the key column at the clicked row, looks it up in the loaded
				// rows first and then in the added rows, and stores that stored-value vector as
				// the selected row.
				_selectedRowIndex = _table.getSelectedRow();
				
				if (_selectedRowIndex > -1)
				{
					setState(true);

					String ind = (String)_table.getValueAt(_selectedRowIndex, _primaryKey);

					Vector rowValue = (Vector)_rowHash.get(ind);

					if (rowValue != null)
					{
						setSelectedRow(rowValue);
					}
					else
					{
						setSelectedRow((Vector)_rowAdd.get(ind));
					}
				}
			}
		}
		);

		// Assign each column of values in table
		for (int i = 0; i < _tableColumns.length; i++)
		{
			TableColumn tableColumn = new TableColumn(i);
			// Header label key is the title with its first letter upper-cased, e.g. "name" becomes
			// "Name".
			String key = _tableColumns[i].substring(0, 1).toUpperCase() +
						 _tableColumns[i].substring(1);
						 
			tableColumn.setHeaderValue(VisualProxy._labels.getString(key));
			tableColumn.setCellRenderer(cellRenderer);
	
			_table.addColumn(tableColumn);
		}
		
		final InnerScrollPane scrollPane = new InnerScrollPane(_table,true);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		scrollPane.getViewport().setBackground(Color.white);

		_functionString = 
		_functionString.substring(0, 1).toUpperCase() +
							_functionString.substring(1);
		
		JLabel supportedFunction = 
		new JLabel(VisualProxy._labels.getString(_functionString+"Destinations")+" :");

		supportedFunction.setFont
		(	
			new Font
			(
				supportedFunction.getFont().getName(),
				Font.BOLD,
				supportedFunction.getFont().getSize()
			)
		);

		final JPanel titlePanel = new JPanel(new FlowLayout (FlowLayout.LEFT,0,0));
		titlePanel.setBorder(BorderFactory.createEmptyBorder());
		titlePanel.setOpaque(false);
		titlePanel.add(supportedFunction);


		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		buttonPanel.setBackground(Color.white);

		for (int i = 0; i < _supportedOperations.size(); i++)
		{
			if (((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("add"))
			{
				// Button captions are fixed strings; Edit and Remove start disabled and turn on
				// only when a row is clicked.
				_addButton = new MVPButton("Add...");
				
				buttonPanel.add(_addButton);
				
				_addButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onAdd();
					}
				});

			}
			else if (((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("modify"))
			{
				_editButton = new MVPButton("Edit...");
				
				buttonPanel.add(_editButton);
				
				_editButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onEdit();
					}
				});

				_editButton.setEnabled(false);

			}
			else if (((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("remove"))
			{
				_removeButton = new MVPButton("Remove");
				
				buttonPanel.add(_removeButton);
				
				_removeButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onRemove();
					}
				});
				
				_removeButton.setEnabled(false);
			}
			else if (((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("removeAll"))
			{
				_removeAllButton = new MVPButton("RemoveAll");
				
				buttonPanel.add(_removeAllButton);
							
				// Remove All starts disabled when there are no current rows.
				if (_current.size() <= 0)
				{
					_removeAllButton.setEnabled(false);
				}
	
				_removeAllButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onRemoveAll();
					}
				});

			}
		}
		
		// Add components to panel
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				add(titlePanel, BorderLayout.NORTH);
				add(scrollPane, BorderLayout.CENTER);
				add(buttonPanel, BorderLayout.SOUTH);
			}
		});
	}
	
	/**
	 * For each current row, splits choice pairs into stored and display values, keys the stored
	 * row in _rowHash by its primary-key value and appends a renderer showing the display values.
	 */
	void populateTableRows()
	{
		// Getting values for table
		_existingMaps = new Vector();

		for (int i = 0; i < _current.size(); i++)
		{
			Vector vector = arrangeTableData((Element)_current.elementAt(i));
				
			Vector vectorShow = new Vector();

			Vector vectorWithValue = new Vector();

			for (int j = 0; j < vector.size(); j++)
			{
				// A pair vector is [stored value, display text]; an empty pair adds nothing.
				if (vector.elementAt(j) instanceof Vector)
				{
					Vector vec = (Vector)vector.elementAt(j);
					
					if (vec.size() > 0)
					{
						vectorWithValue.addElement(vec.elementAt(0).toString());
						
						vectorShow.addElement(vec.elementAt(1).toString());
					}
				}
				else
				{
					vectorWithValue.addElement(vector.elementAt(j));
					vectorShow.addElement(vector.elementAt(j));
				}
			}

			_rowHash.put(vectorWithValue.elementAt(_primaryKey), vectorWithValue);

			if (_mapExisting != null)
			{
				_existingMaps.addElement(_mapExisting);
			}

			RowRenderer rows = new RowRenderer(vectorShow);
				
			SortedTableModel model = (SortedTableModel) _table.getModel();
					
			model.addRenderer(rows);
		}
	}

	/**
	 * Returns one entry per table column: the plain string, a [value, text] pair for choice
	 * fields, or null when the row has no such child. It also rebuilds _mapExisting as title to
	 * raw value.
	 */
	Vector arrangeTableData(Element myMap)
	{		
		Vector vector = new Vector(2,1);
		
		String value = "";
		
		String title = "";
		
		_mapExisting = new MapElem();

		for (int i = 0; i < _table.getColumnCount(); i++)
		{
			Object toReturn = null;
			
			if(((MapElem)myMap).hasChild(_tableColumns[i].toString()))
			{
				value = ((MapElem)myMap).getChild(_tableColumns[i].toString()).stringValue();
				toReturn = value;
			}
			else value = "";

			title = ((MapElem)_fields.elementAt(i)).getChild("title").stringValue();
			
			if (title.equals(_tableColumns[i].toString()))
			{
				// A field that has "0.text" is a choice list of numbered value/text pairs.
				if (((MapElem)_fields.elementAt(i)).hasChild("0.text"))
				{
					// With current data, the row's value is used as the pair index, e.g. value "2"
					// reads "2.value" and "2.text".
					if (_resultMap.hasChild("current"))
					{
						Vector compVector = new Vector(2);
						
						compVector.addElement(
							((MapElem)_fields.elementAt(i)).
							getChild(toReturn + ".value").stringValue());

						compVector.addElement(
							((MapElem)_fields.elementAt(i)).
							getChild(toReturn + ".text").stringValue());
					
						toReturn = compVector;
					}
					else
					{
						String key = 
							((StringElem)
							((MapElem)_fields.elementAt(i)).
							getChild("title")).stringValue();
						
						Element eleData = null;
						
						String toCompare = null;

						int j = 0;
						
						if (myMap.hasChild(key))
							eleData = myMap.getChild(key);
			
						if (eleData instanceof StringElem)
							toCompare = ((StringElem)eleData).stringValue();
						else
							if (eleData instanceof IntegerElem)
								toCompare = 
									new String(((IntegerElem)eleData).
										stringValue());
						
						// Otherwise scans pairs 0, 1, 2, … until a missing "N.text" and picks the
						// first whose "N.value" equals the row's value; with no match the raw
						// value or null is kept.
						while (((MapElem)_fields.elementAt(i)).hasChild(j + ".text"))
						{
							if (toCompare != null &&
								toCompare.equals
								(
									((MapElem)_fields.elementAt(i)).
									getChild(j + ".value")
									.stringValue()
								)
							   )
							{
								Vector tableRow = new Vector(2);
							
								value = ((MapElem)_fields.elementAt(i)).getChild(j + ".value").stringValue();
							
								tableRow.addElement(value);
								
								tableRow.addElement(((MapElem)_fields.elementAt(i)).getChild(j + ".text").stringValue());

								toReturn = tableRow;
								
								break;
							}
							
							j++;
						}
					}
				}

				// Missing columns are recorded with an empty string.
				_mapExisting.addChild(title, new StringElem(value));
			}
			
			vector.addElement(toReturn);
		}
		
		return vector;
	}
	
	/**
	 * Extract all settings
     * @param prefix
	 * @param packageElement
	 * @param packageSettings
	 */
	void extractSettings(String prefix, Element packageElement, HashMap packageSettings)
	{
		Enumeration e = packageElement.getChildNames();
		
		while (e.hasMoreElements())
		{
			String title = (String)e.nextElement();
			
			Element setting = packageElement.getChild(title);
			
			if (setting.hasChild("variableInformation"))
			{
				packageSettings.put(
								(prefix.length() > 0 ? prefix + "." : "") + 
									title, setting);
			}
			else 
			{
				extractSettings(
								(prefix.length() > 0 ? prefix + "." : "") + 
								title, setting, packageSettings);
			}
		}
	}
	
	/**
	 * Applies the dialog result to the selected row: a loaded row gets an edit map with
	 * "modifyName" and is re-keyed in _rowHash, while an added row has its pending add map
	 * replaced in place. The clicked row's renderer is then swapped for one with the new display
	 * values.
	 */
	void edit()
	{
		String rowToEdit = (String)getSelectedRow().elementAt(0);
		
		Enumeration rows;

		for (rows = _rowHash.keys(); rows.hasMoreElements();)
		{
			String nameOfDestination = (String) rows.nextElement();
			if (rowToEdit.equals(nameOfDestination))
			{
				// Add the modifyName to the _mapValue.
				_mapValue.addChild("modifyName", new StringElem(rowToEdit));
				
				_editMaps.addElement(_mapValue);
									
				_rowHash.remove(rowToEdit);
				_rowHash.put(_valueVector2.elementAt(0), _valueVector2);			

				// if rowToEdit exists in _existingMaps
				// then remove it
				int i = 0;
				
				while (i < _existingMaps.size())
				{
					MapElem mapeleExisting = (MapElem)_existingMaps.elementAt(i);
					
					if (mapeleExisting.hasChild("Name"))
					{					
						if ((((StringElem)(((Element)mapeleExisting).getChild("Name"))).stringValue()).equals(rowToEdit))
						{
							_existingMaps.removeElementAt(i);
						}
					}
					
					i++;
				}
			}
		}
		
		Enumeration row;
		
		for ( row = _rowAdd.keys(); row.hasMoreElements(); )
		{
			String name = row.nextElement().toString();

			if (rowToEdit.equals(name))
			{
				for ( int i = 0; i < _addMaps.size(); i++ )
				{
					if ( 	((MapElem)_addMaps.elementAt(i)).getChild("Name").
							stringValue().equals(rowToEdit)
					)
					{
						_addMaps.removeElementAt(i);
						_addMaps.add(i, _mapValue);
						
						_rowHash.remove(rowToEdit);
						_rowHash.put(_valueVector2.elementAt(0), _valueVector2);			
					}
				}
			}					
		}
		
		SortedTableModel model = (SortedTableModel)_table.getModel();

		RowRenderer rowEdit = (RowRenderer)model.getRenderer(_selectedRowIndex);
		
		model.removeRenderer(rowEdit);
		
		rowEdit = new RowRenderer(_valueVector);
		
		model.addRenderer(rowEdit);

		// Get rid of the edit button
		setState(false);
	}

	/**
	 * Reads "Target" and "Settings" from the hash and uses "ConfigResource" when present,
	 * otherwise VisualProxy._core.
	 */
	public DestinationSettingsTable(OutputConduit conduit, Hashtable hash)
	{
		this(conduit, (String)hash.get("Target"), (String)hash.get("Settings"),
			 hash.containsKey("ConfigResource") ? (ConfigResource)hash.get("ConfigResource") : VisualProxy._core);
	}
		
	public DestinationSettingsTable
	(
		OutputConduit conduit,
		String 		  target,
		String 		  key,
		ConfigResource configResource
	)
	{
		super(conduit);
		
		_target = target;
		
		_key = key;
		
		// Every value under key + ".table" becomes one setting path in _params.
		Enumeration e = configResource.getKeys(_key+".table");
		
		int i = 0;
		
		while (e.hasMoreElements())
		{
			String temp = configResource.getValue(_key+".table."+(String)e.nextElement());
			_params.add(temp);
			i++;
		}
	}
		
	/**
	 * Builds the table at once from the given setting info; no target is set, and the setting path
	 * becomes the only param.
	 */
	public DestinationSettingsTable
	(
		OutputConduit conduit,
		Element       packageSetting,
		String		  setting
	)
	{
		super(conduit);
		
		int start = setting.lastIndexOf(".") + 1;
		
		_functionString = setting.substring(start, setting.length());
		
		// Create table with info 
		createTableInfo(packageSetting);
		
		_params.add(setting);
	}
	
	/**
	 * Table row backed by a vector of display values, one per column; cells are never editable.
	 */
	class RowRenderer implements SortedTableRenderer
	{
		Vector 			_rowData;
		
		public void setValue(int index, Object object) {}
		
		/**
		 * Strings and nulls are shown as labels; any other value reports its own class.
		 */
		public Class getColumnClass(int index)
		{
			if (getValue(index) == null)
				return JLabel.class;
			
			if (getValue(index) instanceof String)
			{
				return JLabel.class;
			}
			else
			{
				return getValue(index).getClass();
			}
		}
	
		public Object getValue(int index)
		{
			try
			{
				// Columns whose title starts with "password" always show six asterisks instead of
				// the value.
				if (_tableColumns[index].startsWith("password"))
					return "******";
				else return  _rowData.elementAt(index);
			}
			catch (ArrayIndexOutOfBoundsException eex)
			{
				// An index beyond the row or column titles yields an empty string rather than an
				// exception.
				return new String();
			}
		}
	
		public boolean isEditable(int index)
		{
			return false;
		}
		
		RowRenderer(Vector rowData)
		{
			_rowData = rowData;
		}
	}

}
