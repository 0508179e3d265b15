/*
 * Label whose text comes from the "Label" resources by lookup id and is rewritten into HTML when
 * it holds line breaks or bold tags. setText, format and setTextLiteral store the raw text in
 * _unformattedLabelText and call update, which rebuilds _labelText: it adds the required-field
 * indicator, turns newlines into <br>, and when HTML is present wraps the text in font tags that
 * repeat the current font face, bold, italic and enabled state. Because those properties are
 * written into the HTML, setEnabled, setFont and setIcon re-run update whenever _containsHTML is
 * set.
 */
package com.dranotia.util;

import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * <code>MVPLabel</code> extends <code>JLabel</code> to add
 * additional features:
 * <UL>
 * <LI>Changes label color to gray to indicate that it is disabled</LI>
 * </UL>
 */
public class MVPLabel extends JLabel
{
    protected static final String       EMPTY_STRING                    = "";
    /**
     * Both constants are resolved when the class initializes and are shared by every label.
     */
    protected static final LabelResource LABELS                         = LabelResourceManager.getLabelResource("Label");
    private static final String         REQUIRED_FIELD_INDICATOR        = LABELS.getString("RequiredFieldIndicator");

    private boolean                     _displayMnemonic                = true;
    private boolean                     _labelingRequiredField;
    private String                      _labelLookUpId;
    protected String                    _labelText;
    protected String                    _unformattedLabelText;
    /**
     * Only ever set to true, by findAndConvertHTML, so a label that has once shown HTML keeps
     * re-running update on font, icon and enabled changes.
     */
    protected boolean                   _containsHTML;

    /**
     * Overridden to display the label grayed out when false.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Plain text gets JLabel's own disabled look; HTML text gets its gray from the font tag,
        // which must be rebuilt.
        if (_containsHTML)
            update();
    }

    @Override
    public void setFont(Font font)
    {
        super.setFont(font);

        if (_containsHTML)
            update();
    }

    @Override
    public void setIcon(Icon icon)
    {
        super.setIcon(icon);

        if (_containsHTML)
            update();
    }

    @Override
    public void setLabelFor(Component component)
    {
        super.setLabelFor(component);
        // The component must be a JComponent or the cast throws ClassCastException.
        AccessibilityHelper.setAccessibleInfo(_labelLookUpId, false, (JComponent)component);
    }

    void superSetText(String text)
    {
        super.setText(text);
    }

    public void setTextLiteral(String text)
    {
        // The text is shown as given with no resource lookup; clearing the id means update passes
        // null to the mnemonic setup.
        _labelLookUpId = null;
        _labelText = text;
        _unformattedLabelText = text;
        update();
    }

    /**
     * Overridden to pull a message from the label resources and format it with HTML when necessary.
     */
    @Override
    public void setText(String labelLabelLookUpId)
    {
        _labelText = EMPTY_STRING;
        _unformattedLabelText = EMPTY_STRING;
        _labelLookUpId = labelLabelLookUpId;

        // An empty id shows empty text without consulting the resources.
        if (!EMPTY_STRING.equals(_labelLookUpId))
        {
            _labelText = LABELS.getString(_labelLookUpId);
            _unformattedLabelText = _labelText;
        }

        update();
    }

    public void format(String labelLabelLookUpId, Object[] args)
    {
        _labelText = EMPTY_STRING;
        _unformattedLabelText = EMPTY_STRING;
        _labelLookUpId = labelLabelLookUpId;
        if (!EMPTY_STRING.equals(_labelLookUpId))
        {
            // E.g. "Found {0} printers" with args {3} gives "Found 3 printers"; MessageFormat
            // treats single quotes as quoting, so a literal apostrophe is written as two.
            String ss = MessageFormat.format(LABELS.getString(_labelLookUpId), args);
            _unformattedLabelText = ss;
            _labelText = ss;
        }
        update();
    }

