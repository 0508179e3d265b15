package com.dranotia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

/**
 * A JScrollPane whose preferred size can include room for its scrollbars even
 * when they are not shown, so the contents appear as if the pane were bigger by
 * the width/height of a blank scrollbar.  The property is set through the
 * constructors or the setters setAllowRoomForScrollbars(boolean),
 * setAllowRoomForHorizontalScrollbar(boolean) and
 * setAllowRoomForVerticalScrollbar(boolean).  When it is false for both
 * scrollbars, the pane sizes itself like a regular JScrollPane.  Placed inside
 * another scrollpane, this pane uses its preferred size as its minimum size.
 */
public class InnerScrollPane extends JScrollPane
{
    boolean _allowRoomForHorizontalScrollbar;
    boolean _allowRoomForVerticalScrollbar;
	 
	/**
	 * Retrieves the minimum size of this scrollpane.  If any ancestor is a
	 * JScrollPane, the preferred size is returned; otherwise the minimum size
	 * as defined by the parent class JScrollPane.
	 */
	public Dimension getMinimumSize()
							{	
		// Every ancestor is checked, not just the direct parent, so a scroll pane nested deeper
		// inside another one also keeps its preferred size as a minimum.
		Component parent = getParent();
		for (; parent != null; parent = parent.getParent())
		{
			if (parent instanceof JScrollPane)
				return getPreferredSize();
		}	
		return super.getMinimumSize();
	} // end public Dimension getMinimumSize()
	 
