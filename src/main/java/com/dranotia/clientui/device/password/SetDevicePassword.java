/*
 * Builds a Swing panel for changing the password of the device named by the "Target" option, and
 * sends the change to a "settingManager" service through the inherited conduit. Typing in any of
 * the three password fields fires the document listener, which turns the light green only when the
 * new and confirm fields match; Apply is enabled only while it is green. Apply checks the new
 * password's length, that it differs from the old one, and that the old one matches the cached
 * current value. It then re-reads the setting, compares again, and calls setPassword, which sends
 * the upper-cased new password and reports each result. initialize must run for the cached current
 * value and variable info to be filled.
 */
package com.dranotia.clientui.device.password;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SetDevicePassword extends MVPanel implements EventListener, DocumentListener
{
    /**
     * Raw "Target" option value; initialize and onApply send it as one list entry, while
     * setPassword splits it on semicolons, so "p1;p2" gives two entries there.
     */
    String _printer;

    MVPButton _applyButton, _cancelButton;

    private JPasswordField _oldPassword, _newPassword, _confirmPassword;

    private IndicatorLight _light2;

    /**
     * Last "variableInformation" map read from the server; setPassword sends it back as "info",
     * and it is null until a read finds that key.
     */
    Element _variableInfo;

    /**
     * Last "current" value read by initialize or onApply; while it is null, the mismatch check in
     * onApply fails for any old password that differs from the new one.
     */
    private String _currentPassword;

    public void buildGUI()
    {
        JPanel panel2;
        Container contentpanel;

        contentpanel = new JPanel(new BorderLayout());

        panel2 = new JPanel(new GridBagLayout());
        panel2.setBackground(Color.white);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        // GridBagConstraints starts gridy at RELATIVE (-1), so this increment puts the first row
        // at 0, giving rows 0, 1 and 2 for the three fields.
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(3, 3, 3, 3);

        panel2.add(new MVPLabel("CurrentPassword", _oldPassword), gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        _oldPassword.getDocument().addDocumentListener(this);

        panel2.add(_oldPassword, gbc);

        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy++;

        panel2.add(new MVPLabel("NewPassword", _newPassword), gbc);

        gbc.gridx++;
        _newPassword.getDocument().addDocumentListener(this);

        panel2.add(_newPassword, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1.0;

        panel2.add(new MVPLabel("ConfirmNewPassword", _confirmPassword), gbc);

        gbc.gridx++;
        _confirmPassword.getDocument().addDocumentListener(this);

        panel2.add(_confirmPassword, gbc);

        gbc.gridx++;
        // The light and help button sit in columns 2 and 3 of the confirm row; weightx stays 0.1
        // for the help button too, because it is not reset.
        gbc.weightx = 0.1;
        _light2.setBackground(Color.white);

        panel2.add(_light2, gbc);

        JComponent help = new MVPHelpButton(_confirmPassword, "AccountConfirmPassword");
        help.setBackground(Color.white);

        gbc.gridx++;

        panel2.add(help, gbc);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        panel.setBackground(Color.white);

        // Apply button

        _applyButton = new MVPButton("Apply");
        // Starts disabled and is enabled only by checkStatusOfLights once the new and confirm
        // fields match.
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                onApply();
            }
        });
        
        panel.add(_applyButton);

        contentpanel.add(panel2, BorderLayout.WEST);
        add(contentpanel, BorderLayout.WEST);
        add(panel, BorderLayout.SOUTH);

        
    }

    public void initialize()
    {
        Element settings;

        MapElem identifiers = new MapElem();
        ListElem settingsList = new ListElem();
        ListElem printerList = new ListElem();

        identifiers.addChild("typeName", new StringElem("deviceIdList"));
        printerList.add(new StringElem(_printer));
        identifiers.addChild("typeData", printerList);
        identifiers.addChild("settingType", new StringElem("PrintServer"));
        settingsList.add(new StringElem("general.password"));

        try {
            // Arguments are one identifier map, naming the device and setting type, and one list
            // holding the setting name "general.password".
            settings = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(identifiers).add(settingsList));

            // If the call throws or the reply lacks these keys, the exception is ignored and both
            // cached fields keep their previous values.
            if (settings instanceof MapElem) {
                MapElem setting;
                if (settings.hasChild("general.password")) {
                    setting = (MapElem) (settings.getChild("general.password"));
                    if (setting.hasChild("variableInformation"))
                        _variableInfo = (MapElem) setting.getChild("variableInformation");
                    if (setting.hasChild("current"))
                        _currentPassword = setting.getChild("current").stringValue();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void onApply()
    {
        Element settings;

        MapElem identifiers = new MapElem();
        ListElem settingsList = new ListElem();
        ListElem printerList = new ListElem();

        identifiers.addChild("typeName", new StringElem("deviceIdList"));
        printerList.add(new StringElem(_printer));
        identifiers.addChild("typeData", printerList);
        identifiers.addChild("settingType", new StringElem("PrintServer"));
        settingsList.add(new StringElem("general.password"));

        String oldPassword = new String(_oldPassword.getPassword());
        String newPassword = new String(_newPassword.getPassword());

        // New passwords of 0 to 8 characters go on to the other checks; for example, a 9-character
        // password goes straight to the InvalidPasswordLength message.
        if (newPassword.length() < 9) {
            // The comparison ignores case, so old "abc" and new "ABC" count as equal and are
            // rejected.
            if (oldPassword.toUpperCase().equals(newPassword.toUpperCase())) {
                // Clearing the fields fires the document listener, which sees two empty fields as
                // equal and re-enables Apply, so the disable must come after the clears.
                _oldPassword.setText("");
                _confirmPassword.setText("");
                _newPassword.setText("");
                _applyButton.setEnabled(false);
                eventOccurred(this, new String(VisualProxy._labels.getString("Oldpasswordmatcheswithnewpassword")), 5);
            } else if (!oldPassword.toUpperCase().equals(_currentPassword)) {
                _oldPassword.setText("");
                _confirmPassword.setText("");
                _newPassword.setText("");
                _applyButton.setEnabled(false);
                eventOccurred(this, new String(VisualProxy._labels.getString("Existingpasswordmismatch")), 5);
            } else {
                try {
                    // Re-reads the setting so the final check uses the server's value at apply
                    // time rather than the one cached by initialize.
                    settings = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(identifiers).add(settingsList));

                    if (settings instanceof MapElem) {
                        MapElem setting;
                        if (settings.hasChild("general.password")) {
                            setting = (MapElem) (settings.getChild("general.password"));
                            if (setting.hasChild("variableInformation"))
                                _variableInfo = (MapElem) setting.getChild("variableInformation");
                            if (setting.hasChild("current")) {
                                // If the reply has no "current" key, neither setPassword nor a
                                // message runs.
                                if (setting.getChild("current").stringValue().equals(new String(_oldPassword.getPassword()).toUpperCase())) {
                                    setPassword();
                                } else {
                                    eventOccurred(this, new String(VisualProxy._labels.getString("InvalidPassword")), 5);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            eventOccurred(this, new String(VisualProxy._labels.getString("InvalidPasswordLength")), 5);
            _oldPassword.setText("");
            _confirmPassword.setText("");
            _newPassword.setText("");
            _applyButton.setEnabled(false);
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
        // Queues a repaint of the whole panel after this event so the light's new colour is drawn.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                SetDevicePassword.this.repaint();
            }
        });

        // Two empty fields compare equal, so clearing every field, or typing only in the old
        // field, turns the light green.
        String firstPassword = new String(_newPassword.getPassword());
        String secondPassword = new String(_confirmPassword.getPassword());

        // Set lights

        if (firstPassword.equals(secondPassword)) // Comparison between new password & confirm password
            _light2.setColor(Color.green);
        else
            _light2.setColor(Color.red);

        checkStatusOfLights();
    }

    /**
     * Only the new/confirm match gates the button; the old password and length rules are checked
     * later, in onApply.
     */
    void checkStatusOfLights()
    {
        // Check status of the lights to enable/disable the Apply button accordingly

        if (_light2.getColor() != Color.green) {
            _applyButton.setEnabled(false);
        } else
            _applyButton.setEnabled(true);
    }

    public void event(String event, String objectName, Element msgArgs)
    {
    }

    public void setPassword()
    {
        String pin = null;

        MapElem identifiers = new MapElem();
        identifiers.addChild("settingType", new StringElem("PrintServer"));
        identifiers.addChild("typeName", new StringElem("deviceIdList"));

        String password = new String(_newPassword.getPassword());
        // The value is upper-cased, matching the upper-cased comparisons made in onApply.
        MapElem settings = new MapElem().add("setting", new StringElem("general.password")).add("value", password.toUpperCase());
        settings.addChild("info", _variableInfo);

        ListElem printerList = new ListElem();
        // A target without semicolons yields one token, so printerList then holds the whole string
        // as a single entry.
        StringTokenizer tokens = new StringTokenizer(_printer, ";");

        while (tokens.hasMoreTokens()) {
            pin = tokens.nextToken();

            printerList.add(pin);
        }

        identifiers.addChild("typeData", printerList);

        try {
            // SetSetting takes four arguments: the id returned here, the identifiers, a list
            // holding this one setting map, and a NullElem.
            Element clientId = _conduit.callMethod("settingManager", "GetUniqueId");
            Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(clientId).add(identifiers)
                    .add(new ListElem().add(settings)).add(NullElem.getInstance()));

            // Fields are cleared before the results are read, so they are emptied on failure as
            // well as on success.
            _oldPassword.setText("");
            _confirmPassword.setText("");
            _newPassword.setText("");

            _applyButton.setEnabled(false);

            // One message is shown per result entry, and each entry must carry a "state" child.
            Enumeration keys = results.getChildren();

            while (keys.hasMoreElements()) {
                Element key = (Element) keys.nextElement();

                if (key.getChild("state").stringValue().equals("SUCCESS")) {
                    eventOccurred(this, new String(VisualProxy._labels.getString("Successfullysetpasswordfortheselecteddevice")),
                            7);
                    // Refreshes _currentPassword so the next Apply checks the old password against
                    // the value just set.
                    initialize();
                } else {
                    eventOccurred(this, new String(VisualProxy._labels.getString("Failedtosetpasswordfortheselecteddevice")),
                            5);
                }
            }

        } catch (Exception ex) {
        }
    }

    // Constructor

    public SetDevicePassword(OutputConduit conduit, Hashtable options)
    {
        super(conduit);
        // The fields and light must exist before buildGUI, which attaches listeners to them and
        // adds them to the layout.
        _oldPassword = new JPasswordField(17);
        _newPassword = new JPasswordField(17);
        _confirmPassword = new JPasswordField(17);
        _light2 = new IndicatorLight(Color.green);

        // The options table must hold a String under "Target"; any other type fails the cast here.
        _printer = (String) (options.get("Target"));

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBackground(Color.white);

        buildGUI();

    }

}
