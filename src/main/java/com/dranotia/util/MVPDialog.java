/*
 * Base for dialogs that send both the ESC key and the window's close box to one subclass hook,
 * onDialogClose. The ESC binding is installed on the root pane Swing builds during JDialog
 * construction, so every instance has it. The close-box listener is added only by the Frame-owner,
 * title and modal constructor, which the other Frame-owned constructors all reach; the
 * Dialog-owned constructors end at JDialog and get the ESC binding alone.
 */
package com.dranotia.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class MVPDialog extends JDialog
{

    /**
     * WHEN_IN_FOCUSED_WINDOW makes ESC fire no matter which component inside the dialog holds
     * focus.
     */
    protected JRootPane createRootPane()
    {
        JRootPane rootPane = super.createRootPane();

        // Add a binding for the ESC keystroke on the WHEN_IN_FOCUSED_WINDOW binding map.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "escPressed");

        // Map the escPressed binding to an action that closes the dialog.
        rootPane.getActionMap().put("escPressed",
            new AbstractAction("escPressed")
            {
                public void actionPerformed(ActionEvent e)
                {
                    onDialogClose();
                }
            });

        return rootPane;
    }


    /**
     * Runs on ESC and, for Frame-owned dialogs, on window closing; hiding or disposing the dialog
     * is left to the subclass.
     */
    protected abstract void onDialogClose();


    public MVPDialog()
    {
        // The cast picks the Frame overload; with a null owner JDialog supplies its shared hidden
        // owner frame.
        this((Frame)null, false);
    }

    public MVPDialog(Frame owner)
    {
        this(owner, false);
    }

    public MVPDialog(Frame owner, boolean modal)
    {
        this(owner, null, modal);
    }

    public MVPDialog(Frame owner, String title)
    {
        this(owner, title, false);
    }

    public MVPDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);

        addWindowListener(
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    onDialogClose();
                }
            }
        );
    }

    public MVPDialog(Dialog owner)
    {
        this(owner, false);
    }

    public MVPDialog(Dialog owner, boolean modal)
    {
        this(owner, null, modal);
    }

    public MVPDialog(Dialog owner, String title)
    {
        this(owner, title, false);
    }

    public MVPDialog(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }
}
