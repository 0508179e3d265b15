/*
 * Posted when setting the write password or locking fails. It calls the panel's refresh() on the
 * event thread rather than setEnabled(true).
 */
package com.dranotia.clientui.device.printer.storage;

class SetPasswordAndLockFailed implements Runnable
{
 	private final SetPasswordAndLockTask task;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.refresh();
	}
	
	SetPasswordAndLockFailed(SetPasswordAndLockTask _task)
	{
		this.task = _task;
		this.panel = this.task.panel;
		init(_task);
	}
	
	private final void init(SetPasswordAndLockTask _task)
	{
	}
}
