/*
 * Runs the conduit "optimize" call on the panel's device. It reports "FinishedOptimizing" with
 * code 7, or on a MethodException "ErrorOptimizing" with code 5, each followed by the device's
 * display name. It then posts OptimizeDeviceDone to the event thread whatever the outcome.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import javax.swing.SwingUtilities;

class OptimizeDeviceTask implements Runnable
{
 	final StorageDevicePanel panel;
 	
	public void run()
	{
		try
		{
			((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices", 
													"optimize", 
													new ListElem().add(panel._device));

			// The call's result is not examined; only a thrown MethodException is treated as
			// failure.
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("FinishedOptimizing") + ": " + this.panel._deviceName,
									7);
		}
		catch (MethodException me)
		{
			this.panel.eventOccurred(this.panel, 
									VisualProxy._labels.getString("ErrorOptimizing") + ": " + this.panel._deviceName,
									5);
		}

		SwingUtilities.invokeLater(new OptimizeDeviceDone(this));
	}
	
	OptimizeDeviceTask(StorageDevicePanel _panel)
	{
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
