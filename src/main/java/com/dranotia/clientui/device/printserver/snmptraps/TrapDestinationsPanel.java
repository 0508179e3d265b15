/*
 * Builds the panel that edits SNMP trap destinations for one or more print-server adapters, given
 * as a semicolon-separated "Target" list. The constructor first checks each target's authorization
 * through the main conduit and the session-wide local conduit, waiting on a latch for the local
 * answer. It then shows a password form (one unauthorized target), a notice (several targets, one
 * or more unauthorized), or the editor built by enableSettingPage. The editor asks for each
 * adapter's trap destination map, and dataUpdate merges the answers into one list. Selecting an
 * entry opens a MasksPanel below the list, and removing an entry writes its slots back as empty.
 */
package com.dranotia.clientui.device.printserver.snmptraps;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TrapDestinationsPanel extends MVPanel
	implements DataListener, DocumentListener, SetDataListener
{
	/**
	 * Its DefaultListModel is reached through _model once enableSettingPage has run.
	 */
	MVPList _list = new MVPList( new DefaultListModel() );
	/**
	 * Null until enableSettingPage fills it from _list, so the add, edit and remove methods depend
	 * on that page having been built.
	 */
	DefaultListModel _model;
	/*
	 * List of adapters. eg: deviceFactory.devices.prt1;deviceFactory.devices.prt2
	 * or deviceFactory.devices.prtSnmp1;deviceFactory.devices.prtSnmp2
	 */
	String _adapters;
	String _selected = "";
	
	/**
	 * Scratch flag for dataUpdate, recomputed for each address while it is sorted into common or
	 * non-common.
	 */
	boolean _common;
	MVPButton _add,_remove,_removeAll;
	JPanel _maskPanel;
	/**
	 * Union of every non-empty address across all adapters, in first-seen order and without
	 * duplicates.
	 */
	Vector _destins = new Vector(20);
	/**
	 * Addresses found on every adapter; these are listed in black and can be opened for editing.
	 */
	Vector _commonDestins = new Vector(20);
	/**
	 * Addresses missing from at least one adapter, or found while some adapter has none at all;
	 * listed in gray, and onEdit shows no editor for them.
	 */
	Vector _nonCommonDestins = new Vector(20);
	/**
	 * One Vector per adapter, in the same order as the tokens of _adapters, holding that adapter's
	 * non-empty addresses.
	 */
	Vector[] _destinationsSet;

	/**
	 * Maps each adapter token to its raw trap destination MapElem; onRemove reads it to find which
	 * slot indexes hold an address.
	 */
	Hashtable _maps = new Hashtable(20, (float)5.0);
	Hashtable _destinations = new Hashtable(20);
	/**
	 * The last trap data Hashtable, passed to each MasksPanel that is created.
	 */
	Hashtable _result;
	
	/**
	 * The editor now shown in _maskPanel, or null when none is open.
	 */
	MasksPanel _mp;
	
	int _diff = 20;
	
	/**
	 * Address to select again after the list is rebuilt, set by onEdit and applyPressed.
	 */
	String _lastSelected;
	
	/**
	 * Set by refresh when an unsaved placeholder entry was showing, so the rebuilt list gets a
	 * fresh one.
	 */
	boolean _addOnRefresh;

	/**
	 * Session list of authorized devices, keyed by adapter name with the value read from that
	 * adapter's getName; replaced by dataUpdate and extended by onOk.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;
	/**
	 * Session-wide conduit that stores the authorized device list outside this panel.
	 */
	private LocalConduit _localConduit = LocalConduit.getInstance();
	//Login stuff start
	VisualProxy _devicePasswordPage;
	private JPasswordField _oldPassword =
			new JPasswordField(17);
	private MVPButton _okButton;
	private String _passwordString;

	/**
	 * True only when exactly one target was given; it decides whether a password form can be
	 * offered.
	 */
	private boolean _setFlag; // local flag for set access rights
	/**
	 * False as soon as any target fails checkTargetAuthorizedState.
	 */
	private boolean _authorizedFlag; // local flag for authorized flag
	private Hashtable _params;
	/**
	 * Device identifier used for the password lookup in initialize and for authorization in onOk.
	 */
	private String _adapterName = new String();

	/**
	 * Runs only for a single target: it resolves _adapterName and fetches the stored device
	 * password into _passwordString for onOk to compare against. Any failure leaves the fields as
	 * they were.
	 */
	public void initialize()
	{
		// Only for a single print server
		if( _setFlag )
		{
			MapElem passwordreq = new MapElem();
			ListElem list = new ListElem();
			ListElem identifier = new ListElem();

			// prtSnmp adapters are skipped, matching checkTargetAuthorizedState, which treats them
			// as always authorized.
			if(!_adapters.startsWith("deviceFactory.devices.prtSnmp") )
			{
				// For a prt adapter the device name comes from its connectedDevices list; when
				// several MapElem entries are listed, the last one wins.
				if( _adapters.startsWith("deviceFactory.devices.prt") )
				{
					try
					{
						ElementIterator iter = _conduit.getData(_adapters+".connectedDevices").iterator();
						while(iter.hasNext())
						{
							Element element=iter.next();
							if(element instanceof MapElem)
							{
								_adapterName=element.getChild("name").stringValue();
							}
						}
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					_adapterName = _adapters;
				}
				// The request names the device by id and asks the settingManager only for
				// general.password of a PrintServer setting.
				passwordreq.addChild( "typeName", new StringElem( "deviceIdList" ) );
				identifier.add(new StringElem(_adapterName));
				passwordreq.addChild( "typeData", identifier );
				passwordreq.addChild( "settingType", new StringElem( "PrintServer" ) );

				list.add( new StringElem( "general.password" ) );

				try
				{
					Element ret =_conduit.callMethod(
						"settingManager",
						"GetSettingInfo",
						new ListElem().add( passwordreq ).add( list ));

					if( ret instanceof MapElem )
					{
						if( ((MapElem)ret).hasChild("general.password") )
						{
							MapElem passwordMap = (MapElem)(((MapElem)ret).getChild("general.password"));

							// The stored password is the current value of the general.password
							// entry in the reply.
							if( passwordMap.hasChild("current") )
								_passwordString = passwordMap.getChild("current").stringValue();
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Called after onOk's write to the local conduit succeeds, announcing the changed session list
	 * to other local listeners.
	 */
	public void setDataSucceeded(Vector settings)
	{
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}
	public void setDataFailed(SetDataException e)
	{
	}

	/**
	 * Returns whether a target may be edited, as the constructor's per-target test. It registers
	 * this panel for the session's authorized list and then blocks on _localAnswer until
	 * dataUpdate or dataRequestFailed counts it down. A target passes when its adapter reports
	 * itself authorized or its name is already in the session list. Null or empty names pass, and
	 * any error leaves the result false.
	 */
	boolean checkTargetAuthorizedState(Object target)
	{
		boolean  checkStatus=false;
		String adapterName = new String();
		String targetname = (String)target;
		String str;
		Vector path = new Vector(1,1);
		path.addElement("SessionBased.AuthorizedDeviceList");
		_localAnswer = new CountDownLatch(1);
		_localConduit.getData(path, this);//reg for auth list.
		
		
		if(targetname != null && !targetname.equals(""))
		{
			// Drops the first 22 characters, so the target deviceFactory.devices.prtSnmp1 is
			// tested by its remainder, prtSnmp1.
			str=targetname.substring(22);
			
			if(str.startsWith("prtSnmp"))
			{
				// This returns before awaiting the latch, so the local answer may still be pending
				// when the constructor moves on.
				return true;
			}
			if(str.startsWith("prt"))
			{
				try
				{
					// As in initialize, the last MapElem among the connected devices supplies the
					// adapter name.
					ElementIterator iter = _conduit.getData(targetname+".connectedDevices").iterator();
								while(iter.hasNext())
								{
									Element element=iter.next();
									if(element instanceof MapElem)
									{
										adapterName=element.getChild("name").stringValue();
									}
								}
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				adapterName = targetname;
			}
			try
			{
				BooleanElem temp = ((BooleanElem)_conduit.getData(adapterName + ".getAdapterAuthorizedState"));
				boolean authState = ((BooleanElem)temp).booleanValue();
				// The adapter's own state is read first; only then does the thread wait for the
				// session list before looking up the name.
				_localAnswer.await();
				boolean deviceName = _localConduitDeviceList.containsKey(adapterName);
				
				if(!authState && !deviceName)
				{
					checkStatus=false;
				}
				else
				{
					checkStatus=true;
				}
				
			}
			catch(Exception e)
			{
			}
			return checkStatus;
		}
		return true;
	}

	/**
	 * Inserts and removals are handled alike, by re-checking whether the password field is empty.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
		// Queued on the Swing thread so the OK button is enabled only while the password field
		// holds at least one character.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_okButton.setEnabled(_oldPassword.getText().length()>0);
				repaint();
			}
		});
	}

	/**
	 * Checks the typed password against the value initialize fetched, and on a match adds the
	 * device to the session's authorized list and switches to the editor. The typed text is
	 * upper-cased first, so typing abc matches a stored ABC. Both _passwordString and _adapterName
	 * must have been filled by initialize, and any exception ends the attempt with no message.
	 */
	void onOk()
	{ 
		MapElem deviceInfo = new MapElem();
		
		try
		{
			if(_passwordString.equals((new String(_oldPassword.getPassword())).toUpperCase()))
			{
				 String temp = _conduit.getData(_adapterName + ".getName").stringValue();
				// The whole session map, now holding this device, is written back to the local
				// conduit; setDataSucceeded then broadcasts the change.
				_localConduitDeviceList.put(_adapterName,temp);
					deviceInfo.add("AuthorizedDeviceList", _localConduitDeviceList);
					Hashtable temp1 = new Hashtable(1);
					temp1.put("SessionBased.AuthorizedDeviceList", deviceInfo);
					_localConduit.setData(temp1, this);
					_oldPassword.setText("");
					_okButton.setEnabled(false);
					eventOccurred(this,new String(VisualProxy._labels.getString("SuccessfullyEnteredPasswordForThisSession")),7);
					// Replaces the password form with the destination editor in the same panel.
					enableSettingPage();
			}
			else
			{
				eventOccurred(this,new String(VisualProxy._labels.getString("InvalidPassword")),5);
			}
		}//EOF try
		catch(Exception e)
		{
		}//EOF catch
	}

	/**
	 * Rebuilds this panel as the editor: the destination list with Add, Remove and RemoveAll above
	 * a bordered _maskPanel that holds the current MasksPanel. It wires the buttons and the list's
	 * selection handling, then asks the main conduit for every adapter's trapDestinations path;
	 * the answer arrives in dataUpdate.
	 */
	void enableSettingPage()
	{
		// Clears any password form before the editor's components are added.
		removeAll();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				revalidate();
				repaint();
			}
		});
		setLayout(new GridBagLayout());
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			panel.setBackground(Color.white);
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0,0,3,0);
			
			panel.add(new MVPLabel("TrapDestinations", _list), gbc);
			
			_model = (DefaultListModel)_list.getModel();
			_list.setCellRenderer(new ListRenderer(this));
			_list.setVisibleRowCount(7);
			_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			gbc.gridy = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.insets = new Insets(0,0,0,0);
			panel.add(new JScrollPane(_list), gbc);
			
			JPanel panel2 = new JPanel();
			panel2.setBackground(Color.white);
			panel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
			
			_add = new MVPButton("Add");
			_remove = new MVPButton("Remove");
			_removeAll = new MVPButton("RemoveAll");
				
			// All three buttons start disabled; dataUpdate and the selection listener enable them
			// once the list is known.
			_add.setEnabled(false);
			_remove.setEnabled(false);
			_removeAll.setEnabled(false);
				
			panel2.add(_add);
			panel2.add(_remove);
			panel2.add(_removeAll);
			
			gbc.gridy++;
			panel.add(Box.createVerticalStrut(10), gbc);
			gbc.gridy++;
			// Must add both components to unify vertical spacing
			gbc.weighty = 1.0;
			panel.add(panel2, gbc);
			
			_maskPanel = new JPanel();
			_maskPanel.setBackground(Color.white);
			_maskPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10,10,10,10),
				BorderFactory.createLineBorder(Color.gray)));
			_maskPanel.setLayout(new BorderLayout());
			
			gbc.gridx = 0;
			gbc.gridy= 0;
			gbc.weighty = 0;
			add(panel, gbc);
			
			// Once again, unify the vertical heights of the panels
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy++;
			gbc.weighty = 1.0;
			add(_maskPanel, gbc);
		
			_add.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onAdd();
				}
			});
			_remove.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onRemove();
				}
			});
			_removeAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onRemoveAll();
				}
			});
			
			_list.addListSelectionListener(new ListSelectionListener()
			{
				// Keeps the editor and buttons in step with the selection. Selecting opens the
				// editor through onEdit and drops a trailing placeholder when a real address is
				// chosen, so leaving an unsaved new entry discards it. Clearing the selection
				// closes the editor and drops the placeholder too. RemoveAll stays disabled when
				// the first item is the placeholder.
				public void valueChanged(ListSelectionEvent e)
				{
					int index = _list.getSelectedIndex();
					if(index != -1)
					{
						String value = ((ListItem)_list.getModel().getElementAt(index)).getValue();
						onEdit();
						_remove.setEnabled(true);
						_removeAll.setEnabled(_model.getSize() > 0 && !((ListItem)_model.firstElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")));
						if(!value.equals( VisualProxy._labels.getString("NewDestination")) && (((ListItem)_model.lastElement()).getValue()).equals( VisualProxy._labels.getString("NewDestination")))
							_model.removeElementAt(_model.size()-1);
						
					}
					else
					{
						if( _mp != null )
						{
							// The open editor is closed with its completion flag cleared before it
							// is discarded.
							_mp._complete = false;
							_mp.shutDown();
							_mp = null;
						}
						// Drop the pending new destination entry when nothing is selected
						if( (_model.getSize() > 0) && (((ListItem)_model.lastElement()).getValue()).equals( VisualProxy._labels.getString("NewDestination")) )
						{
							_model.remove(_model.size()-1);
						}
				
						_maskPanel.removeAll();
						_maskPanel.revalidate();
						_maskPanel.repaint();
	
						_remove.setEnabled(false);
						_removeAll.setEnabled(_model.getSize() > 0 && !((ListItem)_model.firstElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")));

					}
					// Add follows the free-slot count whether or not something is selected.
					_add.setEnabled(_diff != 0);


				}
			});
		}
		// One path per adapter, for example
		// deviceFactory.devices.prt1.configuration.trapSettings.ip.trapDestinations for the token
		// deviceFactory.devices.prt1.
		Vector path = new Vector(5,5);
		StringTokenizer t = new StringTokenizer(_adapters, ";");
		while( t.hasMoreTokens() )
		{
			String token = t.nextToken();
			path.addElement(token+".configuration.trapSettings.ip.trapDestinations");
		}
		
		_conduit.getData(path, this);
	}
	
	/**
	 * A failure for the session list only means no device password has been taken yet; the latch
	 * is still released so checkTargetAuthorizedState does not block for ever.
	 */
	public void dataRequestFailed(GetDataException e)
	{
		// The session's list of authorized devices is not stored until a device password is taken.
		if ((e.getParams() != null) && e.getParams().containsKey("SessionBased.AuthorizedDeviceList")) {
			_localAnswer.countDown();
			return;
		}
		// Any other failed request reports the error and disables the editor's controls.
		eventOccurred(this, VisualProxy._labels.getString("Error") + " : " +
			VisualProxy._labels.getString("CommunicationFailedTaskLimited"), 5);
		setEnabled(false);
	}
	
	/**
	 * Receives two kinds of answer. The local conduit's answer, keyed by
	 * SessionBased.AuthorizedDeviceList, replaces the session list and releases the latch. A trap
	 * data answer rebuilds every destination collection, recomputes _diff, and then refills the
	 * list on the Swing thread.
	 */
	public void dataUpdate(Hashtable data)
	{
		MapElem temp = (MapElem)data.get("SessionBased.AuthorizedDeviceList");
		if(temp != null)
		{
			if(temp.hasChild("AuthorizedDeviceList")) 
			{
				_localConduitDeviceList = (Hashtable)((temp.getChild("AuthorizedDeviceList")).objectValue());
			}
			// the local conduit's answer holds no trap data
			_localAnswer.countDown();
			return;
		}
		
		
		_result = data;
		StringTokenizer t = new StringTokenizer(_adapters, ";");
		int commonCount = t.countTokens();
		int i = 0;
		_model.removeAllElements();
		_destins.removeAllElements();
		_commonDestins.removeAllElements();
		_nonCommonDestins.removeAllElements();
		// The array is sized from a fresh token count because countTokens reports only the tokens
		// not yet read.
		_destinationsSet = new Vector[t.countTokens()];
		
		while( t.hasMoreTokens() )
		{
			String token = t.nextToken();
			_destinationsSet[i] = new Vector(20,1);
			int destinationCount = 0;
			int count = 0;
			if(data.containsKey(token+".configuration.trapSettings.ip.trapDestinations"))
			{
				MapElem map = (MapElem)data.get(token+".configuration.trapSettings.ip.trapDestinations");
				_maps.put(token, map);
				ElementIterator iter = map.iterator();
				while( iter.hasNext() )
				{
					destinationCount++;
					MapElem destination = (MapElem)iter.next();
						String value = destination.getChild("address").stringValue();
						if( !value.equals("0.0.0.0") )
						{
							count++;
							_destinationsSet[i].addElement(value);
							if(!_destins.contains(value))
								_destins.addElement(value);
						}
				}
			}
			i++;
			// The first adapter seeds _diff and later adapters can only lower it. With 4 slots and
			// 2 used on one adapter and 4 of 4 used on another, _diff becomes 0 and Add stays
			// disabled.
			if( i == 1 || (destinationCount-count) < _diff )
				_diff = destinationCount-count;
		}
		
		for(int j = 0; j < _destins.size(); j++ )
		{
			String str = (String)_destins.elementAt(j);
			
			// An address is common only when every adapter's set contains it; any adapter with no
			// addresses makes every address non-common.
			for(int k = 0; k < commonCount; k++ )
			{
				if( _destinationsSet[k].size() > 0 )
				{
					if(!_destinationsSet[k].contains(str))
					{
						_common = false;
						break;
					}
					else
					{
						_common = true;
					}
				}
				else
				{
					_common = false;
					break;
				}
			}
			
			if(_common)
			{
				if(!_commonDestins.contains(str))
				{
					_commonDestins.addElement(str);
				}
			}
			else
			{
				if(!_nonCommonDestins.contains(str))
				{
					_nonCommonDestins.addElement(str);
				}
			}
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Common addresses come first in black, then the non-common ones in gray.
				for( int index = 0; index < _commonDestins.size(); index++ )
				{
					ListItem trapsList = new ListItem(Color.black, (String)_commonDestins.elementAt(index));
					_model.addElement(trapsList);
				}

				for( int ina = 0; ina < _nonCommonDestins.size(); ina++ )
				{
					ListItem trapsList = new ListItem(Color.gray, (String)_nonCommonDestins.elementAt(ina));
					_model.addElement(trapsList);
				}


				// Reselects the address remembered by onEdit or applyPressed when the rebuild left
				// nothing selected.
				if( _list.getSelectedIndex() == -1 && _lastSelected != null )
				{
					for( int index = 0; index < _model.size(); index++ )
					{
						if( ((ListItem)_model.getElementAt(index)).getValue().equals(_lastSelected) )
							_list.setSelectedIndex(index);
					}
				}

				_removeAll.setEnabled(_model.getSize() > 0 && !((ListItem)_model.firstElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")));
				enableAdd();

				// Re-creates the placeholder that refresh saw pending, then clears the flag so it
				// is added once.
				if( _addOnRefresh )
				{
					onAdd();
					_addOnRefresh = false;
				}
				revalidate();
				repaint();
				
			}
		});

	}

	/**
	 * Enables or disables only the list and the three editor buttons, so the editor must have been
	 * built first.
	 */
	public void setEnabled(boolean enabled)
	{
		_list.setEnabled(enabled);
		_add.setEnabled(enabled);
		_remove.setEnabled(enabled);
		_removeAll.setEnabled(enabled);
	}

	/**
	 * Also closes the open editor.
	 */
	public void shutDown()
	{
		super.shutDown();
		if( _mp != null )
			_mp.shutDown();
	}
	
	/**
	 * Asks for the trap data again; the answer goes through dataUpdate, which clears and refills
	 * the list.
	 */
	public void refresh()
	{
		_addOnRefresh = false;
	
		// The editor reference is dropped without shutDown, leaving its display to the next
		// selection.
		if( _mp != null )
			_mp = null;
		
		_list.setEnabled(true);
		
		if( _model.getSize() > 0 && ((ListItem)_model.lastElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")) )
			_addOnRefresh = true;

		Vector paths = new Vector(5,2);
		StringTokenizer t = new StringTokenizer(_adapters, ";");
		while( t.hasMoreTokens() )
		{
			String token = t.nextToken();
			paths.addElement(token+".configuration.trapSettings.ip.trapDestinations");
		}
		_conduit.getData(paths, this);

	}
	
	/**
	 * Undoes an edit of the selected entry and requires one to be selected. A cancelled
	 * placeholder is removed and Add is enabled again regardless of free slots; for a real
	 * address, the buttons follow the selection and _diff.
	 */
	public void cancel()
	{
		_list.setEnabled(true);
		String dest = ((ListItem)_list.getSelectedValue()).getValue();
		if( dest.equals( VisualProxy._labels.getString("NewDestination")) )
		{
			_model.removeElement(_list.getSelectedValue());
			_remove.setEnabled(false);
			_removeAll.setEnabled(_model.getSize() > 0 && !((ListItem)_model.firstElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")));
			_add.setEnabled(true);

		}
		else
		{
			enableAdd();
		}
	}
	
	/**
	 * Remembers the applied address so the next dataUpdate reselects it, and drops any pending
	 * placeholder re-add.
	 */
	public void applyPressed( String selectedDestination )
	{
		_addOnRefresh = false;
		_lastSelected = selectedDestination;
	}
	
	/**
	 * Returns the same Vector that dataUpdate rebuilds and onRemove edits.
	 */
	public Vector getDestinations()
	{
		return _destins;
	}
	
	protected void enableAdd()
	{
		if( _list.getSelectedIndex() != -1 )
			_remove.setEnabled(true);
		else
			_remove.setEnabled(false);
	
		_add.setEnabled(_diff != 0);
	}
	
	protected void onAdd()
	{
		String value = new String( VisualProxy._labels.getString("NewDestination"));
		ListItem mlist = new ListItem(Color.black,value);
		_model.addElement(mlist);
		_list.setSelectedIndex(_model.size()-1);

		if( _mp != null )
		{
			_mp.shutDown();
			_mp = null;
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_maskPanel.removeAll();
				// This runs after any editor queued by selecting the placeholder and replaces it.
				_mp = new MasksPanel(_conduit, _adapters, "0.0.0.0", _result, TrapDestinationsPanel.this);
				_maskPanel.add(_mp, BorderLayout.CENTER);
				_maskPanel.revalidate();
				_maskPanel.repaint();
			}
		});
			

		_add.setEnabled(false);
		_remove.setEnabled(false);

	}
	
	/**
	 * Opens an editor for the selected address, which must exist. Non-common addresses get an
	 * empty mask area instead, because they are not set on every adapter.
	 */
	protected void onEdit()
	{
		final String destination = ((ListItem)_list.getModel().getElementAt(_list.getSelectedIndex())).getValue();
		_lastSelected = destination;

		if( !_nonCommonDestins.contains(destination) )
		{

			if( _mp != null )
			{
				_mp.shutDown();
				_mp = null;
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{    
					_maskPanel.removeAll();
					_mp = new MasksPanel(_conduit, _adapters, destination, _result, TrapDestinationsPanel.this);
					_maskPanel.add(_mp);
					_maskPanel.revalidate();
					_maskPanel.repaint();
				}
			});
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_maskPanel.removeAll();
					_maskPanel.revalidate();
					_maskPanel.repaint();
				}
			});
		}
		
	}
	
	protected void onRemove()
	{
		ListItem list = (ListItem)_list.getModel().getElementAt(_list.getSelectedIndex());
		String destination = list.getValue();
		_destins.removeElement(destination);
		_add.setEnabled(true);
		_remove.setEnabled(false);
		if( _mp != null )
			_mp = null;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_maskPanel.removeAll();
				revalidate();
				repaint();
    		}
		});

		_model.removeElement(list);
		_removeAll.setEnabled(_model.getSize() > 0 && !((ListItem)_model.firstElement()).getValue().equals( VisualProxy._labels.getString("NewDestination")));
		
		Hashtable mapsToRemove = new Hashtable(10, (float)2.0);
		StringTokenizer t = new StringTokenizer(_adapters, ";");
		while( t.hasMoreTokens() )
		{
			
			String token = t.nextToken();
			ElementIterator iter = ((MapElem)_maps.get(token)).iterator();
			while( iter.hasNext() )
			{
				MapElem element = (MapElem)iter.next();

				String value = element.getChild("address").stringValue();
				// The slot's index value builds the write path, for example
				// prt1.configuration.trapSettings.ip.trapDestinations.3.address for index 3.
				Integer index = (Integer)element.getChild("index").numberValue();
				if( value.equals(destination) )
				{
					mapsToRemove.put(token+".configuration.trapSettings.ip.trapDestinations."+index+".address", new StringElem("0.0.0.0"));
					mapsToRemove.put(token+".configuration.trapSettings.ip.trapDestinations."+index+".mask", new MapElem());
				}
			}
		}

		if( mapsToRemove.size() > 0 )
		{
			eventOccurred(this, VisualProxy._labels.getString("RemovingSNMPTrapsDestination") + ": " + destination, 7);
			_conduit.setData(mapsToRemove, new SetDataAdapter());
			eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingSNMPTrapsDestination") + ": " + destination, 7);
		}

	}
	
	/**
	 * Walks from the last index down so each removal leaves the lower indexes unchanged; with
	 * three entries it selects and removes index 2, then 1, then 0.
	 */
	protected void onRemoveAll()
	{
		for( int index = _model.size()-1; index >= 0; index-- )
		{
			_list.setSelectedIndex(index);
			onRemove();
		}

		_removeAll.setEnabled(false);
		_remove.setEnabled(false);
		_add.setEnabled(true);
	}
	
		
	/**
	 * Reads the semicolon-separated Target list from params, checks authorization for each target,
	 * and picks one of three layouts. A single unauthorized target gets the password form, several
	 * targets with any unauthorized one get a notice, and otherwise the editor is built at once.
	 */
	public TrapDestinationsPanel (OutputConduit conduit,Hashtable params  )
	{
		super(conduit);

		_adapters = (String)params.get("Target");
		_params = params;
		setLayout(new BorderLayout());

		
		int count = 0;
		_setFlag = true;
		_authorizedFlag	= true;
		
		// Every target has to be authorized
		StringTokenizer targetTokens1 = new StringTokenizer(_adapters, ";");
		// Stops at the first unauthorized target, so later targets are not checked.
		while(targetTokens1.hasMoreTokens())
		{
			if(!checkTargetAuthorizedState((String)targetTokens1.nextToken()))
			{
				_authorizedFlag	= false;
				break;
			}
		}
		
		StringTokenizer targetTokens = new StringTokenizer(_adapters, ";");
		// Counts tokens only far enough to learn whether there is more than one.
		while( targetTokens.hasMoreTokens() )
		{
			count++;
			targetTokens.nextToken();
			if(count > 1)
			{
				_setFlag = false;
				break;
			}
		}//End of while
		
	if(_setFlag && !_authorizedFlag)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setBackground(Color.white);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 3;
		panel.add(new MVPLabel("UnauthorizeddeviceSingle"),gbc);

		JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel2.setBackground(Color.white);
		panel2.add(new MVPLabel("DevicePassword"));
		// The OK button is enabled and disabled by this panel's DocumentListener methods as the
		// field changes.
		_oldPassword.getDocument().addDocumentListener(this);
		panel2.add(_oldPassword);
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.gridy ++;
		gbc.gridwidth = 1;
		panel.add(panel2,gbc);
		add(panel, BorderLayout.NORTH);
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		panel3.setBackground(Color.white);
		_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
		_okButton.setEnabled(false);
		_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onOk();
			}
		});
		panel3.add(_okButton);
		add(panel3, BorderLayout.CENTER);
		// The password field gets focus once the form has been laid out on the Swing thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				revalidate();
				repaint();
				_oldPassword.requestFocus();
			}
		});
	}//if  for login 
		else if(!_setFlag && !_authorizedFlag)
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			panel.setBackground(Color.white);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			panel.add(new MVPLabel("Oneormoreunauthorizeddevices"),gbc);
			add(panel, BorderLayout.NORTH);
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
			enableSettingPage();
		}
	}//EOF TrapDestinationsPanel
///////////////////////////////////////////////////////////
class ListRenderer extends JLabel implements ListCellRenderer
{
	private final TrapDestinationsPanel panel;

	/**
	 * Draws each ListItem with its own color, or with the list's selection colors while it is
	 * selected.
	 */
	public Component getListCellRendererComponent(
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean cellHasFocus)
		{
			setText(((ListItem)value).getValue());
			setBackground(Color.white);
	        setForeground(((ListItem)value).getColor());

			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
               setForeground(((ListItem)value).getColor());
			}
			return this;
		}
		ListRenderer(TrapDestinationsPanel panel)
		{
			this.panel = panel;
          	setOpaque(true);
		}
	}// EOF ListRenderer
///////////////////////////////////////////////////////////////////
	class ListItem
	{
	   	private Color color;
		private String  value;

		public Color getColor()
		{
			return color;
		}

	   	public String  getValue()
	   	{
	   		return value;
	   	}

	   	public ListItem(Color color, String value)
	   	{
	   		this.color = color;
	   		this.value = value;

	   	}
   }// EOF ListItem
}// EOF TrapDestinationsPanel
