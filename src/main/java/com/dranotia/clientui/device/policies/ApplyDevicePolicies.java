/*
 * Shows the device policies known to the server's DevicePolicy service in a sorted list and
 * applies the selected one to the target devices. The constructor first checks each target's
 * authorized state, which blocks on a latch until the local conduit answers. It then builds either
 * the policy list, apply button and status panel, or an error panel, and asks for each target's
 * category and connected devices. dataUpdate handles those answers and issues follow-up requests,
 * tracked by _outstandingCalls. initialize loads the policies and registers observers, and event
 * keeps the list in step with later service changes. Swing changes made from these paths go
 * through SwingUtilities.invokeLater.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.WrappedFlowLayout;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ApplyDevicePolicies extends MVPanel implements DataListener, EventListener, ScheduledService, ListSelectionListener
{
	/**
	 * Observer source for "change" notifications and method target for GetUniqueId.
	 */
	static final String DEVICE_POLICY_SERVICE = "devicePolicyService";

	/**
	 * Static, so it is shared by all instances; it is assigned only when the constructor builds
	 * the policy list, and the manage-policies link uses it.
	 */
	static TaskLauncher _taskLauncher;

	/**
	 * Id returned by GetPersistentData for "user"; it is null until the first initialize reaches
	 * that call, and it is observed for the ConfirmApplyPolicies setting.
	 */
	String _persistentData;
	/**
	 * Semicolon-separated device ids, assigned only in the list-building branch of the constructor
	 * ("" when no Target is given); updateCapabilities and onApply split it with ";".
	 */
	String _target;
	/**
	 * Device id to display name, filled from ".getName" answers in dataUpdate and read by
	 * getDeviceName.
	 */
	Hashtable _names = new Hashtable(100);
	/**
	 * Count of requested keys not yet answered: the constructor adds 2 per target, dataUpdate adds
	 * 1 per follow-up key and subtracts 1 per key received. For one target: 2, then a reply
	 * holding its category (+1 getName) and connected devices with one unknown device (+1)
	 * subtracts 2, leaving 2 for the follow-ups.
	 */
	int _outstandingCalls;
	/**
	 * Policy name to PolicyLabel; keyed by name, so a second policy with the same name replaces
	 * the first.
	 */
	Hashtable _policies = new Hashtable(5, 5);
	/**
	 * Reverse map, policy id to name, which event uses to find the old name for an id.
	 */
	Hashtable _policyIds = new Hashtable(5, .75f);
	Vector _applyIds = new Vector(10);

	/**
	 * Holds the no-policy label and, when allowed, the manage link; it stays null in the
	 * error-panel branch, hence the null checks in initialize and updateCount.
	 */
	JPanel _panelPolicyCount;
	MVPLabel _noPolicyLabel = new MVPLabel();

	MVPList _policyList;
	/**
	 * Ids already known to be print servers or printers; dataUpdate uses both vectors to avoid
	 * asking again for a known category and to decide whether the list is enabled.
	 */
	Vector _printservers = new Vector(50);
	Vector _printers = new Vector(50);
	MVPButton _applyButton;
	/**
	 * Status panel, created only when apply and status are not hidden.
	 */
	ApplyPolicyStatusPanel _asap;

	/**
	 * When true, onApply asks for confirmation first; event replaces it with the user's persistent
	 * setting.
	 */
	boolean _confirmApplyPolicies = true;
	/**
	 * Policies to preselect, taken from the InitialData parameter; each child may carry a
	 * policyId.
	 */
	Element _initialData;
	/**
	 * Set from the HideApplyAndStatus parameter; when true, _applyButton and _asap are never
	 * created.
	 */
	boolean _hideApplyAndStatus;
	boolean _cantLinkToAnotherTask;

	/**
	 * Cached policy list; initialize only asks the server while this is null.
	 */
	Element _result;


	// local variables for holding list of all the devices on current user and
	// its state (Authorized or not)
	String _devices;
	/**
	 * Replaced by the AuthorizedDeviceList map from the local conduit's answer;
	 * checkTargetAuthorizedState looks device ids up in its keys.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;

	private LocalConduit _localConduit = LocalConduit.getInstance();
	
	/**
	 * Result of the last authorization check in the constructor; with no Target it stays false, so
	 * only EnableProxy then leads to the policy list.
	 */
	boolean _state;
	/**
	 * Set when the EnableProxy key is present at all, whatever its value, and forces the
	 * policy-list branch.
	 */
	boolean _scheduleFlag = false;
	
	
	/**
	 * Loads policies, adds the manage link when permitted, registers observers and applies the
	 * initial selection; the list updates are queued on the event thread in this order, so later
	 * runnables see the items added by earlier ones.
	 */
	public void initialize()
	{
		registerForEvent(1, this);

		/**
		 * get list of policies from server
		 */
		if (_result == null)
		{
			try
			{
				// Each child of the answer is a map with policyName, policyId, policyType and
				// policyDescription.
				_result = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List")));

				// _policyIds is not cleared here, so ids from earlier lists stay mapped.
				_policies.clear();

				ElementIterator policies = _result.iterator();
				MapElem policy;
				String id;
				String name;
				while (policies.hasNext())
				{
					policy = (MapElem) policies.next();
					name = policy.getChild("policyName").stringValue();
					id = policy.getChild("policyId").stringValue();
					_policies.put(name, new PolicyLabel(name, policy.getChild("policyType").stringValue(), policy.getChild("policyDescription")
							.stringValue(), id));
					_policyIds.put(id, name);
				}

				/**
				 * See if user has the DevicePoliciesManage privilege. If the user does not have this
				 * privilege, then do not show a link to the manager policies page.
				 * 
				 * We test for the permission by querying for the DevicePoliciesManage privilege on the
				 * current user or any of the user's groups.
				 */
				boolean privilegeFound = false;
				// The user's own privilege is tried first, then only the first group's; a
				// RuleException from GetCurrentUser also counts as having the privilege.
				try {
					String currentUserId = _conduit.callRule("GetCurrentUser").stringValue();

					try 
					{
						// Only the absence of a MethodException matters; the returned value is
						// ignored.
						_conduit.callMethod(currentUserId, "getPrivilege", new ListElem().add("DevicePoliciesManage"));
						
						privilegeFound = true;
					} 
					catch (MethodException e) 
					{
						try
						{
							Element groups =  _conduit.callMethod(currentUserId, "getGroups");
							if( groups.getNumChildren() > 0 )
							{
								// Groups after the first are not checked.
								String groupId = groups.getChild(0).stringValue();
								_conduit.callMethod(groupId, "getPrivilege", new ListElem().add("DevicePoliciesManage"));
								
								privilegeFound = true;
							}
						}
						catch (MethodException e1)
						{
						}
					}
				} catch (RuleException e) {
					privilegeFound = true;
				}

				// DisableManagePoliciesLink suppresses the link even when the privilege is found.
				if( privilegeFound && !_cantLinkToAnotherTask )
				{
					final MVPLinkLabel linkLabel = new MVPLinkLabel("UseManageDevicePolicies");
					linkLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
					linkLabel.setActionCommand("DevicePoliciesManage");
					linkLabel.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							// The action command "DevicePoliciesManage" names the task to launch.
							_taskLauncher.launchTask(ae.getActionCommand());
						}
					});

					// Queued on the event thread; the null check covers the error-panel branch,
					// which has no count panel.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if( _panelPolicyCount != null )
							{
								_panelPolicyCount.add(linkLabel);
							}
						}
					});
				}

				if (_policies.size() > 0)
				{
					// Fills the model from _policies on the event thread; SortedListModel keeps
					// the items ordered, and the list is enabled here.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if( _policyList != null )
							{
								SortedListModel privModel = (SortedListModel) _policyList.getModel();
								PolicyLabel policyLabel;
								Enumeration policies = _policies.elements();
								while (policies.hasMoreElements())
								{
									policyLabel = (PolicyLabel) policies.nextElement();
									privModel.addItem(policyLabel);
								}
								_policyList.setEnabled(true);

								repaint();
							}
						}
					});

					// Runs on this thread and marks each label capable according to the target
					// categories.
					updateCapabilities(_target);

				}
			}
			catch (RuleException e)
			{
			}
		}

		// Queued after the list fill, so the count sees the added items; it shows
		// "NoPoliciesOnServer" when the model is still empty.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				updateCount();
			}
		});

		try
		{
			// Existing registrations are removed before new ones are added, so calling initialize
			// again does not register twice; on the first call _persistentData is still null, and
			// any NullPointerException here is ignored.
			RemoveObserverAdapter roa = new RemoveObserverAdapter();

			_conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this, roa);
			_conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, roa);
		}
		catch (NullPointerException npe)
		{
		}

		try
		{
			// Service changes arrive through event(), which keeps the list in step.
			_conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);

			_persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

			_conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this);
			try
			{
				// Reads the current setting once through the same handler, so
				// _confirmApplyPolicies is right before any change notification arrives.
				event(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", _conduit.callMethod(_persistentData, "getData",
						new ListElem().add("MarkVision").add("PersonalSettings.ConfirmApplyPolicies")));
			}
			catch (MethodException e)
			{
			}
		}
		catch (OutputConduitException ex)
		{
			// A conduit failure while registering disables the whole panel.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setEnabled(false);
				}
			});
		}

		// Preselects the initial policies on the event thread after the list has been filled; for
		// each policyId found it sends the same 0 and 10 events that valueChanged sends, and with
		// single selection the last match stays selected.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (_initialData == null)
					return;

				ElementIterator policies = _initialData.iterator();
				Element policy;
				String id;
				while (policies.hasNext())
				{
					policy = policies.next();
					try
					{
						if (policy.hasChild("policyId"))
						{
							id = policy.getChild("policyId").stringValue();

							for (int x = 0; x < _policyList.getModel().getSize(); ++x)
								if (((PolicyLabel) _policyList.getModel().getElementAt(x)).getId().equals(id))
								{
									_policyList.setSelectedIndex(x);
									eventOccurred(ApplyDevicePolicies.this, new String(_policyList.getSelectedValue().toString() + "\n(" + 
										VisualProxy._labels.getString( ( (PolicyLabel) _policyList.getSelectedValue()).getType() ) + ")"), 
										10);
									eventOccurred(ApplyDevicePolicies.this, new String( ( (PolicyLabel) _policyList.getSelectedValue()).getType() ),
											0);

									// Ends the model scan for this id; the next initial entry is
									// still processed.
									break;
								}
						}
					}
					catch (NotSupportedException e)
					{
					}
				}
			}
		});
	}

	/**
	 * Updates the capabilities for the selected device(s).
	 * 
	 * @param device
	 *            The selected device(s). Multiple devices are separated by ';'.
	 */
	public void updateCapabilities(String device)
	{
		// Each flag becomes true once any target of that category is found.
		boolean printers = false;
		boolean printServers = false;

		if (device != null)
		{
			StringTokenizer st = new StringTokenizer(device, ";");
			String id = null;
			String category = null;

			while (st.hasMoreTokens())
			{
				id = st.nextToken();

				// Query the category for the device.
				try
				{
					// Synchronous lookup per id; an id whose category cannot be read is skipped.
					category = _conduit.getData(id + ".category").stringValue();
				}
				catch (GetDataException gde)
				{
					continue;
				}

				if (category.equals("Printer"))
				{
					printers = true;
				}
				else
					if (category.equals("PrintServer"))
					{
						printServers = true;
					}
			}

			// Printer and PrintServer policies become capable only if a target of that category
			// was seen, and other types are left unchanged. For "p1;s1" with p1 a Printer and s1
			// unreadable, Printer policies are capable and PrintServer ones are not.
			PolicyLabel policyLabel;
			Enumeration policies = _policies.elements();
			String category2;
			while (policies.hasMoreElements())
			{
				policyLabel = (PolicyLabel) policies.nextElement();
				category2 = policyLabel.getType();
				if (category2.equals("Printer"))
				{
					policyLabel.setCapable(printers);
				}
				else
					if (category2.equals("PrintServer"))
					{
						policyLabel.setCapable(printServers);
					}
			}

			// Nothing here runs when device is null.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_policyList.setEnabled(true);
					repaint();
				}
			});
		}
	}

	/**
	 * Builds the apply request's data; a policy must be selected, since the selected label's id is
	 * read.
	 */
	public Element getRunData()
	{
		MapElem data = new MapElem();
		try
		{
			data.addChild("taskId", (StringElem) _conduit.callMethod(DEVICE_POLICY_SERVICE, "GetUniqueId"));
		}
		catch (MethodException methodException)
		{
			// Fallback id from Math.random: 0.12345 × 10000 = 1234.5, truncated to "1234", so the
			// range is 0 to 9999.
			data.addChild("taskId", new StringElem(Integer.toString(new Double(Math.random() * 10000).intValue())));
		}

		data.addChild("policyId", new StringElem(((PolicyLabel)_policyList.getSelectedValue()).getId()));
		return data;
	}

	/**
	 * Resends the selected policy's label event (10) when its label is enabled, or event 9 with an
	 * empty string otherwise; with no selection the NullPointerException is caught and nothing is
	 * sent.
	 */
	public void refresh()
	{
		try
		{
			if (((PolicyLabel)_policyList.getSelectedValue()).isEnabled())
			{
				eventOccurred(this, new String(_policyList.getSelectedValue().toString()+"\n(" + 
					VisualProxy._labels.getString( ((PolicyLabel)_policyList.getSelectedValue()).getType() ) + ")"), 10);
			}
			else
			{
				eventOccurred(this, new String(""), 9);
			}
		}
		catch (NullPointerException npe)
		{
		}
	}

	public void shutDown()
	{
		// Superclass shutdown runs first, then the observers set up in initialize are removed.
		super.shutDown();

		try
		{
			RemoveObserverAdapter roa = new RemoveObserverAdapter();
			_conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this, roa);
			_conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, roa);

			// In the error-panel branch _asap is null while this flag is false, so the
			// NullPointerException catch ends the method after the observers are removed.
			if (!_hideApplyAndStatus)
			{
				_asap.shutDown();
			}

		}
		catch (NullPointerException npe)
		{
		}
	}

	public void dataRequestFailed(GetDataException gde)
	{
		// A failed request for the local authorized list still releases the latch, so
		// checkTargetAuthorizedState does not wait for an answer that will not come.
		if ((gde.getParams() != null) && gde.getParams().containsKey("SessionBased.AuthorizedDeviceList"))
		{
			_localAnswer.countDown();
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Any failed request disables the policy list.
				_policyList.setEnabled(false);
			}
		});
	}

	// Retrieve the properties obtained from the printer
	public void dataUpdate(Hashtable lookupData)
	{
		// Server answers to category, connectedDevices and getName keys go here; the local
		// conduit's authorized-list answer takes the else branch.
		if (!lookupData.containsKey("SessionBased.AuthorizedDeviceList"))
		{			
			String key = null;
			Vector ids = new Vector(lookupData.size(), 1);

			Enumeration keys = lookupData.keys();
			while (keys.hasMoreElements())
			{
				key = (String) keys.nextElement();
				if (key.indexOf(".category") != -1)
				{
					String category = ( (Element) lookupData.get(key)).stringValue();
					// The suffix is stripped to get the device id: "dev7.category" gives "dev7".
					String id = key.substring(0, key.length() - ".category".length());

					if (category.equals("PrintServer"))
					{
						_printservers.addElement(id);
					}
					else
						if (category.equals("Printer"))
						{
							_printers.addElement(id);
						}

					ids.addElement(id + ".getName");
					++_outstandingCalls;
				}
				else
					if (key.indexOf(".connectedDevices") != -1)
					{
						String printer;
						ElementIterator locals = ( (Element) lookupData.get(key)).iterator();
						Element e;
						while (locals.hasNext())
						{
							e = locals.next();
							printer = e.getChild("name").stringValue();

							if (!_printservers.contains(printer) && !_printers.contains(printer)
									&& !lookupData.containsKey(printer + ".category") && !ids.contains(printer + ".category"))
							{
								ids.addElement(printer + ".category");
								++_outstandingCalls;
							}
						}
					}
					else
					{
						// Any other key is treated as a ".getName" answer: "dev7.getName" stores
						// the name under "dev7".
						_names.put(key.substring(0, key.length() - ".getName".length()), ( (Element) lookupData.get(key)).stringValue());
					}

				// Every key received counts one answer, whatever branch handled it.
				--_outstandingCalls;
			}

			// Follow-up keys come back through this same method; the list is enabled only once
			// nothing is left to ask and the counter is 0, and only if at least one printer or
			// print server was found.
			if (ids.size() > 0)
			{
				_conduit.getData(ids, this);
			}
			else
				if (_outstandingCalls == 0)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_policyList.setEnabled(_printservers.size() > 0 || _printers.size() > 0);
						}
					});
				}
		}
		else
		{
			// this is for local device policy service
			// update the devices list so it can communicate for logged in user
			MapElem deviceStatusElem = ( MapElem )lookupData.get( "SessionBased.AuthorizedDeviceList" );
			if( deviceStatusElem.hasChild( "AuthorizedDeviceList" ) ) 
			{
				// The whole map is replaced, not merged.
				_localConduitDeviceList = ( Hashtable ) deviceStatusElem.getChild( "AuthorizedDeviceList" ).objectValue();
			}	        		
			// Counted down even when the child is missing, which leaves the previous map in place.
			_localAnswer.countDown();
			
		}							
	}

	public void valueChanged(ListSelectionEvent lse)
	{
		int selected = _policyList.getSelectedIndex();
		// The apply button is enabled only for a selected policy that updateCapabilities marked
		// capable.
		if (!_hideApplyAndStatus && selected != -1 && ((PolicyLabel)_policyList.getModel().getElementAt(selected)).isCapable())
		{
			_applyButton.setEnabled(true);
		}
		else
		{
			if( !_hideApplyAndStatus )
			{
				_applyButton.setEnabled(false);
			}
		}

		if( selected != -1 )
		{
			// With a selection, event 0 carries the policy type and event 10 carries "name\n(type
			// label)"; with none, event 9 carries an empty string.
			eventOccurred(this, new String( ((PolicyLabel)_policyList.getSelectedValue()).getType() ), 0);
			eventOccurred(this, new String(
					((PolicyLabel)_policyList.getSelectedValue()).toString() + 
					"\n(" + 
					VisualProxy._labels.getString( ((PolicyLabel)_policyList.getSelectedValue()).getType() ) + 
					")"), 10);
		}
		else
		{
			eventOccurred(this, new String(), 9);
		}
	}

	public void event(String event, String field, Element data)
	{
		// Handles both observed fields: the confirmation setting and the service's change
		// notifications.
		if (field.equals("MarkVision.PersonalSettings.ConfirmApplyPolicies"))
		{
			_confirmApplyPolicies = data.booleanValue();
		}
		else
			if (field.equals("change"))
			{
				String nameToAdd, nameToRemove;
				String idToAdd, idToRemove;
				String type = "", description = "";
				nameToAdd = new String();
				nameToRemove = new String();
				idToAdd = "";
				idToRemove = "";

				StringElem type2;
				try {
					// A change is a list: child 0 is the kind, child 1 an id, and the policy map
					// follows at index 2 (index 3 for "Renamed"); without the first two children
					// the change is dropped.
					type2 = (StringElem) ((ListElem)data).getChild(0);
					idToAdd = ((StringElem)((ListElem)data).getChild(1)).stringValue();

				} catch (NoSuchElementException e) {
					// the change event data does not follow the required format.
					System.out.println("Invalid change event received and discarded.");
					return;
				}			

				// "Saved": if the id is mapped under another name, that name is removed, and the
				// new name is added if absent. Example: id 7 mapped to "A" and saved as "B"
				// removes "A" and adds "B"; saving "A" again changes nothing.
				if (type2.stringValue().equals("Saved"))
				{
					String name = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
					idToAdd = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
					type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
					description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

					// if there is an existing policy whose id matches the id of the policy we
					// are adding, but the name does not match, then first make sure the old name
					// is removed.
					if (_policyIds.containsKey(idToAdd) && !( (String) _policyIds.get(idToAdd)).equals(name))
					{
						nameToRemove = (String) _policyIds.get(idToAdd);
					}

					// if the name is not in the list, then add it to the list.
					if (!_policies.containsKey(name))
					{
						nameToAdd = name;
					}
				}
				else
				if (type2.stringValue().equals("Copied"))
				{
					String name = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
					idToAdd = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
					type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
					description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

					// if the name is not in the list, then add it to the list.
					if (!_policies.containsKey(name))
					{
						nameToAdd = name;
					}
				}
				else
					if (type2.stringValue().equals("Renamed"))
					{
						String name = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyName")).stringValue();
						idToAdd = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyId")).stringValue();
						type = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyType")).stringValue();
						description = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyDescription")).stringValue();

						// add the new name.
						nameToAdd = name;

						// remove the old name.
						if (_policyIds.containsKey(idToAdd))
						{
							nameToRemove = (String) _policyIds.get(idToAdd);
						}
					}
					else
						if (type2.stringValue().equals("Removed"))
						{
							String nameToRename = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
							idToAdd = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
							type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
							description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

							if (_policyIds.containsKey(idToAdd))
							{
								nameToRemove = (String) _policyIds.get(idToAdd);
							}
						}

				// The removal is queued before the addition, so on the event thread the old item
				// goes first.
				if (nameToAdd.length() > 0 || nameToRemove.length() > 0)
				{
					if (nameToRemove.length() > 0)
					{
						final PolicyLabel pLabel = (PolicyLabel) _policies.get(nameToRemove);

						// Remove the old policy
						_policies.remove(nameToRemove);
						// The same id is used to remove the old mapping and, below, to add the new
						// one.
						_policyIds.remove(idToAdd);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// The selection listener is detached while the model changes, so
								// valueChanged does not fire for these changes.
								_policyList.removeListSelectionListener(ApplyDevicePolicies.this);
								((SortedListModel) _policyList.getModel()).removeItem(pLabel);
								_policyList.addListSelectionListener(ApplyDevicePolicies.this);
								updateCount();
							}
						});
					}

					// Add the new policy, might have the same name as the one just removed, either way, must always add
					// it.
					if (nameToAdd.length() > 0)
					{
						// The added policy is selected and scrolled into view.
						final PolicyLabel pLabel = new PolicyLabel(nameToAdd, type, description);
						pLabel.setId(idToAdd);
						_policies.put(nameToAdd, pLabel);
						_policyIds.put(idToAdd, nameToAdd);

						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								SortedListModel model = (SortedListModel) ApplyDevicePolicies.this._policyList.getModel();
								_policyList.removeListSelectionListener(ApplyDevicePolicies.this);
								model.addItem(pLabel);
								_policyList.setSelectedValue(pLabel, true);
								_policyList.addListSelectionListener(ApplyDevicePolicies.this);
								updateCount();
							}
						});

					}
				}
			}
	}

	/**
	 * Returns null until that device's name has arrived.
	 */
	public String getDeviceName(String id)
	{
		return (String) _names.get(id);
	}

	public void applyFinished()
	{
		// Unlike valueChanged, this only checks that some policy is selected, not that it is
		// capable.
		_applyButton.setEnabled(_policyList.getSelectedIndex() != -1);
	}

	protected void updateCount()
	{
		if( _policyList != null )
		{
			// An empty model shows "NoPoliciesOnServer"; otherwise the label is cleared.
			if (_policyList.getModel().getSize() == 0)
			{
				_noPolicyLabel.setText("NoPoliciesOnServer");
			}
			else
			{
				_noPolicyLabel.setTextLiteral("");
			}
	
			// The apply button exists only when apply and status are not hidden.
			if (!_hideApplyAndStatus)
			{
				applyFinished();
			}			
		}
	}

	/**
	 * Collects the targets, and the devices attached to them, whose category matches the policy
	 * type. Example: target srv1 (PrintServer) with attached prt1 (Printer) and a Printer policy
	 * gives ["prt1"].
	 */
	protected void onApply()
	{
		PolicyLabel policy = (PolicyLabel) _policyList.getSelectedValue();
		ListElem printerSelection = new ListElem();
		StringTokenizer st = new StringTokenizer(_target, ";");
		String id;
		while (st.hasMoreTokens())
		{
			id = st.nextToken();
			try
			{
				// A missing category only skips the target itself; its attached devices are still
				// checked.
				if (policy.getType().equals(_conduit.getData(id + ".category").stringValue()))
					printerSelection.add(id);
			}
			catch (GetDataException gde)
			{
			}

			try
			{
				String printer;
				ElementIterator printers = _conduit.getData(id + ".connectedDevices").iterator();
				while (printers.hasNext())
				{
					printer = printers.next().getChild("name").stringValue();

					// If already included, it belongs to a selected device and we do not need to query its category.
					if (!printerSelection.hasChild(printer) && policy.getType().equals(_conduit.getData(printer + ".category").stringValue()))
						printerSelection.add(printer);
				}
			}
			catch (OutputConduitException ouce)
			{
			}
		}

		// Defaults to yes, so with confirmation turned off the apply goes ahead.
		int choice = JOptionPane.YES_OPTION;
		if (_confirmApplyPolicies)
		{
			choice = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("ApplyToSelectedDevicesNow"), 
					VisualProxy._labels.getString("ApplyPolicies"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		}

		if (choice == JOptionPane.YES_OPTION)
		{
			// The button stays disabled until applyFinished runs or the call below fails.
			_applyButton.setEnabled(false);

			// Request data: taskId and policyId from getRunData, plus printerSelection as
			// {typeName: "deviceIdList", typeData: the collected ids}.
			MapElem data = (MapElem) getRunData();
			MapElem selectionMap = new MapElem();
			selectionMap.addChild("typeName", new StringElem("deviceIdList"));
			selectionMap.addChild("typeData", printerSelection);
			data.addChild("printerSelection", selectionMap);

			eventOccurred(this, VisualProxy._labels.getString("StartedApplyingPolicy") + ": " + _policyList.getSelectedValue().toString(),
					7);

			// Sent as CallService("DevicePolicy", "Control", ["Run", ["ApplyPolicy", data]]).
			final ListElem applyPolicy = new ListElem().add("ApplyPolicy").add(data);
			final ListElem param = new ListElem().add("Run").add(applyPolicy);

			OutputConduit conduit = _conduit;
			// The call is handed to conduit.post, not made inline; a RuleException re-enables the
			// button.
			conduit.post(new Runnable()
			{
				public void run()
				{
					try
					{
						_conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Control").add(param));
					}
					catch (RuleException re)
					{
						_applyButton.setEnabled(true);
					}
				}
			});
		}
		else
		{
			return;
		}
	}

	// Check the authorized state of the remote device
	boolean checkTargetAuthorizedState(Object target)
	{
		String targetId;
		boolean authorized = false;

		String printerId = new String();

		targetId= (String) target;

		if ((targetId == null)||(targetId.equals("")))
			return true;

		// skip the fixed-length prefix of the target id
		String deviceTypeStr = targetId.substring( 22 );

		Vector idsToGet = new Vector(1, 1);
		idsToGet.addElement("SessionBased.AuthorizedDeviceList");

		// This request is answered later in dataUpdate, and the check below waits for it.
		_localAnswer = new CountDownLatch(1);
		// A fresh latch is created for each check before the request goes out, so every check
		// waits for its own answer.
		_localConduit.getData( idsToGet, this);

		/**
		 * If this is adapter based job and its a snmp printer, don't do dep check since till serialnumber is received
		 * from printer that is not known here. From printer serialnumber category would be changed to local. local
		 * doesn't have any dependent device.
		 */
		if( deviceTypeStr.startsWith( "prtSnmp" ) )
		{
			// Returns without waiting on the latch; dataUpdate or dataRequestFailed still counts
			// it down later.
			return true;
		}
		// For these ids the device checked is the name of the last map entry among the target's
		// connected devices; if the lookup fails, printerId stays empty.
		if( deviceTypeStr.startsWith( "prt" ) )
		{
			try
			{
				ElementIterator it = _conduit.getData( targetId + ".connectedDevices" ).iterator();
				Element next;
				while( it.hasNext() )
				{
					next = it.next();
					if( next instanceof MapElem )
					{
						printerId = next.getChild( "name" ).stringValue();
					}
				}
			}
			catch( Exception e )
			{
			
			}
		}
		else
		{
			// Any other id is checked as the device itself.
			printerId = (String) target;
		}			
		try
		{
			// A non-boolean answer or an interrupted wait lands in the catch below and leaves the
			// result false.
			boolean isDeviceAuthmodelEnabled = ( ( BooleanElem )_conduit.getData( printerId + ".getAdapterAuthorizedState" ) )
				.booleanValue();
			// the local conduit answers on its own thread, maybe only after the server's answers
			_localAnswer.await();
			boolean isNonAdapterModelDevice = _localConduitDeviceList.containsKey( printerId );

			if( !isDeviceAuthmodelEnabled && !isNonAdapterModelDevice )
			{
				authorized = false;
			}
			else
			{
				authorized = true;
			}
		}
		catch( Exception e )
		{

		}
		return authorized;

	}

	/**
	 * Reads the parameters, checks authorization for every target and then builds either the
	 * policy UI or an error panel; the checks can block the constructor until the local conduit
	 * answers.
	 */
	public ApplyDevicePolicies(OutputConduit conduit, Hashtable params)
	{
		super(conduit);
		// save the initial values if provided
		// these values will select an initial policy
		if( params.containsKey( "InitialData" ) )
		{
			_initialData = (Element) params.get("InitialData");
		}
		
		// local variables
		if( params.containsKey("Target") )
		{
			_devices = ( String )params.get( "Target" );
		}
		
		
		if( params.containsKey( "EnableProxy" ) )
		{
			_scheduleFlag = true;
		}
		setLayout(new BorderLayout());

		// check if any device has an unauthorized status
		if ( _devices != null )
		{
			StringTokenizer tokenizer = null;
			tokenizer = new StringTokenizer( _devices, ";" );
			while( tokenizer.hasMoreTokens() )
			{
				// Stops at the first unauthorized device, leaving _state false.
				_state = checkTargetAuthorizedState( tokenizer.nextToken() );
				if( !_state )
				{
					break;
				}
			}
		}

		if (_state || _scheduleFlag )
		{
			JPanel panel = new JPanel();
			panel.setBackground(Color.white);
			panel.setLayout(new GridBagLayout());
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(
					5, 5, 5, 5)));

			GridBagConstraints grid = new GridBagConstraints();
			grid.insets = new Insets(0, 0, 5, 5);
			grid.anchor = GridBagConstraints.NORTHWEST;
			grid.gridx = 0;
			grid.gridy = 0;
			grid.gridwidth = 1;
			grid.gridheight = 1;
			grid.weightx = 1;

			if (params.containsKey("HideApplyAndStatus") && ((Boolean) params.get("HideApplyAndStatus")).booleanValue())
			{
				_hideApplyAndStatus = true;
				grid.weighty = 1;
			}
			else
			{
				grid.weighty = 0;
			}

			if (params.containsKey("DisableManagePoliciesLink") && ((Boolean) params.get("DisableManagePoliciesLink")).booleanValue())
			{
				_cantLinkToAnotherTask = true;
			}

			JPanel backPanel = new JPanel( new BorderLayout() );

			JPanel headingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			MVPLabel textLabel = new MVPLabel("DevicePolicies");
			
			backPanel.setPreferredSize(new Dimension(300, 300));
			backPanel.setMinimumSize( new Dimension( 200, 200 ));
			headingPanel.add(textLabel);
			backPanel.add(headingPanel, BorderLayout.NORTH);

			// The list starts disabled; initialize, updateCapabilities and dataUpdate enable it.
			_policyList = new MVPList(new SortedListModel(), "ApplyDevicePoliciesList", null);
			_policyList.setEnabled(false);
			_policyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			_policyList.addMouseMotionListener( new MouseMotionListener()
			{
				public void mouseDragged( MouseEvent evt )
				{
					mouseMoved( evt );
				}
		
				public void mouseMoved( MouseEvent evt )
				{
					// The tooltip follows the row under the pointer; off any row it is cleared.
					int row = _policyList.locationToIndex( evt.getPoint() );
					if (row != -1 )
					{		
						PolicyLabel policy = ( PolicyLabel )_policyList.getModel().getElementAt( row );
						_policyList.setToolTipText( policy.getDescription() );
					}
					else
					{
						_policyList.setToolTipText( null );
					}
				}
			});
			// Printer policies get the printer icon, and every other type gets the server icon.
			_policyList.setCellRenderer(new DefaultListCellRenderer()
			{
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					PolicyLabel policy = ( PolicyLabel ) value;
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					Icon icon = null;
					if( policy == null )
					{
						label.setToolTipText( null );
						label.setIcon( null );
					}
					else
					{					
						label.setToolTipText( policy.getDescription() );
						if( policy.getType().equals( "Printer" ) )
						{
							icon = VisualProxy._icons.getIcon("PRINTER INDEX");
						}
						else
						{
							icon = VisualProxy._icons.getIcon("SERVER INDEX");
						}
						label.setIcon( icon );
					}
					return label;
				}
			} );
			_panelPolicyCount = new JPanel();
			_panelPolicyCount.setLayout(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
			_panelPolicyCount.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			_panelPolicyCount.setBackground(Color.white);
			_noPolicyLabel.setTextLiteral("");
			_panelPolicyCount.add(_noPolicyLabel);

			// Rows, top to bottom: count and link panel (1), policy list (2), apply button (3),
			// status panel (4).
			grid.gridwidth = 10;
			grid.gridx = 2;
			grid.gridy = 1;
			grid.weighty = 0;
			panel.add(_panelPolicyCount, grid);

			backPanel.add(new JScrollPane(_policyList), BorderLayout.CENTER);

			grid.gridy = 2;
			panel.add(backPanel, grid);

			// _hideApplyAndStatus is only true when the key is present, so this reduces to
			// !_hideApplyAndStatus.
			if (!params.containsKey("HideApplyAndStatus") || !_hideApplyAndStatus)
			{
				JPanel buttonPanel = new JPanel();
				buttonPanel.setBackground(Color.white);
				buttonPanel.setLayout(new FlowLayout( FlowLayout.LEFT ));

				_applyButton = new MVPButton("ApplyPolicy");
				_applyButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						onApply();
					}
				});
				_applyButton.setEnabled(false);
				_applyButton.getAccessibleContext().setAccessibleName(VisualProxy._labels.getString("Apply"));
				buttonPanel.add(_applyButton);

				grid.gridx = 2;
				grid.gridy = 3;
				grid.weighty = 0;
				panel.add(buttonPanel, grid);

				JPanel asapPanel = new JPanel();
				asapPanel.setLayout(new OverlayLayout(asapPanel));
				asapPanel.setBackground(Color.white);

				Hashtable applyProcesses = new Hashtable(0, 5.0f);
				_asap = new ApplyPolicyStatusPanel(_conduit, this, applyProcesses, false);

				_asap.setPreferredScrollableViewportSize(new Dimension(450, 100));

				JComponent sp = new JScrollPane(_asap);
				sp.setBorder(BorderFactory.createLineBorder(Color.black));
				sp.setBackground(Color.white);
				asapPanel.add(sp);

				grid.gridx = 2;
				grid.gridy = 4;
				grid.weighty = 1;
				panel.add(asapPanel, grid);
			}

			add(panel);

			if (params.containsKey("Target"))
				_target = (String) params.get("Target");
			else
				_target = "";

			// Two keys per target, answered in dataUpdate: "a;b" requests four keys and sets the
			// counter to 4.
			Vector idsToGet = new Vector(50);
			StringTokenizer st = new StringTokenizer(_target, ";");
			String id;
			while (st.hasMoreTokens())
			{
				id = st.nextToken();
				idsToGet.addElement(id + ".category");
				idsToGet.addElement(id + ".connectedDevices");
				_outstandingCalls += 2;
			}

			if (idsToGet.size() > 0)
			{
				_conduit.getData(idsToGet, this);
			}

			// The selection listener is added only after the list is built.
			_policyList.addListSelectionListener(this);

			_taskLauncher = TaskLaunchManager.getTaskLauncher();
		}
		else
		{
			 // Shown when a target failed the check and EnableProxy was absent; _policyList,
			 // _applyButton and _panelPolicyCount stay null.
			 JPanel errorPanel = new JPanel( new GridBagLayout() );
			 errorPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			 errorPanel.setBackground( Color.white );

			 GridBagConstraints c = new GridBagConstraints();
			 c.anchor = GridBagConstraints.NORTHWEST;
			 c.gridx = 0;
			 c.gridy = 0;
			 c.weightx = 1;
			 c.weighty = 1;

			 MVPLabel errorMessage = new MVPLabel( "Oneormoreunauthorizeddevices" );
			 errorPanel.add( errorMessage, c );
			 add( errorPanel, BorderLayout.NORTH );

			 // we need to trigger a repaint here to ensure that the error message appears.
			 SwingUtilities
			 .invokeLater( new Runnable()
			 {
				 public void run()
				 {
					 ApplyDevicePolicies.this.revalidate();
					 ApplyDevicePolicies.this.repaint();
				 }
			 } );
		}                  
	}
}
