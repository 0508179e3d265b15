package com.dranotia.markvision.tasks.customview;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPFocusableLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
* Label used to display a custom task.
*/
class ViewComponent extends MVPFocusableLabel
{
    /**
     * A single border instance is shared by every component.
     */
    static Border BORDER = BorderFactory.createEtchedBorder();

    // Data members
    String _task;
    /**
     * Read directly by DragListener to allow dragging only while selected.
     */
    boolean _selected = false;

    // Method to determine if component is selected.
    protected boolean isSelected()
    {
        return _selected;
    }

    // Method to persist to a list element.
    protected void save(ListElem elem)
    {
        MapElem component = new MapElem();
        // The saved keys must match the ones read by the MapElem constructor.
        component.addChild("task", new StringElem(_task));
        Rectangle bounds = getBounds();
        component.addChild("x", new IntegerElem(bounds.x));
        component.addChild("y", new IntegerElem(bounds.y));
        component.addChild("width", new IntegerElem(bounds.width));
        component.addChild("height", new IntegerElem(bounds.height));
        elem.add(component);
    }

    // Sets whether or not the component is enabled.
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // On re-enable the colour shown depends on the stored selection state.
        if (enabled)
            setSelected(_selected);
        else
        {
            setBackground(Color.lightGray);
            repaint();
        }
    }

    // Sets whether or not the component is selected.
    protected void setSelected(boolean selected)
    {
        _selected = selected;
        // Cyan marks selection, white no selection, and light grey a disabled component.
        setBackground(_selected ? Color.cyan : Color.white);
        revalidate();
        repaint();
    }

    // Creates a component for the given task
    protected ViewComponent(String task)
    {
        _task = task;

        // Set properties
        setRequestFocusEnabled(true);
        setBackground(Color.white);
        setBorder(BORDER);
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
        setText(_task);
        setToolTipText(_labelText);
        // -1 sets no mnemonic, so no key is underlined.
        setDisplayedMnemonic(-1);

        // Size component
        ConfigResource mv = ConfigResourceManager.getConfigResource("MarkVision");

        // The configured width wins only if it exceeds the text's preferred width; otherwise 10
        // pixels of padding are added. With a preferred width of 80, dx 100 gives 100 and dx 60
        // gives 90.
        int width = new Integer(mv.getValue("Tasks." + _task + ".customview.dx")).intValue() > getPreferredSize().width ?
            new Integer(mv.getValue("Tasks." + _task + ".customview.dx")).intValue() : getPreferredSize().width + 10;

        // The "dx" and "dy" values for the task must parse as integers, or a NumberFormatException
        // is thrown.
        setSize(new Dimension(width, new Integer(mv.getValue("Tasks." + _task + ".customview.dy")).intValue()));

        // Add the drag listener
        DragListener listener = new DragListener(this);
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    // Creates a component based on a saved version
    protected ViewComponent(MapElem component)
    {
        // Builds with the default size first, then replaces the bounds with the saved ones.
        this(((Element)component).getChild("task").stringValue());
        setBounds(((Element)component).getChild("x").intValue(), ((Element)component).getChild("y").intValue(), ((Element)component).getChild("width").intValue(), ((Element)component).getChild("height").intValue());
    }
}
