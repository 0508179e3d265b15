/*
 * Manages sample custom views for a setup step: it reads sample definitions from configuration
 * keys, compares them with the views stored in global persistent data under "MarkVision" /
 * "CustomViews", and creates or removes them. getServerData must run first, because it sets
 * _globalData, which creation, removal and index allocation all use. Creation allocates a
 * "CustomViewN" key from a stored counter, gives the current user a privilege on it, picks a
 * display name that does not clash, and stores the view. Progress is reported through event 7 and
 * failures through event 5.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;

public class ViewSetupPanel extends SetupPanel {
  public void setPanelName() {
    _panelName = "TablesViews.CustomViews";
  }

  /**
   * The sample ID is a resource key; the localized label is both the base display name and the
   * first name tried.
   */
  protected void createObject(Hashtable sampleData, SynchronizationListener l) {
    String name = VisualProxy._labels.getString((String) sampleData.get("sampleID"));
    String testName = name;
    String viewName = name;

    try {
      // The index is allocated and the counter advanced before anything else, so a later failure
      // still uses up that index.
      String unique = getUniqueReference();

      // adds the user privilege to the newly created item.
      try {
        // If the current-user rule fails, no privilege is added, but the view is still created.
        String rule_name = _conduit.callRule("GetCurrentUser").stringValue();

        _conduit.callMethod(rule_name, "addPrivilege", new ListElem().add(unique).add(new MapElem()));
      } catch (RuleException e) {
        // do nothing.
      }

      // Verify a view doesn't already exist with this name; otherwise append a number.
      boolean unique_name = false;
      // Suffixes start at 2. For example, if "Sample" and "Sample (2)" are both taken, the first
      // pass yields "Sample (2)", the second "Sample (3)", and the third finds no clash.
      int newViewTag = 2;

      while (!unique_name) {
        unique_name = true;

        // Every stored view is expected to have a "name" child.
        for (Enumeration e = _serverData.getChildNames(); e.hasMoreElements() && unique_name;) {
          String existingViewName = (String) e.nextElement();
          Element tempView = _serverData.getChild(existingViewName);

          if (testName.equals(tempView.getChild("name").stringValue())) {
            unique_name = false;
            break;
          }
        }

        // found a conflict; mangle the name
        if (!unique_name)
          testName = viewName + " (" + newViewTag + ")";

        newViewTag++;
      }

      // The stored view holds only the name and the sample's task list.
      MapElem viewMap = new MapElem();
      viewMap.addChild("name", new StringElem(testName));
      viewMap.addChild("tasks", (ListElem) sampleData.get("sampleTasks"));

      eventOccurred(this, VisualProxy._labels.getString("ApplyingCustomViewChanges") + ": " + testName, 7);

      _conduit.callMethod(_globalData, "putData",
          new ListElem().add("MarkVision").add("CustomViews." + unique).add(viewMap));
      // The count goes up only after putData succeeds.
      _createdItems++;

      eventOccurred(this, VisualProxy._labels.getString("FinishedApplyingCustomViewChanges") + ": " + testName,
          7);
    } catch (MethodException me) {
      eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingCustomViewChanges") + ": " + testName,
          5);
    }
  }

  /**
   * Each child key under panelKey.choices.id.tasks names a task type. Its position comes from the
   * core resource, and its size from _mv. For task type T, the keys are "...tasks.T.x" and
   * "...tasks.T.y", then "Tasks.T.customview.dx" and "Tasks.T.customview.dy".
   */
  protected Hashtable getSampleData(String id) {
    Hashtable sampleData = new Hashtable(3);
    ListElem tasks = new ListElem();

    String aKey = _panelKey + ".choices." + id + ".tasks";

    // retrieve sample info from the panelKey.choices.id.tasks node.
    for (Enumeration e = VisualProxy._core.getKeys(aKey); e.hasMoreElements();) {
      String taskType = (String) e.nextElement();

      try {
        String taskTag = aKey + "." + taskType + ".";

        // position of the task in the view
        IntegerElem x = new IntegerElem(new Integer(VisualProxy._core.getValue(taskTag + "x")));
        IntegerElem y = new IntegerElem(new Integer(VisualProxy._core.getValue(taskTag + "y")));

        // size of the task in the custom view
        String tabTag = "Tasks." + taskType + ".customview.d";

        IntegerElem width = new IntegerElem(new Integer(_mv.getValue(tabTag + "x")));
        IntegerElem height = new IntegerElem(new Integer(_mv.getValue(tabTag + "y")));

        MapElem taskMap = new MapElem();

        taskMap.addChild("task", new StringElem(taskType));
        taskMap.addChild("x", x);
        taskMap.addChild("y", y);
        taskMap.addChild("width", width);
        taskMap.addChild("height", height);

        tasks.add(taskMap);
      } catch (MissingResourceException ex) {
        System.err.println(ex);
      }
    }

    // "sampleID" holds the raw resource key; createObject and isSameItem localize it.
    sampleData.put("sampleID", id);
    sampleData.put("sampleTasks", tasks);

    return sampleData;
  }

  /**
   * Sets _globalData as a side effect. If nothing is stored under CustomViews, an empty map is
   * returned, so no stored views are seen.
   */
  protected Element getServerData() throws MethodException, RuleException {
    _globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    try {
      return _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews"));
    } catch (MethodException me) {
      // no views stored yet, as in TableSetupPanel
      return new MapElem();
    }
  }

  /**
   * Compares only the sets of task type names, ignoring positions, sizes, order and repeats; for
   * example, [A, B, A] matches [B, A].
   */
  protected boolean hasSameContents(Object ldata, Object rdata) {
    boolean allContained = true;

    Enumeration left = ((ListElem) ldata).getChildren();
    Enumeration right = ((ListElem) rdata).getChildren();

    Set leftTasksSet = new TreeSet();
    Set rightTasksSet = new TreeSet();

    while (left.hasMoreElements()) {
      MapElem leftTask = (MapElem) left.nextElement();
      leftTasksSet.add(((StringElem) leftTask.getChild("task")).stringValue());
    }

    while (right.hasMoreElements()) {
      MapElem rightTask = (MapElem) right.nextElement();
      rightTasksSet.add(((StringElem) rightTask.getChild("task")).stringValue());
    }

    if (leftTasksSet.containsAll(rightTasksSet))
      allContained = rightTasksSet.containsAll(leftTasksSet);
    else
      allContained = false;

    return allContained;
  }

  /**
   * On a match, the stored element's name (its CustomViewN key) and its display name are saved
   * into sampleData for removeObject to use.
   */
  protected boolean isSameItem(Hashtable sampleData, Element data) {
    boolean same = false;

    String sampleName = (String) sampleData.get("sampleID");

    sampleName = VisualProxy._labels.getString(sampleName);

    ListElem sampleTasks = (ListElem) sampleData.get("sampleTasks");
    String itemName = data.getChild("name").stringValue();

    ListElem itemTasks = (ListElem) data.getChild("tasks");

    same = isSameName(sampleName, itemName);

    if (same) {
      // The name is the same... check the contents
      same = hasSameContents(sampleTasks, itemTasks);
    }

    if (same) {
      // remember the matching view
      sampleData.put("createdView", data.getName());
      sampleData.put("createdViewName", itemName);
    }

    return same;
  }

  /**
   * Relies on "createdView" and "createdViewName", which isSameItem sets on a match.
   */
  protected void removeObject(Hashtable sampleData, SynchronizationListener l) {
    String name = "";

    name = (String) sampleData.get("createdViewName");

    eventOccurred(this, VisualProxy._labels.getString("RemovingCustomView") + ": " + name, 7);

    try {
      String tag = (String) sampleData.get("createdView");

      _conduit.callMethod(_globalData, "deleteData", new ListElem().add("MarkVision").add("CustomViews." + tag));
      _removedItems++;

      eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingCustomView") + ": " + name, 7);
    } catch (MethodException me) {
      eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingCustomView") + ": " + name, 5);
    }
  }

  /**
   * Reads the stored counter, defaulting to 1 if it is absent, and writes back the next value. For
   * example, a stored 4 returns "CustomView4" and leaves 5.
   */
  private String getUniqueReference() throws MethodException {
    int id = -1;

    try {
      id = _conduit.callMethod(_globalData, "getData",
          new ListElem().add("MarkVision").add("NextCustomViewIndex")).intValue();
    } catch (MethodException me) {
      id = 1;
    }

    _conduit.callMethod(_globalData, "putData",
        new ListElem().add("MarkVision").add("NextCustomViewIndex").add(id + 1));

    return new StringBuffer("CustomView").append(id).toString();
  }

  public ViewSetupPanel(OutputConduit conduit, Hashtable h) {
    super(conduit, h);
  }
}
