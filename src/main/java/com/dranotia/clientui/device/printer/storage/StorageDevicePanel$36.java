package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import javax.swing.SwingUtilities;

// Referenced classes of package com.dranotia.clientui.device.printer.storage:
//            StorageDevicePanel, StorageDevicePanel$37, StorageDevicePanel$38

class StorageDevicePanel$36
    implements Runnable
{

    /**
     * Unlocks the device for writing with the given password, then clears that password by setting
     * it to the empty string.
     */
    public void run()
    {
        try
        {
            // A false result is turned into a MethodException named for the step, so one catch
            // block handles both failures.
            if(!((MVPanel)panel)._conduit.callMethod((new StringBuilder()).append(panel._target).append(".storageManagement.devices").toString(), "unlock", (new ListElem()).add(panel._device).add("write").add(password)).booleanValue())
                throw new MethodException(null, "unlock", null, null);
            panel.eventOccurred(panel, (new StringBuilder()).append(VisualProxy._labels.getString("FinishedUnlocking")).append(": ").append(panel._deviceName).toString(), 7);
            panel.eventOccurred(panel, (new StringBuilder()).append(VisualProxy._labels.getString("ClearingPassword")).append(": ").append(panel._deviceName).toString(), 7);
            // This runs only after the unlock has succeeded; it is the step whose failure the
            // catch block reports as ErrorClearingPassword.
            if(!((MVPanel)panel)._conduit.callMethod((new StringBuilder()).append(panel._target).append(".storageManagement.devices").toString(), "setPassword", (new ListElem()).add(panel._device).add("write").add("")).booleanValue())
                throw new MethodException(null, "setPassword", null, null);
            panel.eventOccurred(panel, (new StringBuilder()).append(VisualProxy._labels.getString("FinishedClearingPassword")).append(": ").append(panel._deviceName).toString(), 7);
            if(this == null)
                throw null;
            SwingUtilities.invokeLater(new StorageDevicePanel$38(this));
        }
        catch(MethodException methodexception)
        {
            // The method name on the exception picks the message: "setPassword" means clearing
            // failed, anything else means unlocking failed.
            panel.eventOccurred(panel, (new StringBuilder()).append(VisualProxy._labels.getString(methodexception.getMethod().equals("setPassword") ? "ErrorClearingPassword" : "ErrorUnlocking")).append(": ").append(panel._deviceName).toString(), 5);
            if(this == null)
                throw null;
            // After a failure the panel is refreshed; after success it is only re-enabled.
            SwingUtilities.invokeLater(new StorageDevicePanel$37(this));
        }
    }

    final StorageDevicePanel panel;
    private final String password;

    StorageDevicePanel$36(StorageDevicePanel storagedevicepanel, String s)
    {
        password = s;
        panel = storagedevicepanel;
    }
}
