/*
 * Puts the panel's buffer size slider back to 100 on the event thread when DeviceRefresher finds
 * the slider not supported.
 */
package com.dranotia.clientui.device.printer.storage;

class BufferSizeResetter implements Runnable
{
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
		// The panel is detached first so that setValue does not reach it as a slider change event.
		// Unlike BufferSizeUpdater, this class leaves the "Changed" property as it is.
		this.panel._bufferSizeSlider.removeChangeListener(this.panel);
		this.panel._bufferSizeSlider.setValue(100);
		this.panel._bufferSizeSlider.addChangeListener(this.panel);
	}
	
	BufferSizeResetter(DeviceRefresher _refresher)
	{
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
