/*
 * Base for frames that send the ESC key to the subclass hook onFrameClose. The binding sits on the
 * root pane Swing builds during JFrame construction, so all four constructors get it. No
 * window-closing listener is added here, so the close box follows the frame's default close
 * operation instead of calling onFrameClose.
 */
package com.dranotia.util;

import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class MVPFrame extends JFrame
{

    protected JRootPane createRootPane()
    {
        JRootPane rootPane = super.createRootPane();

        // Add a binding for the ESC keystroke on the WHEN_IN_FOCUSED_WINDOW binding map.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "escPressed");

        // Map the escPressed binding to an action that closes the frame.
        rootPane.getActionMap().put("escPressed",
            new AbstractAction("escPressed")
            {
                public void actionPerformed(ActionEvent e)
                {
                    onFrameClose();
                }
            });

        return rootPane;
    }


    /**
     * Reached only through the ESC binding; hiding or disposing the frame is up to the subclass.
     */
    protected abstract void onFrameClose();

    public MVPFrame()
    {
        super();
    }

    public MVPFrame(GraphicsConfiguration gc)
    {
        super(gc);
    }

    public MVPFrame(String title)
    {
        super(title);
    }

    public MVPFrame(String title, GraphicsConfiguration gc)
    {
        super(title, gc);
    }
}
