package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/********************************************************
 * Retrieve and store the
 * Confirm Account Deletion Persistent Setting
 ********************************************************/
public class AccountsPanelAux extends TrueFalseAux
{
    /** Default Confirm Account Deletion Value */
    public static final boolean DEFAULT_CONFIRM_ACCOUNT_DELETION = true;

    /**
     * The conduit is handed to TrueFalseAux, which reads and writes the setting; this class only
     * fixes the scope, keys and default.
     */
    public AccountsPanelAux(OutputConduit conduit)
    {
        // Uses the same key that AccountsPanel watches, so a saved change is applied to the
        // panel's _confirmDeletion flag.
        super(   conduit,
                 "user",
                 "ConfirmAccountDeletion",
                 "PersonalSettings.ConfirmAccountDeletion",
                 DEFAULT_CONFIRM_ACCOUNT_DELETION);
    }
}
