/*
 * Progress bar that draws a focus rectangle when focused and can be focusable only while enabled.
 * Its focus listener repaints the bar on focus changes so the rectangle appears and disappears.
 * When the bar is constructed with an accessible id, the accessible info is applied at
 * construction. That info is applied again whenever the displayed string changes, with the string
 * appended to the accessible name.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class MVPProgressBar extends JProgressBar {
	private String _accessibleId;

	private void initialize() {
		if (_accessibleId != null) {
			AccessibilityHelper.setAccessibleInfo(_accessibleId, false, this);
		}

		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				MVPProgressBar.this.repaint();
			}

			public void focusLost(FocusEvent e) {
				MVPProgressBar.this.repaint();
			}
		});

	}

	public boolean isFocusable() {
		return isEnabled();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (hasFocus()) {
			Color oldc = g.getColor();
			// Both the colour and the look-and-feel name are read on every paint, so a
			// look-and-feel switch takes effect at the next repaint.
			g.setColor(UIManager.getColor("Slider.focus"));
			Dimension d = getSize();
			if (UIManager.getLookAndFeel().getName().equals("Windows"))
				BasicGraphicsUtils.drawDashedRect(g, 0, 0, d.width, d.height);
			else
				g.drawRect(0, 0, d.width - 1, d.height - 1);
			g.setColor(oldc);
		}
	}

	public void setString(String s) {
		super.setString(s);
		if (_accessibleId != null) {
			// The info is re-applied before the string is appended, so the accessible name is not
			// simply extended on each call.
			AccessibilityHelper.setAccessibleInfo(_accessibleId, false, this);
			getAccessibleContext().setAccessibleName(getAccessibleContext().getAccessibleName() + s);
		}
	}

	public MVPProgressBar() {
		super();
		initialize();
	}

	public MVPProgressBar(String accessibleId) {
		super();
		_accessibleId = accessibleId;
		initialize();
	}

	public MVPProgressBar(int orient) {
		super(orient);
		initialize();
	}

	public MVPProgressBar(int min, int max) {
		super(min, max);
		initialize();
	}

	public MVPProgressBar(int orient, int min, int max) {
		super(orient, min, max);
		initialize();
	}

	public MVPProgressBar(BoundedRangeModel newModel) {
		super(newModel);
		initialize();
	}
}
