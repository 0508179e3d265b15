package com.dranotia.markvision;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;

/**
 * Starts the client. As an applet it logs in to the server its page came from; as a program it
 * lets the user pick a server. Either way the main window opens once the login succeeds.
 */
public class MarkVision extends JApplet
{
    /**
     * Logs in to the applet's host and opens the main window. Runs on the applet's thread: the
     * login dialog blocks its constructor until the login ends.
     */
    public void init()
    {
        // Only the host the applet was loaded from is offered, so there is no server choice. If
        // the login fails, open gives null and no window appears.
        open(new SingleServerLoginDialog(getCodeBase().getHost(), false, false, false, null, null));
    }

    /**
     * Opens the main window for a login that succeeded.
     *
     * @param dialog The login dialog, closed.
     * @return The main window, or <code>null</code> when the login failed or was cancelled.
     */
    static MarkVisionFrame open(AbstractServerLoginDialog dialog)
    {
        // A failed or cancelled login opens no window. main then ends the program.
        if (!dialog.isLoggedIn())
        {
            return null;
        }
        // the main window opens its own session
        if (dialog.getConduit() != null)
        {
            dialog.getConduit().shutDown();
        }
        return new MarkVisionFrame(dialog.getLoginParms(), Boolean.FALSE, dialog.getClientPlugins());
    }

    /**
     * The standalone client: pick a server, log in, and end when the main window closes.
     */
    public static void main(String[] args)
    {
        MarkVisionFrame frame = open(new MultiServerLoginDialog(false, false));
        if (frame == null)
        {
            // With no window to wait for, end now rather than leave the program running with
            // nothing shown.
            System.exit(0);
        }
        // This uses windowClosed, not windowClosing, so the program ends only after the frame has
        // been disposed.
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                System.exit(0);
            }
        });
    }
}
