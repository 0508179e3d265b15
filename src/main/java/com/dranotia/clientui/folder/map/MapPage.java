package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
	Implements the map page, which is a visual representation of
	what's within a given folder.
*/
public class MapPage extends MVPanel implements ActionListener
{
	/**
	Icon for the button that is used for setting the background
	graphic.
	*/
	static ImageIcon SETBACKGROUND_ICON;

	/**
	Icon for the button that is used for setting all of the devices
	to their default locations within the map page.
	*/
	static ImageIcon RESETLOCATIONS_ICON;

	/**
	String of the folder for this map.
	*/
	String _folder;

	/**
	String of the background image file.
	*/
	String _background = "";

	/**
	Panel that handles the icons for each device in the folder,
	as well as the background image.
	*/
	IconPanel _iconPanel;

	/**
	Set background button
	*/
	MVPButton _setBackgroundButton;

	/**
	Reset location button
	*/
	MVPButton _resetLocationsButton;

	/**
	Button used to apply all changes to the server.
	*/
	MVPButton _applyButton = null;

	/**
	Set user view undo button.
	*/
	MVPButton _undoButton = null;

	/**
	Check box that shows or hides the device names on the map.
	*/
	MVPCheckBox _showLabels;

	/**
	Signifies whether or not the page has been initialized.
	*/
	boolean _initialized = false;

	/**
	An identification value for thread pooling within
	the output conduit.
	*/
	int _threadId = new Random(System.currentTimeMillis()).nextInt(10);

	static
	{
		try
		{
			SETBACKGROUND_ICON = new ImageIcon(ImageLoader.getImage("/graphics/tasks/map.gif"));
			RESETLOCATIONS_ICON =
			new ImageIcon(ImageLoader.getImage("/graphics/mapicons.gif"));
		}
		catch (IOException e)
		{
			// If loading fails, the icons stay null and the buttons are created without images.
			System.err.println("Error loading MapPage icons: " + e.getMessage());
		}
	}

	/**
	 * Any edit made through a control this page listens to enables Apply and Undo and passes on a
	 * change event (2).
	 */
	public void actionPerformed (ActionEvent e)
	{
		_undoButton.setEnabled(true);
		_applyButton.setEnabled(true);
		eventOccurred(this, new String(), 2);
	}

	/**
		Processes an event.  A status change event (2) enables the
		apply and undo buttons.

		@param data	Optional extra information associate with the event.
		@param event	An identifier for the event that occurred.
	*/
	public boolean eventOccurred(Object source, Object data, int event)
	{
		// The event counts as processed only when the superclass handled it; event 2 enables Apply
		// and Undo only in that case.
		boolean processed = false;

		// If your parent didn't handle this event, then you do not...
		if (super.eventOccurred(source, data, event))
		{
			if (event == 2)
			{
				_applyButton.setEnabled(true);
				_undoButton.setEnabled(true);
			}
			processed = true;
		}

		return processed;
	}

	/**
		Discards any modifications to the user's view.
	*/
	public void refresh()
	{
		// Read-only pages have no Apply or Undo buttons, so there is nothing to discard.
		if (_applyButton != null)
		{
			_undoButton.setEnabled(false);
			_applyButton.setEnabled(false);
			// Reloading runs on the conduit thread pool under this page's id, not on the event
			// thread, because it calls the server.
			_conduit.post(_threadId, new Runnable()
			{
				public void run()
				{
					onInitialize();
				}
			});
			// Event 3 tells listeners that the pending changes are gone.
			eventOccurred(this, new String(), 3);
		}
	}

	/**
		Applies a new filtered folder to the icon panel.

		@param	data	Hashtable with, optionally, the key "FilteredFolder"
	*/
	public void refresh(Object data)
	{
		// data must be a Hashtable; an empty "FilteredFolder" value clears the filter.
		Hashtable h = (Hashtable)data;
		if ( h.containsKey("FilteredFolder"))
		{
			final String folder = (String)h.get("FilteredFolder");
			_conduit.post(_threadId, new Runnable()
			{
				public void run()
				{
					// The icon panel is shut down before the filter changes and then initialized
					// again so it rebuilds for the new folder.
					_iconPanel.shutDown();
					_iconPanel.setFilteredFolder(((folder.length() > 0) ? folder : null));
					_iconPanel.initialize();
				}
			});
		}
	}

