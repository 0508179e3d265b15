/*
 * Shows a single Launch button that builds one or more command lines or URLs from a configured
 * template and passes them to the conduit's launch rules. The template and launch options arrive
 * through event, first from initialize and then from an observer on the link's persistent
 * settings, and the button is only enabled once they arrive. Pressing the button asks the conduit
 * for every field named by the template's $(...) variables, for each target. Keys that fail fall
 * back to the target's connected devices, and replies fill _data. When _outstandingCalls drops to
 * zero, launchCommandLines expands the template per target or for all targets together and
 * launches each result.
 */
package com.dranotia.markvision.tasks.applicationlink;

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
import com.dranotia.util.MVPButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LaunchPanel extends MVPanel implements DataListener, EventListener {
    String _persistentData;
    /**
     * Semicolon-separated list of table names; each one is requested and expanded, and when
     * launching separately it is also launched on its own.
     */
    String _target;
    String _link;
    MVPButton _launchButton;
    String _commandLine;
    /**
     * Joins values when one variable expands over several tables or devices; it is read only when
     * not launching separately.
     */
    String _separator;
    boolean _url;
    boolean _quitOnMissingParam;
    /**
     * Put in front of the command line, followed by a space; read only for non-URL links.
     */
    String _location;
    boolean _launchSeparately;
    /**
     * Maps each table or device name to a map from field path (the key with the name prefix and
     * dot removed) to the Element received.
     */
    HashMap _data = new HashMap(50);
    /**
     * Maps a target to the device names reported under its connectedDevices key, and maps each
     * such device back to a one-element list holding that target.
     */
    HashMap _connectedDevices = new HashMap(50);
    /**
     * Counts requested keys not yet answered or failed; launching starts only when a reply or
     * failure brings it to zero with nothing new requested.
     */
    int _outstandingCalls;

    /**
     * Handles keys the conduit could not fetch, counting each one off _outstandingCalls. A key
     * belongs to the first target in _target that prefixes it. The first failure for a target asks
     * for target.connectedDevices and records an empty device list; a later failure for a target
     * with known devices requests the template fields again from each device. Keys matching no
     * target are only counted off.
     */
    public void dataRequestFailed(GetDataException ex) {
        Vector vector = new Vector(ex.getParams().size(), 1);
        for (Enumeration enumeration = ex.getParams().keys(); enumeration.hasMoreElements(); _outstandingCalls--) {
            String key = (String)enumeration.nextElement();
            StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
            while (stringTokenizer.hasMoreElements()) {
                String target = stringTokenizer.nextToken();
                if (!key.startsWith(target)) continue;
                if (_connectedDevices.containsKey(target)) {
                    Iterator iterator = ((LinkedList)_connectedDevices.get(target)).listIterator();
                    while (iterator.hasNext()) {
                        String serialObject = (String)iterator.next();
                        // Resets the device's gathered fields before asking for them again.
                        _data.put(serialObject, new HashMap(10));
                        getParametersForDevice(serialObject, vector);
                    }
                    break;
                }
                // The empty list is filled by dataUpdate when the connectedDevices reply arrives;
                // its presence marks that this target has already fallen back to its devices.
                _connectedDevices.put(target, new LinkedList());
                vector.addElement(target + ".connectedDevices");
                break;
            }
        }
        // New requests are added to the count before they are sent, so the count cannot reach zero
        // early; with none, the launch runs once every earlier request is settled.
        if (vector.size() > 0) {
            _outstandingCalls += vector.size();
            _conduit.getData(vector, this);
        } else if (_outstandingCalls == 0) {
            launchCommandLines();
        }
    }

    /**
     * Stores each received value and turns connectedDevices replies into new per-device requests.
     * Any other key is filed under the first name in _data that prefixes it, e.g. key
     * printer1.status is stored under printer1 as status.
     */
    public void dataUpdate(Hashtable hashtable) {
        Vector vector = new Vector(10, 10);
        for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements(); ) {
            String serialObject;
            serialObject = (String)enumeration.nextElement();
            if (serialObject.endsWith(".connectedDevices")) {
                String parent = serialObject.substring(0,serialObject.length() - ".connectedDevices".length());
                // The list was created by dataRequestFailed before the request was sent, so it is
                // expected to exist here.
                LinkedList devices = (LinkedList)_connectedDevices.get(parent);
                ElementIterator elementIterator = ((Element)hashtable.get(serialObject)).iterator();
                while (elementIterator.hasNext()) {
                    // Each child of the reply names one device through its name child; that device
                    // gets its own data map and its own field requests.
                    String device = elementIterator.next().getChild("name").stringValue();
                    devices.add(device);
                    LinkedList parents = new LinkedList();
                    parents.add(parent);
                    _connectedDevices.put(device,parents);
                    _data.put(device,new HashMap(10));
                    getParametersForDevice(device,vector);
                }
                continue;
            }
            Iterator iterator = _data.keySet().iterator();
            while (iterator.hasNext()) {
                String device = (String)iterator.next();
                if (!serialObject.startsWith(device)) continue;
                HashMap hashMap = (HashMap)_data.get(device);
                hashMap.put(serialObject.substring(device.length() + 1),hashtable.get(serialObject));
                break;
            }
        }
        // Every key in the reply counts as one answered request, device-list keys included.
        _outstandingCalls -= hashtable.size();
        if (vector.size() > 0) {
            _outstandingCalls += vector.size();
            _conduit.getData(vector, this);
        } else if (_outstandingCalls == 0) {
            launchCommandLines();
        }
    }

    /**
     * Applies the link settings. A NullElem means the settings were removed, so the panel shuts
     * down; otherwise the template and flags are read and the Launch button becomes usable.
     * Enabling goes through SwingUtilities.invokeLater so the Swing component changes on the event
     * dispatch thread.
     */
    public void event(String source, String name, Element element) {
        if (element instanceof NullElem) {
            shutDown();
        } else {
            _launchSeparately = element.getChild("launchSeparately").booleanValue();
            _commandLine = element.getChild("commandLine").stringValue();
            if (!_launchSeparately) {
                _separator = element.getChild("separator").stringValue();
            }
            _url = element.getChild("url").booleanValue();
            _quitOnMissingParam = element.getChild("quitOnMissingParam").booleanValue();
            if (!_url) {
                _location = element.getChild("location").stringValue();
            }
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
                    _launchButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Looks up the global persistent-data object, observes the link's settings for later changes,
     * and applies the current settings at once. A conduit failure leaves the button disabled.
     */
    public void initialize() {
        try {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            _conduit.addObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this);
            event(_persistentData, "MarkVision.ApplicationLinks." + _link, _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("ApplicationLinks." + _link)));
        }
        catch (OutputConduitException outputConduitException) {
            // empty catch block
        }
    }

    public void shutDown() {
        super.shutDown();
        try {
            // Uses the same object and key that initialize registered with.
            _conduit.removeObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this, new RemoveObserverAdapter());
        }
        catch (NullPointerException nullPointerException) {
            // empty catch block
        }
    }

    /**
     * Disables the button for the length of a launch and starts a fresh gathering pass: each
     * target's data map is emptied and the template's fields are requested for it. A template with
     * no variables requests nothing and launches straight away.
     */
    protected void onLaunch() {
        _launchButton.setText(VisualProxy._labels.getString("Launching..."));
        _launchButton.setEnabled(false);
        _data.clear();
        Vector vector = new Vector(10, 10);
        StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String string = stringTokenizer.nextToken();
            _data.put(string, new HashMap(10));
            getParametersForDevice(string, vector);
        }
        if (vector.size() > 0) {
            // Assigning rather than adding resets any count left over from an earlier pass.
            _outstandingCalls = vector.size();
            _conduit.getData(vector, this);
        } else {
            launchCommandLines();
        }
    }

    // Expands the $(...) variables of the command line with the data gathered for the given devices
    final String buildCommandLine(String dataTable, boolean closeAll) throws Exception {
        // Plain links start from the location and a space; URLs start empty.
        String wholeLine = _url ? "" : _location + " ";
        String character = "";
        boolean inVariable = false;
        // Delimiters are returned as tokens, so $, ( and ) arrive one at a time, and character
        // holds the previous token.
        StringTokenizer tokens = new StringTokenizer(_commandLine, "$()", true);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // A lone $ is never copied. A second $ right after one turns the token into an empty
            // string, so a following ( is copied as text: $$(x) yields (x).
            if (token.equals("$")) {
                if (character.equals("$")) {
                    token = "";
                    wholeLine = wholeLine + token;
                }
            } else if (token.equals("(")) {
                // An ( after $ opens a variable; an ( directly after another ( is dropped; any
                // other ( is copied.
                if (character.equals("$")) {
                    inVariable = true;
                } else if (!character.equals("(")) {
                    wholeLine = wholeLine + token;
                }
            } else if (token.equals(")")) {
                // A ) closes an open variable; otherwise it is copied.
                if (inVariable) {
                    inVariable = false;
                } else {
                    wholeLine = wholeLine + token;
                }
            } else if (inVariable) {
                // The variable text up to and including its first dot is dropped, and the rest is
                // looked up in each table of dataTable in turn, with the values joined by
                // _separator. A * splits the path: for trays.*.name, the entry trays is searched
                // by unwrapData with *.name.
                boolean hasData = false;
                String fieldName = token.substring(token.indexOf(".") + 1, token.length());
                StringTokenizer dataTables = new StringTokenizer(dataTable,";");
                while (dataTables.hasMoreTokens()) {
                    String table = dataTables.nextToken();
                    try {
                        String var = "";
                        HashMap data = (HashMap)_data.get(table);
                        if(fieldName.indexOf("*") != -1) {
                            var = unwrapData((Element)data.get(fieldName.substring(0, fieldName.indexOf("*") - 1)),fieldName.substring(fieldName.indexOf("*"))).stringValue();
                        } else {
                            var = ((Element)data.get(fieldName)).stringValue();
                        }
                        wholeLine = wholeLine + (hasData ? _separator : "") + var;
                        hasData = true;
                    }
                    catch (Exception e) {
                        // A missing map or value raises an exception. Without closeAll it
                        // propagates. With closeAll, the same field is tried on each connected
                        // device of the table, and the exception is rethrown with an error posted
                        // only when no device has it and _quitOnMissingParam is set. Otherwise the
                        // variable contributes nothing for that table.
                        if (closeAll) {
                            boolean noData = true;
                            Iterator devices = ((LinkedList)_connectedDevices.get(table)).iterator();
                            while (devices.hasNext()) {
                                String device = (String)devices.next();
                                try {
                                    String var = "";
                                    HashMap data = (HashMap)_data.get(device);
                                    if(fieldName.indexOf("*") != -1) {
                                        var = unwrapData((Element)data.get(fieldName.substring(0, fieldName.indexOf("*") - 1)),fieldName.substring(fieldName.indexOf("*"))).stringValue();
                                    } else {
                                        var = ((Element)data.get(fieldName)).stringValue();
                                    }
                                    wholeLine = wholeLine + (hasData ? _separator : "") + var;
                                    hasData = true;
                                    noData = false;
                                }
                                catch (Exception stillNoData) {
                                }
                            }
                            if (noData && _quitOnMissingParam) {
                                try {
                                    
                                    // The message names the missing value, using the label looked
                                    // up from the variable text, and the table's name from its
                                    // getName method; a failing getName only suppresses the
                                    // message.
                                    eventOccurred(this, VisualProxy._labels.getString("ErrorLaunchingApplication") + ": " + MessageFormat.format(VisualProxy._labels.getString("CannotObtainXforY"), new Object[]{VisualProxy._labels.getString(VisualProxy._charac.getValue(token)), _conduit.callMethod(table, "getName").stringValue()}), 5);
                                }
                                catch (MethodException methodException) {
                                    // empty catch block
                                }
                                throw e;
                            }
                            continue;
                        }
                        throw e;
                    }
                }
            } else {
                wholeLine = wholeLine + token;
            }
            character = token;
        }
        return wholeLine;
    }

    // Collects the data keys the command line needs for the given device
    private void getParametersForDevice(String dataTable, Vector updates) {
        String character = "";

        boolean inVariable = false;
        StringTokenizer tokens = new StringTokenizer(_commandLine, "$()", true);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Tokenises the template the same way buildCommandLine does, so exactly the fields it
            // will look up are requested; $$ clears the token so a following ( does not open a
            // variable.
            if (token.equals("$") && character.equals("$")) {
                token = "";
            } else if (token.equals("(")) {
                inVariable = character.equals("$");
            } else if (inVariable) {
                token = token.substring(token.indexOf(".") + 1, token.length());
                // strip the index part so that the whole field is requested
                String field = token.indexOf("*") != -1 ? token.substring(0, token.indexOf("*") - 1) : token;
                // Keys are added once, so a field used twice in the template is fetched once per
                // table.
                if (!updates.contains(dataTable + "." + field)) {
                    updates.addElement(dataTable + "." + field);
                }
                // Only the first text token after $( is read; inVariable is cleared here rather
                // than at the closing parenthesis.
                inVariable = false;
            }
            character = token;
        }
    }

    /**
     * Builds the command lines and launches them from a Runnable handed to the conduit's post.
     * Each line is announced, passed to the URL or application launch rule, and followed by a 1.5
     * second pause. A failing rule posts an error and the remaining lines still run. The button's
     * label and state are restored on the event dispatch thread at the end.
     */
    private void launchCommandLines() {
        _conduit.post(new Runnable(){

            public void run() {
                LinkedList commandLines = new LinkedList();
                if (_launchSeparately) {
                    StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
                    while (stringTokenizer.hasMoreTokens()) {
                        String serialObject = stringTokenizer.nextToken();
                        LinkedList devices = (LinkedList)_connectedDevices.get(serialObject);
                        // A target with two or more connected devices is first tried as a whole
                        // with closeAll false, so any missing field fails it; then one line is
                        // built per device, skipping devices that fail.
                        if (devices != null && devices.size() >= 2) {
                            try {
                                commandLines.add(buildCommandLine(serialObject, false));
                                continue;
                            }
                            catch (Exception deviceException) {
                                for (Object serialObject2 : devices) {
                                    try {
                                        commandLines.add(buildCommandLine((String)serialObject2, true));
                                        continue;
                                    }
                                    catch (Exception exception) {

                                        // empty catch block
                                    }
                                }
                            }
                            continue;
                        }
                        // A target with fewer than two known devices gets one line, with device
                        // fallback allowed; if it fails, the target is dropped.
                        try {
                            commandLines.add(buildCommandLine(serialObject, true));
                            continue;
                        }
                        catch (Exception serialNo) {
                            // empty catch block
                        }
                    }
                } else {
                    try {
                        // All targets together expand into a single line whose variables list each
                        // target's value joined by _separator; if it fails, nothing is launched.
                        commandLines.add(buildCommandLine(_target, true));
                    }
                    catch (Exception cmd) {
                        // empty catch block
                    }
                }
                Iterator commandLineIterator = commandLines.iterator();
                while (commandLineIterator.hasNext()) {
                    String string = (String)commandLineIterator.next();
                    eventOccurred(LaunchPanel.this, VisualProxy._labels.getString("LaunchingApplication") + ": " + string, 7);
                    try {
                        _conduit.callRule(_url ? "AppLaunchConduit.LaunchURL" : "AppLaunchConduit.LaunchApplication", new ListElem().add(string));
                    }
                    catch (RuleException ruleException) {
                        eventOccurred(LaunchPanel.this, VisualProxy._labels.getString("ErrorLaunchingApplication") + ": " + string, 5);
                    }
                    try {
                        Thread.sleep(1500L);
                    }
                    catch (InterruptedException interruptedException) {
                        // empty catch block
                    }
                }
                SwingUtilities.invokeLater(new Runnable(){

                    public void run() {
                        _launchButton.setText(VisualProxy._labels.getString("Launch"));
                        _launchButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Walks a dotted path below data. A * segment tries each child in order and returns the first
     * one that resolves the rest of the path without ObjectStoreException, throwing
     * ObjectStoreException if none does; any other segment selects the named child. E.g. *.name on
     * a list of trays returns the name child of the first tray whose lookup raises no
     * ObjectStoreException.
     */
    private Element unwrapData(Element data, String variable) throws ObjectStoreException {
        String fieldName = new StringTokenizer(variable, ".").nextToken();
        if (fieldName.equals("*")) {
            ElementIterator i = data.iterator();
            while (i.hasNext()) {
                try {
                    return unwrapData(i.next(), variable.substring(fieldName.length() + 1));
                }
                catch (ObjectStoreException e) {
                }
            }
            throw new ObjectStoreException();
        }
        if (variable.indexOf('.') != -1) {
            return unwrapData(data.getChild(fieldName), variable.substring(fieldName.length() + 1));
        }
        return data.getChild(fieldName);
    }

    /**
     * Reads Target and Link from props and places the button, left-aligned with 10-pixel gaps, in
     * a white strip at the top. The button stays disabled until event delivers the settings, and
     * each press runs onLaunch.
     */
    public LaunchPanel(OutputConduit conduit, Hashtable props) {
        super(conduit, true, true);
        _target = (String)props.get("Target");
        _link = (String)props.get("Link");
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new FlowLayout(0, 10, 10));
        panel.setBackground(Color.white);
        _launchButton = new MVPButton("Launch");
        _launchButton.setEnabled(false);
        _launchButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent actionEvent) {
                onLaunch();
            }
        });
        panel.add(_launchButton);
        add(panel, "North");
    }
}
