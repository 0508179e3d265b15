package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$41, StorageDevicePanel$42, StorageDevicePanel$43, 
//            StorageDevicePanel$40

class StorageDevicePanel$39
    implements Runnable
{

    /**
     * Fetches the file listing off the event thread, builds a new table from it, then swaps the
     * table in on the event thread.
     */
    public void run()
    {
        try
        {
            Element element = ((MVPanel)panel)._conduit.callMethod((new StringBuilder()).append(panel._target).append(".storageManagement.files").toString(), "listing", (new ListElem()).add(panel._device)).getChild("listing");
            ElementIterator elementiterator = element.iterator();
            // System files get a trailing " *" so the table can show them greyed out
            do
            {
                if(!elementiterator.hasNext())
                    break;
                Element element1 = elementiterator.next();
                // Entries missing either fileName or isSystemFile are left unchanged.
                if(element1.hasChild("fileName") && element1.hasChild("isSystemFile") && element1.getChild("isSystemFile").booleanValue())
                    element1.setChild("fileName", new StringElem((new StringBuilder()).append(element1.getChild("fileName").stringValue()).append(" *").toString()));
            } while(true);
            if(this == null)
                throw null;
            // The file count label is updated from the same listing element the new table will
            // show.
            SwingUtilities.invokeLater(new StorageDevicePanel$41(this, element));
            // Keeps the current table so the event-thread step can shut it down and remove it.
            VisualProxy oldStorageDeviceTable = panel._storageDeviceTable;
            StorageDevicePanel storagedevicepanel = panel;
            if(this == null)
                throw null;
            // The adapter hands the new table the listing already fetched here, so the table does
            // not ask the device for it again.
            storagedevicepanel._storageDeviceTable = (new StorageDevicePanel$42(this, element, ((MVPanel)panel)._conduit)).requestVisualProxy("clientui.device.printer.storage.StorageDeviceTable", panel._target);
            panel._storageDeviceTable.registerForEvent(0, panel);
            ((JComponent)panel._storageDeviceTable).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
            if(this == null)
                throw null;
            SwingUtilities.invokeLater(new StorageDevicePanel$43(this, oldStorageDeviceTable, broadcastMessages));
        }
        catch(MethodException methodexception)
        {
            // When broadcastMessages is false, a failed listing is not reported.
            if(broadcastMessages)
                if(this == null)
                    throw null;
                else
                    SwingUtilities.invokeLater(new StorageDevicePanel$40(this));
        }
    }

    final StorageDevicePanel panel;
    private final boolean broadcastMessages;

    StorageDevicePanel$39(StorageDevicePanel storagedevicepanel, boolean flag)
    {
        broadcastMessages = flag;
        panel = storagedevicepanel;
    }
}
