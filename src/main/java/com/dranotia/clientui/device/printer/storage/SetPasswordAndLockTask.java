/*
 * Sets a write password on the panel's device and then locks it, in that order, through two
 * conduit calls, reporting each stage with eventOccurred. The lock call is made only after
 * setPassword returns true. Success ends in SetPasswordAndLockDone. Any MethodException, whether
 * thrown by the conduit or by this code on a false result, ends in SetPasswordAndLockFailed. Both
 * are posted to the event thread.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import javax.swing.SwingUtilities;

class SetPasswordAndLockTask implements Runnable
{
 	final StorageDevicePanel panel;
 	private final String password;
 	
	public void run()
	{
		try
		{
			boolean setWorked = 
				((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices", 
												"setPassword", 
												new ListElem().add(panel._device).add("write").add(this.password))
												.booleanValue();
			
			// A false result is turned into a MethodException carrying the step name. The catch
			// compares getMethod() with "setPassword" to choose between "ErrorSettingPassword" and
			// "ErrorLocking".
			if (!setWorked)
				throw new MethodException(null, "setPassword", null, null);
			
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("FinishedSettingPassword") + ": " + this.panel._deviceName,
									7);
									
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("Locking") + ": " + this.panel._deviceName,
									7);
			
			boolean lockWorked = 
				((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices",
												"lock",
												new ListElem().add(panel._device))
												.booleanValue();

			
			if (!lockWorked)
				throw new MethodException(null, "lock", null, null);
			
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("FinishedLocking") + ": " + this.panel._deviceName,
									7);

			SwingUtilities.invokeLater(new SetPasswordAndLockDone(this));
		}
		catch (MethodException me)
		{
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString((me.getMethod().equals("setPassword") ? "ErrorSettingPassword" : "ErrorLocking")) + ": " + this.panel._deviceName,
									5);

			SwingUtilities.invokeLater(new SetPasswordAndLockFailed(this));
		}
	}
	
	SetPasswordAndLockTask(StorageDevicePanel _panel, String _password)
	{
		this.password = _password;
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
