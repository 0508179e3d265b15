/*
 * Keeps one Swing tree node's children in step with a server folder. The constructor subscribes to
 * the folder's newFolder and folderRemoved events and requests getFolders. Once the node is both
 * expanded and accessible, a DeviceExpansionNode is added; expandDevices later replaces it by
 * subscribing to device events. Server replies arrive through methodSucceeded, event and
 * ruleSucceeded. Capability and filter values either set flags on each DeviceNode directly or
 * become server temp folders whose device events set those flags. Model edits are queued with
 * SwingUtilities.invokeLater, and two sorted display lists give each child's index, with
 * subfolders before devices.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Cursor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Serves as the listener for its own server calls, events and rules and for tree expansion, so
 * every callback for this folder lands in one object.
 */
class ChildManager implements MethodListener, EventListener, RuleListener, TreeExpansionListener {
	// Tree which this belongs to
	Tree _tree = null;

	/**
	 * Cached from _tree in the constructor; every insert, remove and change notification goes
	 * through it.
	 */
	DefaultTreeModel _model = null;

	// Tree node of this folder
	DefaultMutableTreeNode _parent = null;

	// OutputConduit used to communicate with the server
	OutputConduit _conduit = null;

	// Name of the folder being watched
	String _name = null;

	// Type of nodes to display in this folder
	String _type = null;

	// Capability of nodes displayed in this folder
	String _capability = null;

	// Filter applied to nodes in this folder
	String _filter = null;

	// List of all SubFolders
	Hashtable _subFolders = new Hashtable(3);

	// List of all Devices
	Hashtable _devices = new Hashtable(10);

	// List of all SubFolders currently being displayed
	SortedLinkedList _subFolderDisplay = new SortedLinkedList();

	// List of all Devices currently being displayed
	SortedLinkedList _deviceDisplay = new SortedLinkedList();

	// Flag to indicate if this folder is being viewed
	boolean _expanded = false;

	// Flag to indicate that the devices of this folder are being viewed
	boolean _devicesExpanded = false;

	// Flag to indicate if the folder is accessible by the current user or not.
	boolean _accessible = false;

	/**
	 * Null when no user is set; passed on to each FolderNode created here, and used in event to
	 * decide whether a subfolder is shown.
	 */
	String _currentUser = null;

	// Name of temporary folder to get the proper devices for populating this
	// folder
	String _typeFolder = null;

	// Name of temporary folder to get the proper devices for passing the filter
	String _filterFolder = null;

	// Name of temporary folder to get the proper devices for the capability
	String _capabilityFolder = null;

	// DeviceExpansionNode for this folder
	DeviceExpansionNode _deviceExpansionNode = null;

