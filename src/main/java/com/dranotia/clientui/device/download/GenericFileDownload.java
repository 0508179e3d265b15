/*
 * Wraps a GenericFileDownloadPage proxy in a wizard with a tinted bar, subscribes this panel to
 * the wizard's events 3, 4 to 8 and 10, and shows it. eventOccurred accepts each event without
 * acting on it, and getTitle reads the localized label.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Color;
import java.util.Collections;

public class GenericFileDownload extends MVPanel
{
   private static final Color WIZARD_BAR_COLOR = new Color(148, 186, 222);
   private MVWizard        _wizard;

    public GenericFileDownload(OutputConduit conduit)
    {
        super(conduit);

        VisualProxy wizardPanel = _conduit.requestVisualProxy("clientui.device.download.GenericFileDownloadPage");
        _wizard = new MVWizard(this, _conduit, wizardPanel, Collections.singletonMap("color", WIZARD_BAR_COLOR));

        // Register this class as a listener to events 4 through 8.
        for (int i = 4; i <= 8; i++)
        {
            _wizard.registerForEvent(i, this);
        }

        // Listen for events 3 and 10, but not for event 2.
        _wizard.registerForEvent(3, this);
        _wizard.unregisterForEvent(2, this);
        _wizard.registerForEvent(10, this);
        _wizard.show();
    }

    /**
     * Returns true for every id and source, so the wizard events registered in the constructor are
     * accepted here with no further handling.
     */
    public boolean eventOccurred(Object source, Object param, int id)
    {
        return true;
    }

    public String getTitle()
    {
        return VisualProxy._labels.getString("GenericFileDownload");
    }
}
