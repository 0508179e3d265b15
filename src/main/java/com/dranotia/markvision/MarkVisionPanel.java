package com.dranotia.markvision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.taskprovision.TaskProvider;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPClassLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main panel of the MarkVision client.
 * This class holds the menu, the toolbar and the main task panel for interacting with devices.
 * @see com.dranotia.markvision.taskprovision.Task
 */
public class MarkVisionPanel extends MVPanel implements TaskListener, TaskLauncher, EventListener
{
    /**
     * The container for the MarkVision UI.
     */
    JFrame   _frame;
    
    /**
     * The menu for MarkVision.
     */
    MarkVisionMenu _menu;

    /**
     * The toolbar for MarkVision.
     */
    MarkVisionToolbar _toolbar;
    
    /**
     * The panel used to store the device task UI.
     */
    DeviceMVSDIContainer _mainPanel;
    /**
     * The resource file containing the properties for the MarkVision application.
     */
    static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
    
    /**
     * The enumerator containing all the available tasks in the system.
     */
    TaskEnumerator _enumerator;
    /**
     * The ID of the current task for the main panel.
     */
    String _currentTask;
    /**
     *  A hashtable mapping task IDs to the task windows opened by task providers
     */
    static Hashtable _providerTaskList = new Hashtable();
    
    /**
     * The window or component returned by the last task provider; null when the task runs in the
     * main panel.
     */
    Component _currentTaskWindow = null;
    
    /**
     * The shared MarkVisionPanel instance.
     */
    static MarkVisionPanel _markVisionPanel;
        
    /**
     * This method is not used and not implemented.
     * This is currently used to satisfy the TaskListener interface.
     */
    public void removeTask(Task task)
    {
        
    }
    
    public void initialize()
    {    
        try
        {
            // A failed registration is ignored; plugin changes then go unreported, but the shared
            // instance is still set.
            _conduit.addObserver("pluginManager", "pluginChanged", this);
        }
        catch (OutputConduitException ex)
        {
            // no need to react here
        }
        
        // keep this instance in a static reference
        setMarkVisionPanel(this);
    }    
	
    public void event(String target, String type, Element data)
    {
        if (type.equals("pluginChanged"))
        {
            String msg = null;
            Element plugin = null;
            boolean installed = false;
            
            try
            {
                // A missing "pluginInstalled" child leaves msg null and installed false.
                plugin = (MapElem)data.getChild("pluginInstalled");
                msg = VisualProxy._labels.getString("PluginInstalled");
                msg = MessageFormat.format(msg,
                    new Object[] {"\"" + plugin.getChild("displayName").stringValue() + "\"",
                                  plugin.getChild("userId").stringValue(),
                                  plugin.getChild("date").stringValue()});
                // Set only after the message is built, so a record missing a field never triggers
                // resource loading.
                installed = true;
            }
            catch (NoSuchElementException ex)
            {
                // no need to react here
            }
            
            try
            {
                // Tried after the install branch, so a removal message replaces an install
                // message.
                plugin = (MapElem)data.getChild("pluginRemoved");
                msg = VisualProxy._labels.getString("PluginRemoved");
                msg = MessageFormat.format(msg,
                    new Object[] {"\"" + plugin.getChild("displayName").stringValue() + "\"",
                                  plugin.getChild("userId").stringValue(),
                                  plugin.getChild("date").stringValue()});                                  
            }
            catch (NoSuchElementException ex)
            {
                // no need to react here
            }   
            
            // Payloads with neither child produce no dialog and no loading.
            if (msg != null)
            {
                boolean server = false;
                boolean client = false;
                
                try
                {
                    // Missing restart flags count as false.
                    client = plugin.getChild("clientRestartNeeded").booleanValue();
                }
                catch (NoSuchElementException ex) { }
                
                try
                {
                    server = plugin.getChild("serverRestartNeeded").booleanValue();
                }
                catch (NoSuchElementException ex) { }
                
                // A server restart outranks a client restart; only one restart line is added.
                if (server == true)
                {
                    msg += "\n" + VisualProxy._labels.getString("PluginServerRestartRequired");
                }
                else if (client == true)
                {
                    msg += "\n" + VisualProxy._labels.getString("PluginClientRestartRequired");
                }
    
                final String msgString = msg;
                
                // let user know what happened (i.e. what they need to do)
                _conduit.post(new Runnable()
                {
                    public void run()
                    {
                        // Parented to the open provider window when there is one so the dialog is
                        // shown with it.
                        JOptionPane.showMessageDialog(_currentTaskWindow != null ? _currentTaskWindow : MarkVisionPanel.this, msgString, VisualProxy._labels.getString("Warning"), JOptionPane.ERROR_MESSAGE,
                                UIManager.getIcon("OptionPane.informationIcon"));
                    }
                });
                
                // if no client or server restart is required and a plugin was installed
                // then we dynamically load up the new client plugin resources
                if ((server == false) && (client == false) && (installed == true))
                {
                    // Resources are loaded without a restart only for an install needing neither
                    // restart.
                    final String referenceID = plugin.getChild("referenceID").stringValue();
                    
                    _conduit.post(new Runnable()
                    {
                        public void run()
                        {
                            loadClientResources(referenceID);
                        }
                    });
                }
            }
        }
    }
       
