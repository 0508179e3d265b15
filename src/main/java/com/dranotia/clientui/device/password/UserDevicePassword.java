/*
 * A Swing panel checks whether each target named in a semicolon-separated "Target" option is
 * already authorized, and either shows a confirmation label or builds a password row with an Apply
 * button. A target counts as authorized if the server conduit reports its adapter authorized or if
 * its device name is in a session table held by the LocalConduit singleton. That table arrives
 * asynchronously through dataUpdate or dataRequestFailed, which release a latch the check waits
 * on. onApply compares the typed password with the value stored by initialize, so initialize must
 * run first; on a match it adds the printer to the session table and writes it back, and
 * setDataSucceeded then posts a local notification.
 */
package com.dranotia.clientui.device.password;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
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
import java.util.EventListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserDevicePassword extends MVPanel implements EventListener, DocumentListener, DataListener, SetDataListener
{
    /**
     * Raw "Target" option; it may hold several ';'-separated targets, yet onApply uses it whole as
     * one object-name prefix.
     */
    String _printer;

    MVPButton _applyButton, _cancelButton;

    private JPasswordField _oldPassword;

    private String _passwordString;

    private LocalConduit _localConduit;

    /**
     * Session device table mirrored from the local conduit: dataUpdate replaces it and onApply
     * adds the current printer to it.
     */
    Hashtable _localConduitDeviceList;

    /** Counted down when the local conduit has answered the authorized device list. */
    CountDownLatch _localAnswer;

    Element _variableInfo;

    /**
     * Result for the most recently checked target; the constructor stops at the first false.
     */
    boolean _state;

    /**
     * Called only when some target is unauthorized; it relies on the constructor having created
     * _oldPassword, since the label and the document listener both refer to it.
     */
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
        // gridy starts as RELATIVE (-1), so this increment puts the row at 0.
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(3, 3, 3, 3);

        panel2.add(new MVPLabel("DevicePassword", _oldPassword), gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        // Every edit goes through changedUpdate, which toggles Apply.
        _oldPassword.getDocument().addDocumentListener(this);

        panel2.add(_oldPassword, gbc);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        panel.setBackground(Color.white);

        _applyButton = new MVPButton("Apply", MVPButton.DEFAULT_BUTTON);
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

    /**
     * Asks the setting manager for the PrintServer setting "general.password" of this printer; the
     * reply is a map keyed by setting name.
     */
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
            settings = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(identifiers).add(settingsList));

            if (settings instanceof MapElem) {
                MapElem setting;
                if (settings.hasChild("general.password")) {
                    setting = (MapElem) (settings.getChild("general.password"));
                    if (setting.hasChild("variableInformation"))
                        _variableInfo = (MapElem) setting.getChild("variableInformation");
                    if (setting.hasChild("current"))
                        _passwordString = setting.getChild("current").stringValue();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void onApply()
    {
        String deviceName;

        MapElem listOfAuthenticateDevices = new MapElem();

        String password = new String(_oldPassword.getText());

        // Only entries shorter than 9 characters are compared: 8 characters go on, 9 give
        // InvalidPasswordLength.
        if (password.length() < 9) {
            try {
                // The typed text is upper-cased before comparing, so typing "abc" matches a stored
                // "ABC" but not a stored "abc".
                if (_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) {

                    deviceName = _conduit.getData(_printer + ".getName").stringValue();

                    _localConduitDeviceList.put(_printer, deviceName);

                    // The table is wrapped in a MapElem under "AuthorizedDeviceList", the same
                    // layout dataUpdate reads back.
                    listOfAuthenticateDevices.add("AuthorizedDeviceList", _localConduitDeviceList);

                    Hashtable table = new Hashtable(1);

                    table.put("SessionBased.AuthorizedDeviceList", listOfAuthenticateDevices);
                    // The write is asynchronous; this panel gets setDataSucceeded or
                    // setDataFailed.
                    _localConduit.setData(table, this);

                    _oldPassword.setText("");
                    _applyButton.setEnabled(false);
                    // Each branch clears the field and disables Apply, so a new entry is needed
                    // for another try.
                    eventOccurred(this, new String(VisualProxy._labels.getString("SuccessfullyEnteredPasswordForThisSession")),
                            7);
                } else {
                    eventOccurred(this, new String(VisualProxy._labels.getString("InvalidPassword")), 5);
                    _oldPassword.setText("");
                    _applyButton.setEnabled(false);
                }
            } catch (Exception e) {
            }
        } else {
            eventOccurred(this, new String(VisualProxy._labels.getString("InvalidPasswordLength")), 5);
            _oldPassword.setText("");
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

    /**
     * insertUpdate and removeUpdate forward here, so every change to the text re-evaluates Apply.
     */
    public void changedUpdate(DocumentEvent e)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                UserDevicePassword.this.repaint();
            }
        });

        // Apply is enabled only while the field holds at least one character.
        if (_oldPassword.getPassword().length > 0 && _oldPassword != null)
            _applyButton.setEnabled(true);
        else
            _applyButton.setEnabled(false);
    }

    public void event(String event, String objectName, Element msgArgs)
    {
    }

    public void setDataSucceeded(Vector items)
    {
        // Runs after onApply's write is accepted, so other listeners of the local conduit learn
        // the session table changed.
        _localConduit.notifyLocalEvent("modifiedLocalEntry");
    }

    public void setDataFailed(SetDataException e)
    {
    }

    public void dataRequestFailed(GetDataException e)
    {
        // Counting down on failure too keeps checkTargetAuthorizedState from waiting forever; the
        // old table is then kept.
        _localAnswer.countDown();
    }

    public void dataUpdate(Hashtable values)
    {
        Object item;

        item = values.get("SessionBased.AuthorizedDeviceList");
        MapElem mapElem1 = (MapElem) item;

        if (mapElem1.hasChild("AuthorizedDeviceList")) {
            // The table is replaced only if the reply has the key; the latch is released either
            // way.
            _localConduitDeviceList = (Hashtable) mapElem1.getChild("AuthorizedDeviceList").objectValue();
        }
        _localAnswer.countDown();
    }

    /* checks if the target (printer or device name) is authorized on its adapter or is in the _localConduitDeviceList authorized devices list */

    boolean checkTargetAuthorizedState(String target)
    {
        // A null or empty target is treated as authorized.
        boolean status = false;
        Element attachedDevices;
        String deviceName = new String();
        String pin = target;

        if (pin != null && !pin.equals("")) {

            // The first 22 characters are dropped; devName is used only for the prefix tests,
            // while server queries use the full pin.
            String devName = pin.substring(22);

            Vector objectNames = new Vector(1, 1);
            objectNames.addElement("SessionBased.AuthorizedDeviceList");

            // A fresh latch is made before each request so that only this request's answer
            // releases it.
            _localAnswer = new CountDownLatch(1);
            _localConduit.getData(objectNames, this);

            // Names starting with "prtSnmp" count as authorized at once, though the local request
            // has still been sent.
            if (!(devName.startsWith("prtSnmp"))) {

                if (devName.startsWith("prt")) {
                    try {
                        // For "prt" targets, the name of the last MapElem among the connected
                        // devices becomes deviceName.
                        attachedDevices = _conduit.getData(pin + ".connectedDevices");

                        ElementIterator iter = attachedDevices.iterator();

                        while (iter.hasNext()) {
                            Element e = iter.next();

                            if (e instanceof MapElem) {
                                deviceName = e.getChild("name").stringValue();
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    deviceName = pin;
                }

                try {

                    // The server is queried before waiting, so both answers are pending at the
                    // same time.
                    boolean authorized = _conduit.getData(deviceName + ".getAdapterAuthorizedState").booleanValue();

                    // the local conduit answers on its own thread, maybe only after the server's answers
                    _localAnswer.await();
                    boolean containsKey = _localConduitDeviceList.containsKey(deviceName);

                    if (authorized || containsKey)
                        status = true;

                } catch (Exception ex) {
                }
            } else
                status = true;
        } else
            status = true;

        // Any exception in the server query or the wait leaves status false.
        return status;
    }

    // Constructor

    public UserDevicePassword(OutputConduit conduit, Hashtable options)
    {
        super(conduit);

        _localConduit = LocalConduit.getInstance();
        _localConduitDeviceList = new Hashtable();
        _oldPassword = new JPasswordField(17);

        // Must be present, since the tokenizer below reads it.
        _printer = (String) (options.get("Target"));

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBackground(Color.white);

        StringTokenizer tokens = new StringTokenizer(_printer, ";");

        while (tokens.hasMoreTokens()) {
            String pin = tokens.nextToken();

            // For "A;B" with A authorized and B not, the loop ends at B with _state false and
            // buildGUI runs.
            _state = checkTargetAuthorizedState(pin);

            if (!_state) //device is not authorized to the client
            {
                break;
            }

        }

        if (_state) {

            JPanel panel2 = new JPanel(new GridBagLayout());
            panel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel2.setBackground(Color.white);

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;

            panel2.add(new MVPLabel("UserAuthorizedForTheDevice"), gbc);

            add(panel2, BorderLayout.NORTH);

            // Layout refresh is deferred to the event thread, after the label is added.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    UserDevicePassword.this.revalidate();
                    UserDevicePassword.this.repaint();
                }
            });
        } else {
            buildGUI();
        }

    }

}
