/*
 * Keeps the dialog's login button enabled only while the account field holds non-blank text,
 * re-checking after every insert, removal or attribute change in that field.
 */
package com.dranotia.markvision;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class AccountFieldListener implements DocumentListener {
    final AbstractServerLoginDialog dialog;

    public void insertUpdate(DocumentEvent event) {
	changedUpdate(event);
    }

    public void removeUpdate(DocumentEvent event) {
	changedUpdate(event);
    }

    /**
     * Text is trimmed first, so an account of only spaces, such as "  ", counts as empty and
     * disables the button.
     */
    public void changedUpdate(DocumentEvent event) {
	// if there is no account name in the account field, disable this
	// button
	dialog._loginButton.setEnabled(dialog._account.getText().trim()
		.length() > 0);
    }

    AccountFieldListener(AbstractServerLoginDialog login_serverselectdialog) {
	dialog = login_serverselectdialog;
    }
}