    /**
     * Adds the throbber component to the toolbar.
     * @param throbber the given throbber to add to the toolbar
     */ 
    public void addThrobber(Throbber throbber)
    {
        _toolbar.add(throbber);
    }
    
    /**
     * Puts the plugin's client jar first on a new class loader, registers its prop/ resources with
     * the matching resource sets, and refreshes the menu and main panel if any were added.
     */
    public void loadClientResources(String referenceID)
    {
        ClassLoader cl = getClass().getClassLoader();
        // Since Java 9 the application class loader is no URLClassLoader; the plugin's jar comes first all the same.
        Vector classPathURLs = new Vector((cl instanceof URLClassLoader) ? Arrays.asList(((URLClassLoader)cl).getURLs()) : Arrays.asList(new URL[0]));
        Vector resourceList = new Vector();
        boolean reloadMenu = false;
        
        // load client jar resources into classloader's class path
        try
        {
            String pluginURL = "http://" + _conduit.getConduitHost() + ":9180" + "/~plugins/" +
                               referenceID + "/mvp_client.jar";
            
            URL url = new URL(pluginURL);
            // The jar: form ending in "!/" makes openConnection return a JarURLConnection for the
            // whole jar.
            pluginURL = "jar:" + url.toString() + "!/";
            url = new URL(pluginURL);
            
            // Inserted at index 0 so the plugin jar comes before every existing entry handed to
            // MVPClassLoader.
            classPathURLs.add(0, url);
            
            // Any failure from here on is only printed; resourceList then stays empty and nothing
            // is reloaded.
            JarURLConnection jarURLConnection = (JarURLConnection)url.openConnection();
            JarFile jarFile = jarURLConnection.getJarFile();
            Enumeration entries = jarFile.entries();
            String entryName = null;
            
            // collect the property resources contained in the client jar
            while (entries.hasMoreElements())
            {
                entryName = ((JarEntry)entries.nextElement()).getName();
             
                // Keeps entries under prop/ but not the directory entry itself;
                // "prop/Core_en.properties" becomes "Core_en.properties".
                if (entryName.startsWith("prop/") && (entryName.equals("prop/") == false))
                {
                    resourceList.add(entryName.substring(entryName.indexOf("/") + 1));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        MVPClassLoader mvpCl = new MVPClassLoader(
                (URL[])classPathURLs.toArray(new URL[]{}),
                null);
        
        Enumeration resources = resourceList.elements();
        String resourceName;
        
        // load property resources from client jar into classloader's resource path
        while (resources.hasMoreElements())
        {
            resourceName = (String)resources.nextElement();
            // Nested entries keep only the last segment; "x/Label.properties" becomes
            // "Label.properties".
            String fileName = resourceName.substring(resourceName.lastIndexOf("/")+1);   
            
            try
            {
            	// Use the custom class loader for loading properties needed for
            	// labels that are loaded at runtime within the plugin.
            	if (fileName.startsWith("Core"))
	            {
	                VisualProxy._core.addResource(fileName, mvpCl);
	                reloadMenu = true;
	            }
	            else if (fileName.startsWith("Charac") || fileName.startsWith("Product"))
	            {
	                VisualProxy._charac.addResource(fileName, mvpCl);
	                reloadMenu = true;
	            }
	            else if (fileName.startsWith("MarkVision"))
	            {
	                _mv.addResource(fileName, mvpCl);
	                reloadMenu = true;
	            }
	            else if (fileName.startsWith("Label") && (fileName.indexOf("_") == -1))
	            {
	                LabelResourceManager.addResource(fileName, mvpCl);
	                reloadMenu = true;
	            }
            }
            catch (IOException ex)
            {
                // A failed resource is logged and the remaining ones are still registered.
                System.out.println("Exception loading plugin resource: " + ex.toString());
            }
        }
        
        // Set only when at least one addResource call returned without an exception.
        if (reloadMenu == true)
        {
            _menu.eventOccurred(this, new String(""), 14);
            _mainPanel.eventOccurred(this, new String(""), 14);
        }
    }
    
    /**
     * Not used; required by the TaskListener interface.
     */
    public void updateTask(Task task)
    {
        
    }
    
    /** 
     * Launches the home task once it is added and then stops listening for tasks.
     */
    public void addTask(Task task)
    {
        String id = task.getId();
        
        if (id.equals("HomeTask"))
        {
            // run after this event has completed
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Runs after the current addTask call has returned, from the constructor or an
                    // enumerator callback.
                    launchTask("HomeTask");
                    // Afterwards the main panel is given the "NoTarget" placeholder.
                    _mainPanel.eventOccurred(MarkVisionPanel.this, "NoTarget", 1);
                }
            });
            
            // Only the home task matters here, so listening stops once it has been seen.
            _enumerator.removeListener(this);
        }
    }

