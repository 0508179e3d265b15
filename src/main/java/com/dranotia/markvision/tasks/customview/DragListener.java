package com.dranotia.markvision.tasks.customview;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
* Used to drag the labels for this panel on the GUI.
*/
class DragListener extends MouseInputAdapter
{
    // Data members
    private final ViewComponent component;
    /**
     * Grab point, snapped to the 10 pixel grid, in the component's own coordinates.
     */
    Point _start;
    /**
     * Once set, movement continues until release even inside the 5 pixel threshold.
     */
    boolean _dragging;

    // Called when the mouse is dragged.  This moves the component to the new location.
    public void mouseDragged(MouseEvent e)
    {
        // Only drag if enabled and selected.  Start dragging only if the mouse
        // has moved far enough.
        if (component.isEnabled() && component._selected &&
            (_dragging ||
             _start.x - e.getX() > 5 || e.getX() - _start.x > 5
             || _start.y - e.getY() > 5 || e.getY() - _start.y > 5))
        {
            // This is a drag
            _dragging = true;

            // Update the position of this component
            Rectangle bounds = component.getBounds();
            // Rounding to the nearest multiple of 10 keeps positions on a grid; 14 becomes 10 and
            // 15 becomes 20.
            Point here = SwingUtilities.convertPoint(component, new Point((e.getX() + 5) / 10 * 10,
                                                                     (e.getY() + 5) / 10 * 10), component.getParent());

            // Subtracting the grab point keeps the same spot under the cursor.
            bounds.x = here.x - _start.x;
            bounds.y = here.y - _start.y;

            // Moves that would put the component left of or above the parent origin are ignored.
            if (bounds.x >= 0 && bounds.y >= 0 && bounds.width > 0 && bounds.height > 0)
            {
                // Update the location and force a redraw
                component.setBounds(bounds);
                component.invalidate();
                component.revalidate();
                component.repaint();
            }
        }
    }

    // Called when the mouse is pressed.
    public void mousePressed(MouseEvent e)
    {
        // Only respond if we are enabled
        if (component.isEnabled())
        {
            // Set the component to be the component with focus
            component.requestFocus();

            // Save off the start point
            _start = new Point((e.getX() + 5) / 10 * 10, (e.getY() + 5) / 10 * 10);

            // Raise this component to the front
            Container parent = component.getParent();
            // Re-adding at index 0 puts the component first in the parent, so it paints on top.
            parent.remove(component);
            parent.add(component, 0);
        }
    }

    // Called when the mouse is released.
    public void mouseReleased(MouseEvent e)
    {
        // The next drag must again pass the 5 pixel threshold.
        _dragging = false;
    }

    // Constructor
    DragListener(ViewComponent component)
    {
        // Each component gets its own listener, used for both mouse and motion events.
        this.component = component;
    }
}
