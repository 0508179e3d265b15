/*
 * Empties the owner's text field without notifying the owner, by removing it as a document
 * listener around setText. As a Runnable it can be queued to run later.
 */
package com.dranotia.clientui.filter;

class ClearTextFieldTask implements Runnable {
   private final BasicFilterPanel.TextFieldFilterPanel owner;

   public void run() {
      owner._textField.getDocument().removeDocumentListener(owner); // don't generate events when clearing
      owner._textField.setText("");
      owner._textField.getDocument().addDocumentListener(owner);
   }

   ClearTextFieldTask(BasicFilterPanel.TextFieldFilterPanel owner) {
      this.owner = owner;
      this.init(owner);
   }

   private final void init(BasicFilterPanel.TextFieldFilterPanel owner) {
   }
}// end ClearTextFieldTask
