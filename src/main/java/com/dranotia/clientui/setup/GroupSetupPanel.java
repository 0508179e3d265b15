package com.dranotia.clientui.setup;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The panel in setup that synchronizes the MarkVision server's user groups 
 * with the sample user groups for this client.
 *
 */
public class GroupSetupPanel extends SetupPanel implements TaskListener
{
    static final String ROOT_FOLDER = "rootFolder._folders.folders:0";

    /**
     * Task IDs known to the server, kept sorted and unique; getPrivileges keeps only sample
     * privileges whose task ID is in this set.
     */
    SortedSet _allTasks = new TreeSet();

    SortedSet _helpTasks = new TreeSet();

    SortedSet _itTasks = new TreeSet();

    Enumeration _enumAllTask;

    TaskEnumerator _enumerator;

    /**
     * Same IDs in arrival order, sent to the server's getPrivileges call so the result covers
     * exactly the installed tasks.
     */
    ListElem _taskIds = new ListElem();

    public GroupSetupPanel(OutputConduit conduit, Hashtable info)
    {
        super(conduit, info);
    }

    /**
     * Adds the ID to both collections once, so a repeated add leaves no duplicate in _taskIds; the
     * privileges are recomputed either way.
     */
    public void addTask(Task task)
    {
        String id = task.getId();
        
        // Check to see if this task is already in the list.
        if (!_allTasks.contains(id)) {
            _allTasks.add(id);
            _taskIds.add(id);
        }
            
        updateParam();        
    }

    /**
     * Tasks are loaded before super.initialize() so that sample privileges built during base setup
     * already see the installed tasks. The listener is registered first, so a task arriving while
     * the list is read is still recorded, and addTask ignores it if it is already present.
     */
    public void initialize()
    {
        _enumerator = TaskEnumerator.getInstance(_conduit);
        _enumerator.addListener(this);

        _enumAllTask = _enumerator.getTasks().elements();
        
        while (_enumAllTask.hasMoreElements()) {
            Task task = (Task)_enumAllTask.nextElement();
            _allTasks.add(task.getId());
            _taskIds.add(task.getId());
        }        
        
        super.initialize();
    }

    /**
     * ListElem offers no removal by value here, so the list is rebuilt without the ID; _taskIds
     * then points to a new object.
     */
    public void removeTask(Task task)
    {
        String id = task.getId();
        
        if (_allTasks.contains(id)) {
            _allTasks.remove(id);
            
            Enumeration children = _taskIds.getChildren();
            ListElem newTasks = new ListElem();
            
            while (children.hasMoreElements()) {
                StringElem child = (StringElem)children.nextElement();
                
                if (!child.stringValue().equals(id)) {
                    newTasks.add(child);
                }
            }
            
            _taskIds = newTasks;
        }
           
        updateParam();        
    }

    public void setPanelName()
    {
        _panelName = "UserAccountsGroups.Groups";
    }

    public void shutDown()
    {
        _enumerator.removeListener(this);
        super.shutDown();
    }

    public void updateTask(Task task)
    {
        // We don't care about this event.
    }
    
    /**
     * Creates a user group on the MarkVision server.
     *
     * @param sample Sample parameters that should be applied to the new group.
     * @param synchronization The listener to notify of any changes that this
     * method may create.
     */
    protected void createObject(Hashtable sample, 
                                SynchronizationListener synchronization)
    {
        String id = (String)sample.get("sampleID");
        String name = VisualProxy._labels.getString(id);
        String newName = name;

        try {

            // Make sure the group name doesn't already exist.
            Vector names = new Vector(_serverData.getNumChildren(), 1);

            for (ElementIterator i = _serverData.iterator(); i.hasNext(); ) {
                String groupID = i.next().stringValue();
                names.addElement(_conduit.callMethod(groupID, "getName").stringValue());                    
            }

            // Suffixes start at 2, so a taken "Help" becomes "Help (2)", then "Help (3)", until a
            // free name is found.
            int count = 2;

            while (names.contains(newName)) {
                newName = name + " (" + count + ")";
                count++;
            }

            eventOccurred(this, VisualProxy._labels.getString("ApplyingUserGroupChanges") + ":", 7);
            eventOccurred(this, VisualProxy._labels.getString("GroupName") + ": " + newName, 7);
            
            // Create the group.
            id = _conduit.callMethod(_globalData, "newGroup", new ListElem().add(newName)).stringValue();

            // Set the privileges for the new group.
            MapElem privileges = (MapElem)sample.get("samplePrivileges");            
            _conduit.callMethod(id, "addPrivileges", new ListElem().add(privileges));

            // Set access to root folder.
            String rootFolder = (String)sample.get("sampleFolders");            
            _conduit.callMethod(id, "addFolder", new ListElem().add(rootFolder));

            // Counted only when every call succeeded; a MethodException skips it and reports the
            // chosen name instead.
            _createdItems++;
            
            eventOccurred(this, VisualProxy._labels.getString("FinishedApplyingUserGroupChanges") + ".", 7);

        } catch (MethodException e) {
            eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingUserGroupChanges") + ": " + newName, 5);            
        }
    }

