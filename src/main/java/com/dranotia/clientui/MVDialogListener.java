package com.dranotia.clientui;

import java.util.Vector;

/**
 * Each callback gets the dialog and the command it is acting on.
 */
public interface MVDialogListener {
   void dialogClosing(MVDialog dialog, String command);

   /** null lets the dialog close; ["ERROR", labelKey] keeps it open and shows the error. */
   Vector dialogAboutToClose(MVDialog dialog, String command);
}
