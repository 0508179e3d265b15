package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.accountstree.Tree;
import com.dranotia.clientui.folder.accountstree.TreeListener;
import com.dranotia.clientui.folder.selectiontree.RootNode;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * A Panel that displays a tree of folders, used to choose the folders a user
 * account or group has access to.
 * 
 */
public class AccessFolders extends MVPanel implements EventListener, MVEventListener, TreeListener
{

	/** A list of currently selected folders */
	List _selected = new LinkedList();

	/** A list of folders the account/group currently has access to */
	List _access = new LinkedList();

	/**
	 * A list of folders that the group has access to - which this user has
	 * access too.
	 */
	List _groupAccess = Collections.synchronizedList(new LinkedList());

	/** current output Conduit */
	OutputConduit _conduit;

	/** the tree of the available folders */
	VisualProxy _tree;


	/**
	 * A flag for whether this AccessFolders panel is initialized or Not - it
	 * occurs multiple times in the process
	 */
	private boolean _initialized;

	/** Whether synchronize registered observers on the target after an Add */
	private boolean _targetObserved;
	/**
	 * Picks one of ten posting queues at random; every Runnable this panel posts uses the same id,
	 * so its event handling runs in order with itself.
	 */
	private int _threadId = new Random(System.currentTimeMillis()).nextInt(10);

	/**
	 * Only add and remove touch this list in the code shown; events to listeners go out through
	 * eventOccurred.
	 */
	private List _accessFoldersListeners = new ArrayList();

	/** A hashtable of parameters passed in */
	private Map _hash;

	/** A list of the physical Folders for a group - local to the group */
	ListElem _listGroupFolders;

	/** Whether this panel will be manipulating accounts/groups */
	private String _accountsOrGroups;

	/** A hashtable holding the parameters for the account or group, including the "Add" or "Edit" operation */
	private Map _accountsOrGroupsHash;

	/** Whether this method containing a panel containing this panel could be performing an "Add" or "Edit" */
	private String _addOrEdit;

	/** The account's name being edited if Edit is being performed */
	private String _accountElement;

	/** The group's name being edited if Edit is being performed */
	private String _groupElement;

	/** The name of the user account or group posting the method */
	String _targetElement;

	/** The name of the group that is currently associated with the user account (if the Edit operation is being performed) */
	String _groupAssociation;

	/** The name of the group that currently associated with the user account/group (if the Edit operation is being performed) */
	String _existingGroup;


	/**
	 * Registers for events. Adds itself as a listener for changes to the folder
	 * and group on the Element. This account would be automatically added to
	 * the listener in a group is added or removed
	 */
	public void initialize()
	{

		// Any OutputConduitException from registering or from the initial fetch is swallowed,
		// leaving the panel with whatever state it reached.
		try
		{

			// if this is the first time initialized, then add this panel as a listener to account, folder, and group changes
			if (!_initialized)
			{
				// Observers are only registered here for Edit, because an Add target does not
				// exist on the server yet; synchronize registers them after the first save
				// instead.
				if ((_addOrEdit != null) && (_addOrEdit.equals("Edit")))
				{				
					_conduit.addObserver(_targetElement, "addFolder", this);
					_conduit.addObserver(_targetElement, "removeFolder", this);
					_conduit.addObserver(_targetElement, "addGroup", this);
					_conduit.addObserver(_targetElement, "removeGroup", this);
				}
				// Set even when nothing was registered, so a later call never registers a second
				// set of observers.
				_initialized = true;
			}

			// if an Edit, then initialize panel by performing an addFolder and addGroup events with the appropriate objects
			if ("Edit".equals(_addOrEdit))
			{

				// Replays the current folders as addFolder events so _access and _selected start
				// out matching the server.
				ElementIterator it = _conduit.callMethod(_targetElement, "getFolders").iterator();

				while (it.hasNext())
				{
					Element e = it.next();
					event(_targetElement, "addFolder", e);
				}

				// Only the first group from getGroups is replayed, since an account holds at most
				// one group.
				if ((_groupAssociation != null) && (!_groupAssociation.equals("None")))
				{
					try
					{
						// Any failure here, including an empty group list making getChild(0) fail,
						// is ignored on purpose.
						Element groupNameElement = _conduit.callMethod(_targetElement, "getGroups");
						event(_targetElement, "addGroup", groupNameElement.getChild(0));
					}
					catch (Exception ex)
					{
						// may not yet be a group in the list
					}
				}

			} else
			{
				// this is an operation to Add a user/group
				if ((_groupAssociation != null) && (!_groupAssociation.equals("None")))
				{
				}
			}
		}
		catch (OutputConduitException e)
		{}

	}

