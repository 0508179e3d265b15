/*
 * Loads and saves a directory-authentication setup: either Kerberos (KDC host and domain) or LDAP
 * (server, port, base DN, user attribute, optional SSL keystore), plus a service account name and
 * password, all read from and written to a remote administrator object through the inherited
 * conduit. A caller sets the mechanism with refresh or setAuthenticationMechanism; initialize then
 * fetches the current settings, builds two tabs with buildGUI and fills them in. Each edit in a
 * watched field runs changedUpdate, which updates the password-match light and calls eventOccurred
 * to rebuild the Finish/Next/Back states in _panelInfo. onSynchronize later writes the field
 * values back, counting each remote call on a SynchronizationMonitor. A password dialog opened
 * from the change-password label returns its result through dialogAboutToClose, and the
 * constructor's table supplies "accountsObject" and "operation".
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as DocumentListener so that edits in its own text fields call back into it, and as
 * MVDialogListener so that the change-password dialog can hand back a new keystore password.
 */
public class LDAPPanel extends MVPanel implements DocumentListener, MVDialogListener {
    /**
     * Icon used on every tab that initialize creates; it stays null if the image failed to load.
     */
    static ImageIcon _userIcon;
    static ImageIcon _mvpServerIcon;
    /**
     * Resource folder that the static block prefixes to the image name.
     */
    static final String PATH = "/graphics/tasks/";
    /**
     * SSL flag read from the server in LDAP mode; when it is true, initialize clicks the SSL box
     * so the certificate row opens already visible.
     */
    boolean _sslStatus;

    static {
        // Both icons load the same image; an IOException is swallowed and leaves the icon null,
        // which JTabbedPane.addTab accepts as a tab with no icon.
        try {
            _userIcon = new ImageIcon(ImageLoader.getImage((new StringBuilder())
                    .append(PATH).append("About.gif").toString()));
            _mvpServerIcon = new ImageIcon(ImageLoader.getImage((new StringBuilder())
                    .append(PATH).append("About.gif").toString()));
        } catch (IOException ioexception) {
        }
    }

    /**
     * Starts red and turns green when the two password fields match at an edit; onSynchronize
     * includes the account password only while this light is green.
     */
    IndicatorLight _passwordLight;
    /**
     * Starts red and is set green only in the Edit path of eventOccurred, when the typed
     * certificate password equals the stored keystore password; onSynchronize checks it before
     * sending a changed keystore password.
     */
    IndicatorLight _certificateLight;
    JTextField _serverAddressText;
    JPanel _panelBottom;
    JPasswordField _password1;
    JPasswordField _password2;
    JPasswordField _certificatePassword;
    JTextField _portText;
    JTextField _basednText;
    JTextField _kdcIpText;
    JTextField _domainNameText;
    JTextField _mvpUserName;
    JTextField _userAttributes;
    /**
     * Selected from the stored authType in initialize; onSynchronize does not read it and sends
     * "simple" as the auth type.
     */
    LimitedWidthComboBox _comboAuthenticate;
    /**
     * Kerberos settings fetched in initialize; onSynchronize compares its KDC and domain with the
     * edited ones to decide on the restart warning.
     */
    Element _kerberosMap;
    /**
     * LDAP settings from getLdapParameters; they are fetched in both modes but read only in the
     * LDAP path.
     */
    MapElem _otherLdapParams;
    /**
     * Created anew on each enabled click of the change-password label; shutDown unregisters the
     * proxy events from the last one.
     */
    MVDialog _dialog;
    MVPCheckBox _useSSL;
    MVPLabel _changePassword;
    /**
     * Remote object name taken from the constructor table; getAdmin on it yields the
     * administrator.
     */
    String _accountsObject;
    /**
     * Administrator object that every getter call and the PasswordPanel proxy are aimed at.
     */
    String _administrator;
    /**
     * Keystore password held by the server; in Edit mode the typed certificate password must equal
     * it before the change-password label, Finish and Next are enabled.
     */
    String _keyStorePassword;
    /**
     * PasswordPanel proxy requested during initialize in Edit mode; it is shown in the dialog and
     * read back in dialogAboutToClose.
     */
    VisualProxy _passwordProxy;
    /**
     * Table passed to the constructor; the keys "accountsObject" and "operation" are read from it.
     */
    Hashtable _hash;
    /**
     * Registration handed to the dialog: "Object" is this panel and "param" is an empty string.
     */
    Hashtable _hashListener;
    /**
     * Button-state table rebuilt on each eventOccurred call and returned by getPanelInfo; it stays
     * null until the first call.
     */
    private Hashtable _panelInfo;
    /**
     * "Kerberos" selects the Kerberos fields, any other non-null value selects LDAP, and null
     * produces empty tabs and no button states.
     */
    private String _mechanism;
    /**
     * New keystore password taken from the dialog as it closes; it stays null until the dialog has
     * closed once.
     */
    private String _changedPasswordString;

    /**
     * Every document this panel listens to ends up here, not only the two password fields, so any
     * edit also refreshes the light and the button states. Whole contents are compared, so two
     * empty fields count as a match and turn the light green.
     */
    public void changedUpdate(DocumentEvent documentevent) {
        if (new String(_password1.getPassword())
                .equals(new String(_password2.getPassword())))
            _passwordLight.setColor(Color.green);
        else
            _passwordLight.setColor(Color.red);
        // This panel is passed as the source; the empty string argument is not read by
        // eventOccurred.
        eventOccurred(this, new String(), 1);
    }

