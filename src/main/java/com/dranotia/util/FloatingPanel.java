/*
 * Floats a panel in the root pane's popup layer beside a reference component and closes it on
 * input elsewhere. show measures the panel's current size, picks a spot around the reference and
 * clamps it inside the root pane. It then adds key and mouse listeners to each component under the
 * top-level container before adding the panel to the layer. A key or mouse press on one of those
 * components, or Escape inside the panel, calls dispose, which undoes these steps.
 */
package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Panel shown in the popup layer next to a reference component.
 *
 */
public class FloatingPanel extends JPanel implements AWTEventListener {
	JComponent _reference;
	/**
	 * Top-level container recorded by show; dispose unregisters the listeners from this same
	 * container.
	 */
	Container _parent;
	JRootPane _rootPane;
	Toolkit _toolkit;
	KeyAdapter _keyAdapter;
	MouseAdapter _mouseAdapter;

	public void show() {
		_parent = _reference.getTopLevelAncestor();
		_rootPane = _reference.getRootPane();
		Dimension rootpaneSize = _rootPane.getSize();
		Dimension referenceSize = _reference.getSize();
		Dimension panelSize = this.getSize();
		Point referenceLocation = _reference.getLocation();
		SwingUtilities.convertPointToScreen(referenceLocation, _reference.getParent());
		// The reference's location is relative to its parent, so it is converted through screen
		// coordinates into root pane coordinates.
		SwingUtilities.convertPointFromScreen(referenceLocation, _rootPane);
		Point location;

		// Prefer right of, then below, then left of, then above the reference component
		if (referenceLocation.x + referenceSize.width + 10 + panelSize.width <= rootpaneSize.width && referenceLocation.y + panelSize.height <= rootpaneSize.height) {
			location = new Point(referenceLocation.x + referenceSize.width + 10, referenceLocation.y);
		} else if (referenceLocation.y + referenceSize.height + 10 + panelSize.height <= rootpaneSize.height && referenceLocation.x + panelSize.width <= rootpaneSize.width) {
			location = new Point(referenceLocation.x, referenceLocation.y + referenceSize.height + 10);
		} else if (referenceLocation.x - 10 - panelSize.width >= 0 && referenceLocation.y + panelSize.height <= rootpaneSize.height) {
			location = new Point((referenceLocation.x - panelSize.width) - 10, referenceLocation.y);
		} else {
			location = new Point(referenceLocation.x, (referenceLocation.y - panelSize.height) - 10);
		}

		// Clamps the chosen spot into the root pane: with a root pane 500 wide and a panel 200
		// wide, x=350 becomes 300. A panel larger than the root pane ends up at 0.
		if (location.y + panelSize.height > rootpaneSize.height) {
			location.y = rootpaneSize.height - panelSize.height;
		}

		if (location.y < 0) {
			location.y = 0;
		}

		if (location.x + panelSize.width > rootpaneSize.width) {
			location.x = rootpaneSize.width - panelSize.width;
		}

		if (location.x < 0) {
			location.x = 0;
		}

		setLocation(location);
		// Runs before the panel joins the layer, so the panel and its children get no close
		// listeners.
		register(_parent);
		// The mask 16 | 128 | 8 selects mouse, action and key events.
		_toolkit.addAWTEventListener(this, 16L | 128L | 8L);
		// Position 0 puts the panel in front of anything else in the popup layer.
		_rootPane.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER, 0);
		_rootPane.repaint();
	}

	public void eventDispatched(AWTEvent awtevent) {
	}

	protected void dispose() {
		_rootPane.getLayeredPane().remove(this);
		_rootPane.repaint();
		unregister(_parent);
		_toolkit.removeAWTEventListener(this);
	}

	private void register(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component comp = c.getComponent(i);
			comp.addKeyListener(_keyAdapter);
			comp.addMouseListener(_mouseAdapter);

			if (comp instanceof Container) {
				register((Container)comp);
			}
		}
	}

	private void unregister(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component comp = c.getComponent(i);
			comp.removeKeyListener(_keyAdapter);
			comp.removeMouseListener(_mouseAdapter);

			if (comp instanceof Container) {
				unregister((Container)comp);
			}
		}
	}

	public FloatingPanel(JComponent reference) {
		_keyAdapter = new KeyAdapter() {
			public void keyPressed(KeyEvent keyevent) {
				// Presses on the panel itself are ignored; a press on any other registered
				// component closes the panel.
				if (keyevent.getSource() != FloatingPanel.this) {
					dispose();
				}
			}
		};
		_mouseAdapter = new MouseAdapter() {
			public void mousePressed(MouseEvent mouseevent) {
				if (mouseevent.getSource() != FloatingPanel.this) {
					dispose();
				}
			}
		};
		_reference = reference;
		// Condition 1 binds Escape (key code 27) while focus is anywhere inside this panel.
		getInputMap(1).put(KeyStroke.getKeyStroke(27, 0), "esc");
		ActionMap actionMap = getActionMap();
		actionMap.put("esc", new AbstractAction("esc") {
			public void actionPerformed(ActionEvent actionevent1) {
				dispose();
			}
		});
		_toolkit = getToolkit();
	}
}
