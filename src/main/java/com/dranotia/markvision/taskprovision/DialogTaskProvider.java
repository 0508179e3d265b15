package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DialogTaskProvider implements TaskProvider, VisualProxyListener
{
    MVPDialog _dialog;
    private Task _task;

    /**
     * Activate the given task and associate it with the given JFrame. This
     * method is guaranteed to be called when a Task should be launched. It should
     * bring the Task onscreen and synchronize it with the given VisualProxy.
     *
     * @param conduit OutputConduit to be used for the task as it executes
     * @param task Task to activate
     * @param root Parent JFrame of the Task window
     * @param proxy VisualProxy associated with the Task
     * @return Top-level GUI object for the Task
     */
    public Component activateTask(OutputConduit conduit, Task task, JFrame root, VisualProxy proxy)
    {
        _task = task;

        try {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The configured value is a class name relative to the com.dranotia package, so the
            // prefix is added here; a missing key or class ends in the catch below and the method
            // returns null.
            String className = "com.dranotia." + ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".class");

            Class clazz = Class.forName(className);

            Class[] signature = {Class.forName("javax.swing.JFrame"),
                                 Class.forName("com.dranotia.clientui.OutputConduit")};

            // The task class must expose a public constructor taking exactly (JFrame,
            // OutputConduit), in that order, or getConstructor fails.
            Constructor constructor = clazz.getConstructor(signature);

            Object[] arguments = {root, conduit};

            _dialog = (MVPDialog)constructor.newInstance(arguments);

            // Closing the dialog shuts the proxy down, which calls back visualProxyShutDown and
            // disposes the dialog.
            _dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
                {
                    proxy.shutDown();
                }
            });

            // Registering here means visualProxyShutDown disposes _dialog; _dialog is overwritten
            // on each activation, so only the latest dialog is disposed.
            proxy.addListener(this);

            // Timer used to balance the cursors
            Timer timer = new Timer(100, new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
               	    root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    _dialog.show();
                }
            });
            timer.setRepeats(false);
            timer.start();

            return _dialog;
        }
        catch (Exception e) {
            // Any failure is only logged; the wait cursor set above stays on root because the
            // timer never starts.
            System.err.println("Exception occurred launching " + task + ": " +
                                e.getClass().getName() + " - " + e.getMessage());
        }
        return null;
    }

    /**
     * Listener for the VisualProxies we launch.
     *
     * @param proxy VisualProxy being shut down
     */
    public void visualProxyShutDown(VisualProxy proxy)
    {
        // Disposal is deferred to the event thread because the shutdown callback may arrive on
        // another thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                _dialog.dispose();
            }
        });
    }

    /**
     * Gets the task associated with this provider.
     *
     * @return TaskProvider Task this provider is associated with
     */
    public Task getTask()
    {
        return _task;
    }
}
