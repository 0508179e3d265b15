package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.VisualProxy;

import core.Element;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$39

class StorageDevicePanel$41
    implements Runnable
{

    public void run()
    {
        // The count is the number of child entries in the listing, for example "Files: 12" for
        // twelve entries, system files included.
        panel._filesLabel.setText((new StringBuilder()).append(VisualProxy._labels.getString("Files")).append(": ").append(files.getNumChildren()).toString());
    }

    private final Element files;
    private final StorageDevicePanel$39 owner;
    private final StorageDevicePanel panel;

    StorageDevicePanel$41(StorageDevicePanel$39 storagedevicepanel$39, Element element)
    {
        files = element;
        owner = storagedevicepanel$39;
        panel = owner.panel;
    }
}
