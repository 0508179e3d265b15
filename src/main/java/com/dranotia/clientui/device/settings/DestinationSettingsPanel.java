package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPComboBox;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The dialog page of one row of a destinations table (DestinationSettingsTable), to add a row or
 * edit the selected one: a field for each of the setting's fields ("fields": its title, a label
 * key once capitalised). A field with choices ("0.value"/"0.text"...) is a combo box; one with
 * "supportedCharacters" a text area that takes only those; any other a text field whose input must
 * match "syntacticRegex"; each at most "maximumLength" long (255 if not given). The page is
 * complete, for the dialog's Ok, while the key field ("primaryKey") is not empty.
 */
public class DestinationSettingsPanel extends MVPanel implements DocumentListener, ActionListener
{
    /**
     * Maximum length of a field that gives no "maximumLength".
     */
    static final int DEFAULT_LIMIT = 255;

    Vector _fields;

    /**
     * Index in fields of the key field, which must hold text for the page to be complete.
     */
    int _primaryKey;

    String _title;

    /** The widget of each field: a text component or a combo box. */
    Vector _inputs = new Vector();

    /** A text area that takes only the supported characters. */
    class DSTextAreaControl extends JScrollPane
    {
        JTextArea _area = new JTextArea(3, 20);

        DSTextAreaControl(final String supportedCharacters, int limit)
        {
            _area.setDocument(new LimitInputCharactersDocument(limit) {
                public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
                {
                    // one unsupported character refuses the whole insert
                    for (int index = 0; index < str.length(); ++index) {
                        if (supportedCharacters.indexOf(str.charAt(index)) == -1) {
                            return;
                        }
                    }
                    super.insertString(offset, str, attributes);
                }
            });
            _area.setLineWrap(true);
            setViewportView(_area);
        }
    }

    /** A text field whose inserted text must match the field's pattern. */
    class DSTextFieldControl extends JTextField
    {
        Pattern _syntacticRegexPattern;

        Matcher _syntacticRegexMatcher;

        DSTextFieldControl(String syntacticRegex, int limit)
        {
            super(20);
            _syntacticRegexPattern = Pattern.compile(syntacticRegex);
            setDocument(new LimitInputCharactersDocument(limit) {
                public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
                {
                    // The pattern must match each inserted string as a whole: typing checks every
                    // character alone, a paste all of it; a mismatch is dropped.
                    _syntacticRegexMatcher = _syntacticRegexPattern.matcher(str);
                    if (_syntacticRegexMatcher.matches()) {
                        super.insertString(offset, str, attributes);
                    }
                }
            });
        }
    }

    public DestinationSettingsPanel(OutputConduit conduit, Hashtable params)
    {
        super(conduit);
        _fields = (Vector) params.get("fields");
        _primaryKey = ((Integer) params.get("primaryKey")).intValue();
        _title = (String) params.get("title");
        // Null when adding a row; otherwise the row's values as strings, in the order of fields.
        Vector selected = (Vector) params.get("selectedValue");

        setLayout(new GridBagLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(3, 3, 3, 3);

        for (int i = 0; i < _fields.size(); i++) {
            Element field = (Element) _fields.elementAt(i);
            String title = field.getChild("title").stringValue();
            int limit = field.hasChild("maximumLength") ? field.getChild("maximumLength").intValue() : DEFAULT_LIMIT;
            String value = (selected == null) ? "" : (String) selected.elementAt(i);

            JComponent input;
            // The combo box selects the choice whose stored value equals the row's value.
            if (field.hasChild("0.value")) {
                MVPComboBox combo = new MVPComboBox();
                for (int n = 0; field.hasChild(n + ".value"); n++) {
                    combo.addItem(text(field.getChild(n + ".text").stringValue()));
                    if (field.getChild(n + ".value").stringValue().equals(value)) {
                        combo.setSelectedIndex(n);
                    }
                }
                combo.addActionListener(this);
                input = combo;
                _inputs.addElement(combo);
            } else {
                JTextComponent text;
                // Supported characters win over a pattern; a field with neither takes any input up
                // to its limit.
                if (field.hasChild("supportedCharacters")) {
                    DSTextAreaControl area = new DSTextAreaControl(field.getChild("supportedCharacters").stringValue(), limit);
                    text = area._area;
                    input = area;
                } else {
                    text = new DSTextFieldControl(field.hasChild("syntacticRegex") ? field.getChild("syntacticRegex").stringValue() : ".*", limit);
                    input = text;
                }
                // Set before the listener is added, so filling in the row raises no change event.
                text.setText(value);
                text.getDocument().addDocumentListener(this);
                _inputs.addElement(text);
            }

            gbc.gridy = i;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            // The title with its first letter raised is the label key; the title must not be
            // empty.
            add(new JLabel(text(title.substring(0, 1).toUpperCase() + title.substring(1))), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            add(input, gbc);
        }
    }

    /**
     * The label of the key, or the key itself when there is none.
     */
    static String text(String key)
    {
        try {
            return VisualProxy._labels.getStringWithException(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * The values entered, field by field: [{title}, {value}], the value a StringElem, or for a
     * field with choices a ListElem of the stored value and its text.
     */
    public Vector getSettingData()
    {
        Vector data = new Vector(_fields.size());
        for (int i = 0; i < _fields.size(); i++) {
            Element field = (Element) _fields.elementAt(i);
            HashMap title = new HashMap(1);
            title.put("title", field.getChild("title").stringValue());
            HashMap value = new HashMap(1);
            Object input = _inputs.elementAt(i);
            if (input instanceof MVPComboBox) {
                // No selection counts as the first choice: index -1 gives choice 0.
                int n = Math.max(((MVPComboBox) input).getSelectedIndex(), 0);
                // Both the stored value and the shown text are sent, as in ["v", "Text"].
                value.put("value", new ListElem().add(field.getChild(n + ".value").stringValue()).add(((MVPComboBox) input).getItemAt(n).toString()));
            } else {
                // The text is sent trimmed.
                value.put("value", new StringElem(((JTextComponent) input).getText().trim()));
            }
            Vector pair = new Vector(2);
            pair.addElement(title);
            pair.addElement(value);
            data.addElement(pair);
        }
        return data;
    }

    /** A change: dirty, then complete or not as the key field is filled. */
    void changed()
    {
        // Every change reports 2 first, then 10 when the key field holds text and 9 when it is
        // empty.
        eventOccurred(this, new String(), 2);
        Object key = _inputs.elementAt(_primaryKey);
        // A key field with choices always counts as filled; blanks alone do not fill a text field.
        boolean complete = !(key instanceof JTextComponent) || (((JTextComponent) key).getText().trim().length() > 0);
        eventOccurred(this, new String(), complete ? 10 : 9);
    }

    public void actionPerformed(ActionEvent e)
    {
        changed();
    }

    public void insertUpdate(DocumentEvent e)
    {
        changed();
    }

    public void removeUpdate(DocumentEvent e)
    {
        changed();
    }

    public void changedUpdate(DocumentEvent e)
    {
        changed();
    }
}
