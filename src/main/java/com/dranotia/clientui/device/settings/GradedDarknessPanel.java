/*
 * Provides a settings control for choosing a darkness level, showing each level as a grey swatch
 * from light to dark. initialize() asks the remote settingManager for the allowed values and the
 * current one. It then fills either an editable combo box or a read-only label on the Swing event
 * thread. A user's pick in the combo marks it "Changed", and synchronize() later posts a task that
 * gathers the change through getUpdatedSettings() and sends it with SetSetting, turning per-device
 * errors and warnings into events. The target may list several device ids separated by ";"; in
 * that case no current value is preselected and no "info" is sent.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GradedDarknessPanel extends Control
{
    /**
     * Sent as "settingType" in both remote calls, and joined with _subParam to find the setting's
     * display label.
     */
    String _deviceType;
    /**
     * Null in read-only mode; most methods branch on this to work either on the combo or on the
     * JLabel at component 0.
     */
    MVPComboBox _darknessCombo;
    /**
     * The "variableInformation" child returned by GetSettingInfo, sent back as "info" only when
     * the target names a single device.
     */
    Element _variableInfo;
    /**
     * Allowed value elements in the order SortedLinkedList keeps them; a value's position here
     * picks its shade in the read-only label.
     */
    SortedLinkedList _possibleValues = new SortedLinkedList();
    /**
     * Taken from the "ReadOnly" entry, which must hold a Boolean because it is unboxed directly.
     */
    boolean _readonly;
    
    /**
     * Marks the source combo as changed and then fires event code 2, after the superclass has
     * handled the action.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
        super.actionPerformed(actionEvent);
        ((JComponent)actionEvent.getSource()).putClientProperty("Changed", new Object());
        this.eventOccurred(this, new String(), 2);
    }
    
    /**
     * Only valid in editable mode; returns null when nothing is selected.
     */
    public Element getCurrentValue() {
        return (Element)this._darknessCombo.getSelectedItem();
    }
    
    public String getTitle() {
        return this.toString();
    }
    
    /**
     * Adds this control's change to hashMap under the target string, as a MapElem with "setting",
     * "value" and, for a single device, "info". It acts only when dirty and initialized, and
     * clears _dirty, so a second call adds nothing.
     */
    public void getUpdatedSettings(final Hashtable hashtable, final HashMap hashMap) {
        if (this._dirty && this._initialized) {
            // The ListElem is created once per target, so several controls for the same target
            // append to one shared list.
            if (!hashMap.containsKey(this._target)) {
                hashMap.put(this._target, new ListElem());
            }
            final MapElem mapElem = new MapElem();
            mapElem.addChild("setting", new StringElem(this._subParam));
            mapElem.addChild("value", this.getCurrentValue());
            if (this._target.indexOf(";") == -1) {
                mapElem.addChild("info", this._variableInfo);
            }
            ((ListElem)hashMap.get(this._target)).add(mapElem);
            this._dirty = false;
        }
    }
    
    /**
     * Makes the blocking GetSettingInfo call on the calling thread and defers every Swing change
     * to invokeLater. _initialized is set at the end whether or not the call succeeded.
     */
    public void initialize() {
        try {
            final MapElem mapElem = new MapElem();
            final ListElem list = new ListElem();
            // A target such as "a;b" becomes the list ["a", "b"] sent as "typeData".
            final StringTokenizer stringTokenizer = new StringTokenizer(this._target, ";");
            while (stringTokenizer.hasMoreTokens()) {
                list.add(stringTokenizer.nextToken());
            }
            mapElem.addChild("typeData", list);
            mapElem.addChild("settingType", new StringElem(this._deviceType));
            mapElem.addChild("typeName", new StringElem("deviceIdList"));
            // Arguments are [typeMap, [subParam]]; the reply holds one child keyed by _subParam.
            final Element settingInfo = this._conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(mapElem).add(new ListElem().add(this._subParam)));
            final Element info = settingInfo.getChild(this._subParam);
            this._variableInfo = info.getChild("variableInformation");
            int index = 0;
            // Reads "0.value", "1.value" and so on, stopping at the first missing index; children
            // 0, 1 and 3 yield only two values.
            while (info.hasChild(Integer.toString(index) + ".value")) {
                this._possibleValues.add(info.getChild(Integer.toString(index) + ".value"));
                ++index;
            }
            if (this._target.indexOf(";") == -1) {
                // "current" holds an index key, so a current of "2" reads "2.value" and "2.text".
                final Element currentValue = info.getChild(info.getChild("current").stringValue() + ".value");
                final Element currentText = info.getChild(info.getChild("current").stringValue() + ".text");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Editable branch: adds the combo, fills it and selects the current value.
                        if (com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo != null) {
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this.add(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo, "Center");
                            // The listener is detached while items are added and selected, so
                            // these programmatic changes do not mark the combo "Changed".
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.removeActionListener(com.dranotia.clientui.device.settings.GradedDarknessPanel.this);
                            final Iterator iterator = com.dranotia.clientui.device.settings.GradedDarknessPanel.this._possibleValues.iterator();
                            while (iterator.hasNext()) {
                                com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.addItem(iterator.next());
                            }
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.setSelectedItem(currentValue);
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.setEnabled(true);
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.addActionListener(com.dranotia.clientui.device.settings.GradedDarknessPanel.this);
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.revalidate();
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.repaint();
                        }
                        else {
                            // Read-only label shows the text up to the first space
                            final String text = currentText.stringValue();
                            ((JLabel)com.dranotia.clientui.device.settings.GradedDarknessPanel.this.getComponent(0)).setText((text.indexOf(32) == -1 ? text : text.substring(0, text.indexOf(32))).trim());
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this.revalidate();
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this.repaint();
                        }
                        // Clears the "Discardable" property that the constructor set to true, then
                        // fires event code 10 once the content is loaded.
                        com.dranotia.clientui.device.settings.GradedDarknessPanel.this.putClientProperty("Discardable", null);
                        com.dranotia.clientui.device.settings.GradedDarknessPanel.this.eventOccurred(com.dranotia.clientui.device.settings.GradedDarknessPanel.this, new String(), 10);
                    }
                });
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo != null) {
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this.add(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo, "Center");
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.removeActionListener(com.dranotia.clientui.device.settings.GradedDarknessPanel.this);
                            // With several devices there is no common current value, so the combo
                            // is left with no selection.
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.setSelectedIndex(-1);
                            final Iterator iterator = com.dranotia.clientui.device.settings.GradedDarknessPanel.this._possibleValues.iterator();
                            while (iterator.hasNext()) {
                                com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.addItem(iterator.next());
                            }
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.setEnabled(true);
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.addActionListener(com.dranotia.clientui.device.settings.GradedDarknessPanel.this);
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.revalidate();
                            com.dranotia.clientui.device.settings.GradedDarknessPanel.this._darknessCombo.repaint();
                        }
                        com.dranotia.clientui.device.settings.GradedDarknessPanel.this.putClientProperty("Discardable", null);
                        com.dranotia.clientui.device.settings.GradedDarknessPanel.this.eventOccurred(com.dranotia.clientui.device.settings.GradedDarknessPanel.this, new String(), 10);
                    }
                });
            }
        }
        catch (Exception ex) {
            // On any failure the panel's minimum size drops to zero and event code 10 is still
            // fired, as on success.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    com.dranotia.clientui.device.settings.GradedDarknessPanel.this.setMinimumSize(new Dimension(0, 0));
                    com.dranotia.clientui.device.settings.GradedDarknessPanel.this.eventOccurred(com.dranotia.clientui.device.settings.GradedDarknessPanel.this, new String(), 10);
                }
            });
        }
        // Set even after a failure, which lets getUpdatedSettings report later edits.
        this._initialized = true;
    }
    
    /**
     * Pushes the colour to every child; the read-only label ignores it through its empty
     * overrides.
     */
    public void setBackground(final Color background) {
        super.setBackground(background);
        for (int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).setBackground(background);
        }
    }
    
    /**
     * The listener is detached so that setting a value from code is not recorded as a user change.
     * In label mode the value is shown one higher, for example "2" becomes "3", or "--" for null;
     * a non-numeric value throws NumberFormatException.
     */
    public void setCurrentValue(final Element selectedItem) {
        if (this._darknessCombo != null) {
            this._darknessCombo.removeActionListener(this);
            this._darknessCombo.setSelectedItem(selectedItem);
            this._darknessCombo.addActionListener(this);
        }
        else {
            String string = "--";
            if (selectedItem != null) {
                string = Integer.toString(Integer.parseInt(selectedItem.stringValue()) + 1);
            }
            ((JLabel)this.getComponent(0)).setText(string);
        }
    }
    
    public void setForeground(final Color foreground) {
        super.setForeground(foreground);
        for (int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).setForeground(foreground);
        }
    }
    
    /**
     * Fires event code 3 straight away in both paths, before any posted work has run. With no
     * pending change the monitor's finalCall happens immediately.
     */
    public void synchronize(final SynchronizationListener synchronizationListener) {
        final SynchronizationMonitor synchronizationMonitor = new SynchronizationMonitor(this, synchronizationListener, false);
        if (this._darknessCombo != null && this._darknessCombo.getClientProperty("Changed") != null) {
            // Cleared before posting, so repeated synchronize calls do not resend the same change.
            this._darknessCombo.putClientProperty("Changed", null);
            this._conduit.post(new Runnable() {
                public void run() {
                    final HashMap hashMap = new HashMap<>(20);
                    // Fills hashMap only if the control is dirty and initialized; otherwise the
                    // entry for _target passed below is null.
                    com.dranotia.clientui.device.settings.GradedDarknessPanel.this.getUpdatedSettings((Hashtable)null, hashMap);
                    // The pattern is formatted with the setting label, the device name and the
                    // translated result text.
                    final String pattern = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");
                    // The label key comes from looking up "deviceType.subParam" in _charac.
                    final String settingLabel = VisualProxy._labels.getString(VisualProxy._charac.getValue(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._deviceType + "." + com.dranotia.clientui.device.settings.GradedDarknessPanel.this._subParam));
                    final MapElem mapElem = new MapElem();
                    mapElem.addChild("settingType", new StringElem(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._deviceType));
                    mapElem.addChild("typeName", new StringElem("deviceIdList"));
                    final ListElem list = new ListElem();
                    final StringTokenizer stringTokenizer = new StringTokenizer(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._target, ";");
                    while (stringTokenizer.hasMoreTokens()) {
                        list.add(stringTokenizer.nextToken());
                    }
                    mapElem.addChild("typeData", list);
                    try {
                        synchronizationMonitor.incrementCalls();
                        // SetSetting gets [a fresh id from GetUniqueId, the type map, this
                        // target's change list, a NullElem].
                        final Element result = com.dranotia.clientui.device.settings.GradedDarknessPanel.this._conduit.callMethod("settingManager", "SetSetting", new ListElem().add(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._conduit.callMethod("settingManager", "GetUniqueId")).add(mapElem).add(hashMap.get(com.dranotia.clientui.device.settings.GradedDarknessPanel.this._target)).add(NullElem.getInstance()));
                        // The reply has one child per device id, each carrying a "state".
                        final Enumeration childNames = result.getChildNames();
                        while (childNames.hasMoreElements()) {
                            final String deviceId = (String)childNames.nextElement();
                            final Element deviceResult = result.getChild(deviceId);
                            final String state = deviceResult.getChild("state").stringValue();
                            // ERROR gives one event code 5 naming the device; WARNING gives one
                            // event code 6 per entry under "results"; any other state is skipped.
                            if (state.equals("ERROR")) {
                                com.dranotia.clientui.device.settings.GradedDarknessPanel.this.eventOccurred(com.dranotia.clientui.device.settings.GradedDarknessPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + com.dranotia.clientui.device.settings.GradedDarknessPanel.this._conduit.callMethod(deviceId, "getName").stringValue(), 5);
                            }
                            else {
                                if (!state.equals("WARNING")) {
                                    continue;
                                }
                                final Element results = deviceResult.getChild("results");
                                final String deviceName = com.dranotia.clientui.device.settings.GradedDarknessPanel.this._conduit.callMethod(deviceId, "getName").stringValue();
                                final Enumeration resultNames = results.getChildNames();
                                while (resultNames.hasMoreElements()) {
                                    final String resultName = (String)resultNames.nextElement();
                                    com.dranotia.clientui.device.settings.GradedDarknessPanel.this.eventOccurred(com.dranotia.clientui.device.settings.GradedDarknessPanel.this, MessageFormat.format(pattern, settingLabel, deviceName, VisualProxy._labels.getString(results.getChild(resultName).stringValue())), 6);
                                }
                            }
                        }
                        // The monitor is told of success or of a MethodException, and finalCall
                        // follows in both cases.
                        synchronizationMonitor.methodSucceeded(null, null, null, null);
                    }
                    catch (MethodException ex) {
                        synchronizationMonitor.methodFailed(ex);
                    }
                    synchronizationMonitor.finalCall();
                }
            });
        }
        else {
            synchronizationMonitor.finalCall();
        }
        this.eventOccurred(this, new String(), 3);
    }
    
    /**
     * In editable mode this needs a selected item, because the selection is cast and dereferenced.
     */
    public String toString() {
        if (this._darknessCombo != null) {
            return ((Element)this._darknessCombo.getSelectedItem()).toString();
        }
        return ((JLabel)this.getComponent(0)).getText();
    }
    
    // Grey shade from light (first value) to dark (last value)
    protected Color getBackgroundColor(final int index) {
        // With five values, index 0 gives 225, index 2 gives 225 - 390/4 = 128 and index 4 gives
        // 30. At least two values are needed, since a single value makes the divisor zero and
        // throws ArithmeticException.
        final int shade = 225 - index * 195 / (this._possibleValues.size() - 1);
        return new Color(shade, shade, shade);
    }
    
    /**
     * Builds the control from values already held in mapElem, with no conduit and no remote call,
     * and marks it initialized at once. The hashtable must not be read-only, because the combo is
     * used directly.
     */
    public GradedDarknessPanel(final Hashtable hashtable, final MapElem mapElem) {
        this(null, hashtable);
        int index = 0;
        // Uses the same "N.value" scan as initialize(), stopping at the first missing index.
        this._possibleValues = new SortedLinkedList();
        while (mapElem.hasChild(Integer.toString(index) + ".value")) {
            this._possibleValues.add(mapElem.getChild(Integer.toString(index) + ".value"));
            ++index;
        }
        // Items are added with the listener detached, so loading does not mark the combo
        // "Changed".
        this._darknessCombo.removeActionListener(this);
        final Iterator iterator = this._possibleValues.iterator();
        while (iterator.hasNext()) {
            this._darknessCombo.addItem(iterator.next());
        }
        this._darknessCombo.setEnabled(true);
        this._darknessCombo.addActionListener(this);
        this._darknessCombo.revalidate();
        this._darknessCombo.repaint();
        this.add(this._darknessCombo, "Center");
        this.putClientProperty("Discardable", null);
        this._initialized = true;
        this.eventOccurred(this, new String(), 10);
    }
    
    /**
     * Reads the "Target", "Parameter", "DeviceType" and "ReadOnly" entries from the hashtable,
     * then builds either a shaded label or an empty combo.
     */
    public GradedDarknessPanel(final OutputConduit outputConduit, final Hashtable hashtable) {
        super(outputConduit);
        this._target = (String)hashtable.get("Target");
        this._subParam = (String)hashtable.get("Parameter");
        this._deviceType = (String)hashtable.get("DeviceType");
        this.setLayout(new BorderLayout());
        this._readonly = (Boolean)hashtable.get("ReadOnly");
        if (this._readonly) {
            // The read-only display is a label that carries its own swatch icon, recoloured
            // whenever its text changes.
            final JComponent label = new JLabel("--") {
                DarknessIcon _icon = com.dranotia.clientui.device.settings.GradedDarknessPanel.this.new DarknessIcon();
                
                // Empty overrides keep the label's own look when the panel pushes colours to its
                // children.
                public void setBackground(final Color color) {
                }
                
                public void setForeground(final Color color) {
                }
                
                // After setting the text, it looks for the allowed value whose string equals the
                // text and colours the icon by that value's position; with no match the icon is
                // left unchanged. A NullPointerException is swallowed, and the JLabel constructor
                // already calls this method before _icon is assigned.
                public void setText(final String text) {
                    super.setText(text);
                    final Color white = Color.white;
                    try {
                        int index = 0;
                        final Iterator iterator = com.dranotia.clientui.device.settings.GradedDarknessPanel.this._possibleValues.iterator();
                        while (iterator.hasNext()) {
                            if (((Element)iterator.next()).stringValue().equals(text)) {
                                this._icon.setColor(com.dranotia.clientui.device.settings.GradedDarknessPanel.this.getBackgroundColor(index));
                                this.setIcon(this._icon);
                                return;
                            }
                            ++index;
                        }
                    }
                    catch (NullPointerException ex) {}
                }
            };
            // Opaque with a white two-pixel border and a fixed 90x15 size, the same as the combo's
            // cells.
            label.setOpaque(true);
            label.setBorder(BorderFactory.createLineBorder(Color.white, 2));
            label.setPreferredSize(new Dimension(90, 15));
            label.setMinimumSize(new Dimension(90, 15));
            this.add(label);
        }
        else {
            (this._darknessCombo = new MVPComboBox()).setSelectedIndex(-1);
            this._darknessCombo.addActionListener(this);
            this._darknessCombo.setRenderer(new DarknessRenderer(this));
            // Enabled only when there is no target; initialize() enables it after filling it.
            this._darknessCombo.setEnabled(this._target == null);
        }
        // "Editable" is the inverse of read-only, and "Discardable" stays true until loading
        // finishes.
        this.putClientProperty("Editable", new Boolean(!this._readonly));
        this.putClientProperty("Discardable", new Boolean(true));
    }
    
    /**
     * Holds the owning panel to reach its shading, and reuses one icon for every cell, recolouring
     * it on each call.
     */
    static class DarknessRenderer extends DefaultListCellRenderer
    {
        private final DarknessIcon _icon;
        private Border _whiteBorder;
        private Border _blueBorder;
        private final GradedDarknessPanel panel;
        
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            this.setPreferredSize(new Dimension(90, 15));
            this.setMinimumSize(new Dimension(90, 15));
            this.setBackground(Color.white);
            if (index == -1) {
                this.setBorder(this._whiteBorder);
                // Index -1 is the closed combo's own display cell, so the shade follows the list's
                // selected index rather than the value passed in (the lightest while none is).
                this._icon.setColor(this.panel.getBackgroundColor(Math.max(list.getSelectedIndex(), 0)));
            }
            else {
                // List rows are shaded by their parsed value, so value "3" uses
                // getBackgroundColor(3), and are outlined in blue when selected.
                final int level = Integer.parseInt(((Element)value).stringValue());
                this.setBorder(isSelected ? this._blueBorder : this._whiteBorder);
                this._icon.setColor(this.panel.getBackgroundColor(level));
            }
            this.setIcon(this._icon);
            String string = "--";
            if (value != null) {
                // Shown one higher than stored, so "0" appears as "(1)"; a null value, as in the
                // closed combo with no selection, shows no text.
                final String displayed = Integer.toString(Integer.parseInt(((Element)value).stringValue()) + 1);
                this.setText("(" + displayed + ")");
            }
            else {
                this.setText("");
            }
            return this;
        }
        
        DarknessRenderer(final GradedDarknessPanel panel) {
            this.panel = panel;
            this._icon = panel.new DarknessIcon();
            this._whiteBorder = BorderFactory.createLineBorder(Color.white, 2);
            this._blueBorder = BorderFactory.createLineBorder(Color.blue, 2);
        }
    }
    
    /**
     * A fixed-size swatch whose fill colour is changed through setColor before each use.
     */
    class DarknessIcon implements Icon
    {
        private Color color;
        private int w;
        private int h;
        
        public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
            graphics.setColor(Color.black);
            // Draws a one-pixel black outline inside w by h and fills the inside; at the default
            // 60x15 the fill is 58x13, starting at (x+1, y+1).
            graphics.drawRect(x, y, this.w - 1, this.h - 1);
            graphics.setColor(this.color);
            graphics.fillRect(x + 1, y + 1, this.w - 2, this.h - 2);
        }
        
        public Color getColor() {
            return this.color;
        }
        
        public void setColor(final Color color) {
            this.color = color;
        }
        
        public int getIconWidth() {
            return this.w;
        }
        
        public int getIconHeight() {
            return this.h;
        }
        
        /**
         * Defaults to a gray 60x15 swatch; users replace the colour through setColor before it is
         * painted.
         */
        public DarknessIcon() {
            this(Color.gray, 60, 15);
        }
        
        public DarknessIcon(final Color color, final int w, final int h) {
            this.color = color;
            this.w = w;
            this.h = h;
        }
    }
}
