package com.dranotia.clientui.device.settings;

import com.dranotia.util.LimitInputCharactersDocument;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document that accepts an insert only when the whole inserted string matches the control's
 * syntactic pattern.
 */
class DestinationSettingsPanel$2 extends LimitInputCharactersDocument {
   private final DestinationSettingsPanel.DSTextFieldControl control;

   public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
      // The matcher is stored on the control, so each insert replaces the one left by the previous
      // insert.
      this.control._syntacticRegexMatcher = this.control._syntacticRegexPattern.matcher(str);
      // Only the inserted string is tested, not the resulting text, so a pattern that fits whole
      // values can reject partial typing.
      if (this.control._syntacticRegexMatcher.matches()) {
         super.insertString(offset, str, attributes);
      }
   }

   DestinationSettingsPanel$2(DestinationSettingsPanel.DSTextFieldControl control, int limit) {
      super(limit);
      this.control = control;
      this.init(control, limit);
   }

   private final void init(DestinationSettingsPanel.DSTextFieldControl control, int limit) {
   }
}
