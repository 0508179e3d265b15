/*
 * Limits a text field to at most 12 characters, each a hex digit or one of the wildcards '?' and
 * '*'. isValid accepts the text only if it contains '*' or is exactly 12 characters long, and is
 * not twelve zeros.
 */
package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MACAddressDocument extends PlainDocument
{
  public void insertString(int offset, String str, AttributeSet attrs) throws BadLocationException
  {
    // Builds the text as it would be after the insertion and checks that; a rejected insertion
    // leaves the document unchanged. For example, 11 characters plus "AB" gives 13 and is refused.
    String result = getText(0, offset) + str + getText(offset, getLength() - offset);
    if (checkAddress(result))
      super.insertString(offset, str, attrs);
  }

  public boolean isValid()
  {
    try
    {
      String address = getText(0, getLength());
      // A '*' lets a shorter pattern pass; without one, all 12 characters must be filled in.
      return checkAddress(address) && (address.indexOf("*") != -1 || address.length() == 12)
                                   && !address.equals("000000000000");
    }
    catch (BadLocationException ble)
    {
    }

    return false;
  }

  protected boolean checkAddress(String address)
  {
    if (address.length() > 12)
      return false;

    // Only hex digits and the wildcards '?' and '*' are allowed
    char[] chars = address.toCharArray();
    boolean valid = true;
    for (int i = 0; (i < chars.length) && valid; ++i)
      valid = "0123456789ABCDEFabcdef?*".indexOf(chars[i]) != -1;
    
    return valid;
  }
}