    /** 
     * Packages up all of the information about a sample group.
     * 
     * @param id The ID of the sample to get the information for.
     * @return The sample information.
     */
    protected Hashtable getSampleData(String id)
    {
        // A sample consists of a sampleID, samplePrivileges, and sampleFolders.
        Hashtable sample = new Hashtable(3);

        sample.put("sampleID", id);
        sample.put("samplePrivileges", getPrivileges(id));
        sample.put("sampleFolders", ROOT_FOLDER);
        
        return sample;
    }

    /** 
     * Collects the task privileges.  The privileges depend on the tasks currently 
     * installed on the MarkVision server.  If the tasks change then this method
     * should be called to have the privileges recalculated based on the new tasks.
     * 
     * @param group The ID of the sample group.
     * @return The full list of privileges that a group can have.
     */
    protected MapElem getPrivileges(String group)
    {
        // Each allowed task becomes an empty child map keyed by task ID; only the names are
        // compared in hasSamePrivileges.
        MapElem privileges = new MapElem();
        
        // Get the group's privileges.
        String path = _panelKey + ".choices." + group + ".privileges"; 
        
        // Privileges listed in the sample configuration for tasks not installed on the server are
        // dropped.
        for (Enumeration tasks = VisualProxy._core.getKeys(VisualProxy._core.getValue(path)); tasks.hasMoreElements(); ) {
            String taskID = (String)tasks.nextElement();

            if (_allTasks.contains(taskID)) {
                privileges.addChild(taskID, new MapElem());                    
            }
        }

        return privileges;
    }

    protected Element getServerData() throws MethodException, RuleException
    {
        // Sets _globalData, which createObject and removeObject use as the target of newGroup and
        // removeGroup, so this must run first.
        _globalData = _conduit.callRule("GetAccounts").stringValue();
        return _conduit.callMethod(_globalData, "getGroups");
    }

    /**
     * True when both lists hold the same folder strings, ignoring order and duplicates. Each
     * element must be a StringElem or a ClassCastException is thrown.
     */
    protected boolean hasSameFolders(Object folders1, Object folders2)
    {
        int numMatches = 1;
        Enumeration e1 = ((ListElem)folders1).getChildren(); 
        Enumeration e2 = ((ListElem)folders2).getChildren(); 

        Set set1 = new TreeSet();
        Set set2 = new TreeSet();

        while (e1.hasMoreElements()) {
            set1.add(((StringElem)e1.nextElement()).stringValue());
        }

        while (e2.hasMoreElements()) {
            set2.add(((StringElem)e2.nextElement()).stringValue());
        }

        // Make the actual comparison.
        boolean result = set1.containsAll(set2);
        
        if (result) {
            result = set2.containsAll(set1);
        }

        return result;
    }
    
    /**
     * Compares only the child names, the task IDs, ignoring order and any values under them.
     */
    protected boolean hasSamePrivileges(Object privileges1, Object privileges2)
    {
        int numMatches = 1;
        Enumeration e1 = ((MapElem)privileges1).getChildNames();
        Enumeration e2 = ((MapElem)privileges2).getChildNames();

        Set set1 = new TreeSet();
        Set set2 = new TreeSet();

        while (e1.hasMoreElements()) {
            set1.add((String)e1.nextElement());
        }

        while (e2.hasMoreElements()) {
            set2.add((String)e2.nextElement());
        }

        // Make the actual comparison.
        boolean result = set1.containsAll(set2);
           
        if (result) {
            result = set2.containsAll(set1);
        }

        return result;
    }
    