	/**
	 * Save off all the hashtable items
	 * 
	 * @param Map hash new hashtable from the panel above
	 */
	public void refresh(Map hash)
	{
		// Replaces the stored parameter map; only one of the keys below is acted on per call, with
		// "group" taking priority.
		_hash = hash;

		// if a group has been selected
		if (_hash.containsKey("group"))
		{
			// Sending removeGroup then addGroup forces the tree to be rebuilt even when the group
			// name has not changed.
			String group = (String)_hash.get("group");
			if (_groupAssociation == null)
			{
				_groupAssociation = group;
			}
			// send event to force all changes to take place in the tree
			event(_accountElement, "removeGroup", new StringElem(group));
			// addGroup only acts when the name differs from _groupAssociation, so the removeGroup
			// above, which sets it to "None", is what lets this one through.
			event(_accountElement, "addGroup", new StringElem(group));
		}

		else if (_hash.containsKey("targetAccount"))
		{
			// The account name becomes the target, so event() accepts events addressed to it.
			_accountElement = (String)_hash.get("targetAccount");
			_targetElement = _accountElement;

		} else if (_hash.containsKey("targetGroup"))
		{
			_groupElement = (String)_hash.get("targetGroup");
			_targetElement = _groupElement;
		}

	}

	/**
	 * Compares _selected and _access to see which items need an addFolder or
	 * removeFolder method call performed on the account/group. Uses a
	 * SynchronizationMonitor to count how many method calls were made.
	 * 
	 * @param SynchronizationListener listener the listener notified through the SynchronizationMonitor
	 */
	public void synchronize(SynchronizationListener listener)
	{
		// Counts the asynchronous calls so the listener is told once all of them finish, after
		// finalCall.
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

		try
		{

			// Compare currently selected against old state.  If change occurred, do a "addFolder" or "removeFolder"
			for (Iterator it = _selected.iterator(); it.hasNext();)
			{
				// Folders that come in through the group association must not be added to the
				// target directly.
				boolean fromByGroup = false; // a flag for whether an item was Added via a group or a root folder
				String nextFolder = (String)it.next();

				// On Edit, a folder the target already has needs no call; on Add, every selected
				// folder is sent.
				if (!_addOrEdit.equals("Add"))
				{
					if (_access.contains(nextFolder))
					{
						continue;
					}
				}

				// loop through the Edit group element and if one of the items in _selected is part of
				// the group folders, then set flag so we don't do any addFolder methods on this item
				if (_listGroupFolders != null)
				{

					// Scans the whole list with no early exit; a single match is enough to set the
					// flag.
					for (ElementIterator ei = _listGroupFolders.iterator(); ei.hasNext();)
					{
						StringElem folder = (StringElem)ei.next();

						// one of the selected folders matched a folder in the group folders
						if (folder.stringValue().equals(nextFolder))
						{
							fromByGroup = true;
						}
					}
				}

				if (!fromByGroup)
				{
					// Incremented before the call so the monitor cannot think all calls are done
					// while this one is still out.
					monitor.incrementCalls();
					_conduit.callMethod(_targetElement, "addFolder", new ListElem().add(nextFolder), monitor);
				}

			}

			// loop through all items in _access and _selected to see if one has been unchecked - only when in an EDIT operation
			for (Iterator it = _access.iterator(); it.hasNext();)
			{
				// Only Edit unchecks anything: a folder in _access but missing from _selected is
				// removed.
				String nextItem = (String)it.next();

				if (_addOrEdit.equals("Edit"))
				{

					if (!_selected.contains(nextItem))
					{
						monitor.incrementCalls();
						_conduit.callMethod(_targetElement, "removeFolder", new ListElem().add(nextItem), monitor);
					}
				}
			}

		}
		catch (NullPointerException ne)
		{
			monitor.synchronizationFailed(this);
			return;
		}
		catch (Exception e)
		{
			// A save that could not be sent is reported as failed, not as saved.
			monitor.synchronizationFailed(this);
			return;
		}

		// notify that items have been saved
		eventOccurred(this, new String(), 3);

		// notify that we are finished
		monitor.finalCall();

		// if in an add operation, then add observers now.  If in EDIT operation, then don't do this.
		if (_addOrEdit.equals("Add"))
		{
			// Add registers its observers only once the target exists on the server; the adapter
			// is passed to these calls.
			AddObserverAdapter addAdapter = new AddObserverAdapter();
			_conduit.addObserver(_targetElement, "addFolder", this, addAdapter);
			_conduit.addObserver(_targetElement, "removeFolder", this, addAdapter);
			_conduit.addObserver(_targetElement, "addGroup", this, addAdapter);
			_conduit.addObserver(_targetElement, "removeGroup", this, addAdapter);
			_targetObserved = true;
		}

	}

