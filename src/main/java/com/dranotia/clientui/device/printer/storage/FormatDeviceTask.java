/*
 * Sends one conduit "format" call for the panel's device. It reports success with code 7, or a
 * MethodException with code 5, through eventOccurred. In both cases it then posts FormatDeviceDone
 * to the event thread.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import javax.swing.SwingUtilities;

class FormatDeviceTask implements Runnable
{
 	final StorageDevicePanel panel;
 	
	public void run()
	{
		// The call's returned value is not examined; only a thrown MethodException counts as
		// failure.
		try
		{
			((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices", 
													"format",
													new ListElem().add(panel._device));

			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("FinishedFormatting") + ": " + this.panel._deviceName,
									7);
		}
		catch (MethodException me)
		{
			this.panel.eventOccurred(this.panel,
									VisualProxy._labels.getString("ErrorFormatting") + ": " + this.panel._deviceName,
									5);
		}

		SwingUtilities.invokeLater(new FormatDeviceDone(this));
	}
	
	FormatDeviceTask(StorageDevicePanel _panel)
	{
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
