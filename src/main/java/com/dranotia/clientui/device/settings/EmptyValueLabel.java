/*
 * Placeholder label for a connected device that lacks the setting; toString gives its text, such
 * as "--".
 */
package com.dranotia.clientui.device.settings;

import javax.swing.JLabel;

class EmptyValueLabel extends JLabel {

	private final SettingsPanel owner;

	public String toString() {
		return getText();
	}

	EmptyValueLabel(SettingsPanel settingsPanel, String text) {
		super(text);
		this.owner = settingsPanel;
	}
}
