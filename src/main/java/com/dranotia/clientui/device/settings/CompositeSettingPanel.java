package com.dranotia.clientui.device.settings;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Lays out one row per connected device; components alternate value then suffix label.
 */
class CompositeSettingPanel extends JPanel {

	private final SettingsPanel owner;

	/**
	 * Overriden to update the background of all the sub components at the same time.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setBackground(color);
		}
	}

	/**
	 * Overriden to update the enabled state of all the sub components at the same time.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setEnabled(enabled);
		}
	}

	/**
	 * Overriden to update the foreground of all the sub components at the same time.
	 */
	public void setForeground(Color color) {
		super.setForeground(color);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setForeground(color);
		}
	}

	/**
	 * Returns a string representation of this component and its values.
	 *
	 * @return  a string representation of this component
	 */
	public String toString() {
		String val = "";
		// Reads children in pairs, so it assumes an even component count.
		for (int i = 0; i < getComponentCount(); i += 2) {
			val += (val.length() > 0 ? ";" : "") + getComponent(i).toString() + " " + getComponent(i + 1).toString();
		}
		return val;
	}

	CompositeSettingPanel(SettingsPanel owner, LayoutManager mgr) {
		super(mgr);
		this.owner = owner;
	}
}
