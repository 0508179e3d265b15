package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.VisualProxy;

import java.text.MessageFormat;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$39

class StorageDevicePanel$40
    implements Runnable
{

    public void run()
    {
        // Shows the refresh error for this device name at event level 5, the level used for errors
        // in these tasks.
        panel.eventOccurred(panel, MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), new Object[] {
            panel._deviceName
        }), 5);
    }

    private final StorageDevicePanel$39 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$40(StorageDevicePanel$39 storagedevicepanel$39)
    {
        owner = storagedevicepanel$39;
        panel = owner.panel;
    }
}
