package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/********************************************************
 * Retrieve and store the
 * Confirm Group Deletion Persistent Setting
 ********************************************************/
public class AccountGroupsPanelAux extends TrueFalseAux
{
    /** Default Confirm Group Deletion Value */
    public static final boolean DEFAULT_CONFIRM_GROUP_DELETION = true;

    /**
     * The conduit is handed to TrueFalseAux, which reads and writes the setting; this class only
     * fixes the scope, keys and default.
     */
    public AccountGroupsPanelAux(OutputConduit conduit)
    {
        // The value is kept in the "user" persistent data, so each user has a separate setting
        // that defaults to true.
        super(   conduit,
                 "user",
                 "ConfirmGroupDeletion",
                 "PersonalSettings.ConfirmGroupDeletion",
                 DEFAULT_CONFIRM_GROUP_DELETION);
    }
}
