package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.MapElem;

import java.util.Vector;

/**
 * The table of a list-valued "permit" setting in the policy editor: the rows of a
 * DestinationSettingsTable, handed back as the whole list the setting is to hold.
 */
public class PermitSettingsTable extends DestinationSettingsTable
{
    public PermitSettingsTable(OutputConduit conduit, Element packageSetting, String setting)
    {
        super(conduit, packageSetting, setting);
    }

    /** The rows held now: those given (less the edited and removed ones), the added, the edited. */
    public Vector retrieveFinalData()
    {
        // This is a copy, so adding the new rows leaves the list given by getExistingData as it
        // was.
        Vector rows = new Vector(getExistingData());
        rows.addAll(getAddedData());
        for (int i = 0; i < getEditedData().size(); i++) {
            // The row is cloned so that removing "modifyName" changes only the returned row, not
            // the edited row the table keeps.
            MapElem row = (MapElem) ((MapElem) getEditedData().elementAt(i)).clone();
            row.removeChild("modifyName");
            rows.addElement(row);
        }
        return rows;
    }
}
