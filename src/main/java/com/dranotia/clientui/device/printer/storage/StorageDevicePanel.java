/*
 * Shows one printer storage device, either a "Disk" or a "Flash" device, as a panel with size,
 * free-space and file-count labels, a toolbar of file and device actions, a file table, and for
 * disks a section for buffer size, port buffering and job accounting. The constructor builds the
 * widgets, initialize() queries device capabilities through the conduit and marks the widgets a
 * device supports with a "Supported" client property, and edits mark theirs with "Changed". Each
 * action shows its dialog on the calling thread, then posts a Runnable to _conduit that calls the
 * remote methods and reports progress and errors through eventOccurred. setEnabled is the one
 * place that recomputes every widget from those flags, the lock button's selection and the current
 * file selection, so each background job disables the panel first and calls setEnabled(true) when
 * it ends.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MountException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.PressedButtonModel;
import com.dranotia.util.StringUtils;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NumberElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is its own listener: actionPerformed serves the job-accounting check box, stateChanged
 * serves the buffer slider, and itemStateChanged marks the port-buffering panel as edited. All
 * three enable Apply and raise event type 2.
 */
public class StorageDevicePanel extends MVPanel implements ActionListener, ChangeListener, ItemListener {

    /**
     * Choices shown in each port's combo box. The selected item, which is this localized text, is
     * what synchronize sends to setPortBuffering.
     */
    private static final Object[] BUFFER_PORTS_COMBO_TEXT = {
            VisualProxy._labels.getString("Yes"),
            VisualProxy._labels.getString("No"),
            VisualProxy._labels.getString("Auto") };

    /**
     * The icons are shared by every panel and loaded once. If a load throws IOException, the rest
     * of the try block is skipped, so that icon and all the ones after it stay null and their
     * buttons are built without images.
     */
    private static ImageIcon MOVE_ICON;
    private static ImageIcon COPY_ICON;
    private static ImageIcon RENAME_ICON;
    private static ImageIcon DELETE_ICON;
    private static ImageIcon REFRESH_ICON;
    private static ImageIcon LOCK_ICON;
    private static ImageIcon UNLOCK_ICON;
    private static ImageIcon FORMAT_ICON;
    private static ImageIcon OPTIMIZE_ICON;

    static {
        try {
            MOVE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Move.gif"));
            COPY_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Copy.gif"));
            RENAME_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Rename.gif"));
            DELETE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Delete.gif"));
            REFRESH_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Refresh.gif"));
            LOCK_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Lock.gif"));
            UNLOCK_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Unlock.gif"));
            FORMAT_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Format.gif"));
            OPTIMIZE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/storage/Optimize.gif"));
        }
        catch (IOException e) {
            System.err.println("Error loading storage device icons: " + e.getMessage());
        }
    }

    /**
     * _target is the conduit path prefix of the printer. _device is the device key appended to
     * storage paths and tested with startsWith("Disk")/("Flash"). _deviceName is the localized
     * title used in the border and in messages.
     */
    String _target;
    String _device;
    String _deviceName;
    /**
     * Keys of every storage device on the printer. More than one entry marks copy and move as
     * supported, and selectTargetDevice picks the destination from this list.
     */
    private List _allDevices;

    /**
     * The labels show "--" until refresh(boolean) fills them in. They fall back to "--" when the
     * capacity or file-count calls fail.
     */
    JLabel _totalLabel = new JLabel(VisualProxy._labels.getString("Size") + ": --");
    JLabel _freeLabel = new JLabel(VisualProxy._labels.getString("Free") + ": --", SwingConstants.CENTER);
    JLabel _filesLabel = new JLabel(VisualProxy._labels.getString("Files") + ": --", SwingConstants.RIGHT);
    /**
     * The file table is null until the first listing loads. It is replaced on every refresh, and
     * it reports the selection to eventOccurred as event type 0 with a semicolon-separated name
     * string.
     */
    VisualProxy _storageDeviceTable;

    /**
     * _optimizeButton exists only for Flash devices. The lock and unlock buttons share a
     * ButtonGroup, so selecting one deselects the other, and the rest of the panel reads
     * _lockButton.isSelected() as "device locked".
     */
    private MVPButton _refreshButton = new MVPButton(REFRESH_ICON, "StorageDeviceRefresh");
    private MVPButton _moveButton = new MVPButton(MOVE_ICON, "StorageDeviceMove");
    private MVPButton _copyButton = new MVPButton(COPY_ICON, "StorageDeviceCopy");
    private MVPButton _renameButton = new MVPButton(RENAME_ICON, "StorageDeviceRename");
    private MVPButton _deleteButton = new MVPButton(DELETE_ICON, "StorageDeviceDelete");
    private MVPButton _formatButton = new MVPButton(FORMAT_ICON, "StorageDeviceFormat");
    private MVPButton _optimizeButton;
    MVPButton _lockButton = new MVPButton(LOCK_ICON, "StorageDeviceLock");
    MVPButton _unlockButton = new MVPButton(UNLOCK_ICON, "StorageDeviceUnlock");

    /**
     * These disk-only widgets are created only when _device starts with "Disk" and stay null for
     * Flash devices. setEnabled and synchronize therefore test the device kind before touching
     * them.
     */
    JSlider _bufferSizeSlider;
    JPanel _bufferPortsPanel;
    /**
     * _comboHolder maps a port name to its combo box, and _ports maps the same name to its
     * localized label. Both are filled together in initialize, and synchronize walks _ports' keys
     * to look up the combo for each, so the two maps must keep the same keys.
     */
    Map _comboHolder = new HashMap(5);
    private Map _ports = new HashMap(5);

    private MVPButton _bufferApplyButton;
    MVPCheckBox _enableJobAccounting;

    /**
     * Semicolon-separated file names selected in the table, or empty when nothing is selected. The
     * operations split it with StringTokenizer, so a name containing ';' would become two names.
     */
    String _selectedFiles = "";

    /**
     * Handles clicks on the job-accounting check box, the only component this is added to as an
     * ActionListener. It flags the box as changed for synchronize, and it disables Format while
     * accounting is ticked.
     */
    public void actionPerformed(ActionEvent e) {
        _bufferApplyButton.setEnabled(true);
        _enableJobAccounting.putClientProperty("Changed", Boolean.TRUE);
        eventOccurred(this, "", 2);
        _formatButton.setEnabled(!_enableJobAccounting.isSelected());
    }

