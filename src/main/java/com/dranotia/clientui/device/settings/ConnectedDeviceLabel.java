/*
 * Label naming a connected device beside its control; toString returns only the text, so
 * CompositeSettingPanel's summary string includes it.
 */
package com.dranotia.clientui.device.settings;

import javax.swing.JLabel;

class ConnectedDeviceLabel extends JLabel {

	private final SettingsPanel owner;

	public String toString() {
		return getText();
	}

	ConnectedDeviceLabel(SettingsPanel settingsPanel, String text) {
		super(text);
		this.owner = settingsPanel;
	}
}
