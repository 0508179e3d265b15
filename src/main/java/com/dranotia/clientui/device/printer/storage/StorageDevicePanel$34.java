package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$35

class StorageDevicePanel$34
    implements Runnable
{

    /**
     * Renames each entry of newNames on the device, one move call per file, then refreshes once at
     * the end.
     */
    public void run()
    {
        Iterator iterator = newNames.keySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            String s = (String)iterator.next();
            String s1 = (String)newNames.get(s);
            try
            {
                panel.eventOccurred(panel, MessageFormat.format(VisualProxy._labels.getString("RenamingXtoY"), new Object[] {
                    s, s1
                }), 7);
                // A rename is a move from the old name to the new name on the same device; the
                // call's boolean result reports success.
                boolean flag = ((MVPanel)panel)._conduit.callMethod((new StringBuilder()).append(panel._target).append(".storageManagement.files").toString(), "move", (new ListElem()).add(panel._device).add(s).add(panel._device).add(s1)).booleanValue();
                panel.eventOccurred(panel, MessageFormat.format(flag ? VisualProxy._labels.getString("FinishedRenamingXtoY") : VisualProxy._labels.getString("ErrorRenamingXtoY"), new Object[] {
                    s, s1
                }), flag ? 7 : 5);
            }
            catch(MethodException ex)
            {
                panel.eventOccurred(panel, MessageFormat.format(VisualProxy._labels.getString("ErrorRenamingXtoY"), new Object[] {
                    s, s1
                }), 5);
            }
        } while(true);
        if(this == null)
            throw null;
        // The refresh runs on the event thread after every rename has been tried, whether or not
        // any failed.
        SwingUtilities.invokeLater(new StorageDevicePanel$35(this));
    }

    private final HashMap newNames;
    final StorageDevicePanel panel;

    StorageDevicePanel$34(StorageDevicePanel storagedevicepanel, HashMap hashmap)
    {
        newNames = hashmap;
        panel = storagedevicepanel;
    }
}
