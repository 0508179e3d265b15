/*
 * Renders text with one brace-marked span as an underlined HTML link, and fires ActionListeners
 * when that span is clicked or space is pressed. setText strips the braces and escape backslashes,
 * records the span in the stripped text and hands HTML markup to WrappedLabel. The mouse listener
 * compares the character under the pointer with that span to pick the cursor and to decide whether
 * a release counts as a click. Focus changes repaint, so paint can draw or clear a focus rectangle
 * using the look-and-feel settings cached by setUI.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.accessibility.AccessibleText;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * a label which displays text which may contain a hyperlink
 * <br>
 * text is placed between "{" and "}" braces and any braces which should not delimit
 * a link must be escaped by prepending a "\"
 * eg: <code>"This text contains a {link.}\{This won't be a link\}"</code>
 *
 * @see     ActionListener
 */
public class LinkLabel extends WrappedLabel {

    /**
     * Listeners are called in registration order; a listener added twice is called twice.
     */
    LinkedList _listeners;
    String _actionCommand;
    String _originalLinkText;
    /**
     * Span bounds in the stripped text, set by setText; the end defaults to the text length when
     * no closing brace is found.
     */
    int _linkStartIndex;
    int _linkEndIndex;
    boolean _windows;
    Color _focusColor;
    boolean _paintFocus;
    boolean _allowWrapping;

