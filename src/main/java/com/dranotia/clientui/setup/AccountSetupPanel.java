/*
 * Creates sample user accounts on the server from preset sample data, and shows an embedded
 * administrator panel when choices are selected and the server has no users yet. The set of known
 * task IDs comes from the TaskEnumerator and stays current through the TaskListener callbacks, so
 * each sample's privilege map names only tasks that exist. initialize must run first: it registers
 * the listener, loads the task IDs, runs the superclass setup and then adds the admin panel.
 * synchronize applies the admin panel's changes before it hands off to the superclass.
 * createObject, removeObject and isSameItem each work on one sample's Hashtable and reach the
 * server through the conduit.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.account.AdministratorPanel;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AccountSetupPanel extends SetupPanel implements TaskListener
{
  /**
   * Folder path given to every sample as its only folder; isSameItem compares server folders
   * against this single entry.
   */
  static final String ROOT_FOLDER = "rootFolder._folders.folders:0";

  /**
   * Whether this panel reports itself complete: it follows the admin panel's Finish button state
   * and is set true when the admin panel is first built.
   */
  private boolean                 _bComplete;

  /**
   * Reset at the start of each synchronize and set true only by the admin synchronization success
   * callback.
   */
  private boolean                 _adminSynchronized = false;

  protected VisualProxy           _adminProxy;

  protected JPanel                _adminPanel;

  private TaskEnumerator          _enumerator;

  /**
   * Holds the same task IDs as _taskIds; the sorted set gives membership checks and rejects
   * duplicates, so addTask, removeTask and initialize update both together.
   */
  private SortedSet               _allTasks          = new TreeSet();

  private Enumeration             _enumAllTask;

  /**
   * List form of the task IDs, passed to the server in isSameItem so that getPrivileges returns
   * only these tasks.
   */
  private ListElem                _taskIds           = new ListElem();

  /**
   * Whether _adminPanel is in _mainPanel; it is set inside invokeLater runnables, so it changes
   * only after the queued relayout runs.
   */
  protected boolean               _visible           = false;

  public AccountSetupPanel(OutputConduit conduit, Hashtable table)
  {
    super(conduit, table);
  } // end of Constructor


  /**
   * A known ID is not added twice, but updateParam runs in every case, so every sample's
   * privileges are recomputed against the current task set.
   */
  public void addTask(Task task)
  {
    String id = task.getId();
    if (!_allTasks.contains(id))
    {
      _allTasks.add(id);
      _taskIds.add(id);
    } // end of if
    updateParam();
  } // end of addTask(Task)


  /**
   * Handles event 1 from another source (the admin proxy registers for it in addAdminPanel) when
   * the data is a Map: it forwards event 10 with the panel name when Finish is on and event 9 when
   * it is off; every other event, including this panel's own, goes to the superclass.
   */
  public boolean eventOccurred(Object source, Object data, int eventID)
  {
    boolean bHandled = false;

    if (source != this)
    {
      switch (eventID)
      {
        case 1:
        {
          if (data instanceof Map)
          {
            Map buttonState = (Map)((Map)data).get("buttonState");
            // Expects "buttonState" to hold a Boolean under "Finish".
            if (((Boolean)buttonState.get("Finish")).booleanValue())
            {
              _bComplete = true;
              super.eventOccurred(this, new String(getPanelName()), 10);
            } // end of if
            else
            {
              _bComplete = false;
              super.eventOccurred(this, new String(getPanelName()), 9);
            } // end of else
            bHandled = true;
            break;
          } // end of if
        }
      } // end of switch
    } // end of if

    if (!bHandled) bHandled = super.eventOccurred(source, data, eventID);
    return bHandled;
  } // end of eventOccurred(Object, Object, int)


  public void initialize()
  {
    // The listener is registered before the current tasks are read, so later additions and
    // removals reach addTask and removeTask.
    _enumerator = TaskEnumerator.getInstance(_conduit);
    _enumerator.addListener(this);
    _enumAllTask = _enumerator.getTasks().elements();
    while (_enumAllTask.hasMoreElements())
    {
      Task nextTask = (Task)_enumAllTask.nextElement();
      _allTasks.add(nextTask.getId());
      _taskIds.add(nextTask.getId());
    } // end of while

    // _allTasks is filled before the superclass setup and before addAdminPanel run.
    super.initialize();
    addAdminPanel();
  } // end of initialize()


  /**
   * After the superclass handles a selection change, the admin panel is shown or hidden again to
   * match the new choices.
   */
  public void itemStateChanged(ItemEvent e)
  {
    super.itemStateChanged(e);
    addAdminPanel();
  } // end of itemStateChanged(ItemEvent)


  public void removeTask(Task task)
  {
    String id = task.getId();
    // Unknown IDs leave both collections as they are; updateParam still runs.
    if (_allTasks.contains(id))
    {
      _allTasks.remove(id);
      // The list is rebuilt by filtering instead of removed in place, so every entry equal to the
      // ID is dropped.
      Enumeration enumeration = _taskIds.getChildren();
      ListElem newList = new ListElem();
      while (enumeration.hasMoreElements())
      {
        StringElem nextId = (StringElem)enumeration.nextElement();
        if (!nextId.stringValue().equals(id))
        {
          newList.add(nextId);
        } // end of if
      } // end of while
      _taskIds = newList;
    } // end of if
    updateParam();
  } // end of removeTask(Task)


  public void setEnabled(boolean enabled)
  {
    // Acts only on a real change, and passes the new state to the admin panel once it has been
    // built.
    if (isEnabled() != enabled)
    {
      super.setEnabled(enabled);
      if (_adminPanel != null)
      {
        _adminPanel.setEnabled(enabled);
      } // end of if
    } // end of if
  } // end of setEnabled(boolean)


  public void setPanelName()
  {
    _panelName = "UserAccountsGroups.Accounts";
  } // end of setPanelName()


  public void shutDown()
  {
    if (_adminProxy != null)
    {
      _adminProxy.shutDown();
    } // end of if
    // Relies on initialize having set _enumerator.
    _enumerator.removeListener(this);
    super.shutDown();
  } // end of shutDown()


  public void synchronize(SynchronizationListener listener)
  {
    // Does nothing until the panel has been viewed, and when _selectedChoices is null the
    // superclass synchronize is not reached.
    if (_viewed)
    {
      _adminSynchronized = false;
      boolean synch = false;
      if (_selectedChoices != null)
      {
        // The admin changes are applied only when the proxy exists and its panel is currently
        // shown.
        if ((_adminProxy != null) && (_visible))
        {
          // The monitor wraps a callback that records success in _adminSynchronized; a failure
          // leaves it false, so the superclass synchronize is skipped.
          SynchronizationMonitor adminListener = new SynchronizationMonitor(this, new SynchronizationListener()
          {
            public void synchronizationFailed(VisualProxy proxy)
            {} // End synchronizationFailed(VisualProxy)
  
  
            public void synchronizationSucceeded(VisualProxy proxy)
            {
              _adminSynchronized = true;
            } // end synchronizationSucceeded(VisualProxy)
          },
              VisualProxy._labels.getString("ApplyingAdministratorAccountChanges"),
              VisualProxy._labels.getString("FinishedApplyingAdministratorAccountChanges"),
              VisualProxy._labels.getString("ErrorApplyingAdministratorAccountChanges"));
  
          // Method and rule failures are reported through the monitor rather than thrown, and
          // finalCall runs after either outcome.
          try
          {
            ((AdministratorPanel)_adminProxy).onSynchronize(adminListener);
          } // end of try
          catch (MethodException me)
          {
            adminListener.methodFailed(me);
          } // end of catch
          catch (RuleException re)
          {
            adminListener.ruleFailed(re);
          } // end of catch
          adminListener.finalCall();
        } // end of if
        else
        {
          // With no admin panel showing there is nothing to apply first, so the superclass
          // synchronize may go ahead.
          synch = true;
        } // end of else
      } // end of if
      // The superclass synchronize runs only if the admin callback has already reported success by
      // this check or no admin panel was showing.
      if ((_adminSynchronized) || (synch))
      {
        super.synchronize(listener);
      } // end of if
    } // end of if
  } // end of synchronize(SynchronizationListener)


  public void updateTask(Task task)
  {} // end of updateTask(Task)


  protected void addAdminPanel()
  {
    try
    {
      // With no choices selected, the admin panel is detached if it exists, and the panel reports
      // event 10 plus event 3 with an empty string.
      if (_selectedChoices.isEmpty())
      {
        if (_adminProxy != null)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              _mainPanel.remove(_adminPanel);
              invalidate();
              revalidate();
              repaint();
              _visible = false;
            } // end of run()
          });
        } // end of if
        eventOccurred(this, new String(getPanelName()), 10);
        eventOccurred(this, new String(""), 3);
      }
      else
      {
        // Server data is fetched once and kept; getServerData also sets _globalData.
        if (_serverData == null)
        {
          _serverData = getServerData();
        } // end of if

        // The admin panel is offered only when the server returned no users.
        if (_serverData.getNumChildren() == 0)
        {

          // First time only: create the proxy, wire its events and place it in the main panel.
          if (_adminProxy == null)
          {
            String accountsID = _conduit.callRule("GetAccounts").stringValue();

            /*
             * build information map to pass to dynamic panel
             */
            Map map = new HashMap();
            map.put("accountsObject", accountsID);
            map.put("hasLdapConfiguration", Boolean.FALSE);

            _adminProxy = _conduit.requestVisualProxy("clientui.account.AdministratorPanel", map);
            // The proxy's event 1 (button state) comes back to eventOccurred; this panel's event
            // 13 goes to the proxy and is fired once right away.
            _adminProxy.registerForEvent(1, this);
            registerForEvent(13, _adminProxy);
            eventOccurred(this, new String(""), 13);

            _adminPanel = new JPanel();
            _adminPanel.setLayout(new BorderLayout());
            // The 20-pixel left inset indents the admin panel under the choices.
            _adminPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            _adminPanel.add((JComponent)_adminProxy, BorderLayout.WEST);
            _mainPanel.add(_adminPanel, BorderLayout.SOUTH);

            // The relayout is queued on the Swing event thread, so _visible becomes true only
            // after it runs.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                invalidate();
                revalidate();
                repaint();
                _visible = true;
                _bComplete = true;
              } // end of run()
            });
            eventOccurred(this, new String(getPanelName()), 10);
            _bComplete = true;
            eventOccurred(this, new String("hasAdminPanel"), 3);
          }
          else if (!_visible)
          {
            _mainPanel.add(_adminPanel, BorderLayout.SOUTH);
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                invalidate();
                revalidate();
                repaint();
                _visible = true;
              } // end of run()
            });
            if (!_bComplete)
            {
              eventOccurred(this, new String(getPanelName()), 9);
            } // end of if
            eventOccurred(this, new String("hasAdminPanel"), 3);
          } // end of if
        } // end of if
      } // end of else
    } // end of try
    catch (OutputConduitException e)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          removeAll();
          add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
          revalidate();
          repaint();
        } // end of run()
      });
    } // end of catch
  } // end of addAdminPanel()


  protected void createObject(Hashtable sampleData, SynchronizationListener listener)
  {
    // The sample ID is a label key; its localized text is the base user name.
    String sUserName = VisualProxy._labels.getString((String)sampleData.get("sampleID"));
    String sNewUserName = sUserName;

    try
    {
      // Gathers the names of all server users plus the admin, since a new name must differ from
      // every one of them.
      Vector nameVector = new Vector(_serverData.getNumChildren(), 1);
      ElementIterator iterator = _serverData.iterator();
      while (iterator.hasNext())
      {
        String userObjectID = iterator.next().stringValue();
        nameVector.addElement(_conduit.callMethod(userObjectID, "getName").stringValue());
      } // end of while
      nameVector.addElement(_conduit.callMethod(
          _conduit.callMethod(_globalData, "getAdmin").stringValue(), "getName").stringValue());

      // Check the name of this new user against the list
      // of existing users and see if it is ok.
      for (int i = 2; nameVector.contains(sUserName); i++)
      {
        // Name already exists, need to come up with another name
        sUserName = sNewUserName + " (" + i + ")";
      } // end of for

      eventOccurred(this, VisualProxy._labels.getString("ApplyingUserAccountChanges") + ":", 7);
      eventOccurred(this, VisualProxy._labels.getString("UserName") + ": " + sUserName, 7);
      eventOccurred(this, VisualProxy._labels.getString("Password") + " " + VisualProxy._labels.getString("NONE"), 7);

      // Creates the user, then sets an empty password, the sample privileges and the sample
      // folder, each through its own conduit call on the new user ID.
      String userID = _conduit.callMethod(_globalData, "newUser", new ListElem().add(sUserName)).stringValue();

      _conduit.callMethod(userID, "setPassword", new ListElem().add(new String("")));

      MapElem samplePrivileges = (MapElem)sampleData.get("samplePrivileges");

      _conduit.callMethod(userID, "addPrivileges", new ListElem().add(samplePrivileges));

      String sampleFolders = (String)sampleData.get("sampleFolders");

      _conduit.callMethod(userID, "addFolder", new ListElem().add(sampleFolders));

      // Counted only when every call above succeeded; a MethodException instead reports event 5
      // with the chosen name.
      _createdItems++;

      eventOccurred(this, VisualProxy._labels.getString("FinishedApplyingUserAccountChanges") + ".", 7);
    } // end of try
    catch (MethodException me)
    {
      eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingUserAccountChanges") + ": " + sUserName, 5);
    } // end of catch
  } // end of createObject(Hashtable, SynchronizationListener)


  /**
   * Holds three keys here; isSameItem later adds "createdUser" and "createdUserName" when a server
   * user matches.
   */
  protected Hashtable getSampleData(String name)
  {
    Hashtable sampleData = new Hashtable(3);
    sampleData.put("sampleID", name);
    sampleData.put("samplePrivileges", getPrivileges(name));
    sampleData.put("sampleFolders", ROOT_FOLDER);
    return sampleData;
  } // end of getSampleData(String)


  /**
   * Reads the privilege keys stored under "<panelKey>.choices.<name>.privileges" and keeps only
   * known tasks, each mapped to an empty MapElem; for example, keys A and B with only A in
   * _allTasks give {A: {}}.
   */
  protected MapElem getPrivileges(String userName)
  {
    MapElem privileges = new MapElem();
    String privilegesName = _panelKey + ".choices." + userName + ".privileges";
    String privilegesID = VisualProxy._core.getValue(privilegesName);
    Enumeration keys = VisualProxy._core.getKeys(privilegesID);
    while (keys.hasMoreElements())
    {
      String taskID = (String)keys.nextElement();
      if (_allTasks.contains(taskID))
      {
        privileges.addChild(taskID, new MapElem());
      } // end of if
    } // end of while
    return privileges;
  } // end of getPrivileges(String)


  /**
   * Sets _globalData as a side effect; createObject and removeObject call methods on that accounts
   * object.
   */
  protected Element getServerData() throws MethodException, RuleException
  {
    _globalData = _conduit.callRule("GetAccounts").stringValue();
    return _conduit.callMethod(_globalData, "getUsers");
  } // end of getServerData()


  /**
   * Compares the two folder lists as sets of strings, so order and repeats are ignored; for
   * example, [x, x] and [x] count as the same.
   */
  protected boolean hasSameFolders(Object object1, Object object2)
  {
    boolean hasSameFolders = true;

    Enumeration sampleFolders = ((ListElem)object1).getChildren();
    Enumeration folders = ((ListElem)object2).getChildren();

    Set folderSet1 = new TreeSet();
    Set folderSet2 = new TreeSet();

    while (sampleFolders.hasMoreElements())
    {
      folderSet1.add(((StringElem)sampleFolders.nextElement()).stringValue());
    } // end of while

    while (folders.hasMoreElements())
    {
      folderSet2.add(((StringElem)folders.nextElement()).stringValue());
    } // end of while

    hasSameFolders = folderSet1.containsAll(folderSet2);
    if (hasSameFolders)
    {
      hasSameFolders = folderSet2.containsAll(folderSet1);
    } // end of if

    return hasSameFolders;
  } // end of hasSameFolders(Object, Object)


  /**
   * Only privilege names are compared; the values under each name are not.
   */
  protected boolean hasSamePrivileges(Object object1, Object object2)
  {
    boolean hasSamePrivileges = true;

    Enumeration samplePrivileges = ((MapElem)object1).getChildNames();
    Enumeration privileges = ((MapElem)object2).getChildNames();

    Set privilegeSet1 = new TreeSet();
    Set privilegeSet2 = new TreeSet();

    while (samplePrivileges.hasMoreElements())
    {
      privilegeSet1.add((String)samplePrivileges.nextElement());
    } // end of while

    while (privileges.hasMoreElements())
    {
      privilegeSet2.add((String)privileges.nextElement());
    } // end of while

    hasSamePrivileges = privilegeSet1.containsAll(privilegeSet2);
    if (hasSamePrivileges)
    {
      hasSamePrivileges = privilegeSet2.containsAll(privilegeSet1);
    } // end of if

    return hasSamePrivileges;
  } // end of hasSamePrivileges(Object, Object)


  /**
   * @param sampleData Hashtable contains sampled user's name, privileges and Folders
   * @param user this is the server user for comparision
   * 
   * @return boolean true if the server user matches with user from sample data false Otherwise
   */
  protected boolean isSameItem(Hashtable sampleData, Element user)
  {
    boolean isSameItem = false;
    String name = (String)sampleData.get("sampleID");
    String sampleName = VisualProxy._labels.getString(name);
    MapElem samplePrivileges = (MapElem)sampleData.get("samplePrivileges");
    ListElem sampleFolders = new ListElem().add(sampleData.get("sampleFolders"));

    String userName = "";
    MapElem privileges = new MapElem();
    ListElem folders = new ListElem();
    ListElem groups = new ListElem();
    // If any conduit call fails, the remaining values keep their empty defaults and the comparison
    // goes on with them.
    try
    {
      userName = _conduit.callMethod(user.stringValue(), "getName").stringValue();
      privileges = (MapElem)_conduit.callMethod(user.stringValue(), "getPrivileges", _taskIds);
      folders = (ListElem)_conduit.callMethod(user.stringValue(), "getFolders");
      groups = (ListElem)_conduit.callMethod(user.stringValue(), "getGroups");
    } // end of try
    catch (OutputConduitException oce)
    {} // end of catch

    isSameItem = isSameName(sampleName, userName);

    if (isSameItem)
    {
      isSameItem = hasSamePrivileges(samplePrivileges, privileges);
    } // end of if

    if (isSameItem)
    {
      isSameItem = hasSameFolders(sampleFolders, folders);
    } // end of if

    if (isSameItem)
    {
      isSameItem = (groups.getNumChildren() == 0);
    } // end of if

    if (isSameItem)
    {
      // Records the matched server user so that removeObject can delete it and report its name.
      sampleData.put("createdUser", user.stringValue());
      sampleData.put("createdUserName", userName);
    } // end of if

    return isSameItem;
  } // end of isSameItem(Hashtable, Element)


  protected void removeObject(Hashtable sampleData, SynchronizationListener listener)
  {
    String objectID = "";
    String sampleName = (String)sampleData.get("createdUserName");

    eventOccurred(this, VisualProxy._labels.getString("RemovingUserAccount") + ":", 7);
    eventOccurred(this, VisualProxy._labels.getString("UserName") + ": " + sampleName, 7);

    try
    {
      // The user is deleted on the server first; the cached server data is then updated to match.
      _conduit.callMethod(_globalData, "removeUser", new ListElem().add(sampleData.get("createdUser")));
      // Finds the child name whose value is the created user's ID and removes that child from the
      // cached server data.
      ElementIterator servers = _serverData.iterator();
      while (servers.hasNext())
      {
        objectID = servers.nextName();
        if (servers.next().stringValue().equals(sampleData.get("createdUser")))
        {
          break;
        } // end of if
      } // end of while
      _serverData.removeChild(objectID);

      _removedItems++;

      eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingUserAccount") + ".", 7);
    } // end of try
    catch (MethodException me)
    {
      eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingUserAccount") + ": " + sampleName, 5);
    } // end of catch
  } // end of removeObject(Hashtable, SynchonizationListener)


  /**
   * Rebuilds every sample's privilege map from the current task set; addTask and removeTask call
   * this after each change.
   */
  protected void updateParam()
  {
    Enumeration sampleList = _sampleParameters.elements();
    while (sampleList.hasMoreElements())
    {
      Hashtable nextSample = (Hashtable)sampleList.nextElement();
      nextSample.put("samplePrivileges", getPrivileges((String)nextSample.get("sampleID")));
    } // end of while
  } // end of updateParam()
} // end of AccountSetupPanel
