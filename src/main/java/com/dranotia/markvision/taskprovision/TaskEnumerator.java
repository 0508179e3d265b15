package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * <code>TaskEnumerator</code> enumerates core.tasks to add to
 * TaskPanels.  The default set of core.tasks is determined by the
 * <code>Tasks</code> keys of the <code>MarkVision</code> configuration resource.  In addition to
 * these default tasks, the <code>TaskEnumerator</code> monitors customviews,
 * customtables and application links declared by the server.  CustomViews and CustomTables
 * are treated like default core.tasks but are backed up by data associated
 * with the view or table they represent.
 * Registered <code>TaskListener</code>s are notified as tasks
 * appear, change or are removed.
 */
public class TaskEnumerator implements EventListener {
    /**
     * Ten icons per kind; a task's icon is picked by its numeric id suffix modulo 10, so
     * CustomView12 uses CV3.gif.
     */
    static ImageIcon[] _customViewIcon = new ImageIcon[10];
    static ImageIcon[] _customTableIcon = new ImageIcon[10];
    static ImageIcon[] _appLinkIcon = new ImageIcon[10];
    
    static {
        // One failed image load ends the loop, leaving that slot and all later slots null, and
        // those tasks then get no icon.
        try {
            for (int i = 0; i < _customViewIcon.length; i++) {
                _customViewIcon[i] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/CV" + (i + 1) + ".gif"));
                _customTableIcon[i] =
                    new ImageIcon(com.dranotia.util.ImageLoader.getImage("/graphics/tasks/CT" + (i + 1) + ".gif"));
                _appLinkIcon[i] = new ImageIcon(com.dranotia.util.ImageLoader.getImage("/graphics/tasks/AL" + (i + 1) + ".gif"));
            }
        } catch (IOException e) {
            System.err.println(
                "Error loading DeviceTaskProvider images: " + e.getMessage());
        }
    }

    static TaskEnumerator _instance = null;
    static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
    static LabelResource _labels = LabelResourceManager.getLabelResource("Label");
    OutputConduit _conduit;
    Vector _listeners = new Vector(5, 5);
    Hashtable _tasks = new Hashtable(50);
    String _globalData;
    
    /**
     * Decides whether the "change password" task is left out, returning true if so.
     * That is the case when no users are defined, when the user is logged in
     * and LDAP is enabled, or when the check itself fails.
     * The task is kept when users exist and nobody is logged in, or when the
     * user is logged in and LDAP is not enabled.
     */
    protected boolean enableTask() {
        
        // The flag starts true and is cleared only when users exist, so "no users" means the task
        // is left out.
        boolean enableMenu = true;
        boolean loggedIn   = true;
        
        try {
            
            //determine if we are still logged in - throws exception if not
            try {    
                // A RuleException here is taken to mean nobody is logged in; any other failure
                // falls to the outer catch.
                _conduit.callRule("GetCurrentUser");
            } catch (RuleException re) {
                loggedIn = false;
            } 
            
            //get handle to admin object
            String accountsHandle = _conduit.callRule("GetAccounts").stringValue(); //handle to accounts object
            // The admin handle is fetched before the user check, so a failure here ends in the
            // outer catch and returns true.
            String adminHandle = _conduit.callMethod(accountsHandle, "getAdmin").stringValue();
            
            
            //check if there are any users defined
            Element users = _conduit.callMethod(accountsHandle, "getUsers");
            int numUsers = users.getNumChildren();
            if (numUsers > 0) {
                enableMenu = false; //there are users defined
            } 
           
           
            //find our LDAP status
            BooleanElem ldapStatus = (BooleanElem)_conduit.callMethod(adminHandle, "getLdapStatus", new ListElem());
           
           
            //succeed if no users 
            if (enableMenu) {
                // Returning true makes createTask drop "ChangePasswordDialog".
                return true;
            } 
            
            //fail - we are not logged in
            if (!loggedIn) {
                return false; 
            }
           
            //succeed if LDAP enabled
            if (ldapStatus.booleanValue()) {
                return true;
            }
            
            //fail
            return false;
            
        } catch (Exception e) {
            System.out.println("Caught exception ");
        }
       
        // Reached only through the catch: any failure in the checks leaves the task out.
        return true;
    
    }
    
    
    /**
     * Returns a <code>TaskEnumerator</code> backed by the given
     * <code>OutputConduit</code>.
     */
    public static synchronized TaskEnumerator getInstance(OutputConduit conduit) {
        // Only the first caller's conduit is used; later conduits are ignored until removeListener
        // resets the instance.
        if (_instance == null) {
            _instance = new TaskEnumerator(conduit);
        }

        return _instance;
    }