    /**
     * Launches a task given the ID.  The ID string is initially supplied
     * from an action event from the menu or toolbar
     * @param id the ID of the task to launch
     */
    public boolean launchTask(String id)
    {
        Task task = _enumerator.getTask(id);
        // Cleared first so a task without its own window leaves no stale dialog parent.
        _currentTaskWindow = null;
        
        try
        {
            // The provider class comes from the key "Tasks.<id>.provider" inside the taskprovision
            // package; e.g. id "X" with value "Foo" loads
            // com.dranotia.markvision.taskprovision.Foo.
            TaskProvider taskProvider = (TaskProvider)Class.forName("com.dranotia.markvision.taskprovision." + _mv.getValue("Tasks." + id + ".provider"))
                                                        .newInstance();
            
            _currentTaskWindow = taskProvider.activateTask(_conduit, _enumerator.getTask(id), _frame, this);                                           
            
            // Only Window results are tracked for killAllProviderTasks; any other component is
            // kept only as the parent for dialogs.
            if ((_currentTaskWindow != null) && ( _currentTaskWindow instanceof Window))
            {
                // keep track of the session task
                _providerTaskList.put(task.getId(), _currentTaskWindow);
                
                ((Window)_currentTaskWindow).addWindowListener(new WindowAdapter()
                             {
                                 public void windowClosing(WindowEvent e)
                                 {
                                     // stop tracking the closed task window
                                     _providerTaskList.values().remove(e.getWindow());
                                 }
                             });             
            }
        }
        catch (MissingResourceException ex)
        {
            // set the target properly
            _currentTask = id;
            // A task with no provider key is shown in the main panel instead of a separate window.
            _mainPanel.refresh(id);
        }
        catch (Exception ex)
        {
            // Any other failure is only logged: _currentTask keeps its old value, so the event
            // below announces the previous task again.
            System.err.println(
                new StringBuffer().append("Error loading TaskProvider for: ")
                                  .append(id).append("\n")
                                  .append(ex.getClass().getName())
                                  .append(" - ").append(ex.getMessage())
                                  .toString());
                                  
        }
        
        // Always ends by sending type 1 with the current task id to this panel's type 1 listeners,
        // the menu and toolbar wired in the constructor; the copy is sent, not the field itself.
        return super.eventOccurred(this, new String(_currentTask), 1);
    }
    