	/**
	 * Observes events related to this group or account.
	 * 
	 * @param String objname the name of the group or account
	 * @param String event the event that occurred (addFolder, removeFolder)
	 * @param Element data the data that was changed
	 */
	public void event(final String objName, final String event, final Element data)
	{
		// Runs on the conduit's queue for _threadId, so changes to the lists happen in posting
		// order and not on the Swing thread.
		_conduit.post(_threadId, new Runnable()
		{
			public void run()
			{
				boolean update = false;
				// Events whose name is not the target are treated as coming from the associated
				// group, so they update _groupAccess.
				if ((objName != null) && (_targetElement.equals(objName)))
				{

					if (event.equals("addFolder"))
					{
						String folder = data.stringValue();
						// _access may get duplicate entries if the same addFolder arrives twice;
						// _selected is protected by the contains check.
						_access.add(folder);
						if (!_selected.contains(data.stringValue()))
						{
							_selected.add(folder);
						}
						update = true;

					} else if (event.equals("removeFolder"))
					{
						String folder = data.stringValue();
						_access.remove(folder);
						if (_selected.contains(folder))
						{
							_selected.remove(folder);
						}
						update = true;
					} else if (event.equals("addGroup"))
					{

						// only do this if a group has previously been selected
						// and a new group is being added (multiple groups can't be added!
						if ((_groupAssociation != null) && (!_groupAssociation.equals(data.stringValue())))
						{

							_groupAssociation = data.stringValue();

							if (!_groupAssociation.equals("None"))
							{
								try
								{
									// start observing the list of physical group access for this group
									_conduit.addObserver(_groupAssociation, "addFolder", AccessFolders.this);
									_conduit.addObserver(_groupAssociation, "removeFolder", AccessFolders.this);

									// Kept so synchronize can skip folders that come from the
									// group; a second getFolders call is made below for replay.
									_listGroupFolders = (ListElem)_conduit.callMethod(_groupAssociation, "getFolders");

									ElementIterator iter = _conduit.callMethod(_groupAssociation, "getFolders").iterator();

									// force an event to select this item in the tree
									while (iter.hasNext())
										AccessFolders.this.event(_groupAssociation, "addFolder", iter.next());

								}
								catch (OutputConduitException e)
								{
									// If the group cannot be observed or read, the panel is
									// disabled on the Swing thread.
									SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
										{
											setEnabled(false);
										}
									});

								}

							}
						}
					}

					// if the groupAssociation is the same as the group that was deleted, then clear it all
					// and wipe out all old stored _groupAccess, all old cached stuff, clear tree out
					else if (event.equals("removeGroup"))
					{

						// Detaches from the old group's folder events and clears its folders so
						// the renderer stops showing them checked.
						if ((_groupAssociation != null) && (!_groupAssociation.equals("None")))
						{
							RemoveObserverAdapter adapter = new RemoveObserverAdapter();
							_conduit.removeObserver(_groupAssociation, "addFolder", AccessFolders.this, adapter);
							_conduit.removeObserver(_groupAssociation, "removeFolder", AccessFolders.this, adapter);

							_groupAssociation = "None";
							_groupAccess.clear();
							update = true;
						}
					}
				} else
				{
					// need to update the groups items together
					if (event.equals("addFolder"))
					{
						// Any event other than addFolder from a non-target source is treated as a
						// removal.
						_groupAccess.add(data.stringValue());
					} else
					{
						_groupAccess.remove(data.stringValue());

					}
					update = true;
				}

				if (update)
				{
					// Tree updates must happen on the Swing thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Builds a semicolon-joined list, e.g. folders A and B give "A;B";
							// selectedFolders splits the same format.
							String validationString = "";

							// if this is a new account or group operation and the checkboxes were changed in here as needed to for the new group association, return the _groupAccess values back as selected
							if ((_targetElement != null) && (_targetElement.startsWith("New")))
							{
								for (Iterator it = new ArrayList(_groupAccess).iterator(); it.hasNext();)
								{
									String folder = (String)it.next();
									validationString += ((validationString.length() > 0) ? ";" : "") + folder;
								}
							}
							// if existingGroup is different from group association, return the _groupAccess values back since this is the originalGroups folders.
							else if ((_existingGroup != null) && (_groupAssociation != null) && (!_existingGroup.equals(_groupAssociation)))
							{
								for (Iterator it = new ArrayList(_groupAccess).iterator(); it.hasNext();)
								{
									String folder = (String)it.next();
									validationString += ((validationString.length() > 0) ? ";" : "") + folder;
								}
							}
							// if existingGroup is the same as group association, return the _selected items back since this the folders that are left selected from the accounts original folders.
							else
							{
								for (Iterator it = _selected.iterator(); it.hasNext();)
								{
									String folder = (String)it.next();
									validationString += ((validationString.length() > 0) ? ";" : "") + folder;
								}
							}
							// refresh panel and pass along validation String for what should be selected (for the validation method to be called)
							_tree.refresh(validationString);
							// refresh the tree so now observed changes show up - using a repaint is not sufficient
							((JComponent) _tree).revalidate();
							((JComponent) _tree).repaint();

						}
					});
				}
			}
		});
	}

	/**
	 * Adds a listener to this panel
	 * 
	 * @param AccessFoldersListener l the listener that needs to be added
	 */
	public void addAccessFoldersListener(AccessFoldersListener l)
	{
		_accessFoldersListeners.add(l);
	}

	/**
	 * removes a listener from this panel
	 * 
	 */
	public void removeAccessFoldersListener(AccessFoldersListener l)
	{
		_accessFoldersListeners.remove(l);
	}

	/**
	 * fires an event with the given text to notify any listeners
	 * 
	 * @param String text the text passed along with the event
	 */
	public void findDevices(String text)
	{
		eventOccurred(this, new String(text), 0);
	}

	/**
	 * Stores all items which are currently selected in the tree
	 * 
	 */
	public void selectedFolders(String text)
	{
		// Replaces the selection wholesale; an empty string leaves the selection empty.
		_selected.clear();

		StringTokenizer tokens = new StringTokenizer(text, ";");
		while (tokens.hasMoreTokens())
			_selected.add(tokens.nextToken());
	}

	/**
	 * Remove listeners for events
	 * 
	 */
	public void shutDown()
	{
		super.shutDown();
		// stop listening on the Tree
		((Tree)_tree).removeTreeListener(this);
		_tree.shutDown();

		final RemoveObserverAdapter adapter = new RemoveObserverAdapter();

		if ("Edit".equals(_addOrEdit) || _targetObserved)
		{
			_conduit.removeObserver(_targetElement, "addFolder", this, adapter);
			_conduit.removeObserver(_targetElement, "removeFolder", this, adapter);
			_conduit.removeObserver(_targetElement, "addGroup", this, adapter);
			_conduit.removeObserver(_targetElement, "removeGroup", this, adapter);
		}

		// Group observers are removed on the posting queue, after any pending addGroup that may
		// still change _groupAssociation.
		_conduit.post(_threadId, new Runnable()
		{
			public void run()
			{
				if ((_groupAssociation != null) && (!_groupAssociation.equals("None")))
				{
					_conduit.removeObserver(_groupAssociation, "addFolder", AccessFolders.this, adapter);
					_conduit.removeObserver(_groupAssociation, "removeFolder", AccessFolders.this, adapter);
				}
			}
		});
	}

	/**
	 * Constructor for the AccessFolders object
	 * 
	 * @param OutputConduit conduit the output conduit for this client
	 * @param Map hash the Hashtable of parameters passed in from the Panel
	 *            above
	 */
	public AccessFolders(OutputConduit conduit, Map hash)
	{
		super(conduit);
		_conduit = conduit;
		_hash = hash;

		// A missing "type" throws here; an unknown type leaves _addOrEdit null, so synchronize
		// would then throw.
		_accountsOrGroups = (String)_hash.get("type");
		if (_accountsOrGroups.equals("account"))
		{
			_accountsOrGroupsHash = (Map)_hash.get("account");

			// Retrieve the information passed from the button bar to determine what operation needs to be performed
			_addOrEdit = (String)_accountsOrGroupsHash.get("operation");

			// default account name for this name panel incase of an ADD operation, when something is added for the first time 
			_accountElement = "NewAccount";

			// set the default target element to the _account
			_targetElement = _accountElement;

			// set the account name if an Edit is being performed
			if ("Edit".equals(_addOrEdit))
			{
				_accountElement = (String)_accountsOrGroupsHash.get("accountElement");
				_targetElement = _accountElement;
			}

			// get the group association if one is available currently
			if (_accountsOrGroupsHash.containsKey("groupAssociation"))
			{
				_existingGroup = (String)_accountsOrGroupsHash.get("groupAssociation");
			}

		} else if (_accountsOrGroups.equals("group"))
		{
			_accountsOrGroupsHash = (Map)_hash.get("group");

			// Retrieve the information passed from the button bar to determine what operation needs to be performed
			_addOrEdit = (String)_accountsOrGroupsHash.get("operation");

			// default group name for this name panel incase of an ADD operation, when something is added for the first time 
			_groupElement = "NewGroup";
			_targetElement = _groupElement;

			// set the group name if an Edit is being performed
			if ("Edit".equals(_addOrEdit))
			{
				_groupElement = (String)_accountsOrGroupsHash.get("groupElement");
				_targetElement = _groupElement;
			}

		}

		this.setLayout(new BorderLayout());
		this.setBackground(Color.white);

		_tree = _conduit.requestVisualProxy("clientui.folder.accountstree.Tree");
		// we want to be notified when folders are selected & checked
		_tree.registerForEvent(2, this);
		_tree.registerForEvent(0, this);

		// Add a tree listener to the Tree
		((Tree)_tree).addTreeListener(this);

		((Tree)_tree).getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// wrap the tree's renderer so folders the group has access to are shown checked
		final TreeCellRenderer renderer = ((JTree)_tree).getCellRenderer();
		((JTree)_tree).setCellRenderer(new TreeCellRenderer()
		{
			public Component getTreeCellRendererComponent(JTree t, Object o, boolean isS, boolean isE, boolean isL, int l, boolean isF)
			{
				Component c = renderer.getTreeCellRendererComponent(t, o, isS, isE, isL, l, isF);
				// The renderer fills in group-granted checkmarks itself; it assumes the delegate
				// returns a JPanel whose first child is the checkbox.
				if (o instanceof RootNode)
				{
					String folder = ((RootNode)o).getFolder();
					JPanel jpanel = (JPanel) c;
					JCheckBox jcheck = (JCheckBox) jpanel.getComponent(0);

					if (_groupAccess.contains(folder))
					{
						jcheck.setSelected(true);
					} else
					{
						// look to see if parent folder is from a group - otherwise don't do this
						for (Iterator it = new ArrayList(_groupAccess).iterator(); it.hasNext();)
						{
							String groupItem = (String)it.next();

							// A prefix match marks subfolders of a group folder; a plain string
							// prefix also matches sibling names such as "AB" for "A".
							if (folder.startsWith(groupItem))
							{
								jcheck.setSelected(true);
							}
						}
					}
				}
				return c;
			}
		});

		this.add(new JScrollPane((JComponent) _tree), BorderLayout.CENTER);
	}
}
