/*
 * Builds, and reads back, a fixed filter clause for the lock state of the remote operator panel.
 * The clause tests the device's own lock value together with its lock capability, and the same
 * pair for connected devices. _options maps the selected entry to the value written into the
 * filter.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;

import java.util.LinkedList;

public class AdvancedFilterIsLockedValue extends AdvancedFilterStandardValue {
    public String getFilter() {
        String s = getValue();
        if (s.length() > 0) {
            String s1 = (String) _options.get(s);
            // Fifteen tokens in all: the device's pair is joined by AND, the connected-device pair
            // by AND, and the two results by OR.
            return "remoteOpPanel.isLocked\n" + s1 + "\nEQUAL\n"
                    + "capabilities.remoteOpPanelLock\nTRUE\nEQUAL\nAND\n"
                    + "connectedDevices.*.<name>.remoteOpPanel.isLocked\n" + s1 + "\nEQUAL\n"
                    + "connectedDevices.*.<name>.capabilities.remoteOpPanelLock\nTRUE\nEQUAL\n" + "AND\n" + "OR\n";
        } else {
            return "";
        }
    }

    public int setFilter(LinkedList linkedlist, int i) {
        // Hands the superclass a six-token list built from the value at i, instead of the real
        // lock clause.
        LinkedList linkedlist1 = new LinkedList();
        linkedlist1.add(linkedlist.get(i));
        linkedlist1.add("EQUAL");
        linkedlist1.add("connectedDevices.*.<name>.remoteOpPanel.isLocked");
        linkedlist1.add(linkedlist.get(i));
        linkedlist1.add("EQUAL");
        linkedlist1.add("OR");
        super.setFilter(linkedlist1, 0);
        // i points at the first lock value, and the clause holds 14 tokens from there through the
        // final OR, so i+14 is the next token.
        return i + 14;
    }

    public AdvancedFilterIsLockedValue(OutputConduit outputconduit, String s) {
        super(outputconduit, s);
    }
}
