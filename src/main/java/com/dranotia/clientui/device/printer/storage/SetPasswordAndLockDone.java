/*
 * Posted after a write password was set and the device locked. It re-enables the panel on the
 * event thread with setEnabled(true).
 */
package com.dranotia.clientui.device.printer.storage;

class SetPasswordAndLockDone implements Runnable
{
 	private final SetPasswordAndLockTask task;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.setEnabled(true);
	}
	
	SetPasswordAndLockDone(SetPasswordAndLockTask _task)
	{
		this.task = _task;
		this.panel = this.task.panel;
		init(_task);
	}
	
	private final void init(SetPasswordAndLockTask _task)
	{
	}
}
