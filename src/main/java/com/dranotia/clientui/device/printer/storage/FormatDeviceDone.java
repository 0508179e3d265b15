/*
 * Event-thread follow-up to FormatDeviceTask that calls the panel's no-argument refresh(), whereas
 * the file tasks use refresh(false).
 */
package com.dranotia.clientui.device.printer.storage;

class FormatDeviceDone implements Runnable
{
 	private final FormatDeviceTask task;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.refresh();
	}
	
	FormatDeviceDone(FormatDeviceTask _task)
	{
		this.task = _task;
		this.panel = this.task.panel;
		init(_task);
	}
	
	private final void init(FormatDeviceTask _task)
	{
	}
}
