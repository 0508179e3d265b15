package com.dranotia.markvision;

import java.awt.Cursor;

class MarkVisionFrame$22
    implements Runnable
{

    public void run()
    {
        // Restores the default cursor, the predefined type 0, after a login attempt.
        dialog.setCursor(Cursor.getPredefinedCursor(0));
    }


    MarkVisionFrame$22(MarkVisionFrame.SessionExpirationDialog sessionExpirationDialog)
    {
        dialog = sessionExpirationDialog;
    }

    private final MarkVisionFrame.SessionExpirationDialog dialog;
}
