package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.VisualProxy;

import java.text.MessageFormat;

import javax.swing.JComponent;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$39

class StorageDevicePanel$43
    implements Runnable
{

    public void run()
    {
        // The old table is null on the first load; otherwise it is shut down and removed before
        // the new one is added.
        if(oldStorageDeviceTable != null)
        {
            oldStorageDeviceTable.shutDown();
            panel.remove((JComponent)oldStorageDeviceTable);
        }
        // The new table goes in the border layout's center slot.
        panel.add((JComponent)panel._storageDeviceTable, "Center");
        panel.revalidate();
        panel.repaint();
        // The panel is enabled again only here, once the new table is in place.
        panel.setEnabled(true);
        if(broadcastMessages)
            panel.eventOccurred(panel, MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"), new Object[] {
                panel._deviceName
            }), 7);
    }

    private final VisualProxy oldStorageDeviceTable;
    private final StorageDevicePanel$39 owner;
    private final StorageDevicePanel panel;
    private final boolean broadcastMessages;

    StorageDevicePanel$43(StorageDevicePanel$39 storagedevicepanel$39, VisualProxy visualproxy, boolean flag)
    {
        oldStorageDeviceTable = visualproxy;
        broadcastMessages = flag;
        owner = storagedevicepanel$39;
        panel = owner.panel;
    }
}
