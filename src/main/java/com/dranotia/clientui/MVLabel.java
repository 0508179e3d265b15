package com.dranotia.clientui;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A convenience class for implementing a "lightweight" version of MVP (like
 * an MVP wrapper around JLabel).  Generally only elements that should never
 * be shown alone (no model) make sense to subclass from this class.
 */
public class MVLabel extends JLabel implements VisualProxy {

   /**
     * A reference to the conduit passed in during object construction.
     * @see OutputConduit
     */
    protected OutputConduit _conduit;

	/**
	 * This handler passes the label's events on to listeners registered through registerForEvent.
	 */
	MVEventHandler _eventHandler;
	/**
	 * These VisualProxyListeners are notified only in shutDown().
	 */
	Vector _listeners;

	public MVLabel(String text, Icon icon, int horz) {
		super(text, icon, horz);
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}
	public MVLabel(String text, int horz) {
		super(text, horz);
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}
	public MVLabel(String s) {
		super(s);
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}
	public MVLabel(Icon i, int horz) {
		super(i, horz);
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}
	public MVLabel(Icon i) {
		super(i);
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}
	public MVLabel() {
		super();
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
	}

    /**
    * Creates a label that keeps a reference to the given conduit.
    * @see OutputConduit
    */
    protected MVLabel(OutputConduit conduit) {
		// The implicit JLabel() constructor gives an empty label.
		_eventHandler = new MVEventHandler();
		_listeners = new Vector(2,2);
        _conduit = conduit;
    }

    /**
     * Register the listener with the event handler
     */
    public void registerForEvent(int eventName, MVEventListener listener) {
        _eventHandler.registerForEvent(eventName, listener);
    }
    /**
     * Unregister the listener with the event handler
     */
    public void unregisterForEvent(int eventName, MVEventListener listener) {
        _eventHandler.unregisterForEvent(eventName, listener);
    }
    /**
     * Process the event
     */
	public boolean eventOccurred(Object source, Object param, int eventName) {
		return _eventHandler.eventOccurred(source, param, eventName);
	}
	/**
	 * Check to see if this particular event was handled
	 */
	protected boolean alreadyHandled(Object param, int event) {
		return _eventHandler.alreadyHandled(param,event);
	}


	public void addListener(VisualProxyListener listener) {
		_listeners.addElement(listener);
	}

	public void removeListener(VisualProxyListener listener) {
		_listeners.removeElement(listener);
	}


	public String getTitle() {
		// An MVDialog built on this label gets an empty title unless a subclass overrides this
		// method.
		return "";
	}

	public void initialize() {
	}
	public void refresh() {
	}
	public void refresh(Object param) {
	}

    public void synchronize() {
        // Default to simply doing nothing on sync
        synchronize(new SynchronizationListener() {
            public void synchronizationSucceeded(VisualProxy proxy) {}
            public void synchronizationFailed(VisualProxy proxy) {}
        });
    }
    public void synchronize(SynchronizationListener listener) {
        // Success is reported at once on the calling thread. MVDialog still defers its close
        // through invokeLater.
        listener.synchronizationSucceeded(this);
    }
    public void shutDown() {
        // Listeners removed during this loop may still be notified once, because the Vector is not
        // copied first.
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements()) {
            ((VisualProxyListener) e.nextElement()).visualProxyShutDown(this);
        }
    }

    public int getNumberOfPages() {
        // With zero pages, getPrintable, getPageFormat and print always report no such page unless
        // a subclass overrides this method.
        return 0;
    }

    public Printable getPrintable(int pageIndex)
        throws IndexOutOfBoundsException
    {
		if (pageIndex < getNumberOfPages()) {
            return this;
		}
		throw new IndexOutOfBoundsException("No such page: " + pageIndex);
    }

    public PageFormat getPageFormat(int pageIndex)
        throws IndexOutOfBoundsException
    {
		if (pageIndex < getNumberOfPages()) {
            return new PageFormat();
		}
		throw new IndexOutOfBoundsException("No such page: " + pageIndex);
    }


  /**
   * Hook for subclasses to print themselves.
   * @param graphics The graphics context for printing.
   * @param pageFormat The page format to be used for printing.
   * @param pageIndex The index of the page that should be sent to the Graphics context.
   */
  protected void onPrint(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
  }


	/**
	 * This method is final, so subclasses print through onPrint. onPrint is reached only for
	 * indexes below getNumberOfPages().
	 */
	public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {

		if (pageIndex < getNumberOfPages()) {
            onPrint(graphics, pageFormat, pageIndex);
			return Printable.PAGE_EXISTS;
		}
		return Printable.NO_SUCH_PAGE;
    }

}