    /**
     * MarkVisionPanel is registered for actions from the menu and toolbar.
     * The target name is the id of the task.
     */
    public boolean eventOccurred(Object source, Object target, int type)
    {
        boolean eventHandled = false;
        String targetString;
        
        if (type == 14)
        {
            // Type 14 relaunches the current task whatever the source or target.
            eventHandled = launchTask(_currentTask);
        }
        else if ((type == 1) && !(alreadyHandled(target, type)) && (source != this))
        {
            // Events this panel sent itself, as launchTask does, are not launched a second time.
            targetString = (String)target;
            
            eventHandled = launchTask(targetString);
        }
        else if (super.eventOccurred(source, target, type))
        {
            if (type == 0)
            {
                // The main panel learns type 0 targets only after the base class has handled them.
                _mainPanel.setTarget((String)target);
            }
            
            eventHandled = true;
        }     
        
        return eventHandled;
    }
    
    /**
     * Overrides MVPanel's shutDown method to remove listeners
     */
    public void shutDown()
    {
        // Base class first, then observer removal, then the child components.
        super.shutDown();
        
        try
        {
            RemoveObserverAdapter listener = new RemoveObserverAdapter();
            _conduit.removeObserver("pluginManager", "pluginChanged", this, listener);
        }
        catch (NullPointerException ex)
        {
            // no need to react here
        }
        
        _mainPanel.shutDown();
        _menu.shutDown();
        _toolbar.shutDown();
    }
    
    /**
     * Sets the static MarkVisionPanel reference for this class.
     * @param markVisionPanel the MarkVisionPanel instance of this class
     */ 
    public static void setMarkVisionPanel(MarkVisionPanel markVisionPanel)
    {
        // set the static reference of this in the class
        _markVisionPanel = markVisionPanel;
    }
    /**
     * Gets the static MarkVisionPanel reference for this class.
     * @return the MarkVisionPanel instance of this class
     */ 
    public static MarkVisionPanel getMarkVisionPanel()
    {
        return _markVisionPanel;
    }
   /**
    * Disposes all the task windows opened by task providers.
    */
    public static void killAllProviderTasks()
    {
        if (_providerTaskList != null)
        { 
            Enumeration taskWindows =_providerTaskList.elements();
            while (taskWindows.hasMoreElements())
            {
                Window aTaskWindow =(Window)taskWindows.nextElement();
                // The cast holds because launchTask stores only Window instances in this table.
                aTaskWindow.dispose();
            }
        
        }// end if _providerTaskList is not null
    }// end killAllProviderTasks
    
    /**
     * Creates the panel with its menu, toolbar and device task panel.
     */
    public MarkVisionPanel(OutputConduit conduit, JFrame frame)
    {
        super(conduit);
        _frame = frame;
        // Registers this panel as the task launcher before any menu or toolbar exists.
        TaskLaunchManager.setTaskLauncher(this);
        setLayout(new BorderLayout());
        _enumerator = TaskEnumerator.getInstance(_conduit);
        
        // setup the menu
        _menu = new MarkVisionMenu(_conduit);
        _menu.registerForEvent(1, this);
        _menu.registerForEvent(14, this);
        // Menu and panel listen to each other for type 1, so task choices flow both ways.
        registerForEvent(1, _menu);
        _frame.setJMenuBar(_menu);
        
        // setup the toolbar
        _toolbar = new MarkVisionToolbar(_conduit);
        _toolbar.registerForEvent(1, this);
        _toolbar.registerForEvent(0, this);
        _toolbar.registerForEvent(14, this);
        _toolbar.registerForEvent(13, this);
        registerForEvent(14, this);
        registerForEvent(1, _toolbar);
        add(_toolbar, BorderLayout.NORTH);
        
        // setup the main panel
        _mainPanel = new DeviceMVSDIContainer(this, _conduit);
        // Main panel events of types 4 through 8, 11 and 12 come to this panel.
        for (int i = 4; i <= 8; i++)
        {
            _mainPanel.registerForEvent(i, this);
        }
        _mainPanel.registerForEvent(11, this);
        _mainPanel.registerForEvent(12, this);
        // Main panel type 0 selections reach the toolbar, and toolbar type 13 events reach the
        // main panel.
        _mainPanel.registerForEvent(0, _toolbar);
        _toolbar.registerForEvent(13, _mainPanel);
        add(_mainPanel, BorderLayout.CENTER);
        
        // listen for tasks and handle the ones already known
        _enumerator.addListener(this);
        // The listener is added before this snapshot is read, so a task added in between still
        // arrives through addTask.
        Enumeration tasks = _enumerator.getTasks().elements();
        while (tasks.hasMoreElements())
        {
            addTask((Task)tasks.nextElement());
        }
    }
    
    
    /**
     * The panel that contains the device list and main device information.
     */
    static class DeviceMVSDIContainer extends MVSDIContainer implements EventListener
    {
        /**
         * The task used to display the home page.
         */
        VisualProxy _homeTask;
        