    public LinkLabel(String text, Icon icon, int alignment) {
        super(text, icon, alignment);

        _listeners = new LinkedList();
        _actionCommand = null;
        _paintFocus = true;
        _allowWrapping = true;

        MouseInputAdapter mouseListener;

        mouseListener = new MouseInputAdapter() {
            public void mouseDragged(MouseEvent event) {
                Cursor cursor;
                AccessibleText accessibleText;
                int index;

                accessibleText = getAccessibleContext().getAccessibleText();
                // Character index under the pointer, as reported by the label's accessible text; a
                // hand cursor shows when it falls within the link span.
                index = accessibleText.getIndexAtPoint(event.getPoint());

                cursor = (index >= _linkStartIndex && index <= _linkEndIndex) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor();
                setCursor(cursor);
            }

            public void mouseMoved(MouseEvent event) {
                mouseDragged(event);
            }

            public void mousePressed(MouseEvent event) {
                // Pressing takes focus, so the space-key handler works and paint draws the focus
                // rectangle.
                requestFocus();
            }

            public void mouseReleased(MouseEvent event) {
                AccessibleText accessibleText;
                int index;

                accessibleText = getAccessibleContext().getAccessibleText();
                index = accessibleText.getIndexAtPoint(event.getPoint());

                // Only a single, non-popup click released over the link fires.
                if (!event.isPopupTrigger() &&
                    event.getClickCount() == 1 &&
                    index >= _linkStartIndex && index <= _linkEndIndex) {

                    doClick();
                }
            }
        };
        addMouseMotionListener(mouseListener);
        addMouseListener(mouseListener);

        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                // Space fires on release wherever the pointer is, with no check of the link span.
                if (event.getKeyCode() == KeyEvent.VK_SPACE) {
                    doClick();
                }
            }
        });

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event) {
                // Gaining and losing focus both repaint, so paint can add or remove the focus
                // rectangle.
                repaint();
            }

            public void focusLost(FocusEvent event) {
                focusGained(event);
            }
        });
    }

    public LinkLabel(String text, int alignment) {
        this(text, null, alignment);
    }

    public LinkLabel(String text) {
        this(text, null, LEADING);
    }

    public LinkLabel() {
        this(null, null, LEADING);
    }

    public void addActionListener(ActionListener listener) {
        _listeners.add(listener);
    }

    /**
     * generates an ActionEvent to fire all ActionListeners
     */
    public void doClick() {
        ActionEvent actionEvent;
        Iterator listeners;

        // The command is null until setActionCommand is called; one event object is shared by
        // every listener.
        actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, _actionCommand);
        for (listeners = _listeners.iterator(); listeners.hasNext(); ) {
            ((ActionListener)listeners.next()).actionPerformed(actionEvent);
        }
    }

    public String getActionCommand() {
        return(_actionCommand);
    }

    /**
     * returns the non-styled text
     */
    public String getUnformattedText() {
        // Holds the brace-marked input, escapes included, because setText writes it after
        // super.setText.
        return(_originalText);
    }

    public boolean isFocusPainted() {
        return _paintFocus;
    }

    public boolean isFocusTraversable() {
        return isEnabled();
    }

    /**
     * returns whether text wrapping is allowed
     */
    public boolean isWrappingAllowed() {
        return(_allowWrapping);
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);

        if (hasFocus() && _paintFocus) {
            Color color;
            Dimension size;

            color = graphics.getColor();
            graphics.setColor(_focusColor);

            size = getSize();

            // Windows draws a dashed rectangle over the full bounds. Other looks draw a solid one
            // a pixel smaller, so its right and bottom edges stay inside the component, and the
            // previous color is restored afterwards.
            if (_windows) {
                BasicGraphicsUtils.drawDashedRect(graphics, 0, 0, size.width, size.height);
            } else {
                graphics.drawRect(0, 0, size.width - 1, size.height - 1);
            }

            graphics.setColor(color);
        }
    }

    public void removeActionListener(ActionListener listener) {
        _listeners.remove(listener);
    }

    public void setActionCommand(String actionCommand) {
        _actionCommand = actionCommand;
    }

    public void setFocusPainted(boolean paint) {
        _paintFocus = paint;
    }

    /**
     * sets the label text, converting any {...} delimited links
     */
    public void setText(String text) {
        String originalText;
        String newText;

        originalText = text;

        Font font = getFont();

        // With no font or no text, the label gets null text and an empty 0..0 span.
        if (font == null || text == null) {
            newText = null;
            _linkStartIndex = 0;
            _linkEndIndex = 0;
        } else {
            int index;

            _linkStartIndex = 0;
            // -1 marks that no closing brace was found, so the end can default to the text length
            // below.
            _linkEndIndex = -1;

            // find the link start
            for (index = text.indexOf("{", 0); index != -1; index = text.indexOf("{", index + 1)) {
                // An escaped brace keeps the brace and drops the backslash. An unescaped one is
                // removed and its index recorded, so when there are several the last one wins. For
                // example, "See {help} now" becomes "See help} now" with start 4.
                if (index != 0 && text.charAt(index - 1) == '\\') {
                    text = text.substring(0, index - 1) + text.substring(index);
                } else {
                    _linkStartIndex = index;
                    text = text.substring(0, index) + text.substring(index + 1);
                }
            }

            // find the link end
            for (index = text.indexOf("}", 0); index != -1; index = text.indexOf("}", index + 1)) {
                if (index != 0 && text.charAt(index - 1) == '\\') {
                    text = text.substring(0, index - 1) + text.substring(index);
                } else {
                    // Continuing the example, the "}" at 8 is removed, giving "See help now" with
                    // end 8, so the link is "help". Without any "{", the start stays 0.
                    _linkEndIndex = index;
                    text = text.substring(0, index) + text.substring(index + 1);
                }
            }
            if (_linkEndIndex == -1) {
                _linkEndIndex = text.length();
            }

            // build the new text
            newText = "" +
                    ((_allowWrapping) ? "" : "<nobr>") +
                    text.substring(0, _linkStartIndex) +
                    "<font face=\"" + font.getName() + "\"" +
                    " color=\"" + ((isEnabled()) ? "blue" : "gray") + "\">" +
                    ((font.isBold()) ? "<b>" : "") +
                    ((font.isItalic()) ? "<i>" : "") +
                    "<u>" +
                    text.substring(_linkStartIndex, _linkEndIndex) +
                    "</u>" +
                    ((font.isBold()) ? "</b>" : "") +
                    ((font.isItalic()) ? "</i>" : "") +
                    "</font>" +
                    text.substring(_linkEndIndex) +
                    ((_allowWrapping) ? "" : "</nobr>");
        }

        super.setText(newText);
        _originalText = originalText;
    }

    public void setUI(LabelUI ui) {
        super.setUI(ui);

        // Caches look-and-feel choices for paint whenever a UI delegate is installed, so
        // reinstalling the UI refreshes them.
        _windows = UIManager.getLookAndFeel().getName().equals("Windows");
        _focusColor = UIManager.getColor("Button.focus");
    }

    public void setWrappingAllowed(boolean allowWrap) {
        _allowWrapping = allowWrap;
    }
}
// end LinkLabel.java
