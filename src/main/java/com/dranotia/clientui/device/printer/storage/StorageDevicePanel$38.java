package com.dranotia.clientui.device.printer.storage;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$36

class StorageDevicePanel$38
    implements Runnable
{

    public void run()
    {
        // Runs on the event thread to re-enable the panel after a successful unlock and password
        // clear.
        panel.setEnabled(true);
    }

    private final StorageDevicePanel$36 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$38(StorageDevicePanel$36 storagedevicepanel$36)
    {
        owner = storagedevicepanel$36;
        panel = owner.panel;
    }
}