        /**
         * Whether the current task targets folders instead of devices.
         */
        boolean _useFolderTarget;
        
        /**
         * The selected folder to determine the folder target.
         * This is also used for the multifolder.
         */
        String _folderTarget;
        
        /**
         * The filtered folder in the multifolder.
         * This is only used for the multifolder.
         */
        String _filteredFolder;
        
        /**
         * The selected device target.
         */
        String _deviceTarget;
        
        /**
         * The capability table used for the custom views.
         * Each name/value pair contains a custom view name and its capability string.
         */
        HashMap _customViewCapabilities;
        
        /**
         * The persistent data pointer to the data which contains all the custom view capabilities.
         */
        String _persistentData;
        
        /**
         * The thread id for this panel.
         */
        int _threadId;
        
        /**
         * The current task.
         */
        String _currentTask;
        
        final private MarkVisionPanel owner; 
        
        //---------------------------------------------------------------
        // EventListener method
        //---------------------------------------------------------------
        
        /**
         * EventListener implementation.
         */
        public void event(String target, String type, Element data)
        {
            // Rebuilds the custom view capability table from the observed persistent data; the
            // target parameter is reused as the view name.
            Enumeration names;
            ElementIterator el;
            String capability;
            int index;
            
            // clear out the existing custom view capability table
            _customViewCapabilities.clear();
            
            // loop through the data and create a table of custom views along with their capability strings
            names = data.getChildNames();
            
            while (names.hasMoreElements())
            {
                // get next custom view name
                target = (String)names.nextElement();
                
                // construct capability string
                capability = "";
                // Each view is expected to hold a "tasks" list whose items carry a "task" name.
                el = data.getChild(target).getChild("tasks").iterator();
                index = 0;
                
                while (el.hasNext())
                {
                    capability += _mv.getValue("Tasks." + el.next().getChild("task").stringValue() + ".capability")
                                     .replace(';', '\n');
                    // After the first task each task's block is followed by "OR"; e.g.
                    // capabilities "c1;c2" and "c3" give "c1\nc2\nc3\nOR\n".
                    capability += (capability.endsWith("\n") ? "" : "\n") + (index > 0 ? "OR\n" : "");
                    ++index;
                }
                
                // add this view and its capability to the capability table
                _customViewCapabilities.put(target, capability);
                
                // refresh the currently displayed custom view so that it has its new capability settings
                if (_currentTask.equals(target))
                {
                    // The refresh runs later on the Swing event thread and reads _currentTask at
                    // that time.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            refresh(_currentTask);
                        }
                    });
                }
            }
        }
        
        //---------------------------------------------------------------
        // VisualProxy methods
        //---------------------------------------------------------------
        
        /**
         * Handles device and folder target selections.
         */
        public boolean eventOccurred(Object source, Object target, int type)
        {
            boolean eventHandled;
            String targetString;
            String oldFolderTarget;
            Hashtable params;
            
            if (((type == 1) ||
                (type == 0)) &&
                (source != this) &&
                !(alreadyHandled(target, type)))
            {
            	targetString = (String)target;
            	
            	if ((targetString.startsWith("rootFolder")) ||
            	    (targetString.equals("NoFolder")))
            	{
            	    // Kept to tell a new folder from a changed filter on the same folder after
            	    // setTarget.
            	    oldFolderTarget = _folderTarget;
            	    setTarget(targetString);
            	    
            	    // handle refresh if necessary
            	    if (_useFolderTarget == true)
            	    {
            	        // A new folder rebuilds the task; the same folder only passes the new
            	        // filter to the first child.
            	        if (oldFolderTarget.equals(_folderTarget) == false)
	            	    {
            	            refresh(_currentTask);
	            	    }
            	        else if (_children.size() > 0)
            	        {
            	            // this tells the child that the rootFolder selection has changed
            	            params = new Hashtable(1);
                	        params.put("FilteredFolder", _filteredFolder);
	            	        
	            	        ((VisualProxy)_children.firstElement()).refresh(params);            	        
            	        }
	            	}
            	}
            	else
            	{
            	    setTarget(targetString);
            	    
            	    // On a folder task the device selection goes to the first child; otherwise the
            	    // base class handles it.
            	    if (_useFolderTarget == true)
            	    {
            	        if (_children.size() > 0)
            	        {
            	            ((VisualProxy)_children.firstElement()).eventOccurred(source, target, type);
            	        }
            	    }
            	    else
            	    {
            	        super.eventOccurred(source, target, type);
            	    }
            	}
            	
            	// Matching events count as handled even when no child exists to receive them.
            	eventHandled = true;
            }
            else
            {
                eventHandled = super.eventOccurred(source, target, type);
            }
            
            return eventHandled;
        }
        
        /**
         * MVSDIContainer implementation.
         */
        public void refresh(Object data)
        {
            _currentTask = (String)data;
            Hashtable myParams = new Hashtable(4);
            Hashtable parentParams;
            Hashtable childParams;
            Hashtable params;
            String taskCapabilityString;
            String taskProxyString;
            
            // determine whether the task targets folders
            try
            {
                // The key is optional; a missing key means device targets, and any value other
                // than "true", in any case, also gives false.
                _useFolderTarget = new Boolean(_mv.getValue("Tasks." + _currentTask + ".foldertarget")).booleanValue();
            }
            catch (MissingResourceException ex)
            {
                _useFolderTarget = false;
            }            
            
            // Folder tasks wrap the task proxy in a multi-folder page and hand it the device
            // target and filter.
            if (_useFolderTarget == true)
            {
                // populate _param with the correct data
                _param = _folderTarget;
                
                // setup parent and child
                parentParams = new Hashtable(2);
                parentParams.put("Capability", "true\n");
                myParams.put("ParentParams", parentParams);
                myParams.put("Child", _mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? 
                    "clientui.folder.MultiFolderSingleProxyPage" :
                    "clientui.folder.MultiFolderMultiProxyPage");
                
                // setup child parameters
                childParams = new Hashtable(2);
                params = new Hashtable(2);
                childParams.put("Proxy", _mv.getValue("Tasks." + _currentTask + ".proxy"));
                // "NoTarget" reaches the child as an empty string.
                params.put("DeviceTarget", _deviceTarget.equals("NoTarget") ? "" : _deviceTarget );
                params.put("FilteredFolder", _filteredFolder);
                childParams.put("Params", params);
                myParams.put("ChildParams", childParams);
            }
            else
            {
                // populate _param with the correct data
                _param = _deviceTarget;
                
                if( _currentTask.startsWith("CustomView") )
                {
                    myParams.put("Child", "clientui.device.MultiDeviceMultiProxyPage");
                    
                    // setup parent parameters
                    parentParams = new Hashtable(2);
                    // Until the custom view table holds this view, its capability is "true\n".
                    parentParams.put("Capability", _customViewCapabilities.containsKey(_currentTask) ? (String)_customViewCapabilities.get(_currentTask) : "true\n");
                    myParams.put("ParentParams", parentParams);
                    
                    // setup child parameters
                    childParams = new Hashtable(4);
                    params = new Hashtable(3);
                    params.put("View", _currentTask);
                    params.put("PropertyFile", "MarkVision");
                    childParams.put("Params", params);
                    childParams.put("Proxy", "markvision.tasks.customview.CustomView");
                    childParams.put("Capability", "true\n");
                    childParams.put("ObserveBidi", new Boolean(false));
                    myParams.put("ChildParams", childParams);
                }
                else if ( _currentTask.startsWith("CustomTable") )
                {
                    myParams.put("Child", "clientui.device.MultiDeviceSingleProxyPage");

                    // setup parent parameters
                    parentParams = new Hashtable(2);
                    parentParams.put("Capability", "true\n");
                    myParams.put("ParentParams", parentParams);
                    
                    // setup child parameters
                    childParams = new Hashtable(4);
                    params = new Hashtable(3);
                    params.put("Table", _currentTask);
                    params.put("PropertyFile", "MarkVision");
                    childParams.put("Params", params);
                    childParams.put("Proxy", "markvision.tasks.customtable.CustomTable");
                    childParams.put("Capability", "true\n");
                    childParams.put("ObserveBidi", new Boolean(false));
                    myParams.put("ChildParams", childParams);
                }
                else if ( _currentTask.startsWith("ApplicationLink") )
                {
                    myParams.put("Child", "clientui.device.MultiDeviceSingleProxyPage");
                    
                    // setup parent parameters
                    parentParams = new Hashtable(2);
                    parentParams.put("Capability", "true\n");
                    myParams.put("ParentParams", parentParams);
                    
                    // setup child parameters
                    childParams = new Hashtable(3);
                    params = new Hashtable(3);
                    params.put("Link", _currentTask);
                    childParams.put("Params", params);
                    childParams.put("Proxy", "markvision.tasks.applicationlink.LaunchPanel");
                    childParams.put("Capability", "true\n");
                    myParams.put("ChildParams", childParams);
                }
                else if (_currentTask.equals("HomeTask"))
                {
                    // setup parent parameters
                    parentParams = new Hashtable(2);
                    parentParams.put("Capability", "true\n");
                    myParams.put("ParentParams", parentParams);
                    
                    // setup child parameters
                    myParams.put("Child", "markvision.tasks.home.HomeTask");
                }
                else
                {
                    // setup parent parameters
                    parentParams = new Hashtable(2);
                    // Semicolons become line breaks and a final break is ensured; e.g. "a;b"
                    // becomes "a\nb\n".
                    taskCapabilityString = _mv.getValue("Tasks." + _currentTask + ".capability").replace(';', '\n');
                    taskCapabilityString += taskCapabilityString.endsWith("\n") ? "" : "\n";
                    parentParams.put("Capability", taskCapabilityString);
                    myParams.put("ParentParams", parentParams);
                    
                    // setup child parameters
                    myParams.put("Child", _mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? 
                        "clientui.device.MultiDeviceSingleProxyPage" :
                        "clientui.device.MultiDeviceMultiProxyPage");
                    childParams = new Hashtable(2);
                    taskProxyString = _mv.getValue("Tasks." + _currentTask + ".proxy");
                    childParams.put("Proxy", taskProxyString);                    
                    childParams.put("DeviceType", _mv.getValue("Tasks." + _currentTask + ".devicetype"));
                    childParams.put("Capability", taskCapabilityString);
                    
                    // this optional bit tells if the task wants to get Bidi messages or not
                    try 
                    {
                        // Optional key; when absent, ObserveBidi is left out of the child
                        // parameters.
                        childParams.put("ObserveBidi",new Boolean(_mv.getValue("Tasks." + _currentTask + ".observeBidi")));
                    } 
                    catch (MissingResourceException e) 
                    {
                    }

                    // settings pages also get the name of the settings to show
                    if ((taskProxyString.equals("clientui.device.settings.SettingsPage")) ||
                        (taskProxyString.equals("clientui.device.settings.TabbedPage")))
                    {
                        params = new Hashtable(1);
                        params.put("Settings", _mv.getValue("Tasks." + _currentTask + ".settings"));
                        childParams.put("Params", params);
                    }
                    
                    myParams.put("ChildParams", childParams);
                }
            }
            
            super.refresh(myParams);
        }
            
        //---------------------------------------------------------------
        // MVSDIContainer methods
        //---------------------------------------------------------------
        
        /**
         * Shuts the panel down.
         */
        public void shutDown()
        {
            super.shutDown();
            
            _homeTask.shutDown();
            
            try
            {
                // _persistentData stays null until the queued lookup in the constructor succeeds;
                // the resulting NullPointerException is ignored.
                _conduit.removeObserver(_persistentData, "MarkVision.CustomViews", this,
                                        new RemoveObserverAdapter());
            }
            catch (NullPointerException ex)
            {
                // no need to react here
            }
        }
        
        /**
         * MVSDIContainer implementation.
         */
        protected void createChild(String data)
        {
            // The home proxy made in the constructor is reused, and only passed on when it is not
            // already shown.
            if (_childProxyName.equals("markvision.tasks.home.HomeTask"))
            {
                if (_split.getRightComponent() != _homeTask)
                {
                    onChildCreated(_homeTask);
                }
            }
            else if (data.equals("NoTarget") || data.equals("NoFolder"))
            {
                // Placeholder targets remove the child rather than building one for them.
                onChildRemoved(null);
            }
            else
            {
                super.createChild(data);
                
                // on a folder task, listen for target events from the child
                if (_useFolderTarget == true)
                {
                    ((VisualProxy)_children.firstElement()).registerForEvent(0, this);
                }
            }
        }
        
        /**
         * MVSDIContainer implementation.
         */
        protected JComponent getNoSelectionPanel()
        {
            JLabel label;
            JPanel panel = (JPanel)super.getNoSelectionPanel();
            
            panel.setLayout(new FlowLayout(FlowLayout.LEFT));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            label = new JLabel(VisualProxy._labels.getString(_useFolderTarget ? "SelectAFolderOrFindDevices" : "SelectOneOrMoreDevices"));
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.darkGray),
                    BorderFactory.createEmptyBorder(10, 10, 10, 10)));
            label.setOpaque(true);
            label.setBackground(Color.white);
            
            panel.add(label);
            
            return panel;
        }
        
        //---------------------------------------------------------------
        // my methods
        //---------------------------------------------------------------
        
        /**
         * Sets the target and sends it off to the SDI container.
         */
        protected void setTarget(String target)
        {
            String targetString;
            
            // Folder targets may carry a filter after the first ';': "rootFolder1;Sub" gives
            // folder "rootFolder1" and filter "Sub"; without ';' the filter is empty.
            if (target.startsWith("rootFolder") || target.equals("NoFolder"))
        	{
            	// parse the filter text
            	if (target.indexOf(';') != -1)
            	{
                	_folderTarget = target.substring(0, target.indexOf(';'));
                	_filteredFolder = target.substring(target.indexOf(';') + 1, target.length());
            	}
            	else
            	{
            	    _folderTarget = target;
            	    _filteredFolder = "";
            	}
        	}
            else
            {
	            // An empty device target is stored as "NoTarget", but the parent receives the
	            // target unchanged.
	            targetString = target.length() > 0 ? target : "NoTarget";
	            
	            _deviceTarget = targetString;
	            // Only device targets are passed to the parent; folder targets stay inside this
	            // container.
	            _parent.eventOccurred(this, target, 0);
            }
        }
        
        /**
         * Constructor.
         */
        protected DeviceMVSDIContainer(MarkVisionPanel myPanel, OutputConduit conduit)
        {
            // The base class gets the target selection proxy and the home task proxy by name.
            super(conduit, "clientui.device.find.TargetSelectionPanel", "markvision.tasks.home.HomeTask");

            owner = myPanel;
		    _useFolderTarget = false;
		    _folderTarget = "NoFolder";
		    _filteredFolder = "";
		    _deviceTarget = "NoTarget";
		    _customViewCapabilities = new HashMap(10);
		    _persistentData = null;
		    // nextInt(10) gives a value from 0 to 9, which picks the queue passed to _conduit.post
		    // below.
		    _threadId = (new Random(System.currentTimeMillis())).nextInt(10);
            _currentTask = "";
            
            // request the home task proxy
		    _homeTask = _conduit.requestVisualProxy("markvision.tasks.home.HomeTask");
		    // Task choices from the home page go to the owner panel; the other event types stay
		    // with this container.
		    _homeTask.registerForEvent(1, owner);
		    for (int i = 4; i <= 8; i++)
		    {
		        _homeTask.registerForEvent(i, this);
		    }
		    _homeTask.registerForEvent(11, this);
		    _homeTask.registerForEvent(12, this);
            
            // start listening for custom view events (posted to this thread's queue)
            Runnable queuedTask = new Runnable()
            {
                // Runs on the conduit queue: looks up the global persistent data id, then observes
                // its custom views.
                public void run()
                {
                    try
                    {
                        // the custom views are kept in the global persistent data
                        _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                        _conduit.addObserver(_persistentData, "MarkVision.CustomViews", DeviceMVSDIContainer.this);
                    }
                    catch (Exception ex)
                    {
                        // disable the panel if the custom views can not be observed
                        SwingUtilities.invokeLater(new ContainerDisabler(DeviceMVSDIContainer.this));
                    }
                }
            };
            
            _conduit.post(_threadId, queuedTask);
        }
        
    } // End DeviceMVSDIContainer
}
