package com.dranotia.markvision.tasks;

import com.dranotia.clientui.OutputConduit;

//
// This class represents a tabbed pane containing components that make up the
// Administrative settings of the application.
//
public class AdministrativeSettingsPage extends AuxSettingsPage {
    // Constructs the page.
    public AdministrativeSettingsPage(OutputConduit conduit) {
        // Uses the AdministrativeSettingsPage section of the MarkVision resource and the label
        // keys for the start, finish and error status messages shown while changes are applied.
        super(conduit,
              "AdministrativeSettingsPage",
              "ApplyingAdministrativeSettingsChanges",
              "FinishedApplyingAdministrativeSettingsChanges",
              "ErrorApplyingAdministrativeSettingsChanges");
    }
}
