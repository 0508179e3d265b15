/*
 * Runs on the event thread after DeleteFilesTask's loop and refreshes the panel with
 * refresh(false), without the device notice that copy and move send.
 */
package com.dranotia.clientui.device.printer.storage;

class DeleteFilesDone implements Runnable
{
 	private final DeleteFilesTask task;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.refresh(false);
	}
	
	DeleteFilesDone(DeleteFilesTask _task)
	{
		this.task = _task;
		this.panel = this.task.panel;
		init(_task);
	}
	
	private final void init(DeleteFilesTask _task)
	{
	}
}
