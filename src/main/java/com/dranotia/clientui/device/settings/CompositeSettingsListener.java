package com.dranotia.clientui.device.settings;

/**
 * Told by a table of a list-valued setting (DestinationSettingsTable, PermitSettingsTable) that its
 * rows were changed.
 */
public interface CompositeSettingsListener
{
    /**
     * Called by the table each time its rows change, with no detail of the change.
     */
    void settingsChanged();
}