    /**
     * Creates a <code>TaskEnumerator</code> backed by the given
     * <code>OutputConduit</code>.
     */
    private TaskEnumerator(OutputConduit conduit) {
        Enumeration keys;
        _conduit = conduit;
        try {
            //get information about account and group(s)                        
             try {
                // Account and group must be set before checkAccessibility below, which treats a
                // null account as "grant everything".
                _account = _conduit.callRule("GetCurrentUser").stringValue();
                try {
                    Element eGroups =_conduit.callMethod(_account, "getGroups");
                    // Only the first group is used; with no groups, _group stays null and group
                    // privileges are skipped.
                    _group = eGroups.getChild(0).stringValue();
                } catch (NoSuchElementException nse) {
                    }                
            
            } catch (RuleException re) {}                    	         
                      
            // load enabled core.tasks
            LinkedList kv = new LinkedList();
            keys = _mv.getKeys("Tasks");
            while (keys.hasMoreElements()) {
                kv.add(keys.nextElement());
            }
            // Configured task keys are checked in one batch, so privileges need one round trip per
            // account or group.
            LinkedList acc = checkAccessibility(kv);
            String keyVal;
            for (Iterator I = kv.iterator(); I.hasNext();) {
                keyVal = (String)I.next();
                try {
                    createTask(
                        keyVal,
                        _labels.getString(keyVal), 
                        new ImageIcon(ImageLoader.getImage(
                            _mv.getValue("Tasks." + keyVal + ".icon"))), 
                            acc.contains(keyVal));
                } catch (IOException ioe) {
                    System.err.println(
                        "Missing icon for task: " + keyVal);
                    createTask(
                        keyVal, 
                        _labels.getString(keyVal), 
                        null, 
                        acc.contains(keyVal));
                }
            }

            // load and observe CustomViews
            _globalData =
                _conduit.callRule(
                    "GetPersistentData",
                    new ListElem().add("global")).stringValue();
            
            // The observer is registered before the current data is read, so a change between the
            // two calls is not missed.
            _conduit.addObserver(
                    _globalData,
                    "MarkVision.CustomViews",
                    this);
            
            try {
                // Current custom views are pushed through event() so that startup and later
                // updates use the same path.
                event(_globalData,
                    "MarkVision.CustomViews",
                    _conduit.callMethod(_globalData,
                        "getData",
                        new ListElem().add("MarkVision").add("CustomViews")));
            } catch (MethodException me) {
                // no stored custom views yet: store the configured defaults
                try {
                    // Ids start at 1 and increase by one per default view, giving keys
                    // CustomView1, CustomView2 and so on; the next free id is stored afterwards.
                    int id = 1;
                    for (Enumeration viewKeys = _mv.getKeys("DefaultCustomViews");
                        viewKeys.hasMoreElements(); id++) {
                        String key = (String)viewKeys.nextElement();
                        MapElem view = new MapElem();
                        view.addChild("name", new StringElem(_labels.getString(key)));
                        ListElem tasks = new ListElem();
                        for (Enumeration keys2 =
                            _mv.getKeys("DefaultCustomViews." + key);
                            keys2.hasMoreElements();
                        ) {
                            String key2 = (String)keys2.nextElement();
                            MapElem task = new MapElem();
                            task.addChild(
                                "task",
                                new StringElem(
                                    _mv.getValue(
                                        "DefaultCustomViews."
                                            + key
                                            + "."
                                            + key2
                                            + ".task")));
                            task.addChild(
                                "x",
                                new IntegerElem(
                                    Integer.parseInt(
                                        _mv.getValue(
                                            "DefaultCustomViews."
                                                + key
                                                + "."
                                                + key2
                                                + ".x"))));
                            task.addChild(
                                "y",
                                new IntegerElem(
                                    Integer.parseInt(
                                        _mv.getValue(
                                            "DefaultCustomViews."
                                                + key
                                                + "."
                                                + key2
                                                + ".y"))));
                            task.addChild(
                                "width",
                                new IntegerElem(
                                    Integer.parseInt(
                                        _mv.getValue(
                                            "DefaultCustomViews."
                                                + key
                                                + "."
                                                + key2
                                                + ".width"))));
                            task.addChild(
                                "height",
                                new IntegerElem(
                                    Integer.parseInt(
                                        _mv.getValue(
                                            "DefaultCustomViews."
                                            + key
                                            + "."
                                            + key2
                                            + ".height"))));
                            tasks.add(task);
                        }
                        view.addChild("tasks", tasks);
                        // The view is stored under "CustomViews.CustomView<id>"; the observer set
                        // up above should then report it through event().
                        _conduit.callMethod(
                            _globalData,
                            "putData",
                            new ListElem().add("MarkVision")
                                .add("CustomViews.CustomView" + id)
                                .add(view),
                            new MethodAdapter());
                    }
                    // After the loop id is one past the last view stored; with three defaults it
                    // is 4, and with none it is 1.
                    _conduit.callMethod(
                        _globalData,
                        "putData",
                        new ListElem().add("MarkVision")
                            .add("NextCustomViewIndex")
                            .add(id),
                        new MethodAdapter());
                } catch (MissingResourceException mre) { }
            }
                       
            _conduit.addObserver(
                _globalData,
                "MarkVision.CustomTables",
                this);
            
            try {
                event(_globalData,
                    "MarkVision.CustomTables",
                    _conduit.callMethod(_globalData,
                        "getData",
                        new ListElem().add("MarkVision").add("CustomTables")));
            } catch (MethodException me) { }

            _conduit.addObserver(
                _globalData,
                "MarkVision.ApplicationLinks",
                this);
                       
            try {
                event(_globalData,
                    "MarkVision.ApplicationLinks",
                    _conduit.callMethod(_globalData,
                        "getData",
                        new ListElem().add("MarkVision").add(
                            "ApplicationLinks")));
            } catch (MethodException me) { }

        } catch (OutputConduitException oce) { }
    }