	/**
	 * Any failed server method resets the cursor and disables the whole tree, on the Swing thread.
	 */
	public void methodFailed(MethodException e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tree.setCursor(Cursor.getDefaultCursor());
				_tree.setEnabled(false);
			}
		});
	}

	/**
	 * Replays results as events. Each getFolders entry is sent as its own newFolder event for
	 * _name. A getDevices result is sent as one newDevices event for the observed object, after
	 * which the wait cursor from expandDevices is reset. Other method names, such as replies to
	 * setFilter, are ignored.
	 */
	public void methodSucceeded(String observedObjectName, String methodName, ListElem params, Element elem) {
		if (methodName.equals("getFolders")) {
			ElementIterator i = elem.iterator();
			while (i.hasNext()) {
				event(_name, "newFolder", i.next());
			}
		} else if (methodName.equals("getDevices")) {
			event(observedObjectName, "newDevices", elem);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_tree.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
	}

	/**
	 * Dispatches by sender. The folder itself, or its type temp folder, adds and removes
	 * DeviceNodes and FolderNodes. The filter and capability temp folders only toggle flags on
	 * DeviceNodes already in _devices.
	 */
	public void event(String objectName, String eventName, Element elem) {
		if (objectName.equals(_name) || objectName.equals(_typeFolder)) {
			if (eventName.equals("newDevices")) {
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					DeviceNode nodeName = new DeviceNode(this, name, _conduit);
					_devices.put(name, nodeName);
					// A literal "true\n" or "false\n" sets the flag at once; any other value
					// leaves it to later events from _capabilityFolder.
					if (_capability.equals("true\n")) {
						nodeName.setCapable(true);
					} else if (_capability.equals("false\n")) {
						nodeName.setCapable(false);
					}
					if (_filter.equals("true\n")) {
						nodeName.setPassesFilter(true);
					} else if (_filter.equals("false\n")) {
						nodeName.setPassesFilter(false);
					}
				}
			} else if (eventName.equals("devicesRemoved")) {
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					((DeviceNode) _devices.get(name)).shutDown();
					_devices.remove(name);
				}
			} else if (eventName.equals("newFolder")) {

				String name = elem.stringValue();
			// With no current user every folder is shown. Otherwise a folder needs the
			// Tree._isNewFolderAdded flag, access per isFolderAccessible on its trimmed name, or a
			// name starting with NewFolder.
			if (_currentUser == null)
				_subFolders.put(name, new FolderNode(_tree, this, name, _conduit, _type, _capability, _filter, _currentUser));
			else
				if (com.dranotia.clientui.folder.tree.Tree._isNewFolderAdded )					
					_subFolders.put(name, new FolderNode(_tree, this, name, _conduit, _type, _capability, _filter, _currentUser));				
				else if( isFolderAccessible( name.trim() ) ||
							name.startsWith("NewFolder") )
					_subFolders.put(name, new FolderNode(_tree, this, name, _conduit, _type, _capability, _filter, _currentUser));			
			} else { // folderRemoved
				// Any event name other than the three above is taken as folderRemoved; an unknown
				// name does no harm, since the node is null-checked and Hashtable.remove ignores
				// missing keys.
				String name = elem.stringValue();
				FolderNode removedFolder = (FolderNode) _subFolders.get(name);
				if (removedFolder != null) {
					removedFolder.shutDown();
				}
				_subFolders.remove(name);
			}
		} else if (objectName.equals(_filterFolder)) {
			// The filter temp folder reports the devices that pass the filter, so its events only
			// set or clear the flag on existing nodes.
			if (eventName.equals("newDevices")) {
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					((DeviceNode) _devices.get(name)).setPassesFilter(true);
				}
			} else { // devicesRemoved
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					((DeviceNode) _devices.get(name)).setPassesFilter(false);
				}
			}
		} else if (objectName.equals(_capabilityFolder)) {
			// Same pattern as the filter folder, for the capable flag.
			if (eventName.equals("newDevices")) {
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					((DeviceNode) _devices.get(name)).setCapable(true);
				}
			} else { // devicesRemoved
				ElementIterator i = elem.iterator();
				String name;
				while (i.hasNext()) {
					name = i.next().stringValue();
					((DeviceNode) _devices.get(name)).setCapable(false);
				}
			}
		}
	}
	/**
	@param folderName full path name of the folder.
	@return true if folder is accessible to a user else returns false.
	*/			
	public boolean isFolderAccessible( String folderName ) 
	{
		Vector accessibleFoldersVector =  _tree.getAccessibleFoldersVector();

		boolean bFolderCheck = false;
		for( int index = 0; index < accessibleFoldersVector.size(); index++ )
		{
			String object = (String)accessibleFoldersVector.elementAt(index);
			// This is a substring test, so a name counts as accessible if it appears anywhere
			// inside a trimmed entry; "Lab" matches "/Site/Lab/A". An empty vector gives false.
			if( object.trim().indexOf(folderName) != -1 )
			{
				bFolderCheck = true;
				break;
			}
		}		

		return( bFolderCheck );		
	}				

	/**
	 * Covers failures of CreateTempFolder and DestroyTempFolder sent with this as listener; it
	 * disables the tree but leaves the cursor unchanged.
	 */
	public void ruleFailed(RuleException e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tree.setEnabled(false);
			}
		});
	}

	/**
	 * Only the type temp folder requested by createDeviceExpansionNode is handled;
	 * DestroyTempFolder replies are ignored. Capability and filter folders reply to their own
	 * listener classes.
	 */
	public void ruleSucceeded(String ruleName, ListElem parameters, Element results) {
		if (ruleName.equals("CreateTempFolder")) {
			_typeFolder = results.stringValue();
			_deviceExpansionNode = new DeviceExpansionNode(_conduit, this, _typeFolder, _model, _type);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_model.insertNodeInto(_deviceExpansionNode, _parent, _parent.getChildCount());
				}
			});
		}
	}

	public void treeExpanded(TreeExpansionEvent e) {
		// The listener removes itself on this node's first expansion, so this path runs once. If
		// access is granted later, setAccessible creates the expansion node instead.
		if (e.getPath().getLastPathComponent() == _parent) { // THIS node is
			// expanding
			_tree.removeTreeExpansionListener(this);
			_expanded = true;
			if (_accessible) {
			    createDeviceExpansionNode();	
			}			
		}
	}

	/**
	 * Collapsing is ignored; loaded children and subscriptions stay in place.
	 */
	public void treeCollapsed(TreeExpansionEvent e) {}

	/**
	 * Subfolders come before devices. A folder's index is its position in _subFolderDisplay, and a
	 * device's index is its position in _deviceDisplay plus the folder count. For example, with 2
	 * folders shown, a device at position 0 is inserted at index 2.
	 */
	protected void addNode(final Node node, final String display) {
		if (node instanceof FolderNode) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The list update and the insert run together on the Swing thread, so the
					// computed index reflects every earlier queued addition.
					_subFolderDisplay.add(display);
					_model.insertNodeInto(node, _parent, _subFolderDisplay.indexOf(display));
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_deviceDisplay.add(display);
					_model.insertNodeInto(node, _parent, _deviceDisplay.indexOf(display) + _subFolderDisplay.size());
				}
			});
		}
	}

	/**
	 * For type "*" the folder itself supplies devices, so the node is inserted at once. This runs
	 * on the Swing thread from treeExpanded or from setAccessible's task. Other types first ask
	 * the server for a temp folder filtered by familyId, and the node is added in ruleSucceeded.
	 */
	protected void createDeviceExpansionNode() {
		if (_type.equals("*")) { // No need to CreateTempFolder
			_deviceExpansionNode = new DeviceExpansionNode(_conduit, this, _name, _model, _type);
			_model.insertNodeInto(_deviceExpansionNode, _parent, _parent.getChildCount());
		} else { // need to CreateTempFolder
			MapElem folder = new MapElem();
			folder.addChild("folder", new StringElem(_name));
			ListElem filter = new ListElem();
			// The filter is a flat token list sent as is; PrintServer and Printer get familyId
			// comparisons, and any other type sends an empty filter.
			if (_type.equals("PrintServer")) {
				filter.add("familyId");
				filter.add("-1");
				filter.add("LT");
				filter.add("familyId");
				filter.add("0x00010000");
				filter.add("GE");
			} else if (_type.equals("Printer")) {
				filter.add("familyId");
				filter.add("-1");
				filter.add("GT");
			}
			folder.addChild("filter", filter);
			_conduit.callRule("CreateTempFolder", new ListElem().add(folder), this);
		}
	}

	/**
	 * Discards the expansion node and switches to real device nodes. It subscribes to the type
	 * temp folder, or to the folder itself when there is none, requests its devices and shows a
	 * wait cursor until methodSucceeded receives them.
	 */
	protected void expandDevices() {
		_deviceExpansionNode.shutDown();
		_deviceExpansionNode = null;
		_tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		AddObserverAdapter listener = new AddObserverAdapter();
		_conduit.addObserver(_typeFolder == null ? _name : _typeFolder, "newDevices", this, listener);
		_conduit.addObserver(_typeFolder == null ? _name : _typeFolder, "devicesRemoved", this, listener);
		_conduit.callMethod(_typeFolder == null ? _name : _typeFolder, "getDevices", this);
		// This must be set before the two calls below, or they would skip building capability and
		// filter tracking.
		_devicesExpanded = true;

		setCapability(_capability);
		setFilter(_filter);
	}

	/**
	 * Runs only for folders still present; Hashtable.contains tests values, so this checks the
	 * FolderNode itself. With resort the tree moves the node to its new index; otherwise only a
	 * repaint is requested.
	 */
	protected void nodeChanged(final FolderNode node, final String oldDisplay, final String newDisplay, final boolean resort) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (_subFolders.contains(node)) {
					_subFolderDisplay.remove(oldDisplay);
					_subFolderDisplay.add(newDisplay);
					if (resort) {
						_tree.nodeChanged(node, _parent, _subFolderDisplay.indexOf(newDisplay));
					} else {
						_model.nodeChanged(node);
					}
				}
			}
		});
	}

	/**
	 * For devices, an unchanged display string only repaints. A changed one re-sorts and moves the
	 * node, offset by the folder count as in addNode.
	 */
	protected void nodeChanged(final Node node, final String oldDisplay, final String newDisplay) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (_devices.contains(node)) {
					if (newDisplay.equals(oldDisplay)) {
						_model.nodeChanged(node);
					} else {
						_deviceDisplay.remove(oldDisplay);
						_deviceDisplay.add(newDisplay);
						_tree.nodeChanged(node, _parent, _deviceDisplay.indexOf(newDisplay) + _subFolderDisplay.size());
					}
				}
			}
		});
	}

	/**
	 * The string is removed from both lists because the caller does not say which holds it.
	 * DefaultTreeModel throws IllegalArgumentException for a node with no parent, and that case is
	 * swallowed.
	 */
	protected void removeNode(final Node node, final String display) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					_deviceDisplay.remove(display);
					_subFolderDisplay.remove(display);
					_model.removeNodeFromParent(node);
				} catch (IllegalArgumentException nodeIsRootException) {}
			}
		});
	}

	/**
	 * Sets the flag on the Swing thread, which is also where treeExpanded runs. Whichever of the
	 * two runs second sees the other's flag and creates the expansion node.
	 */
	protected void setAccessible() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_accessible = true;
				if (_expanded) {
					createDeviceExpansionNode();	  	  				
				}
			}
		});
	}

	/**
	 * Once devices are shown, "true\n" or "false\n" drops any capability temp folder and sets each
	 * device's flag directly. Any other string is a rule: it either gets a new temp folder through
	 * CapabilityFolderListener or refilters the existing one. The value always goes on to all
	 * subfolders, expanded or not.
	 */
	protected void setCapability(String capability) {
		_capability = capability;
		if (_devicesExpanded) {
			if (_capability.equals("true\n") || _capability.equals("false\n")) {
				if (_capabilityFolder != null) {
					RemoveObserverAdapter listener = new RemoveObserverAdapter();
					_conduit.removeObserver(_capabilityFolder, "newDevices", this, listener);
					_conduit.removeObserver(_capabilityFolder, "devicesRemoved", this, listener);
					_conduit.callRule("DestroyTempFolder", new ListElem().add(_capabilityFolder), this);
					_capabilityFolder = null;
				}
				Enumeration enumeration = _devices.keys();
				while (enumeration.hasMoreElements()) {
					((DeviceNode) _devices.get(enumeration.nextElement())).setCapable(_capability.equals("true\n"));
				}
			} else {
				ListElem devicesFilter = new ListElem();
				String lastToken = "";
				// Delimiters come back as tokens, so each line ending in a newline becomes one
				// entry. "a\nb\n" yields [a, b], an empty line yields "", and text after the last
				// newline is dropped.
				StringTokenizer tok = new StringTokenizer(_capability, "\n", true);
				String token;
				while (tok.hasMoreTokens()) {
					token = tok.nextToken();
					if (token.equals("\n")) {
						devicesFilter.add(lastToken);
						lastToken = "";
					} else {
						lastToken = token;
					}
				}
				if (_capabilityFolder == null) {
					// All flags are cleared first, because the new folder's newDevices events set
					// them back to true only for matching devices.
					Enumeration enumeration = _devices.keys();
					while (enumeration.hasMoreElements()) {
						((DeviceNode) _devices.get(enumeration.nextElement())).setCapable(false);
					}
					MapElem folder = new MapElem();
					folder.addChild("folder", new StringElem(_typeFolder == null ? _name : _typeFolder));
					folder.addChild("filter", devicesFilter);
					_conduit.callRule("CreateTempFolder", new ListElem().add(folder), 
					   new CapabilityFolderListener(this));
				} else {
					// The reply to setFilter reaches methodSucceeded, which ignores it.
					_conduit.callMethod(_capabilityFolder, "setFilter", new ListElem().add(devicesFilter), this);
				}
			}
		}
		Enumeration enumeration = _subFolders.elements();
		while (enumeration.hasMoreElements()) {
			((FolderNode) enumeration.nextElement()).setCapability(capability);
		}
	}

	/**
	 * Mirrors setCapability for the passes-filter flag, using _filterFolder, FilterFolderListener
	 * and the same newline token format.
	 */
	protected void setFilter(String filter) {
		_filter = filter;
		if (_devicesExpanded) {
			if (_filter.equals("true\n") || _filter.equals("false\n")) {
				if (_filterFolder != null) {
					RemoveObserverAdapter listener = new RemoveObserverAdapter();
					_conduit.removeObserver(_filterFolder, "newDevices", this, listener);
					_conduit.removeObserver(_filterFolder, "devicesRemoved", this, listener);
					_conduit.callRule("DestroyTempFolder", new ListElem().add(_filterFolder), this);
					_filterFolder = null;
				}
				Enumeration enumeration = _devices.keys();
				while (enumeration.hasMoreElements()) {
					((DeviceNode) _devices.get(enumeration.nextElement())).setPassesFilter(_filter.equals("true\n"));
				}
			} else {
				ListElem devicesFilter = new ListElem();
				String lastToken = "";
				StringTokenizer tok = new StringTokenizer(_filter, "\n", true);
				String token;
				while (tok.hasMoreTokens()) {
					token = tok.nextToken();
					if (token.equals("\n")) {
						devicesFilter.add(lastToken);
						lastToken = "";
					} else {
						lastToken = token;
					}
				}
				if (_filterFolder == null) {
					Enumeration enumeration = _devices.keys();
					while (enumeration.hasMoreElements()) {
						((DeviceNode) _devices.get(enumeration.nextElement())).setPassesFilter(false);
					}
					MapElem folder = new MapElem();
					folder.addChild("folder", new StringElem(_typeFolder == null ? _name : _typeFolder));
					folder.addChild("filter", devicesFilter);
					_conduit.callRule("CreateTempFolder", new ListElem().add(folder), 
					  new FilterFolderListener(this));
				} else {
					_conduit.callMethod(_filterFolder, "setFilter", new ListElem().add(devicesFilter), this);
				}
			}
		}
		Enumeration enumeration = _subFolders.elements();
		while (enumeration.hasMoreElements()) {
			((FolderNode) enumeration.nextElement()).setFilter(filter);
		}
	}

	/**
	 * Removes the folder subscriptions and, if devices were expanded, every device subscription
	 * and temp folder. DestroyTempFolder replies go to a RuleAdapter rather than this manager. If
	 * devices were never expanded, only a pending expansion node is shut down. It then shuts down
	 * all subfolder and device nodes.
	 */
	protected void shutDown() {
		RemoveObserverAdapter listener = new RemoveObserverAdapter();
		_conduit.removeObserver(_name, "newFolder", this, listener);
		_conduit.removeObserver(_name, "folderRemoved", this, listener);
		if (_devicesExpanded) {
			if (_capabilityFolder != null) {
				_conduit.removeObserver(_capabilityFolder, "newDevices", this, listener);
				_conduit.removeObserver(_capabilityFolder, "devicesRemoved", this, listener);
				_conduit.callRule("DestroyTempFolder", new ListElem().add(_capabilityFolder), new RuleAdapter());
			}
			if (_filterFolder != null) {
				_conduit.removeObserver(_filterFolder, "newDevices", this, listener);
				_conduit.removeObserver(_filterFolder, "devicesRemoved", this, listener);
				_conduit.callRule("DestroyTempFolder", new ListElem().add(_filterFolder), new RuleAdapter());

			}
			if (_typeFolder != null) {
				_conduit.removeObserver(_typeFolder, "newDevices", this, listener);
				_conduit.removeObserver(_typeFolder, "devicesRemoved", this, listener);
				_conduit.callRule("DestroyTempFolder", new ListElem().add(_typeFolder), new RuleAdapter());
			} else {
				_conduit.removeObserver(_name, "newDevices", this, listener);
				_conduit.removeObserver(_name, "devicesRemoved", this, listener);
			}
		} else if( _deviceExpansionNode != null ) {
			_deviceExpansionNode.shutDown();
		}	
		Enumeration enumeration = _subFolders.elements();
		while (enumeration.hasMoreElements()) {
			((FolderNode) enumeration.nextElement()).shutDown();
		}
		enumeration = _devices.elements();
		while (enumeration.hasMoreElements()) {
			((DeviceNode) enumeration.nextElement()).shutDown();
		}
	}

	/**
	 * Subscribes to folder add and remove events before requesting the current list; the results
	 * arrive in event and methodSucceeded. For type "None" the expansion listener is never added,
	 * so treeExpanded never runs for this folder.
	 */
	protected ChildManager(Tree tree, DefaultMutableTreeNode parent, OutputConduit conduit, String nodeName, String type, String capability, String filter, String currentUser) {
		_tree = tree;
		// The tree's model must be a DefaultTreeModel, or this cast throws ClassCastException.
		_model = (DefaultTreeModel) _tree.getModel();
		_parent = parent;
		_conduit = conduit;
		_name = nodeName;
		_type = type;
		_currentUser = currentUser;
		_filter = filter;
		_capability = capability;

		AddObserverAdapter listener = new AddObserverAdapter();
		_conduit.addObserver(_name, "newFolder", this, listener);
		_conduit.addObserver(_name, "folderRemoved", this, listener);
		_conduit.callMethod(_name, "getFolders", this);
		if (!_type.equals("None")) {
			_tree.addTreeExpansionListener(this);
		}
	}
}