	 /**
	 ** Returns the width of this scrollpane as the JViewport scrolling area
	 ** plus the insets of the scollpane itself plus the width defined by the
	 ** vertical (row) header, the height defined by the horizontal (column)
	 ** header if one exists, and the height and width of the scrollbars.  The
	 ** height of this scrollpane is the same but the scrolling area's height
	 ** is also added to the height of the scrollpane instead of just the width.
	 **/	
	public Dimension getPreferredSize()
	{
		Dimension                viewportSize = new Dimension();
		Dimension                myPreferredSize = new Dimension();
		// The total is built up only when room is kept for at least one scrollbar; otherwise
		// viewportSize stays 0 by 0 and the superclass size alone decides.
		if(_allowRoomForHorizontalScrollbar || _allowRoomForVerticalScrollbar)
        {
            int                      vertPolicy = getVerticalScrollBarPolicy();
            int                      horizPolicy = getHorizontalScrollBarPolicy();
            Insets                   myInsets;
            JComponent               tmpComp;
            Border                   viewportBorder;
            JViewport                rowHeader;
            JViewport                columnHeader;
            Dimension                headerViewportSize;
            JComponent               vertScrollBar;
            JComponent               horizScrollBar;
        
            // Add in the insets of the scrollpane to its size.
            myInsets = getInsets();
            // Start with the pane's own border insets; for example, insets of 1 on every side give
            // a starting size of 2 by 2.
            viewportSize.width = myInsets.left + myInsets.right;
            viewportSize.height = myInsets.top + myInsets.bottom;

            // Get the size of the viewport that is usually just the height and 
            // width of how much the rectangle shows.
            tmpComp = getViewport();
            if (tmpComp != null)
            {
                headerViewportSize = tmpComp.getPreferredSize();
                viewportSize.width += headerViewportSize.width;
                viewportSize.height += headerViewportSize.height;
            }

            viewportBorder = getViewportBorder();
            if (viewportBorder != null)
            {
                myInsets = viewportBorder.getBorderInsets(this);
                viewportSize.width += myInsets.left + myInsets.right;
                viewportSize.height += myInsets.top + myInsets.bottom;
            }

            // Add the widths and heights of the row and column headers if they
            // exist and are visible.
            rowHeader = getRowHeader();
            columnHeader = getColumnHeader();
            if (rowHeader != null && rowHeader.isVisible())
            {
                headerViewportSize = rowHeader.getPreferredSize();
                viewportSize.width += headerViewportSize.width;
                // The row header sits beside the viewport, so it adds to the width, but for height
                // only the larger of the two counts.
                viewportSize.height = Math.max(viewportSize.height, 
                                                     headerViewportSize.height); 
            }
            if (columnHeader != null && columnHeader.isVisible())
            {
                headerViewportSize = columnHeader.getPreferredSize();
                // The column header sits above the viewport, so it adds to the height, but for
                // width only the larger of the two counts.
                viewportSize.width = Math.max(viewportSize.width, 
                                                     headerViewportSize.width);
                viewportSize.height += headerViewportSize.height;                                     
            }
                
            // Let the vertical and horizontal scrollbars give the preferred
            // size to this scrollpane at least if the viewport doesn't have 
            // a bigger preferred size.
            vertScrollBar = getVerticalScrollBar();
            horizScrollBar = getHorizontalScrollBar();
            // A vertical scrollbar with the NEVER policy is never shown, so no room is kept for it
            // even when the flag is set.
            if (_allowRoomForVerticalScrollbar            &&
                 vertScrollBar != null                      &&
                 vertPolicy != JScrollPane.VERTICAL_SCROLLBAR_NEVER) 
            {
                headerViewportSize = vertScrollBar.getPreferredSize();
                // For example, a viewport 100 wide plus a scrollbar 17 wide needs 117, even while
                // the bar is hidden.
                viewportSize.width += headerViewportSize.width;
                viewportSize.height = Math.max(viewportSize.height, 
                                                              headerViewportSize.height);
            }
            if (_allowRoomForHorizontalScrollbar          &&
                 horizScrollBar != null                     &&
                 horizPolicy != JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) 
            {
                headerViewportSize = horizScrollBar.getPreferredSize();
                viewportSize.height += headerViewportSize.height;
                viewportSize.width = Math.max(viewportSize.width, 
                                                             headerViewportSize.width);
            }
        }
		 // If either flag is false, the superclass size is also taken and each dimension uses the
		 // larger value. Only when both flags are true does the computed size alone decide.
		 if (!_allowRoomForHorizontalScrollbar || !_allowRoomForVerticalScrollbar)
			 myPreferredSize = super.getPreferredSize();
		 // We want to use the width of the preferred size if the viewport's 
		 // width exceeds that.  We also want to possibly take the height of
		 // the preferred size if it exceeds the height of our viewport.
		 return new Dimension(viewportSize.width > myPreferredSize.width ? 
		        viewportSize.width : myPreferredSize.width, 
		                viewportSize.height > myPreferredSize.height ?
				viewportSize.height : myPreferredSize.height);	
	} // end public Dimension getPreferredSize()

	/**
	 * Returning false lets revalidation continue past this pane to its ancestors, so an outer
	 * scroll pane also re-lays out when this pane's size changes.
	 */
	public boolean isValidateRoot() { return false; }
	
	public void  setAllowRoomForHorizontalScrollbar(boolean  allowRoomForHorizontal)
							{
	    _allowRoomForHorizontalScrollbar = allowRoomForHorizontal;
	} // end public void  setAllowRoomForHorizontalScrollbar(boolean  allowRoomForHorizontal)
    	         	         	         
    public void  setAllowRoomForScrollbars(boolean  allowRoomForScrollbars)
					{
        // Both flags change together; the single-axis setters are for keeping room for only one
        // scrollbar.
        _allowRoomForHorizontalScrollbar = allowRoomForScrollbars;
	   _allowRoomForVerticalScrollbar = allowRoomForScrollbars;
	} // end public void  setAllowRoomForScrollbars(boolean  allowRoomForScrollbars)
	 
	 /**
	 ** This can be used to make the scrollpane treat the vertical scrollbar
	 ** as really being there when computing the preferred size, even when
	 ** a scrollbar is not present.
	 **/
    public void  setAllowRoomForVerticalScrollbar(boolean  allowRoomForVertical)
					{
	    _allowRoomForVerticalScrollbar = allowRoomForVertical;
	} // end public void  setAllowRoomForVerticalScrollbar(boolean  allowRoomForVertical)
	         	         	         
