/*
 * Login dialog for one server that checks the server version through a conduit, then logs in
 * automatically, shows the account form, or accepts at once when the server has no users. The
 * constructor starts the asynchronous version rule with this object as listener and blocks until
 * _loginEnded is true, then queues the dialog's disposal. The callbacks below call setLoggedIn on
 * the paths that settle the outcome. Errors thrown while building the conduit or starting the call
 * are shown in an error box naming the host.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;

import java.awt.Toolkit;
import java.rmi.ConnectException;
import java.rmi.UnknownHostException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class SingleServerLoginDialog extends AbstractServerLoginDialog implements MethodListener, RuleListener
{
    // Method finished:
    public void methodFailed(MethodException e)
    {
        // After the superclass handles it, any failed method call ends the login as unsuccessful.
        super.methodFailed(e);
        setLoggedIn(false);
    }

    public void methodSucceeded(String object, String method, ListElem args, Element result)
    {
        // Only the getUsers result is acted on; other successful methods are ignored here.
        if (method.equals("getUsers"))
        {
            if (result.getNumChildren() > 0)
            {
                // We have users:
                if (_autoLogin)
                {
                    // Try to log in automatically:
                    onLogin();
                }
                else
                {
                    // Builds the form with the account field focused and login as the default
                    // button, and packs it so its size is known before centering.
                    initializeGui();
                    createAccountPasswordPanel(true);
                    _account.requestFocus();
                    createButtonPanel();
                    _loginButton.setType(MVPButton.DEFAULT_BUTTON);
                    pack();
                    final AbstractServerLoginDialog serverLoginDialog = this;
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Centering runs on the event thread after pack; a 1280-pixel-wide
                                // screen and a 400-pixel dialog give x = (1280 - 400) / 2 = 440.
                                serverLoginDialog.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - serverLoginDialog.getSize().width) / 2,
                                    (Toolkit.getDefaultToolkit().getScreenSize().height - serverLoginDialog.getSize().height) / 2);
                                setVisible(true);
                            }
                        });
                }
            }
            else
            {
                // No users, just set the login as success:
                setLoggedIn(true);
            }
        }
    }

    // Rule finished:
    public void ruleSucceeded(String rule, ListElem parm, Element result)
    {
        // After the superclass handles the reply, a set mismatch flag ends the login as failed;
        // otherwise nothing more happens here.
        super.ruleSucceeded(rule, parm, result);
        if (rule.equals("version"))
        {
            if (_versionMismatch)
            {
                setLoggedIn(false);
            }
        }
    }

    public void ruleFailed(RuleException e)
    {
        super.ruleFailed(e);
        // A failed SetCurrentUser does not end the login here; every other failed rule does.
        if (!e.getRule().equals("SetCurrentUser"))
        {
            setLoggedIn(false);
        }
    }

    protected SingleServerLoginDialog(String host, boolean useServerSSL, boolean useClientSSL, boolean autoLogin, String initAccount, String initPassword)
    {
        super(useServerSSL, useClientSSL);
        // The given credentials are used only with autoLogin, and null values become empty
        // strings.
        if (autoLogin)
        {
            _autoLogin = true;
            _account.setText(initAccount != null ? initAccount : "");
            _password.setText(initPassword != null ? initPassword : "");
        }
        _connectedHostname = host;

        // build the conduit and try to call the 'version' method
        try
        {
            _conduit = new Conduit(_connectedHostname, useServerSSL, useClientSSL, "SSLCoreService");
            // The rule is called with this as listener, so its outcome arrives through
            // ruleSucceeded or ruleFailed.
            _conduit.callRule("version", new ListElem(), this);

            // wait for the conduit to return, then close in the awt thread
            synchronized (_sync)
            {
                // The loop re-checks _loginEnded after each wakeup; an interrupt stops the wait
                // early but the dialog is still disposed.
                try
                {
                    while (!_loginEnded) _sync.wait();
                }
                catch (InterruptedException ie)
                {
                }

                // Close this dialog:
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Disposal is queued on the event thread rather than done on the
                            // thread that waited.
                            SingleServerLoginDialog.this.dispose();
                        }
                    });
            }
        }
        catch (UnknownHostException uhe)
        {
            // The catches run from specific to general: an unknown host and a refused connection
            // each get their own label text.
            String errorMessage = new StringBuffer("\n").append(_labels.getString("UnknownHost")).toString();
            JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString("ErrorConnectingToX"), new Object[] { _connectedHostname }) + errorMessage, _labels
                .getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
        catch (ConnectException ce)
        {
            String errorMessage = new StringBuffer("\n").append(_labels.getString("ConnectionRefused")).toString();
            JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString("ErrorConnectingToX"), new Object[] { _connectedHostname }) + errorMessage, _labels
                .getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ce)
        {
            // Any other failure shows the exception message passed through parseErrorMessage along
            // with the session-limit text.
            String errorMessage = new StringBuffer("\n").append(parseErrorMessage(ce.getMessage(), "Maximum number of non-local sessions reached:")).toString();
            JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString("ErrorConnectingToX"), new Object[] { _connectedHostname }) + errorMessage, _labels.getString("Error"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
