/*
 * A Swing check box with three states (unselected, selected and indeterminate) that keeps its
 * state in its own _state field rather than in the button model, so isSelected and setSelected
 * read and write that field. Callers can record a boolean per object through setSelected(Object,
 * boolean). The TSSettings table then decides whether those values agree, and mixed values give
 * the indeterminate state. A user click reaches the item listener installed by the constructor,
 * which steps _state on. The inner icons read _state and the model on each paint to draw the box.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Tri state check box.
 * Uses APIs identical to JCheckBox, with the addition
 * of object based setSelected(), removeObject(),
 * clearState(), and getState() functions.
 */
public class TSCheckBox
    extends JCheckBox
{
    /** State object for unselected state */
    public static final int STATE_UNSELECTED = 0;

    /** State object for selected state */
    public static final int STATE_SELECTED = 1;

    /** State object for indeterminate state */
    public static final int STATE_INDETERMINATE = 2;

    /** Current state */
    int _state = STATE_UNSELECTED;

    /** Object settings */
    TSSettings _settings = new TSSettings(new Boolean(false));

    /** Clear all object settings */
    public void clearState()
    {
        // Forgets every recorded object, so a later setSelected(Object, boolean) starts a fresh
        // comparison; the three calls make Swing lay out and repaint the box.
        _state = STATE_UNSELECTED;
        _settings.removeAllSettings();
        invalidate(); revalidate(); repaint();
    }

    /** Returns the current state of the checkbox */
    public int getState() { return _state; }

    /** Overrides JCheckBox isSelected() function. */
    public boolean isSelected()
    {
        // Indeterminate counts as not selected here; use getState to tell it apart from
        // unselected.
        return _state == STATE_SELECTED;
    }

    /** Remove setting for object. */
    public void removeObject(Object o)
    {
        // Only an indeterminate box reacts. If the remaining values now agree, the state takes
        // their common value, and an emptied table yields the default false, so unselected. A
        // selected or unselected box keeps its state even when its last object goes.
        _settings.removeSetting(o);

        // Reflect setting changes
        if (_state == STATE_INDETERMINATE)
        {
            // Are there still mixed settings
            if (!_settings.isIndeterminate())
            {
                // Settings are no longer mixed
                _state = ((Boolean)_settings.
                    getCurrentSetting()).booleanValue()?
                    STATE_SELECTED :
                    STATE_UNSELECTED;
                invalidate(); revalidate(); repaint();
            }
        }
    }

    /** Set single indeterminate icon. */
    public void setIcon(Icon i)
    {
        // The same icon serves every button state, so no separate selected or rollover image is
        // ever shown; the icon itself checks _state and the model while painting.
        super.setIcon(i);
        setDisabledIcon(i);
        setDisabledSelectedIcon(i);
        setPressedIcon(i);
        setRolloverIcon(i);
        setRolloverSelectedIcon(i);
        setSelectedIcon(i);
    }

    /** Overrides JCheckBox setSelected() function. */
    public void setSelected(boolean selected)
    {
        // Sets only _state, not the button model, so no item event fires and the click listener's
        // cycle is not triggered; recorded object settings are left as they were.
        _state = selected?STATE_SELECTED:STATE_UNSELECTED;
        invalidate(); revalidate(); repaint();
    }

    /** Sets button state for object. */
    public void setSelected(Object o, boolean selected)
    {
        // A repeated key replaces that object's earlier value. Example: A true then B false makes
        // the table mixed, so the box becomes indeterminate; B true afterwards makes both agree
        // and the box selected.
        _settings.addSetting(o,new Boolean(selected));

        // Update selected state
        if (_settings.isIndeterminate())
        {
            // Multiple settings
            _state = STATE_INDETERMINATE;
        }
        else
        {
            // Use single setting
            _state = selected?STATE_SELECTED:STATE_UNSELECTED;
        }
        invalidate(); revalidate(); repaint();
    }

    /** Default constructor. */
    public TSCheckBox()
    {
        this("");
    }

    /** Constructor based on icon type. */
    public TSCheckBox(String text)
    {
        super(text);

        // The icon is chosen once from the look-and-feel ID current at construction; any ID other
        // than Windows or Motif gets the Metal drawing.
        String ui = UIManager.getLookAndFeel().getID();
        if (ui.equals("Windows"))
        {
            setIcon(new WindowsIcon());
        }
        else if (ui.equals("Motif"))
        {
            setIcon(new MotifIcon());
        }
        else
        {
            setIcon(new MetalIcon());
        }

        // A click changes the model's selection, which fires this listener; it ignores the event's
        // value and steps _state instead. With mixed object settings a click cycles indeterminate,
        // unselected, selected, indeterminate; without them it toggles selected and unselected.
        addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Update state item
                switch (_state)
                {
                    case STATE_SELECTED:
                        // Returning to indeterminate only while recorded objects still disagree
                        // lets the user get the mixed view back.
                        _state =
                            _settings.isIndeterminate()?
                            STATE_INDETERMINATE :
                            STATE_UNSELECTED;
                        break;
                    case STATE_UNSELECTED:
                        _state = STATE_SELECTED;
                        break;
                    case STATE_INDETERMINATE:
                        _state = STATE_UNSELECTED;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // Lookup icons for various UI look and feels

    class WindowsIcon
        implements Icon
    {
        int csize = 13;

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Reads the enclosing box's model and _state, not those of the component c passed in.
            ButtonModel model = getModel();
            g.setColor(UIManager.getColor("CheckBox.background"));
            g.fill3DRect(x, y, csize, csize, false);
            g.setColor(UIManager.getColor("CheckBox.shadow"));
            g.fill3DRect(x+1, y+1, csize-2, csize-2, false);
            // The face stays in the background colour when pressed and armed, disabled or
            // indeterminate, so an indeterminate box shows its check on a dimmed face instead of
            // the highlight colour.
            if ((model.isPressed() && model.isArmed()) ||
                !model.isEnabled() ||
                _state == STATE_INDETERMINATE)
            {
                g.setColor(UIManager.getColor("CheckBox.background"));
            }
            else
            {
                g.setColor(UIManager.getColor("CheckBox.highlight"));
            }
            g.fillRect(x+2, y+2, csize-4, csize-4);
            // Only a disabled indeterminate box draws its check in the lighter shadow colour.
            if (!model.isEnabled() && _state == STATE_INDETERMINATE)
            {
                g.setColor(UIManager.getColor("CheckBox.shadow"));
            }
            else
            {
                g.setColor(UIManager.getColor("CheckBox.darkShadow"));
            }

            // Draw symbol
            if (_state==STATE_SELECTED ||
                _state==STATE_INDETERMINATE)
            {
                // The runs span x+3 to x+9 and y+3 to y+9 inside the 13-pixel box.
                g.drawLine(x+9, y+3, x+9, y+3);
                g.drawLine(x+8, y+4, x+9, y+4);
                g.drawLine(x+7, y+5, x+9, y+5);
                g.drawLine(x+6, y+6, x+8, y+6);
                g.drawLine(x+3, y+7, x+7, y+7);
                g.drawLine(x+4, y+8, x+6, y+8);
                g.drawLine(x+5, y+9, x+5, y+9);
                g.drawLine(x+3, y+5, x+3, y+5);
                g.drawLine(x+3, y+6, x+4, y+6);
            }
        }

        public int getIconWidth()
        {
            return csize;
        }

        public int getIconHeight()
        {
            return csize;
        }
    }

    class MotifIcon
        implements Icon
    {
        int csize = 13;
        /**
         * These colours are read from UIManager once, when the icon is built, and reused on every
         * paint.
         */
        Color control = UIManager.getColor("control");
        Color foreground = UIManager.getColor("CheckBox.foreground");
        Color shadow = UIManager.getColor("controlShadow");
        Color highlight = UIManager.getColor("controlHighlight");
        Color lightShadow = UIManager.getColor("controlLightShadow");

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            ButtonModel model = getModel();
            boolean pressed = model.isPressed();
            boolean armed = model.isArmed();
            // Indeterminate counts as selected, so it gets the same bezel and check as selected
            // and differs only in the check colour.
            boolean selected =
                _state==STATE_UNSELECTED?false:true;

            // Prevent text from overlapping check box
            x += 2;

            // Pressed with armed differing from selected gives the plain sunken bezel; pressed
            // with armed matching selected gives the control-filled one; any unpressed selected
            // box gets the check; an unpressed unselected box gets the raised outline.
            if (pressed && !armed && selected ||
                pressed && armed && !selected)
            {
                drawCheckBezel(g, x, y, csize, true, false, false);
            }
            else if (pressed && !armed && !selected ||
                     pressed && armed && selected)
            {
                drawCheckBezel(g, x, y, csize, true, true, false);
            }
            else if (!pressed && armed && selected ||
                     !pressed && !armed && selected)
            {
                drawCheckBezel(g, x, y, csize, false, false, true);
            }
            else
            {
                drawCheckBezelOut(g, x, y, csize);
            }
        }

        /**
         * Returns the width of this icon.
         *
         * @return <code>csize</code> value.
         * @see Icon#getIconWidth
         */
        public int getIconWidth()
        {
            return csize;
        }

        /**
         * Returns the height of this icon.
         *
         * @return <code>csize</code> value.
         * @see Icon#getIconHeight
         */
        public int getIconHeight()
        {
            return csize;
        }

        /**
         * Highlight on the top and left edges, shadow on the bottom and right; the translation and
         * colour are put back afterwards.
         */
        protected void drawCheckBezelOut
            (Graphics g, int x, int y, int  size)
        {
            int width = size;
            int height = size;
            Color oldColor = g.getColor();

            g.translate(x, y);
            g.setColor(highlight);
            g.drawLine(0, 0, 0, height-1);
            g.drawLine(1, 0, width-1, 0);

            g.setColor(shadow);
            g.drawLine(1, height-1, width-1, height-1);
            g.drawLine(width-1, height-1, width-1, 1);
            g.translate(-x, -y);
            g.setColor(oldColor);
        }

        /**
         * The focused flag picks the face colour and swaps highlight and shadow on the edges; out
         * adds a second, inner edge line on each side; checked adds the check.
         */
        protected void drawCheckBezel
            (Graphics g, int x, int y, int size, boolean out,
             boolean focused, boolean checked)
        {
            Color oldColor = g.getColor();

            g.translate(x, y);
            if (focused)
            {
                g.setColor(control);
                g.fillRect(0, 0, size, size);
            }
            else
            {
                g.setColor(lightShadow);
                g.fillRect(0, 0, size, size);
            }

            g.setColor((focused) ? shadow : highlight);
            g.drawLine(1, size-1, size-2, size-1);
            if (out)
            {
                g.drawLine(2, size-2, size-3, size-2);
                g.drawLine(size-2, 2, size-2, size-1);

                g.setColor((focused) ? highlight : shadow);
                g.drawLine(1, 2, 1, size-2);
                g.drawLine(1, 1, size-3, 1);

                g.setColor(focused ? shadow : highlight);
            }
            g.drawLine(size-1, 1, size-1, size-1);

            g.setColor((focused) ? highlight : shadow);
            g.drawLine(0, 1, 0, size-1);
            g.drawLine(0, 0, size-1, 0);

            // Draw check box
            if (checked)
            {
                // Only selected and indeterminate reach this point, and the indeterminate check is
                // drawn in shadow.
                g.setColor(_state == STATE_SELECTED ?
                           foreground : shadow);
                // Shrinking the local size shifts the check: with 13 it becomes 11, so strokes run
                // from x=11 down to x=1; the final translate uses x and y, so it is unaffected.
                size -= 2;
                g.drawLine(size, 1, size, 2);
                g.drawLine(size-1, 2, size-1, 3);
                g.drawLine(size-2, 3, size-2, 4);
                g.drawLine(size-3, 4, size-3, 6);
                g.drawLine(size-4, 5, size-4, 8);
                g.drawLine(size-5, 6, size-5, 10);
                g.drawLine(size-6, 7, size-6, 10);
                g.drawLine(size-7, 6, size-7, 9);
                g.drawLine(size-8, 5, size-8, 8);
                g.drawLine(size-9, 5, size-9, 7);
                g.drawLine(size-10, 6, size-10, 6);
            }

            g.translate(-x, -y);
            g.setColor(oldColor);
        }
    }

    class MetalIcon
        implements Icon
    {
        int csize = 13;

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Unlike the other two icons, this one reads the model of the component being painted.
            ButtonModel model = ((AbstractButton)c).getModel();

            if (model.isEnabled())
            {
                // Paint border
                if (model.isPressed() && model.isArmed())
                {
                    g.setColor(MetalLookAndFeel.getControlShadow());
                    g.fillRect(x, y, csize-1, csize-1);
                    drawPressed3DBorder(g, x, y);
                }
                else
                {
                    drawFlush3DBorder(g, x,y);
                }
                // Selected draws the check in the control-info colour; indeterminate falls to
                // control shadow, giving a greyed check.
                g.setColor(_state==STATE_SELECTED?
                           MetalLookAndFeel.getControlInfo() :
                           MetalLookAndFeel.getControlShadow());
            }
            else
            {
                // Disabled mode; plain outline only
                g.setColor(MetalLookAndFeel.getControlShadow());
                g.drawRect(x, y, csize-1, csize-1);
            }

            // Paint check
            if (_state != STATE_UNSELECTED)
            {
                // With csize 13: a 2 by 5 block at (x+3, y+5) plus diagonals from (x+9, y+3) to
                // (x+5, y+7) and from (x+9, y+4) to (x+5, y+8).
                g.fillRect(x+3, y+5, 2, csize-8);
                g.drawLine(x+(csize-4), y+3, x+5, y+(csize-6));
                g.drawLine(x+(csize-4), y+4, x+5, y+(csize-5));
            }
        }

        public int getIconWidth()
        {
            return csize;
        }

        public int getIconHeight()
        {
            return csize;
        }

        /**
         * A dark 12 by 12 outline, a highlight outline one pixel down and right, then two corner
         * pixels in the control colour; the translation is undone but the colour stays set.
         */
        protected void drawFlush3DBorder(Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(MetalLookAndFeel.getControlDarkShadow());
            g.drawRect(0, 0, csize-2, csize-2);
            g.setColor(MetalLookAndFeel.getControlHighlight());
            g.drawRect(1, 1, csize-2, csize-2);
            g.setColor(MetalLookAndFeel.getControl());
            g.drawLine(0, csize-1, 1, csize-2);
            g.drawLine(csize-1, 0, csize-2, 1);
            g.translate(-x, -y);
        }

        protected void drawPressed3DBorder(Graphics g, int x, int y)
        {
            g.translate(x, y);
            // The translations stack, since the flush border translates again from the new origin,
            // and each is undone in turn; the shadow lines then darken the inner top and left
            // edges.
            drawFlush3DBorder(g, 0, 0);
            g.setColor(MetalLookAndFeel.getControlShadow());
            g.drawLine(1, 1, 1, csize-2);
            g.drawLine(1, 1, csize-2, 1);
            g.translate(-x, -y);
        }


    }
}