	/**
		Enables or disables the user interface.  The apply and undo
		buttons are always left disabled.

		@param enable	True to enable the page, false to disable it.
	*/
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		_iconPanel.setEnabled(enable);
		if (_applyButton != null)
		{
			_setBackgroundButton.setEnabled(enable);
			_resetLocationsButton.setEnabled(enable);
			_showLabels.setEnabled(enable);
			// Apply and Undo are always switched off here, whatever enable is, until the next
			// change.
			_applyButton.setEnabled(false);
			_undoButton.setEnabled(false);
		}
	}

	/**
		Shuts down the page and its icon panel.
	*/
	public void shutDown()
	{
		super.shutDown();
		try
		{
			_iconPanel.shutDown();
		}
		catch (NullPointerException e){}
	}

	/**
		Synchronizes the user interface with the server.

		@param	callback	Listener that will be notified
						upon the success or failure to synchronize the page.
	*/
	public void synchronize(final SynchronizationListener callback)
	{
		// A read-only page has nothing to save and reports success at once.
		if (_applyButton != null)
		{
			SynchronizationMonitor monitor = new SynchronizationMonitor(this, callback,
				 VisualProxy._labels.getString("ApplyingMapChanges"),
				 VisualProxy._labels.getString("FinishedApplyingMapChanges"),
				 VisualProxy._labels.getString("ErrorApplyingMapChanges"));

			// Create the <MapElem> that includes all of the information
			// required to build a map...
			MapElem top= new MapElem();
			// The saved map holds "background", "showlabels" and "locations", the same children
			// onInitialize reads back.
			top.addChild("background", new StringElem(_background));
			top.addChild("showlabels", BooleanElem.valueOf(_showLabels.isSelected()));
			MapElem locations = new MapElem();
			try
			{
				// If getting the locations throws NullPointerException, an empty locations map is
				// saved.
				_iconPanel.getIconLocations(locations);
			}
			catch( NullPointerException ne)
			{}
			top.addChild("locations", locations);

			final Hashtable userViews = new Hashtable(1);
			// The map data is stored under the folder name plus ".map", the key onInitialize
			// fetches.
			String name = _folder + ".map";
			userViews.put(name, top);

			// The monitor expects one call per entry; finalCall marks that no more calls follow.
			monitor.incrementCalls(userViews.size());
			_conduit.setData(userViews, monitor);
			monitor.finalCall();

			// Event 3 clears the page's changed state once the data has been handed off.
			eventOccurred(this, new String(), 3);
		}
		else
		{
			callback.synchronizationSucceeded(this);
		}
	}

	/**
		Performs any initialization that needs to happen at this point:
			- create the editing controls if editing is allowed
			- initialize the IconPanel
			- fetch the folder's map data from the server
	*/
	protected void onInitialize()
	{
		try
		{
			boolean readOnlyMode = false;
			// Controls and icon panel are built only once; later calls, as from refresh(), only
			// reload the map data.
			if (!_initialized)
			{
				// Temporary user views (TempFolder) never allow the map
				// to be edited...
				if (_folder.indexOf("TempFolder") == -1)
				{
					try
					{
						// Is the user an administrator?
						String currentUser = _conduit.callRule("GetCurrentUser").stringValue();
						try
						{
							_conduit.callMethod(currentUser, "getPrivilege", new ListElem().add("FolderConfiguration"));
						}
						catch (MethodException e)
						{
							// Maybe they belong to a group then...
							Element groups = _conduit.callMethod(currentUser, "getGroups");
							// Only the first group is checked; a user with no groups is read-only.
							if (groups.getNumChildren() > 0)
							{
								try
								{
									_conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FolderConfiguration"));
								}
								catch (MethodException x)
								{
									readOnlyMode = true;
								}
							}
							else
							{
								readOnlyMode = true;
							}
						}
					}
					catch (RuleException e)
					{
						// No GetCurrentUser rule: editing is allowed
						readOnlyMode=false;
					}

					// The editing controls and _applyButton are created only here, so a null
					// _applyButton elsewhere marks a read-only page.
					if (!readOnlyMode)
					{
						final JPanel parent = new JPanel();
						parent.setLayout(new FlowLayout(FlowLayout.RIGHT));
						_showLabels = new MVPCheckBox("ShowDeviceNames");
						_showLabels.setEnabled(false);
						_showLabels.setSelected(true);
						// This page listens so that toggling labels marks the map as changed; the
						// second listener updates the icon panel itself.
						_showLabels.addActionListener(this);
						_showLabels.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								_iconPanel.showLabels(_showLabels.isSelected());
							}
						});
						parent.add(_showLabels);
						_setBackgroundButton = new MVPButton(SETBACKGROUND_ICON, "MapSetBackground");
						_setBackgroundButton.setEnabled(false);
						String osName = System.getProperty("os.name");
						// HP-UX and AIX get larger buttons with no maximum size; elsewhere they
						// are fixed at 23x23.
						if (osName.startsWith("HP-UX") || osName.startsWith("AIX"))
						{
							_setBackgroundButton.setPreferredSize(new Dimension(40, 40));
						}
						else
						{
							_setBackgroundButton.setPreferredSize(new Dimension(23, 23));
							_setBackgroundButton.setMaximumSize(new Dimension(23, 23));
						}
						_setBackgroundButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								onSetBackground();
							}
						});
						parent.add(_setBackgroundButton);
						parent.add(new MVPHelpButton(parent, "MapSet"));
						_resetLocationsButton = new MVPButton(RESETLOCATIONS_ICON, "MapAutoArrange");
						_resetLocationsButton.setEnabled(false);
						if (osName.startsWith("HP-UX") || osName.startsWith("AIX"))
						{
							_resetLocationsButton.setPreferredSize(new Dimension(40, 40));
						}
						else
						{
							_resetLocationsButton.setPreferredSize(new Dimension(23, 23));
							_resetLocationsButton.setMaximumSize(new Dimension(23, 23));
						}
						_resetLocationsButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								onResetLocations();
							}
						});
						parent.add(_resetLocationsButton);
						_undoButton = new MVPButton("Undo");
						_undoButton.setEnabled(false);
						_undoButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								refresh();
							}
						});
						parent.add(_undoButton);
						_applyButton = new MVPButton("Apply");
						_applyButton.setEnabled(false);
						_applyButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								synchronize();
							}
						});
						parent.add(_applyButton);
						// The controls panel is added on the event thread, because onInitialize
						// runs on a conduit thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								add(parent, BorderLayout.SOUTH);
								revalidate();
								repaint();
							}
						});
					}
				}
				else
				{
					readOnlyMode = true;
				}

				if ( readOnlyMode )
					_iconPanel.setAllowEditing(false);
				else
					_iconPanel.setAllowEditing(true);

				_iconPanel.initialize();

				_initialized = true;
			}

			// If the data uses elem support then we attempt to fetch it.
			// Otherwise, no element support exists or the data does not exist
			// and we'll want to create it once the user starts working with
			// the map...
			try
			{
				final Element mapData = _conduit.getData(_folder + ".map");
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// A map with no "showlabels" child shows labels, matching the default used
						// when no map data exists at all.
						boolean showLabels = (mapData.hasChild("showlabels")==false) ? true:mapData.getChild("showlabels").booleanValue();
						_iconPanel.showLabels(showLabels);
						if (_applyButton != null)
						{
							// The listener is detached while the saved state is applied, so
							// loading the map is not taken for a user edit that would enable Apply
							// and Undo.
							_showLabels.removeActionListener(MapPage.this);
							_showLabels.setSelected(showLabels);
							_showLabels.addActionListener(MapPage.this);
							_showLabels.setEnabled(true);
							_setBackgroundButton.setEnabled(true);
							_resetLocationsButton.setEnabled(true);
						}
						_background = mapData.getChild("background").stringValue();
						_iconPanel.setBackgroundGraphic(_background);
						_iconPanel.setIconLocations((MapElem)mapData.getChild("locations"));
					}
				});
			}
			catch (GetDataException e)
			{
				// When no map data can be fetched, the page starts from an empty map (no
				// background, no saved locations, labels shown) that is written on the first
				// apply.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_iconPanel.showLabels(true);
						if (_applyButton != null)
						{
							// Detached for the same reason as above: setting the default state
							// must not count as a user change.
							_showLabels.removeActionListener(MapPage.this);
							_showLabels.setSelected(true);
							_showLabels.addActionListener(MapPage.this);
							_showLabels.setEnabled(true);
							_setBackgroundButton.setEnabled(true);
							_resetLocationsButton.setEnabled(true);
						}
						_background = "";
						_iconPanel.setBackgroundGraphic(_background);
						_iconPanel.setIconLocations(new MapElem());
					}
				});
			}
		}
		catch (OutputConduitException e)
		{
			// Any conduit failure during initialization replaces the whole page with an error
			// label.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JComponent parent = new MVPLabel("Error");
					parent.setBackground(Color.white);
					parent.setOpaque(true);
					parent.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
					removeAll();
					add(parent, BorderLayout.NORTH);
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
		Resets all of the icon locations.
	*/
	protected void onResetLocations()
	{
		_iconPanel.resetIconLocations();
		eventOccurred(this, new String(), 2);
	}

	/**
		Lets the user choose the background graphic.
	*/
	protected void onSetBackground()
	{
		// The dialog gets a JFrame owner only when the top-level ancestor is one; otherwise it has
		// no owner.
		BackgroundSelectionDialog dialog = new BackgroundSelectionDialog(
			(getTopLevelAncestor() instanceof JFrame) ? (JFrame)getTopLevelAncestor() : null,
			_conduit, _folder, _background);
		// This page is registered for dialog events 4 to 8, 11 and 12.
		int type = 4;
		while (type <= 8)
		{
			dialog.registerForEvent(	type++, this);
		}
		dialog.registerForEvent(	11, 	this);
		dialog.registerForEvent(	12, 	this);
		dialog.show();

		// The background and change event are applied only when the dialog closes with OK;
		// dialog.show() is expected to block until then.
		if (dialog.okPressed() == true)
		{
			_background = dialog.getBackgroundGraphic();
			_iconPanel.setBackgroundGraphic(_background);
			eventOccurred(this, new String(), 2);
		}
	}

	/**
		Creates a new instance.

		@param	conduit		Conduit used to communicate with the server.
		@param	info		Hashtable with the key "Target" and, optionally,
							"FilteredFolder" and "DeviceTarget".
	*/
	public MapPage(final OutputConduit conduit, Hashtable info)
	{
		super(conduit, true, true);
		// info must hold a "Target" string; it names the folder and the key of its map data.
		_folder = (String)info.get("Target");
		setLayout(new BorderLayout());
		setBackground(Color.white);
		_iconPanel = new IconPanel(_conduit, _folder);
		if ( info.containsKey("FilteredFolder"))
		{
			String ff = (String)info.get("FilteredFolder");
			_iconPanel.setFilteredFolder(((ff.length() > 0) ? ff :null));
		}
		if (info.containsKey("DeviceTarget"))
		{
			_iconPanel.eventOccurred(this, info.get("DeviceTarget"), 0);
		}
		// Events 0 and 1 are passed down to the icon panel, and the panel's events 0 and 2 come
		// back to this page.
		registerForEvent(1, _iconPanel);
		registerForEvent(0, _iconPanel);
		_iconPanel.registerForEvent(2, this);
		_iconPanel.registerForEvent(0, this);
		JComponent scroller = new JScrollPane(_iconPanel);
		scroller.setBorder(BorderFactory.createLineBorder(Color.darkGray));
		add(scroller, BorderLayout.CENTER);
		// Initialization runs on the conduit thread pool so server calls stay off the event
		// thread.
		_conduit.post(_threadId, new Runnable()
		{
			public void run()
			{
				onInitialize();
			}
		});
	}

} // MapPage