    /**
     * Updates the look of this label by formatting it with the appropriate tags and assigning the mnemonic as needed.
     */
    protected void update()
    {
        // Leaves the displayed text untouched when no font is available yet, when there is no raw
        // text, or when the raw text starts or ends with "***".
        if (getFont() == null ||
            _unformattedLabelText == null || _unformattedLabelText.startsWith("***") || _unformattedLabelText.endsWith("***"))
        {
            return;
        }

        // Rebuilding from the raw text each time keeps repeated calls from stacking indicators or
        // tags.
        _labelText = _unformattedLabelText;

        // If this label notes a required field, prefix the required field indicator.
        if (_labelingRequiredField)
            _labelText = REQUIRED_FIELD_INDICATOR + _labelText;

        findAndConvertHTML();

        if (_containsHTML)
        {
            // E.g. a bold, enabled label in font "Dialog" with text "A<br>B" becomes <html><font
            // face="Dialog"><b>A<br>B</b></font></html>; when disabled, color="gray" joins the
            // font tag.
            String beginningTag = "<html><font face=" + '"' + getFont().getName() + '"' +
                              (isEnabled() ? (EMPTY_STRING) : (" color=" + '"' + "gray" + '"')) + ">";
            _labelText = beginningTag +
                        (getFont().isBold() ? "<b>" : EMPTY_STRING) +
                        (getFont().isItalic() ? "<i>" : EMPTY_STRING) +
                        _labelText +
                        (getFont().isItalic() ? "</i>" : EMPTY_STRING) +
                        (getFont().isBold() ? "</b>" : EMPTY_STRING) +
                        "</font></html>";
        }

        super.setText(_labelText);

        if (_displayMnemonic)
            AccessibilityHelper.setMnemonic(_labelLookUpId, this);
    }

    private void findAndConvertHTML()
    {
        StringBuffer sb = new StringBuffer();

        // Look for embedded new lines.
        if (_labelText.indexOf('\n') != -1)
        {
            // StringTokenizer skips empty tokens, so "A\n\nB" becomes "A<br>B" and a trailing
            // newline is dropped with no <br>.
            StringTokenizer st = new StringTokenizer(_labelText, "\n");

            while (st.hasMoreTokens())
            {
                sb.append(st.nextToken());
                sb.append(st.hasMoreTokens() ? "<br>" : EMPTY_STRING);
            }

            _labelText = sb.toString();
        }

        if (_labelText.indexOf("<b>") != -1 || _labelText.indexOf("<br>") != -1)
            _containsHTML = true;
    }

    public boolean isLabelingRequiredField()
    {
        return _labelingRequiredField;
    }

    public void setLabelingRequiredField(boolean isLabelingRequiredField)
    {
        _labelingRequiredField = isLabelingRequiredField;
        // Needs a font, since a null one throws NullPointerException at deriveFont; clearing the
        // flag derives PLAIN, which also drops any italic style.
        Font f = getFont();
        f = _labelingRequiredField ? f.deriveFont(Font.BOLD) : f.deriveFont(Font.PLAIN);
        // super.setFont skips the override's own update, so update runs just once below.
        super.setFont(f);

        update();
    }

    public MVPLabel(String text, Icon icon, int horizontalAlignment)
    {
        // JLabel gets empty text; setText then treats the text argument as a lookup id.
        super(EMPTY_STRING, icon, horizontalAlignment);
        setText(text);
    }

    public MVPLabel(String text, Icon icon, int horizontalAlignment, Component componentToLabel)
    {
        this(text,icon,horizontalAlignment);
        if (componentToLabel != null)
        {
            this.setLabelFor(componentToLabel);
            AccessibilityHelper.setAccessibleInfo(text,false,(JComponent)componentToLabel);
        }
    }

    public MVPLabel(String text, int horizontalAlignment)
    {
        this(text, null, horizontalAlignment);
    }

    public MVPLabel(String text, int horizontalAlignment, Component componentToLabel)
    {
        this(text, null, horizontalAlignment, componentToLabel);
    }

    public MVPLabel(String text)
    {
        this(text, null, JLabel.LEADING);
    }

    public MVPLabel(String text, boolean displayMnemonic)
    {
        super(EMPTY_STRING, null, JLabel.LEADING);
        // Set before setText so the first update already honours it.
        _displayMnemonic = displayMnemonic;
        setText(text);
    }

    public MVPLabel(String text, Component componentToLabel)
    {
        this(text,null,JLabel.LEADING,componentToLabel);
    }

    public MVPLabel(Icon image, int horizontalAlignment)
    {
        this(null, image, horizontalAlignment);
    }

    public MVPLabel(Icon image, int horizontalAlignment, Component componentToLabel)
    {
        this(null, image, horizontalAlignment, componentToLabel);
    }

    public MVPLabel(Icon image)
    {
        this(null, image, JLabel.CENTER);
    }

    public MVPLabel(Icon image, Component componentToLabel)
    {
        this(null, image, JLabel.CENTER, componentToLabel);
    }

    public MVPLabel(Icon image,String altText)
    {
        // No lookup happens: altText only becomes accessible information and the shown text stays
        // empty.
        super(EMPTY_STRING,image,JLabel.CENTER);
        AccessibilityHelper.setAccessibleInfo(altText, false, this);
    }

    public MVPLabel()
    {
        this(EMPTY_STRING);
    }

    public MVPLabel(Component componentToLabel)
    {
        this(EMPTY_STRING, componentToLabel);
    }
}
