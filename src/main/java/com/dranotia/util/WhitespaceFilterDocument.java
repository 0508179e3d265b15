package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that rejects text beginning with a space at the start of the field.
 */
public class WhitespaceFilterDocument extends PlainDocument
{
    /**
     * Insert the text.
     * If first character is a white space, then throw a BadLocationException.
     */
    public void insertString( int offset, String text, AttributeSet attributes ) throws BadLocationException {

        // Only a leading space at offset 0 is refused; tabs, and spaces later in the text, are
        // accepted. A null text would fail here.
        if( offset == 0 && text.startsWith(" ") ) {
            // Throwing cancels the entire insert, so a paste such as " abc" adds nothing.
            throw new BadLocationException ("Whitespace character not allowed in first position", offset);

        }
        else {
            super.insertString(offset, text, attributes);
        }

    }
}
