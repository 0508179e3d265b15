package com.dranotia.clientui.device.printer.storage;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$36

class StorageDevicePanel$37
    implements Runnable
{

    public void run()
    {
        // Runs on the event thread to reload the panel after an unlock or password-clear failure.
        panel.refresh();
    }

    private final StorageDevicePanel$36 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$37(StorageDevicePanel$36 storagedevicepanel$36)
    {
        owner = storagedevicepanel$36;
        panel = owner.panel;
    }
}
