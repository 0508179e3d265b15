/*
 * Completion step for MoveFilesTask on the event thread. Like CopyFilesDone, it passes the
 * destination device key to the panel's eventOccurred with code 2, then calls refresh(false).
 */
package com.dranotia.clientui.device.printer.storage;

class MoveFilesDone implements Runnable
{
 	private final MoveFilesTask task;
 	private final String toDevice;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.eventOccurred(this.panel, new String(toDevice), 2);
		this.panel.refresh(false);
	}
	
	MoveFilesDone(MoveFilesTask _task, String _toDevice)
	{
		this.toDevice = _toDevice;
		this.task = _task;
		this.panel = this.task.panel;
		init(_task);
	}
	
	private final void init(MoveFilesTask _task)
	{
	}
}
