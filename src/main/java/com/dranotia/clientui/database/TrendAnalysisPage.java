/*
 * Page for the JobAccounting service that adds a DeviceStatus alerts checkbox to the inherited
 * database and printer choices. onInitialize reads the current state from the services: which
 * printers JobAccounting is active for, and whether DeviceStatus returns writer parameters. It
 * pushes both into the UI on the Swing event thread. onSynchronize writes the state back:
 * JobAccounting gets the selected printers or none. DeviceStatus gets either an empty writer
 * configuration and no printers, or a tested writer configuration and the same printers.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TrendAnalysisPage extends DatabasePanelWithPS
{
  MVPCheckBox _alerts;
  JPanel _alertsPanel;
  MVPHelpButton _alertsHelpButton;
  public String getTitle() { return VisualProxy._labels.getString("JobAccounting"); }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Alerts need a database to write to, so the box stays disabled while no database is chosen,
    // whatever the page's own state.
    _alerts.setEnabled(enabled && !_databaseName.equals(DatabasePanel.DISPLAY_NONE));
  }

  protected void onInitialize() throws OutputConduitException
  {
    MapElem modifyProperties = new MapElem();
    modifyProperties.addChild("name", new StringElem("allDevices"));
    modifyProperties.addChild("data", NullElem.getInstance());
    Element questionResponse = _conduit.callRule("CallService", new ListElem().add("JobAccounting").add("Configure").add(new ListElem().add("Is Active").add(modifyProperties)));
    // A true "all" entry means every printer; otherwise the selection joins with ";" the ids whose
    // value reads "true". Example: {all: false, p1: true, p2: false, p3: true} gives "p1;p3".
    if (!questionResponse.hasChild("all") ||
	!questionResponse.getChild("all").booleanValue())
    {
      _selectedPrinters = "";
      for (Enumeration enum_ = questionResponse.getChildNames(); enum_.hasMoreElements();) 
      {
	String id = (String) enum_.nextElement();
	if (id.equals("all") ||
	    !questionResponse.getChild(id).stringValue().equals("true"))
	  continue;
	_selectedPrinters =
	  _selectedPrinters +
	  (_selectedPrinters.length() > 0 ? ";" : "") +
	  id;
      } 
    }
    else
      _selectedPrinters = "all";
    // The panel refresh is queued onto the Swing event thread; _selectedPrinters is read when the
    // task runs, not when it is queued.
    SwingUtilities.invokeLater(new Runnable() {
		{
		  init();
		}
		private void init() {
		}

		public void run() {
		  _printerPanel.refresh(_selectedPrinters);
		}
	      });
    // The box is checked only when both the Get call and the writerParams lookup complete without
    // throwing; either caught exception leaves it unchanged and is not reported.
    try
    {
      modifyProperties = new MapElem();
      modifyProperties.addChild("name", new StringElem("writerData"));
      questionResponse =
	_conduit.callRule("CallService", new ListElem().add("DeviceStatus").add("Configure").add(new ListElem().add("Get").add(modifyProperties)));
      questionResponse = questionResponse.getChild("writerParams");
      SwingUtilities.invokeLater(new Runnable() {
		  {
		    init();
		  }
		  private void init() {
		  }

		  public void run() {
		    // The page is detached as action listener while the box is set from code and attached
		    // again afterwards, so its own handler does not treat the change as a user action.
		    _alerts.removeActionListener(TrendAnalysisPage.this);
		    _alerts.setSelected(true);
		    _alerts.addActionListener(TrendAnalysisPage.this);
		  }
		});
    }
    catch (ObjectStoreException exception) {
    }
    catch (OutputConduitException exception) {
    }
  }

  protected void onSynchronize(SynchronizationMonitor monitor)
  {
    if (!_databaseName.equals(DatabasePanel.DISPLAY_NONE))
      synchronizeSelected(monitor, "JobAccounting");
    else {
      synchronizeUnselected(monitor, "JobAccounting");
    }

    // With no database or alerts unchecked, DeviceStatus gets an empty writerData map and its
    // printer selection is set to none.
    if (_databaseName.equals(DatabasePanel.DISPLAY_NONE) || !_alerts.isSelected())
    {
      MapElem modify = new MapElem();
      modify.addChild("name", new StringElem("writerData"));
      modify.addChild("data", new MapElem());
      monitor.incrementCalls();
      _conduit.callRule("CallService", new ListElem().add("DeviceStatus").add("Configure").add(new ListElem().add("Set").add(modify)), monitor);
      synchronizeUnselected(monitor, "DeviceStatus");
    }
    else
    {
      try {
	// One count covers the Set call below, the only one given the monitor; the Test call is made
	// without it.
	monitor.incrementCalls();
	ListElem setCall = new ListElem();
	setCall.add("Test");
	MapElem modifyProperties = new MapElem();
	modifyProperties.addChild("name", new StringElem("writerData"));
	MapElem writerParams = new MapElem();
	DatabasePanel.DatabaseDriver driver = (DatabasePanel.DatabaseDriver)_databaseDrivers.get(_databaseName);
	writerParams.addChild("writerName", new StringElem(driver.getWriter()));
	MapElem data = new MapElem();
	data.addChild("type", new StringElem(_databaseType));
	// URL-based drivers send connection details, directory-based ones send a directory, and a
	// driver with neither sends only the type.
	if (driver.hasUrl()) 
	{
	  data.addChild("url", new StringElem(_url.getText()));
	  data.addChild("userId", new StringElem(_userId.getText()));
	  data.addChild("dbDriverClassName", new StringElem(driver.getDriverClass()));
	  String password = String.valueOf(_password.getPassword());
	  // If the password field still shows the placeholder, the unchanged initial password is sent
	  // instead.
	  data.addChild("userPassword", new StringElem(password.equals(DatabasePanel.PASSWORD_PLACEHOLDER) ? _initialPassword : password));
	}
	else if (driver.hasDirectory()) 
	{
	  data.addChild("directory", new StringElem(_directory.getText()));
	}
	writerParams.addChild("writerParams", data);
	modifyProperties.addChild("data", writerParams);
	setCall.add(modifyProperties);
	// The same call is first sent as a "Test", then switched to "Set"
	ListElem configureCall = new ListElem().add("DeviceStatus").add("Configure").add(setCall);
	Element questionResponse = _conduit.callRule("CallService", configureCall);
	// A Test reply with state ERROR throws before Set, so that writer configuration is not stored.
	if (questionResponse.getChild("state").stringValue().equals("ERROR"))
	  throw new RuleException("Configure", setCall, new Exception());
	setCall.setChild(0, new StringElem("Set"));
	_conduit.callRule("CallService", configureCall, monitor);
      }
      catch (RuleException exception) {
	monitor.ruleFailed(exception);
	// A failure is reported both to the monitor and as a severity 5 event naming the page title
	// and database.
	eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("DatabaseNotFound"), new Object[] { getTitle(), _databaseName }), 5);
      }

      // Runs even after a failed test, so DeviceStatus still receives the printer selection.
      synchronizeSelected(monitor, "DeviceStatus");
    }
  }

  private void synchronizeSelected(SynchronizationMonitor monitor, String service) {
    MapElem printerSelection = new MapElem();
    // Empty _selectedPrinters gives an empty absolute list, meaning no printers; "p1;p3" gives
    // [p1, p3].
    if (!_selectedPrinters.equals("all"))
    {
      printerSelection.addChild("typeName", new StringElem("absoluteDeviceIdList"));

      ListElem ids = new ListElem();
      StringTokenizer tokens = new StringTokenizer(_selectedPrinters, ";");
      while (tokens.hasMoreTokens())
      {
	ids.add(tokens.nextToken());
      }
      printerSelection.addChild("typeData", ids);
    }
    else
    {
      printerSelection.addChild("typeName", new StringElem("all"));

      printerSelection.addChild("typeData", NullElem.getInstance());
    }
    MapElem modifyProperties = new MapElem();
    modifyProperties.addChild("name", new StringElem("printerSelection"));
    modifyProperties.addChild("data", printerSelection);
    monitor.incrementCalls();
    _conduit.callRule("CallService", new ListElem().add(service).add("Configure").add(new ListElem().add("Set").add(modifyProperties)), monitor);
  }

  /**
   * The none type with null data clears the service's printer selection.
   */
  private void synchronizeUnselected(SynchronizationMonitor monitor, String service) {
    MapElem printerSelection = new MapElem();
    printerSelection.addChild("typeName", new StringElem("none"));
    printerSelection.addChild("typeData", NullElem.getInstance());
    MapElem modifyProperties = new MapElem();
    modifyProperties.addChild("name", new StringElem("printerSelection"));
    modifyProperties.addChild("data", printerSelection);
    monitor.incrementCalls();
    _conduit.callRule("CallService", new ListElem().add(service).add("Configure").add(new ListElem().add("Set").add(modifyProperties)), monitor);
  }

  public TrendAnalysisPage(OutputConduit conduit)
  {
    // The capability expression is passed to the base page.
    super(conduit, "JobAccounting", "capabilities.jobAccounting\nTRUE\nEQUAL\n");

    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new GridLayout(2, 1));
    bottomPanel.setBackground(Color.white);
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    // FlowLayout(0) is left alignment; font style 1 below is bold.
    _alertsPanel = new JPanel(new FlowLayout(0));
    _alertsPanel.setBackground(Color.white);
    _alerts = new MVPCheckBox("DeviceStatusAlerts");
    _alerts.setBackground(Color.white);
    _alerts.addActionListener(this);
    // The box starts disabled; setEnabled turns it on only once a database is chosen.
    _alerts.setEnabled(false);
    _alertsHelpButton = new MVPHelpButton(_alerts, "DeviceStatusAlert");
    _alertsHelpButton.setBackground(Color.white);
    _alertsPanel.add(_alerts);
    _alertsPanel.add(_alertsHelpButton);
    bottomPanel.add(_alertsPanel);

    JLabel label = new JLabel(VisualProxy._labels.getString("BillableJobAccountingMessage"));
    label.setFont(new java.awt.Font(label.getFont().getName(), 1, label.getFont().getSize()));
    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), label.getBorder()));
    bottomPanel.add(label);
    add(bottomPanel, "South");
  }
}
