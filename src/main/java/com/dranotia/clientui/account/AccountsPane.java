package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;

import java.util.Map;

/**
 * A subclass of the AbstractPane for creating or editing a user account. Shows the name, privilege and device access panels.
 * 
 */
public class AccountsPane extends AbstractPane
{
	/**
	 * Counts visits to the privilege page; PreviousGroup is only sent from the second visit on.
	 */
	private int _groupVisited;
	private String _previousGroup;
	
	public void setButtonIndex(int index)
	{
		// Show selected panel.
		panelSelection();
		// notify listeners with the "Next" event
		eventOccurred(this, new String("Next"), 9);
		// notify listeners whether the basic information is complete
		eventOccurred(this, new String(), ((NamePanel)_nameProxy).getBasicInformationPanelComplete());
	}
	
	/**
	 * Clean up
	 * 
	 */
	public void shutDown()
	{
		_sequencePane.removeSequencePaneListener(this);
		_nameProxy.unregisterForEvent(10, this);
		_nameProxy.unregisterForEvent(9, this);
		_privilegeProxy.unregisterForEvent(10, this);
		_privilegeProxy.unregisterForEvent(9, this);
		_deviceAccessProxy.unregisterForEvent(10, this);
		_deviceAccessProxy.unregisterForEvent(9, this);
		// Event ids 4 through 8 are unregistered on all three proxies, besides 9 and 10 above.
		for(int i = 4; i <= 8; i++)
		{
			_nameProxy.unregisterForEvent(i, this);
			_privilegeProxy.unregisterForEvent(i, this);
			_deviceAccessProxy.unregisterForEvent(i, this);
		}
		((NamePanel)_nameProxy).shutDown();
		((PrivilegePanel)_privilegeProxy).shutDown();
		((DeviceAccessPanel)_deviceAccessProxy).shutDown();
		super.shutDown();
	}

	/**
	 * Handles panel visibility for the selection of a pane from the Sequence Pane. The privilege and device access panels are
	 * refreshed with the current group association before they are shown.
	 * 
	 */
	void panelSelection()
	{
		String name = "";

		switch (_sequencePane.getSelectedIndex())
		{
			case 0:
				_cardPane.show(_visualPanel, "0");
				break;

			case 1:

				// pass along a group association change here
				String groupAssociation = ((NamePanel)_nameProxy).getSelectedGroup();

				// If something valid was chosen, then put it in, otherwise, pass along the previous selected item if available
				if (groupAssociation != null)
				{
					// A group picked on the name page takes priority over the stored association;
					// if neither exists, "group" keeps any earlier value.
					_hash.put("group", groupAssociation);
				} else
				{
					groupAssociation = (String)_accountsOrGroupsHash.get("groupAssociation");
					if (groupAssociation != null)
					{
						_hash.put("group", groupAssociation);
					}
				}

				// on later visits, pass along the group that was used on the previous visit
				if (_groupVisited != 0 && _previousGroup != null)
				{
					// Lets the privilege panel see what group the previous visit used, to detect a
					// change.
					_hash.put("PreviousGroup", _previousGroup);
				}

				// Refresh with the latest information from the hashtable, so it will figure out whether to show or not show, after the hashtable is refreshed
				((PrivilegePanel)_privilegeProxy).refresh(_hash);
				_cardPane.show(_visualPanel, "1");

				// Recorded after refresh so the next visit compares against this visit's group.
				_previousGroup = (String)_hash.get("group");
				_groupVisited++;
				break;

			case 2:

				// pass along a group association change here
				String groupAssociation2 = ((NamePanel)_nameProxy).getSelectedGroup();

				// If something valid was chosen, then put it in, otherwise, pass along the previous selected item if available
				if (groupAssociation2 != null)
				{
					// Same priority order as case 1, but the device access page gets no
					// PreviousGroup.
					_hash.put("group", groupAssociation2);
				} else
				{
					groupAssociation2 = (String)_accountsOrGroupsHash.get("groupAssociation");
					if (groupAssociation2 != null)
					{
						_hash.put("group", groupAssociation2);
					}
				}

				// Refresh with the latest information from the hashtable, so it will figure out whether to show or not show, after the hashtable is refreshed
				((DeviceAccessPanel)_deviceAccessProxy).refresh(_hash);
				_cardPane.show(_visualPanel, "2");
				break;
		}
	}

	/**
	 * Constructor for the AccountsPane object
	 * 
	 * @param OutputConduit output conduit for this client
	 */
	public AccountsPane(OutputConduit conduit)
	{
		// A null map is passed on to the superclass as is.
		this(conduit, null);
	}

	/**
	 * Constructor for the AccountsPane object
	 * 
	 * @param OutputConduit output conduit for this client
	 */
	public AccountsPane(OutputConduit conduit, Map hash)
	{
		super(conduit, hash, "account", "CreatingAUserAccount", "EditingAUserAccount");
	}
}
