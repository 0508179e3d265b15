/*
 * Runs a login dialog that lets the user pick a server, connect to it and then log in, and
 * remembers the choices between runs. The constructor builds the window, asks the local settings
 * store for the saved dialog state and then blocks until login ends, after which it disposes the
 * dialog. dataUpdate restores the auto-login flag, the server history, the position and the last
 * host, and connects at once when auto-login is on. Connecting and disconnecting run on worker
 * threads; rule and method callbacks then switch the controls between their connect, credential
 * and disconnect states. dispose writes the updated state back to the store.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.CustomJComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.ConnectException;
import java.rmi.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as the listener for the connect button, for settings loaded from the local store, and for
 * the rule and method results from the server conduit.
 */
class MultiServerLoginDialog extends AbstractServerLoginDialog
    implements ActionListener, DataListener, MethodListener, RuleListener
{
    /**
     * Editable server box whose list holds the connection history, most recent first.
     */
    private CustomJComboBox _servers = new CustomJComboBox();
    /**
     * Kept in a field so dataUpdate can detach it while it sets the text itself.
     */
    private DocumentListener _serversListener;
    private MVPCheckBox _autoLoginCheckbox;
    /**
     * Stored server history, oldest first, as read from local settings; dispose uses it to build
     * the next list.
     */
    private ListElem _connectedServerList;
    private LocalConduit _localConduit = LocalConduit.getInstance();
    private MVPButton _connectButton;
    /**
     * Host with its port as restored or browsed; the document listener sets it to null once the
     * user edits the text, so typed text is used instead.
     */
    private String _fullHostName;
    /**
     * Location restored from settings; dispose saves it when the dialog is hidden, as during
     * auto-login.
     */
    private Point _mypoint;
    private MVPButton _browseButton;

    /**
     * Fired by the connect button and by the server box's own action. With an open conduit the
     * button acts as Disconnect; otherwise the remembered full host is preferred over the box
     * text.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(_conduit != null)
            onDisconnect();
        else if(_fullHostName != null)
        {
            String os = System.getProperty("os.name");
            if(os != null && os.startsWith("AIX"))
            {
                SwingUtilities.invokeLater(new Runnable() {public void run()
                {
                    _servers.setCustomPopupMenuVisible(false);
                }});
            }
	        onConnect(_fullHostName);
        }
        else
        {
            if(_servers.isCustomPopupMenuVisible())
            {
                SwingUtilities.invokeLater(new Runnable() {public void run()
                {
                    _servers.setCustomPopupMenuVisible(false);
                }});
            }
            onConnect(_servers.getText());
        }
    }

    /**
     * Without stored settings the dialog is centered and shown, using the size that pack gave it
     * in the constructor.
     */
    public void dataRequestFailed(GetDataException e)
    {
        SwingUtilities.invokeLater(new Runnable() {public void run()
        {
            setLocation(
                (Toolkit.getDefaultToolkit().getScreenSize().width -
                getSize().width) / 2,
                (Toolkit.getDefaultToolkit().getScreenSize().height -
                getSize().height) / 2);
            _servers.requestFocus();
            setVisible(true);
        }});
    }

    /**
     * Called with the stored settings map; any key may be absent, and only the keys present
     * overwrite current state.
     */
    public void dataUpdate(Hashtable data)
    {
        MapElem elem = (MapElem) data.get("LocalSettings.MultiServerLoginDialog");
        Point point;

        if(elem.hasChild("isCheckBoxSelected"))
        {
             _autoLogin = ((BooleanElem) elem.getChild("isCheckBoxSelected")).booleanValue();
             _autoLoginCheckbox.setSelected(_autoLogin);
        }

        if(elem.hasChild("connectedServerList"))
        {
            _connectedServerList = (ListElem) elem.getChild("connectedServerList");
            // The stored list is oldest first, so it is reversed for display; for example, a
            // stored list a, b, c shows as c, b, a.
            _servers.setModel(new DefaultComboBoxModel(invertServerList(_connectedServerList)));
        }

        // Stays empty when no location is stored, because the hostname read is skipped by the
        // exception.
        String hostname = new String();
        try
        {
            // If the location exists but the hostname is missing, the exception still replaces
            // this point with the centered one, though _mypoint keeps it.
            point = (Point) elem.getChild("location").objectValue();
            _mypoint = point;
            hostname = ((StringElem) elem.getChild("hostname")).stringValue();
        }
        catch(NoSuchElementException ex)
        {
            //center on the screen when no stored location is found
            point = new Point(
                (Toolkit.getDefaultToolkit().getScreenSize().width -
                getSize().width) / 2,
                (Toolkit.getDefaultToolkit().getScreenSize().height -
                getSize().height) / 2);
        }
        _fullHostName = hostname;
        final Point loc = point;
        SwingUtilities.invokeLater(new Runnable() {public void run()
        {
            setLocation(loc);
            // The listener is detached so that setting the text does not clear _fullHostName or
            // disable the credential fields.
            _servers.getDocument().removeDocumentListener(_serversListener);
            // A host whose port suffix is exactly ":9188" is shown without it, and any other port
            // is kept; for example, "srv:9188" shows as "srv" while "srv:8080" and "srv" show
            // unchanged.
            if(_fullHostName.indexOf(":") == -1 || _fullHostName.substring(_fullHostName.indexOf(":")).equals(":9188"))
                _servers.setText((_fullHostName.indexOf(":") == -1) ?
                    _fullHostName : _fullHostName.substring(0, _fullHostName.indexOf(":")));
            else
                _servers.setText(_fullHostName);

            _servers.getDocument().addDocumentListener(_serversListener);
            _servers.requestFocus();
	    // With auto-login the dialog stays hidden; the getUsers reply or a connect error shows it
	    // later.
	    if(!_autoLogin)
                setVisible(true);
	    else
	        setVisible(false);
            _servers.setDefaultDocumentListener();
            _connectButton.setEnabled(_servers.getText().length() > 0);
        }});
        // This runs on the calling thread, apart from the queued GUI update, and uses the full
        // host with its port.
        if(_autoLogin)
            onConnect(_fullHostName);
    }

    /**
     * Saves location, last connected host, auto-login flag and server history to local settings
     * before closing. Host, flag and history are written only after a connection attempt has set
     * _connectedHostname.
     */
    public void dispose()
    {
        MapElem multiElem = new MapElem();
        ListElem serversList = new ListElem();

        // The live position is used only while visible; otherwise the restored one is kept so a
        // hidden auto-login run does not save a wrong location.
        if(isVisible())
            multiElem.addChild("location", new ObjectElem(getLocation()));
        else
            multiElem.addChild("location", new ObjectElem(_mypoint));
        if(_connectedHostname != null)
        {
            multiElem.addChild("hostname", new StringElem(_connectedHostname));
            multiElem.addChild("isCheckBoxSelected", BooleanElem.valueOf(_autoLogin));
            // The same ":9188" stripping as for display, so the stored history matches the form
            // shown in the box.
            if(_connectedHostname.indexOf(":") == -1 || _connectedHostname.substring(_connectedHostname.indexOf(":")).equals(":9188"))
                _connectedHostname = (_connectedHostname.indexOf(":") == -1) ?
                _connectedHostname : _connectedHostname.substring(0, _connectedHostname.indexOf(":"));

            if (_connectedServerList != null)
            {
                Enumeration children = _connectedServerList.getChildren();
                while(children.hasMoreElements())
                {
                    String server = ((StringElem) children.nextElement()).stringValue();
                    // The current host is left out here and added again at the end, so it moves to
                    // the newest position instead of appearing twice.
                    if(!_connectedHostname.equals(server))
                        serversList.add(new StringElem(server));
                }
                // Drops the oldest entry; with 20 other entries stored the list goes to 19, and
                // the append brings it back to 20.
                if(serversList.getNumChildren() > 19)
                    serversList.removeChild(0);
            }
            serversList.add(new StringElem(_connectedHostname));
            multiElem.addChild("connectedServerList", serversList);
        }

        Hashtable data = new Hashtable(1);
        data.put("LocalSettings.MultiServerLoginDialog", multiElem);
        _localConduit.setData(data, new SetDataAdapter());

        super.dispose();
    }

    /**
     * Converts a stored history into display form: strips a ":9188" suffix from each entry and
     * reverses the order so the newest entry comes first.
     */
    public Vector invertServerList(ListElem elem)
    {
        Vector servers = new Vector();
        ElementIterator itr = elem.iterator();
        String s = null;

        while (itr.hasNext())
        {
            s = ((StringElem)itr.next()).stringValue();

            int portIndex = s.indexOf(":");
            if(portIndex == -1 || s.substring(portIndex).equals(":9188"))
                s = (portIndex == -1) ? s : s.substring(0, portIndex);
            servers.add(s);
        }
        Collections.reverse(servers);
        return servers;
    }

    /**
     * After the base handling, returns the controls to their connect state so the user can try
     * again.
     */
    public void methodFailed(MethodException e)
    {
        super.methodFailed(e);

        SwingUtilities.invokeLater(new Runnable() {public void run()
        {
            _connectButton.setEnabled(true);
            _browseButton.setEnabled(true);
            _servers.setEnabled(true);
            _servers.selectAll();
            _servers.requestFocus();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }});
    }

    /**
     * Only getUsers replies are handled. A non-empty user list turns the connect button into
     * Disconnect and enables the credential fields; an empty list finishes login directly.
     */
    public void methodSucceeded(String object, String method, ListElem inputs, Element outputs)
    {
        if(method.equals("getUsers"))
        {
            if(outputs.getNumChildren() > 0)
            {
                SwingUtilities.invokeLater(new Runnable() {public void run()
                {
                    _connectButton.setText("Disconnect");
                    _connectButton.setType(MVPButton.REGULAR_BUTTON);
                    _connectButton.setEnabled(true);
                    _accountLabel.setEnabled(true);
                    _account.setEnabled(true);
                    _account.requestFocus();
                    _passwordLabel.setEnabled(true);
                    _password.setEnabled(true);
                    _loginButton.setEnabled(_account.getText().trim().length() > 0);
                    _loginButton.setType(MVPButton.DEFAULT_BUTTON);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    // The auto-login path kept the dialog hidden, so it is shown now that credentials are
		    // needed.
		    if(_autoLogin)
		      setVisible(true);
                }});
            }
            else
                setLoggedIn(true);
        }
    }

    /**
     * Deals with a version mismatch found by the base class. If the sync dialog's upgrade was
     * pressed, login ends as failed; otherwise the conduit is dropped and the connect controls are
     * enabled again.
     */
    public void ruleSucceeded(String rule, ListElem inputs, Element outputs)
    {
        super.ruleSucceeded(rule, inputs, outputs);

        if(rule.equals("version") && _versionMismatch)
        {
            if(_versionSyncDialog.upgradePressed()) //sync occurred
            {
                setLoggedIn(false);
                return;
            }
            else
                _conduit = null;
            SwingUtilities.invokeLater(new Runnable() {public void run()
            {
                _connectButton.setEnabled(true);
                _browseButton.setEnabled(true);
                _servers.setEnabled(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }});
        }
    }

    /**
     * Every failed rule except SetCurrentUser brings back the connect controls.
     */
    public void ruleFailed(RuleException e)
    {
        super.ruleFailed(e);
        if(!e.getRule().equals("SetCurrentUser"))
        {
            SwingUtilities.invokeLater(new Runnable() {public void run()
            {
                _connectButton.setEnabled(true);
                _browseButton.setEnabled(true);
                _servers.setEnabled(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }});
        }
    }

    /**
     * Runs on the worker thread started by onConnect. On success it only sends the version rule
     * and returns; the outcome arrives through ruleSucceeded or ruleFailed.
     */
    protected void connect(String hostname)
    {
        hostname = hostname.trim();

        String errorMessage = null;

        // An empty or blank host gets the unknown-host message without any connection attempt.
        if(hostname.length() == 0)
                errorMessage =
            new StringBuffer("\n")
                .append(_labels.getString("UnknownHost"))
                .toString();

        else
    {
        try
        {
            _conduit = new Conduit(hostname,
                _logging, _tracing, "SSLCoreService");
            // Recorded before the reply so that dispose saves this host even if later steps fail.
            _connectedHostname = hostname;
            _conduit.callRule("version", new ListElem(), this);
            return;
        }
        catch(UnknownHostException e)
        {
            errorMessage =
                new StringBuffer("\n")
                    .append(_labels.getString("UnknownHost"))
                    .toString();
        }
        catch(ConnectException e)
        {
            errorMessage =
                new StringBuffer("\n")
                    .append(_labels.getString("ConnectionRefused"))
                    .toString();
        }
        catch (Exception e)
        {
            // Other failures show a message built by parseErrorMessage from the exception text and
            // the session-limit prefix.
            errorMessage =
                new StringBuffer("\n")
                    .append(parseErrorMessage(
                        e.getMessage(),
                        "Maximum number of non-local sessions reached:"))
                    .toString();
        }
    }

        String question = new StringBuffer("\n")
            .append(_labels.getString("AnotherHostConnectivityQuestion"))
            .toString();

        // Shows the error and asks whether to try another host: Yes restores the controls, No ends
        // login as failed.
        int result = JOptionPane.showConfirmDialog(
            this, new StringBuffer(MessageFormat.format(
                _labels.getString("ErrorConnectingToX"), hostname))
                    .append(errorMessage)
                    .append(question).toString(),
            _labels.getString("Error"), JOptionPane.YES_NO_OPTION);

        if(result == JOptionPane.YES_OPTION)
            SwingUtilities.invokeLater(new Runnable() {public void run()
            {
                _connectButton.setEnabled(true);
                _browseButton.setEnabled(true);
                _servers.selectAll();
                _servers.setEnabled(true);
                _servers.requestFocus();
                // Auto-login is turned off and the full host cleared, so a failing host is not
                // retried on its own.
                _autoLoginCheckbox.setSelected(false);
                _autoLogin = false;
                _fullHostName = null;
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if(!isVisible())
                    setVisible(true);
            }});
        else
            setLoggedIn(false);
    }

    /**
     * Runs on the worker thread started by onDisconnect. It closes the conduit and restores the
     * connect state; the login button returns to its cancel role.
     */
    protected void disconnect()
    {
        _conduit.shutDown();
        _conduit = null;
        SwingUtilities.invokeLater(new Runnable() {public void run()
        {
            _connectButton.setText("Connect");
            _connectButton.setType(MVPButton.DEFAULT_BUTTON);
            _connectButton.setEnabled(true);
            _browseButton.setEnabled(true);
            _servers.setEnabled(true);
            _servers.requestFocus();
            _loginButton.setType(MVPButton.CANCEL_BUTTON);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }});
    }

    /**
     * Disables the connect controls and shows a busy cursor, then connects on a new thread so the
     * network work does not block the event thread.
     */
    protected void onConnect(final String hostname)
    {
        _connectButton.setEnabled(false);
        _browseButton.setEnabled(false);
        _servers.setEnabled(false);
        setCursor(CursorManager.ARROWHOURGLASS_CURSOR);

        new Thread(new Runnable() {public void run()
        {
            connect(hostname);
        }}).start();
    }

    /**
     * Disables the credential controls and runs disconnect on a new thread, like onConnect.
     */
    protected void onDisconnect()
    {
        _connectButton.setEnabled(false);
        _accountLabel.setEnabled(false);
        _account.setEnabled(false);
        _passwordLabel.setEnabled(false);
        _password.setEnabled(false);
        _loginButton.setEnabled(false);
        setCursor(CursorManager.ARROWHOURGLASS_CURSOR);

        new Thread(new Runnable() {public void run()
        {
            disconnect();
        }}).start();

    }

    /**
     * Opens a server browser; a chosen server is shown, remembered and connected at once. Any
     * exception shows a browse error.
     */
    protected void onBrowse()
    {
        try
        {
            SlpDialog dialog = new SlpDialog(this);

            if(dialog.okPressed())
            {
                String hostname = dialog.getServer();
                int portIndex = hostname.indexOf(":");
                if(portIndex == -1 || (hostname.substring(portIndex).equals(":9188")))
                    _servers.setText((portIndex == -1) ? hostname : hostname.substring(0, portIndex));
                else
                    _servers.setText(hostname);
                // Must come after setText, because the document listener clears _fullHostName on
                // each text change.
                _fullHostName = hostname;
                onConnect(hostname);
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this,
                _labels.getString("ErrorBrowsingForMarkVisionServers"),
                _labels.getString("Error"),JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Does not return until login has ended: it requests stored settings, waits on _sync, then
     * disposes on the event thread.
     */
    protected MultiServerLoginDialog(boolean modal, boolean tracing)
    {
        super(modal, tracing);
        initializeGui();
        JPanel pane = (JPanel) getContentPane();

        JPanel topPane = new JPanel(new GridBagLayout());
        topPane.setBackground(Color.white);
        topPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 5);

        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 0;
        topPane.add(new MVPLabel("SelectMarkVisionServer", _servers), constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.gridy = 1;
        constraints.weighty = 1;
        topPane.add(_servers, constraints);

        _connectButton = new MVPButton("Connect", MVPButton.DEFAULT_BUTTON);
        _connectButton.setEnabled(_servers.getText().length() > 0);
        _connectButton.addActionListener(this);

        // Any edit enables Connect only for non-empty text, disables the credential fields and
        // discards the remembered full host.
        _serversListener = new DocumentListener()
        {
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
                _connectButton.setEnabled(_servers.getText().length() > 0);

                // disable the credentials fields
                _accountLabel.setEnabled(false);
                _account.setEnabled(false);
                _passwordLabel.setEnabled(false);
                _password.setEnabled(false);
                _fullHostName = null;
            }
        };
        _servers.getDocument().addDocumentListener(_serversListener);
        // Pressing Enter in the server box triggers the same connect action as the button.
        _servers.addActionListener(this);

        constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = 1;
        constraints.weightx = 0;
        topPane.add(_connectButton, constraints);

        _browseButton = new MVPButton("Browse...");
        _browseButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onBrowse();
                }
            }
        );

        constraints.gridx = 2;
        topPane.add(_browseButton, constraints);

        pane.add(topPane);

        JPanel dividerPanel = new JPanel();
        dividerPanel.setBackground(Color.white);
        dividerPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 10, 0, 10),
                BorderFactory.createLineBorder(Color.black)
            )
        );
        // A divider 2 pixels high, drawn as a line by its border.
        dividerPanel.setPreferredSize(
            new Dimension(dividerPanel.getWidth(), 2));
        pane.add(dividerPanel);

        createAccountPasswordPanel(false);

        _autoLoginCheckbox = new MVPCheckBox("LoginDialogCheckBoxCaption");
        _autoLoginCheckbox.addItemListener(
            new ItemListener()
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    // Tracks the checkbox so that dispose saves the current choice.
                    _autoLogin = (evt.getStateChange() == ItemEvent.SELECTED);
                }
            }
        );

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;

        JPanel xpane = new JPanel(new GridBagLayout());
        xpane.add(_autoLoginCheckbox, constraints);
        pane.add(xpane);

        createButtonPanel();

        // Until a server answers, the login button acts as cancel; disconnect sets this role
        // again.
        _loginButton.setType(MVPButton.CANCEL_BUTTON);

        // Packing before the settings request gives the centering code a real dialog size.
        pack();
        Vector v = new Vector(1, 1);
        v.addElement("LocalSettings.MultiServerLoginDialog");

        // The reply comes back through dataUpdate or dataRequestFailed.
        _localConduit.getData(v, this);
        // The loop checks _loginEnded again after each wake-up; an interrupt ends the wait
        // quietly, and the dialog is still disposed.
        synchronized(_sync)
        {
            try
            {
                while (!_loginEnded) _sync.wait();
            }
            catch(InterruptedException e){}
            SwingUtilities.invokeLater(new Runnable() {public void run ()
            {
                dispose();
            }});
        }
    }
}