    // Recomputes the Finish/Next/Back button states; eventType 1 also forwards them to the parent.
    public boolean eventOccurred(Object source, Object argument, int eventType) {
        // Replaced on every call. When no branch below applies (a null mechanism, or LDAP before
        // _useSSL exists), it holds only the "panel" entry and no button state.
        _panelInfo = new Hashtable();
        _panelInfo.put("panel", new Integer(1));
        boolean handled = false;
        // Kerberos: Finish needs both the KDC and the domain to be non-blank after trimming; Next
        // stays off and Back stays on in both outcomes.
        if (_mechanism != null && _mechanism.equals("Kerberos")) {
            boolean kerberosFieldsFilled = _kdcIpText.getText().trim().length() > 0
                    && _domainNameText.getText().trim().length() > 0;
            if (kerberosFieldsFilled) {
                Hashtable buttonState = new Hashtable();
                buttonState.put("Finish", new Boolean(true));
                buttonState.put("Next", new Boolean(false));
                buttonState.put("Back", new Boolean(true));
                _panelInfo.put("buttonState", buttonState);
                if (eventType == 1) super.eventOccurred(this, _panelInfo, 1);
                handled = true;
            } else {
                Hashtable buttonState = new Hashtable();
                buttonState.put("Finish", new Boolean(false));
                buttonState.put("Next", new Boolean(false));
                buttonState.put("Back", new Boolean(true));
                _panelInfo.put("buttonState", buttonState);
                if (eventType == 1) super.eventOccurred(this, _panelInfo, 1);
                handled = true;
            }
        } else if (_mechanism != null) {
            // LDAP: all four required fields must be non-blank after trimming; for example, a port
            // of "  " trims to empty and leaves Finish off.
            boolean fieldsFilled = _serverAddressText.getText().trim().length() > 0
                    && _portText.getText().trim().length() > 0
                    && _basednText.getText().trim().length() > 0
                    && _userAttributes.getText().trim().length() > 0;
            // _useSSL is created late in initialize, so the document events fired while the first
            // initialize fills the fields find it null and produce no button state.
            if (_useSSL != null && _useSSL.isSelected()) {
                if (fieldsFilled) {
                    // Edit mode: the typed certificate password is compared with the stored
                    // keystore password. This step requires _hash to hold "operation".
                    if (((String) _hash.get("operation")).equals("Edit")) {
                        // On a match the light turns green, the label becomes an enabled blue
                        // underlined link with the hand cursor (predefined cursor 12), and all
                        // three buttons are enabled.
                        if (_keyStorePassword != null
                                && _keyStorePassword
                                .equals(new String(_certificatePassword
                                        .getPassword()))) {
                            _certificateLight.setColor(Color.green);
                            _changePassword.setForeground(Color.BLUE);
                            // The anonymous border paints only a one-pixel line along the bottom
                            // edge so the label looks underlined; its insets of 1 keep the text
                            // clear of that line.
                            _changePassword
                                    .setBorder(new javax.swing.border.Border() {

                                        public void paintBorder(Component c,
                                                Graphics g, int x, int y, int width, int height) {
                                            g.setColor(Color.BLUE);
                                            g.drawLine(0, height - 1,
                                                    width - 1, height - 1);
                                        }

                                        public Insets getBorderInsets(
                                                Component c) {
                                            return new Insets(1, 1, 1, 1);
                                        }

                                        public boolean isBorderOpaque() {
                                            return true;
                                        }

                                    });
                            // Repaint and revalidate make the new border and colour show at once
                            // instead of on the next layout.
                            _changePassword.repaint();
                            _changePassword.revalidate();
                            _changePassword.setCursor(Cursor
                                    .getPredefinedCursor(12));
                            _changePassword.setEnabled(true);
                            Hashtable buttonState = new Hashtable();
                            buttonState.put("Finish", new Boolean(true));
                            buttonState.put("Next", new Boolean(true));
                            buttonState.put("Back", new Boolean(true));
                            _panelInfo.put("buttonState", buttonState);
                            if (eventType == 1)
                                super.eventOccurred(this, _panelInfo, 1);
                            handled = true;
                        } else {
                            _certificateLight.setColor(Color.red);
                            _changePassword.setForeground(Color.gray);
                            _changePassword
                                    .setBorder(new javax.swing.border.Border() {

                                        public void paintBorder(Component c,
                                                Graphics g, int x, int y, int width, int height) {
                                            g.setColor(Color.gray);
                                            g.drawLine(0, height - 1,
                                                    width - 1, height - 1);
                                        }

                                        public Insets getBorderInsets(
                                                Component c) {
                                            return new Insets(1, 1, 1, 1);
                                        }

                                        public boolean isBorderOpaque() {
                                            return true;
                                        }

                                    });
                            _changePassword.repaint();
                            _changePassword.revalidate();
                            _changePassword.setCursor(Cursor
                                    .getDefaultCursor());
                            _changePassword.setEnabled(false);
                            Hashtable buttonState = new Hashtable();
                            buttonState.put("Finish", new Boolean(false));
                            buttonState.put("Next", new Boolean(false));
                            buttonState.put("Back", new Boolean(true));
                            _panelInfo.put("buttonState", buttonState);
                            if (eventType == 1)
                                super.eventOccurred(this, _panelInfo, 1);
                            handled = true;
                        }
                    } else if (fieldsFilled) {
                        if (_useSSL != null && _useSSL.isSelected()) {
                            Hashtable buttonState = new Hashtable();
                            buttonState.put("Finish", new Boolean(true));
                            buttonState.put("Next", new Boolean(true));
                            buttonState.put("Back", new Boolean(true));
                            _panelInfo.put("buttonState", buttonState);
                            if (eventType == 1)
                                super.eventOccurred(this, _panelInfo, 1);
                            handled = true;
                        } else {
                            Hashtable buttonState = new Hashtable();
                            buttonState.put("Finish", new Boolean(true));
                            buttonState.put("Next", new Boolean(false));
                            buttonState.put("Back", new Boolean(true));
                            _panelInfo.put("buttonState", buttonState);
                            if (eventType == 1)
                                super.eventOccurred(this, _panelInfo, 1);
                            handled = true;
                        }
                    } else {
                        Hashtable buttonState = new Hashtable();
                        buttonState.put("Finish", new Boolean(false));
                        buttonState.put("Next", new Boolean(false));
                        buttonState.put("Back", new Boolean(true));
                        _panelInfo.put("buttonState", buttonState);
                        if (eventType == 1)
                            super.eventOccurred(this, _panelInfo, 1);
                        handled = true;
                    }
                } else {
                    Hashtable buttonState = new Hashtable();
                    buttonState.put("Finish", new Boolean(false));
                    buttonState.put("Next", new Boolean(false));
                    buttonState.put("Back", new Boolean(true));
                    _panelInfo.put("buttonState", buttonState);
                    if (eventType == 1)
                        super.eventOccurred(this, _panelInfo, 1);
                    handled = true;
                }
            } else if (_useSSL != null)
                if (fieldsFilled) {
                    Hashtable buttonState = new Hashtable();
                    buttonState.put("Finish", new Boolean(true));
                    buttonState.put("Next", new Boolean(false));
                    buttonState.put("Back", new Boolean(true));
                    _panelInfo.put("buttonState", buttonState);
                    if (eventType == 1)
                        super.eventOccurred(this, _panelInfo, 1);
                    handled = true;
                } else {
                    Hashtable buttonState = new Hashtable();
                    buttonState.put("Finish", new Boolean(false));
                    buttonState.put("Next", new Boolean(false));
                    buttonState.put("Back", new Boolean(true));
                    _panelInfo.put("buttonState", buttonState);
                    if (eventType == 1)
                        super.eventOccurred(this, _panelInfo, 1);
                    handled = true;
                }
        }
        // True when a branch built a button state; false for a null mechanism and for LDAP before
        // the SSL box exists.
        return handled;
    }

