/*
 * Swing panel that lets a user choose all devices, a set of folders or a set of devices, and turns
 * that choice into schedule data and back. getRunData reads the inherited buttons,
 * _selectedFolders and _devices into a "printerSelection" map. initialize does the reverse with
 * the "InitialData" element: it joins the stored selection into one string and hands it to
 * refresh.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.NullElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

public class DevicesSelectionPanel extends DeviceSelectionPanel implements
		ScheduledService {
	Element _initialData;
	String _type;

	/**
	 * Returns {printerSelection: {typeName, typeData}}, where typeName is "all" with a null
	 * element, "folderList" with folder names, or "deviceIdList" with device ids.
	 */
	public Element getRunData() {
		MapElem _data = new MapElem();
		if (!_allDevicesButton.isSelected()) {

			if (_selectedFoldersButton.isSelected()) {
				_data.addChild("typeName", new StringElem("folderList"));
				ListElem _folders = new ListElem();
				// StringTokenizer drops empty tokens, so "a;;b" yields only a and b.
				StringTokenizer _tokenizer = new StringTokenizer(_selectedFolders, ";");
				while	(_tokenizer.hasMoreTokens())
					_folders.add(_tokenizer.nextToken());
				_data.addChild("typeData", _folders);
			} else {
				ListElem _printers = new ListElem();
				Enumeration _keys = _devices.keys();
				while (_keys.hasMoreElements()) {
					// Ids are the keys of _devices, in Hashtable order.
					_printers.add(_keys.nextElement());
				}
				_data.addChild("typeData", _printers);
				_data.addChild("typeName", new StringElem("deviceIdList"));
			}
		} else {
			_data.addChild("typeName", new StringElem("all"));
			_data.addChild("typeData", NullElem.getInstance());
		}

		MapElem _schedData = new MapElem();
		_schedData.addChild("printerSelection", _data);
		return _schedData;
	}

	public void initialize() {
		if (_initialData != null) {
			// builds a ";"-separated list of the initially selected folders or devices, or "all"
			String _sel = "";
			final ElementIterator _it = _initialData.iterator();
			while (_it.hasNext()) {
				try {
					Element _elem = _it.next();
					if (_elem.hasChild("printerSelection")) {
						Element _selElem = (MapElem) _elem.getChild("printerSelection");

						if (_selElem.getChild("typeName").stringValue().equals("all")) {
							_sel = "all";
							// An "all" entry sets the string to "all" and moves on to the next
							// element.
							continue;
						} else if (_selElem.getChild("typeName").stringValue().equals("folderList")) {
							final ElementIterator _devIt = _selElem.getChild("typeData").iterator();
							while (_devIt.hasNext()) {
								_sel += (_sel.length() > 0 ? ";" : "") + _devIt.next().stringValue();
							}
						} else {
							final ElementIterator _devIt = _selElem.getChild("typeData").iterator();
							while (_devIt.hasNext()) {
								_sel += (_sel.length() > 0 ? ";" : "") + _devIt.next().stringValue();
							}
						}
					}
				} catch (NotSupportedException e) {
				};
			}

			final String selected = _sel;
			final DevicesSelectionPanel panel = this;
			// refresh runs later on the Swing event thread, so the selection may not be shown yet
			// when initialize returns.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					panel.refresh(selected);
				}
			});
		}
	}

	public void broadcastEvent() {
		if (this._allDevicesButton.isSelected()) {
			// The label key is built from the type, e.g. "AllDevices" when _type is null.
			this.eventOccurred(this, new String(VisualProxy._labels.getString("All"
					+ (this._type == null ? "Device" : this._type) + "s")), 10);

		} else if (this._selectedFoldersButton.isSelected()) {
			// Passes 10 when at least one folder is chosen and 9 when none is; the device branch
			// does the same with the device count.
			this.eventOccurred(this, new String(VisualProxy._labels.getString("SelectedFolders")), (this._selectedFolders.length() > 0 ? 10
					: 9));

		} else {
			this.eventOccurred(this, new String(VisualProxy._labels.getString("Selected"
					+ (this._type == null ? "Device" : this._type) + "s")), (this._devices.size() > 0 ? 10
					: 9));
		}
		super.broadcastEvent();
	}

	public DevicesSelectionPanel(OutputConduit writer, Hashtable props) {
		super(writer, props.containsKey("DeviceType") ? (String) props
					.get("DeviceType") : null, (String) props
					.get("Capability"), true, true, (props
					.containsKey("HelpId") ? (String) props.get("HelpId")
					: null));
		if (props.containsKey("InitialData")) {
			_initialData = (Element) props.get("InitialData");
		}
		//for	the event broadcast
		if (props.containsKey("DeviceType")) {
			_type =	(String) props.get("DeviceType");
		}
	}
}
