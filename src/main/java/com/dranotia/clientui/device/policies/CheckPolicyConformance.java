/*
 * Shows a Swing panel where the user picks a device policy from a combo box and checks whether the
 * target devices conform to it. Results appear as pass or fail rows, and a Details dialog compares
 * the policy with the device side by side. The constructor builds the layout, splits the
 * semicolon-separated Target into device ids and requests their category and connected devices
 * asynchronously. dataUpdate then sorts the replies into printers and print servers and builds
 * name-to-id maps. initialize loads the policy list and subscribes to service events, and shutDown
 * unsubscribes. onCheck posts a CheckConformance run, whose progress and completion arrive through
 * event. _policies (name to label) and _policyIds (id to name) are kept in step, and the results
 * list keeps four vectors aligned with its rows.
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
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.PrivilegeHelper;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * The panel serves as the listener for asynchronous getData replies, as observer of the device
 * policy service, as action listener of its own combo box and as popup menu provider for the
 * results list.
 */
public class CheckPolicyConformance extends MVPanel implements DataListener, EventListener, ScheduledService,
        ActionListener, PopupMenuProvider {

    /**
     * Initializes the new panel and sets up listeners and initial state of the components.
     */

    public void initialize() {
        registerForEvent(1, this);
        try {
            // The reply is iterated as a list of maps, each cast to MapElem and read for
            // policyName, policyId, policyType and policyDescription.
            Element data = _conduit.callRule("CallService",
                    (new ListElem()).add("DevicePolicy").add("Configure").add(new ListElem().add("List")));
            // Empties the name-keyed table so it is filled only from this reply.
            _policies.clear();

            ElementIterator it = data.iterator();

            while (it.hasNext()) {
                Element policy = it.next();
                String policyName = ((MapElem) policy).getChild("policyName").stringValue();
                String policyId = ((MapElem) policy).getChild("policyId").stringValue();
                String type = ((MapElem) policy).getChild("policyType").stringValue();
                String description = ((MapElem) policy).getChild("policyDescription").stringValue();

                // Labels are keyed by display name, so two policies with the same name leave only
                // the later one in _policies; _policyIds maps each id back to its name for change
                // events and the compare dialog.
                _policies.put(policyName, new PolicyLabel(policyName, type, description, policyId));
                _policyIds.put(policyId, policyName);
            }

            // The management link is shown only when the user holds the DevicePoliciesManage
            // privilege and the panel was not built with DisableManagePoliciesLink set to true.
            if (PrivilegeHelper.checkPrivilege(_conduit, "DevicePoliciesManage")) {
                if (!_cantLinkToAnotherTask) {
                    MVPLinkLabel innerLabel = new MVPLinkLabel("UseManageDevicePolicies");

                    innerLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

                    innerLabel.setActionCommand("DevicePoliciesManage");
                    // Clicking launches the task named by the action command through the shared
                    // static launcher set in the constructor.
                    innerLabel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            _taskLauncher.launchTask(e.getActionCommand());
                        }
                    });

                    // Like every widget and model change in this method, adding the link is queued
                    // to the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _panelPolicyCount.add(innerLabel);
                        }
                    });
                }
            }

            // With no policies the combo box stays disabled, as the constructor left it, and
            // updateCount later shows the no-policies text.
            if (_policies.size() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The model installed by the constructor is a SortedComboBoxModel, read
                        // here through its SortedListModel type; each label is added to it one by
                        // one.
                        SortedListModel model = (SortedComboBoxModel) _policyList.getModel();
                        Enumeration keys = _policies.elements();

                        while (keys.hasMoreElements())
                            model.addItem((PolicyLabel) keys.nextElement());
                        _policyList.setEnabled(true);
                        repaint();
                    }
                });
                // Capability flags are set on the labels right away on this thread, while the
                // queued fill runs later; both touch the same PolicyLabel objects.
                updateCapabilities(_target);
            }
        } catch (RuleException e) {
        }

        // Runs even when the list call failed. Because invokeLater keeps order, the count is taken
        // after the queued fill above has run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateCount();
            }
        });

        try {
            // Subscribes to the three event names that event() handles; shutDown removes the same
            // three.
            _conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);
            _conduit.addObserver(DEVICE_POLICY_SERVICE, "taskStatus", this);
            _conduit.addObserver(DEVICE_POLICY_SERVICE, "progress", this);
            _persistentData = _conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
        } catch (OutputConduitException e) {
            // If subscribing or reading persistent data fails, the whole panel is disabled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }

        // Queued after the fill runnable, so the model already holds the policies when InitialData
        // is matched against it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (_initialData != null) {
                    ElementIterator iter = _initialData.iterator();

                    while (iter.hasNext()) {
                        Element next = iter.next();

                        try {
                            // Elements without a policyId child are skipped; for each one that has
                            // it, the first model entry with an equal id is selected.
                            if (next.hasChild("policyId")) {
                                String policyId = (next.getChild("policyId")).stringValue();

                                for (int i = 0; i < _policyList.getModel().getSize(); i++) {
                                    if ((((PolicyLabel) _policyList.getModel().getElementAt(i)).getId())
                                            .equals(policyId)) {
                                        _policyList.setSelectedIndex(i);
                                        // Sends the same two notifications actionPerformed sends:
                                        // the name plus localized type with code 10, then the type
                                        // with code 0.
                                        eventOccurred(CheckPolicyConformance.this, new String(
                                                ((SortedComboBoxModel) _policyList.getModel()).getSelectedItem()
                                                        .toString()
                                                + "\n("
                                                + VisualProxy._labels.getString(((PolicyLabel) _policyList
                                                        .getSelectedItem()).getType()) + ")"), 10);
                                        eventOccurred(CheckPolicyConformance.this, new String(
                                                ((PolicyLabel) _policyList.getModel().getSelectedItem()).getType()),
                                                0);
                                        // Only the first matching row is used for this element; a
                                        // later InitialData element can select another policy, so
                                        // the last match wins.
                                        break;
                                    }
                                }
                            }
                        } catch (NotSupportedException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks each policy label capable or not from the categories of the semicolon-separated target
     * ids. For "d1;d2" with d1 a Printer and d2 a PrintServer, both kinds become capable; for "d1"
     * alone, Printer policies become capable and PrintServer policies incapable. Labels of any
     * other type are left unchanged.
     */
    public void updateCapabilities(String target) {
        boolean stripPrinters = false;
        boolean printServers = false;
        StringTokenizer selectedTargets = new StringTokenizer(target, ";");
        String category = null;

        while (selectedTargets.hasMoreTokens()) {
            String deviceId = selectedTargets.nextToken();

            try {
                // A synchronous lookup of "<id>.category"; an empty target string yields no
                // tokens, so both flags stay false.
                category = _conduit.getData(deviceId + ".category").stringValue();
            } catch (GetDataException e) {
                category = null;
            }

            // If the category lookup fails, category is null here and the device is skipped.
            if ("Printer".equals(category))
                stripPrinters = true;
            else if ("PrintServer".equals(category))
                printServers = true;
        }

        // Every stored label is revisited, so one call fully recomputes the flags for the current
        // target.
        Enumeration enumeration = _policies.elements();

        while (enumeration.hasMoreElements()) {
            PolicyLabel policyLabel = (PolicyLabel) enumeration.nextElement();
            String type = policyLabel.getType();

            if (type.equals("Printer")) {
                policyLabel.setCapable(stripPrinters);
            } else if (type.equals("PrintServer")) {
                policyLabel.setCapable(printServers);
            }
        }
        // Re-enables the combo box even if dataRequestFailed disabled it earlier.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _policyList.setEnabled(true);
                repaint();
            }
        });
    }

    /**
     * Builds the map for a CheckConformance run: a task id and the selected policy's id. onCheck
     * adds the device selection afterwards.
     */
    public Element getRunData() {
        MapElem runData = new MapElem();

        try {
            // Asks the service for a unique task id.
            StringElem id = (StringElem) _conduit.callMethod("devicePolicyService", "GetUniqueId");

            runData.addChild("taskId", id);
        } catch (MethodException e) {
            // Fallback id: Math.random() lies in [0, 1), so times 10000 and truncated gives a
            // whole number from 0 to 9999 in string form.
            runData.addChild("taskId", new StringElem("" + (new Double(Math.random() * 10000.0)).intValue()));
        }

        // Requires a selected policy; with none, getSelectedItem returns null and the cast call
        // throws.
        runData.addChild("policyId", new StringElem(((PolicyLabel) _policyList.getModel().getSelectedItem()).getId()));

        return runData;
    }

    /**
     * Re-sends the heading notification for the current selection: code 10 with the name and
     * localized type when the label is enabled, otherwise an empty string with code 9. With no
     * selection the NullPointerException is swallowed and nothing is sent.
     */
    public void refresh() {
        try {
            if (((PolicyLabel) _policyList.getModel().getSelectedItem()).isEnabled())
                eventOccurred(CheckPolicyConformance.this, new String(_policyList.getModel().getSelectedItem()
                        .toString()
                        + "\n("
                        + VisualProxy._labels.getString(((PolicyLabel) _policyList.getModel().getSelectedItem())
                                .getType()) + ")"), 10);
            else
                eventOccurred(CheckPolicyConformance.this, new String(""), 9);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Calls the superclass shutdown first, then removes the three observers added in initialize,
     * sharing one adapter; a NullPointerException during removal is ignored.
     */
    public void shutDown() {
        super.shutDown();

        try {
            RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();

            _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, removeAdapter);
            _conduit.removeObserver(DEVICE_POLICY_SERVICE, "taskStatus", this, removeAdapter);
            _conduit.removeObserver(DEVICE_POLICY_SERVICE, "progress", this, removeAdapter);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Any failed asynchronous request disables the policy combo box on the event thread.
     */
    public void dataRequestFailed(GetDataException e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _policyList.setEnabled(false);
            }
        });
    }

    /**
     * Handles asynchronous replies keyed "<id>.category", "<id>.connectedDevices" or
     * "<id>.getName". _outstandingCalls grows by one per request sent and shrinks by one per reply
     * key. For target "d1" (a printer with no connected devices) the count starts at 2. The
     * category key adds a name request and ends at 2, the connectedDevices key drops it to 1, and
     * the later d1.getName reply brings it to 0, which enables the list.
     */
    public void dataUpdate(Hashtable object) {
        Vector nameCalls = new Vector(object.size(), 1);
        Enumeration keys = object.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            // Any key containing ".category" is taken as a category reply, and the device id is
            // the key minus that suffix.
            if (key.indexOf(".category") != -1) {
                String category = ((Element) object.get(key)).stringValue();
                String deviceId = key.substring(0, key.length() - ".category".length());

                if (category.equals("PrintServer")) {
                    _printservers.addElement(deviceId);
                } else if (category.equals("Printer")) {
                    _printers.addElement(deviceId);
                }
                // A name is requested for every categorized device, whatever its category, so the
                // name maps can be filled.
                nameCalls.addElement(deviceId + ".getName");
                _outstandingCalls++;
            } else if (key.indexOf(".connectedDevices") != -1) {
                ElementIterator iter = ((Element) object.get(key)).iterator();

                while (iter.hasNext()) {
                    Element el = iter.next();
                    String deviceId = el.getChild("name").stringValue();

                    // A connected device is queued for a category lookup only if it is not yet
                    // classified, its category is not in this same reply and it is not already
                    // queued in this batch, so each id is asked once.
                    if (!_printservers.contains(deviceId) && !_printers.contains(deviceId)
                            && !object.containsKey(deviceId + ".category")
                            && !nameCalls.contains(deviceId + ".category")) {
                        nameCalls.addElement(deviceId + ".category");
                        _outstandingCalls++;
                    }
                }
            } else {
                // Every remaining key is treated as a "<id>.getName" reply, and its suffix length
                // is stripped to get the id.
                String deviceId = key.substring(0, key.length() - ".getName".length());

                if (_printservers.contains(deviceId)) {
                    // Maps the device's display name to its id; the compare dialog later resolves
                    // the device name back to an id this way. Any device not recorded as a print
                    // server lands in the printer map, and a repeated name overwrites the earlier
                    // id.
                    _printServerIDs.put(((Element) object.get(key)).stringValue(), deviceId);
                } else {
                    __printerIDs.put(((Element) object.get(key)).stringValue(), deviceId);
                }
            }
            _outstandingCalls--;
        }

        // New requests go out in one batch with this panel as listener; the list's enabled state
        // is decided only once nothing is pending and nothing new was sent.
        if (nameCalls.size() > 0) {
            _conduit.getData(nameCalls, this);
        } else if (_outstandingCalls == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Enabled only if at least one printer or print server was found among the
                    // targets and their connected devices.
                    _policyList.setEnabled(_printservers.size() > 0 || _printers.size() > 0);
                }
            });
        }
    }

    /**
     * Reacts to combo box selection. The check button, which exists only when not hidden, is
     * enabled just for a capable selection. Listeners then receive the type (code 0) and the
     * heading (code 10), or an empty string with code 9 when nothing is selected.
     */
    public void actionPerformed(ActionEvent ae) {
        int selectedIndex = _policyList.getSelectedIndex();

        if (!_hideCheckAndStatus && selectedIndex != -1
                && ((PolicyLabel) _policyList.getModel().getElementAt(selectedIndex)).isCapable()) {
            _checkButton.setEnabled(true);
        } else if (!_hideCheckAndStatus) {
            _checkButton.setEnabled(false);
        }

        if (selectedIndex != -1) {
            eventOccurred(this,
                    new String(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType()), 0);
            eventOccurred(this,
                    new String(((PolicyLabel) _policyList.getModel().getSelectedItem()).toString() + "\n("
                            + VisualProxy._labels
                                    .getString(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType())
                            + ")"), 10);
        } else {
            eventOccurred(this, new String(), 9);
        }
    }

    /**
     * Dispatches observer notifications. A change event's data is a list of command, id and a
     * policy map. For "Renamed" the map sits at index 3; for every other command it is at index 2.
     */
    public void event(String eventSource, String eventName, Element eventData) {
        SortedComboBoxModel model = (SortedComboBoxModel) _policyList.getModel();

        if (eventName.equals("change")) {
            // Empty strings mean that nothing is added or removed; the lengths are tested after
            // the command branches.
            String policyToAdd = new String();
            String policyToRemove = new String();
            String policyId = "";
            String policyType = "";
            String policyDescription = "";

            StringElem command;

            try {
                // Both the command and id children are required; an event lacking either is logged
                // and dropped.
                command = (StringElem) ((ListElem) eventData).getChild(0);
                policyId = ((StringElem) ((ListElem) eventData).getChild(1)).stringValue();
            } catch (NoSuchElementException ex) {
                System.out.println("Invalid change event received and discarded.");
                return;
            }

            // Saved: if the id is known under a different name, the old name is removed, and the
            // new name is added when absent. For id p7 known as "A" and saved as "B", "A" is
            // removed and "B" added. Saving under an unchanged, present name changes nothing.
            if (command.stringValue().equals("Saved")) {
                String name = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyName"))
                        .stringValue();
                policyId = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyId"))
                        .stringValue();
                policyType = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyType"))
                        .stringValue();
                policyDescription = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2))
                        .getChild("policyDescription")).stringValue();

                if (_policyIds.containsKey(policyId) && !_policyIds.get(policyId).equals(name))
                    policyToRemove = (String) _policyIds.get(policyId);

                if (!_policies.containsKey(name))
                    policyToAdd = name;

            } else if (command.stringValue().equals("Copied")) {
                String name = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyName"))
                        .stringValue();
                policyId = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyId"))
                        .stringValue();
                policyType = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyType"))
                        .stringValue();
                policyDescription = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2))
                        .getChild("policyDescription")).stringValue();

                // Copied only adds, and only when no policy with that name is already listed.
                if (!_policies.containsKey(name))
                    policyToAdd = name;

            } else if (command.stringValue().equals("Renamed")) {
                String name = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(3)).getChild("policyName"))
                        .stringValue();
                policyId = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(3)).getChild("policyId"))
                        .stringValue();
                policyType = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(3)).getChild("policyType"))
                        .stringValue();
                policyDescription = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(3))
                        .getChild("policyDescription")).stringValue();

                // Renamed always adds the new name and removes the old one whenever the id is
                // known.
                policyToAdd = name;
                if (_policyIds.containsKey(policyId))
                    policyToRemove = (String) _policyIds.get(policyId);

            } else if (command.stringValue().equals("Removed")) {
                String name = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyName"))
                        .stringValue();
                policyId = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyId"))
                        .stringValue();
                policyType = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2)).getChild("policyType"))
                        .stringValue();
                policyDescription = ((StringElem) ((MapElem) ((ListElem) eventData).getChild(2))
                        .getChild("policyDescription")).stringValue();
                // Removed only drops the entry whose id is known; an unknown id leaves everything
                // as is.
                if (_policyIds.containsKey(policyId))
                    policyToRemove = (String) _policyIds.get(policyId);
            }

            if (policyToAdd.length() > 0 || policyToRemove.length() > 0) {
                if (policyToRemove.length() > 0) {
                    // The label is fetched before its entry is dropped, because the queued model
                    // update needs the same object to remove.
                    final PolicyLabel label = (PolicyLabel) _policies.get(policyToRemove);

                    _policies.remove(policyToRemove);
                    // The id is removed before any add below, so for a rename it ends up mapped to
                    // the new name.
                    _policyIds.remove(policyId);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The combo listener is detached while the model changes, so the
                            // implied selection change does not run actionPerformed, and it is
                            // reattached afterwards.
                            _policyList.removeActionListener(CheckPolicyConformance.this);
                            ((SortedComboBoxModel) _policyList.getModel()).removeItem(label);
                            _policyList.addActionListener(CheckPolicyConformance.this);
                            updateCount();
                        }
                    });
                }
                if (policyToAdd.length() > 0) {
                    // Policies added from events get their id through setId rather than through
                    // the four-argument constructor used in initialize.
                    final PolicyLabel label = new PolicyLabel(policyToAdd, policyType, policyDescription);

                    label.setId(policyId);
                    _policies.put(policyToAdd, label);
                    _policyIds.put(policyId, policyToAdd);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _policyList.removeActionListener(CheckPolicyConformance.this);
                            model.addItem(label);
                            // The new or renamed policy becomes the selection without firing
                            // actionPerformed, and updateCount then refreshes the no-policies text
                            // and the button.
                            _policyList.setSelectedItem(label);
                            _policyList.addActionListener(CheckPolicyConformance.this);
                            updateCount();
                        }
                    });
                }
            }
        } else if (eventName.equals("taskStatus")) {
            String status = ((StringElem) ((ListElem) eventData).getChild(0)).stringValue();

            // On "complete", checkFinished re-enables the button at once on this thread, while the
            // finished message (code 7) is raised from a posted task after a 250 ms pause.
            if (status.equals("complete")) {
                _conduit.post(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(250l);
                        } catch (InterruptedException ex) {
                        }
                        eventOccurred(CheckPolicyConformance.this,
                                VisualProxy._labels.getString("FinishedCheckingPolicy"), 7);
                    }
                });
                checkFinished();
            }
        } else if (eventName.equals("progress")) {
            // A progress event carries the checked device id, its results map and the userData map
            // holding the policy's id, type and name.
            final StringElem targetId = (StringElem) ((MapElem) eventData).getChild("targetId");
            final Element results = ((MapElem) eventData).getChild("results");
            final Element userData = (MapElem) ((MapElem) eventData).getChild("userData");
            final String policyId = userData.getChild("policyId").stringValue();
            final String policyType = userData.getChild("policyType").stringValue();
            final String policyName = userData.getChild("policyName").stringValue();

            // The name lookup is a remote method call, so the whole report is built in a posted
            // task.
            _conduit.post(new Runnable() {
                public void run() {
                    String deviceName;

                    try {
                        // If the device cannot report its name, its id is shown instead.
                        deviceName = _conduit.callMethod(targetId.stringValue(), "getName").stringValue();
                    } catch (MethodException ex) {
                        deviceName = targetId.stringValue();
                    }

                    // The comparison report holds two maps; any entry in either one makes the
                    // device fail, and only a report with both empty counts as passed.
                    MapElem comparisonReport = (MapElem) ((MapElem) results).getChild("comparisonReport");
                    MapElem mismatchedValues = (MapElem) comparisonReport.getChild("MismatchedValues");
                    MapElem settingsNotFound = (MapElem) comparisonReport.getChild("SettingsNotFound");

                    if (mismatchedValues.getNumChildren() > 0 || settingsNotFound.getNumChildren() > 0)
                        addErrorMessages(policyName, policyId, policyType, deviceName, mismatchedValues,
                                settingsNotFound);
                    else
                        addSuccessMessage(policyName, policyId, deviceName);
                }
            });
        }
    }

    /**
     * Adds one pass row. Empty maps are stored with it, so a Details dialog opened on it has no
     * bad settings to list.
     */
    public void addSuccessMessage(String policyName, String policyId, String deviceName) {
        String message = MessageFormat.format(VisualProxy._labels.getString("CheckConformanceDevicePassed"),
                new Object[] { deviceName, policyName });

        JComponent component = new JLabel(message);

        component.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        _resultsArea.addMessage(policyId, deviceName, new MapElem(), new MapElem(), component);
    }

    /**
     * Adds a red heading row, then one row per mismatched setting and one per setting not found.
     * Every row stores the same two maps, so Details on any of them opens the same comparison.
     */
    public void addErrorMessages(String policyName, String policyId, String policyType, String deviceName,
            MapElem mismatchedValues, MapElem settingsNotFound) {
        String message = MessageFormat.format(VisualProxy._labels.getString("CheckConformanceDeviceFailed"),
                new Object[] { deviceName, policyName });

        MVPLabel label = new MVPLabel();

        label.setTextLiteral(message);
        label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        label.setForeground(Color.red);
        _resultsArea.addMessage(policyId, deviceName, mismatchedValues, settingsNotFound, label);

        String formatString = VisualProxy._labels.getString("ConformanceMismatchedValue");
        Enumeration e = mismatchedValues.getChildNames();
        String settingName;

        while (e.hasMoreElements()) {
            settingName = (String) e.nextElement();

            MapElem val = (MapElem) mismatchedValues.getChild(settingName);
            String deviceValue = val.getChild("deviceValue").stringValue();
            String policyValue = val.getChild("policyValue").stringValue();

            // The raw setting key is turned into its display form for the policy type before
            // formatting.
            settingName = PolicyTree.formatSettingName(policyType, settingName);

            // Pattern arguments in order: {0} the setting, {1} the policy value, {2} the device
            // value.
            Object[] args = new Object[] { settingName, policyValue, deviceValue };

            JLabel comp = new JLabel(MessageFormat.format(formatString, args));

            _resultsArea.addMessage(policyId, deviceName, mismatchedValues, settingsNotFound, comp);
        }

        formatString = VisualProxy._labels.getString("ConformanceSettingNotFound");
        e = settingsNotFound.getChildNames();
        while (e.hasMoreElements()) {
            // Each missing setting gets its own row built from the single {0} pattern argument.
            settingName = PolicyTree.formatSettingName(policyType, (String) e.nextElement());
            String emessage = MessageFormat.format(formatString, new Object[] { settingName });
            JLabel l = new JLabel(emessage);

            _resultsArea.addMessage(policyId, deviceName, mismatchedValues, settingsNotFound, l);
        }
    }

    /**
     * The conformance check has finished and the button may be enabled once again.
     */

    public void checkFinished() {
        // The check button does not exist when it is hidden.
        if (!_hideCheckAndStatus)
            _checkButton.setEnabled(_policyList.getSelectedIndex() != -1);
    }

    /**
     * Shows the no-policies text when the combo model is empty and clears it otherwise, then
     * updates the check button to match the selection.
     */
    protected void updateCount() {
        if (_policyList.getModel().getSize() == 0) {
            _noPolicyLabel.setText("NoPoliciesOnServer");
        } else {
            _noPolicyLabel.setTextLiteral("");
        }
        checkFinished();
    }

    /**
     * Collects the devices to check: each target id and each of its connected devices whose
     * category equals the selected policy's type, without duplicates. For target "ps1", a print
     * server connected to printers p1 and p2, a Printer policy yields [p1, p2].
     */
    protected void onCheck() {
        PolicyLabel selectedItem = (PolicyLabel) _policyList.getModel().getSelectedItem();
        ListElem targetList = new ListElem();
        StringTokenizer st = new StringTokenizer(_target, ";");

        while (st.hasMoreTokens()) {
            String deviceId = st.nextToken();

            try {
                // A target whose category cannot be read is skipped, but its connected devices are
                // still examined.
                if (selectedItem.getType().equals(_conduit.getData(deviceId + ".category").stringValue()))
                    targetList.add(deviceId);
            } catch (GetDataException ex) {
            }

            // A failed lookup here ends the scan of this target's connected devices; the devices
            // found so far stay in the list.
            try {
                Element devices = _conduit.getData(deviceId + ".connectedDevices");
                ElementIterator ei = devices.iterator();

                while (ei.hasNext()) {
                    Element el = ei.next();
                    String id = el.getChild("name").stringValue();

                    if (!targetList.hasChild(id)
                            && selectedItem.getType().equals(_conduit.getData(id + ".category").stringValue()))
                        targetList.add(id);
                }
            } catch (OutputConduitException ex) {
            }
        }

        // The button stays disabled until a taskStatus "complete" event or a failed run rule
        // enables it again.
        _checkButton.setEnabled(false);

        MapElem runData = (MapElem) getRunData();
        MapElem deviceSelection = new MapElem();

        deviceSelection.addChild("typeName", new StringElem("deviceIdList"));
        deviceSelection.addChild("typeData", targetList);
        // The chosen devices travel as a deviceIdList selection under the printerSelection key.
        runData.addChild("printerSelection", deviceSelection);

        // Announces the start with code 7, using the selected policy's name.
        eventOccurred(
                this,
                VisualProxy._labels.getString("StartedCheckingPolicy") + ": "
                        + _policyList.getModel().getSelectedItem().toString(), 7);

        // The request nests as ["DevicePolicy", "Control", ["Run", ["CheckConformance",
        // runData]]].
        final ListElem checkConformanceRuleData = (new ListElem().add("CheckConformance")).add(runData);

        final ListElem runParams = (new ListElem().add("Run")).add(checkConformanceRuleData);

        // The run call is posted through the conduit, and its outcome comes back as progress and
        // taskStatus events.
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    _conduit.callRule("CallService",
                            (new ListElem()).add("DevicePolicy").add("Control").add(runParams));
                } catch (RuleException e) {
                    // There was an error running the task, so be sure the button is enabled.
                    _checkButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Populates the popup menu shown when the user right clicks on the results area.
     *
     * @param context
     *            the key the provider was registered with.
     * @param popupMenu
     *            the JPopupMenu instance to be populated with menu items.
     */
    public void getPopupMenu(String context, JPopupMenu popupMenu) {
        // The only context supported is "conformanceMessagePanel", the ResultsArea object.

        JMenuItem detailedMenuItem = new JMenuItem(VisualProxy._labels.getString("Details"));

        // The anonymous listener itself is passed as the caller, and it reaches both comparison
        // trees through the dialog.
        detailedMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                _resultsArea.displayDetails(this);
            }
        });
        popupMenu.add(detailedMenuItem);

        JMenuItem clearMenuItem = new JMenuItem(VisualProxy._labels.getString("Clear"));

        clearMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Clearing empties the rows and all four parallel vectors together.
                _resultsArea.clearAll();
            }
        });
        popupMenu.add(clearMenuItem);
    }

    /**
     * Constructs the panel and its GUI components.
     *
     * @param conduit
     *            the API to access the object model.
     * @param data
     *            the panel parameters, such as Target, InitialData, HideCheckAndStatus and DisableManagePoliciesLink.
     */
    public CheckPolicyConformance(OutputConduit conduit, Hashtable data) {
        // Superclass construction comes first; field initializers and the instance initializer at
        // the end of the class then run before the rest of this body, so _noPolicyLabel and the
        // tables exist here.
        super(conduit);

        // InitialData is only stored here and is applied when initialize selects policies from it.
        if (data.containsKey("InitialData")) {
            _initialData = (Element) data.get("InitialData");
        }
        setLayout(new BorderLayout());

        JPanel panel = new JPanel();

        panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());

        Border loweredBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));

        panel.setBorder(loweredBorder);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets = new Insets(0, 0, 5, 5);

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;

        // With HideCheckAndStatus true no check button is created and _checkButton stays null, so
        // every use of it is guarded by _hideCheckAndStatus.
        if (data.containsKey("HideCheckAndStatus") && ((Boolean) data.get("HideCheckAndStatus")).booleanValue() == true) {
            _hideCheckAndStatus = true;
            constraints.weighty = 1.0;
        } else {
            constraints.weighty = 0.0;
        }

        if (data.containsKey("DisableManagePoliciesLink")
                && ((Boolean) data.get("DisableManagePoliciesLink")).booleanValue() == true)
            _cantLinkToAnotherTask = true;

        JPanel selector = new JPanel(new BorderLayout());

        selector.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        selector.setBackground(Color.white);

        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

        labelPanel.setBackground(Color.white);

        // The combo box starts disabled and is enabled once policies load or device categories
        // arrive.
        _policyList = new MVPComboBox(new SortedComboBoxModel());
        _policyList.setEnabled(false);
        labelPanel.add(new MVPLabel("DevicePolicies", _policyList));
        selector.add(labelPanel, BorderLayout.NORTH);
        _policyList.addActionListener(this);

        _panelPolicyCount = new JPanel();
        _panelPolicyCount.setLayout(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
        _panelPolicyCount.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        _panelPolicyCount.setBackground(Color.white);
        _noPolicyLabel.setTextLiteral("");
        _panelPolicyCount.add(_noPolicyLabel);

        // Grid rows: the count panel at row 1, the selector at row 2, the button (if shown) at row
        // 3, and the results two rows further down.
        constraints.gridwidth = 10;
        constraints.gridx = 2;
        constraints.gridy++;
        constraints.weighty = 0.0;
        panel.add(_panelPolicyCount, constraints);

        selector.add(_policyList, BorderLayout.CENTER);
        constraints.gridy++;
        panel.add(selector, constraints);

        if (!_hideCheckAndStatus) {
            JPanel buttonPanel = new JPanel();

            buttonPanel.setBackground(Color.white);
            buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            _checkButton = new MVPButton("CheckConformance");
            _checkButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    onCheck();
                }
            });
            _checkButton.setEnabled(false);
            _checkButton.getAccessibleContext().setAccessibleName(VisualProxy._labels.getString("Check"));
            buttonPanel.add(_checkButton);
            constraints.gridx = 2;
            constraints.gridy++;
            constraints.weighty = 1.0;
            panel.add(buttonPanel, constraints);
        }

        // Enable the users to right click and obtain a pop up menu.
        PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);
        // The same key registered with PopupMenuManager is handed to the results list, which ties
        // right clicks to getPopupMenu.
        _resultsArea = new ResultsArea(POPUP_MENU_PROVIDER_KEY, POPUP_MENU_PROVIDER_KEY);
        _resultsArea.setToolTipText(VisualProxy._labels.getString("RightClickForMoreOptions"));

        constraints.gridx = 0;
        constraints.gridy += 2;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridwidth = 3;
        constraints.gridheight = 1;

        JScrollPane scrollPane = new JScrollPane(_resultsArea);

        scrollPane.setPreferredSize(new Dimension(700, 300));
        panel.add(scrollPane, constraints);
        add(panel, BorderLayout.NORTH);

        if (data.containsKey("Target"))
            _target = (String) data.get("Target");
        else
            _target = "";

        // Sends one batch with two keys per target id and counts each; "d1;d2" sends four keys and
        // sets _outstandingCalls to 4. An empty target sends nothing.
        Vector categoryCalls = new Vector(50);
        StringTokenizer selectedTargets = new StringTokenizer(_target, ";");

        while (selectedTargets.hasMoreTokens()) {
            String deviceId = selectedTargets.nextToken();
            categoryCalls.addElement(deviceId + ".category");
            categoryCalls.addElement(deviceId + ".connectedDevices");
            _outstandingCalls += 2;
        }

        if (categoryCalls.size() > 0)
            _conduit.getData(categoryCalls, this);
        // The launcher is a static field, so every instance shares whichever launcher was fetched
        // last.
        _taskLauncher = TaskLaunchManager.getTaskLauncher();
    }

    static final String DEVICE_POLICY_SERVICE = "devicePolicyService";
    static TaskLauncher _taskLauncher;

    /**
     * A list whose model holds ready-made components. Four parallel vectors hold, for row i, its
     * policy id, device name, mismatch map and not-found map; every change must touch the model
     * and all four vectors alike.
     */
    class ResultsArea extends MVPList {
        public class IDVector extends Vector {
            /**
             * Vector.removeRange is protected, so this subclass exposes it;
             * removeFirstNElements(n) drops indices 0 to n-1.
             */
            public void removeFirstNElements(int n) {
                removeRange(0, n);
            }
        }

        public void addMessage(final String policyId, final String deviceName, final MapElem mismatchedValues,
                final MapElem settingsNotFound, final Component message) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DefaultListModel model = (DefaultListModel) getModel();

                    // Trimming: DefaultListModel.removeRange(0, 19) is inclusive and removes 20
                    // rows, matching the vectors' exclusive removeRange(0, 20). At 2001 rows, 20
                    // go and the new row makes 1982.
                    if (model.getSize() > MAX_LINES) {
                        model.removeRange(0, REMOVE_RANGE - 1);
                        _policyIds.removeFirstNElements(REMOVE_RANGE);
                        _deviceNames.removeFirstNElements(REMOVE_RANGE);
                        _mismatchedValuesVector.removeFirstNElements(REMOVE_RANGE);
                        _settingsNotFoundVector.removeFirstNElements(REMOVE_RANGE);
                    }

                    model.addElement(message);
                    _policyIds.add(policyId);
                    _deviceNames.add(deviceName);
                    _mismatchedValuesVector.add(mismatchedValues);
                    _settingsNotFoundVector.add(settingsNotFound);
                    // Scrolls to the row just added.
                    ensureIndexIsVisible(model.getSize() - 1);
                    revalidate();
                    repaint();
                }
            });
        }

        protected void clearAll() {
            ((DefaultListModel) getModel()).clear();
            _policyIds.removeAllElements();
            _deviceNames.removeAllElements();
            _mismatchedValuesVector.removeAllElements();
            _settingsNotFoundVector.removeAllElements();
            ensureIndexIsVisible(((DefaultListModel) getModel()).getSize() - 1);
            revalidate();
            repaint();
        }

        /**
         * Opens the comparison for the selected row. A row must be selected, since index -1 cannot
         * be read from the vectors. show on the modal dialog blocks until it is closed.
         */
        public void displayDetails(ActionListener caller) {
            int selectedIndex = getSelectedIndex();
            String policyId = (String) _policyIds.get(selectedIndex);
            String deviceName = (String) _deviceNames.get(selectedIndex);
            MapElem mismatchedValues = (MapElem) _mismatchedValuesVector.get(selectedIndex);
            MapElem settingsNotFound = (MapElem) _settingsNotFoundVector.get(selectedIndex);

            PolicyCompareDialog compareDlg = new PolicyCompareDialog(
                    (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this), policyId, deviceName,
                    mismatchedValues, settingsNotFound, caller);

            compareDlg.show();
        }

        public ResultsArea(String key, String context) {
            super(new DefaultListModel(), key, context);
            _policyIds = new IDVector();
            _deviceNames = new IDVector();
            _mismatchedValuesVector = new IDVector();
            _settingsNotFoundVector = new IDVector();
            // The renderer returns the stored component itself, or a blank JLabel for other
            // values, and applies the list's colors and font. Red error rows keep their color
            // while unselected.
            setCellRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    Component component = new JLabel();

                    if (value != null && value instanceof Component)
                        component = (Component) value;

                    Color fg = null;
                    Color bg = null;

                    if (isSelected) {
                        fg = list.getSelectionForeground();
                        bg = list.getSelectionBackground();
                    } else {
                        fg = list.getForeground();
                        bg = list.getBackground();
                    }

                    if (component.getForeground() != Color.red || isSelected)
                        component.setForeground(fg);
                    component.setBackground(bg);
                    component.setEnabled(list.isEnabled());
                    component.setFont(list.getFont());
                    if (component instanceof JLabel)
                        ((JLabel) component).setOpaque(true);
                    else if (component instanceof JPanel)
                        ((JPanel) component).setOpaque(true);
                    return component;
                }
            });
        }

        /**
         * Parallel per-row data, created in the constructor and kept the same length as the list
         * model.
         */
        IDVector _policyIds;
        IDVector _deviceNames;
        IDVector _mismatchedValuesVector;
        IDVector _settingsNotFoundVector;
    }

    /**
     * A policy tree whose preferred viewport width is fixed at 350 pixels, keeping the superclass
     * height.
     */
    class ComparePolicyTree extends PolicyTree {
        public Dimension getPreferredScrollableViewportSize() {
            Dimension size = super.getPreferredScrollableViewportSize();

            size.width = 350;
            return size;
        }

        public ComparePolicyTree(OutputConduit conduit, ControlFactory factory, ActionListener caller) {
            super(conduit, factory, caller);
        }
    }

    /**
     * A dialog showing the policy's settings and the settings generated from the device in two
     * trees, with bad settings marked and Previous/Next stepping through them.
     */
    class PolicyCompareDialog extends MVPDialog {
        /**
         * Advances with wrap-around: with three bad settings, index 2 moves to 0. Both navigation
         * methods expect at least one bad setting, and both trees scroll to the same entry.
         */
        protected void onNext() {
            _currentBadValue++;
            if (_currentBadValue >= _badSettingsVector.size())
                _currentBadValue = 0;
            String origValue = (String) _badSettingsVector.get(_currentBadValue);

            _deviceTree.showEntry(origValue);
            _policyTree.showEntry(origValue);
        }

        /**
         * Steps back with wrap-around: with three bad settings, index 0 moves to 2.
         */
        protected void onPrevious() {
            _currentBadValue--;
            if (_currentBadValue < 0)
                _currentBadValue = Math.max(0, _badSettingsVector.size() - 1);
            String origValue = (String) _badSettingsVector.get(_currentBadValue);

            _deviceTree.showEntry(origValue);
            _policyTree.showEntry(origValue);
        }

        protected void onDialogClose() {
            dispose();
        }

        protected PolicyCompareDialog(Frame frame, final String policyId, final String deviceName,
                MapElem mismatchedValues, MapElem settingsNotFound, ActionListener caller) {
            super(frame, VisualProxy._labels.getString("Details"));
            _currentBadValue = 0;
            // Capacity is the total count of bad settings, mismatches first and then the settings
            // not found, in the order of their child names.
            _badSettingsVector = new Vector(mismatchedValues.getNumChildren() + settingsNotFound.getNumChildren());

            String key;
            Enumeration names;

            // The loop's update clause adds the key that the body has just read.
            for (names = mismatchedValues.getChildNames(); names.hasMoreElements(); _badSettingsVector
                    .add(key))
                key = (String) names.nextElement();

            for (names = settingsNotFound.getChildNames(); names.hasMoreElements(); _badSettingsVector
                    .add(key))
                key = (String) names.nextElement();

            JPanel contentPane = (JPanel) getContentPane();

            contentPane.setLayout(new BorderLayout());
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.insets = new Insets(10, 10, 10, 10);
            // The tree panel reports zero insets.
            JPanel treePanel = new JPanel() {
                private final Insets _insets = new Insets(0, 0, 0, 0);

                public Insets getInsets() {
                    return _insets;
                }
            };

            treePanel.setLayout(new GridBagLayout());
            treePanel.setBackground(Color.white);

            ControlFactory factory = new ControlFactory();

            // Both trees share one control factory and the caller listener passed from the results
            // popup.
            _policyTree = new ComparePolicyTree(CheckPolicyConformance.this._conduit, factory, caller);
            _deviceTree = new ComparePolicyTree(CheckPolicyConformance.this._conduit, factory, caller);
            _policyTree.setEditable(false);
            _policyTree.setEnabled(true);
            AccessibilityHelper.setAccessibleInfo("PolicyTree", false, _policyTree);
            _deviceTree.setEditable(false);
            _deviceTree.setEnabled(true);
            AccessibilityHelper.setAccessibleInfo("DeviceTree", false, _deviceTree);

            MVPLabel label = new MVPLabel("ValuesPolicy");

            constraints.weighty = 0.0D;
            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            treePanel.add(label, constraints);

            constraints.gridy++;
            // Here _policyIds is the outer id-to-name table, so the heading shows the policy's
            // name for its id.
            treePanel.add(new JLabel((String) _policyIds.get(policyId)), constraints);

            constraints.gridy++;
            constraints.gridheight = 4;
            constraints.weighty = 1.0D;
            JScrollPane scrollPane = new InnerScrollPane(_policyTree, 20, 30, true);

            treePanel.add(scrollPane, constraints);

            label = new MVPLabel("ValuesDevice");
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.weighty = 0.0D;
            constraints.weightx = 1.0D;
            constraints.gridheight = 1;
            treePanel.add(label, constraints);

            constraints.gridy++;
            treePanel.add(new JLabel(deviceName), constraints);

            constraints.gridy++;
            constraints.gridheight = 4;
            constraints.weighty = 1.0D;
            scrollPane = new InnerScrollPane(_deviceTree, 20, 30, true);

            treePanel.add(scrollPane, constraints);

            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(10, 10, 10, 10);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1.0D;
            constraints.weighty = 1.0D;
            constraints.gridwidth = 4;
            constraints.gridheight = 5;
            scrollPane = new InnerScrollPane(treePanel);

            contentPane.add(scrollPane, BorderLayout.CENTER);
            _policyTree.setExpandsSelectedPaths(true);
            // Expansion is mirrored between the trees, which are built from the same setting info
            // so their paths match; the echo stops because JTree fires no event for a path that is
            // already expanded.
            _policyTree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent event) {
                    TreePath path = event.getPath();

                    _deviceTree.expandPath(path);
                }

                public void treeCollapsed(TreeExpansionEvent event) {
                    TreePath path = event.getPath();

                    _deviceTree.collapsePath(path);
                }
            });
            _deviceTree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent event) {
                    TreePath path = event.getPath();

                    _policyTree.expandPath(path);
                }

                public void treeCollapsed(TreeExpansionEvent event) {
                    TreePath path = event.getPath();

                    _policyTree.collapsePath(path);
                }
            });
            // A click or a typed key in one tree stops any edit in the other.
            _policyTree.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    _deviceTree.stopEditing();
                }
            });
            _deviceTree.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    _policyTree.stopEditing();
                }
            });
            _policyTree.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent event) {
                }

                public void keyTyped(KeyEvent event) {
                    _deviceTree.stopEditing();
                }

                public void keyReleased(KeyEvent event) {
                }
            });
            _deviceTree.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent event) {
                }

                public void keyTyped(KeyEvent event) {
                    _policyTree.stopEditing();
                }

                public void keyReleased(KeyEvent event) {
                }
            });
            // FlowLayout constant 2 is FlowLayout.RIGHT, so the buttons sit at the right edge.
            JPanel buttonPanel = new JPanel(new FlowLayout(2));

            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            MVPButton button = new MVPButton("Previous");

            // Each button is held to its minimum size.
            button.setPreferredSize(button.getMinimumSize());
            button.setEnabled(true);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onPrevious();
                }
            });
            buttonPanel.add(button);

            button = new MVPButton("Next");
            button.setPreferredSize(button.getMinimumSize());
            button.setEnabled(true);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onNext();
                }
            });
            buttonPanel.add(button);

            // Close acts as both the default and the cancel button.
            button = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
            button.setPreferredSize(button.getMinimumSize());
            button.setEnabled(true);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onDialogClose();
                }
            });
            buttonPanel.add(button);

            constraints.gridx = 0;
            constraints.gridy = 5;
            constraints.weightx = 1.0D;
            constraints.weighty = 1.0D;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.SOUTHWEST;
            contentPane.add(buttonPanel, BorderLayout.SOUTH);

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // The dialog takes 70% of the screen in each direction and is centered; on 1920x1080
            // that is 1344x756 placed at (288, 162).
            setSize(new Dimension((int) ((double) screenSize.width * 0.7D), (int) ((double) screenSize.height * 0.7D)));
            setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
            // Close operation 2 is DISPOSE_ON_CLOSE, so the window is released when closed.
            setDefaultCloseOperation(2);
            setResizable(true);
            setModal(true);
            // Data loading is posted through the conduit; cursor 3 (WAIT_CURSOR) shows until the
            // trees are filled or the load fails.
            CheckPolicyConformance.this._conduit.post(new Runnable() {
                public void run() {
                    setCursor(Cursor.getPredefinedCursor(3));
                    try {
                        MapElem nameParam = new MapElem();

                        nameParam.addChild("name", new StringElem(policyId));
                        // Fetches the policy by passing its id under the "name" key, and the reply
                        // supplies the policy type and the settings.
                        Element policyInfo = CheckPolicyConformance.this._conduit.callRule(
                                "CallService",
                                (new ListElem()).add("DevicePolicy").add("Configure")
                                        .add((new ListElem()).add("Get").add(nameParam)));

                        _policyType = policyInfo.getChild("policyType").stringValue();

                        // Setting info for the type gives both trees the same structure before any
                        // values are loaded.
                        MapElem settingInfo = (MapElem) CheckPolicyConformance.this._conduit.callRule(
                                "CallService",
                                (new ListElem()).add("DevicePolicy").add("Configure")
                                        .add((new ListElem()).add("GetSettingInfoByType").add(new ListElem().add(
                                                _policyType))));

                        _policyTree.loadDataForType(_policyType, settingInfo);
                        _deviceTree.loadDataForType(_policyType, settingInfo);

                        MapElem generateParams = new MapElem();
                        MapElem deviceSelection = new MapElem();

                        deviceSelection.addChild("typeName", new StringElem("deviceIdList"));
                        // The device id is found from the device name in the map for the policy
                        // type, filled earlier by dataUpdate.
                        if (_policyType.equals("Printer"))
                            deviceSelection.addChild("typeData", (new ListElem()).add(__printerIDs.get(deviceName)));
                        else
                            deviceSelection.addChild("typeData", (new ListElem()).add(_printServerIDs.get(deviceName)));
                        // GeneratePolicy runs for that one device with a null name and a
                        // placeholder description; the settings in its result fill the device
                        // tree.
                        generateParams.addChild("printerSelection", deviceSelection);
                        generateParams.addChild("policyName", NullElem.getInstance());
                        generateParams.addChild("policyDescription", new StringElem("<TEMP>"));
                        generateParams.addChild("policyType", new StringElem(_policyType));

                        final Element policyData = policyInfo;
                        final Element settingData = CheckPolicyConformance.this._conduit.callRule(
                                "CallService",
                                (new ListElem())
                                        .add("DevicePolicy")
                                        .add("Control")
                                        .add((new ListElem()).add("Run").add(
                                                (new ListElem()).add("GeneratePolicy").add(generateParams))));

                        // Values and error marks are applied on the event thread, and the cursor
                        // returns to 0 (DEFAULT_CURSOR).
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _policyTree.updateSettings(policyData.getChild("settings"));
                                _deviceTree.updateSettings(settingData.getChild("settings"));
                                _policyTree.markErrorNodes(_badSettingsVector, _policyType);
                                _deviceTree.markErrorNodes(_badSettingsVector, _policyType);
                                setCursor(Cursor.getPredefinedCursor(0));
                            }
                        });
                    } catch (RuleException e) {
                        // On a rule failure the exception is printed, the policy tree is disabled
                        // and the normal cursor restored.
                        System.out.println((new StringBuffer("Rule Exception: ")).append(e.toString())
                                .toString());
                        _policyTree.setEnabled(false);
                        setCursor(Cursor.getPredefinedCursor(0));
                    }
                }
            });
        }

        /**
         * Set by the loading task from the fetched policy and used there to choose the device map
         * and mark error nodes.
         */
        String _policyType;
        ComparePolicyTree _policyTree;
        ComparePolicyTree _deviceTree;
        JPanel _comparePanel;
        Vector _badSettingsVector;
        int _currentBadValue;
    }

    /**
     * Key under which the panel registers as popup provider, also passed to the results list.
     */
    static final String POPUP_MENU_PROVIDER_KEY = "conformanceMessagePanel";
    String _persistentData;
    String _target;

    /**
     * Device display name to device id, for printers and for print servers, filled in dataUpdate
     * and read by the compare dialog.
     */
    Hashtable __printerIDs = new Hashtable(100);
    Hashtable _printServerIDs = new Hashtable(100);

    /**
     * Number of requested data keys whose replies have not yet arrived; see dataUpdate.
     */
    int _outstandingCalls;

    /**
     * _policies maps policy name to PolicyLabel and _policyIds maps policy id to name; initialize
     * and change events update both together.
     */
    Hashtable _policies;
    Hashtable _policyIds;
    Vector _checkIds;
    JPanel _panelPolicyCount;
    MVPLabel _noPolicyLabel;
    MVPComboBox _policyList;
    /**
     * Device ids by category, from category replies; their contents decide whether the combo box
     * is enabled after all replies arrive.
     */
    Vector _printservers;
    Vector _printers;
    MVPButton _checkButton;
    Element _initialData;

    boolean _cantLinkToAnotherTask;

    /**
     * Once the results list holds more than MAX_LINES rows, the oldest REMOVE_RANGE rows are
     * dropped before each new one.
     */
    static final int MAX_LINES = 2000;
    static final int REMOVE_RANGE = 20;
    boolean _hideCheckAndStatus = false;
    ResultsArea _resultsArea;

    {
        // Runs after super(conduit) and before the constructor body, so these objects already
        // exist when the constructor uses them.
        _policies = new Hashtable(5, 5F);
        _policyIds = new Hashtable(5, 0.75F);
        _checkIds = new Vector(10);
        _noPolicyLabel = new MVPLabel();
        _printservers = new Vector(50);
        _printers = new Vector(50);
        _cantLinkToAnotherTask = false;
    }
}
