/*
 * Label that joins keyboard focus traversal while it is enabled and draws a focus outline over
 * itself when focused. The listener added by initialize repaints on each focus change so paint can
 * draw or erase the outline; each constructor calls initialize after the MVPLabel constructor has
 * set up text or icon.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * The <code>MVPFocusableLabel</code> behaves just like the
 * <code>MVPLabel</code> except that it can receive focus and be included
 * in focus traversal.
 */
public class MVPFocusableLabel extends MVPLabel
{
    private void initialize()
    {
        addFocusListener(
                    new FocusListener()
                    {
                        public void focusGained(FocusEvent fe)
                        {
                            repaint();
                        }

                        public void focusLost(FocusEvent fe)
                        {
                            repaint();
                        }
                    });
    }


    /**
     * Tying focusability to the enabled state drops a disabled label out of tab traversal with no
     * extra bookkeeping.
     */
    public boolean isFocusable()
    {
        return isEnabled();
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        if (hasFocus())
        {
            Color oldColor = g.getColor();

            g.setColor(UIManager.getColor("Button.focus"));

            Dimension d = getSize();

            // drawRect covers width+1 by height+1 pixels, hence the minus one to stay inside, e.g.
            // a 100x20 label gets an outline from (0,0) to (99,19).
            if (UIManager.getLookAndFeel().getName().equals("Windows"))
                BasicGraphicsUtils.drawDashedRect(g, 0, 0, d.width, d.height);
            else
                g.drawRect(0, 0, d.width - 1, d.height - 1);

            // Restoring the color keeps later painting on the same Graphics unaffected.
            g.setColor(oldColor);
        }
    }


    public MVPFocusableLabel()
    {
        super();
        initialize();
    }

    public MVPFocusableLabel(String text)
    {
        super(text);
        initialize();
    }

    public MVPFocusableLabel(Icon image, String alt)
    {
        super(image, alt);
        initialize();
    }
}
