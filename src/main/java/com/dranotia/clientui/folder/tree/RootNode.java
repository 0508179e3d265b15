/*
 * Top folder node of a tree, and the base of FolderNode. The constructor creates a ChildManager
 * for the children, checks whether the current user may access the folder, subscribes to folder
 * renames and asks for the name. Replies from the conduit come back through methodSucceeded and
 * event. These keep the label as the folder name, plus a device count when type is "None", and
 * updateTree then repaints. Once access is granted, the manager is enabled and, if counts are
 * shown, the deviceCount event is watched and the count requested.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.Element;
import core.ListElem;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

class RootNode extends Node implements MethodListener, EventListener {

    protected boolean isAccessible() { return _accessible; }
    protected String getDisplayName() { return _displayName; }

    DefaultTreeModel _model;
    OutputConduit    _conduit;
    ChildManager     _manager;
    boolean          _accessible         = false;
    boolean          _numDevicesDisplayed;
    int              _numDevices         = 0;
    
    String           _displayName        = LOADING_DISPLAY;

    /**
     * The old label and rename flag serve the FolderNode override; here the node is just repainted
     * on the Swing event thread.
     */
    protected void updateTree(String oldDisplay, boolean nameChanged) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _model.nodeChanged(RootNode.this);
            }
        });
    }

    protected void setCapability(String capability) {
        _manager.setCapability(capability);
    }

    protected void setFilter(String filter) {
        _manager.setFilter(filter);
    }

    protected void shutDown() {
        _manager.shutDown();
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        _conduit.removeObserver(_name, "folderNameChanged", this, adapter);
        if (_numDevicesDisplayed)
            _conduit.removeObserver(_name, "deviceCount", this, adapter);
    }

    public void event(String folder, String eventName, Element value) {
        if (eventName.equals("folderNameChanged")) {
            _displayName = value.stringValue();
            if (_displayName.length() == 0)
                _displayName = LabelResourceManager.getLabelResource("Label").getString("AllDevices");
        }
        else
            _numDevices = value.intValue();
            
        String oldDisplay = _display;
        // For example, the name "Office" with counts shown and 3 devices gives "Office (3)";
        // without counts it is just "Office".
        _display = _displayName + (_numDevicesDisplayed ? (" (" + _numDevices + ")") : "");
        updateTree(oldDisplay, eventName.equals("folderNameChanged"));
    }

    public void methodSucceeded(String folder, String method, ListElem parameters, Element value) {
        // Any reply other than isFolderAccessible or getName is taken as a device count, and
        // getDeviceCount is the only other method called with this listener.
        if (method.equals("isFolderAccessible")) {
            _accessible = value.booleanValue();
            if (_accessible) {
                _manager.setAccessible();
                updateTree(_display, false);
                if (_numDevicesDisplayed) {
                    _conduit.addObserver(_name, "deviceCount", this, new AddObserverAdapter());
                    _conduit.callMethod(_name, "getDeviceCount", this);
                }
            }
        } else if (method.equals("getName")) {
            event(folder, "folderNameChanged", value);
        }
        else
            event(folder, "deviceCount", value);
    }

    public void methodFailed(MethodException e) {}

    protected RootNode(Tree tree, String name, OutputConduit conduit, String type, String capability, String filter, String currentUser) {
        super(name);
        _conduit            = conduit;
        _model              = (DefaultTreeModel) tree.getModel();
        // Counts are shown only when type is "None".
        _numDevicesDisplayed = type.equals("None");
        // _numDevicesDisplayed and _conduit must be set before the access check, and _manager is
        // created first too. A null current user runs methodSucceeded at once, and that method
        // reads all three.
        _manager            = new ChildManager(tree, this, conduit, name, type, capability, filter, currentUser);
        // Without a current user, access is granted at once by calling the success handler
        // directly.
        if (currentUser != null)
            conduit.callMethod(currentUser, "isFolderAccessible", new ListElem().add(_name), this);
        else
            methodSucceeded(currentUser, "isFolderAccessible", new ListElem().add(_name), BooleanElem.TRUE);
        // Allowing children makes Node show folder icons. The getName request that follows fills
        // _displayName, which stays at the loading label until the reply comes.
        setAllowsChildren(true);
        _conduit.addObserver(_name, "folderNameChanged", this, new AddObserverAdapter());
        _conduit.callMethod(_name, "getName", this);
    }

}
