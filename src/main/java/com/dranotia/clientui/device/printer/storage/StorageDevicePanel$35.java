package com.dranotia.clientui.device.printer.storage;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$34

class StorageDevicePanel$35
    implements Runnable
{

    public void run()
    {
        // Reloads with refresh(false), unlike the other follow-ups that call refresh().
        panel.refresh(false);
    }

    private final StorageDevicePanel$34 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$35(StorageDevicePanel$34 storagedevicepanel$34)
    {
        owner = storagedevicepanel$34;
        panel = owner.panel;
    }
}
