/*
 * Base page for scheduled database jobs that hosts two child views obtained from the conduit: a
 * database panel and a printer selection panel. refresh(Object) shows one of them at a time.
 * getRunData merges both panels' run data into one map, which synchronize and subclasses read for
 * the printerSelection entry. Events 9 and 10 from either child are re-broadcast with a Database:
 * or PrinterSelection: prefix, while events 4 to 8, 11 and 12 go straight to this page.
 * Synchronization runs the database panel first and then, through the conduit, adds any listed
 * devices outside the discovery profile.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;

/** This class displays the database selection panel and printer selection panel. */
abstract class ScheduledDatabasePage 
    extends MVPanel
    implements ScheduledService
{
    // Forwards an event from one of the child panels to this page's listeners
    protected boolean broadcastEvent(String serviceName, int event) {
        return eventOccurred(this,serviceName,event);
    }
    /**
     * Both proxies are set in the constructor; the methods here cast them to ScheduledService and
     * JComponent, so the conduit must return objects of both types.
     */
    VisualProxy _databasePanel;
    VisualProxy _printerSelectionPanel;
    
    /**
     * Service name given to the constructor; JobAccountingFromDisk turns off folder selection in
     * the printer panel.
     */
    String _service = "";
    
    /**
     * Keys from the database panel are copied first, then the printer panel's, so callers find
     * both sets, including printerSelection, in one flat map.
     */
    public Element getRunData() {
        MapElem data = new MapElem();
        
        Element databaseParams = ((ScheduledService)_databasePanel).getRunData();
        for (Enumeration keys = databaseParams.getChildNames();
            keys.hasMoreElements();) 
        {
            String key = ((String)keys.nextElement());
            data.addChild(key, databaseParams.getChild(key));
        }
        
        Element printerParams = ((ScheduledService)_printerSelectionPanel).getRunData();
        for (Enumeration keys = printerParams.getChildNames();
            keys.hasMoreElements();) 
        {
            String key = ((String)keys.nextElement());
            data.addChild(key, printerParams.getChild(key));
        }
        return data;
    }
    
    public void refresh() {
        _databasePanel.refresh("");
        _printerSelectionPanel.refresh();
    }
    
    public void refresh(Object panelToRefresh) {
        this.removeAll();
        // Any value other than "Database" shows the printer selection panel; a null argument
        // throws NullPointerException here.
        if (panelToRefresh.equals("Database")) {
            this.add((JComponent)_databasePanel);
        } else {
            this.add((JComponent)_printerSelectionPanel);
        }
        // removeAll and add change the component tree, so revalidate and repaint are needed for
        // the swap to appear.
        this.revalidate();
        this.repaint();
    }
    
    public void setEnabled(boolean enabled) 
    {
        super.setEnabled(enabled);
        ((JComponent)_databasePanel).setEnabled(enabled);
        ((JComponent)_printerSelectionPanel).setEnabled(enabled);
    }
    
    public void synchronize(final SynchronizationListener listener) 
      { 
        // The printer step waits for the database panel to succeed; a database failure is passed
        // on at once and no device work is done.
        _databasePanel.synchronize(new SynchronizationListener() { 
            public void synchronizationFailed(VisualProxy vproxy) { 
                listener.synchronizationFailed(vproxy); 
            } 
            public void synchronizationSucceeded(final VisualProxy vproxy) { 
                // The follow-up is handed to the conduit's post rather than run inside the
                // database panel's callback.
                _conduit.post(new Runnable() { 
                    public void run() { 
                        try { 
                            Element printerParams = getRunData().getChild("printerSelection");
                            // Only a deviceIdList selection adds printers to the profile; other
                            // typeName values go straight to success.
                            if (printerParams.getChild("typeName")
                                .stringValue().equals("deviceIdList")) { 
                                // adds all the printers in the printerSelection to the profile
                                new DiscoveryProfileComparator(_conduit).addDevicesOutsideProfile(printerParams.getChild("typeData"));
                            } 
                            listener.synchronizationSucceeded(vproxy); 
                        } 
                        catch  (OutputConduitException exception) { 
                            listener.synchronizationFailed(vproxy); 
                        } 
                    } 
                }); 
            } 
        }); 
    } 
    
    protected ScheduledDatabasePage(OutputConduit conduit, String service, 
                                        String capability)
    {
        this(conduit,service,capability,null);
    }
    
    protected ScheduledDatabasePage(OutputConduit conduit, String service,
                                        String capability, MapElem initData) 
    {
        super(conduit);
        _service = service;
        setLayout(new BorderLayout());
        // Editing passes a map with InitialData and Service; a new job passes only the service
        // name.
        if (initData != null) 
        {
            HashMap map = new HashMap();
            map.put("InitialData", initData);
            map.put("Service", service);
            _databasePanel = _conduit.requestVisualProxy("clientui.database.DatabasePanel", map);
        }
        else
            _databasePanel = _conduit.requestVisualProxy("clientui.database.DatabasePanel", service);
        // Events 9 and 10 from the database panel are relabelled with a Database: prefix and
        // re-sent through broadcastEvent, whose result goes back to the panel.
        MVEventListener databaseListener = new MVEventListener() { 
            { 
                init(); 
            } private void init() { 
            } public boolean eventOccurred(Object source, Object error, int severity) { 
                return broadcastEvent("Database:"+error, severity); 
            } 
        };
        _databasePanel.registerForEvent(10, databaseListener); 
        _databasePanel.registerForEvent(9, databaseListener); 
        for (int i = 4;i <= 8 ;i++) 
        {
            _databasePanel.registerForEvent(i,this);
        }
        _databasePanel.registerForEvent(11, this);
        _databasePanel.registerForEvent(12, this);
        HashMap params = new HashMap(2);
        
        params.put("Capability", capability);
        if (_service.equals("JobAccountingFromDisk")) 
        {
            // new Boolean("no") is false, so the disk job hides folder selection.
            params.put("FolderSelection", new Boolean("no"));
        }
        if(initData != null) 
        {           
            params.put("InitialData", initData);
        }
        
        _printerSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", params);
        MVEventListener printerSelectionListener = new MVEventListener() { 
            { 
                init(); 
            } private void init() { 
            } public boolean eventOccurred(Object source, Object error, int severity) { 
                return broadcastEvent("PrinterSelection:"+error, severity); 
            } 
        };
        // Same event wiring as the database panel, with a PrinterSelection: prefix.
        _printerSelectionPanel.registerForEvent(10, printerSelectionListener); 
        _printerSelectionPanel.registerForEvent(9, printerSelectionListener);
        for (int i = 4;i <= 8 ;i++) 
        {
            _printerSelectionPanel.registerForEvent(i,this);
        }
        _printerSelectionPanel.registerForEvent(11, this);
        _printerSelectionPanel.registerForEvent(12, this);
    }
}
