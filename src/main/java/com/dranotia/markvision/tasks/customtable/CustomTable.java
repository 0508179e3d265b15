package com.dranotia.markvision.tasks.customtable;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
* Used to display the table panel.
*/  
public class CustomTable extends MVPanel
{
  // Data members
  String _table;
  /**
   * Set from the "Target" entry of the constructor params and passed on unchanged to the settings
   * page parameters.
   */
  String _target;
  Hashtable _params;
  VisualProxy _proxyTable;

  //Initialization method, called after creation.
  public void initialize()
  {
    try
    {
      // Both calls must succeed before any UI is built; an OutputConduitException from either
      // leaves only the error label in the panel.
      String persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      Element custom = _conduit.callMethod(persistentData, "getData", new ListElem().add("MarkVision").add("CustomTables." + _table));

      // The stored table entry must hold "name", "columns", "sortColumn" and "ascending" children;
      // they are read without null checks.
      String title = custom.getChild("name").stringValue();

      // Column keys are the strings "1", "2", ... in stored order, so three columns give keys "1"
      // to "3".
      Hashtable controls = new Hashtable(10, (float)5.0);
      int counter = 1;
      ElementIterator iterator = custom.getChild("columns").iterator();
      while (iterator.hasNext())
        controls.put(new Integer(counter++).toString(), iterator.next().stringValue());

      // Set up the configuration of the table panel.
      Hashtable controls0 = new Hashtable(8);
      controls0.put("printtitle", title);
      // The proxy class named here renders the columns listed under "controls".
      controls0.put("proxy", "clientui.device.settings.MultipleDeviceSettingsTable");
      controls0.put("controls", controls);
      // The table is shown read only, but export and print stay available.
      controls0.put("readonly", "true");
      controls0.put("export", "true");
      controls0.put("print", "true");
      controls0.put("useParameterCategories", "true");
      controls0.put("sortcolumn", custom.getChild("sortColumn").stringValue());
      controls0.put("ascending", custom.getChild("ascending").booleanValue() ? "true" : "false");

      // A single panel keyed "1", nested under the table name, forms the config tree wrapped by
      // ConfigResource.
      Hashtable panels = new Hashtable(1);
      panels.put("1", controls0);

      Hashtable masterTable = new Hashtable(1);
      masterTable.put("panels", panels);
      Hashtable master = new Hashtable(1);
      master.put(_table, masterTable);
      ConfigResource settingsConfig = new ConfigResource(master);

      // Set up parameters in the hashtable.
      Hashtable parameters = (Hashtable)_params.clone();
      // These entries override any of the same name copied from the constructor params.
      parameters.put("Settings", _table);
      parameters.put("Target", _target);
      parameters.put("ConfigResource", settingsConfig);

      // Now request the visual proxy (SettingsPage)
      _proxyTable = _conduit.requestVisualProxy("clientui.device.settings.SettingsPage", parameters);

      // Register for events
      _proxyTable.registerForEvent(2, this);
      _proxyTable.registerForEvent(3, this);
      // The proxy is cast to JComponent, so the requested SettingsPage must be a Swing component
      // to be added here.
      add((JComponent)_proxyTable, BorderLayout.CENTER);

      // Register for events 4 through 8
      for (int i = 4; i <= 8; i++)
        _proxyTable.registerForEvent(i, this);

      _proxyTable.registerForEvent(11, this);
      _proxyTable.registerForEvent(12, this);
    }
    catch (OutputConduitException e)
    {
      // There was an exception setting up the table.
      // Update the GUI to show that there was a problem.
      SwingUtilities.invokeLater(new Runnable() { public void run()
      {
        // Runs on the event thread because initialize may be called off it.
        add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
        revalidate();
        repaint();
      }});
    }
  }

  // Refreshes the table proxy and notifies listeners that the table changed.
  public void refresh()
  {
    if (_proxyTable != null)
      _proxyTable.refresh();
    // Event 3 tells listeners the table changed, the same signal sent after synchronize.
    eventOccurred(this, new String(), 3);
  }

  public void shutDown()
  {
    super.shutDown();
    // _proxyTable is null when initialize failed, so shutdown ignores that case.
    try { _proxyTable.shutDown(); }
    catch (NullPointerException e) {;}
  }

  public void synchronize(SynchronizationListener listener)
  {
    // The monitor counts one call for the proxy; finalCall marks that no more calls will be added.
    SynchronizationMonitor m = new SynchronizationMonitor(this, listener);

    if (_proxyTable != null)
    {
      m.incrementCalls();
      _proxyTable.synchronize(m);
    }
    m.finalCall();

    eventOccurred(this, new String(), 3);
  }

  public boolean getScrollableTracksViewportHeight()
  {
    // The panel is fitted to the viewport height only while the viewport is shorter than the
    // preferred height, so the settings page's own scroll pane scrolls the table.
    return getParent() instanceof JViewport && ((JViewport)getParent()).getHeight() < getPreferredSize().height;
  }

  // Constructor
  public CustomTable(OutputConduit conduit, Hashtable params)
  {
    super(conduit, true, false);
    // A copy is kept so later changes to the caller's table do not reach this panel.
    _params = new Hashtable(params);
    _table = (String)params.get("Table");
    _target = (String)params.get("Target");
    setLayout(new BorderLayout());
  }
}
