/*
 * An abstract scrollable Swing panel that acts as a visual proxy. It passes events on to an
 * MVEventHandler, runs initialize on the Swing event thread when event 14 arrives, and tells
 * registered listeners when it shuts down. For printing, it hands itself to a PrinterJob as the
 * page source and the page painter, with each page drawn by onPrint.
 */
package com.dranotia.clientui;

import com.dranotia.util.ScrollablePanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public abstract class MVPanel
extends        ScrollablePanel
implements     VisualProxy
{
	public OutputConduit _conduit;
	MVEventHandler _eventHandler = new MVEventHandler();
	/**
	 * Holds the listeners that are told of shutDown; the vector starts with room for 2 and grows
	 * by 2.
	 */
	Vector         _listeners    = new Vector(2, 2);


	public void addListener(VisualProxyListener listener)
	{
		_listeners.addElement(listener);
	}

	/**
	 * For event 14, initialize is queued on the event dispatch thread. Every event, 14 included,
	 * is still passed to the handler at once, and the handler's answer is returned.
	 */
	public boolean eventOccurred(Object source, Object data, int event)
	{
		if (event == 14)
		{
			final MVPanel this_ = this;
			
			SwingUtilities.invokeLater(new Runnable ()
			{
				public void run ()
				{
					this_.initialize();
				}
				
			});
		}
		
		return (_eventHandler.eventOccurred(source, data, event));
	}
	
	/**
	 * Subclasses override this to give a page count; -1 means the count is unknown, and then
	 * getPageFormat, getPrintable and print do no range check on the page index.
	 */
	public int getNumberOfPages()
	{
		return (-1);
	}
	
	public PageFormat getPageFormat(int pageIndex)
	throws IndexOutOfBoundsException
	{
		// With 3 pages, indexes 0 to 2 each get a new default PageFormat and index 3 throws.
		if ((getNumberOfPages() != -1) && (pageIndex >= getNumberOfPages()))
		{
			throw (new IndexOutOfBoundsException("No such page: " + pageIndex));
		}
		
		return (new PageFormat());
	}
	
	public Printable getPrintable(int pageIndex)
	throws IndexOutOfBoundsException
	{
		if ((getNumberOfPages() != -1) && (pageIndex >= getNumberOfPages()))
		{
			throw (new IndexOutOfBoundsException("No such page: " + pageIndex));
		}
		
		return (this);
	}

	public boolean getScrollableTracksViewportHeight()
	{
		// The panel tracks the viewport height (fills it) when the superclass says so or when the
		// viewport is taller than the preferred height; for example, a 400-high viewport over a
		// 300-high preferred size tracks, while taller content keeps its size and scrolls.
		return
			(super.getScrollableTracksViewportHeight() ||
		    ((getParent() instanceof JViewport) &&
		     (((JViewport) getParent()).getHeight() > getPreferredSize().height)));
	}
	
	public boolean getScrollableTracksViewportWidth()
	{
		return
			(super.getScrollableTracksViewportWidth() ||
		    ((getParent() instanceof JViewport) &&
		     (((JViewport) getParent()).getWidth() > getPreferredSize().width)));
	}
	
	public String getTitle()
	{
		return ("");
	}
	
	public void initialize()
	{
	}
	
	public void print()
	{
		final MVPanel this_ = this;
		
		// The print job runs through the conduit rather than on the calling thread; it prints only
		// if the user confirms the print dialog.
		_conduit.post(new Runnable()
		{
			public void run()
			{
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				
				printerJob.setPageable(this_);
				
				if (printerJob.printDialog() != false)
				{
					try
					{
						printerJob.print();
					}
					catch (PrinterException exception)
					{
					}
				}
			}
		});
	}
	
	/**
	 * Final, so subclasses keep the page-range check and draw only through onPrint.
	 */
	public final int print(Graphics g, PageFormat format, int pageIndex)
	throws PrinterException
	{
		if ((getNumberOfPages() != -1) && (pageIndex >= getNumberOfPages()))
		{
			return (NO_SUCH_PAGE);
		}
		
		onPrint(g, format, pageIndex);
		
		return (PAGE_EXISTS);
	}
	
	public void refresh()
	{
	}
	
	public void refresh(Object data)
	{
	}
	
	public void registerForEvent(int event, MVEventListener listener)
	{
		_eventHandler.registerForEvent(event, listener);
	}
	
	public void removeListener(VisualProxyListener listener)
	{
		_listeners.removeElement(listener);
	}
	
	public void shutDown()
	{
		for (Enumeration enumeration = _listeners.elements() ; enumeration.hasMoreElements() ; )
		{
			((VisualProxyListener) enumeration.nextElement()).visualProxyShutDown(this);
		}
	}
	
	public void synchronize()
	{
		synchronize(new SynchronizationListener()
		{
			public void synchronizationSucceeded(VisualProxy proxy)
			{
			}
			
			public void synchronizationFailed(VisualProxy proxy)
			{
			}
		});
	}
	
	/**
	 * By default this reports success at once, on the calling thread.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		listener.synchronizationSucceeded(this);
	}
	
	public void unregisterForEvent(int event, MVEventListener listener)
	{
		_eventHandler.unregisterForEvent(event, listener);
	}
	
	protected boolean alreadyHandled(Object data, int event)
	{
		return (_eventHandler.alreadyHandled(data, event));
	}
	
	/**
	 * By default this throws, so a subclass must override it before any page can print; print lets
	 * the exception through.
	 */
	protected void onPrint(Graphics g, PageFormat format, int pageIndex)
	throws PrinterException
	{
		throw (new PrinterException());
	}
	
	protected MVPanel()
	{
		super(false, false);
	}
	
	protected MVPanel(OutputConduit conduit)
	{
		this(conduit, false, false);
	}
	
	protected MVPanel(OutputConduit conduit, boolean stretchToFitViewportWidth, boolean stretchToFitViewportHeight)
	{
		super(stretchToFitViewportWidth, stretchToFitViewportHeight);
		
		_conduit = conduit;
	}
}
