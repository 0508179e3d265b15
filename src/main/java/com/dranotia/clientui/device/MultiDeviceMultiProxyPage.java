/*
 * Builds a page that stacks one ProxyPanel per target, ordered by each target's display name,
 * inside a scroll panel that steps by whole panels. initialize fetches each name, appends the
 * model name when it is available, sorts the names, then creates, registers and activates the
 * panels while adding them to the Swing tree on the event thread. synchronize and shutDown walk
 * the same _panels list, and synchronize shares one SynchronizationMonitor across all of the
 * panels.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.SortedLinkedList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/****************************************************************
* MultiDeviceMultiProxyPage is a multi-device enhanced version of
* MultiProxyPage that lists the individual proxy panels
* according to the name of each target
****************************************************************/
public class MultiDeviceMultiProxyPage extends DevicePage
{
/***************************************************************
* instance variables
***************************************************************/
	List _panels = new LinkedList();
	boolean _shutDown = false;
/***************************************************************
* sets up the page.
***************************************************************/
	public void initialize()
	{
		super.initialize();
		// With no targets, the page stays empty.
		if (_targets.size() > 0) {
			try {
				Hashtable names = new Hashtable(_targets.size());
				for (Iterator iter = _targets.iterator(); iter.hasNext();) {
					String target = (String)(iter.next());
					String name = _conduit.callMethod(target, "getName").stringValue();
					try {
						// The model name is optional: a name "Lobby" becomes "Lobby (M1)" when the
						// lookup succeeds, and a GetDataException leaves the plain name.
						name = name + " (" + _conduit.getData(target + ".configuration.summary.modelName").stringValue() + ")";
					}
					catch (GetDataException gdx) {
					}
					names.put(target, name);
				}
				List sorted = new SortedLinkedList(); // list of names in alphabetical order
				List targets = new LinkedList(); // list of targets in alphabetical order
				for (Enumeration e = names.keys(); e.hasMoreElements();) {
					String target = (String)(e.nextElement());
					String name = (String)(names.get(target));
					sorted.add(name);
					// Inserting the target at its name's sorted position keeps targets parallel to
					// sorted: adding B for t1 and then A for t2 gives sorted [A, B] and targets
					// [t2, t1].
					targets.add(sorted.indexOf(name), target);
				}				
				// This panel reports scroll steps aligned to its child panels and stretches to
				// fill a taller viewport.
				final JPanel p = new ScrollablePanel();
				p.setLayout(new GridBagLayout());
				p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				GridBagConstraints c = new GridBagConstraints();
				c.anchor = GridBagConstraints.NORTH;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 0;
				c.insets = new Insets(0, 0, 10, 0);
				int n = 0;
				final JScrollPane pane = new JScrollPane(p);
				pane.setBorder(BorderFactory.createEmptyBorder());
				SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							add(pane, BorderLayout.CENTER);
							revalidate();
							repaint();
						}
					}
				);
				for (Iterator iter = targets.iterator(); iter.hasNext();) {
					String target = (String)(iter.next());
					// sorted.get(n) is the display name that matches this target's position in the
					// sorted order.
					final ProxyPanel panel = new ProxyPanel(_conduit, target, (String)(sorted.get(n)), _proxyName, _capability, _observeBidi, _params);
					panel.registerForEvent(2, this);
					panel.registerForEvent(3, this);
					for (int u = 4; u <= 8; u++) {
						panel.registerForEvent(u, this);
					}
					panel.registerForEvent(11, this);
					panel.registerForEvent(12, this);
					_panels.add(panel);
					// gridy is incremented before each add, so the first panel sits in row 1; the
					// last panel takes all the vertical weight, so spare space falls below the
					// panels.
					c.gridy++;
					c.weighty = iter.hasNext() ? 0.0 : 1.0;
					// A copy is needed because the next loop pass changes c before the queued
					// runnable runs.
					final GridBagConstraints pc = (GridBagConstraints)(c.clone());
					SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								p.add(panel, pc);
								p.revalidate();
								p.repaint();
							}
						}
					);
					// activate runs immediately on this thread, possibly before the queued add has
					// placed the panel.
					panel.activate();
					n++;
				}
			}
			catch (OutputConduitException o) {
			}
		}
	}
/***************************************************************
* tells the panel to shutdown.
***************************************************************/
	public void shutDown()
	{
		super.shutDown();
		_shutDown = true;
		try {
			// The loop walks a copy, so changes to _panels during a panel's shutDown cannot
			// disturb it; a NullPointerException ends the loop silently.
			for (Iterator iter = ((LinkedList)(((LinkedList)(_panels)).clone())).iterator(); iter.hasNext();) {
				((ProxyPanel)(iter.next())).shutDown();
			}
		}
		catch (NullPointerException _ev_) {
		}
	}
/***************************************************************
* synchronizes the menu with the printer.
***************************************************************/
	public void synchronize(SynchronizationListener listener)
	{
		SynchronizationMonitor sm = new SynchronizationMonitor(this, listener);
		try {
			for (Iterator iter = _panels.iterator(); iter.hasNext();) {
				// Each panel adds one call to the shared monitor before synchronizing with it, and
				// finalCall follows after all panels.
				sm.incrementCalls();
				((ProxyPanel)(iter.next())).synchronize(sm);
			}
		}
		catch (NullPointerException _ev_) {
		}
		sm.finalCall();
		eventOccurred(this, new String(), 3);
	}
/***************************************************************
* This scrollable panel tells the scroll pane that it can track
* its height. This way it will automatically resize itself to
* take up the extra space if this panel is shorter than the
* viewport but will scroll to accommodate a taller panel.
***************************************************************/
	class ScrollablePanel extends JPanel implements Scrollable
	{
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}
		public int getScrollableBlockIncrement(Rectangle vis, int orn, int dir)
		{
			// When scrolling up, h ends as the top of the last child that starts above the visible
			// top, or 0 if there is none. With children at 0, 120 and 240 and vis.y at 200, h is
			// 120 and the step is 80, which aligns the view with the previous panel's top.
			if (dir < 0) {
				int h = 0;
				for (int n = 0; n < getComponentCount(); n++) {
					int y = getComponent(n).getLocation().y;
					if (y >= vis.y) {
						break;
					}
					h = y;
				}
				return vis.y - h;
			}
			else {
				// When scrolling down, the step goes to the first child that starts below the
				// visible top, for example 240 - 200 = 40; past the last child, it goes to the
				// panel's bottom edge.
				for (int n = 0; n < getComponentCount(); n++) {
					int y = getComponent(n).getLocation().y;
					if (y > vis.y) {
						return y - vis.y;
					}
				}
				return getSize().height - vis.y - vis.height;
			}
		}
		public boolean getScrollableTracksViewportHeight()
		{
			// The panel stretches to the viewport height when there is a single target or when the
			// viewport is taller than its preferred height; otherwise the pane scrolls.
			return (_targets.size() == 1) || (((JViewport)(getParent())).getHeight() > getPreferredSize().height);
		}
		public boolean getScrollableTracksViewportWidth()
		{
			// The panel always matches the viewport width, so it never scrolls horizontally.
			return true;
		}
		public int getScrollableUnitIncrement(Rectangle vis, int orn, int dir)
		{
			// One unit is a tenth of the visible height, for example 30 pixels for a 300-pixel
			// view.
			return vis.height / 10;
		}
	}
/***************************************************************
* the constructor simply calls the superclass constructor.
***************************************************************/
	public MultiDeviceMultiProxyPage(OutputConduit conduit, Hashtable h)
	{
		super(conduit, h);
	}
}
