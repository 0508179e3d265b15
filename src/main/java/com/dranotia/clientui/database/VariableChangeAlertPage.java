/*
 * Configures the VariableChange service from a database panel: which database writer gets
 * variable-change records and which printers are covered. onInitialize asks the service whether it
 * is active for all devices. It turns the reply into the shared _selectedPrinters string, either
 * "all" or semicolon-joined ids, and shows it in the printer panel on the Swing thread.
 * onSynchronize later reads that string and the connection fields to send writer settings and then
 * a printer selection. Before each call made through the SynchronizationMonitor it counts that
 * call on the monitor.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VariableChangeAlertPage extends DatabasePanelWithPS
{

    public String getTitle()
    {
        // The same title is also the first argument of the DatabaseNotFound message raised when
        // synchronizing fails.
        return VisualProxy._labels.getString("VariableChangeAlert");
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }

    protected void onInitialize()
        throws OutputConduitException
    {
        // The query sends "Is Active" with name allDevices and null data; the reply is read as a
        // map keyed by printer id, plus an optional "all" flag.
        MapElem mapelem = new MapElem();
        mapelem.addChild("name", new StringElem("allDevices"));
        mapelem.addChild("data", NullElem.getInstance());
        Element element = _conduit.callRule("CallService", (new ListElem()).add("VariableChange").add("Configure").add((new ListElem()).add("Is Active").add(mapelem)));
        // A reply without a true "all" child becomes a per-printer list. For example, all=false,
        // p1=true, p2=false, p3=true gives "p1;p3", and if no printer is "true" the string stays
        // empty.
        if(!element.hasChild("all") || !element.getChild("all").booleanValue())
        {
            _selectedPrinters = "";
            for(Enumeration enumeration = element.getChildNames(); enumeration.hasMoreElements();)
            {
                String printerId = (String)enumeration.nextElement();
                if(!printerId.equals("all") && element.getChild(printerId).stringValue().equals("true"))
                    _selectedPrinters += (_selectedPrinters.length() > 0 ? ";" : "") + printerId;
            }

        } else
        {
            // "all" is the exact value synchronizeSelected checks for to send an all-devices
            // selection.
            _selectedPrinters = "all";
        }
        // The refresh is queued on the Swing event thread and reads _selectedPrinters once that
        // thread runs it, after this method has assigned it.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                _printerPanel.refresh(_selectedPrinters);
            }
        });
    }

    protected void onSynchronize(SynchronizationMonitor synchronizationmonitor)
    {
        // DISPLAY_NONE means no database is chosen; the else branch then sends an empty writer and
        // a "none" printer selection.
        if(!_databaseName.equals(DatabasePanel.DISPLAY_NONE))
        {
            try
            {
                // This counts the monitored Set call below. The Test call passes no monitor and
                // returns its reply directly.
                synchronizationmonitor.incrementCalls();
                ListElem request = new ListElem();
                request.add("Test");
                MapElem writerData = new MapElem();
                writerData.addChild("name", new StringElem("writerData"));
                MapElem writerDataValue = new MapElem();
                // The chosen driver decides which writer parameters are sent, beyond its writer
                // name and the database type.
                DatabaseDriver databasedriver = (DatabaseDriver)_databaseDrivers.get(_databaseName);
                writerDataValue.addChild("writerName", new StringElem(databasedriver.getWriter()));
                MapElem writerParams = new MapElem();
                writerParams.addChild("type", new StringElem(_databaseType));
                // URL-based drivers get URL, user, driver class and password; directory-based ones
                // only a directory; a driver with neither sends just the type.
                if(databasedriver.hasUrl())
                {
                    writerParams.addChild("url", new StringElem(_url.getText()));
                    writerParams.addChild("userId", new StringElem(_userId.getText()));
                    writerParams.addChild("dbDriverClassName", new StringElem(databasedriver.getDriverClass()));
                    String password = String.valueOf(_password.getPassword());
                    // While the field still shows the placeholder, no new password was typed, so
                    // _initialPassword is sent in its place.
                    writerParams.addChild("userPassword", new StringElem(password.equals(DatabasePanel.PASSWORD_PLACEHOLDER) ? _initialPassword : password));
                } else
                if(databasedriver.hasDirectory())
                    writerParams.addChild("directory", new StringElem(_directory.getText()));
                writerDataValue.addChild("writerParams", writerParams);
                writerData.addChild("data", writerDataValue);
                request.add(writerData);
                ListElem serviceCall = (new ListElem()).add("VariableChange").add("Configure").add(request);
                Element element = _conduit.callRule("CallService", serviceCall);
                // A Test reply whose state is ERROR stops before Set. The catch below reports the
                // failure to the monitor and raises a DatabaseNotFound event with code 5.
                if(element.getChild("state").stringValue().equals("ERROR"))
                    throw new RuleException("Configure", request, new Exception());
                // The same request is sent again as "Set" once the "Test" call succeeded
                request.setChild(0, new StringElem("Set"));
                _conduit.callRule("CallService", serviceCall, synchronizationmonitor);
            }
            catch(RuleException ruleexception)
            {
                synchronizationmonitor.ruleFailed(ruleexception);
                eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("DatabaseNotFound"), new Object[] {
                    getTitle(), _databaseName
                }), 5);
            }
            // The printer selection is sent whether or not the writer test succeeded.
            synchronizeSelected(synchronizationmonitor, "VariableChange");
        } else
        {
            // With no database, Set carries a writerData entry whose data is an empty map.
            MapElem emptyWriterData = new MapElem();
            emptyWriterData.addChild("name", new StringElem("writerData"));
            emptyWriterData.addChild("data", new MapElem());
            synchronizationmonitor.incrementCalls();
            _conduit.callRule("CallService", (new ListElem()).add("VariableChange").add("Configure").add((new ListElem()).add("Set").add(emptyWriterData)), synchronizationmonitor);
            synchronizeUnselected(synchronizationmonitor, "VariableChange");
        }
    }

    private void synchronizeSelected(SynchronizationMonitor synchronizationmonitor, String serviceName)
    {
        // _selectedPrinters becomes the selection sent to the named service. "all" gives typeName
        // all with null data; otherwise the semicolon list becomes an absoluteDeviceIdList. For
        // example, "p1;p3" gives ["p1","p3"], and an empty string gives an empty list.
        MapElem selection = new MapElem();
        if(!_selectedPrinters.equals("all"))
        {
            selection.addChild("typeName", new StringElem("absoluteDeviceIdList"));
            ListElem deviceIds = new ListElem();
            for(StringTokenizer stringtokenizer = new StringTokenizer(_selectedPrinters, ";"); stringtokenizer.hasMoreTokens(); deviceIds.add(stringtokenizer.nextToken()));
            selection.addChild("typeData", deviceIds);
        } else
        {
            selection.addChild("typeName", new StringElem("all"));
            selection.addChild("typeData", NullElem.getInstance());
        }
        MapElem printerSelection = new MapElem();
        printerSelection.addChild("name", new StringElem("printerSelection"));
        printerSelection.addChild("data", selection);
        // Each monitored call is preceded by one incrementCalls, so the monitor's count matches
        // the calls it waits for.
        synchronizationmonitor.incrementCalls();
        _conduit.callRule("CallService", (new ListElem()).add(serviceName).add("Configure").add((new ListElem()).add("Set").add(printerSelection)), synchronizationmonitor);
    }

    private void synchronizeUnselected(SynchronizationMonitor synchronizationmonitor, String serviceName)
    {
        // Same request shape as synchronizeSelected, but the typeName is "none", so no printer is
        // selected.
        MapElem selection = new MapElem();
        selection.addChild("typeName", new StringElem("none"));
        selection.addChild("typeData", NullElem.getInstance());
        MapElem printerSelection = new MapElem();
        printerSelection.addChild("name", new StringElem("printerSelection"));
        printerSelection.addChild("data", selection);
        synchronizationmonitor.incrementCalls();
        _conduit.callRule("CallService", (new ListElem()).add(serviceName).add("Configure").add((new ListElem()).add("Set").add(printerSelection)), synchronizationmonitor);
    }

    public VariableChangeAlertPage(OutputConduit outputconduit)
    {
        // The base panel gets the service name and a newline-separated capability condition for
        // the panel.
        super(outputconduit, "VariableChange", "capabilities.variableChange\nTRUE\nEQUAL\n");
        JPanel jpanel = new JPanel();
        jpanel.setLayout(new GridLayout(2, 1));
        jpanel.setBackground(Color.white);
        jpanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    }
}
