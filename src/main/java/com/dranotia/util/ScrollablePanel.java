/*
 * A JPanel that acts as a Scrollable view: block scrolls move 80% and unit scrolls 10% of the
 * visible extent along the scroll direction, and the constructor flags decide whether it stretches
 * to the viewport's width or height instead of scrolling.
 */
package com.dranotia.util;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ScrollablePanel extends JPanel
	implements Scrollable
{
	boolean _trackWidth;
	boolean _trackHeight;
	
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}
	
	public int	getScrollableBlockIncrement(Rectangle visibleRect,
					  int orientation,
					  int direction)
	{
		// For example, a 500-pixel-high visible area scrolls 400 pixels per block.
		return (orientation == SwingConstants.HORIZONTAL ?
			visibleRect.width * 8 / 10 :
			visibleRect.height * 8 / 10);
	}
	
	public boolean getScrollableTracksViewportHeight()
	{
		return _trackHeight;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return _trackWidth;
	}
	
	public int	getScrollableUnitIncrement(Rectangle visibleRect, 
					   int orientation, 
					   int direction) 
	{
		// Integer division: a 95-pixel-wide view scrolls 9 pixels per unit.
		return (orientation == SwingConstants.HORIZONTAL ?
			visibleRect.width / 10 :
			visibleRect.height / 10);
	}

	public ScrollablePanel()
	{
		this(false, false);
	}
	
	public ScrollablePanel(boolean trackWidth, boolean trackHeight)
	{
		super();
		
		_trackHeight = trackHeight;
		_trackWidth = trackWidth;
	}
}
