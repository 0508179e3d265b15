package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Schedule page with a printer selection panel and a resource panel. The run data asks for every
 * chosen resource to be downloaded to every licensed Disk or Flash storage found.
 */
public class StorageDownloadSchedulePage extends MVPanel
    implements ScheduledService, DataListener {

    // Capability filter matching printers with a Disk or Flash option, directly or on a connected device
    private final static String DISK_FLASH_CAPABILITY = 
         "configuration.options.name.*.name\n" +
         "Disk.*\n" +
         "EQUAL\n" +
         "connectedDevices.*.<name>.configuration.options.name.*.name\n" +
         "Disk.*\n" +
         "EQUAL\n" +
         "OR\n" +
         "configuration.options.name.*.name\n" +
         "Flash.*\n" +
         "EQUAL\n" +
         "connectedDevices.*.<name>.configuration.options.name.*.name\n" +
         "Flash.*\n" +
         "EQUAL\n" +
         "OR\n" +
         "OR\n";
         
    //The three primary panels
    private CustomMVSDIContainer _mvsdiContainer;
    private ResourceTablePanel _resourceTablePanel;
    private VisualProxy _printerSelectionPanel;  //PrinterSelectionPanel

    //LocalConduit check
    private LocalConduit _localConduit = LocalConduit.getInstance();
    private boolean _checkedLocalConduit = false;
    private Hashtable _localConduitDeviceList = new Hashtable();

    // remember what printer selection radio button was selected last
    private String _lastSelectedRadioButton;

    // filled in getDeviceData(), used by getRunData()
    private Vector _deviceAndStorageType;

    // the resources of the event being edited, chosen again in the resource table
    private Vector _initialResources;


    /* START LocalConduit DataListener */
    public void dataRequestFailed(GetDataException e) {
        //OK to fail - only the adapter's own authorized state is then used
        System.err.println("Query to LocalConduit failed ...");
    }
    /**
     * Until an answer carries AuthorizedDeviceList, the device list stays empty and grants nothing
     * extra.
     */
    public void dataUpdate(Hashtable table) {
        MapElem map = (MapElem) table.get("SessionBased.AuthorizedDeviceList");
        if (map.hasChild("AuthorizedDeviceList")) {
            _localConduitDeviceList = (Hashtable) map.getChild("AuthorizedDeviceList").objectValue();
        }
    }
    /* END LocalConduit DataListener */
    
    
    public Element getRunData() {
        // Both lists are read from the same selected rows in the same order, so index j pairs a
        // fileId with its size.
        Vector paths = getSelectedResources();
        Vector size = getResourceSizes();
        
        // vector to store device in destination list
        ListElem devList = new ListElem();
        
        // One entry per resource and device/storage pair, grouped by resource: 2 resources and 3
        // pairs give 6 entries. getDeviceData must have run first, because it fills
        // _deviceAndStorageType.
        for (int j = 0; j < paths.size(); j++){
            for (int i = 0;i < _deviceAndStorageType.size();i++) {
                Element option = new MapElem();
                option.addChild("fileId", new StringElem((String)paths.elementAt(j)));
                option.addChild("method", new StringElem(getMethod((String)size.elementAt(j))));
                option.addChild("deviceName", new StringElem(((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(i)).getDeviceId()));
                option.addChild("target", new StringElem(((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(i)).getStorageType()));
                devList.add(option);
            }
        }
        
        // building structure needed for getDevices() call of PrinterSelectionPanel
        Element parent = new MapElem();
        Element first = new MapElem();
        parent.addChild("printerSelection", first);
        first.addChild("typeName", new StringElem("deviceIdList"));
        Element second = new MapElem();
        second.addChild("devices", devList);
        first.addChild("typeData", second);

        return parent;
    }

    /**
     * The device list is rebuilt from the current selection on every call, and getRunData reuses
     * it, so call this before getRunData.
     */
    public Element getDeviceData() {
        populateDeviceIdAndStorageTypeVector();
        
        ListElem devList = new ListElem();
        Vector listed = new Vector();
        for (int i = 0;i < _deviceAndStorageType.size();i++) {
            String deviceId = ((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(i)).getDeviceId();
            // a printer given resources on its disk and its flash is listed once: synchronize's
            // profile comparator asks for each name once and waits for an answer per name
            if (!listed.contains(deviceId)) {
                listed.add(deviceId);
                devList.add(new StringElem(deviceId));
            }
        }

        // building structure needed for getDevices() call of PrinterSelectionPanel
        Element parent = new MapElem();
        Element first = new MapElem();
        parent.addChild("printerSelection", first);
        first.addChild("typeName", new StringElem("deviceIdList"));
        Element second = new MapElem();
        second.addChild("devices", devList);
        first.addChild("typeData", second);

        return parent;
    }

    /**
     * An id other than "DevicesSelection" shows the resource panel. The LocalConduit answer comes
     * later through dataUpdate, so early license checks can run without it.
     */
    public void refresh(Object id) {
        removeAll();

        if (id.equals("DevicesSelection")) {
            //Query the LocalConduit only once
            if (!_checkedLocalConduit) {
                Vector items = new Vector(1,1);
                items.addElement("SessionBased.AuthorizedDeviceList");
                _localConduit.getData(items, this);
                _checkedLocalConduit = true;
            }
            
            add((JComponent)_printerSelectionPanel, "Center");
        } else { //ResourcesSelection
            add(_mvsdiContainer, "Center");
        }

        // got to mark graphics as stale, otherwise things won't paint properly
        // when user scrolls down the table and back up (intermittently))
        revalidate();
        repaint();           
    }


    /**
     * getDeviceData runs inside the posted task, so synchronizing also refreshes
     * _deviceAndStorageType. Only OutputConduitException is reported as a failure; any other
     * exception leaves run without telling the listener.
     */
    public void synchronize(final SynchronizationListener listener) {
        // run asynchronously
        _conduit.post(new Runnable() {
            public void run() {
                try
                {
                    // Run filter for devices that are outside the discovery profile
                    Element element = getDeviceData().getChild("printerSelection");
                    if (element.getChild("typeName").stringValue().equals("deviceIdList"))
                    {
                      DiscoveryProfileComparator comparator =
                          new DiscoveryProfileComparator(_conduit);
                      comparator.addDevicesOutsideProfile(element.getChild("typeData")
                          .getChild("devices"));
                    }

                    listener.synchronizationSucceeded(StorageDownloadSchedulePage.this);
                }
                catch (OutputConduitException e)
                {
                    listener.synchronizationFailed(StorageDownloadSchedulePage.this);
                }
            }
        });
    }


    // lets the inner listeners forward their events as events of this panel
    protected boolean broadcastEvent(String id, int type) {
        return eventOccurred(this, id, type);
    }

    
    // return Vector of selected resource fileIds
    private Vector getSelectedResources() {
        Vector paths = new Vector();
        List rows = _resourceTablePanel.getSelectedRenderers();

        for (int i = 0; i < rows.size(); ++i) {
            paths.add(((ResourceRowRenderer)rows.get(i)).getFileId());
        }

        return paths;
    }
    
            
    // return Vector of selected resource file sizes
    private Vector getResourceSizes() {
        Vector size = new Vector();
        List rows = _resourceTablePanel.getSelectedRenderers();
        
        for (int i = 0; i < rows.size(); ++i) {
            size.add(((ResourceRowRenderer)rows.get(i)).getResourceFileSize());
        }
 
        return size;
    }

    // return Vector of selected device Ids with their Disk or Flash storage type
    private Vector getSelectedDeviceIdsWithStorageTypes() {
        // Disk is preferred: a printer with both options is listed only as Disk, and one with
        // neither is dropped. This path does no license check. A failed lookup skips just that
        // printer.
        Hashtable devices = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedDevices();
        Vector dl = new Vector();

        for (Enumeration e = devices.keys();e.hasMoreElements();) {
            String deviceId = (String)e.nextElement();
            try{
                String path = deviceId + ".configuration.options.name";
                Element device = _conduit.getData(path);
                if (device.hasChild("Disk")) {
                    dl.addElement(new DeviceIdAndStorageType(deviceId,"Disk"));
                    
                } else if (device.hasChild("Flash")) {
                    dl.addElement(new DeviceIdAndStorageType(deviceId,"Flash"));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return dl;
    }

    // return capable device Vector of given type disk or flash (storageType)
    private Vector getCapableDeviceVector(String rootFolder, String storageType) {
        Vector data = new Vector();
        try {
            ListElem list = new ListElem();
            Element devices = _conduit.callMethod(rootFolder, "getDevices", list);

            for (ElementIterator it = devices.iterator();it.hasNext();) {
                String deviceId = it.next().stringValue();

                // Only ids with this prefix are checked; every other device under the folder is
                // ignored.
                if (deviceId.startsWith("deviceFactory.devices.prt")) {
                    try{
                        String path = deviceId + ".configuration.options.name";
                        Element options = _conduit.getData(path);

                        // valid storage type, but are they licensed?
                        if (options.hasChild(storageType)) {

                            // are the devices licensed for storage
                            boolean licensed = false;
                            String adapterId = null;
                            Element connDevices = _conduit.getData(deviceId + ".connectedDevices");

                            // loop through connectedDevices to find the id of the adapter
                            if (connDevices.getNumChildren() != 0){
                                ElementIterator  devIt = connDevices.iterator();
                                boolean adapterFound = false;
                                while ((devIt.hasNext()) && (!adapterFound)){
                                    Element connDevice = devIt.next();
                                    if(connDevice.hasChild("name")){
                                        adapterId = (connDevice.getChild("name")).stringValue();
                                        adapterFound = true;
                                    }
                                }
                            }

                            // check Authorization adapter's state
                            if (adapterId!=null){
                                try{
                                    String getAdapterAuthorizedState = adapterId + ".getAdapterAuthorizedState" ;
                                    BooleanElem getAdapterAuthorizedStateResponse = (BooleanElem)_conduit.getData(getAdapterAuthorizedState);
                                    licensed = getAdapterAuthorizedStateResponse.booleanValue();

                                    // it coud be that full Authorized is not done yet locally. We will check the LocalConduit DeviceList
                                    if(!licensed){
                                        // The adapter's own state wins. The LocalConduit list can
                                        // only turn a refusal into a grant, and it stays empty
                                        // until dataUpdate has run.
                                        licensed=_localConduitDeviceList.containsKey(adapterId);
                                    }
                                }catch( Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                            // only add disk or flash (if they were found)
                            if (licensed){
                                data.addElement(new DeviceIdAndStorageType(deviceId,storageType));
                            }
                        }

                    }catch(Exception exc){
                        exc.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }



    /**
     * Returns a new Vector holding soFar's items, then add's, and leaves both inputs unchanged.
     * Duplicates are kept, so a printer licensed for Disk and Flash appears twice in the result.
     */
    private Vector addTwoVectors (Vector soFar, Vector add){
        Vector co = new Vector();
        Object[] o1 = soFar.toArray();
        Object[] o2 = add.toArray();

        for (int i=0; i<o1.length; i++){

            co.addElement(o1[i]);
        }

        for (int i=0; i<o2.length; i++){

            co.addElement(o2[i]);
        }
        return co;
    }



    private String getMethod (String size) {
        String method = "";
        // Sizes above 32000000 go by FTP; 32000000 itself and smaller go by TFTP. The size must be
        // a decimal int: text that isn't one, or a value past 2147483647, throws
        // NumberFormatException.
        if (new Integer(size).intValue() > 32000000) {
            method = "FTP";
        } else {
            method = "TFTP";
        }
        return method;
    }
    
    /**
     * An unrecognised radio button value leaves _deviceAndStorageType as it was. For each folder
     * the Disk matches come before the Flash matches.
     */
    private void populateDeviceIdAndStorageTypeVector() {
        //Check if last printer selection was made by list or by folders
        _lastSelectedRadioButton = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedRadioButton();
        
        if (_lastSelectedRadioButton.equals("SelectedPrinters")) {
            _deviceAndStorageType = getSelectedDeviceIdsWithStorageTypes();
        }else if (_lastSelectedRadioButton.equals("SelectedFolders")) {
            String rootFolder = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedFolders();
            // reset, in case user jumps between Folder tab and Printer tab
            _deviceAndStorageType = new Vector();
            // if multiple folder selection, tab through and concatenate results
            if (rootFolder.indexOf(';')!= -1) {
                // StringTokenizer drops empty tokens between ';' separators; the trim check below
                // also skips tokens made only of spaces.
                StringTokenizer st = new StringTokenizer(rootFolder,";");

                while (st.hasMoreTokens()) {
                    String parentFolder = st.nextToken();
                    // Rootfolder may not have been set (for example, user pressed OK w/o making any selection)
                    if(!parentFolder.trim().equals("")) {
                        Vector tmp = addTwoVectors(getCapableDeviceVector(parentFolder,"Disk"),getCapableDeviceVector(parentFolder,"Flash"));
                        _deviceAndStorageType = addTwoVectors(_deviceAndStorageType,tmp);

                    }
                }
            } else {
            // A single folder name is used as given, without the empty check the multi-folder
            // branch applies.
            _deviceAndStorageType = addTwoVectors(getCapableDeviceVector(rootFolder,"Disk"),getCapableDeviceVector(rootFolder,"Flash"));
            }
        }else if (_lastSelectedRadioButton.equals("AllPrinters")) {
            _deviceAndStorageType = addTwoVectors(getCapableDeviceVector("rootFolder._folders.folders:0","Disk"),getCapableDeviceVector("rootFolder._folders.folders:0","Flash"));
        }
    }

    public StorageDownloadSchedulePage(OutputConduit conduit) {
        this(conduit, null);
    }

    /**
     * parameters has the form getRunData returns. Each entry gives one printer and one fileId, so
     * a printer or file used by several entries is added more than once.
     */
    public StorageDownloadSchedulePage(OutputConduit conduit, MapElem parameters) {
        super(conduit);
        setLayout(new BorderLayout());

        MVEventListener printerListener = new MVEventListener() {
            public boolean eventOccurred(Object source, Object id, int type) {
                return broadcastEvent("DevicesSelection:" + id, type);
            }
        };

        MVEventListener resourceListener = new MVEventListener() {
            public boolean eventOccurred(Object source, Object id, int type) {
                // the table chosen in: a node of the resource tree shows a new one
                _resourceTablePanel = _mvsdiContainer.getChild();
                return broadcastEvent("ResourceSelection:" + id, type);
            }
        };

        HashMap mapProperties = new HashMap(1);
        // Create a capability String that matches any connected device source and destination
        String capabilityString = DISK_FLASH_CAPABILITY;
        mapProperties.put("Capability", capabilityString);
        mapProperties.put("DeviceType", "Printer"); //only support storage cards on printers
        // Edit: the event's printers (in getDeviceData's form) and resources are chosen again
        if (parameters != null) {
            ListElem printers = new ListElem();
            _initialResources = new Vector();
            for (ElementIterator it = parameters.getChild("printerSelection").getChild("typeData").getChild("devices").iterator(); it.hasNext();) {
                Element download = it.next();
                printers.add(download.getChild("deviceName"));
                _initialResources.add(download.getChild("fileId").stringValue());
            }
            mapProperties.put("InitialData", new MapElem().add("printerSelection",
                new MapElem().add("typeName", "deviceIdList").add("typeData", new MapElem().add("devices", printers))));
        }
        _printerSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", mapProperties);
        // Both event types are forwarded with the "DevicesSelection:" prefix so listeners can tell
        // which panel raised them.
        _printerSelectionPanel.registerForEvent(10, printerListener);
        _printerSelectionPanel.registerForEvent(9, printerListener);

        Hashtable table = new Hashtable();
        table.put("Parent", "clientui.device.printer.storage.StorageDownloadParent");
        table.put("Child", "clientui.device.printer.storage.StorageDownloadPanel");
        Hashtable childParams = new Hashtable();
        childParams.put("SendToPrinter", Boolean.FALSE);
        table.put("ChildParams", childParams);
        _mvsdiContainer = new CustomMVSDIContainer(conduit, table, "Resources");

        _mvsdiContainer.registerForEvent(10, resourceListener);
        _mvsdiContainer.registerForEvent(9, resourceListener);
        
        // The resource table is fetched only after the current event has been handled. Until then
        // _resourceTablePanel is null, and the resources of the event being edited are chosen just
        // once, here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _resourceTablePanel = _mvsdiContainer.getChild();
                if (_initialResources != null) {
                    _resourceTablePanel.choose(_initialResources);
                }
            }
        });
    }

    /**
     * Pairs a device id with "Disk" or "Flash"; neither value changes after construction.
     */
    private class DeviceIdAndStorageType {

        private String _deviceId;
        private String _storageType;

        protected String getDeviceId() {
            return _deviceId;
        }

        protected String getStorageType() {
            return _storageType;
        }

        protected DeviceIdAndStorageType (String id, String type) {
            _deviceId = id;
            _storageType = type;
        }
    }
}