    /**
     * Adds a <code>TaskListener</code> to this TaskEnumerator.
     */
    public synchronized void addListener(TaskListener l) {
        // Listeners added after construction get no replay of existing tasks; they can call
        // getTasks() for the current set.
        _listeners.addElement(l);
    }

    /**
     * Removes a <code>TaskListener</code> from this TaskEnumerator.
     */
    public void removeListener(TaskListener l) {
        _listeners.removeElement(l);

        // If no one is listening anymore, no need to observe
        if (_listeners.size() == 0) {
            try {
                RemoveObserverAdapter roa = new RemoveObserverAdapter();
                // One adapter serves all three removals; the NullPointerException catch covers a
                // null conduit or global-data handle.
                _conduit.removeObserver(
                    _globalData,
                    "MarkVision.CustomViews",
                    this,
                    roa);
                _conduit.removeObserver(
                    _globalData,
                    "MarkVision.CustomTables",
                    this,
                    roa);
                _conduit.removeObserver(
                    _globalData,
                    "MarkVision.ApplicationLinks",
                    this,
                    roa);
            } catch (NullPointerException npe) { }

            // Clearing the singleton makes the next getInstance build a fresh enumerator that
            // observes the server again.
            _instance = null;
        }
    }

    public void event(String eventData, String event, Element payload) {
        Task task;

        // Remove tasks that are no longer in the payload
        String prefix =
            event.equals("MarkVision.CustomViews")
                ? "CustomView"
                : event.equals("MarkVision.CustomTables")
                ? "CustomTable"
                : "ApplicationLink";
        // A copy is iterated because entries are removed from _tasks inside the loop.
        for (Enumeration keys = ((Hashtable)_tasks.clone()).keys();
            keys.hasMoreElements();
        ) {
            String key = (String)keys.nextElement();
            // Only consider tasks of this event's kind
            if (key.indexOf(prefix + "s") == -1) {
                if (key.startsWith(prefix)) {
                    // A task whose key is no longer a child of the payload was deleted on the
                    // server, so it is dropped and listeners are told.
                    if (!payload.hasChild(key)) {
                        task = (Task)_tasks.get(key);
                        _tasks.remove(key);
                        for (Enumeration e = _listeners.elements();
                            e.hasMoreElements();
                        ) {
                            ((TaskListener)e.nextElement()).removeTask(task);
                        }
                    }
                }
            }
        }
        
        
        // Add new tasks and update changed titles
        for (Enumeration keys = payload.getChildNames();
            keys.hasMoreElements();
        ) {
            String key = (String)keys.nextElement();
            // the server's views of other names, such as the notebook applet's, are no tasks
            if (!key.startsWith(prefix))
                continue;
            final String id = key;
            // Every payload child must have a "name" child; the new title is compared with the
            // current one to detect renames.
            final String title = payload.getChild(key).getChild("name").stringValue();
            task = (Task)_tasks.get(id);
            // Create a new task if necessary
            if (task == null) {
                // Task creation is posted to the conduit
                _conduit.post(new Runnable() {
                    public void run() {
                        // The id must be the prefix followed by digits; "CustomTable23" gives
                        // index 3. Any other form throws NumberFormatException.
                        int index = Integer.parseInt(id.substring(prefix.length())) % 10;
                        final LinkedList tids = new LinkedList();
                        tids.add(id);
                        try {
                            createTask(
                                id,
                                title,
                                event.equals("MarkVision.CustomViews")
                                    ? _customViewIcon[index]
                                    : event.equals("MarkVision.CustomTables")
                                    ? _customTableIcon[index]
                                    : _appLinkIcon[index],
                                checkAccessibility(tids).contains(id));
                        } catch (MethodException me) { }
                    }
                });
            }
            // Otherwise, check if the title changed
            else if (!title.equals(task.getTitle())) {
                task.setTitle(title);
                for (Enumeration e = _listeners.elements();
                    e.hasMoreElements();
                ) {
                    ((TaskListener)e.nextElement()).updateTask(task);
                }
            }
        }
    }

