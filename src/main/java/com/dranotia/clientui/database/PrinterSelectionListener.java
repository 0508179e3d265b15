package com.dranotia.clientui.database;

/** Told by a PrinterSelectionPanel when its printer selection changes (after its own events). */
public interface PrinterSelectionListener {
   /**
    * Gets the panel, so the listener reads the new selection from it.
    */
   void valueChanged(PrinterSelectionPanel panel);
}
