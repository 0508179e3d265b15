package com.dranotia.clientui.device.printer.storage;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$32

class StorageDevicePanel$33
    implements Runnable
{

    public void run()
    {
        // Runs on the event thread and reloads the panel after the outer task finishes.
        panel.refresh();
    }

    private final StorageDevicePanel$32 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$33(StorageDevicePanel$32 storagedevicepanel$32)
    {
        owner = storagedevicepanel$32;
        panel = owner.panel;
    }
}