    //fetch task with the given id
    public Task getTask(String taskId) {
        return (Task)_tasks.get(taskId);
    }
    
    /**
     * Returns the core.tasks currently enumerated by this <code>TaskEnumerator</code>.
     */
    public synchronized Vector getTasks() {
        // Returns a snapshot, so callers can iterate it while tasks are added or removed.
        Vector clone = new Vector(_tasks.size(), 1);
        for (Enumeration e = _tasks.elements(); e.hasMoreElements();) {
            clone.addElement(e.nextElement());
        }
        
        return clone;
    }

    //data associated with currently logged in user
    String _account;
    String _group;
    
    
    /**
     * Checks which tasks have accessibility restrictions and then checks the
     * privileges of the user and the user's group for these tasks.
     * Returns the LinkedList of tasks that should be accessible.
     */
    protected LinkedList checkAccessibility(LinkedList chk) throws MethodException {
        Element accessible = null;
        
        //no user is logged in
        if (_account == null) {
            // With no logged-in user every requested task is accessible, and the caller's list is
            // returned itself.
            return chk;
        }
        
        LinkedList into = new LinkedList();
                
        ListElem checks = new ListElem();
                
        String taskConst, ID;
        for (Iterator I = chk.iterator(); I.hasNext();) {
            taskConst = (String) I.next();
            
            // Tasks marked automaticaccess=true skip the privilege query; a missing key or any
            // other value means the task is checked.
            if (_mv.containsKey("Tasks." + taskConst + ".automaticaccess") && 
                (new Boolean(_mv.getValue("Tasks." + taskConst + ".automaticaccess")).booleanValue())) {
                into.add(taskConst);
            } else {
                checks.add(taskConst);
            }
        }
        
        if (checks.getNumChildren() > 0) {
            // Each granted id is removed from checks, so only tasks the user lacks are then asked
            // of the group.
            accessible =  _conduit.callMethod(_account, "getPrivileges", checks);                
            for (Enumeration e = accessible.getChildNames(); e.hasMoreElements();) {
                ID = (String) e.nextElement();
                into.add(ID);
                int cnt = 0;
                for (ElementIterator i = ((Element) checks).iterator(); i.hasNext();) {
                    if (i.next().stringValue().equals(ID)) {
                        checks.removeChild(cnt);
                        break;
                    }
                    cnt++;
                }                                        
            }
        }
            
        
        // The group is queried only for ids still ungranted, and only if a group was found.
        if (!(checks.getNumChildren() > 0) || (_group == null))
            return into;
                        
        accessible =  _conduit.callMethod(_group, "getPrivileges", checks);                
        
        for (Enumeration e = accessible.getChildNames(); e.hasMoreElements();) {
            into.add((String) e.nextElement());                                        
        }                   
        return into;        
    }
    

    /*
     * Creates a new Task for addition and notifies all listeners
     */
    protected void createTask(
        String id,
        String title,
        ImageIcon icon,
        boolean access) {
        Task task = new Task(id, title, icon, access);
        // os.name is compared exactly, so print-object tasks appear only on those two Windows
        // names.
        String os = System.getProperty("os.name");
        
        //print object tasks are only created on Windows 2000 and XP
        if((id.equals("CreatePrintObjects") || id.equals("RemovePrintObjects"))
           &&
           (!os.equals("Windows 2000") && !os.equals("Windows XP")))
        {
            return;
        }
        
        //leave out "change password" if enableTask() says so
        if (id.equals("ChangePasswordDialog") && enableTask())
        {
            return;
        }
        
        // A task with a repeated id replaces the stored task, but listeners still get a second
        // addTask.
        _tasks.put(id, task);
        for (Enumeration e = _listeners.elements(); e.hasMoreElements();) {
            ((TaskListener)e.nextElement()).addTask(task);
        }
    }
}
