package com.dranotia.markvision.tasks.customview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of the custom view being edited (CustomViewPanel): each part keeps the place and size it
 * was given (loaded, added or dragged), and the panel is as large as its parts reach, so that its
 * scroll pane reaches them all.
 */
class CustomViewLayout implements LayoutManager
{
    /**
     * Nothing is recorded here; every size is computed from the parent's current parts.
     */
    public void addLayoutComponent(String name, Component component)
    {
    }

    public void removeLayoutComponent(Component component)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();
        Dimension size = new Dimension(0, 0);
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component part = parent.getComponent(i);
            // The size is the far right and bottom edges over all parts, starting from 0, so a
            // part at negative x or y adds nothing. For example, a part at x 40 with width 100
            // needs width 140, plus the insets.
            size.width = Math.max(size.width, part.getX() + part.getWidth());
            size.height = Math.max(size.height, part.getY() + part.getHeight());
        }
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        // The minimum equals the preferred size, so the panel is never squeezed below its parts
        // and the scroll pane can reach them all.
        return preferredLayoutSize(parent);
    }

    /** The parts stay where they are. */
    public void layoutContainer(Container parent)
    {
    }
}
