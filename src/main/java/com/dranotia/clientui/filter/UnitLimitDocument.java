package com.dranotia.clientui.filter;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class UnitLimitDocument extends PlainDocument {
    private final AdvancedFilterMemoryValue _owner;

    // rejects input that is not a number or too large for the selected unit
    public void insertString(int i, String s, AttributeSet attributeset) throws BadLocationException {
        try {
            // Builds the text as it would look after the insert, so the limit is checked against
            // the full number.
            String s1 = getText(0, i) + s + getText(i, getLength() - i);
            _owner.getValueInBytes(s1);
            // When the check fails, the insert is dropped without any message.
            super.insertString(i, s, attributeset);
        } catch (NumberFormatException e) {
        }
    }

    UnitLimitDocument(AdvancedFilterMemoryValue owner) {
        _owner = owner;
    }
}
