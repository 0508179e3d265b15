package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;

import java.util.Map;

/**
 * Creates a Group account sequence or a modified Group account pane set.
 */
public class GroupsPane extends AbstractPane {

    /**
     * Method setButtonIndex.
     * This method will be called when the value for the _buttonIndex is set.
     */
    public void setButtonIndex(int index) {
    	panelSelection();
    	// Sends the "Next" event with id 10, then a second event whose id is the value returned by
    	// getBasicInformationPanelComplete. The card is switched first so both events apply to the
    	// newly shown panel.
    	eventOccurred(this, new String("Next"), 10);
    	eventOccurred(this, new String(), ((NamePanel)_nameProxy).getBasicInformationPanelComplete());
    }

    public void shutDown() {
		_sequencePane.removeSequencePaneListener(this);
		((NamePanel)_nameProxy).shutDown();
		((PrivilegePanel)_privilegeProxy).shutDown();
		((DeviceAccessPanel)_deviceAccessProxy).shutDown();    	
    }

    /**
     * Method panelSelection.
     * This method will be called when the value for the _buttonIndex is set
     */
    void panelSelection() {
        // Cards are named by their sequence index as a decimal string, so the selected index picks
        // the matching card.
        _cardPane.show(_visualPanel, Integer.toString(_sequencePane.getSelectedIndex()));
    }

    public GroupsPane(OutputConduit oc) {
    	this(oc, null);
    }

    public GroupsPane(OutputConduit oc, Map hash) {
        super(oc, hash, "group", "CreatingAUserGroup", "EditingAUserGroup");
    }

}
