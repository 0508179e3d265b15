/*
 * Provides an integer entry control made of a text field with a vertical scroll bar beside it,
 * kept in step through an inverted mapping. A custom document filters typing, arrow keys step the
 * value with wrap-around, and moving the scroll bar rewrites the text. Each parseable text change
 * pushes the mirrored value back onto the bar and then notifies the registered action listeners.
 * When focus leaves, two focus listeners repair the text: unparseable text is restored to what it
 * held when focus arrived, and out-of-range numbers are replaced.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Spinner extends JPanel implements DocumentListener {
    /**
     * Action listeners notified, with an empty command string, after each document change that
     * leaves parseable text.
     */
    LinkedList _listeners = new LinkedList();
    JTextField _textField;
    JScrollBar _bar;

    /**
     * Inclusive bounds used by validation, arrow stepping and the inverted bar mapping.
     */
    int _minimum;
    int _maximum;

    /**
     * Created lazily by getAccessibleContext.
     */
    AccessibleContext _accessibleContext = null;

    public void changedUpdate(DocumentEvent e) { }

    /**
     * Maps text to bar position as minimum + maximum - text, so with range 1 to 12 the text 3 puts
     * the bar at 10. The bar is set only when it differs, which keeps the bar's own listener from
     * rewriting the text again. Empty or non-numeric text ends in the catch, leaving the bar alone
     * and notifying no one.
     */
    public void insertUpdate(DocumentEvent e) {
        try {
            int value = _minimum + _maximum - Integer.parseInt(_textField.getText());

            if (_bar.getValue() != value) {
                _bar.setValue(value);
            }

            for (Iterator i = _listeners.iterator(); i.hasNext(); ) {
                ((ActionListener) i.next()).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
        }
        catch (NumberFormatException ex) { }
    }

    /**
     * Deletions are handled like insertions. When setText replaces the text, the removal leaves
     * empty text and notifies no one, and the following insertion carries the new value.
     */
    public void removeUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    public void addActionListener(ActionListener l) {
        _listeners.add(l);
    }

    /**
     * Registers the listener on the panel and both children, so clicks on any part reach it;
     * removeMouseListener undoes all three.
     */
    public void addMouseListener(MouseListener l) {
        super.addMouseListener(l);
        _textField.addMouseListener(l);
        _bar.addMouseListener(l);
    }

    public void clearValue() {
        _textField.setText("");
    }

    /**
     * A point counts as inside when either child or the panel itself contains it.
     */
    public boolean contains(int x, int y) {
        return _textField.contains(x, y) || _bar.contains(x, y) || super.contains(x, y);
    }

    public AccessibleContext getAccessibleContext() {
        if (_accessibleContext == null) {
            _accessibleContext = new AccessibleSpinner(this);
        }
        return _accessibleContext;
    }

    public int getMaximum() {
        return _maximum;
    }

    public int getMinimum() {
        return _minimum;
    }

    public String getText() {
        return _textField.getText();
    }

    /**
     * Throws NumberFormatException for empty or non-numeric text; the result is not checked
     * against the range.
     */
    public int getValue() throws NumberFormatException {
        return Integer.parseInt(_textField.getText());
    }

    /**
     * True only when the text parses and lies within minimum to maximum inclusive.
     */
    public boolean isValueSet() {
        boolean valueSet = false;

        try {
            int value = getValue();
            valueSet = value >= _minimum && value <= _maximum;
        }
        catch (NumberFormatException ex) { }

        return valueSet;
    }

    public void removeActionListener(ActionListener l) {
        _listeners.remove(l);
    }

    public void removeMouseListener(MouseListener l) {
        super.removeMouseListener(l);
        _textField.removeMouseListener(l);
        _bar.removeMouseListener(l);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _textField.setEnabled(enabled);
        _bar.setEnabled(enabled);
    }

    /**
     * The JPanel constructor can call this while the text field and bar are still null.
     */
    public void setFont(Font font) {
        // Insure NullPointerException does not occur.
        try {
            _textField.setFont(font);
            _bar.setFont(font);
        }
        catch (NullPointerException ex) { }
    }

    public void setMaximum(int maximum) {
        _bar.setMaximum(maximum);
        _maximum = maximum;
    }

    public void setMinimum(int minimum) {
        _bar.setMinimum(minimum);
        _minimum = minimum;
    }

    public void setToolTipText(String tip) {
        super.setToolTipText(tip);
        _textField.setToolTipText(tip);
        _bar.setToolTipText(tip);
    }

    public void setValue(int value) {
        _textField.setText(String.valueOf(value));
        getValue();
    }

    /**
     * The column count is the longer of the two bound lengths and never fewer than 3; for bounds
     * -5 and 100 the lengths are 2 and 3, giving 3 columns.
     */
    protected void createTextField(int minimumLength, int maxLength) {
        if (minimumLength < 3) {
            minimumLength = 3;
        }

        _textField = new JTextField(minimumLength > maxLength ? minimumLength : maxLength);
    }

    /**
     * Construct a new Spinner instance.
     */
    public Spinner(int minimum, int maximum) {
        _minimum = minimum;
        _maximum = maximum;

        setLayout(new BorderLayout());

        createTextField(String.valueOf(_minimum).length(), String.valueOf(_maximum).length());
        add(_textField, BorderLayout.CENTER);

        // Rejects any insertion whose resulting text does not parse as an int or exceeds maximum,
        // so with maximum 12 typing 9 after 1 is refused. Values below minimum pass here and are
        // dealt with on focus loss.
        _textField.setDocument(new PlainDocument() {
            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                String testString = getText(0, offset) + str + getText(offset, getLength() - offset);
                if (testString.length() > 0) {
                    try {
                        int num = Integer.parseInt(testString);
                        if (num <= _maximum) {
                            super.insertString(offset, str, a);
                        }
                    }
                    catch (NumberFormatException e) { }
                }
                else {
                    super.insertString(offset, str, a);
                }
            }
        });

        // Up arrow adds one, wrapping from maximum or above to minimum; unparseable text is
        // treated as minimum - 1, so it becomes minimum.
        _textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int value;

                try {
                    value = Integer.parseInt(_textField.getText());
                }
                catch (NumberFormatException ex) {
                    value = _minimum - 1;
                }

                _textField.setText(value < _maximum ? String.valueOf(value + 1) : String.valueOf(_minimum));
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Down arrow mirrors this: minimum or below wraps to maximum, and unparseable text becomes
        // maximum.
        _textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int value;

                try {
                    value = Integer.parseInt(_textField.getText());
                }
                catch (NumberFormatException ex) {
                    value = _maximum + 1;
                }

                _textField.setText(value > _minimum ? String.valueOf(value - 1) : String.valueOf(_maximum));
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Remembers the text when focus arrives and restores it when focus leaves with unparseable
        // text. The document listener is detached during the restore, so it neither moves the bar
        // nor notifies listeners.
        _textField.addFocusListener(new FocusListener() {

            String _lastValue;

            public void focusGained(FocusEvent e) {
                _lastValue = getText();
            }

            public void focusLost(FocusEvent e) {
                try {
                    int num = Integer.parseInt(_textField.getText());
                }
                catch (NumberFormatException ex) {
                    _textField.getDocument().removeDocumentListener(Spinner.this);
                    _textField.setText(_lastValue);
                    _textField.getDocument().addDocumentListener(Spinner.this);
                }
            }
        });

        // A range of minimum - 1 to maximum + 1 with zero extent leaves one extra step at each end
        // for wrap-around. The initial value maximum corresponds to the text minimum under the
        // inverted mapping.
        _bar = new JScrollBar(JScrollBar.VERTICAL, _maximum, 0, _minimum - 1, _maximum + 1);
        // Matches the bar height to the text field.
        _bar.setPreferredSize(new Dimension(_bar.getPreferredSize().width, _textField.getPreferredSize().height));
        _bar.addAdjustmentListener(new AdjustmentListener() {
            // A vertical bar's value grows downward, so the text is minimum + maximum - value.
            // Stepping past either end wraps: with range 1 to 12, bar 0 gives 1, bar 13 gives 12
            // and bar 4 gives 9.
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // setText here can run while the document is still notifying insertUpdate, which
                // Swing rejects with IllegalStateException; that case is swallowed.
                try {
                    if (_bar.getValue() == _minimum - 1) {
                        _textField.setText(String.valueOf(_minimum));
                    }
                    else if (_bar.getValue() == _maximum + 1) {
                        _textField.setText(String.valueOf(_maximum));
                    }
                    else {
                        _textField.setText(String.valueOf(_minimum + _maximum - _bar.getValue()));
                    }
                }
                catch (IllegalStateException ex) { }
            }
        });

        // Registered only after the bar exists, because insertUpdate reads it.
        _textField.getDocument().addDocumentListener(this);

        _textField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) { }

            public void focusLost(FocusEvent e) {
                try {
                    int num = Integer.parseInt(_textField.getText());

                    // Numbers outside the range can get here because the filter only checks the
                    // maximum; they are replaced with a value taken from the bar position.
                    if (num < _minimum || num > _maximum) {
                        _textField.setText(String.valueOf(_minimum + _maximum - _bar.getValue() + 1));
                    }
                }
                catch (NumberFormatException ex) { }
            }
        });

        add(_bar, BorderLayout.EAST);

        // The tooltip shows the range, for example " 1 - 12", and the override passes it to both
        // children.
        setToolTipText(new StringBuffer(" ").append(_minimum).append(" - ").append(_maximum).toString());
    }

    /**
     * Accessible context for the panel that also names its two children after it.
     */
    protected static class AccessibleSpinner extends AccessibleJPanel {
        private final Spinner spinner;

        /**
         * Naming the spinner Hour names the children Hour-TextField and Hour-ScrollBar.
         */
        public void setAccessibleName(String name) {
            super.setAccessibleName(name);
            spinner._textField.getAccessibleContext().setAccessibleName(new StringBuffer().append(name).append("-TextField").toString());
            spinner._bar.getAccessibleContext().setAccessibleName(new StringBuffer().append(name).append("-ScrollBar").toString());
        }

        AccessibleSpinner(Spinner spinner) {
            // AccessibleJPanel is an inner class of JPanel, so its constructor needs the spinner
            // as its enclosing instance.
            spinner.super();
            this.spinner = spinner;
        }
    }
}
