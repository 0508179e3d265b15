/*
 * Edits an IPX-address filter term with EqualTo and NotEqualTo and reads it back from the token
 * list. setFilter takes the value at i, always stored as a regular expression, and the operator
 * token at i+1. It then returns the index after the clause, and also skips a repeated
 * connected-device clause when the parameter has no dontCheckConnected entry.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.RegularExpression;

import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.JTextField;

public class AdvancedFilterIpxAddressValue extends AdvancedFilterStandardValue {
    public LinkedList getOperations() {
        LinkedList linkedlist = new LinkedList();
        linkedlist.add("EqualTo");
        linkedlist.add("NotEqualTo");
        return linkedlist;
    }

    public int setFilter(LinkedList linkedlist, int i) {
        int j = 2;
        String s = (String) linkedlist.get(i + 1);
        // Any operator token other than EQUAL is read as NotEqualTo.
        setOperation(s.equals("EQUAL") ? "EqualTo" : "NotEqualTo");
        setValue(RegularExpression.convertFromRegularExpression((String) linkedlist.get(i)));
        try {
            VisualProxy._core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
        } catch (MissingResourceException missingresourceexception) {
            // The value and operator are followed by four tokens of the connected-device clause,
            // so i=10 returns 16.
            return i + j + 4;
        }
        return i + j;
    }

    protected void setDocument() {
        ((JTextField) _component).setDocument(new AddressDocument(false, false, true, true));
    }

    public AdvancedFilterIpxAddressValue(OutputConduit outputconduit, String s) {
        super(outputconduit, s);
    }
}
