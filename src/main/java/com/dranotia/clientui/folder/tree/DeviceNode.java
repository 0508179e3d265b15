/*
 * Represents one device as a leaf in the folder tree, keyed by its name. The constructor registers
 * the node with its ChildManager under the loading label, subscribes to the device's nameChange
 * event, and posts a task to the conduit that reads the device's family id and name. The id picks
 * the icon type, and the name goes through event to become the label. Capability and filter flags
 * are set from outside, and each change is reported to the parent. Icons are loaded once for the
 * class from the "Core" config resource.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;

import core.Element;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class DeviceNode extends Node implements EventListener {

    ChildManager  _parent;
    OutputConduit _conduit;
    String        _type     = null;
    boolean       _capable  = false;
    boolean       _passesFilter = false;

    protected void shutDown() {
        _conduit.removeObserver(_name, "nameChange", this, new RemoveObserverAdapter());
        _parent.removeNode(this, _display);
    }

    protected Icon getIcon(boolean expanded) {
        // Until the posted lookup sets a type, or when no icon was configured for that type, the
        // node falls back to Node's leaf icon, since children are not allowed.
        if (_type != null && _icons.containsKey(_type))
            return (ImageIcon)_icons.get(_type);
        else
            return super.getIcon(expanded);
    }

    protected boolean isCapable() {
        return _capable;
    }

    protected boolean passesFilter() {
        return _passesFilter;
    }

    protected void setCapability(String capability) {}
    protected void setFilter(String capability) {}

    protected void setCapable(boolean capable) {
        _capable = capable;
        // Old and new label are passed as the same value, because only a flag changed.
        if (_display != null)
            _parent.nodeChanged(this, _display, _display);
    }

    protected void setPassesFilter(boolean passesFilter) {
        _passesFilter = passesFilter;
        if (_display != null)
            _parent.nodeChanged(this, _display, _display);
    }

    protected DeviceNode(ChildManager parent, String name, OutputConduit conduit) {
        super(name);
        _parent = parent;
        _conduit = conduit;

        _parent.addNode(this, _display);

        setAllowsChildren(false);
        _conduit.addObserver(_name, "nameChange", this, new AddObserverAdapter());

        _conduit.post(new Runnable() {
            public void run() {
                // If the lookup fails, the type stays null and the label stays at the loading
                // text.
                try {
                    Hashtable info = _conduit.getData(new String[] { _name + ".familyId", _name + ".getName" });
                    int familyId = ((Element) info.get(_name + ".familyId")).intValue();
                    // Values below -1 map to PrintServer and 0 to 65535 map to Printer. Both -1
                    // and anything from 65536 up, such as 70000, fall to SNMPPrinter.
                    if (familyId < -1)
                        _type = "PrintServer";
                    else if (familyId > -1 && familyId < 65536)
                        _type = "Printer";
                    else
                        _type = "SNMPPrinter";
                    event(_name, "nameChange", (Element) info.get(_name + ".getName"));
                }
                catch (GetDataException e) {}
            }
        });
    }


    public void event(String folder, String eventName, Element value) {
        String oldDisplay = _display;
        _display = value.stringValue();
        _parent.nodeChanged(this, oldDisplay, _display);
    }

    static Hashtable _icons = new Hashtable(5);

    static {
        try {
            ConfigResource res = ConfigResourceManager.getConfigResource("Core");
            Enumeration keys = res.getKeys("DeviceNode");
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each key under DeviceNode names a device type and its value is an image path, so
                // a type set by the lookup gets its own icon only if a matching key exists.
                _icons.put(key, new ImageIcon(ImageLoader.getImage(res.getValue("DeviceNode." + key))));
            }
        }
        catch (IOException e) {
            System.err.println("Error loading DeviceNode icons: " + e.getMessage());
        }
    }
}
