package com.dranotia.clientui.device.discovery;

import core.Element;

import javax.swing.JButton;
import javax.swing.event.DocumentListener;

/**
 * One kind of address entry shown by AddressEntryPanel (IPAddressPanel, IPRangePanel,
 * IPXAddressPanel, RendezvousAddressPanel): reads and fills its address, checks it for the include
 * or exclude list, and shows an error under it.
 */
public interface AddressSubPanel {
   Element getAddressInfo();

   void setAddressInfo(Element address);

   boolean isAddressValid();

   /**
    * Include and exclude entries each have their own check, so they may accept different
    * addresses.
    */
   boolean isAddressValidInclude();

   boolean isAddressValidExclude();

   void setError(String errorMessage, boolean errorLevel);

   void takeFocus();

   void setEnabled(boolean enabled);

   /**
    * Hearing the address text lets the owner check it again as it changes.
    */
   void setDocumentListener(DocumentListener docListener);

   void removeDocumentListener(DocumentListener docListener);

   /**
    * The button the address field uses as its default.
    */
   void setAddressTextFieldDefaultButton(JButton defaultButton);
}
