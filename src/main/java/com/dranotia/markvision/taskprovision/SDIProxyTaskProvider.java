package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * Task provider that launches Tasks in an SDI container proxy. The container
 * proxy is sent the "parent" proxy and "child" proxies to stick into its
 * content panes. The frame of a newly launched Task is always resizable.
 */
public class SDIProxyTaskProvider extends ProxyTaskProvider
{

    /**
     * Activate the given task and associate it with the given JFrame. This
     * method is guaranteed to be called when a Task should be launched. It should
     * bring the Task onscreen and synchronize it with the given VisualProxy.
     *
     * @param conduit OutputConduit used by the Task
     * @param task Task to activate
     * @param root Parent JFrame of the given Task
     * @param proxy VisualProxy for the task to be launched
     * @return JFrame Top-level application window for the given Task
     */
    public Component activateTask(OutputConduit conduit, Task task, JFrame root, VisualProxy proxy)
    {
        Component frame = super.activateTask(conduit, task, root, proxy);

        // Only a newly registered window is made resizable; a reused window already open for the
        // task is left unchanged.
        if (_providers.get(task) == this) {
            setResizable(true);
        }

        return frame;
    }

    /**
     * Constructs the VisualProxy associated with the given Task.
     *
     * @param task Task to construct a VisualProxy for
     * @return VisualProxy for the given Task
     */
    protected VisualProxy getProxy(Task task)
    {
        ConfigResource rsrc = ConfigResourceManager.getConfigResource("MarkVision");

        Hashtable params = new Hashtable(2);
        // The parent and child keys are required; if either is missing a MissingResourceException
        // propagates out of activateTask.
        params.put("Parent", rsrc.getValue("Tasks." + task.getId() + ".parent"));
        params.put("Child", rsrc.getValue("Tasks." + task.getId() + ".child"));

        try {
            // Optional parameter trees are added only when their key exists.
            Hashtable subParams =getParameters(rsrc, "Tasks." + task.getId() + ".parentparams");
            params.put("ParentParams", subParams);
        } catch (MissingResourceException e) {}

        try {
            Hashtable subParams = getParameters(rsrc, "Tasks." + task.getId() + ".childparams");
            params.put("ChildParams", subParams);
        } catch (MissingResourceException e) {}

        return _conduit.requestVisualProxy("clientui.MVSDIContainer", params);
    }

    protected JRootPane getRoot()
    {
        return new JRootPane()
        {
            // Whatever bounds are requested, the root pane is always reshaped to 3000x3000 at the
            // given position.
            public void reshape(int x, int y, int w, int h)
            {
                // keep the root pane at a fixed large size
                super.reshape(x,y,3000,3000);
            }
        };
    }

    private Hashtable getParameters(ConfigResource rsrc, String key)
    {
        Hashtable params = new Hashtable(5);
        Enumeration keys = rsrc.getKeys(key);

        while (keys.hasMoreElements()) {
            String newKey = (String)keys.nextElement();

            // getParameters recurses into a key while it has sub-keys and stores a plain string
            // value for a leaf; a leaf is recognised when getKeys throws MissingResourceException.
            try {
                Hashtable subParams = getParameters(rsrc, key + "." + newKey);
                params.put(newKey, subParams);
            }
            catch (MissingResourceException e) {
                String value = rsrc.getValue(key + "." + newKey);
                params.put(newKey, value);
            }
        }
        return params;
    }

}
