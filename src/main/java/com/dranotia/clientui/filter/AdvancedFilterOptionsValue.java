/*
 * Marks a value chosen from the combo box list with a trailing * in the filter value and strips it
 * again when reading back. With list entry "A", getValue returns "A*" and setValue("A*") shows
 * "A". Typed text not in the list passes through unchanged, and so does "B*" when "B" is not
 * listed.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;

import javax.swing.JComboBox;
import javax.swing.ListModel;

public class AdvancedFilterOptionsValue extends AdvancedFilterStandardValue {
    protected String getValue() {
        String s = super.getValue();
        ListModel listmodel = ((JComboBox) _component).getModel();
        for (int i = 0; i < listmodel.getSize(); i++) {
            if (s.equals(listmodel.getElementAt(i)))
                return s + "*";
        }

        return s;
    }

    protected void setValue(String s) {
        if (s.endsWith("*")) {
            String s1 = s.substring(0, s.length() - 1);
            ListModel listmodel = ((JComboBox) _component).getModel();
            for (int i = 0; i < listmodel.getSize(); i++) {
                if (s1.equals(listmodel.getElementAt(i))) {
                    s = s1;
                    break;
                }
            }

        }
        super.setValue(s);
    }

    public AdvancedFilterOptionsValue(OutputConduit outputconduit, String s) {
        super(outputconduit, s);
    }
}
