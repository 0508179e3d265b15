package com.dranotia.clientui.device.settings;

import com.dranotia.util.LimitInputCharactersDocument;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document that accepts an insert only when every character is in the supported set; the length
 * limit is left to the parent class.
 */
class DestinationSettingsPanel$1 extends LimitInputCharactersDocument {
   private final String supportedCharacters;
   private final DestinationSettingsPanel.DSTextAreaControl control;

   public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
      for(int index = 0; index < str.length(); ++index) {
         // A single unsupported character rejects the whole insert, so a paste with one bad
         // character inserts nothing.
         if (this.supportedCharacters.indexOf(str.charAt(index)) == -1) {
            return;
         }
      }

      super.insertString(offset, str, attributes);
   }

   DestinationSettingsPanel$1(DestinationSettingsPanel.DSTextAreaControl control, String supportedCharacters, int limit) {
      super(limit);
      this.supportedCharacters = supportedCharacters;
      this.control = control;
      this.init(control, limit);
   }

   private final void init(DestinationSettingsPanel.DSTextAreaControl control, int limit) {
   }
}
