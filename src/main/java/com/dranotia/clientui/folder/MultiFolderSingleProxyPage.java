package com.dranotia.clientui.folder;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/** 
 * <p>
 * Concrete class that loads single instances passing in a list of targets
 */
public class MultiFolderSingleProxyPage extends FolderPage {
	//
	// Instance Data
	//
	VisualProxy			_proxy;

	/**
	 * Performs necessary initialization
	 */
	public void initialize() {
		super.initialize();

		if (_targets.size() > 0) {
			// combine all targets into a single separated target list
			String targets = "";
			Enumeration elements = _targets.elements();
			while (elements.hasMoreElements()) {
				targets += 
					(targets.length() > 0 ? ";" : "") + 
					(String)elements.nextElement();
			}

			Hashtable referenceInfo = (Hashtable)_params.clone();
			referenceInfo.put("Target", targets);

			_proxy = _conduit.requestVisualProxy(_proxyName, referenceInfo);

			// catch proper event notifications from proxy
			_proxy.registerForEvent(2, this);
			_proxy.registerForEvent(3, this);
			_proxy.registerForEvent(1, this);
			_proxy.registerForEvent(0, this);

			// pass along events to the proxy
			registerForEvent(1, _proxy);
			registerForEvent(0, _proxy);

			for (int eventId = 4; eventId <= 8; eventId++) {
				_proxy.registerForEvent(eventId, this);
			}
			_proxy.registerForEvent(11, this);
			_proxy.registerForEvent(12, this);

            // send scrollable panels directly and wrap other proxies
            JComponent panel;
            // Proxies that track both viewport dimensions are added directly; others are wrapped
            // so they can scroll.
            if (_proxy instanceof Scrollable &&
                ((Scrollable)_proxy).getScrollableTracksViewportWidth() &&
                ((Scrollable)_proxy).getScrollableTracksViewportHeight()) {

                panel = (JComponent)_proxy;
            } 
			else {
                panel = new JScrollPane((JComponent)_proxy);
			}

			// Added directly, not through invokeLater as in the multi-proxy page.
			add(panel, "Center");
		}
	}
	
	/**
	 * Refreshes the proxy
	 */
	public void refresh() {
		// catch NPE if the proxy was never created
		try {
			_proxy.refresh();
		} catch (NullPointerException e) {}
	}

	/**
	 * Refreshes the proxy with the given reponse
	 */
	public void refresh(Object response) {
		// catch NPE if the proxy was never created
		try {
			_proxy.refresh(response);
		} catch (NullPointerException e) {}
	}

	/**
	 * Performs necessary shutdown tasks
	 */
	public void shutDown() {
		super.shutDown();

		// catch NPE if the proxy was never created
		try {
			_proxy.shutDown();
		} catch (NullPointerException e) {}
	}

	/**
	 * Attempt to synchronize the data for target(s) associated with this view
	 */
	public void synchronize(SynchronizationListener listener) {
		SynchronizationMonitor monitor = 
			new SynchronizationMonitor(this, listener);
		
		// With no proxy, zero calls are counted and finalCall completes the monitor right away.
		if (_proxy != null) {
			monitor.incrementCalls();
			_proxy.synchronize(monitor);
		}
		
		// completion path dynamics
		monitor.finalCall();
		eventOccurred(this, new String(), 
			3);
	}

	/**
	 * Constructor - simply calls base class constructor
	 */
	public MultiFolderSingleProxyPage(
		OutputConduit conduit, Hashtable referenceInfo) {
			super(conduit, referenceInfo);
	}
}
