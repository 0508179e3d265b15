/*
 * Keeps the JobAccountingFromDisk service's printer selection in step with its scheduled jobs. The
 * static onEventRemoved handler reads the current schedule list through the conduit. It then sends
 * one Configure Set call that either drops devices no other job still needs or rebuilds the
 * selection from what the remaining jobs use. synchronize runs the base page's
 * database-then-printer synchronization, and only when that succeeds sends this page's own printer
 * selection. That selection is sent as "all" or as an addDeviceIdList, the counterpart of the
 * removeDeviceIdList sent on removal.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.util.Iterator;
import java.util.LinkedList;

public class ScheduledBillableJobAccountingPage 
    extends ScheduledDatabasePage
{
    /**
     * Takes the removed job's event, whose parameters.printerSelection decides the branch. A
     * typeName other than "all" means a device-id list in typeData, which is trimmed to what no
     * other job needs. "all" means the whole selection must be recomputed from the other jobs.
     */
    public static void onEventRemoved(OutputConduit conduit, Element event) 
        throws OutputConduitException
    {
        if (!event.getChild("parameters").getChild("printerSelection").getChild("typeName").stringValue().equals("all")) 
        {
            // Starts as every device the removed job selected; an id stays only while no other
            // JobAccountingFromDisk schedule is found to use it.
            LinkedList deviceIds = new LinkedList();
            ElementIterator tokens = event.getChild("parameters").getChild("printerSelection").getChild("typeData").iterator();
            while (tokens.hasNext()) 
            {
                deviceIds.add(tokens.next().stringValue());
            }

            tokens = conduit.callMethod("serviceManager", "ListSchedule").iterator();
            // The loop stops early once nothing is left to remove. Example: the removed job had
            // [A, B, C], one schedule lists [B] and another lists [C]; after both, the list is
            // [A].
            while (tokens.hasNext() && deviceIds.size() > 0) 
            {
                Element schedule = tokens.next();
                if (schedule.getChild("service").stringValue().equals("JobAccountingFromDisk")) 
                {
                    Element printerSelection = schedule.getChild("parameters").getChild("printerSelection");
                    if (printerSelection.getChild("typeName").stringValue().equals("all")) 
                    {
                        // Another job covering all printers needs every device, so nothing may be
                        // removed.
                        deviceIds.clear();
                    }
                    else 
                    {
                        ElementIterator idTokens = printerSelection.getChild("typeData").iterator();
                        while (idTokens.hasNext()) 
                        {
                            String deviceId = idTokens.next().stringValue();
                            if (deviceIds.contains(deviceId)) 
                            {
                                deviceIds.remove(deviceId);
                            }
                        }
                    }
                }
            }

            // When the list is empty no Configure call is made; otherwise only the leftover ids
            // are sent, as a removeDeviceIdList rather than a full replacement.
            if (deviceIds.size() > 0) 
            {
                MapElem modifyProperties = new MapElem();
                modifyProperties.addChild("typeName", new StringElem("removeDeviceIdList"));
                ListElem ids = new ListElem();
                Iterator iterator = deviceIds.iterator();
                while (iterator.hasNext()) 
                {
                    ids.add(iterator.next());
                }

                modifyProperties.addChild("typeData", ids);
                MapElem param = new MapElem();
                param.addChild("name", new StringElem("printerSelection"));
                param.addChild("data", modifyProperties);
                conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(new ListElem().add("Set").add(param)));
            }
        }
        else 
        {
            // With all printers released, the new selection is the union of what the other jobs
            // still list, or all printers if any of them selects all; the loop stops at the first
            // such job.
            boolean allSelected = false;
            LinkedList pgJobIds = new LinkedList();
            ElementIterator tokens = conduit.callMethod("serviceManager", "ListSchedule").iterator();
            while (tokens.hasNext() && !allSelected) 
            {
                Element schedule = tokens.next();
                if (schedule.getChild("service").stringValue().equals("JobAccountingFromDisk")) 
                {
                    Element printerSelection = schedule.getChild("parameters").getChild("printerSelection");
                    if (printerSelection.getChild("typeName").stringValue().equals("all")) 
                    {
                        allSelected = true;
                    }
                    else 
                    {
                        ElementIterator idTokens = printerSelection.getChild("typeData").iterator();
                        while (idTokens.hasNext()) 
                        {
                            String deviceId = idTokens.next().stringValue();
                            // Duplicates are skipped, so an id listed by two jobs appears once:
                            // [A, B] and [B, C] give [A, B, C].
                            if (!pgJobIds.contains(deviceId)) 
                            {
                                pgJobIds.add(deviceId);
                            }
                        }
                    }
                }
            }

            // absoluteDeviceIdList carries the complete new list; if no other disk job lists a
            // device, the list sent is empty.
            MapElem printerSelection = new MapElem();
            if (!allSelected) 
            {
                printerSelection.addChild("typeName", new StringElem("absoluteDeviceIdList"));
                ListElem ids = new ListElem();
                Iterator iterator = pgJobIds.iterator();
                while (iterator.hasNext()) 
                {
                    ids.add(iterator.next());
                }

                printerSelection.addChild("typeData", ids);
            }
            else 
            {
                printerSelection.addChild("typeName", new StringElem("all"));
                printerSelection.addChild("typeData", NullElem.getInstance());
            }

            MapElem param = new MapElem();
            param.addChild("name", new StringElem("printerSelection"));
            param.addChild("data", printerSelection);
            conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(new ListElem().add("Set").add(param)));
        }
    }

    public void synchronize(SynchronizationListener listener) {
        
        // The labels give the monitor its in-progress, finished and error texts; the anonymous
        // subclass adds one more Configure step after the base synchronization succeeds.
        super.synchronize(new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ConfiguringJobAccountingFromDisk"), VisualProxy._labels.getString("FinishedConfiguringJobAccountingFromDisk"), VisualProxy._labels.getString("ErrorConfiguringJobAccountingFromDisk")) {
                
                public void synchronizationFailed(final VisualProxy vproxy) 
                {
                    super.synchronizationFailed(vproxy);
                }

                public void synchronizationSucceeded(final VisualProxy vproxy) 
                {
                    MapElem printerSelection = new MapElem();
                    Element retrievedPrinterSelection = getRunData().getChild("printerSelection");
                    // An "all" run selection is passed through as all with null data; any other
                    // selection is sent as addDeviceIdList with the run data's typeData as is.
                    if (retrievedPrinterSelection.getChild("typeName").stringValue().equals("all")) 
                    {
                        printerSelection.addChild("typeName", new StringElem("all"));
                        printerSelection.addChild("typeData", NullElem.getInstance());
                    }
                    else 
                    {
                        printerSelection.addChild("typeName", new StringElem("addDeviceIdList"));
                        printerSelection.addChild("typeData", retrievedPrinterSelection.getChild("typeData"));
                    }

                    MapElem miniMap = new MapElem();
                    miniMap.addChild("name", new StringElem("printerSelection"));
                    miniMap.addChild("data", printerSelection);
                    // finalCall runs only when the Set call returns; a RuleException reports the
                    // synchronization as failed instead.
                    try 
                    {
                        _conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(new ListElem().add("Set").add(miniMap)));
                        finalCall();
                    }
                    catch (RuleException exception) 
                    {
                        super.synchronizationFailed(vproxy);
                    }
                }
            });
    }

    /**
   * Constructor to add a new scheduled job
   */
    public ScheduledBillableJobAccountingPage(OutputConduit conduit) {
        // The capability expression goes to the base page, which hands it to the printer selection
        // panel as its Capability parameter; no initial data means a new job.
        super(conduit, "JobAccountingFromDisk", "capabilities.storageManagement.Disk.jobAccounting\ntrue\nEQUAL\nconfiguration.options.name.*.name\nDisk.*\nEQUAL\nAND\n");
    }

    /**
   * Constructor to edit an existing scheduled job
   *
   * @param initData the parameters to run the job
   */
    public ScheduledBillableJobAccountingPage(OutputConduit conduit, MapElem initData) {
        // initData is forwarded to both child panels so they open with the job's existing
        // parameters.
        super(conduit, "JobAccountingFromDisk", "capabilities.storageManagement.Disk.jobAccounting\ntrue\nEQUAL\nconfiguration.options.name.*.name\nDisk.*\nEQUAL\nAND\n", initData);
    }
}
