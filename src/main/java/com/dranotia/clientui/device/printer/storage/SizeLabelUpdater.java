/*
 * Writes the total and free sizes that DeviceRefresher read into the panel's two labels on the
 * event thread.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.StorageSize;

class SizeLabelUpdater implements Runnable
{
 	private final StorageSize total;
 	private final StorageSize free;
 	private final DeviceRefresher refresher;
 	private final StorageDevicePanel panel;
 	
	public void run()
	{
					
		// Each label shows the localized "Size" or "Free" text, a colon and a space, then the
		// output of the StorageSize's getNormalizedString().
		this.panel._totalLabel.setText(VisualProxy._labels.getString("Size") + ": " + this.total.getNormalizedString());
		this.panel._freeLabel.setText(VisualProxy._labels.getString("Free") + ": " + this.free.getNormalizedString());
	}
	
	SizeLabelUpdater(DeviceRefresher _refresher, StorageSize _total, StorageSize _free)
	{
		this.total = _total;
		this.free = _free;
		this.refresher = _refresher;
		this.panel = this.refresher.panel;
		init(_refresher);
	}
	
	private final void init(DeviceRefresher _refresher)
	{
	}
}