    /**
     * Compares a user group in the sample to a user group from the MarkVision 
     * server to see whether they match.
     *
     * @param sample The sample from the data store.
     * @param server The group element from the MarkVision server.
     * @return true if the sample and server group match.
     */
    protected boolean isSameItem(Hashtable sample, Element server)
    {
        // First, verify that the group names match.
        String markvisionGroupName = "";
        String sampleID = (String) sample.get("sampleID");
        String sampleName = VisualProxy._labels.getString(sampleID);
        
        MapElem samplePrivileges = (MapElem) sample.get("samplePrivileges");
        ListElem sampleFolders = new ListElem().add(sample.get("sampleFolders"));
        
        MapElem markvisionPrivileges = new MapElem();
       
        ListElem markvisionFolders = new ListElem();
        ListElem markvisionUsers = new ListElem();
        
        // If a call fails, the rest keep their empty defaults, so privileges or folders are
        // compared as empty, and the users are treated as unknown.
        try {
            markvisionGroupName = _conduit.callMethod(server.stringValue(), "getName").stringValue();            
            markvisionPrivileges = (MapElem) _conduit.callMethod(server.stringValue(), "getPrivileges", _taskIds); 
            markvisionFolders = (ListElem) _conduit.callMethod(server.stringValue(), "getFolders"); 
            markvisionUsers = (ListElem) _conduit.callMethod(server.stringValue(), "getUsers"); 
        } catch (OutputConduitException e) {
            // Compare against the values set up above; unknown users never match.
            markvisionUsers = null;
        }

        boolean result = isSameName(sampleName, markvisionGroupName);
            
        if (result) {
            result = hasSamePrivileges(samplePrivileges, markvisionPrivileges);                
        }
            
        if (result) {
            result = hasSameFolders(sampleFolders, markvisionFolders);                
        }

        // A server group with any users counts as no match, so groups in use are never treated as
        // the sample and never removed through it.
        if (result) {
            result = markvisionUsers != null && markvisionUsers.getNumChildren() == 0;
        }
        
        // The matched server ID and name are stored for removeObject, which reads them back from
        // this same table.
        if(result) {        
            sample.put("createdGroup", server.stringValue());
            sample.put("createdGroupName", markvisionGroupName);
        }
        
        return result;
    }

    /**
     * Removes a user group from the MarkVision server.
     *
     * @param sample Sample parameters holding the matched group's ID and name.
     * @param synchronization The listener to notify of any changes that this
     * method may create.
     */
    protected void removeObject(Hashtable sample, SynchronizationListener synchronization)
    {
        String name = (String)sample.get("createdGroupName");
        String id = "";
        
        eventOccurred(this, VisualProxy._labels.getString("RemovingUserGroup") + ":", 7);
        eventOccurred(this, VisualProxy._labels.getString("GroupName") + ": " + name, 7);

        try {
            // The server removal comes first; if it throws, _serverData keeps the entry and
            // nothing is counted.
            _conduit.callMethod(_globalData, "removeGroup", new ListElem().add(sample.get("createdGroup")));

            // Remove the group from the set of groups.
            for (ElementIterator i = _serverData.iterator(); i.hasNext(); ) {
                // The child name is taken before next() so that it belongs to the element being
                // tested. If no element matches, id is left as the last child's name, and that
                // child is removed.
                id = i.nextName();
                
                if (i.next().stringValue().equals(sample.get("createdGroup"))) {
                    break;
                }
            }

            _serverData.removeChild(id);

            _removedItems++;
            
            eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingUserGroup") + ".", 7);

        } catch (MethodException e) {
            eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingUserGroup") + ": " + name, 5);            
        }
    }

    /**
     * Resets the sample parameters to reflect the tasks that are currently installed.
     */
    protected void updateParam()
    {
        for (Enumeration e = _sampleParameters.elements(); e.hasMoreElements(); ) {
            Hashtable info = (Hashtable)e.nextElement();
            info.put("samplePrivileges", getPrivileges((String)info.get("sampleID")));
        }
    }
}
