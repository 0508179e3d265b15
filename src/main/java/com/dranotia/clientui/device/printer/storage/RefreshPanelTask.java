/*
 * The last task DeviceRefresher posts. It calls refresh(false) on the event thread once the
 * updaters queued before it have run.
 */
package com.dranotia.clientui.device.printer.storage;

class RefreshPanelTask implements Runnable
{
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel.refresh(false);
	}
	
	RefreshPanelTask(DeviceRefresher _refresher)
	{
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
