package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Default Task provider that launches a Task in a MVPFrame. The Task's VisualProxy is
 * used to populate the content area of the MVPFrame and wrapping buttons around it.
 * Specifying an integration point for the buttons tells this provider to
 * place the buttons on that container rather than just beneath the proxy.
 */
public class ProxyTaskProvider extends MVPFrame implements TaskProvider, MVEventListener, VisualProxyListener
{
    /**
     * Maps each Task to the one open window for it, so a second activation of the same task reuses
     * that window instead of opening another.
     */
    static Hashtable _providers = new Hashtable(10);

    OutputConduit _conduit;
    VisualProxy _controlProxy;
    VisualProxy _proxy;
    JFrame _parent;
    boolean _dirty = false;
    boolean _complete = true;
    MVPButton _okButton = null;
    MVPButton _cancelButton = null;
    MVPButton _applyButton;
    boolean _screenRestricted = false;

	private Task _task;

    /**
     * Activate the given task and associate it with the given JFrame. This
     * method shows the real "activation process" for the Tasks. By default,
     * the Task window is centered over its parent frame.
     *
     * @param conduit OutputConduit used by the Task
     * @param task Task to activate
     * @param root Parent JFrame of the given Task
     * @param proxy VisualProxy for the task to be launched
     * @return JFrame Top-level application window for the given Task
     */
    public Component activateTask(OutputConduit conduit, Task task, JFrame root, VisualProxy proxy)
    {

        _parent = root;
        _controlProxy = proxy;
		_task = task;

        // When the task already has a window, that window is restored and focused, and this new
        // instance is returned without being built or shown.
        if(!_providers.containsKey(task)) {
            _providers.put(task, this);
        }
        else { // restore the existing window
            ProxyTaskProvider ptp = (ProxyTaskProvider)_providers.get(task);

            if (ptp.getState() == Frame.ICONIFIED) {
                ptp.setState(Frame.NORMAL);
            }

            ptp.requestFocus();
            return this;
        }

        _conduit = conduit;

        // initialize the frame
        _parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

        _controlProxy.addListener(this);

        setTitle(task.getTitle());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(task.getIcon().getImage());

        // populate the content area with the visual proxy
        JPanel pane = (JPanel)getContentPane();
        pane.setLayout(new BorderLayout());
        _proxy = getProxy(task);
        // Event types 4 to 8, 11 and 12 from the content proxy are forwarded to the control proxy.
        for(int i = 4; i <= 8; i++) {
            _proxy.registerForEvent(i, _controlProxy);
        }
        _proxy.registerForEvent(11, _controlProxy);
        _proxy.registerForEvent(12, _controlProxy);
        pane.add((JComponent)_proxy, BorderLayout.CENTER);

        // place the buttons on the frame
        ConfigResource rsrc = ConfigResourceManager.getConfigResource("MarkVision");
        Container buttonHolder = null;
        try {
            buttonHolder = (Container)_proxy;
            // The integrate value is a dot-separated path of child indexes into the proxy, for
            // example "0.2" selects child 2 of child 0; without the key a right-aligned panel is
            // added below the proxy instead.
            StringTokenizer st = new StringTokenizer(rsrc.getValue("Tasks." + task.getId() + ".integrate"),".");
            while(st.hasMoreTokens()) {
                // A bad index or non-numeric token throws an exception other than
                // MissingResourceException, which is not caught here.
                buttonHolder = (Container)buttonHolder.getComponent(Integer.parseInt(st.nextToken()));
            }
        }
        catch(MissingResourceException e) {
            buttonHolder = new JPanel();
            buttonHolder.setLayout(new FlowLayout(FlowLayout.RIGHT));
            pane.add(buttonHolder, BorderLayout.SOUTH);
        }

        boolean applyButton;
        try {
            applyButton = Boolean.valueOf(rsrc.getValue("Tasks." + task.getId() + ".apply")).booleanValue();
        }
		catch(MissingResourceException e) {
		    // Without an apply key the task gets Ok, Cancel and Apply buttons; only an explicit
		    // value other than "true" gives a single Close button.
		    applyButton = true;
		}

        if (applyButton) {

        _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        _okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                onOk();
            }
        });
        // The explicit indexes 0, 1 and 2 put these buttons before any components the integration
        // container already holds.
        buttonHolder.add(_okButton, 0);

        _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
        _cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                _dirty = false;
                dispose();
            }
        });
        buttonHolder.add(_cancelButton, 1);

        _applyButton = new MVPButton("Apply");
        // Apply starts disabled and is enabled by eventOccurred only while the output is dirty and
        // validation is complete.
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                onApply();
            }
        });
        buttonHolder.add(_applyButton, 2);
        }
        else  {
               AbstractButton closeButton =  new MVPButton("Close", MVPButton.CANCEL_BUTTON);
	           closeButton.addActionListener(new ActionListener()  {
					public void actionPerformed(ActionEvent event) {
			              dispose();
					}
				});
	 	       buttonHolder.add(closeButton);
	     }

        // listen for a change in the proxy dirty state
        _proxy.registerForEvent(2, this);
        _proxy.registerForEvent(3, this);
        _proxy.registerForEvent(10, this);
        _proxy.registerForEvent(9, this);

        // place the context help button
        try {
            String tips = rsrc.getValue("Tasks." + task.getId() + ".tips");
            buttonHolder.add(new MVPContextHelpButton(conduit, tips));
        } catch (MissingResourceException e) {}

        // handle frame closing events if the user clicked on the X.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                onFrameClose();
            }
        });

        // Frames are fixed-size unless the task's resizable key is "true".
        boolean resizable = false;
        try {
            String resize = rsrc.getValue("Tasks." + task.getId() + ".resizable");
            resizable = (Boolean.valueOf(resize)).booleanValue();
        }
        catch(MissingResourceException e) {}

        setResizable(resizable);

        // watch the proxy
        ((JComponent)_proxy).addContainerListener(new ContainerAdapter()
        {
            public void componentAdded(ContainerEvent event)
            {
                // We check if the frame is visible. If it is, we shouldn't be
                // calling pack() because it will move the frame...
                if (! isVisible()) {
                    // Packing a visible frame would re-center it, so packing on added children
                    // happens only before it is first shown.
                    pack();
                }
            }
        });

        // Packed once the proxy is watched: its initialize adds its content from a conduit thread,
        // and content added before the watch and after an earlier pack never showed the frame.
        pack();

        return this;
    }

    /**
     * Disposes of the Task associated with this window. Called whenever the window
     * is closed.
     */
    public void dispose()
    {
        // shut down the proxy we created
        _controlProxy.removeListener(this);

        // Unapplied, fully validated changes prompt an ApplyDialog before the proxy is shut down.
        if (_dirty && _complete) {
           new ApplyDialog(_conduit, _proxy);
           _dirty = false;
        }

        _proxy.shutDown();

        // The map is searched by value because the key Task may not be the one held in _task; only
        // the first matching entry is removed.
        Enumeration keys = _providers.keys();
        while(keys.hasMoreElements()) {
            Task task = (Task)keys.nextElement();
            if(_providers.get(task).equals(this)) {
                _providers.remove(task);
                break;
            }
        }

        CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
        super.dispose();
    }

    /**
     * Called by the VisualProxy when a registered event occurs.
     *
     * @param source Source of the event
     * @param data Data for the event
     * @param type Type of event
     */
    public boolean eventOccurred(Object source, Object data, int type)
    {
        switch(type) {
        case 2: // output dirty
            _dirty = true;
            break;
        case 3: // output synchronized
            _dirty = false;
            break;
        case 10: // validation complete
            _complete = true;
            break;
        case 9: // validation started
            _complete = false;
            break;
        }

        // _applyButton exists only when _okButton does, so this check also prevents a null
        // dereference in Close-only tasks.
        if (_okButton != null) {
            _applyButton.setEnabled(_dirty && _complete);
        }

        return true;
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

    /**
     * Overrides JFrame's pack() method to center the Task window over the parent frame.
     */
    public void pack()
    {
        super.pack();

        Dimension taskSize = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    // The window is limited to 90% of each screen dimension; for example, on a 1280x1024
	    // screen the limit is 1152x921.
	    screenSize.width = (int)(screenSize.width * 0.9);
	    screenSize.height = (int)(screenSize.height * 0.9);

	    if (taskSize.width > screenSize.width || taskSize.height > screenSize.height) {
            _screenRestricted = true;
	        setSize((taskSize.width > screenSize.width ? screenSize.width : taskSize.width),
                    (taskSize.height > screenSize.height ? screenSize.height : taskSize.height));
        }

        // center the Task window over its parent
        Rectangle parentSize = _parent.getBounds();
        // Centering uses the size measured before clamping, so an oversized window is placed as if
        // it had its full size.
        Point location = new Point((parentSize.x+(parentSize.width/2))-(taskSize.width/2),
                                   (parentSize.y+(parentSize.height/2))-(taskSize.height/2));

        // The top-left corner is kept at least 20 pixels from the screen origin on both axes.
        setLocation(location.x > 20 ? location.x : 20, location.y > 20? location.y : 20);

        // The frame is shown only after the proxy reaches a height above 25 pixels, so a pack that
        // runs before the proxy content is added does not show an empty frame.
        if(!isVisible() && ((JComponent)_proxy).getSize().height > 25) {
            Timer timer = new Timer(100, new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    setVisible(true);
                    _parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Listener for the VisualProxies we launch.
     *
     * @param proxy VisualProxy being shut down
     */
    public void visualProxyShutDown(VisualProxy proxy)
    {
        dispose();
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
        VisualProxy proxy = _conduit.requestVisualProxy(rsrc.getValue("Tasks." + task.getId() + ".proxy"));
        // CheckedProxyTask proxies are requested again with this frame passed as the "Frame"
        // parameter, and the first instance is not used.
        if (proxy instanceof CheckedProxyTask) {
            HashMap params = new HashMap();
            params.put("Frame", this);
            proxy =  _conduit.requestVisualProxy(rsrc.getValue("Tasks." + task.getId() + ".proxy"), params);
        }

        return proxy;
    }

    /**
     * Called when the given task is to be applied to a printer(s).
     */
    protected void onApply()
    {
        _proxy.synchronize();
        _dirty = false;
    }

    /**
     * Called when the given Task is closing with its OK button.
     */
    protected void onOk()
    {
        if(_dirty && _complete) {
            onApply();
        }
        dispose();
    }

    /**
     * Called when the Task window is being closed. If a Task has a cancel
     * button, it's not necessary to do a dirty check since the user explicitly
     * specified that he doesn't want the changes applied.
     */
    protected void onFrameClose()
    {
        // A Cancel button exists only in the Ok/Cancel/Apply layout; Close-only tasks keep their
        // dirty state and may prompt in dispose.
        if (_cancelButton != null) {
           _dirty = false;
        }
        dispose();
    }
}
