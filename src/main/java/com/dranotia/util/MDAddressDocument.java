/*
 * Extends AddressDocument so that the localized "EditHere" label text counts as valid in every
 * host name, IP and IPX check. That lets the placeholder sit in the field without failing
 * validation. Each public isValid method reads the whole text and accepts the placeholder before
 * asking the superclass. Each protected check method does the same for the candidate string passed
 * to it.
 */
package com.dranotia.util;

import javax.swing.text.BadLocationException;

public class MDAddressDocument extends AddressDocument
{
  public boolean isValidHostName()
  {
    boolean result = false;
    
    try
    {
      String address = getText(0, getLength());
      // The label is looked up again on every call. If reading the text throws
      // BadLocationException, the result stays false.
      result = address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
        super.isValidHostName();
    }
    catch (BadLocationException ble)
    {
    }
    
    return result;
  }
  
  public boolean isValidIP()
  {
    boolean result = false;
    
    try
    {
      String address = getText(0, getLength());
      result = address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
        super.isValidIP();
    }
    catch (BadLocationException ble)
    {
    }
    
    return result;
  }
  
  public boolean isValidIPX()
  {
    boolean result = false;
    
    try
    {
      String address = getText(0, getLength());
      result = address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
        super.isValidIPX();
    }
    catch (BadLocationException ble)
    {
    }
    
    return result;
  }
  
  protected boolean checkHostName(String address)
  {
    // Overriding the check lets the placeholder pass wherever the superclass validates candidate
    // text through this method.
    return address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
      super.checkHostName(address);
  }
  
  protected boolean checkIP(String address, boolean wildCardsNotAllowed)
  {
    // The wildCardsNotAllowed flag is only passed on when the text is not the placeholder.
    return address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
      super.checkIP(address, wildCardsNotAllowed);
  }
  
  protected boolean checkIPX(String address)
  {
    return address.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) ||
      super.checkIPX(address);
  }

  public MDAddressDocument(boolean hostNameValid, boolean ipValid, boolean ipxValid, boolean validateInput)
  {
    super(hostNameValid, ipValid, ipxValid, validateInput);
  }

  public MDAddressDocument(boolean hostNameValid, boolean ipValid, boolean ipxValid)
  {
    super(hostNameValid, ipValid, ipxValid);
  }

  /**
   * Relies on AddressDocument's no-argument constructor for its default validation settings.
   */
  public MDAddressDocument()
  {
  }

}
