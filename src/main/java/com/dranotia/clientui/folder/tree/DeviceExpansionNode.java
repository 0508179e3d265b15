/*
 * Shows a leaf placeholder that stands for a folder's devices, labelled with the device type and a
 * live count such as "Printers (12)". The constructor subscribes to the folder's deviceCount event
 * and also asks for the current count. Both the event and the method reply end up in event, which
 * rebuilds the label and repaints the node on the Swing thread. Expanding takes the placeholder
 * out of the model and hands over to the ChildManager to expand the devices, and shutDown drops
 * the subscription.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

class DeviceExpansionNode extends Node implements EventListener, MethodListener {

    DefaultTreeModel _model;
    OutputConduit  _conduit;
    ChildManager   _manager;
    String         _folder;
    int _numDevices = 0;
    String _deviceType;

    protected void expand() {
        // The placeholder removes itself from the model before the manager is asked to expand the
        // real devices.
        _model.removeNodeFromParent(this);
        _manager.expandDevices();
    }

    protected void shutDown() {
        _conduit.removeObserver(_folder, "deviceCount", this, new RemoveObserverAdapter());
    }

    protected void setCapability(String capability) {}
    protected void setFilter(String capability) {}

    protected Icon getIcon(boolean expanded) {
        return _icon;
    }

    protected DeviceExpansionNode(OutputConduit conduit, ChildManager manager, String folder, DefaultTreeModel model, String deviceType) {
        // A type of "*" uses the "Devices" label key, and any other type gets an "s" appended, so
        // "Printer" looks up "Printers". The count reads 0 until the first reply or event arrives.
        super("", LabelResourceManager.getLabelResource("Label").getString(deviceType.equals("*") ? "Devices" : deviceType + "s") + " (0)");
        _conduit = conduit;
        _manager = manager;
        _folder = folder;
        _model = model;
        _deviceType = deviceType;
 
        setAllowsChildren(false);
        _conduit.addObserver(_folder, "deviceCount", this, new AddObserverAdapter());
        _conduit.callMethod(_folder, "getDeviceCount", this);
    }

    static ImageIcon _icon;

    static {
        try {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/DeviceExpansionNode.gif"));
        }
        catch (IOException e) {
            System.err.println("Error loading DeviceExpansionNode icon: " + e.getMessage());
        }
    }

    public void event(String folder, String eventName, Element value) {
        _numDevices = value.intValue();
        _display = LabelResourceManager.getLabelResource("Label").getString(_deviceType.equals("*") ? "Devices" : _deviceType + "s") + " (" + _numDevices + ")";
        // The label field is changed on the calling thread, but the model is told on the Swing
        // event thread, as Swing tree models expect.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _model.nodeChanged(DeviceExpansionNode.this);
            }
        });
    }

    public void methodSucceeded(String folder, String method, ListElem parameters, Element value) {
        event(folder, "deviceCount", value);
    }

    public void methodFailed(MethodException e) {}
}