    /**
     * Rebuilds the whole panel from server data. If getAdmin fails, the stack trace is printed and
     * the method returns before any layout is set or built.
     */
    public void initialize() {
        _accountsObject = (String) _hash.get("accountsObject");
        try {
            _administrator = _conduit.callMethod(_accountsObject, "getAdmin")
                    .stringValue();
        } catch (MethodException _ex) {
            _ex.printStackTrace();
            return;
        }
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // 18 is GridBagConstraints.NORTHWEST; the tab pane spans three columns and two rows.
        constraints.anchor = 18;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(5, 5, 10, 5);
        constraints.gridwidth = 3;
        constraints.gridheight = 2;
        JTabbedPane tabbedPane = null;
        // buildGUI registers this panel on the field documents, so the setText calls below fire
        // changedUpdate and eventOccurred while the values are filled in.
        Vector vector = buildGUI();
        if (_mechanism != null) {
            if (_mechanism.equals("Kerberos")) {
                try {
                    // Both fetches share one try block. If the second fails, the Kerberos map from
                    // the first is kept; if the first fails, an empty map stands in and the
                    // fill-in below is skipped.
                    _kerberosMap = (MapElem) _conduit.callMethod(
                            _administrator, "getKerberosConfiguration",
                            new ListElem());
                    _otherLdapParams = (MapElem) _conduit.callMethod(
                            _administrator, "getLdapParameters", new ListElem());
                } catch (MethodException _ex) {
                    _ex.printStackTrace();
                    if (_kerberosMap == null)
                        _kerberosMap = new MapElem();
                }
                // Clears components left by an earlier initialize before the new panel is added at
                // the end.
                removeAll();
                if (_kerberosMap.getNumChildren() > 0) {
                    _kdcIpText.setText(_kerberosMap.getChild("currentKDC")
                            .stringValue());
                    _domainNameText.setText(_kerberosMap.getChild(
                            "currentKerberosDomain").stringValue());
                    _mvpUserName.setText(_kerberosMap.getChild("mvpDN")
                            .stringValue());
                    String password = _kerberosMap.getChild("mvpPassword")
                            .stringValue();
                    // An empty stored password leaves both fields blank. A non-empty one fills
                    // both: after the first setText the fields differ and the light is red, and
                    // after the second they match and it turns green, so onSynchronize sends the
                    // password again.
                    if (password.length() > 0) {
                        _password1.setText(password);
                        _password2.setText(password);
                    }
                }
                // Tab order follows buildGUI's vector: element 0 holds the Kerberos fields and
                // element 1 the service account.
                tabbedPane = new JTabbedPane();
                tabbedPane
                        .addTab(VisualProxy._labels.getString("KerberosConfiguration"),
                                _userIcon, (JPanel) vector.elementAt(0),
                                VisualProxy._labels
                                        .getString("KerberosConfiguration"));
                tabbedPane.addTab(
                        VisualProxy._labels.getString("MVPServer"), _userIcon,
                        (JPanel) vector.elementAt(1),
                        VisualProxy._labels.getString("MVPServer"));
                constraints.weightx = 2D;
                constraints.weighty = 4D;
                // fill 2 is HORIZONTAL for the tabs; the spacer panel below uses fill 3, which is
                // VERTICAL.
                constraints.fill = 2;
                panel.add(tabbedPane, constraints);
                // In Kerberos mode the bottom panel holds only a blank label, which serves as a
                // spacer.
                _panelBottom = new JPanel(new BorderLayout());
                _panelBottom.add(new JLabel(" "), "Center");
                constraints.gridy++;
                constraints.fill = 3;
                constraints.weighty = 1.0D;
                panel.add(_panelBottom, constraints);
            } else {
                // LDAP parameters, keystore password and SSL flag are read in one try block; a
                // failure keeps whatever was read before it and substitutes an empty parameter map
                // if none was read.
                try {
                    _otherLdapParams = (MapElem) _conduit.callMethod(
                            _administrator, "getLdapParameters", new ListElem());
                    _keyStorePassword = _conduit.callMethod(_administrator,
                            "getKeystorePassword", new ListElem()).stringValue();
                    _sslStatus = _conduit.callMethod(_administrator,
                            "getSSLStatus", new ListElem()).booleanValue();
                } catch (MethodException _ex) {
                    _ex.printStackTrace();
                    if (_otherLdapParams == null)
                        _otherLdapParams = new MapElem();
                }
                // Fields are filled only when the server returned parameters; the stored password
                // fills both password fields only when it is non-empty.
                if (_otherLdapParams.getNumChildren() > 0) {
                    _serverAddressText.setText(_otherLdapParams.getChild(
                            "serverAddress").stringValue());
                    _portText.setText(_otherLdapParams.getChild("port")
                            .stringValue());
                    _basednText.setText(_otherLdapParams.getChild("baseDN")
                            .stringValue());
                    _mvpUserName.setText(_otherLdapParams.getChild("mvpDN")
                            .stringValue());
                    _userAttributes.setText(_otherLdapParams.getChild(
                            "userAttribute").stringValue());
                    String authType = _otherLdapParams.getChild("authType")
                            .stringValue();
                    // Only the first letter is upper-cased before the item is selected; for
                    // example, "simple" becomes "Simple".
                    _comboAuthenticate.setSelectedItem((new StringBuffer())
                            .append(authType.substring(0, 1).toUpperCase())
                            .append(authType.subSequence(1, authType.length())).toString());
                    String password = _otherLdapParams.getChild("mvpPassword")
                            .stringValue();
                    if (password.length() > 0) {
                        _password1.setText(password);
                        _password2.setText(password);
                    }
                }
                removeAll();
                tabbedPane = new JTabbedPane();
                tabbedPane.addTab(VisualProxy._labels.getString("Users"),
                        _userIcon, (JPanel) vector.elementAt(0));
                tabbedPane.addTab(
                        VisualProxy._labels.getString("MVPServer"), _userIcon,
                        (JPanel) vector.elementAt(1));
                constraints.weightx = 2D;
                constraints.weighty = 2D;
                // fill 1 is BOTH, so the LDAP tabs stretch in both directions.
                constraints.fill = 1;
                panel.add(tabbedPane, constraints);
                _panelBottom = new JPanel(new GridBagLayout());
                GridBagConstraints bottomConstraints = new GridBagConstraints();
                bottomConstraints.gridx = 0;
                bottomConstraints.gridy = 0;
                bottomConstraints.gridwidth = 1;
                bottomConstraints.weightx = 1.0D;
                bottomConstraints.anchor = 18;
                // A new checkbox is made on each initialize; the previous one went away with
                // removeAll.
                _useSSL = new MVPCheckBox("UseSSL");
                // Row 0 of the bottom panel holds the SSL box and row 1 the certificate row.
                _panelBottom.add(_useSSL, bottomConstraints);
                // FlowLayout alignment 0 is LEFT, with a 5-pixel horizontal gap. The panel is
                // final so that the SSL listener below can show and hide it.
                final JPanel panelCertificate = new JPanel(new FlowLayout(0, 5,
                        0));
                boolean toEnter = false;
                Object label = null;
                // Add prompts for a new certificate store password without a match light. Edit
                // prompts for the existing one and adds the light and the change-password label.
                if (((String) _hash.get("operation")).equals("Add")) {
                    toEnter = false;
                    label = new MVPLabel("EnterNewCertificateStorePassword");
                } else if (((String) _hash.get("operation")).equals("Edit")) {
                    toEnter = true;
                    label = new MVPLabel("EnterExistingCertificateStorePassword");
                }
                panelCertificate.add(((java.awt.Component) (label)));
                // FlowLayout lays the field out at its preferred size of 250 by 23 pixels.
                _certificatePassword.setPreferredSize(new Dimension(250, 23));
                _certificatePassword.setMinimumSize(new Dimension(250, 23));
                // Edits to the certificate password rerun changedUpdate and, through it, the
                // Edit-mode match check in eventOccurred.
                _certificatePassword.getDocument().addDocumentListener(this);
                panelCertificate.add(_certificatePassword);
                // The light appears only in Edit mode, the one mode that compares against a stored
                // keystore password.
                if (toEnter)
                    panelCertificate.add(_certificateLight);
                java.awt.Component helpButton = new MVPHelpButton(
                        _certificatePassword, "LDAPCertificatePassword");
                panelCertificate.add(helpButton);
                if (toEnter) {
                    _changePassword = new MVPLabel("ChangePassword");
                    _changePassword.setForeground(Color.gray);
                    _changePassword.setCursor(Cursor.getDefaultCursor());
                    // Starts gray, disabled and with the default cursor; eventOccurred enables it
                    // once the typed certificate password matches the stored one.
                    _changePassword.setBorder(new javax.swing.border.Border() {

                        public void paintBorder(Component c, Graphics g,
                                int x, int y, int width, int height) {
                            g.setColor(Color.gray);
                            g.drawLine(0, height - 1, width - 1, height - 1);
                        }

                        public Insets getBorderInsets(Component c) {
                            return new Insets(1, 1, 1, 1);
                        }

                        public boolean isBorderOpaque() {
                            return true;
                        }

                    });
                    _changePassword.setEnabled(false);
                    // The proxy is requested here, before any click, with the administrator name
                    // under "administrator", and each dialog reuses it.
                    Hashtable proxyParams = new Hashtable();
                    proxyParams.put("administrator", _administrator);
                    _passwordProxy = _conduit
                            .requestVisualProxy(
                                    "clientui.account.PasswordPanel",
                                    proxyParams);
                    java.awt.Component changePasswordComponent = _changePassword;
                    changePasswordComponent
                            .addMouseListener(new MouseAdapter() {

                                // Opens the dialog only while the label is enabled, that is, after
                                // the certificate password has matched.
                                public void mouseClicked(MouseEvent mouseevent) {
                                    if (_changePassword.isEnabled()) {
                                        // Each click builds a new dialog and registers it for
                                        // event types 2, 10 and 9 from the proxy, which shutDown
                                        // later unregisters. This panel is added as the dialog's
                                        // listener so that dialogAboutToClose can read the new
                                        // password.
                                        _dialog = new MVDialog(LDAPPanel.this,
                                                _conduit, _passwordProxy, 0,
                                                false, null, null);
                                        _dialog.registerForEvent(2,
                                                _passwordProxy);
                                        _dialog.registerForEvent(10,
                                                _passwordProxy);
                                        _dialog.registerForEvent(9,
                                                _passwordProxy);
                                        _hashListener = new Hashtable(2);
                                        _hashListener.put("Object",
                                                LDAPPanel.this);
                                        _hashListener.put("param", "");
                                        _dialog.addMVDialogListener(_hashListener);
                                        _dialog.show();
                                    }
                                }

                            });
                    panelCertificate.add(_changePassword);
                }
                bottomConstraints.gridy++;
                bottomConstraints.gridx = 0;
                bottomConstraints.weightx = 1.0D;
                bottomConstraints.fill = 2;
                _panelBottom.add(panelCertificate, bottomConstraints);
                // Stays hidden until the SSL box is selected.
                panelCertificate.setVisible(false);
                // Each toggle shows or hides the certificate row and forwards fresh button states;
                // the source argument passed is this listener, which eventOccurred does not read.
                _useSSL.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent actionevent) {
                        if (_useSSL.isSelected()) {
                            panelCertificate.setVisible(true);
                            eventOccurred(this, new String(), 1);
                        } else {
                            panelCertificate.setVisible(false);
                            eventOccurred(this, new String(), 1);
                        }
                    }

                });
                // doClick selects the box and runs the listener above, so when the server reports
                // SSL on, the certificate row starts visible and the button states are forwarded.
                if (_sslStatus)
                    _useSSL.doClick();
                // gridy moves down two rows because the tab pane spans rows 0 and 1, which puts
                // the bottom panel at row 2.
                constraints.gridy++;
                constraints.gridy++;
                constraints.weighty = 1.0D;
                constraints.fill = 1;
                panel.add(_panelBottom, constraints);
            }
        }
        // With a null mechanism nothing was placed in the grid, so an empty panel is added here.
        add(panel, "Center");
    }

    /**
     * Insertions are handled the same way as attribute changes.
     */
    public void insertUpdate(DocumentEvent documentevent) {
        changedUpdate(documentevent);
    }

    /**
     * Records the mechanism and rebuilds the panel. Event type 2 fills _panelInfo without
     * forwarding it, so getPanelInfo reflects the freshly loaded values.
     */
    public void refresh(Object obj) {
        _mechanism = (String) obj;
        initialize();
        eventOccurred(this, new String(), 2);
    }

    /**
     * Removals are handled the same way as attribute changes.
     */
    public void removeUpdate(DocumentEvent documentevent) {
        changedUpdate(documentevent);
    }

    /**
     * Only stores the mechanism; nothing is rebuilt until initialize or refresh runs.
     */
    public void setAuthenticationMechanism(String s) {
        _mechanism = s;
    }

    /**
     * Removes the three proxy registrations made for the last opened dialog before the inherited
     * shutdown runs; it skips this step if no dialog was ever opened.
     */
    public void shutDown() {
        if (_dialog != null && _passwordProxy != null) {
            _dialog.unregisterForEvent(2, _passwordProxy);
            _dialog.unregisterForEvent(10, _passwordProxy);
            _dialog.unregisterForEvent(9, _passwordProxy);
        }
        super.shutDown();
    }

    /**
     * Writes the panel's values to the administrator. Every setter call is counted with
     * incrementCalls first and then reported with methodSucceeded.
     */
    public void onSynchronize(SynchronizationMonitor synchronizationmonitor)
            throws MethodException {
        try {
            // Looks the administrator up again instead of using the one cached by initialize.
            String s = _conduit.callMethod(_accountsObject, "getAdmin")
                    .stringValue();
            if (_mechanism != null && _mechanism.equals("Kerberos")) {
                MapElem kerberosConfig = new MapElem();
                kerberosConfig.add("currentKDC", new StringElem(_kdcIpText.getText()
                        .trim()));
                kerberosConfig.add("currentKerberosDomain",
                        new StringElem(_domainNameText.getText().trim()));
                kerberosConfig.addChild("mvpDN", new StringElem(_mvpUserName.getText()
                        .trim()));
                // The password is added only when the light is green; a mismatched pair leaves
                // mvpPassword out of the map.
                if (_passwordLight.getColor().equals(Color.green))
                    kerberosConfig.addChild("mvpPassword", new StringElem(new String(
                            _password1.getPassword())));
                // Warns only when the earlier settings held both keys and either trimmed value
                // changed; for example, a KDC of "kdc1" edited to "kdc2" shows the warning.
                // Message type 2 is JOptionPane.WARNING_MESSAGE, and the modal dialog appears
                // before the save call.
                if (!(_kerberosMap instanceof NullElem)
                        && _kerberosMap.hasChild("currentKDC")
                        && _kerberosMap.hasChild("currentKerberosDomain")
                        && (!_kerberosMap.getChild("currentKDC").stringValue()
                        .equals(_kdcIpText.getText().trim()) || !_kerberosMap
                        .getChild("currentKerberosDomain").stringValue().equals(
                                _domainNameText.getText().trim())))
                    JOptionPane.showMessageDialog(
                            this,
                            VisualProxy._labels
                                    .getString("RestartTheServerToSeeTheEffectOfTheChanges"),
                            VisualProxy._labels
                                    .getString("ReStartTheMarkVisionServer"), 2);
                // The call is counted before it is sent with the monitor, and methodSucceeded with
                // null arguments then reports it.
                synchronizationmonitor.incrementCalls();
                _conduit.callMethod(s, "setKerberosConfiguration", new ListElem()
                        .add(kerberosConfig), synchronizationmonitor);
                synchronizationmonitor.methodSucceeded(null, null, null, null);
            } else if (_mechanism != null) {
                MapElem ldapParams = new MapElem();
                ldapParams.addChild("serverAddress", new StringElem(
                        _serverAddressText.getText().trim()));
                ldapParams.addChild("port", new StringElem(_portText.getText()
                        .trim()));
                ldapParams.addChild("baseDN", new StringElem(_basednText.getText()
                        .trim()));
                ldapParams.addChild("userAttribute", new StringElem(_userAttributes
                        .getText().trim()));
                // authType is sent as "simple" whatever the combo box shows.
                ldapParams.addChild("authType", new StringElem("simple"));
                ldapParams.addChild("mvpDN", new StringElem(_mvpUserName.getText()
                        .trim()));
                if (_passwordLight.getColor().equals(Color.green))
                    ldapParams.addChild("mvpPassword", new StringElem(new String(
                            _password1.getPassword())));
                synchronizationmonitor.incrementCalls();
                _conduit.callMethod(s, "setLdapParameters", new ListElem().add(
                        ldapParams), synchronizationmonitor);
                synchronizationmonitor.methodSucceeded(null, null, null, null);
                // setSSLStatus is sent without the monitor argument, unlike the other setters, yet
                // is still counted on the monitor.
                synchronizationmonitor.incrementCalls();
                _conduit.callMethod(s, "setSSLStatus", new ListElem().add(
                        BooleanElem.valueOf(_useSSL.isSelected())));
                synchronizationmonitor.methodSucceeded(null, null, null, null);
                // The && short-circuit means _hash is consulted only when SSL is selected.
                if (_useSSL.isSelected() && ((String) _hash.get("operation")).equals("Add")) {
                    // the password of the new certificate store, as typed
                    synchronizationmonitor.incrementCalls();
                    _conduit.callMethod(s, "setKeystorePassword", new ListElem().add(new StringElem(new String(
                            _certificatePassword.getPassword()))), synchronizationmonitor);
                    synchronizationmonitor.methodSucceeded(null, null, null, null);
                }
                // Sends the password returned by the change-password dialog only while SSL is on,
                // the certificate light (compared by reference with Color.green) is green, and the
                // dialog produced a value. The light turns green only on the Edit path, so this
                // step applies only in Edit mode.
                if (_useSSL.isSelected()
                        && _certificateLight.getColor() == Color.green) {
                    if (_passwordProxy != null && _changedPasswordString != null) {
                        synchronizationmonitor.incrementCalls();
                        _conduit.callMethod(s, "setKeystorePassword", new ListElem()
                                .add(new StringElem(_changedPasswordString)),
                                synchronizationmonitor);
                        synchronizationmonitor.methodSucceeded(null, null, null,
                                null);
                    }
                }
            }
        } catch (MethodException methodexception) {
            // Prints a fixed marker without the exception details, then rethrows so the caller
            // sees the failure.
            System.out.println((new StringBuilder()).append(
                    " Exception Occurred >> ").toString());
            throw methodexception;
        }
    }

    /**
     * Returns two panels, element 0 holding the directory fields and element 1 the service-account
     * credentials, which initialize adds as tabs in that order. It registers this panel as
     * document listener on each text field it lays out, adding the registrations again on every
     * call. A null mechanism yields both panels empty.
     */
    Vector buildGUI() {
        JPanel usersTab = new JPanel(new GridBagLayout());
        JComponent helpButton = null;
        usersTab.setBackground(Color.white);
        usersTab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel serverTab = new JPanel();
        serverTab.setBackground(Color.white);
        serverTab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        if (_mechanism != null) {
            JPanel fieldsPanel = new JPanel();
            MVPLabel mvplabel = null;
            if (_mechanism.equals("Kerberos")) {
                fieldsPanel.setLayout(new GridBagLayout());
                fieldsPanel.setBackground(Color.white);
                GridBagConstraints fieldConstraints = new GridBagConstraints();
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy = 0;
                // Rows run label, field and help button, with weightx 1, 0.25 and 0.1, so most
                // extra width goes to the label column.
                fieldConstraints.anchor = 18;
                fieldConstraints.insets = new Insets(5, 5, 5, 5);
                fieldConstraints.gridwidth = 1;
                fieldConstraints.weightx = 1.0D;
                // Ties the label to the KDC field and marks it as required; the note at the bottom
                // of the block explains the marker.
                mvplabel = new MVPLabel("KDCIP/HostName", _kdcIpText);
                mvplabel.setLabelingRequiredField(true);
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                fieldConstraints.weightx = 0.25D;
                // Equal preferred and minimum sizes of 250 by 23 pixels keep GridBagLayout from
                // shrinking the field when space is short.
                _kdcIpText.setPreferredSize(new Dimension(250, 23));
                _kdcIpText.setMinimumSize(new Dimension(250, 23));
                _kdcIpText.getDocument().addDocumentListener(this);
                fieldsPanel.add(_kdcIpText, fieldConstraints);
                fieldConstraints.gridx++;
                fieldConstraints.fill = 0;
                fieldConstraints.weightx = 0.10000000000000001D;
                helpButton = new MVPHelpButton(_kdcIpText, "KDCIPOrHostName");
                helpButton.setBackground(Color.white);
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                fieldConstraints.weightx = 1.0D;
                mvplabel = new MVPLabel("DomainName", _domainNameText);
                mvplabel.setLabelingRequiredField(true);
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                fieldConstraints.weightx = 0.25D;
                _domainNameText.setPreferredSize(new Dimension(250, 23));
                _domainNameText.setMinimumSize(new Dimension(250, 23));
                _domainNameText.getDocument().addDocumentListener(this);
                fieldsPanel.add(_domainNameText, fieldConstraints);
                fieldConstraints.gridx++;
                fieldConstraints.fill = 0;
                fieldConstraints.weightx = 0.10000000000000001D;
                helpButton = new MVPHelpButton(_domainNameText, "LDAPDomainName");
                helpButton.setBackground(Color.white);
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                // The note is formatted with the localized required-field indicator and drawn in
                // 12-point bold SansSerif (style 1 is Font.BOLD).
                mvplabel = new MVPLabel();
                mvplabel.format(
                        "XIndicatesTheFieldIsRequired",
                        new Object[]
                                {VisualProxy._labels
                                        .getString("RequiredFieldIndicator")});
                mvplabel.setFont(new Font("SansSerif", 1, 12));
                fieldsPanel.add(mvplabel, fieldConstraints);
                // The field block spans three columns and two rows with weights of 3, anchored to
                // the top left of the tab.
                GridBagConstraints panelConstraints = new GridBagConstraints();
                panelConstraints.anchor = 18;
                panelConstraints.gridx = 0;
                panelConstraints.gridy = 0;
                panelConstraints.gridwidth = 3;
                panelConstraints.weightx = 3D;
                panelConstraints.gridheight = 2;
                panelConstraints.weighty = 3D;
                usersTab.add(fieldsPanel, panelConstraints);
                JPanel serverPanel = new JPanel(new GridBagLayout());
                serverPanel.setBackground(Color.white);
                GridBagConstraints serverConstraints = new GridBagConstraints();
                serverConstraints.gridx = 0;
                serverConstraints.gridy = 0;
                serverConstraints.anchor = 18;
                serverConstraints.insets = new Insets(5, 5, 5, 5);
                serverConstraints.gridwidth = 1;
                serverConstraints.weightx = 1.0D;
                serverPanel.add(new MVPLabel("MVPUserName", _mvpUserName),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                serverPanel.add(_mvpUserName, serverConstraints);
                // Skips column 2 so this help button lines up in column 3 with the confirm row's,
                // whose column 2 holds the password light.
                serverConstraints.gridx += 2;
                serverConstraints.fill = 0;
                serverConstraints.weightx = 0.10000000000000001D;
                helpButton = new MVPHelpButton(_mvpUserName, "LDAPMVPUserName");
                helpButton.setBackground(Color.white);
                serverPanel.add(helpButton, serverConstraints);
                serverConstraints.gridx = 0;
                serverConstraints.weightx = 1.0D;
                serverConstraints.gridy++;
                serverPanel.add(new MVPLabel("Password", _password1),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                // Both password documents report to this panel, so typing in either field rechecks
                // the match.
                _password1.getDocument().addDocumentListener(this);
                serverPanel.add(_password1, serverConstraints);
                serverConstraints.gridx = 0;
                serverConstraints.fill = 0;
                serverConstraints.gridy++;
                serverPanel.add(
                        new MVPLabel("ConfirmPasswordLabel", _password2),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                _password2.getDocument().addDocumentListener(this);
                serverPanel.add(_password2, serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 0;
                serverConstraints.weightx = 0.10000000000000001D;
                // The light takes the tab's white background.
                _passwordLight.setBackground(Color.white);
                serverPanel.add(_passwordLight, serverConstraints);
                serverConstraints.gridx++;
                helpButton = new MVPHelpButton(_password2, "LDAPConfirmPassword");
                helpButton.setBackground(Color.white);
                serverPanel.add(helpButton, serverConstraints);
                GridBagConstraints serverPanelConstraints = new GridBagConstraints();
                serverPanelConstraints.anchor = 18;
                serverPanelConstraints.gridx = 0;
                serverPanelConstraints.gridy = 0;
                serverPanelConstraints.gridwidth = 3;
                serverPanelConstraints.weightx = 3D;
                serverPanelConstraints.gridheight = 2;
                serverPanelConstraints.weighty = 3D;
                serverTab.add(serverPanel, serverPanelConstraints);
            } else {
                // LDAP layout: server address, port, base DN and user attribute, each a required
                // label, a field and a help button.
                fieldsPanel.setLayout(new GridBagLayout());
                fieldsPanel.setBackground(Color.white);
                GridBagConstraints fieldConstraints = new GridBagConstraints();
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy = 0;
                fieldConstraints.anchor = 18;
                fieldConstraints.insets = new Insets(5, 5, 5, 5);
                fieldConstraints.gridwidth = 1;
                fieldConstraints.weightx = 1.0D;
                mvplabel = new MVPLabel("ServerAddress", _serverAddressText);
                mvplabel.setLabelingRequiredField(true);
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                _serverAddressText.setPreferredSize(new Dimension(250, 23));
                _serverAddressText.setMinimumSize(new Dimension(250, 23));
                _serverAddressText.getDocument().addDocumentListener(this);
                fieldsPanel.add(_serverAddressText, fieldConstraints);
                helpButton = new MVPHelpButton(_serverAddressText,
                        "LDAPServerAddress");
                helpButton.setBackground(Color.white);
                fieldConstraints.gridx++;
                fieldConstraints.fill = 0;
                fieldConstraints.weightx = 0.10000000000000001D;
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                mvplabel = new MVPLabel("PortNumber", _portText);
                mvplabel.setLabelingRequiredField(true);
                fieldConstraints.weightx = 1.0D;
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                _portText.setPreferredSize(new Dimension(250, 23));
                _portText.setMinimumSize(new Dimension(250, 23));
                _portText.getDocument().addDocumentListener(this);
                fieldsPanel.add(_portText, fieldConstraints);
                helpButton = new MVPHelpButton(_portText,
                        "LDAPServerAddressPort");
                helpButton.setBackground(Color.white);
                fieldConstraints.gridx++;
                fieldConstraints.weightx = 0.10000000000000001D;
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                mvplabel = new MVPLabel("BaseDn", _basednText);
                mvplabel.setLabelingRequiredField(true);
                fieldConstraints.weightx = 1.0D;
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                _basednText.setPreferredSize(new Dimension(250, 23));
                _basednText.setMinimumSize(new Dimension(250, 23));
                _basednText.getDocument().addDocumentListener(this);
                fieldsPanel.add(_basednText, fieldConstraints);
                helpButton = new MVPHelpButton(_basednText, "LDAPServerBaseDn");
                helpButton.setBackground(Color.white);
                fieldConstraints.weightx = 0.10000000000000001D;
                // fill 2 (HORIZONTAL) set here also applies to the whole user attribute row until
                // it is reset to 0 below.
                fieldConstraints.fill = 2;
                fieldConstraints.gridx++;
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                fieldConstraints.weightx = 1.0D;
                mvplabel = new MVPLabel("UserAttributes", _userAttributes);
                mvplabel.setLabelingRequiredField(true);
                fieldsPanel.add(mvplabel, fieldConstraints);
                fieldConstraints.gridx++;
                _userAttributes.setPreferredSize(new Dimension(250, 23));
                _userAttributes.setMinimumSize(new Dimension(250, 23));
                _userAttributes.getDocument().addDocumentListener(this);
                fieldsPanel.add(_userAttributes, fieldConstraints);
                helpButton = new MVPHelpButton(_userAttributes,
                        "LDAPUserAttributes");
                helpButton.setBackground(Color.white);
                fieldConstraints.gridx++;
                fieldConstraints.weightx = 0.10000000000000001D;
                fieldsPanel.add(helpButton, fieldConstraints);
                fieldConstraints.gridx = 0;
                fieldConstraints.gridy++;
                fieldConstraints.fill = 0;
                mvplabel = new MVPLabel();
                mvplabel.format(
                        "XIndicatesTheFieldIsRequired",
                        new Object[]
                                {VisualProxy._labels
                                        .getString("RequiredFieldIndicator")});
                mvplabel.setFont(new Font("SansSerif", 1, 12));
                fieldsPanel.add(mvplabel, fieldConstraints);
                GridBagConstraints panelConstraints = new GridBagConstraints();
                panelConstraints.anchor = 18;
                panelConstraints.gridx = 0;
                panelConstraints.gridy = 0;
                panelConstraints.gridwidth = 3;
                panelConstraints.weightx = 3D;
                panelConstraints.gridheight = 2;
                panelConstraints.weighty = 3D;
                usersTab.add(fieldsPanel, panelConstraints);
                JPanel serverPanel = new JPanel(new GridBagLayout());
                serverPanel.setBackground(Color.white);
                GridBagConstraints serverConstraints = new GridBagConstraints();
                serverConstraints.gridx = 0;
                serverConstraints.gridy = 0;
                serverConstraints.anchor = 18;
                serverConstraints.insets = new Insets(5, 5, 5, 5);
                serverConstraints.gridwidth = 1;
                serverConstraints.weightx = 1.0D;
                // In LDAP mode the account field uses the DN label key; the rest of this tab has
                // the same layout as the Kerberos one.
                serverPanel.add(new MVPLabel("MVPDn", _mvpUserName),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                serverPanel.add(_mvpUserName, serverConstraints);
                serverConstraints.gridx += 2;
                serverConstraints.weightx = 0.10000000000000001D;
                serverConstraints.fill = 0;
                helpButton = new MVPHelpButton(_mvpUserName, "LDAPMVPDn");
                helpButton.setBackground(Color.white);
                serverPanel.add(helpButton, serverConstraints);
                serverConstraints.gridx = 0;
                serverConstraints.weightx = 1.0D;
                serverConstraints.gridy++;
                serverPanel.add(new MVPLabel("Password", _password1),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                _password1.getDocument().addDocumentListener(this);
                serverPanel.add(_password1, serverConstraints);
                serverConstraints.gridx = 0;
                serverConstraints.gridy++;
                serverConstraints.fill = 0;
                serverPanel.add(
                        new MVPLabel("ConfirmPasswordLabel", _password2),
                        serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 2;
                _password2.getDocument().addDocumentListener(this);
                serverPanel.add(_password2, serverConstraints);
                serverConstraints.gridx++;
                serverConstraints.fill = 0;
                serverConstraints.weightx = 0.10000000000000001D;
                _passwordLight.setBackground(Color.white);
                serverPanel.add(_passwordLight, serverConstraints);
                serverConstraints.gridx++;
                helpButton = new MVPHelpButton(_password2, "LDAPConfirmPassword");
                helpButton.setBackground(Color.white);
                serverPanel.add(helpButton, serverConstraints);
                GridBagConstraints serverPanelConstraints = new GridBagConstraints();
                serverPanelConstraints.anchor = 18;
                serverPanelConstraints.gridx = 0;
                serverPanelConstraints.gridy = 0;
                serverPanelConstraints.gridwidth = 3;
                serverPanelConstraints.weightx = 3D;
                serverPanelConstraints.gridheight = 2;
                serverPanelConstraints.weighty = 3D;
                serverTab.add(serverPanel, serverPanelConstraints);
            }
        }
        // An initial capacity of 1 grows to hold both tabs; initialize reads them by index 0 and
        // 1.
        Vector vector = new Vector(1);
        vector.addElement(usersTab);
        vector.addElement(serverTab);
        return vector;
    }

    /**
     * Runs as the password dialog closes. It stores the proxy's changed password for onSynchronize
     * and returns null, and relies on the proxy being the PasswordPanel requested in initialize.
     */
    public Vector dialogAboutToClose(MVDialog mvdialog, String s) {
        _changedPasswordString = ((PasswordPanel) _passwordProxy)
                .getChangedPassword();
        return null;
    }

    /**
     * Nothing to do at this point; only dialogAboutToClose reads the dialog's result.
     */
    public void dialogClosing(MVDialog mvdialog, String s) {
    }

    /**
     * Nothing to prepare when the dialog opens.
     */
    public void dialogOpening(MVDialog mvdialog) {
    }

    /**
     * Returns the table from the latest eventOccurred call, or null if none has run.
     */
    public Map getPanelInfo() {
        return _panelInfo;
    }

    /**
     * Creates every field and both lights up front so that buildGUI and the listeners can use them
     * in either mode. Both lights start red, so no password is sent until the pair has matched.
     */
    public LDAPPanel(OutputConduit outputconduit, Hashtable hashtable) {
        super(outputconduit);
        _passwordLight = new IndicatorLight(Color.red);
        _certificateLight = new IndicatorLight(Color.red);
        _serverAddressText = new JTextField(25);
        _password1 = new JPasswordField();
        _password2 = new JPasswordField();
        _certificatePassword = new JPasswordField();
        _portText = new JTextField(25);
        _basednText = new JTextField(25);
        _kdcIpText = new JTextField(25);
        _domainNameText = new JTextField(25);
        _mvpUserName = new JTextField(25);
        _userAttributes = new JTextField(25);
        _comboAuthenticate = new LimitedWidthComboBox();
        // Keeps a reference to the caller's table; "accountsObject" and "operation" are read from
        // it later.
        _hash = hashtable;
    }
}
