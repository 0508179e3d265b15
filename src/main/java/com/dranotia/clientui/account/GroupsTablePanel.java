/*
 * Shows a read-only table of account groups, one row per group with its name, user count,
 * privilege count and folder count, all fetched from the conduit's accounts object in initialize.
 * initialize also fills a name-to-element map, and valueChanged uses that map to turn selected
 * rows back into group elements for the add, edit, copy, remove and view actions. Add and edit
 * open a wizard whose closing triggers refresh, which reruns initialize on the Swing event thread.
 * Copy creates a new group with a unique name and copies the privileges and folders onto it
 * through asynchronous conduit calls tracked by a synchronization monitor.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class GroupsTablePanel extends AbstractTablePanel implements MVEventListener, MVWizardListener {
  
  /**
   * Header labels in the same order as RowRenderer's column constants 0 to 3, so column i of the
   * header shows getValue(i).
   */
  private final static String[] COLUMNS = new String[] { 
    VisualProxy._labels.getString("GroupName"), 
    VisualProxy._labels.getString("NumberOfAccounts"), 
    VisualProxy._labels.getString("Privileges"), 
    VisualProxy._labels.getString("FolderAccess") }; 

  /**
   * Rebuilds every row from scratch, so it is also the refresh path. Conduit failures are only
   * printed, and super.initialize still runs with whatever rows were added before the failure.
   */
  public void initialize() {
    SortedTableModel sortedModel = (SortedTableModel)_table.getModel();
    // Clearing first keeps repeated refreshes from duplicating rows.
    sortedModel.removeAllRenderers();

    try {
      // A new map each time, so names of deleted groups drop out. Two groups with the same name
      // keep only the later element.
      _mapNametoElement = new HashMap();
      _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
      _task = TaskEnumerator.getInstance(_conduit);

      // Privileges are requested for every known task id, so the privilege column counts
      // privileges across all tasks.
      Enumeration e = _task.getTasks().elements();
      ListElem taskIds = new ListElem();
      while (e.hasMoreElements()) {
        com.dranotia.markvision.taskprovision.Task task = (com.dranotia.markvision.taskprovision.Task)e.nextElement();
        taskIds.add(task.getId());
      }

      ElementIterator groups = _conduit.callMethod(_accountsObjectName, "getGroups").iterator();
      while (groups.hasNext()) {
        Element currentGroupElement = groups.next();

        // Get the info for this group, put it into the table
        String groupName = _conduit.callMethod(currentGroupElement.stringValue(), "getName").stringValue();
        _mapNametoElement.put(groupName, currentGroupElement);
        String numberOfAccounts = new Integer(_conduit.callMethod(currentGroupElement.stringValue(), "getUsers").getNumChildren()).toString();
        MapElem privileges = (MapElem)_conduit.callMethod(currentGroupElement.stringValue(), "getPrivileges", taskIds);
        String privilegeCount = new Integer(privileges.getNumChildren()).toString();
        String folderAccess = new Integer(_conduit.callMethod(currentGroupElement.stringValue(), "getFolders").getNumChildren()).toString();
        // Arguments follow the constructor's order (name, users, folders, privileges), not the
        // column order.
        sortedModel.addRenderer(new RowRenderer(groupName, numberOfAccounts, folderAccess, privilegeCount));
      }

    } catch (MethodException me) {
      System.out.println("Method Exception: " + me.getMessage());
    } catch(RuleException re) {
      System.out.println("RuleException: " + re.getMessage());
    }

    super.initialize();
  }
  
  /**
   * One table row, with fixed display strings. Any field not set by the constructor keeps the "--"
   * placeholder.
   */
  class RowRenderer implements SortedTableRenderer {

    private static final int COLUMN_GROUP_NAME          = 0;
    private static final int COLUMN_USERS               = 1;
    private static final int COLUMN_PRIVILEGES          = 2;
    private static final int COLUMN_DEVICE_ACCESS       = 3;

    String _name = "--";
    String _users = "--";
    String _privileges = "--";
    String _folders = "--";

    public Object getValue(int columnIndex) {
      switch(columnIndex) {
        case COLUMN_GROUP_NAME:
          return _name;
        case COLUMN_USERS:
          return _users;
        case COLUMN_PRIVILEGES:
          return _privileges;
        case COLUMN_DEVICE_ACCESS:
          return _folders;
      }
      // Any index outside 0 to 3 yields an empty string rather than an exception.
      return "";
    }
    public void setValue(int columnIndex, Object value) {
    }
    public boolean isEditable(int columnIndex) {
      return false;
    }
    /**
     * String values report JLabel as their class. The class is loaded once and cached in the
     * static jLabelClass, and other values report their own runtime class.
     */
    public Class getColumnClass(int columnIndex) {
      return (getValue(columnIndex) instanceof String) ?
          jLabelClass != null ? jLabelClass : (jLabelClass = loadClass("javax.swing.JLabel"))   :
          getValue(columnIndex).getClass();
    }

    protected RowRenderer(String name, String users, String folders, String privileges) {
      _name = name;
      _users = users;
      // A blank count leaves the "--" placeholder. Otherwise the count becomes argument {0} of the
      // XOfAll pattern, so a count of "4" fills {0} with 4.
      if (privileges.trim().length() > 0) {
         _privileges = MessageFormat.format(com.dranotia.clientui.VisualProxy._labels.getString("XOfAll"), privileges);
      }
      // Unlike privileges, a blank folder count shows the None label instead of the placeholder.
      // Counts built by initialize come from Integer.toString and are never blank.
      if (folders.trim().length() > 0) {
         _folders = MessageFormat.format(com.dranotia.clientui.VisualProxy._labels.getString("XOfAll"), folders);
      } else {
         _folders = com.dranotia.clientui.VisualProxy._labels.getString("None");
      }
    }
  }


  public void refresh() {
    // Deferred to the event thread because callers such as wizardClosing and onCopy may run
    // outside it, and initialize mutates the table model.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        initialize();
        if (_wizard != null) { 
        }
      }
    });
  }  

  /**
   * Any wizard result reloads the table, whether it added, edited or made no change.
   */
  public void wizardClosing(Map resultInfo) {
    refresh();
  }

  protected void onAdd() {

    // The wizard pane reads the operation and the accounts object from this nested map. Edit
    // differs only by adding the selected groupElement.
    Map group = new HashMap(3);
    group.put("operation", "Add");
    group.put("accountsObject", _accountsObjectName);

    Map groupsMap = new HashMap(2);
    groupsMap.put("group", group);
    groupsMap.put("type", "group");
    groupsMap.put("numberOfPanels", "3");
    groupsMap.put("paneNumber", "0");

    _wizard = new MVWizard(this,
                          _conduit,
                          _conduit.requestVisualProxy("clientui.account.GroupsPane", groupsMap),
                          _extraInfo);

    // Only the add wizard registers this panel for events 2 and 3; onEdit skips these
    // registrations.
    _wizard.registerForEvent(2, this);
    _wizard.registerForEvent(3, this);
    _wizard.addMVWizardListener(this, null);
    _wizard.show();
    
    refreshOtherTable();
  }

  /**
   * Requires a selection, because get(0) on an empty selection list throws.
   */
  protected void onEdit() {
    Map group = new HashMap(3);
    group.put("operation", "Edit");
    group.put("accountsObject", _accountsObjectName);
    group.put("groupElement", getSelectedElementList().get(0).toString());

    Map groupsMap = new HashMap(3);
    groupsMap.put("type", "group");
    groupsMap.put("group", group);
    groupsMap.put("numberOfPanels", "3");
    groupsMap.put("paneNumber", "0");

    _wizard = new MVWizard(this,
                          _conduit,
                          _conduit.requestVisualProxy("clientui.account.GroupsPane", groupsMap),
                          _extraInfo);
    _wizard.addMVWizardListener(this, null);
    _wizard.show();
    
    refreshOtherTable();
  }

  protected void onCopy() {
    
    // The listener ignores both outcomes, so the monitor here only counts calls.
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, new SynchronizationListener() {

      public void synchronizationFailed(VisualProxy proxy) {
      }
      public void synchronizationSucceeded(VisualProxy proxy) {
      }
    });

    try {

      String groupElem = getSelectedElementList().get(0).toString();
      ListElem folders =(ListElem)_conduit.callMethod(groupElem,"getFolders");
      
      Enumeration e = _task.getTasks().elements();
      ListElem taskIds = new ListElem();
      while (e.hasMoreElements()) {
        com.dranotia.markvision.taskprovision.Task task = (com.dranotia.markvision.taskprovision.Task)e.nextElement();
        taskIds.add(task.getId());
      }
      MapElem privileges = null;
      // With no tasks, privileges stays null and is still passed to addPrivileges below.
      if (taskIds.getNumChildren() > 0) {
        privileges = (MapElem)_conduit.callMethod(groupElem,"getPrivileges", taskIds);
      }
      // The unique-name loop checks only the names loaded by the last initialize. For a formatted
      // name C, if C is taken it tries "C (2)", then "C (3)", stopping at the first free one.
      String copyString = java.text.MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), _conduit.callMethod(groupElem,"getName").stringValue());       
      String newName = copyString;
      int i = 2;
      while (_mapNametoElement.containsKey(newName)) {
        newName = copyString + " (" + i + ")";
        i++;
      }
      
      String newAcct = _conduit.callMethod(_accountsObjectName, "newGroup",new ListElem().add(newName)).stringValue();
      _conduit.addObserver(_accountsObjectName, "removeGroup", this);
      _conduit.addObserver(newAcct, "setName", this);
      
      // Three calls are counted in all: two here and one before the folder loop, however many
      // folders are then copied.
      monitor.incrementCalls();
      monitor.incrementCalls();

      _conduit.callMethod(newAcct, "addPrivileges",new ListElem().add(privileges), monitor);
      
      _conduit.addObserver(newAcct, "addPrivilege", this);
      _conduit.addObserver(newAcct, "removePrivilege", this);
      
      monitor.incrementCalls();
      ElementIterator it = folders.iterator(true);
      
      while (it.hasNext()) {
        String folderName = ((StringElem)it.next()).stringValue();
        _conduit.callMethod(newAcct, "addFolder",new ListElem().add(folderName), monitor);
      }
      
      AddObserverAdapter addObservers = new AddObserverAdapter();
      
      _conduit.addObserver(newAcct, "addFolder", this, addObservers);
      _conduit.addObserver(newAcct, "removeFolder", this, addObservers);
      _conduit.addObserver(newAcct, "addGroup", this, addObservers);
      _conduit.addObserver(newAcct, "removeGroup", this, addObservers);

    } catch (OutputConduitException oe) {}
    // Runs even after a caught conduit failure, so the table shows whatever part of the copy
    // succeeded.
    refresh();
    refreshOtherTable();
  }
  
  protected void onRemove() {
    remove("removeGroup", "VerifyDeleteGroup");
  }

  /**
   * Builds the same request as onEdit but opens a read-only details dialog on the event thread.
   * The final map is captured by the Runnable.
   */
  protected void onView() {    
    Map group = new HashMap(3);
    group.put("accountsObject", _accountsObjectName);
    group.put("groupElement", getSelectedElementList().get(0).toString());
    group.put("operation", "Edit");

    Map groupsMap = new HashMap(3);
    groupsMap.put("type", "group");
    groupsMap.put("group", group);
    groupsMap.put("numberOfPanels", "3");
    groupsMap.put("paneNumber", "0");

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        VisualProxy viewProxy =
          _conduit.requestVisualProxy("clientui.account.ViewAccountGroupDetails", groupsMap);

          _dialog = new MVDialog(GroupsTablePanel.this, _conduit, viewProxy, 1, true, null, new Dimension(500, 300));
          _dialog.show();
      }
    });
  }

  public void valueChanged(ListSelectionEvent e) {
 
    // Ignores intermediate drag events, so the selection list is rebuilt once per finished
    // selection change.
    if (!e.getValueIsAdjusting()) {
      _selectedElementsList = new ArrayList(2);

      int[] selRows = _table.getSelectedRows();
      for (int i = 0; i < selRows.length; i++) {
        int row = selRows[i];
        // Converting model column 0 to its view index keeps the group-name lookup correct if the
        // user reorders columns.
        int col = _table.convertColumnIndexToView(0);

        String key = (String)_table.getValueAt(row, col);
        // Stores the element's string value (the handle used in conduit calls), not the display
        // name, which is the form onEdit, onCopy and onView read with get(0).
        String groupName = ((StringElem)_mapNametoElement.get(key)).stringValue();
        _selectedElementsList.add(groupName);
      }

      // Exactly one row enables every action. Zero or several rows disable them all, and several
      // rows turn remove back on, so bulk removal is the only multi-row action.
      if (selRows.length == 1) {
        setButtonsEnabled(true);
      } else {
        setButtonsEnabled(false);

        if (selRows.length > 1) {
          _removeButton.setEnabled(true);
        }
      }
    }
  }

  /**
   * Lazily filled cache for getColumnClass, shared by all rows.
   */
  private static Class jLabelClass;
  
	/**
   * Constructs a <CODE>GroupsTablePanel</CODE> with the <CODE>OutputConduit</CODE> specified.
   *
   * @param conduit The <CODE>OutputConduit</CODE> used by the <CODE>GroupsTablePanel</CODE>.
	*/
  public GroupsTablePanel(OutputConduit conduit) {
    super(
        conduit, 
        "GroupsTablePanel",
        "GroupsTable",
        COLUMNS);
    
  }

  /**
   * Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError so it can
   * be called from an expression.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
