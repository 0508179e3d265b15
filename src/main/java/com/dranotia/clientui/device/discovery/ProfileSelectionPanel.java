package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * A visual proxy lets you select the profile
 */

public class ProfileSelectionPanel extends MVPanel implements MethodListener
{

	MVPComboBox _profileList;
	
	// the initial data for the init method
	Element _initialData;

	private Hashtable profileHash = new Hashtable();

	// a profile chosen before the list has it (the list loads later), chosen again once loaded
	String _pendingID = null;


	ActionListener _profileListener;

	/**
	 * Both loads are queued with invokeLater, so the profile list is filled before the initial
	 * profile is chosen. setProfileID needs the hash entries to exist already.
	 */
	public void initialize()
	{
		// load the list of profiles
		try
		{
			// get the list of all profiles here, off the event thread, where a server that is down
			// is reported; the list is filled on it
			final ElementIterator itr = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List"))).iterator();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					while(itr.hasNext())
					{
						Element element = itr.next();
						String id = element.getChild("id").stringValue();
						String name = element.getChild("name").stringValue();
						// add to drop down and hash
						_profileList.addItem(name);
						// Names the combo box gets even when the hash already holds that name, so
						// the drop-down can show duplicates that all map to the first id.
						addItem(id, name);
					}
					if (_pendingID != null)
						setProfileID(_pendingID);
				}
			});
		}
		catch(RuleException e)
		{
			System.out.println("RuleException caught:" + e.getMessage());
		}

		// there is initial data, then set that profile
		if (_initialData != null)
		{
			// Reads "profileId" from the second child of the initial data. A missing child here
			// throws before anything is queued.
			final String profileId = ((StringElem)_initialData.getChild(1).getChild("profileId")).stringValue();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setProfileID(profileId);
					// profile selection has changed, send message to let wizard enable its buttons
					String profile = getProfile();
					if (profile != null)
						eventOccurred(this, new String(profile), 10);
				}
			});
		}

		// The listener is attached after the queued selection code is set up. setProfile also
		// detaches it while it changes the selection, so choosing a profile in code does not fire
		// the change events.
		_profileList.addActionListener(_profileListener);
		
	}


	// MethodListener implementation...
	public void methodFailed(MethodException exception)
	{
		eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), new Object[] {}), 5);
		setEnabled(false);
	}

	public void methodSucceeded(String methodName, String symbolicName, ListElem params, Element results)
	{
		eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"), new Object[] {}), 7);
		setEnabled(true);
	}



	public void setEnabled(boolean enable)
	{
		_profileList.setEnabled(enable);
	}

	public String getProfile()
	{
		String profile = (String)_profileList.getModel().getSelectedItem();
		return profile;
	}

	public String getProfileID()
	{
		String profileName = "";
		if (profileHash != null)
		{
			// Returns null when the selected name is not in the hash or nothing is selected.
			profileName = (String)profileHash.get(_profileList.getModel().getSelectedItem());
		}
		return profileName;
	}

	public void setProfile(String name)
	{
		_profileList.removeActionListener(_profileListener);
		_profileList.getModel().setSelectedItem(name);
		_profileList.addActionListener(_profileListener);
	}


	/**
	 * Linear search by value because the hash is keyed by name. An unknown id leaves the selection
	 * unchanged.
	 */
	public void setProfileID(String id)
	{
		_pendingID = id;
		Enumeration nameVals = profileHash.keys();
		while (nameVals.hasMoreElements())
		{
			String name = (String)nameVals.nextElement();
			String thisID = (String)profileHash.get(name);

			if (thisID.equals(id))
			{
				setProfile(name);
				_pendingID = null;
				break;
			}
		}
	}

	public void addActionListener(ActionListener listener)
	{
		_profileList.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		_profileList.removeActionListener(listener);
	}

	public void add(String name, String id)
	{
		_profileList.addItem(name);
		addItem(id, name);
	}

	// add an item, but make sure not to repeat
	protected void addItem(String id, String name)
	{
		if (profileHash != null)
		{
			// The first id stored for a name wins; later ids with the same name are ignored.
			if (profileHash.containsKey(name) == false)
			{
				profileHash.put(name, id);
			}
		}
	}

	public ProfileSelectionPanel(OutputConduit conduit)
	{
		this(conduit, new Hashtable());
	}

	// Hashtable contains the following elements
	//	 header =>	the blurb in front of these providers:
    public ProfileSelectionPanel(OutputConduit conduit, Hashtable props)
    {
        super(conduit);
		if (props.containsKey("InitialData") == true)
		{
			_initialData = (Element)props.get("InitialData");
		}

		this.setLayout(new GridBagLayout());
		this.setBackground(Color.white);

		// Setup the layout constraints
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0d;
		constraints.weighty = 0.0d;
		constraints.insets = new Insets(5, 5, 5, 5);

		if (props.containsKey("header") == true)
		{
			MVPLabel profileText = new MVPLabel((String)props.get("header"));
			this.add(profileText, constraints);
		}

		
		_profileList = new MVPComboBox();

		// Each user selection sends three events: 2 for a general change, 10 for the selection
		// change, and 0, with the last two carrying the profile name.
		_profileListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// notify change
				eventOccurred(this, new String(), 2);

				// notify selection change
				eventOccurred(this, new String(getProfile()), 10);
				
				eventOccurred(this, new String(getProfile()), 0);
			}
		};

		
		constraints.gridy++;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.VERTICAL; 
		this.add(_profileList, constraints);

    }
}