    /**
     * For event type 0 from the current table, source is the selection string. It enables the file
     * buttons only when the device is unlocked and something other than the localized "None" is
     * selected, and move and copy also need copy support. For example, "a.prn;b.prn" on an
     * unlocked device with two storage devices enables all four buttons, while "None" disables
     * them. All other events go to the superclass.
     */
    public boolean eventOccurred(Object producer, Object source, int eventType) {
        if (eventType == 0 && producer == _storageDeviceTable) {
            _selectedFiles = (String) source;
            boolean enable = !_lockButton.isSelected() && _selectedFiles.length() > 0;
            if (_selectedFiles.equals(VisualProxy._labels.getString("None")))
                enable = false;
            _moveButton.setEnabled(enable && _copyButton.getClientProperty("Supported") != null);
            _copyButton.setEnabled(enable && _copyButton.getClientProperty("Supported") != null);
            _renameButton.setEnabled(enable);
            _deleteButton.setEnabled(enable);
            return true;
        }
        return super.eventOccurred(producer, source, eventType);
    }

    /**
     * Must run after the constructor, since it fills the disk-only widgets built there. Each
     * capability read sits in its own try block, so one missing capability does not stop the
     * others. Finally it queues a DeviceRefresher for this panel on the conduit.
     */
    public void initialize() {
        if (_device.startsWith("Disk")) {
            try {
                // Lock support is assumed unless the device reports disableLock as true. A missing
                // capability (GetDataException) also marks locking as supported.
                if (!_conduit.getData(_target + ".capabilities.storageManagement.Disk.disableLock").booleanValue())
                    _lockButton.putClientProperty("Supported", Boolean.TRUE);
            }
            catch (GetDataException e) {
                _lockButton.putClientProperty("Supported", Boolean.TRUE);
            }
            try {
                // Any GetDataException in this block, whether on the ports or on the version,
                // skips the rest silently. For example, a failed port read leaves both the ports
                // panel rows and the slider support unset.
                if (_conduit.getData(_target + ".capabilities.storageManagement.Disk.basicJobBuffering").booleanValue()) {
                    _bufferPortsPanel.putClientProperty("Supported", Boolean.TRUE);
                    // portIDs keeps the conduit's port order for laying out the rows, while the
                    // _ports HashMap keeps no order.
                    Vector portIDs = new Vector(3, 3);
                    ElementIterator iter = _conduit.getData(_target + ".configuration.physicalPorts.id").iterator();
                    String name;
                    while (iter.hasNext()) {
                        name = iter.next().getChild("name").stringValue();
                        // Ports whose name contains "Internal" get no combo box and are never sent
                        // to setPortBuffering.
                        if (name.indexOf("Internal") == -1) {
                            portIDs.add(name);
                            _ports.put(name, VisualProxy._labels.getString(name));
                        }
                    }
                    if (portIDs.size() > 0) {
                        JComboBox combo;
                        // Each port becomes one grid row with its combo in column 0 and its label
                        // in column 1. gridy moves down one row per port.
                        GridBagConstraints gbc = new GridBagConstraints();
                        gbc.anchor = GridBagConstraints.NORTHWEST;
                        gbc.weightx = 0;
                        gbc.weighty = 0;
                        gbc.gridx = 0;
                        gbc.gridy = 0;
                        gbc.insets = new Insets(0, 0, 5, 10);
                        for (int i = 0; i < portIDs.size(); i++) {
                            combo = new JComboBox(BUFFER_PORTS_COMBO_TEXT);
                            combo.setFont(_bufferPortsPanel.getFont());
                            name = (String) portIDs.get(i);
                            _comboHolder.put(name, combo);
                            _bufferPortsPanel.add(combo, gbc);
                            gbc.gridx++;
                            _bufferPortsPanel.add(new MVPLabel(name, combo), gbc);
                            gbc.gridx = 0;
                            gbc.gridy++;
                        }
                    }
                    // The buffer-size slider is marked supported only when jobBufferingVersion is
                    // exactly 1, and only if basicJobBuffering is also true.
                    if (_conduit.getData(_target + ".capabilities.storageManagement.Disk.jobBufferingVersion").intValue() == 1)
                        _bufferSizeSlider.putClientProperty("Supported", Boolean.TRUE);
                }
            }
            catch (GetDataException e) {}

            try {
                if (_conduit.getData(_target + ".capabilities.storageManagement.Disk.jobAccounting").booleanValue())
                    _enableJobAccounting.putClientProperty("Supported", Boolean.TRUE);
            }
            catch (GetDataException e) {}
        }
        else {
            try {
                if (!_conduit.getData(_target + ".capabilities.storageManagement.Flash.disableLock").booleanValue())
                    _lockButton.putClientProperty("Supported", Boolean.TRUE);
            }
            catch (GetDataException e) {
                _lockButton.putClientProperty("Supported", Boolean.TRUE);
            }
            try {
                if (_conduit.getData(_target + ".capabilities.storageManagement.Flash.optimize").booleanValue()) {
                    _optimizeButton.putClientProperty("Supported", Boolean.TRUE);
                    // The enable is queued on the event thread rather than set directly, so the
                    // Swing change happens there.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _optimizeButton.setEnabled(true);
                        }
                    });
                }
            }
            catch (GetDataException e) {}
        }
        // Copy and move need another device to target. With a single device, selectTargetDevice
        // would return null.
        if (_allDevices.size() > 1)
            _copyButton.putClientProperty("Supported", Boolean.TRUE);
        // The DeviceRefresher is posted to the conduit from the event thread, after the capability
        // flags above are set.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _conduit.post(new DeviceRefresher(StorageDevicePanel.this));
            }
        });
    }

    /**
     * Disables the panel, then has the conduit run refresh(false), so no "Refreshing"/"Finished"
     * heading messages are shown. It raises event type 3 right away, without waiting for the
     * queued reload.
     */
    public void refresh()
    {
        setEnabled(false);
        _conduit.post(new Runnable() {
            public void run() {
                refresh(false);
            }
        });
        eventOccurred(this, "", 3);
    }

    /**
     * Recomputes every control from four inputs: the enable argument, the "Supported"/"Changed"
     * client properties, the lock button's selection and _selectedFiles. For example, an enabled,
     * unlocked disk with no selection enables Refresh and Format but not Move, Copy, Rename or
     * Delete. Lock and Unlock ignore the lock state, so a locked device can still be unlocked.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        _totalLabel.setEnabled(enable);
        _freeLabel.setEnabled(enable);
        _filesLabel.setEnabled(enable);
        // Before the first listing loads, there is no table to enable.
        if (_storageDeviceTable != null)
            ((JComponent) _storageDeviceTable).setEnabled(enable);
        _refreshButton.setEnabled(enable && !_lockButton.isSelected());
        _moveButton.setEnabled(enable && !_lockButton.isSelected() && _copyButton.getClientProperty("Supported") != null && _selectedFiles.length() > 0);
        _copyButton.setEnabled(enable && !_lockButton.isSelected() && _copyButton.getClientProperty("Supported") != null && _selectedFiles.length() > 0);
        _renameButton.setEnabled(enable && !_lockButton.isSelected() && _selectedFiles.length() > 0);
        _deleteButton.setEnabled(enable && !_lockButton.isSelected() && _selectedFiles.length() > 0);
        // _enableJobAccounting is null for Flash devices, and the null test lets that case through
        // so Format depends only on the lock. With accounting ticked, Format stays disabled.
        _formatButton.setEnabled(enable && !_lockButton.isSelected() && ((_enableJobAccounting == null) || !_enableJobAccounting.isSelected()));
        _lockButton.setEnabled(enable && _lockButton.getClientProperty("Supported") != null);
        _unlockButton.setEnabled(enable && _lockButton.getClientProperty("Supported") != null);
        // The Flash branch touches only the optimize button, because the disk-only fields below
        // are null for Flash devices.
        if (_device.startsWith("Flash"))
            _optimizeButton.setEnabled(enable && !_lockButton.isSelected());
        else {
            boolean maybeEnable = enable && _bufferSizeSlider.getClientProperty("Supported") != null && !_lockButton.isSelected();
            _bufferSizeSlider.setEnabled(maybeEnable);
            // The slider's tick labels are separate components, so they are enabled and disabled
            // with it to grey out together.
            Enumeration iter = _bufferSizeSlider.getLabelTable().elements();
            while (iter.hasMoreElements())
                ((Component) iter.nextElement()).setEnabled(maybeEnable);
            _bufferPortsPanel.setEnabled(enable && _bufferPortsPanel.getClientProperty("Supported") != null && !_lockButton.isSelected());
            _enableJobAccounting.setEnabled(enable && _enableJobAccounting.getClientProperty("Supported") != null && !_lockButton.isSelected());
            // Apply is enabled only while at least one disk setting carries a "Changed" flag.
            // synchronize clears each flag once its setting is written.
            _bufferApplyButton.setEnabled(enable && (_bufferSizeSlider.getClientProperty("Changed") != null || _bufferPortsPanel.getClientProperty("Changed") != null || _enableJobAccounting.getClientProperty("Changed") != null));
        }
    }

    /**
     * The current file table is shut down along with the panel. Tables that were replaced earlier
     * were already shut down in refresh(boolean).
     */
    public void shutDown() {
        super.shutDown();
        if (_storageDeviceTable != null)
            _storageDeviceTable.shutDown();
    }

    /**
     * Any slider change, including each step of a drag, flags the buffer size as changed and
     * enables Apply.
     */
    public void stateChanged(ChangeEvent e) {
        _bufferApplyButton.setEnabled(true);
        _bufferSizeSlider.putClientProperty("Changed", Boolean.TRUE);
        eventOccurred(this, "", 2);
    }

    /**
     * Flash devices report success at once. For disks, a conduit job asks for confirmation, then
     * applies three steps in order: buffer size, port buffering, job accounting. Each step sits in
     * a nested try, so a failing step reports its own error and calls synchronizationFailed, and
     * the later steps and the reset are skipped. Any successful write sets resetNeeded, and the
     * printer is then reset once. Answering No reports success without writing, and the Changed
     * flags stay set.
     */
    public void synchronize(final SynchronizationListener l) {
        if (_device.startsWith("Disk")) {
            _conduit.post(new Runnable() {
                public void run() {
                    boolean changed = _bufferSizeSlider.getClientProperty("Changed") != null;
                    // The wording of the confirmation depends only on whether the slider changed.
                    // With only ports or accounting edited, the device-reset question is shown.
                    boolean verify = JOptionPane.showConfirmDialog(StorageDevicePanel.this, VisualProxy._labels.getString(changed ? "VerifyBuffer" : "VerifyDeviceReset"), VisualProxy._labels.getString(changed ? "ConfirmBuffer" : "ConfirmDeviceReset"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
                    if (verify) {
                        boolean resetNeeded = false;
                        try {
                            if (changed) {
                                eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("SettingBufferPartitionSize") + ": " + _deviceName, 7);
                                // Sends the slider percentage, from 0 to 100. A false reply is
                                // turned into a MethodException so the outermost catch reports the
                                // buffer-size error.
                                if (_conduit.callMethod(_target + ".storageManagement.devices", "setBufferPartitionSize", new ListElem().add(_bufferSizeSlider.getValue())).booleanValue()) {
                                    resetNeeded = true;
                                    _bufferSizeSlider.putClientProperty("Changed", null);
                                    eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("FinishedSettingBufferPartitionSize") + ": " + _deviceName, 7);
                                }
                                else
                                    throw new MethodException(null, null, null, null);
                            }
                            try {
                                // Port settings are written only if they changed and the slider is
                                // either unsupported or above 0. For example, with a supported
                                // slider at 0, the ports are skipped and their Changed flag stays
                                // set.
                                if (_bufferPortsPanel.getClientProperty("Changed") != null && (_bufferSizeSlider.getClientProperty("Supported") == null || _bufferSizeSlider.getValue() > 0)) {
                                    eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("SettingPortsToBuffer") + ": " + _deviceName, 7);
                                    String key;
                                    Iterator iter = _ports.keySet().iterator();
                                    while (iter.hasNext()) {
                                        key = (String) iter.next();
                                        // Each port sends its name and the combo's selected text.
                                        // The first false reply aborts the remaining ports and
                                        // goes to the port-buffering error handler.
                                        if (!_conduit.callMethod(_target + ".storageManagement.devices", "setPortBuffering", new ListElem().add(key).add((String) ((JComboBox) _comboHolder.get(key)).getSelectedItem())).booleanValue())
                                            throw new MethodException(null, null, null, null);
                                    }
                                    resetNeeded = true;
                                    // The combos stay disabled until the reset below succeeds and
                                    // re-enables them. If the reset fails, they remain disabled.
                                    disablePortsToBuffer(true);
                                    _bufferPortsPanel.putClientProperty("Changed", null);
                                    eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("FinishedSettingPortsToBuffer") + ": " + _deviceName, 7);
                                }
                                try {
                                    if (_enableJobAccounting.getClientProperty("Changed") != null) {
                                        // The ticked state is written as 2 and the cleared state
                                        // as 0. The variable's current value is read first, and
                                        // nothing is written when it already matches.
                                        int value = _enableJobAccounting.isSelected() ? 2 : 0;
                                        Element variable = _conduit.callMethod(_target, "getNvramVariableInfo", new ListElem().add("English").add("nvram.jobAccountingFromDisk")).getChild("nvram.jobAccountingFromDisk");
                                        if (variable.getChild("current").intValue() != value) {
                                            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("ApplyingBillableJobAccountingChanges") + ": " + _deviceName, 7);
                                            // The write counts as successful only when the reply
                                            // contains the nvram.jobAccountingFromDisk child. Any
                                            // other reply is turned into a MethodException.
                                            if (_conduit.callMethod(_target, "setOfflineNvramVariable", new ListElem().add("")
                                                            .add("nvram.jobAccountingFromDisk")
                                                            .add(variable.getChild("variableInformation"))
                                                            .add(new NumberElem(new Integer(value))))
                                                    .hasChild("nvram.jobAccountingFromDisk")) {
                                                // A successful accounting write takes effect after
                                                // a printer reset, so one is requested in this pass.
                                                resetNeeded = true;
                                                eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("FinishedApplyingBillableJobAccountingChanges") + ": " + _deviceName, 7);
                                            }
                                            else
                                                throw new MethodException(null, null, null, null);
                                        }
                                        // The Changed flag is cleared whether or not a write was
                                        // needed, as long as no exception occurred.
                                        _enableJobAccounting.putClientProperty("Changed", null);
                                    }
                                    try {
                                        if (resetNeeded) {
                                            // The printer name is fetched only to fill the reset
                                            // messages. A failure here skips the reset and lands
                                            // in the catch that calls synchronizationFailed.
                                            String printerName = _conduit.callMethod(_target, "getName").stringValue();
                                            try {
                                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ResetingX"), printerName), 7);
                                                _conduit.callMethod(_target, "reset");
                                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("FinishedResetingX"), printerName), 7);
                                                disablePortsToBuffer(false);
                                            }
                                            catch (MethodException e) {
                                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorResetingX"), printerName), 5);
                                                throw e;
                                            }
                                        }
                                        // applied: leaving the page asks nothing
                                        eventOccurred(StorageDevicePanel.this, "", 3);
                                        l.synchronizationSucceeded(StorageDevicePanel.this);
                                    }
                                    catch (MethodException e) {
                                        l.synchronizationFailed(StorageDevicePanel.this);
                                    }
                                }
                                catch (MethodException e) {
                                    eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("ErrorApplyingBillableJobAccountingChanges") + ": " + _deviceName, 5);
                                    l.synchronizationFailed(StorageDevicePanel.this);
                                }
                            }
                            catch (MethodException e) {
                                eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("ErrorSettingPortsToBuffer") + ": " + _deviceName, 5);
                                l.synchronizationFailed(StorageDevicePanel.this);
                            }
                        }
                        catch (MethodException e) {
                            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("ErrorSettingBufferPartitionSize") + ": " + _deviceName, 5);
                            l.synchronizationFailed(StorageDevicePanel.this);
                        }
                    }
                    else
                        l.synchronizationSucceeded(StorageDevicePanel.this);
                }
            });
        }
        else
            l.synchronizationSucceeded(this);
    }

    /**
     * Marks the port-buffering panel as changed so that synchronize writes the ports, and enables
     * Apply.
     */
    public void itemStateChanged(ItemEvent e) {
        _bufferApplyButton.setEnabled(true);
        _bufferPortsPanel.putClientProperty("Changed", Boolean.TRUE);
        eventOccurred(this, "", 2);
    }

    /**
     * The panel is disabled before the target is chosen. The target is the first other device in
     * _allDevices. The copies then run one file at a time on the conduit.
     */
    protected void onCopy() {
        setEnabled(false);
        final String targetDevice = selectTargetDevice();
        if (targetDevice != null) {
            _conduit.post(new Runnable() {
                public void run() {
                    // For example, "a.prn;b.prn" with target "Flash1" calls copyTo on
                    // "<target>.storageManagement.<device>.a.prn" with "Flash1.a.prn", then the
                    // same for b.prn.
                    StringTokenizer nameTokens = new StringTokenizer(_selectedFiles, ";");
                    boolean done = true;
                    try {
                        // The label lets a "storageFull" value found in the inner scan end the
                        // whole file loop, since further copies to a full device would fail too.
                        target:
                        while (nameTokens.hasMoreTokens()) {
                            final String name = nameTokens.nextToken();
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("CopyingXToY"), new Object[] { name, _deviceName, targetDevice }), 7);
                            try {
                                _conduit.callMethod(new StringBuffer().append(_target).append(".storageManagement.").append(_device).append('.').append(name).toString(), "copyTo", new ListElem().add(targetDevice + '.' + name));
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("CopiedXToY"), new Object[] { name, _deviceName, targetDevice }), 7);
                            }
                            catch (MountException e) {
                                done = false;
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                                break;
                            }
                            catch (MethodException e) {
                                done = false;
                                ElementIterator iter = e.getContext().getChild("values").iterator();
                                String value;
                                while (iter.hasNext()) {
                                    value = iter.next().stringValue();
                                    if (value.equals("storageFull")) {
                                        eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("DeviceFull") + ": " + targetDevice, 5);
                                        break target;
                                    }
                                }
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorCopyingXToY"), new Object[] { name, _deviceName, targetDevice }), 5);
                            }
                        }
                        setEnabled(true);
                        // Event type 3 is raised only if every file was copied. Any failure leaves
                        // done false.
                        if (done)
                            eventOccurred(StorageDevicePanel.this, "", 3);
                    }
                    finally {
                        setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Asks once for all selected files, then deletes them one by one on the conduit. A mount error
     * stops the loop, while any other failure is reported and the next file is tried.
     */
    protected void onDelete() {
        boolean doit = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyDelete"), VisualProxy._labels.getString("ConfirmDelete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
        if (doit) {
            setEnabled(false);
            _conduit.post(new Runnable() {
                public void run() {
                    StringTokenizer nameTokens = new StringTokenizer(_selectedFiles, ";");
                    boolean done = true;
                    try {
                        while (nameTokens.hasMoreTokens()) {
                            String name = nameTokens.nextToken();
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("DeletingX"), new Object[] { name }), 7);
                            try {
                                _conduit.callMethod(new StringBuffer().append(_target).append(".storageManagement.").append(_device).append('.').append(name).toString(), "delete");
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("DeletedX"), new Object[] { name }), 7);
                            }
                            catch (MountException e) {
                                done = false;
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                                break;
                            }
                            catch (MethodException e) {
                                done = false;
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorDeletingX"), new Object[] { name }), 5);
                            }
                        }
                        setEnabled(true);
                        if (done)
                            eventOccurred(StorageDevicePanel.this, "", 3);
                    }
                    finally {
                        setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * After confirmation, it formats the whole device through the devices path. On success it
     * reports the name returned by the call and reloads with refresh(true). Only the success path
     * reaches that refresh.
     */
    protected void onFormat() {
        if (JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyFormat"), VisualProxy._labels.getString("ConfirmFormat"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            setEnabled(false);
            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("Formatting") + ": " + _deviceName, 7);
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        String name = _conduit.callMethod(_target + ".storageManagement.devices." + _device, "format").stringValue();
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("FormattedDevice"), new Object[] { name }), 7);
                        refresh(true);
                    }
                    catch (MountException e) {
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                    }
                    catch (MethodException e) {
                        try {
                            // The first flag of the failure context's failcode selects the
                            // message. When it equals this constant, the branded-format message is
                            // shown, and any other value gives the generic one.
                            if (((NumberElem) e.getContext().getChild("failcode").getChild("flags").iterator().next()).intValue() == 16777216)
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("FormatFailedBranded"), new Object[] { _deviceName }), 5);
                            else
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorFormattingX"), new Object[] { _deviceName }), 5);
                        }
                        catch (ClassCastException ex) {
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorFormattingX"), new Object[] { _deviceName }), 5);
                        }
                    }
                }
            });
        }
    }

    /**
     * The lock button has just been pressed when this runs. Cancelling the password dialog, or a
     * failed lock call, selects Unlock again so the group's pressed state matches the device. On
     * success the lock stays selected, and setEnabled keeps the file actions off.
     */
    protected void onLock() {
        final String password = getPassword();
        if (password != null) {
            setEnabled(false);
            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("SettingPassword") + ": " + _deviceName, 7);
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        _conduit.callMethod(_target + ".storageManagement.devices." + _device, "lock", new ListElem().add(password));
                    }
                    catch (MethodException e) {
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorSettingPasswordX"), new Object[] { _deviceName }), 5);
                        _unlockButton.setSelected(true);
                        setEnabled(true);
                        return;
                    }
                    eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("PasswordSet") + ": " + _deviceName, 7);
                    setEnabled(true);
                }
            });
        }
        else
            _unlockButton.setSelected(true);
    }

    /**
     * Works like onCopy but calls moveTo. The same rules apply: a mount error or a full target
     * stops the loop, and other errors skip to the next file.
     */
    protected void onMove() {
        setEnabled(false);
        final String targetDevice = selectTargetDevice();
        if (targetDevice != null) {
            _conduit.post(new Runnable() {
                public void run() {
                    StringTokenizer nameTokens = new StringTokenizer(_selectedFiles, ";");
                    boolean done = true;
                    try {
                        target:
                        while (nameTokens.hasMoreTokens()) {
                            final String fileName = nameTokens.nextToken();
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("MovingXToY"), new Object[] { fileName, _deviceName, targetDevice }), 7);
                            try {
                                _conduit.callMethod(_target + ".storageManagement." + _device + '.' + fileName, "moveTo", new ListElem().add(targetDevice + '.' + fileName));
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("MovedXToY"), new Object[] { fileName, _deviceName, targetDevice }), 7);
                            }
                            catch (MountException e) {
                                done = false;
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                                break;
                            }
                            catch (MethodException e) {
                                done = false;
                                ElementIterator iter = e.getContext().getChild("values").iterator();
                                String value;
                                while (iter.hasNext()) {
                                    value = iter.next().stringValue();
                                    if (value.equals("storageFull")) {
                                        eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("DeviceFull") + ": " + targetDevice, 5);
                                        break target;
                                    }
                                }
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorMovingXToY"), new Object[] { fileName, _deviceName, targetDevice }), 5);
                            }
                        }
                        setEnabled(true);
                        if (done)
                            eventOccurred(StorageDevicePanel.this, "", 3);
                    }
                    finally {
                        setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * After confirmation, it optimizes the Flash device and reports the name the call returns. On
     * success it reloads the view with refresh(true).
     */
    protected void onOptimize() {
        if (JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyOptimize"), VisualProxy._labels.getString("ConfirmOptimize"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            setEnabled(false);
            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("Optimizing") + ": " + _deviceName, 7);
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        String name = _conduit.callMethod(_target + ".storageManagement.devices." + _device, "optimize").stringValue();
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("OptimizedDevice"), new Object[] { name }), 7);
                        refresh(true);
                    }
                    catch (MountException e) {
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                    }
                    catch (MethodException e) {
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorOptimizingX"), new Object[] { _deviceName }), 5);
                    }
                }
            });
        }
    }

    /**
     * Shows one modal dialog per selected file, reusing the same panel with its fields reset to
     * the current name. Only OK with a non-blank new name adds an entry, and the untrimmed text is
     * stored. If every dialog is cancelled, nothing is posted.
     */
    protected void onRename() {
        final JPanel renamePanel = new JPanel(new GridBagLayout());
        final JLabel oldNameLabel = new JLabel();
        final JTextField newNameField = new JTextField(20);
        // New names are capped at 127 characters by the document.
        newNameField.setDocument(new LimitInputCharactersDocument(127));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 5, 10);
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridy = 0;
        gbc.weighty = 0;
        renamePanel.add(new MVPLabel("RenameOldName"), gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        renamePanel.add(oldNameLabel, gbc);
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridy++;
        gbc.weighty = 1;
        renamePanel.add(new MVPLabel("RenameNewName", newNameField), gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        renamePanel.add(newNameField, gbc);
        Map fileNameMap = new HashMap(10);
        StringTokenizer nameTokens = new StringTokenizer(_selectedFiles, ";");
        while (nameTokens.hasMoreTokens()) {
            final String name = nameTokens.nextToken();
            oldNameLabel.setText(name);
            newNameField.setText(name);
            final JOptionPane optionPane = new JOptionPane(renamePanel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            Dialog dialog = optionPane.createDialog(this, VisualProxy._labels.getString("Rename"));
            dialog.setModal(true);
            dialog.show();
            try {
                // Closing the window leaves the option pane's value null, and the resulting
                // NullPointerException is caught below and treated like Cancel.
                if (((Integer) optionPane.getValue()).intValue() == JOptionPane.OK_OPTION && newNameField.getText().trim().length() > 0)
                    fileNameMap.put(name, newNameField.getText());
            }
            catch (NullPointerException e) {}
        }
        if (fileNameMap.size() > 0) {
            setEnabled(false);
            final Map finalFileMap = fileNameMap;
            _conduit.post(new Runnable() {
                public void run() {
                    // The renames run in HashMap order, not selection order. A mount error stops
                    // the rest, and other errors skip to the next file.
                    Iterator iter = finalFileMap.keySet().iterator();
                    String key;
                    boolean done = true;
                    while (iter.hasNext()) {
                        key = (String) iter.next();
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("RenamingXToY"), new Object[] { key, finalFileMap.get(key) }), 7);
                        try {
                            _conduit.callMethod(_target + ".storageManagement." + _device + '.' + key, "renameTo", new ListElem().add((String) finalFileMap.get(key)));
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("RenamedXToY"), new Object[] { key, finalFileMap.get(key) }), 7);
                        }
                        catch (MountException e) {
                            done = false;
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("UnableToMountDevice"), new Object[] {}), 5);
                            break;
                        }
                        catch (MethodException e) {
                            done = false;
                            eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorRenamingXToY"), new Object[] { key, finalFileMap.get(key) }), 5);
                        }
                    }
                    setEnabled(true);
                    if (done)
                        eventOccurred(StorageDevicePanel.this, "", 3);
                }
            });
        }
    }

    /**
     * Cancelling the dialog, or a failed unlock, selects Lock again to restore the pressed state.
     * A successful unlock reloads with refresh(true), which also re-enables the panel.
     */
    protected void onUnlock() {
        final String password = getPassword();
        if (password != null) {
            setEnabled(false);
            eventOccurred(StorageDevicePanel.this, VisualProxy._labels.getString("Unlocking") + ": " + _deviceName, 7);
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        _conduit.callMethod(_target + ".storageManagement.devices." + _device, "unlock", new ListElem().add(password));
                    }
                    catch (MethodException e) {
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorUnlockingX"), new Object[] { _deviceName }), 5);
                        _lockButton.setSelected(true);
                        setEnabled(true);
                        return;
                    }
                    refresh(true);
                }
            });
        }
        else
            _lockButton.setSelected(true);
    }

    /**
     * When resetHeading is true, start, finish and error messages are shown. The conduit job reads
     * capacity, free space and file count, re-enables the controls, then fetches the listing and
     * builds a new table, which is swapped in on the event thread.
     */
    protected void refresh(final boolean resetHeading) {
        setEnabled(false);
        if (resetHeading)
            eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("RefreshingX"), new Object[] { _deviceName }), 7);
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    BigInteger size = _conduit.callMethod(_target + ".storageManagement.devices." + _device, "getCapacity").bigIntegerValue();
                    BigInteger free = _conduit.callMethod(_target + ".storageManagement.devices." + _device, "getFreeSpace").bigIntegerValue();
                    try {
                        // Buffer overhead is taken from free space when the device reports it. For
                        // example, 1,000,000 free with 200,000 overhead shows sizeFormat(800,000).
                        // Without the attribute, the raw free space is shown.
                        free = free.subtract(_conduit.getData(_target + ".storageManagement.devices." + _device + ".bufferOverheadInBytes").bigIntegerValue());
                    }
                    catch (GetDataException e) {}
                    _totalLabel.setText(VisualProxy._labels.getString("Size") + ": " + StringUtils.sizeFormat(size));
                    _freeLabel.setText(VisualProxy._labels.getString("Free") + ": " + StringUtils.sizeFormat(free));
                }
                catch (MethodException e) {
                    _totalLabel.setText(VisualProxy._labels.getString("Size") + ": --");
                    _freeLabel.setText(VisualProxy._labels.getString("Free") + ": --");
                }
                try {
                    int files = _conduit.callMethod(_target + ".storageManagement.devices." + _device, "getFileCount").intValue();
                    _filesLabel.setText(VisualProxy._labels.getString("Files") + ": " + files);
                }
                catch (MountException e) {
                    eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), new Object[] { _deviceName }), 5);
                }
                catch (MethodException e) {
                    _filesLabel.setText(VisualProxy._labels.getString("Files") + ": --");
                }
                finally {
                    // The controls are re-enabled before the listing call, and enabled again after
                    // the new table is added.
                    setEnabled(true);
                }
                try {
                    // The listing is fetched once and kept in memory. The adapter below answers
                    // the table's requests for it from this element.
                    final Element listing = _conduit.callMethod(_target + ".storageManagement.files", "listing", new ListElem().add(_device)).getChild("listing");
                    ElementIterator iter = listing.iterator();
                    // System files get a trailing " *" so the table can show them greyed out
                    while (iter.hasNext()) {
                        Element file = iter.next();
                        if (file.hasChild("fileName") && file.hasChild("isSystemFile") && file.getChild("isSystemFile").booleanValue())
                            file.setChild("fileName", new StringElem(file.getChild("fileName").stringValue() + " *"));
                    }
                    final VisualProxy oldStorageDeviceTable = _storageDeviceTable;
                    // The adapter wraps the conduit. The listing path is answered from the fetched
                    // element and removed from the requested names, and only names it cannot
                    // answer are forwarded to the real conduit.
                    _storageDeviceTable = new OutputConduitAdapter(_conduit) {
                        public void getData(Vector names, DataListener listener) {
                            String path = _target + ".storageManagement.files.listing";
                            if (names.contains(path)) {
                                Hashtable answer = new Hashtable(1);
                                answer.put(path, listing);
                                listener.dataUpdate(answer);
                                names.removeElement(path);
                            }
                            // The rows read their cells below it (listing.<row>.<field>) through
                            // the table's cache; when the cache does not hold the listing (a
                            // SoftHashMap) they went to the device, which has no such attribute,
                            // and the row stayed "--": they are served from memory too.
                            Hashtable cells = new Hashtable(names.size());
                            for (Iterator i = names.iterator(); i.hasNext(); ) {
                                String name = (String) i.next();
                                if (name.startsWith(path + ".")) {
                                    cells.put(name, listing.getChild(name.substring(path.length() + 1)));
                                    i.remove();
                                }
                            }
                            if (cells.size() > 0)
                                listener.dataUpdate(cells);
                            if (names.size() > 0)
                                super.getData(names, listener);
                        }
                    }.requestVisualProxy("clientui.device.printer.storage.StorageDeviceTable", _target);
                    // Registering for event 0 routes the new table's selection changes to
                    // eventOccurred.
                    _storageDeviceTable.registerForEvent(0, StorageDevicePanel.this);
                    ((JComponent) _storageDeviceTable).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The old table is null on the first load; otherwise it is shut down and
                            // removed before the new one goes in the centre.
                            if (oldStorageDeviceTable != null) {
                                oldStorageDeviceTable.shutDown();
                                remove((JComponent) oldStorageDeviceTable);
                            }
                            add((JComponent) _storageDeviceTable, BorderLayout.CENTER);
                            revalidate();
                            repaint();
                            setEnabled(true);
                            if (resetHeading)
                                eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"), new Object[] { _deviceName }), 7);
                        }
                    });
                }
                catch (MethodException e) {
                    // Without the heading, a failed listing is not reported.
                    if (resetHeading)
                        eventOccurred(StorageDevicePanel.this, MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), new Object[] { _deviceName }), 5);
                }
            }
        });
    }

    /**
     * Shows a modal password prompt limited to 8 characters. It returns the typed text on OK, and
     * null on Cancel or when the window is closed, because a null value makes the Integer unboxing
     * throw.
     */
    private String getPassword() {
        JPasswordField input = new JPasswordField(8);
        input.setDocument(new LimitInputCharactersDocument(8));
        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        dialogPanel.add(new MVPLabel("Password", input));
        dialogPanel.add(input);
        final JOptionPane optionPane = new JOptionPane(dialogPanel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        optionPane.setNextFocusableComponent(input);
        Dialog dialog = optionPane.createDialog(this, VisualProxy._labels.getString("PasswordRequired"));
        dialog.setModal(true);
        dialog.show();
        try {
            return (((Integer) optionPane.getValue()).intValue() == JOptionPane.OK_OPTION) ? String.valueOf(input.getPassword()) : null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the first entry of _allDevices that is not this device. For example, with [Disk,
     * Flash] and _device "Disk" it returns "Flash", and with only one device it returns null.
     */
    private String selectTargetDevice()
    {
        String name;
        Iterator iter = _allDevices.iterator();
        while (iter.hasNext())
        {
            name = (String) iter.next();
            if (!name.equals(_device))
                return name;
        }
        return null;
    }

    /**
     * Disables or enables every port combo box with Component.disable()/enable(), which do the
     * same as setEnabled(false)/setEnabled(true). synchronize uses this to freeze the combos
     * between writing the ports and the reset.
     */
    private void disablePortsToBuffer(boolean disable) {
        Map.Entry entry;
        Object component;
        for (Iterator iterator = _comboHolder.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry) iterator.next();
            component = entry.getValue();
            if (disable)
                ((JComboBox) component).disable();
            else
               ((JComboBox) component).enable();
        }
    }

    /**
     * Reads "Target", "StorageDevice" and "StorageDevices" from the properties, and the last must
     * be a LinkedList or the cast fails. It builds the status labels and toolbar at the top and,
     * for disks, the buffer section at the bottom. The file table is added later by
     * refresh(boolean).
     */
    public StorageDevicePanel(OutputConduit c, HashMap properties) {
        super(c);
        _target = (String) properties.get("Target");
        _device = (String) properties.get("StorageDevice");
        // Every Flash device is titled with the "FlashMemory" label. Other devices use their own
        // key as the label key.
        _deviceName = VisualProxy._labels.getString(_device.startsWith("Flash") ? "FlashMemory" : _device);
        _allDevices = (LinkedList) properties.get("StorageDevices");

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), _deviceName), BorderFactory.createLineBorder(Color.gray)));
        setBackground(Color.white);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridLayout(2, 1));
        statusPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        statusPanel.setBackground(Color.white);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new GridLayout(1, 3));
        labelPanel.setBackground(Color.white);
        labelPanel.add(_totalLabel);
        labelPanel.add(_freeLabel);
        labelPanel.add(_filesLabel);
        statusPanel.add(labelPanel);

        JToolBar buttonBar = new JToolBar();
        buttonBar.setBackground(Color.white);
        buttonBar.setBorderPainted(false);
        buttonBar.setFloatable(false);

        // All toolbar buttons start disabled and are first enabled through setEnabled once the
        // device data is read.
        _moveButton.setEnabled(false);
        _moveButton.setPreferredSize(new Dimension(24, 24));
        _moveButton.setMaximumSize(new Dimension(24, 24));
        _moveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onMove();
            }
        });
        buttonBar.add(_moveButton);

        _copyButton.setEnabled(false);
        _copyButton.setPreferredSize(new Dimension(24, 24));
        _copyButton.setMaximumSize(new Dimension(24, 24));
        _copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCopy();
            }
        });
        buttonBar.add(_copyButton);

        _renameButton.setEnabled(false);
        _renameButton.setPreferredSize(new Dimension(24, 24));
        _renameButton.setMaximumSize(new Dimension(24, 24));
        _renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRename();
            }
        });
        buttonBar.add(_renameButton);

        _deleteButton.setEnabled(false);
        _deleteButton.setPreferredSize(new Dimension(24, 24));
        _deleteButton.setMaximumSize(new Dimension(24, 24));
        _deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        });
        buttonBar.add(_deleteButton);

        buttonBar.addSeparator();

        _refreshButton.setEnabled(false);
        _refreshButton.setPreferredSize(new Dimension(24, 24));
        _refreshButton.setMaximumSize(new Dimension(24, 24));
        _refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh(true);
            }
        });
        buttonBar.add(_refreshButton);

        _formatButton.setEnabled(false);
        _formatButton.setPreferredSize(new Dimension(24, 24));
        _formatButton.setMaximumSize(new Dimension(24, 24));
        _formatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFormat();
            }
        });
        buttonBar.add(_formatButton);

        // Only Flash devices get an Optimize button. For disks the field stays null, which
        // setEnabled relies on by testing the device kind first.
        if (_device.startsWith("Flash")) {
            _optimizeButton = new MVPButton(OPTIMIZE_ICON, "StorageDeviceOptimize");
            _optimizeButton.setEnabled(false);
            _optimizeButton.setPreferredSize(new Dimension(24, 24));
            _optimizeButton.setMaximumSize(new Dimension(24, 24));
            _optimizeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onOptimize();
                }
            });
            buttonBar.add(_optimizeButton);
        }

        // Putting Lock and Unlock in one group makes them behave as a two-state switch. The action
        // handlers reselect the opposite button to undo a cancelled or failed change.
        ButtonGroup lockGroup = new ButtonGroup();

        buttonBar.addSeparator();

        _lockButton.setModel(new PressedButtonModel());
        _lockButton.setEnabled(false);
        _lockButton.setToolTipText(VisualProxy._labels.getString("Lock"));
        _lockButton.setPreferredSize(new Dimension(24, 24));
        _lockButton.setMaximumSize(new Dimension(24, 24));
        _lockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLock();
            }
        });
        lockGroup.add(_lockButton);
        buttonBar.add(_lockButton);

        _unlockButton.setModel(new PressedButtonModel());
        _unlockButton.setEnabled(false);
        _unlockButton.setToolTipText(VisualProxy._labels.getString("Unlock"));
        _unlockButton.setPreferredSize(new Dimension(24, 24));
        _unlockButton.setMaximumSize(new Dimension(24, 24));
        _unlockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onUnlock();
            }
        });
        lockGroup.add(_unlockButton);
        buttonBar.add(_unlockButton);

        statusPanel.add(buttonBar);

        add(statusPanel, BorderLayout.NORTH);

        // Disk-only section: a scrolling list of port combos, the buffer-size slider, the
        // job-accounting box and Apply. The combo rows are added later in initialize.
        if (_device.startsWith("Disk")) {
            JPanel bufferPanel = new JPanel(new GridBagLayout());
            bufferPanel.setBackground(Color.white);
            bufferPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            _bufferPortsPanel = new JPanel(new GridBagLayout());
            _bufferPortsPanel.setBackground(Color.white);
            _bufferPortsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
            JPanel bufferPortsCombos = new JPanel();
            bufferPortsCombos.setLayout(new BorderLayout());
            bufferPortsCombos.setBackground(Color.white);
            bufferPortsCombos.add(new MVPLabel("PortsToBuffer"), BorderLayout.NORTH);
            bufferPortsCombos.add(new InnerScrollPane(_bufferPortsPanel, true), BorderLayout.CENTER);
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 5, 10);
            bufferPanel.add(bufferPortsCombos, gbc);
            // The slider runs from 0 to 100 and starts at 0. Its value is sent as the buffer
            // partition size in synchronize.
            _bufferSizeSlider = new JSlider(0, 100, 0);
            _bufferSizeSlider.setBackground(Color.white);
            _bufferSizeSlider.setEnabled(false);
            _bufferSizeSlider.createStandardLabels(50);
            _bufferSizeSlider.setPaintLabels(true);
            _bufferSizeSlider.setPaintTicks(true);
            _bufferSizeSlider.setMajorTickSpacing(25);
            _bufferSizeSlider.setMinorTickSpacing(5);
            // The 0 and 100 entries of the label table are replaced with percent text. Passing the
            // same table back to setLabelTable makes the slider show the edit.
            _bufferSizeSlider.getLabelTable().put(new Integer(0), new JLabel("0%", JLabel.CENTER));
            _bufferSizeSlider.getLabelTable().put(new Integer(100), new JLabel("100%", JLabel.CENTER));
            _bufferSizeSlider.setLabelTable(_bufferSizeSlider.getLabelTable());
            _bufferSizeSlider.setToolTipText(VisualProxy._labels.getString("DiskBufferPercentageTip"));
            _bufferSizeSlider.setMinimumSize(_bufferSizeSlider.getPreferredSize());
            // Registered after the initial value and labels are set, so building the slider does
            // not mark it as changed.
            _bufferSizeSlider.addChangeListener(this);
            JPanel partitionSizePanel = new JPanel();
            partitionSizePanel.setLayout(new BorderLayout());
            partitionSizePanel.setBackground(Color.white);
            partitionSizePanel.add(new MVPLabel("DiskBuffer"), BorderLayout.NORTH);
            partitionSizePanel.add(_bufferSizeSlider, BorderLayout.CENTER);
            gbc.weightx = 1;
            gbc.gridwidth = 2;
            gbc.gridx++;
            bufferPanel.add(partitionSizePanel, gbc);
            _enableJobAccounting = new MVPCheckBox("EnableBillableJA");
            _enableJobAccounting.setBackground(Color.white);
            _enableJobAccounting.setEnabled(false);
            _enableJobAccounting.addActionListener(this);
            gbc.gridy++;
            gbc.weighty = 1;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            bufferPanel.add(_enableJobAccounting, gbc);
            // Apply starts disabled. setEnabled turns it on only while a disk setting carries a
            // "Changed" flag.
            _bufferApplyButton = new MVPButton("Apply", MVPButton.PLAIN_BUTTON);
            _bufferApplyButton.setEnabled(false);
            _bufferApplyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    synchronize();
                }
            });
            gbc.insets = new Insets(5, 5, 0, 0);
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.gridwidth = 1;
            gbc.gridx = 2;
            bufferPanel.add(_bufferApplyButton, gbc);

            add(bufferPanel, BorderLayout.SOUTH);
        }
    }
}
