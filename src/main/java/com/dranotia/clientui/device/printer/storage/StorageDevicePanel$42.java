package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;

import core.Element;

import java.util.Hashtable;
import java.util.Vector;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$39

class StorageDevicePanel$42 extends OutputConduitAdapter
{

    // Answers the file listing request from the already fetched listing; everything else goes to the conduit
    public void getData(Vector vector, DataListener datalistener)
    {
        // Only the listing path is served from memory; it is removed from the request so the
        // conduit is not asked for it as well.
        if(vector.contains((new StringBuilder()).append(panel._target).append(".storageManagement.files.listing").toString()))
        {
            Hashtable hashtable = new Hashtable(1);
            hashtable.put((new StringBuilder()).append(panel._target).append(".storageManagement.files.listing").toString(), files);
            datalistener.dataUpdate(hashtable);
            vector.removeElement((new StringBuilder()).append(panel._target).append(".storageManagement.files.listing").toString());
        }
        // The parent call is skipped when nothing remains to request.
        if(vector.size() > 0)
            super.getData(vector, datalistener);
    }

    private final Element files;
    private final StorageDevicePanel$39 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$42(StorageDevicePanel$39 storagedevicepanel$39, Element element, OutputConduit outputconduit)
    {
        super(outputconduit);
        files = element;
        owner = storagedevicepanel$39;
        panel = owner.panel;
    }
}
