/*
 * Shows the write-password state that DeviceRefresher read by selecting either the lock button or
 * the unlock button on the event thread. The other button is not touched here.
 */
package com.dranotia.clientui.device.printer.storage;

class LockStateUpdater implements Runnable
{
 	private final boolean lock;
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		if (this.lock)
		{
			this.panel._lockButton.setSelected(true);
		}
		else
		{
			this.panel._unlockButton.setSelected(true);
		}
	}
	
	LockStateUpdater(DeviceRefresher _refresher, boolean _lock)
	{
		this.lock = _lock;
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