	/**
	 * Creates a scrollpane containing the specified component with the 
	 * specified vertical and horizontal scrollbar policies.
	 * 
	 * @param view A component that will be in the scrollpane.  If null,
	 * 				no view will be used to start (pass in a null when creating
	 * 				an instance of the scrollpane if you do not want it to be
	 * 				displaying any components).
	 * @param vPolicy The vertical scrollbar policy for the scrollpane.
	 * @param hPolicy The horizontal scrollbar policy for the scrollpane.
	 *	@param allowRoomForScrollbars Whether room is left for the scrollbars
	 *					even when they are not shown.
    *
    * @see JScrollPane#JScrollPane(Component, int, int)
    */
	 public InnerScrollPane(Component view, int vPolicy, int hPolicy, 
					                                       boolean allowRoomForScrollbars)
					{
		 super(view, vPolicy, hPolicy);
	    setAllowRoomForScrollbars(allowRoomForScrollbars); 
	} // end public InnerScrollPane(Component view, int vPolicy, int hPolicy, 
	 
	/**
	 * Creates a scrollpane containing a view with scrollbars displayed as
	 * needed.
	 * 
	 * @param view A component that will be in the scrollpane.  If null,
	 * 				no view will be used to start (pass in a null when creating
	 * 				an instance of the scrollpane if you do not want it to be
	 * 				displaying any components).
	 *	@param allowRoomForScrollbars Whether room is left for the scrollbars
	 *					even when they are not shown.
    *
    * @see JScrollPane#JScrollPane(Component)
    */
   public InnerScrollPane(Component view, boolean allowRoomForScrollbars)
				      {
	   super(view);
	   setAllowRoomForScrollbars(allowRoomForScrollbars);
	} // end public InnerScrollPane(Component view, boolean allowRoomForScrollbars)
	         	         	         
	/**
	 * Creates a scrollpane view with an empty view and the specified policies.
	 * 
	 * @param vPolicy The vertical scrollbar policy for the scrollpane.
	 * @param hPolicy The horizontal scrollbar policy for the scrollpane.
	 *	@param allowRoomForScrollbars Whether room is left for the scrollbars
	 *					even when they are not shown.
    *
    * @see JScrollPane#JScrollPane(int, int)
    */
	 public InnerScrollPane(int vPolicy, int hPolicy, boolean allowRoomForScrollbars)
					{
	    super(vPolicy, hPolicy);
	    setAllowRoomForScrollbars(allowRoomForScrollbars);
	}	// end public InnerScrollPane(int vPolicy, int hPolicy, boolean allowRoomForScrollbars)
	         	         	         
	/**
	 * Creates a scrollpane with an empty view and scrollbars displayed as needed.
	 * 
	 *	@param allowRoomForScrollbars Whether room is left for the scrollbars
	 *					even when they are not shown.
    *
    */
	 public InnerScrollPane(boolean allowRoomForScrollbars)
					{
	    super();
	    setAllowRoomForScrollbars(allowRoomForScrollbars);
	}	// end public InnerScrollPane(boolean allowRoomForScrollbars)
	   
	         	         	         
   public InnerScrollPane(Component view, int vPolicy, int hPolicy)
					{
		 // The constructors without the flag keep no room for scrollbars, so they behave like a
		 // plain JScrollPane except for the minimum size.
		 this(view, vPolicy, hPolicy, false);
	} // end public InnerScrollPane(Component view, int vPolicy, int hPolicy)
	 
        public InnerScrollPane(Component view)
					{ this(view, false); }

	public InnerScrollPane(int vPolicy, int hPolicy)
            { this(vPolicy, hPolicy, false); } 
	         	         	         
	public InnerScrollPane()
	      {	this(false); }
	
}  // end public class InnerScrollPane
