package com.dranotia.markvision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * AbstractServerLoginDialog
 * <p>
 * This is an abstract class for server login dialogs.
 * 
 */
public abstract class AbstractServerLoginDialog extends JFrame implements MethodListener, RuleListener
{

    /** Maximum number of non-local sessions reached: */
    static final String EXCEED_MAX_CLIENT_COUNT_ERROR = "Maximum number of non-local sessions reached:";

    /** ExceedMaxClientCount */
    static final String EXCEED_MAX_CLIENT_COUNT_ERROR_KEY = "ExceedMaxClientCount";

    /** The name of the accounts object on the server */
    private String _accountsObjectName;

    /** The cancel button */
    private MVPButton _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);

    /** List of client plugins */
    private List _clientPlugins = new LinkedList();

    /** True if the user is logged in, false otherwise */
    private boolean _loggedIn;

    /** The account label */
    MVPLabel _accountLabel;

    /** The account text field */
    JTextField _account = new JTextField(20);

    /** The password label */
    MVPLabel _passwordLabel;

    /** Password field */
    JPasswordField _password = new JPasswordField(20);

    /** The login button */
    MVPButton _loginButton = new MVPButton("Login");

    /** Indicates whether we are doing an automatic login without asking the user */
    boolean _autoLogin;

    /** The conduit to the server */
    Conduit _conduit;

    /** The name of the connected host */
    String _connectedHostname;

    /** ResourceBundle for the labels */
    LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /** The synchronization object */
    Object _sync = new Object();

    /** Set, under _sync, when the login ends or is cancelled, so a wait that starts late still ends */
    boolean _loginEnded;

    /** Indicates logging is enabled for the login session */
    boolean _logging;
    /** Indicates method tracing is enabled for the login session */
    boolean _tracing;

    /** Indicates whether the server and client versions match */
    boolean _versionMismatch;

    /** A single instance of the version sync dialog */
    VersionSyncDialog _versionSyncDialog;

    /**
	 * Constructor
	 * 
     * @param logging Whether logging is enabled for the login session.
     * @param tracing Whether method tracing is enabled for the login session.
	 */
    public AbstractServerLoginDialog(boolean logging, boolean tracing)
    {
        _logging = logging;
        _tracing = tracing;
    }

    /**
     * Called if a method call fails.
     * 
     * @param ex The <code>MethodException</code> that indicates what went wrong.
     */
    public void methodFailed(MethodException ex)
    {
        // Error connecting to server
        displayErrorMessage("ErrorConnectingToX", new Object[] {_connectedHostname});
    }

    /**
     * A method call has succeeded.
     * 
     * @param objectName The name of the object called.
     * @param methodName The name of the method called.
     * @param params The parameters to the method.
     * @param retval The return value.
     */
    public void methodSucceeded(String objectName, String methodName, ListElem params,
                    Element retval)
    {}

    /**
     * A rule call has failed.
     * 
     * @param ex The <code>RuleException</code> that indicates what went wrong.
     */
    public void ruleFailed(RuleException ex)
    {
        // Only a failed SetCurrentUser is treated as a credential problem; every other failed rule
        // is reported as a connection error to the connected host.
        if (ex.getRule().equals("SetCurrentUser"))
        {
            // Error logging in as x. Invalid account name or password
            displayErrorMessage("ErrorLoggingInAsXInvalidAccountNameOrPassword",
                            new Object[] {((Element) ex.getParams()).getChild(0).stringValue()});
            // The clear is posted to the event thread because rule callbacks are not shown to run
            // on it.
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _password.setText(null);
                    _loginButton.setEnabled(true);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
        }
        else
        {
            // Error connecting to Server
            displayErrorMessage("ErrorConnectingToX", new Object[] {_connectedHostname});
        }
    }

    /**
     * A rule call has succeeded.
     * 
     * @param ruleName The name of the rule that succeeded.
     * @param params The parameters to the rule.
     * @param retval The return value.
     */
    public void ruleSucceeded(String ruleName, ListElem params, Element retval)
    {
        if (ruleName.equals("version"))
        {
            ConfigResource configMV = ConfigResourceManager.getConfigResource("MarkVision");
            String serverObjectModel = retval.hasChild("objectModel") ? retval
                            .getChild("objectModel").stringValue() : _labels.getString("Unknown");
            String clientObjectModel = configMV.getValue("ServerVersion.ObjectModel");

            // Only the first two dot-separated parts of the object model version are compared, so
            // "3.1.0" on the server matches "3.1.7" on the client.
            StringTokenizer tokensServer = new StringTokenizer(serverObjectModel, ".");
            StringTokenizer tokensClient = new StringTokenizer(clientObjectModel, ".");

            // The hasMoreTokens check stops a one-part server version such as "3" from throwing; a
            // client version with fewer than two parts still throws NoSuchElementException here,
            // as does an empty server version.
            if ((tokensServer.nextToken().equals(tokensClient.nextToken()))
                            && (tokensServer.hasMoreTokens())
                            && (tokensServer.nextToken().equals(tokensClient.nextToken())))
            {
                // On a match the flow moves on to GetAccounts, whose reply leads to getUsers; the
                // plugin list is refreshed from the same version reply.
                _versionMismatch = false;
                // Versions match, request the accounts object
                _conduit.callRule("GetAccounts", new ListElem(), this);
                getPlugins(retval);
            }
            else
            {
                // On a mismatch login stops here and the version sync dialog takes over, holding
                // the conduit and this dialog.
                _versionMismatch = true;

                String serverGraniteVersion = retval.hasChild("granite") ? retval.getChild(
                                "granite").stringValue() : _labels.getString("Unknown");
                String clientGraniteVersion = configMV.getValue("ServerVersion.Granite");

                // display message
                _versionSyncDialog = new VersionSyncDialog(_conduit, this, MessageFormat.format(
                                _labels.getString("ErrorConnectingToX"), _connectedHostname),
                                MessageFormat.format(_labels.getString("WrongGraniteVersion"),
                                                clientGraniteVersion, serverGraniteVersion),
                                serverObjectModel, clientObjectModel);
            }

        }
        else if (ruleName.equals("GetAccounts"))
        {
            // We now have the account object name
            _accountsObjectName = retval.stringValue();
            // And request the list of users
            _conduit.callMethod(_accountsObjectName, "getUsers", new ListElem(), this);
        }
        else if (ruleName.equals("SetCurrentUser"))
        {
            if (retval.getChild("state").booleanValue())
            {
                if (retval.hasChild("message"))
                {
                    String message = retval.getChild("message")
                                    .stringValue();

                    // Takes the day count from a fixed layout: 41 leading characters and 6
                    // trailing ones are cut off. A message shorter than 47 characters throws
                    // StringIndexOutOfBoundsException.
                    String left = message.substring(41, message.length() - 6);
                    left = left.trim();
                    JOptionPane.showMessageDialog(this, MessageFormat.format(_labels
                                    .getString("ChangePasswordCurrentPasswordWillExpireInXDay(s)"),
                                    left), _labels.getString("Warning"),
                                    JOptionPane.WARNING_MESSAGE);
                }

                // Set after the expiry warning is closed, so waiters on _sync wake only once the
                // user has seen it.
                setLoggedIn(true);
            }
            else
            {
                String returnString = retval.getChild("message").stringValue();
                // These three keys get a composed message whose second argument is the label for
                // the key with its first 6 characters removed, e.g. "VerifyKerberosAuthentication"
                // gives "KerberosAuthentication".
                if (returnString.equals("VerifyLDAPAuthenticationParams")
                                || returnString.equals("VerifyLDAPAuthenticationServer")
                                || returnString.equals("VerifyKerberosAuthentication"))
                {
                    JOptionPane.showMessageDialog(this, MessageFormat.format(new StringBuffer()
                                    .append(_labels.getString("XOrWrongYParametersHaveBeenSet"))
                                    .append(_labels.getString("ContactMVPAdministrator"))
                                    .toString(), _labels.getString(returnString), _labels
                                    .getString(returnString.substring(6))),
                                    _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    // Any other failure message is used directly as a label key, and the password
                    // field is cleared for a retry.
                    JOptionPane.showMessageDialog(this, _labels.getString(returnString), _labels
                                    .getString("Error"), JOptionPane.ERROR_MESSAGE);

                    // clear the password field
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            _password.setText(null);
                        }
                    });
                }
            }
            // whether successful or not, set the cursor back to the default
            // cursor
            _loginButton.setEnabled(true);
            // The login button and cursor are restored on both paths, undoing the changes made
            // when login was pressed.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
	 * Initialize this dialog's GUI.
	 */
    void initializeGui()
    {
        try
        {
            setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        }
        catch (IOException e)
        {
            System.err.println("Error loading Login dialog image: " + e.getMessage());
        }

        // Closing the window neither hides nor disposes it; it only reports not logged in, which
        // wakes any thread waiting on _sync.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                setLoggedIn(false);
            }
        });
        setResizable(false);

        setTitle(_labels.getString("Login"));

        JPanel panel = (JPanel) getContentPane();

        // use the box layout
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Add a border and padding
        panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        // add the splash image
        try
        {
            JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
            ImageIcon image = new ImageIcon(ImageLoader.getImage("/graphics/splash.gif"));
            MVPLabel imageLabel = new MVPLabel(image, "SplashImage");
            subPanel.add(imageLabel);
            panel.add(subPanel);
        }
        catch (IOException e)
        {
            System.err.println("Error loading Login dialog image: " + e.getMessage());
        }
    }

    /**
	 * Create the account and password panel.
     * @param haveLoginInfo Whether the account and password fields are enabled.
	 */
    void createAccountPasswordPanel(boolean haveLoginInfo)
    {
        // create the panel to contain the account and password fields
        JPanel accnt_password_panel = new JPanel(new GridBagLayout());
        accnt_password_panel.setBackground(Color.white);
        accnt_password_panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 5, 5);
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;

        gbc.gridx = 0;
        gbc.gridy = 0;
        _accountLabel = new MVPLabel("AccountNameLabel", _account);
        _accountLabel.setEnabled(haveLoginInfo);
        accnt_password_panel.add(_accountLabel, gbc);
        gbc.weightx = 1.0;
        gbc.gridx = 1;
        accnt_password_panel.add(_account, gbc);
        _account.setEnabled(haveLoginInfo);

        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        _passwordLabel = new MVPLabel("Password", _password);
        _passwordLabel.setEnabled(haveLoginInfo);
        accnt_password_panel.add(_passwordLabel, gbc);
        gbc.weightx = 1.0;
        gbc.gridx = 1;
        accnt_password_panel.add(_password, gbc);
        _password.setEnabled(haveLoginInfo);

        // add our account_password_panel to the mainPanel
        JPanel panel = (JPanel) getContentPane();
        panel.add(accnt_password_panel);
    }

    /**
	 * Create the button panel.
	 */
    void createButtonPanel()
    {
        // create another panel to contain our buttons
        JPanel button_panel = new JPanel(new GridBagLayout());
        button_panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 5, 0, 0);

        // if there is no account name in the account field, disable this button
        _loginButton.setEnabled(_account.getText().trim().length() > 0);
        // add button use the button for login
        _loginButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Shows the wait cursor and disables the button until the SetCurrentUser reply
                // comes back in ruleSucceeded, or a SetCurrentUser failure is routed to ruleFailed.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                _loginButton.setEnabled(false);
                onLogin();
                _account.requestFocus();
            }
        });
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        button_panel.add(_loginButton, gbc);

        // enable the login button only while an account name is entered
        _account.getDocument().addDocumentListener(new AccountFieldListener(this));

        _cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel only wakes waiters on _sync and leaves _loggedIn as it is, so a waiter
                // sees a false result unless login already succeeded.
                synchronized (_sync)
                {
                    // stop waiting on the server to respond
                    _loginEnded = true;
                    _sync.notifyAll();
                }
            }
        });
        gbc.weightx = 0.0;
        gbc.gridx = 1;
        button_panel.add(_cancelButton, gbc);

        // add our button_panel to the mainPanel
        JPanel panel = (JPanel) getContentPane();
        panel.add(button_panel);
    }

    /**
	 * Get the list of client plugins.
	 * 
	 * @return The client plugins.
	 */
    List getClientPlugins()
    {
        return _clientPlugins;
    }

    /**
	 * Get the conduit.
	 * 
	 * @return The connection that we're now logged into.
	 */
    Conduit getConduit()
    {
        return _conduit;
    }

    /**
	 * @return the parameters used to perform the login
	 */
    List getLoginParms()
    {
        // The order is fixed: host, account, password, tracing, logging. Readers of this list
        // depend on the positions.
        List loginParms = new ArrayList(5);

        loginParms.add(_connectedHostname);
        loginParms.add(_account.getText());
        // The password is copied into an immutable String, so it outlives the field being cleared.
        loginParms.add(String.valueOf(_password.getPassword()));
        loginParms.add(Boolean.valueOf(_tracing));
        loginParms.add(Boolean.valueOf(_logging));

        return loginParms;
    }

    /**
	 * This is invoked when the user presses the login button.
	 */
    void onLogin()
    {
        _conduit.callRule("SetCurrentUser", new ListElem().add(_account.getText()).add(String
                        .valueOf(_password.getPassword())), this);
    }

    /**
	 * Return whether the user is logged in.
	 * 
	 * @return <code>true</code> if the user is logged in. Otherwise <code>false</code>.
	 */
    boolean isLoggedIn()
    {
        return _loggedIn;
    }

    /**
	 * Set whether the user is logged in.
	 * 
	 * @param loggedIn <code>true</code> if the user is logged in, otherwise <code>false</code>.
	 */
    void setLoggedIn(boolean loggedIn)
    {
        // The flag is written before notifyAll so a woken waiter reads the new value. The field is
        // not volatile, so a reader outside _sync may see a stale value.
        _loggedIn = loggedIn;

        synchronized (_sync)
        {
            _loginEnded = true;
            _sync.notifyAll();
        }
    }

    /**
     * This method will parse the error message to find out what the specific error is that has occurred
	 *
     * @param errorMessage The error message to parse.
     * @param keyWord The identifier to find and parse the error for.
     * @return The error message
     */
    String parseErrorMessage(String errorMessage, String keyWord)
    {
        String parsedErrorMessage = new String();
        // Returns an empty string when the keyword is absent or is any keyword other than
        // EXCEED_MAX_CLIENT_COUNT_ERROR.
        int index = errorMessage.indexOf(keyWord);

        if (index >= 0)
        {
            if (keyWord.equals(EXCEED_MAX_CLIENT_COUNT_ERROR))
            {
                String subString = errorMessage.substring(index);
                int nextIndex = subString.indexOf(";");
                // Skips the keyword and one separator character and reads up to the next ";", e.g.
                // "...reached: 5;" gives "5". A message with no ";" after the keyword throws
                // StringIndexOutOfBoundsException.
                String numClients = subString.substring(
                                EXCEED_MAX_CLIENT_COUNT_ERROR.length() + 1, nextIndex);
                parsedErrorMessage = MessageFormat
                                .format(_labels.getString(EXCEED_MAX_CLIENT_COUNT_ERROR_KEY),
                                                numClients);
            }
        }
        return parsedErrorMessage;
    }

    /**
	 * Display an error message
	 * 
	 * @param key The key in the resource bundle that represents the message.
	 * @param parms The parameters to replace in the message.
	 */
    private void displayErrorMessage(String key, Object[] parms)
    {
        JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString(key), parms),
                        _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
	 * Parse the results and get the client plugins.
	 * 
	 * @param results The results from the version rule.
	 */
    private void getPlugins(Element results)
    {
        if (results.hasChild("plugins"))
        {
            //  get the list of client plugins
            _clientPlugins.clear();
            // Each plugin's components.mvp_client list adds its names. Plugins without that path
            // are skipped through NoSuchElementException; the list is only cleared when a plugins
            // child exists.
            for (Enumeration e = ((MapElem) results.getChild("plugins")).getChildren(); e
                            .hasMoreElements();)
            {
                MapElem plugin = (MapElem) e.nextElement();

                try
                {
                    MapElem comp = (MapElem) plugin.getChild("components");

                    ListElem clientComps = (ListElem) comp.getChild("mvp_client");

                    for (Enumeration c = clientComps.getChildren(); c.hasMoreElements();)
                    {
                        _clientPlugins.add(((StringElem) c.nextElement()).stringValue());
                    }
                }
                catch (NoSuchElementException exception)
                {
                    // nothing to be done here
                }
            }
        }
    }

}
