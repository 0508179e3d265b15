package com.dranotia.clientui.device.printer.storage;

/**
 * Event-thread task that does a full refresh() after optimizing (the older storage screens, as
 * FormatDeviceDone after formatting).
 */
class OptimizeDeviceDone implements Runnable
{
	private final StorageDevicePanel panel;

	public void run()
	{
		this.panel.refresh();
	}

	OptimizeDeviceDone(OptimizeDeviceTask _task)
	{
		// The panel is taken from the task when this is built; run refreshes that panel.
		this.panel = _task.panel;
	}
}
