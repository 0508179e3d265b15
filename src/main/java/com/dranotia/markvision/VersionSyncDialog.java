package com.dranotia.markvision;

import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Tells the user that the server's object model does not match this client's, so the login
 * stops. Shown modal from the login dialog's callback, whose thread waits until it is closed.
 * This client has no way to fetch a matching version from the server, so the only choice is Ok.
 */
public class VersionSyncDialog extends MVPDialog
{
    /**
     * Labels for the line that names both versions.
     */
    LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * Constructor; returns once the dialog is closed.
     *
     * @param conduit The conduit to the server, kept open for the caller.
     * @param parent The login dialog.
     * @param title The title, naming the server.
     * @param message The message on the mismatch.
     * @param serverObjectModel The server's object model version.
     * @param clientObjectModel The object model version this client was built for.
     */
    public VersionSyncDialog(Conduit conduit, JFrame parent, String title, String message,
                    String serverObjectModel, String clientObjectModel)
    {
        // The dialog is modal, so setVisible(true) at the end blocks until dispose. That is why
        // the constructor returns only once the dialog is closed.
        super(parent, title, true);

        // The empty options array keeps the pane from drawing buttons of its own, so okButton is
        // the only one. The text is the message, a blank line, then the label filled with the
        // server version first and the client version second.
        JOptionPane pane = new JOptionPane(message + "\n\n"
                        + MessageFormat.format(_labels.getString("ServerVersionXClientVersionY"),
                                        serverObjectModel, clientObjectModel),
                        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
                        UIManager.getIcon("OptionPane.errorIcon"), new Object[0]);

        MVPButton okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onDialogClose();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        buttonPanel.add(okButton);

        getContentPane().add(pane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter presses Ok.
        getRootPane().setDefaultButton(okButton);
        // pack comes before setLocationRelativeTo so the centring uses the final size. setVisible
        // must stay last, because it blocks until the dialog closes.
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * @return whether the user chose to fetch the matching client; never, in this client.
     */
    public boolean upgradePressed()
    {
        // Always false, so callers never go on to fetch another client.
        return false;
    }

    protected void onDialogClose()
    {
        // Disposing ends the modal wait, so the constructor returns.
        dispose();
    }
}
