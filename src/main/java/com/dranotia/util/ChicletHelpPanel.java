/*
 * Shows the help text found under a key in the "Help" label resource as a draggable,
 * tooltip-styled floating panel with one label per wrapped line. The constructor first measures
 * every line-break segment to choose a wrap width of at least MAXIMUM_WIDTH. It then splits the
 * text on newlines and breaks each line into labels stacked in a single-column grid. One mouse
 * listener is shared by the panel and every label, so dragging works from anywhere on it.
 */
package com.dranotia.util;

import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

/**
 * a floating panel for wrapping longer help text
 *
 * @see     ChicletHelpButton
 */
public class ChicletHelpPanel extends FloatingPanel {

    /**
     * Lower bound in pixels for the wrap width; a single segment wider than this raises the width
     * to fit it.
     */
    static int MAXIMUM_WIDTH = 150;

    public ChicletHelpPanel(JComponent component, String key) {
        super(component);

        setLayout(new GridLayout(0, 1));

        setBackground(UIManager.getColor("ToolTip.background"));
        setBorder(BorderFactory.createCompoundBorder(
                    UIManager.getBorder("ToolTip.border"),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // used to allow dragging of the panel
        MouseInputAdapter mouseListener = new MouseInputAdapter() {

            Point _anchor;
            boolean _dragging;

            // Dragging starts only after the pointer moves more than 5 pixels from the press point
            // on either axis. After that, each drag event moves the panel by the offset from the
            // anchor. Anchor and event coordinates come from the same pressed component, because
            // the labels share this listener.
            public void mousePressed(MouseEvent event) {
                _anchor = event.getPoint();
                _dragging = false;
            }

            public void mouseDragged(MouseEvent event) {
                if (_dragging ||
                    event.getX() - _anchor.x > 5 || _anchor.x - event.getX() > 5 ||
                    event.getY() - _anchor.y > 5 || _anchor.y - event.getY() > 5) {

                    Point location;

                    _dragging = true;
                    location = getLocation();
                    setLocation(location.x + event.getX() - _anchor.x, location.y + event.getY() - _anchor.y);
                }
            }
        };
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);

        FontMetrics fontMetrics;
        BreakIterator lineWrap;
        String helpText;
        int maximum;
        StringTokenizer newlines;

        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(UIManager.getFont("ToolTip.font"));
        lineWrap = BreakIterator.getLineInstance();
        helpText = LabelResourceManager.getLabelResource("Help").getString(key);
        // Ends up as the larger of MAXIMUM_WIDTH and the widest single segment, so no break
        // opportunity is ever narrower than the wrap width.
        maximum = MAXIMUM_WIDTH;

        // find the widest line
        for (newlines = new StringTokenizer(helpText, "\n"); newlines.hasMoreTokens();) {
            String line;
            int index;
            int boundary;

            line = newlines.nextToken();
            lineWrap.setText(line);

            // lineWrap.first() is 0, so the first substring is empty; each later step measures one
            // segment between break opportunities, trailing spaces included.
            for (index = 0, boundary = lineWrap.first(); boundary != BreakIterator.DONE; boundary = lineWrap.next()) {
                int width;

                width = fontMetrics.stringWidth(line.substring(index, boundary));
                maximum = (width > maximum) ? width : maximum;

                index = boundary;
            }
        }

        // display the text
        boolean firstLine;
        JLabel label;
        // Newlines come back as tokens so that empty lines can be seen. After a text line, the
        // first "\n" only sets firstLine, and each further consecutive "\n" adds an empty label:
        // "A\n\nB" gives labels A, blank, B.
        for (firstLine = false, newlines = new StringTokenizer(helpText, "\n", true);
             newlines.hasMoreTokens();) {

            String line;
            int index;
            int boundary;

            line = newlines.nextToken();

            if (line.equals("\n")) {
                if (firstLine) {
                    label = new JLabel();
                    label.setFont(UIManager.getFont("ToolTip.font"));
                    label.setForeground(UIManager.getColor("ToolTip.foreground"));
                    label.addMouseListener(mouseListener);
                    label.addMouseMotionListener(mouseListener);
                    add(label);
                } else {
                    firstLine = true;
                }

                continue;
            }

            lineWrap.setText(line);

            for (index = 0, boundary = lineWrap.first(); boundary != BreakIterator.DONE; boundary = lineWrap.next()) {
                int width;

                width = fontMetrics.stringWidth(line.substring(index, boundary).trim());

                // Segments accumulate from index until their trimmed width exceeds maximum. That
                // label includes the segment that crossed the limit, and the next label starts
                // after it.
                if (width > maximum) {
                    label = new JLabel(line.substring(index, boundary).trim());
                    label.setFont(UIManager.getFont("ToolTip.font"));
                    label.setForeground(UIManager.getColor("ToolTip.foreground"));
                    label.addMouseListener(mouseListener);
                    label.addMouseMotionListener(mouseListener);
                    add(label);

                    index = boundary;
                }
            }

            // Emits whatever follows the last emitted boundary, so a line that never exceeded the
            // width becomes a single label.
            if (index < line.length()) {
                label = new JLabel(line.substring(index).trim());
                label.setFont(UIManager.getFont("ToolTip.font"));
                label.setForeground(UIManager.getColor("ToolTip.foreground"));
                label.addMouseListener(mouseListener);
                label.addMouseMotionListener(mouseListener);
                add(label);
            }

            firstLine = false;
        }

        // Sized to the grid's preferred size, which is as wide as its widest label, before it is
        // shown.
        setSize(getPreferredSize());
        show();
    }
}
