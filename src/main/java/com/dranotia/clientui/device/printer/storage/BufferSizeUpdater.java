/*
 * Loads the buffer partition size that DeviceRefresher read from the device into the panel's
 * slider, on the event thread.
 */
package com.dranotia.clientui.device.printer.storage;

class BufferSizeUpdater implements Runnable
{
 	private final int size;
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		// The panel is removed as change listener while setValue runs, so the device's value is
		// not reported to it. The "Changed" mark is cleared before the panel is added back.
		this.panel._bufferSizeSlider.removeChangeListener(this.panel);
		this.panel._bufferSizeSlider.setValue(this.size);
		this.panel._bufferSizeSlider.putClientProperty("Changed", null);
		this.panel._bufferSizeSlider.addChangeListener(this.panel);
	}
	
	BufferSizeUpdater(DeviceRefresher _refresher, int _size)
	{
		this.size = _size;
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
