/*
 * A Swing panel for choosing which privileges an account or group holds. The constructor reads the
 * request map, builds the layout and collects every offerable task, and `initialize` then splits
 * them between the available (left) and selected (right) lists. In Edit mode that split follows
 * the privileges the conduit returns. `refresh` reacts to a change of group association by moving
 * that group's tasks between the lists. `synchronize` sends the chosen privileges back through the
 * conduit. The `event` handlers and `shutDown` keep the registered observers in step with the
 * current group.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.ListPickPanelSelectionListener;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class PrivilegePanel extends MVPanel implements EventListener, ListPickPanelSelectionListener, MVEventListener, TaskListener
{
    /**
     * Shared configuration holding the per-task `automaticaccess` flags and the
     * `NonTaskPrivileges` entries read by the constructor.
     */
    private static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
    private TaskEnumerator _enumerator;
    private ListElem _taskIds;
    private Enumeration _enumAllTask;

    /**
     * Holds a value from 0 to 9, picked at construction and passed to `_conduit.post` for the
     * group event handlers.
     */
    private int _threadId;
    private JTextArea _textArea;
    private JPanel _textAndIconPanel;
    private String _accountElement;
    private String _groupElement;
    /**
     * The request map. It is set first by the constructor and replaced on each `refresh`.
     */
    private Map _hash;
    private Map _accountsOrGroupsHash;
    private String _accountsOrGroups;
    private String _addOrEdit;
    private ListPickPanel _choosePrivilege;
    private JPanel _description;
    private PaintedLabel _paintedLabel;
    private String _paintStr;
    private String _paintStr2;
    private ImageIcon _paintIcon;
    private String _targetElement;
    private String _groupAssociation;
    /**
     * Tasks that come from the associated group. It is left at package access so
     * `TaskCellRenderer` can grey these out.
     */
    List _groupTasks;
    private List _allSelectedTask;
    /**
     * Privileges the account held when editing began. `synchronize` compares the new selection
     * against this list to decide what to remove and what to add.
     */
    private List _allAccountsTask = new ArrayList();
    private List _allGroupsTask;
    private List _allTaskList;
    private List _tasksLeft;

    /**
     * Maps a task id to its `Task`. Ids returned by the conduit are turned back into `Task`
     * objects through this map.
     */
    private Map _allPrivileges = new HashMap(80);

    /**
     * Must run after the constructor, which fills `_allTaskList`, `_allPrivileges` and `_taskIds`.
     * Every known task ends up on exactly one side: held privileges on the right, the rest on the
     * left.
     */
    public void initialize()
    {
	_groupTasks = new ArrayList(5);
	_allSelectedTask = new ArrayList();
	_tasksLeft = new ArrayList(80);

	try
	{
	    // In Add mode no privileges exist yet, so the method only registers observers and leaves
	    // the selection empty.
	    if (_addOrEdit.equals("Add"))
	    {
		if (_accountElement != null)
		{
		    _conduit.addObserver(_accountElement, "addGroup", this);
		    _conduit.addObserver(_accountElement, "removeGroup", this);

		    _conduit.addObserver(_accountElement, "addPrivilege", this);
		    _conduit.addObserver(_accountElement, "removePrivilege", this);
		}
		else if (_accountsOrGroups.equals("group")
			 && _groupElement != null)
		{
		    _conduit.addObserver(_groupElement, "addPrivilege", this);
		    _conduit.addObserver(_groupElement, "removePrivilege", this);
		}
	    }
	    else if (_addOrEdit.equals("Edit"))
	    {
		if (_accountsOrGroups.equals("account"))
		{
		    // `_taskIds` limits the query to offerable ids. The result's child names are task ids,
		    // which are mapped back to `Task` objects.
		    MapElem privs = (MapElem) _conduit.callMethod(_accountElement, "getPrivileges", _taskIds);
		    Enumeration taskIds = privs.getChildNames();

		    while (taskIds.hasMoreElements())
		    {
			_allAccountsTask.add(_allPrivileges.get(taskIds.nextElement()));
		    }
		    // `_allSelectedTask` now refers to the same list as `_allAccountsTask`, not a copy.
		    _allSelectedTask = _allAccountsTask;
		}
		else if (_accountsOrGroups.equals("group"))
		{
		    _allGroupsTask = new ArrayList();

		    MapElem privs = (MapElem) _conduit.callMethod(_groupElement, "getPrivileges", _taskIds);

		    Task t;
		    Enumeration taskIds = privs.getChildNames();
		    while (taskIds.hasMoreElements())
		    {
			t = (Task) _allPrivileges.get(taskIds.nextElement());

			_allGroupsTask.add(t);
		    }
		    _allSelectedTask = _allGroupsTask;

		    if (_groupElement != null)
		    {
			_conduit.addObserver(_groupElement, "addPrivilege", this);
			_conduit.addObserver(_groupElement, "removePrivilege", this);
		    }
		}
	    }
	}
	catch (OutputConduitException oce)
	{
	}
	// Example: all tasks {A,B,C} and selected {B} give a left list of {A,C}.
	for (int i = 0; i < _allTaskList.size(); i++)
	{
	    if (!_allSelectedTask.contains(_allTaskList.get(i)))
	    {
		_tasksLeft.add(_allTaskList.get(i));
	    }
	}

	// From here on, `addTask`, `updateTask` and `removeTask` are called as tasks appear, change or
	// disappear.
	_enumerator.addListener(this);

	addTaskList(_tasksLeft, "Left");
	addTaskList(_allSelectedTask, "Right");

	_enumAllTask = _enumerator.getTasks().elements();
    }


    /**
     * Called when the request map changes. The "group" key holds the newly associated group and
     * "PreviousGroup" the old one, either of which may be "None". Their privileges are fetched,
     * and the lists are then rearranged so that the group's tasks sit on the right.
     */
    public void refresh(Map h)
    {


	_hash = h;

	String old = null;

	List taskList = new ArrayList();
	List prevGroupTasks = new ArrayList();

	try
	{

	    if (_hash.containsKey("group"))
	    {
		_groupAssociation = ((String) _hash.get("group"));

		if (!_groupAssociation.equals("None"))
		{
		    Element privs = _conduit.callMethod(_groupAssociation, "getPrivileges", _taskIds);
		    Task t;
		    Enumeration newTaskIds = privs.getChildNames();
		    while (newTaskIds.hasMoreElements())
		    {
			t = (Task) _allPrivileges.get(newTaskIds.nextElement());
			taskList.add(t);
		    }

		    // The removeGroup handler drops observers on the current association and resets it to
		    // "None". The addGroup handler only acts when the association differs from the event's
		    // value, and in that case it registers observers for the new group.
		    event(_accountElement, "removeGroup", new StringElem(_groupAssociation));
		    event(_accountElement, "addGroup", new StringElem(_groupAssociation));
		}
	    }
	    if (_hash.containsKey("PreviousGroup"))
	    {
		old = ((String) _hash.get("PreviousGroup"));
		if (!old.equals("None"))
		{
		    Element privs = _conduit.callMethod(old, "getPrivileges", _taskIds);
		    Task t;
		    Enumeration prevTaskIds = privs.getChildNames();
		    while (prevTaskIds.hasMoreElements())
		    {
			t = (Task) _allPrivileges.get(prevTaskIds.nextElement());
			prevGroupTasks.add(t);
		    }
		}
	    }
	}
	catch (MethodException me)
	{
	    // On failure, any tasks gathered so far are still used below.
	    System.out.println(" Method Exception !! ");
	}


	// This branch covers a first association, where one side is unknown. The new group's tasks are
	// taken out of whichever list holds them and added on the right.
	if (old == null || _groupAssociation == null)
	{
	    //Group is being added.
	    for (int i = 0; i < taskList.size(); i++)
	    {
		removeTask((Task) taskList.get(i));
	    }
	    if (taskList.size() > 0)
	    {
		addTaskList(taskList, "Right");
	    }

	}
	else
	{
	    // When the group really changes: the old group's tasks return to the left, and the new
	    // group's tasks move right unless the account already held them directly. Example: old
	    // group {A,B}, new group {B,C}, account's own {C} gives A and B moved left, then B moved
	    // right, with C left where it is.
	    if (!old.equals(_groupAssociation))
	    {

		//Cleaning the Previous Group Association from the Left side.
		for (int i = 0; i < prevGroupTasks.size(); i++)
		{
		    removeTask((Task) prevGroupTasks.get(i));
		}
		if (prevGroupTasks.size() > 0)
		{
		    addTaskList(prevGroupTasks, "Left");
		}

		if (taskList.size() > 0)
		{
		    List newList = new ArrayList();
		    for (int i = 0; i < taskList.size(); i++)
		    {
			// When `_allAccountsTask` is null, no task is moved.
			if (_allAccountsTask != null)
			{
			    if (!_allAccountsTask.contains(taskList.get(i)))
			    {
				newList.add(taskList.get(i));
			    }
			}
		    }
		    for (int i = 0; i < newList.size(); i++)
		    {
			removeTask((Task) newList.get(i));
		    }

		    addTaskList(newList, "Right");
		}
	    }
	}

	_groupTasks = taskList;

	// Passes a copy of the group's tasks to the chooser. The renderer reads `_groupTasks` to mark
	// these rows.
	_choosePrivilege.setCustomizableTasks(new Vector(_groupTasks));

	// The target element used by `synchronize` and `shutDown` is updated from the map. For a new
	// account or group, this is where it first becomes known.
	if (_hash.containsKey("targetAccount"))
	{
	    _targetElement = _accountElement = (String) _hash.get("targetAccount");
	}
	else if (_hash.containsKey("targetGroup"))
	{
	    _targetElement = _groupElement = (String) _hash.get("targetGroup");
	}
    }

    /**
     * Sends the right-hand list to the server through calls posted on the conduit. Each call is
     * counted on the monitor before it is made, and `finalCall` marks that no further calls will
     * be added, so the listener can tell when the work is done.
     */
    public void synchronize(SynchronizationListener l)
    {
	// create monitor to be passed in with calls
	final SynchronizationMonitor monitor = new SynchronizationMonitor(this, l);

	// Snapshot of the selection, taken on the calling thread and captured by the posted runnables.
	final List currentRightList = _choosePrivilege.getRightListContents();
	try
	{
	    _conduit.addObserver(_targetElement, "addPrivilege", this);
	    _conduit.addObserver(_targetElement, "removePrivilege", this);
	}
	catch (AddObserverException oce)
	{
	}

	if (_accountsOrGroups.equals("account"))
	{
	    // Group-derived tasks are left out, so only privileges granted directly to the account are
	    // written.
	    final List currentAccountsTask = new ArrayList();

	    for (int i = 0; i < currentRightList.size(); i++)
	    {
		if (!_groupTasks.contains(currentRightList.get(i)))
		{
		    currentAccountsTask.add(currentRightList.get(i));
		}

	    }

	    _conduit.post(
			  new Runnable()
			  {
			      public void run()
			      {
				  try
				  {
				      _conduit.addObserver(_accountElement, "addGroup", PrivilegePanel.this);
				      _conduit.addObserver(_accountElement, "removeGroup", PrivilegePanel.this);
				  }
				  catch (AddObserverException oce)
				  {
				  }

				  if (_addOrEdit.equals("Add"))
				  {
				      MapElem map = new MapElem();
				      for (int i = 0; i < currentAccountsTask.size(); i++)
				      {
					  map.addChild(((Task) currentAccountsTask.get(i)).getId(), new MapElem());
				      }
				      monitor.incrementCalls();

				      _conduit.callMethod(_accountElement, "addPrivileges",
							  new ListElem().
							  add(map), monitor);

				  }
				  else
				  {
				      // Edit diff: privileges held before but no longer selected are removed, and
				      // newly selected ones are added. Example: before {A,B}, now {B,C} gives
				      // removePrivileges [A] and addPrivileges {C}. Both calls are always issued,
				      // even when a list is empty.
				      ListElem taskRemove = new ListElem();
				      for (int i = 0; i < _allAccountsTask.size(); i++)
				      {
					  if (!currentAccountsTask.contains(_allAccountsTask.get(i)))
					  {
					      taskRemove.add(((Task) _allAccountsTask.get(i)).getId());
					  }
				      }
				      monitor.incrementCalls();
				      _conduit.callMethod(_accountElement, "removePrivileges", taskRemove, monitor);

				      MapElem map = new MapElem();
				      for (int i = 0; i < currentAccountsTask.size(); i++)
				      {
					  if (!_allAccountsTask.contains(currentAccountsTask.get(i)))
					  {
					      map.addChild(((Task) currentAccountsTask.get(i)).getId(), new MapElem());
					  }
				      }
				      monitor.incrementCalls();

				      _conduit.callMethod(_accountElement, "addPrivileges",
							  new ListElem().
							  add(map), monitor);
				  }
			      }
			  });

	}
	else
	{
	    _conduit.post( new Runnable()
		{
		    public void run()
		    {


			if (_addOrEdit.equals("Add"))
			{
			    // In Add mode the whole right list is granted in a single call. Each task id
			    // becomes a key with an empty `MapElem` value.
			    MapElem map = new MapElem();
			    for (int i = 0; i < currentRightList.size(); i++)
			    {
				map.addChild( ((Task) currentRightList.get(i)).getId(), new MapElem());
			    }
			    monitor.incrementCalls();
			    _conduit.callMethod(_groupElement, "addPrivileges",
						new ListElem().add(map), monitor);
			}
			else
			{
			    // The same remove-then-add diff as for accounts, but against `_allGroupsTask`, the
			    // group's privileges loaded by `initialize`.
			    ListElem taskRemove = new ListElem();
			    for (int i = 0; i < _allGroupsTask.size(); i++)
			    {
				if (!currentRightList.contains(_allGroupsTask.get(i)))
				{
				    taskRemove.add(((Task) _allGroupsTask.get(i)).getId());
				}
			    }
			    monitor.incrementCalls();

			    _conduit.callMethod(_groupElement, "removePrivileges", taskRemove, monitor);

			    MapElem map = new MapElem();
			    for (int i = 0; i < currentRightList.size(); i++)
			    {
				if (!_allGroupsTask.contains(currentRightList.get(i)))
				{
				    map.addChild( ((Task) currentRightList.get(i)).getId(), new MapElem());
				}
			    }
			    monitor.incrementCalls();

			    _conduit.callMethod(_groupElement, "addPrivileges",
						new ListElem().add(map), monitor);
			}

		    }
		});
	}
	monitor.finalCall();
	eventOccurred(this, new String(), 3);
    }

    /**
     * Undoes the registrations made earlier. A `NullPointerException` from the enumerator is
     * ignored so the remaining cleanup still runs.
     */
    public void shutDown()
    {
	RemoveObserverAdapter a = new RemoveObserverAdapter();

	try
	{
	    _enumerator.removeListener(this);
	}
	catch (NullPointerException npe)
	{
	}

	if (_targetElement != null)
	{
	    _conduit.removeObserver(_targetElement, "addPrivilege", this, a);
	    _conduit.removeObserver(_targetElement, "removePrivilege", this, a);

	}
	if (_accountsOrGroups.equals("account"))
	{
	    // Observers on the associated group are removed in a posted task. It reads
	    // `_groupAssociation` when it runs, and does nothing if the association is null or "None".
	    _conduit.post( new Runnable()
		{
		    public void run()
		    {
			if (_groupAssociation != null)
			{
			    if (!_groupAssociation.equals("None"))
			    {

				_conduit.removeObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this, a);
				_conduit.removeObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this, a);

			    }
			}
		    }
		});
	}
	_choosePrivilege.removeSelectionListener(this);

	super.shutDown();
    }

    /**
     * Updates the description box for the highlighted entries. Index 1 means the left list and any
     * other index the right. Events still adjusting are skipped so the text changes only once per
     * selection.
     */
    public void valueChanged(ListPickPanel source, int index, ListSelectionEvent e)
    {

	if (e.getValueIsAdjusting() == false)
	{
	    Object[] selections = (index == 1 ? source.getLeftList().getSelectedValues() : source.getRightList().getSelectedValues());

	    if (selections.length == 1)
	    {
		Task t = (Task) selections[0];
		String id = t.getId();
		String plurality = "";
		// Because `&&` binds tighter than `||`, the trailing-s check applies only to
		// ApplicationLink ids. The last character is split off as a suffix; for example
		// "CustomView2" looks up "TaskDescr.CustomView" and shows " 2" after it.
		if (id.startsWith("CustomTable")
		    || id.startsWith("CustomView")
		    || id.startsWith("ApplicationLink")
		    && (!id.endsWith("s")))
		{
		    plurality = id.substring(id.length() - 1);
		    id = id.substring(0, id.length() - 1);
		}
		if (plurality.length() > 0)
		{
		    _paintStr = VisualProxy._labels.getString("TaskDescr." + id) + " " + plurality;
		}
		else
		{
		    _paintStr = VisualProxy._labels.getString("TaskDescr." + id);
		}
		    _paintStr2 = "";
		_paintIcon = t.getIcon();
	    }
	    else if (selections.length == 0)
	    {
		_paintStr = "";
		_paintStr2 = "";
		_paintIcon = null;
	    }
	    else
	    {
		_paintStr = VisualProxy._labels.getString("YouHaveHighlightedMoreThanOnePrivileges") +
		    VisualProxy._labels.getString(".") + " ";
		_paintStr2 = VisualProxy._labels.getString("PrivilegeDescriptionIsAvailableOnlyWhenOnePrivilegeIsHighlighted");

		_paintIcon = null;
	    }
	    // Painting and text updates are queued on the Swing event thread. The painted label reads
	    // `_paintStr` and `_paintIcon` when it redraws.
	    SwingUtilities.invokeLater(
				       new Runnable()
				       {
					   public void run()
					   {
					       _paintedLabel.repaint();
					       _textArea.setText(_paintStr + _paintStr2);
					       _textAndIconPanel.revalidate();

					   }
				       });
	}
    }
    public void valueChanged(final ListSelectionEvent e)
    {
    }

    /**
     * Handles addGroup and removeGroup events for the account being edited. Both handlers are
     * posted with `_threadId` rather than run in place, and events for other elements are ignored.
     */
    public void event(final String elementId, final String name, final Element data)
    {
	if (elementId != null && elementId.equals(_accountElement))
	{
	    if (name.equals("addGroup"))
	    {

		_conduit.post(
			      _threadId,
			      new Runnable()
			      {
				  public void run()
				  {
				      // Nothing happens while the association is null, which is the case until
				      // `refresh` sees a "group" key.
				      if (_groupAssociation != null)
				      {
					  if (!_groupAssociation.equals(data.stringValue()))
					  {

					      _groupAssociation = data.stringValue();
					      if (!_groupAssociation.equals("None"))
					      {
						  try
						  {
						      _conduit.addObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this);
						      _conduit.addObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this);

						  }
						  catch (OutputConduitException oce)
						  {
						  }
					      }
					  }
				      }

				  }
			      });
	    }
	    else if (name.equals("removeGroup"))
	    {

		_conduit.post(
			      _threadId,
			      new Runnable()
			      {
				  public void run()
				  {

				      // Once the group's observers are removed, the association is set to "None"
				      // so a later addGroup for any group counts as a change.
				      if (!_groupAssociation.equals("None"))
				      {
					  RemoveObserverAdapter a = new RemoveObserverAdapter();
					  _conduit.removeObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this, a);
					  _conduit.removeObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this, a);
					  _groupAssociation = "None";
				      }

				  }

			      });
	    }
	}
    }

    /**
     * `type` is "Left" or "Right", and any other value does nothing. The list is read later on the
     * Swing thread rather than copied now.
     */
    public void addTaskList(final List vectorTasks, String type)
    {
	if (type.equals("Left"))
	{
	    SwingUtilities.invokeLater(
				       new Runnable()
				       {
					   public void run()
					   {
					       for (int i = 0; i < vectorTasks.size(); i++)
					       {
						   _choosePrivilege.addItemToLeft(vectorTasks.get(i));
					       }
					   }
				       });
	}
	else if (type.equals("Right"))
	{
	    SwingUtilities.invokeLater(
				       new Runnable()
				       {
					   public void run()
					   {
					       for (int i = 0; i < vectorTasks.size(); i++)
					       {
						   _choosePrivilege.addItemToRight(vectorTasks.get(i));
					       }
					   }
				       });
	}
    }

    /**
     * `TaskListener` callback: a newly enumerated task becomes offerable on the left.
     */
    public void addTask(Task task)
    {
	_allPrivileges.put(task.getId(), task);
	_choosePrivilege.addItemToLeft(task);
    }

    public void updateTask(Task task)
    {
	_allPrivileges.put(task.getId(), task);
    }

    /**
     * `TaskListener` callback. The row is removed from the right list if present there, and
     * otherwise from the left.
     */
    public void removeTask( final Task task )
    {
	if (_allPrivileges.containsKey(task))
	{
	    _allPrivileges.remove(task.getId());
	}

	SwingUtilities.invokeLater( new Runnable ()
	    {
		public void run()
		{
		    if (_choosePrivilege.rightListContains (task))
		    {
			_choosePrivilege.removeItemFromRight (task);
		    }
		    else
		    {
			_choosePrivilege.removeItemFromLeft (task);
		    }
		}
	    } );
    }

    /**
     * The map's "type" key ("account" or "group") selects a nested map holding "operation" ("Add"
     * or "Edit"). In Edit mode the same nested map also holds the element id. For Add, the target
     * stays null until `refresh` supplies it.
     */
    public PrivilegePanel (final OutputConduit conduit, final Map hash)
    {
	super(conduit);
	_threadId =  new Random (System.currentTimeMillis()).nextInt (10);
	_textArea = new JTextArea(2, 30);

	_hash = hash;
	_accountsOrGroups = ((String) _hash.get("type"));
	if (_accountsOrGroups.equals("account"))
	{
	    _accountsOrGroupsHash = ((Map) _hash.get("account"));
	    _addOrEdit = ((String) _accountsOrGroupsHash.get("operation"));
	    if (_addOrEdit.equals("Edit"))
	    {
		_accountElement = (String) _accountsOrGroupsHash.get("accountElement");
		_targetElement = _accountElement;
	    }
	}
	else
	{
	    _accountsOrGroupsHash = ((Map) _hash.get("group"));
	    _addOrEdit = ((String) _accountsOrGroupsHash.get("operation"));
	    if (_addOrEdit.equals("Edit"))
            {
		_groupElement = (String) _accountsOrGroupsHash.get("groupElement");
		_targetElement = _groupElement;
	    }
	}

	// perform component initializations

	setLayout(new GridBagLayout());
	// Both rows fill their cells. A weighty of 4 against 1 gives the chooser four fifths of any
	// extra height, and the description gets the rest.
	GridBagConstraints gBC = new GridBagConstraints();

	gBC.insets = new Insets(5, 5, 5, 5);

	JPanel choosePanel = new JPanel(new BorderLayout(0, 5));

	MVPLabel info = new MVPLabel("ThisAccountWillHaveRightsToTheSelectedPrivileges");
	info.setFont(new Font("", Font.BOLD, 12));
	choosePanel.add(info, BorderLayout.NORTH);

	_choosePrivilege = new ListPickPanel("AvailablePrivileges", "SelectedPrivileges");
	TaskCellRenderer renderer = new TaskCellRenderer(this);
	_choosePrivilege.getLeftList().setCellRenderer(renderer);
	_choosePrivilege.getRightList().setCellRenderer(renderer);

	choosePanel.add(_choosePrivilege, BorderLayout.CENTER);

	gBC.anchor = GridBagConstraints.NORTHWEST;
	gBC.gridx = 0;
	gBC.gridy = 0;
	gBC.fill = GridBagConstraints.BOTH;
	gBC.weightx = 3;
	gBC.weighty = 4;
	add(choosePanel, gBC);

	_description = new JPanel(new BorderLayout(0, 5));
	_textAndIconPanel = new JPanel(new BorderLayout(10, 0));
	_textAndIconPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

	_textAndIconPanel.setBackground(new Color(222, 231, 255));

	_paintedLabel = new PaintedLabel();
	_paintedLabel.setPreferredSize(new Dimension(35, 75));
	_textAndIconPanel.add(_paintedLabel, BorderLayout.WEST);
	_textArea.setLineWrap(true);
	_textArea.setWrapStyleWord(true);
	_textArea.setEditable(false);
	_textArea.setBackground(new Color(222, 231, 255));
	_textAndIconPanel.add(_textArea, BorderLayout.CENTER);

	_description.add(new MVPLabel("PrivilegeDescription"), BorderLayout.NORTH);
	_description.add(_textAndIconPanel, BorderLayout.CENTER);

	gBC.gridy++;

	gBC.weighty = 1;
	gBC.fill = GridBagConstraints.BOTH;
	add(_description, gBC);

	_choosePrivilege.addSelectionListener(this);

	_enumerator = TaskEnumerator.getInstance(_conduit);

	_enumAllTask = _enumerator.getTasks().elements();

	_taskIds = new ListElem();
	_allTaskList = new ArrayList(80);

	Task t;

	// tasks granted automatically are not offered as privileges
	while (_enumAllTask.hasMoreElements())
	{
	    t = (Task) _enumAllTask.nextElement();
	    // `Boolean` parses only "true" (ignoring case) as true, so any other value keeps the task
	    // offerable.
	    if (!_mv.containsKey("Tasks." + t.getId() + ".automaticaccess") ||
		!(new Boolean (_mv.getValue("Tasks." + t.getId() + ".automaticaccess"))).booleanValue() )
	    {
		_taskIds.add(t.getId());
		_allTaskList.add(t);
		_allPrivileges.put(t.getId(), t);
	    }
	}


	try
	{
	    // Extra privileges that are not enumerated tasks come from this configuration group. An
	    // entry whose icon fails to load is skipped. A missing group adds none.
	    Enumeration tasks = _mv.getKeys("NonTaskPrivileges");
	    String taskKey;
	    while (tasks.hasMoreElements())
	    {
		taskKey = (String) tasks.nextElement();

		try
		{
		    t = new Task (taskKey,
				  VisualProxy._labels.getString (taskKey),
				  new ImageIcon (ImageLoader.getImage ( _mv.getValue ( "NonTaskPrivileges." + taskKey + ".icon")) ),
				  true );

		    _taskIds.add (t.getId());
		    _allTaskList.add (t);
		    _allPrivileges.put (t.getId(), t);
		}
		catch (IOException ioe)
		{
		    System.err.println ("Error loading icon for " + taskKey + " in PrivilegePanel");
		}
	    }
	}
	catch (MissingResourceException mre)
	{
	}

	setPreferredSize(new Dimension(675, 350));
    }

    /**
     * Draws the selected task's icon, scaled to 15 by 15 pixels at offset (10, 5), and only when a
     * description and an icon are both set.
     */
    class PaintedLabel extends JLabel
    {
	protected void paintComponent(Graphics g)
	{
	    super.paintComponent(g);

	    if (_paintStr != null)
	    {
		if (_paintIcon != null)
		    g.drawImage(_paintIcon.getImage(), 10, 5, 15, 15, null);
	    }
	}
    }
}
