/*
 * Copies the job accounting flag that DeviceRefresher read into the _enableJobAccounting button on
 * the event thread. The panel is detached as action listener meanwhile, and the "Changed" client
 * property is cleared before the panel is attached again.
 */
package com.dranotia.clientui.device.printer.storage;

class JobAccountingUpdater implements Runnable
{
 	private final boolean enabled;
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		this.panel._enableJobAccounting.removeActionListener(this.panel);
		this.panel._enableJobAccounting.setSelected(this.enabled);
		this.panel._enableJobAccounting.putClientProperty("Changed", null);
		this.panel._enableJobAccounting.addActionListener(this.panel);
	}
	
	JobAccountingUpdater(DeviceRefresher _refresher, boolean _enabled)
	{
		this.enabled = _enabled;
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
