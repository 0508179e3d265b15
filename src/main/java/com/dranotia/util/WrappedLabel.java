/*
 * Shows label text as HTML so that newline characters become line breaks, carrying the current
 * font's face, weight and style, and a gray colour when disabled, into the markup. setText keeps
 * the raw text and rebuilds the markup, and setEnabled, setFont and setIcon call it again because
 * the markup depends on that state.
 */
package com.dranotia.util;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JLabel;

public class WrappedLabel extends JLabel {
    /**
     * Raw text as last passed to setText, before any markup.
     */
    String _originalText;

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setText(_originalText);
    }

    public void setFont(Font font) {
        super.setFont(font);
        setText(_originalText);
    }

    public void setIcon(Icon icon) {
        super.setIcon(icon);
        setText(_originalText);
    }

    public void setText(String text) {
        _originalText = text;

        Font font = this.getFont();

        // Without text or a font the label is cleared. The JLabel constructor can reach this
        // before a font is installed, and a later setFont rebuilds the markup from the kept text.
        if (_originalText != null && font != null) {
            if (_originalText.indexOf('\n') != -1) {
                // StringTokenizer skips empty tokens, so a\n\nb becomes a<br>b.
                StringTokenizer st = new StringTokenizer(text, "\n");

                text = "";

                while (st.hasMoreTokens()) {
                    text = new StringBuffer().append(text).append(st.nextToken()).append(st.hasMoreTokens() ? "<br>" : "").toString();
                }
            }

            // Bold and italic tags nest inside the font tag and close in reverse order, for
            // example <html><font face="Dialog"><b>a<br>b</b></font></html>.
            super.setText(
                    new StringBuffer().append("<html><font face=\"").append(font.getName()).append("\"").
                            append(isEnabled() ? "" : " color=\"gray\"").append(">").append(font.isBold() ? "<b>" : "").
                            append(font.isItalic() ? "<i>" : "").append(text).append(font.isItalic() ? "</i>" : "").
                            append(font.isBold() ? "</b>" : "").append("</font></html>").toString());
        } else {
            super.setText(null);
        }
    }

    public WrappedLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    public WrappedLabel(String text, int horizontalAlignment) {
        this(text, null, horizontalAlignment);
    }

    public WrappedLabel(String text) {
        this(text, null, LEADING);
    }

    public WrappedLabel() {
        this("", null, LEADING);
    }

}
