/*
 * Shows one visual proxy per target, stacked in a single vertically scrolling column ordered by
 * display name. After the base initialize, each target URI is mapped to a name: the root folder
 * label, its getName result, or the "Unknown" label. The URIs are then put in title order, and a
 * proxy is requested for each with a cloned copy of the params whose Target is that one URI. Each
 * proxy gets a titled border and two-way event registration, and is added as a GridBag row of a
 * ScrollablePanel. refresh, shutDown and synchronize are passed on to every proxy held in
 * _proxies.
 */
package com.dranotia.clientui.folder;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/** 
 * <p>
 * Concrete class that loads multiple proxy instances
 */
public class MultiFolderMultiProxyPage extends FolderPage {
	//
	// Instance Data
	//
	Vector				_proxies = new Vector(10, 10);
	
	/**
	 * Performs necessary initialization
	 */
	public void initialize() {
		// The base call sets _rootFolder and may clear _targets on a conduit failure, in which
		// case the check below skips everything.
		super.initialize();

		if (_targets.size() > 0) {
			// get names for each
			Hashtable targetNames = new Hashtable(50);
			// The table is keyed by URI, so a duplicated target URI produces only one entry and
			// one proxy.
			Enumeration elements = _targets.elements();
			while (elements.hasMoreElements()) {
				String uri = (String)elements.nextElement();

                // the root folder gets the generic label
                if (uri.equals(_rootFolder)) {
                    targetNames.put(uri, 
                        VisualProxy._labels.getString("Folders"));
                }
                else {
                    try {
                        targetNames.put(uri, 
                            _conduit.callMethod(uri, "getName").stringValue());
                    } 
                    catch (MethodException mex) {
                        targetNames.put(uri, 
                            VisualProxy._labels.getString("Unknown"));
                    }
                }
			}

			// The two lists stay parallel: each title is added to orderedTitles, and its URI is
			// inserted at the index indexOf reports for that title. For example, if the keys
			// arrive as b ("Zeta") and then a ("Alpha"), b goes in at 0, then a goes in at 0,
			// giving [a, b]. This does not depend on Hashtable key order.
			SortedLinkedList orderedTitles = new SortedLinkedList();
			Vector orderedTargets = new Vector(targetNames.size(), 1);

			elements = targetNames.keys();
			while (elements.hasMoreElements()) {
				String name = (String)elements.nextElement();

				orderedTitles.add(targetNames.get(name));

				int index = orderedTitles.indexOf(targetNames.get(name));
				orderedTargets.insertElementAt(name, index);
			}

			// create a panel to hold proxies
			ScrollablePanel container = new ScrollablePanel();
			container.setLayout(new GridBagLayout());
			// All proxies share one column. gridy is incremented before each add, so the first
			// proxy sits in row 1. The 1.0 weights share any extra space among the rows.
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0D;
			c.weighty = 1.0D;
			c.gridx = 0; 
			c.gridy = 0;

			// instantiate a proxy for each target
			elements = orderedTargets.elements();
			int index = 0;
			while (elements.hasMoreElements()) {
				// The clone is shallow but gives each proxy its own table, so putting "Target"
				// leaves _params and the other proxies' tables untouched.
				Hashtable referenceInfo = (Hashtable)_params.clone();
				referenceInfo.put("Target", 
                    (String)elements.nextElement());

				// The returned proxy is later cast to JComponent and VisualProxy as well, so it
				// must be all three types.
				MVEventSource proxy = 
					(MVEventSource)_conduit.requestVisualProxy(
						_proxyName, referenceInfo);

				((JComponent)proxy).
					setBorder(
						BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder(
								BorderFactory.createLoweredBevelBorder(), 
								(String)orderedTitles.get(index)), 
							BorderFactory.createEmptyBorder(10, 10, 10, 10)));

				// catch proper event notifications from proxy
				proxy.registerForEvent(2, this);
				// Registration runs both ways. The page listens to the proxy for ids 0 to 8, 11
				// and 12, and the proxy listens to the page for ids 0 and 1.
				proxy.registerForEvent(3, this);
				proxy.registerForEvent(1, this);
				proxy.registerForEvent(0, this);

				// pass along events to the proxy
				registerForEvent(1, proxy);
				registerForEvent(0, proxy);

				for (int eventId = 4; eventId <= 8; eventId++) {
					proxy.registerForEvent(eventId, this);
				}
				proxy.registerForEvent(11, this);
				proxy.registerForEvent(12, this);

				_proxies.addElement(proxy);

				// add to the container panel
				c.gridy++;

				// add scrollable proxies directly and wrap the others
				JComponent pane;
				// Only a proxy that tracks both the viewport width and height is added directly;
				// any other proxy gets its own JScrollPane inside the outer one.
				if (proxy instanceof Scrollable &&
					((Scrollable)proxy).getScrollableTracksViewportWidth() &&
					((Scrollable)proxy).getScrollableTracksViewportHeight()) {

					pane = (JComponent)proxy;
				}
				else {
					pane = new JScrollPane((JComponent)proxy);
				}

				container.add(pane, c);

				// The counter follows the position in orderedTargets, so orderedTitles.get(index)
				// gives this proxy's border title.
				index++;
			}

			// add each pane 
			final JComponent panel = container;
			// The container is added on the event dispatch thread, wrapped in a JScrollPane whose
			// view is the Scrollable panel.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						add(new JScrollPane(panel), "Center");
						revalidate();
						repaint();
					}
				}
			);
		}
	}
	
	/**
	 * Refreshes the proxy with the given reponse
	 */
	public void refresh(Object response) {
		// Each held proxy receives the same response object.
		Enumeration elements = _proxies.elements();
		while (elements.hasMoreElements()) {
			((VisualProxy)elements.nextElement()).refresh(response);
		}
	}

	/**
	 * Performs necessary shutdown tasks
	 */
	public void shutDown() {
		// The base call posts the observer removal first; then each proxy is shut down directly.
		super.shutDown();

		Enumeration elements = _proxies.elements();
		while (elements.hasMoreElements()) {
			((VisualProxy)elements.nextElement()).shutDown();
		}
	}

	/**
	 * Attempt to synchronize the data for target(s) associated with this view
	 */
	public void synchronize(SynchronizationListener listener) {
		// The monitor's count is raised once per proxy before that proxy receives it, and
		// finalCall is made after every proxy has been dispatched. Event 3 is then raised with an
		// empty string.
		SynchronizationMonitor monitor = 
			new SynchronizationMonitor(this, listener);
		
		Enumeration elements = _proxies.elements();
		while (elements.hasMoreElements()) {
			monitor.incrementCalls();
			((VisualProxy)elements.nextElement()).synchronize(monitor);
		}
		
		// completion path dynamics
		monitor.finalCall();
		eventOccurred(
			this, new String(), 
			3);
	}

	/**
	 * Constructor - simply calls base class constructor
	 */
	public MultiFolderMultiProxyPage(
		OutputConduit conduit, Hashtable referenceInfo) {
			super(conduit, referenceInfo);
		}
	
	/**
	 * Child tops are used as scroll stops, and the panel always fills the viewport width.
	 */
	static class ScrollablePanel extends JPanel implements Scrollable {
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Scrolling up returns the distance to the nearest child top above the visible top.
			// With children at 0, 200 and 400 and a visible top of 250, the result is 50; at
			// exactly 200 it is 200, back to the child at 0.
			if (direction < 0) {
				int lastY = 0;
				for (int i=0; i<getComponentCount(); i++) {
					int currentY = getComponent(i).getLocation().y;
					if (currentY >= visibleRect.y) {
						break;
					}
					lastY = currentY;
				}
				return visibleRect.y - lastY;
			}
			else {
				// Scrolling down returns the distance to the next child top: 150 from 250 in the
				// example above. With no child below, it returns the space left, for example 600 -
				// 450 - 100 = 50.
				for (int i=0; i<getComponentCount(); i++) {
					int currentY = getComponent(i).getLocation().y;
					if (currentY > visibleRect.y) {
						return currentY - visibleRect.y;
					}
				}
				return getSize().height - visibleRect.y - visibleRect.height;
			}
		}

		/**
		 * The parent must be a JViewport or the cast throws. Tracking is reported only while the
		 * viewport is taller than the preferred size, so the panel stretches instead of scrolling.
		 */
		public boolean getScrollableTracksViewportHeight() {
			// expand panel to fill view if space available
			return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true; // no horizontal scrolling
		}

		/**
		 * Scrolls by a tenth of the visible height per unit.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// For example, a visible height of 300 gives 30; a height below 10 gives 0.
			return visibleRect.height/10;
		}
	}
}
