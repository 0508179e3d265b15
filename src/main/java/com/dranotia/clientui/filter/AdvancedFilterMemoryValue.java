/*
 * Edits a memory-size filter value as a number plus a unit chosen from Bytes, KB, MB and GB, while
 * the filter value itself is in bytes. getValueInBytes converts the text using the selected unit
 * and rejects values above a per-unit limit. UnitLimitDocument calls it to refuse keystrokes, and
 * the unit-change listener calls it to clear text that no longer fits. setValue works the other
 * way and picks the largest unit that divides the byte count exactly.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;

public class AdvancedFilterMemoryValue extends AdvancedFilterStandardValue {
    /**
     * The item strings are label keys, shown through UnitCellRenderer.
     */
    MVPComboBox _unitComboBox;

    public AdvancedFilterMemoryValue(OutputConduit outputconduit, String s) {
        super(outputconduit, s);
        _unitComboBox = new MVPComboBox();
        _unitComboBox.addItem("Bytes");
        _unitComboBox.addItem("KB");
        _unitComboBox.addItem("MB");
        _unitComboBox.addItem("GB");
        // This object also listens to the unit box; setValue drops this registration while it
        // switches units.
        _unitComboBox.addActionListener(this);
        _unitComboBox.setRenderer(new UnitCellRenderer());
        // clears the value when it no longer fits the newly selected unit
        _unitComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionevent) {
                try {
                    String s1 = _component instanceof JTextField ? ((JTextField) _component).getText()
                            : ((JTextField) ((JComboBox) _component).getEditor().getEditorComponent()).getText();
                    // The result is unused; only whether the call throws matters, and empty text
                    // also fails to parse, so it is cleared to "".
                    getValueInBytes(s1);
                } catch (NumberFormatException numberformatexception) {
                    if (_component instanceof JTextField)
                        ((JTextField) _component).setText("");
                    else
                        ((JComboBox) _component).setSelectedItem("");
                }
            }
        });
        JPanel jpanel = new JPanel();
        jpanel.setLayout(new BorderLayout());
        jpanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        jpanel.add(_unitComboBox, "Center");
        jpanel.setBackground(Color.white);
        add(jpanel, "East");
    }

    public void setAccessibleIndex(int i) {
        super.setAccessibleIndex(i);
        // The unit box at index 2 is named "Units 2" for assistive technology.
        _unitComboBox.getAccessibleContext().setAccessibleName("Units " + i);
    }

    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        _unitComboBox.setEnabled(flag);
    }

    public void setFont(Font font) {
        super.setFont(font);
        // The catch covers calls made while _unitComboBox is still null, before the constructor
        // assigns it.
        try {
            _unitComboBox.setFont(font);
        } catch (NullPointerException nullpointerexception) {
        }
    }

    /**
     * "3" with MB gives 3145728, while "3000" with MB is over the 2047 limit and throws "Too
     * Large"; Bytes returns any parseable long unchanged, and non-numeric text throws from
     * parseLong.
     */
    protected long getValueInBytes(String s) throws NumberFormatException {
        String s1 = (String) _unitComboBox.getSelectedItem();
        long l = Long.parseLong(s);
        if (s1.equals("GB")) {
            if (l < 2097151L)
                return l * 0x40000000L;
        } else if (s1.equals("MB")) {
            if (l < 2047L)
                return l * 1048576L;
        } else if (s1.equals("KB")) {
            if (l < 2097151L)
                return l * 1024L;
        } else {
            return l;
        }
        throw new NumberFormatException("Too Large");
    }

    protected boolean isNumeric() {
        return true;
    }

    protected void setDocument() {
        UnitLimitDocument unitlimitdocument = new UnitLimitDocument(this);
        if (_component instanceof JTextField) {
            ((JTextField) _component).setDocument(unitlimitdocument);
        } else {
            // The combo editor is chosen by the look-and-feel name "Metal", and the document is
            // attached to its text field before the editor is installed.
            ComboBoxEditor comboboxeditor = UIManager.getLookAndFeel().getName().equals("Metal")
                    ? new MetalComboBoxEditor() : new BasicComboBoxEditor();
            ((JTextField) comboboxeditor.getEditorComponent()).setDocument(unitlimitdocument);
            ((JComboBox) _component).setEditor(comboboxeditor);
        }
    }

    protected String getValue() {
        String s = super.getValue();
        try {
            // Returns the byte count as a decimal string; text that can't be converted, such as
            // "", is returned as typed.
            long l = getValueInBytes(s);
            return String.valueOf(l);
        } catch (NumberFormatException numberformatexception) {
        }
        return s;
    }

    protected void setValue(String s) {
        try {
            long l = Long.parseLong(s);
            // Removing this listener keeps this object's own actionPerformed from reacting to the
            // unit changes below; the validating listener still runs.
            _unitComboBox.removeActionListener(this);
            // 3221225472 shows as "3" GB and 2048 as "2" KB; 1536 isn't a multiple of 1024, so it
            // shows as "1536" Bytes, and 0 shows as "0" Bytes.
            if (l >= 0x40000000L && l % 0x40000000L == 0L) {
                _unitComboBox.setSelectedItem("GB");
                super.setValue(String.valueOf(l / 0x40000000L));
            } else if (l >= 1048576L && l % 1048576L == 0L) {
                _unitComboBox.setSelectedItem("MB");
                super.setValue(String.valueOf(l / 1048576L));
            } else if (l >= 1024L && l % 1024L == 0L) {
                _unitComboBox.setSelectedItem("KB");
                super.setValue(String.valueOf(l / 1024L));
            } else {
                _unitComboBox.setSelectedItem("Bytes");
                super.setValue(String.valueOf(l));
            }
            _unitComboBox.addActionListener(this);
        } catch (NumberFormatException nfexc) {
            // Non-numeric text is shown as given, and the unit stays as it was.
            super.setValue(s);
        }
    }
}
