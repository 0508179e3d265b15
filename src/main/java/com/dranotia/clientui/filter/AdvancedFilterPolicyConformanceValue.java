/*
 * Offers a filter value picked from the device policies the service reports, so devices can be
 * matched as in or not in conformance with a policy. The constructor swaps the inherited component
 * for a combo box filled by a CallService rule. Names go into the combo box and ids into
 * _policyIds at the same index, and getValue and setValue rely on that shared order. getFilter
 * writes the selected id followed by POLICYCONFORM and an optional NOT, and setFilter reads those
 * tokens back.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.MVPComboBox;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComboBox;

public class AdvancedFilterPolicyConformanceValue extends AdvancedFilterStandardValue implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        eventOccurred(this, new String(), 2);
    }

    /**
    * Returns the list of available operations for this value.
    *
    * @return The operations.
    *
    */

    public LinkedList getOperations() {
        LinkedList operations = new LinkedList();

        operations.add("IsInConformanceWith");
        operations.add("IsNotInConformanceWith");

        return operations;
    }

    /**
    * Returns the current user selection.
    *
    * @return The value.
    *
    */

    public String getValue() {
        String policyId = "";

        int selectedIndex = ((MVPComboBox)_component).getSelectedIndex();
        if (selectedIndex != -1) {
            // The combo box index doubles as an index into _policyIds, so the policy id is
            // returned rather than the displayed name.
            policyId = (String)_policyIds.get(selectedIndex);
        }

        return policyId;
    }


    protected void setValue(String value) {
        JComboBox comboBox = (MVPComboBox)_component;

        comboBox.removeActionListener(this);
        // indexOf gives -1 for an id not in the list, which clears the selection. The listener is
        // detached around the change so that restoring a filter raises no event.
        comboBox.setSelectedIndex(_policyIds.indexOf(value));
        comboBox.addActionListener(this);
    }

    public String getFilter() {
        String value = getValue();

        if (value.length() > 0) {
            String constraints = "";
            if (_operation.equals("IsInConformanceWith")) {
                constraints = "\nPOLICYCONFORM\n";
            } else if (_operation.equals("IsNotInConformanceWith")) {
                constraints = "\nPOLICYCONFORM\nNOT\n";
            }

            // Unlike the standard value, no field name comes first. For example, id p7 with
            // IsNotInConformanceWith gives the tokens p7, POLICYCONFORM and NOT, separated by
            // newlines.
            return new StringBuffer()
                .append(value)
                .append(constraints)
                .toString();
        } else {
            // With nothing selected the value is empty and no filter text is produced.
            return new String();
        }
    }

    public int setFilter(LinkedList filter, int position) {
        // position points at the id token. The id and POLICYCONFORM count as two tokens and a
        // following NOT makes three, so the returned position is just past them.
        int numTokens = 2;

        // check for a NOT operation

        if ((position + 2) < filter.size()) {
            if (filter.get(position + 2).equals("NOT")) {
                setOperation("IsNotInConformanceWith");
                numTokens++;
            } else {
                setOperation("IsInConformanceWith");
            }
        } else {
            setOperation("IsInConformanceWith");
        }

        String value = (String)filter.get(position);
        setValue(value);

        return position + numTokens;
    }

    /** List of policy ids. */
    Vector _policyIds;

    /**
    * Constructs a panel for entering the value to be used with this filter.
    *
    * @param outputConduit The output conduit.
    * @param parameter The core parameter associated with this panel.
    * 
    */

    public AdvancedFilterPolicyConformanceValue(OutputConduit outputConduit, String parameter) {
        // The superclass first builds and adds its own text field or combo box, which is removed
        // below.
        super(outputConduit, parameter);

        /*
        * Replace the inherited component with a local combo box.
        */

        remove(_component);

        _component = new MVPComboBox();

        ((MVPComboBox)_component).addActionListener(this);

        add(_component, BorderLayout.CENTER);

        Element policies;
        try {
            policies = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List")));
        }
        catch(RuleException e) {
            // A failed rule disables the panel and its children and leaves an empty id list, so
            // getValue stays empty.
            setEnabled(false);
            _policyIds = new Vector();
            return;
        }

        _policyIds = new Vector(policies.getNumChildren());

        ElementIterator policyIter = policies.iterator();
        while (policyIter.hasNext()) {
            // Each returned child is read as a map holding policyName and policyId entries.
            Element policy = (MapElem)policyIter.next();
            String name = policy.getChild("policyName").stringValue();
            String id = policy.getChild("policyId").stringValue();

            _policyIds.add(id);
            ((MVPComboBox)_component).addItem(name);
        }

        ((MVPComboBox)_component).setSelectedIndex(-1);

        // Starts with no selection and the positive operation, replacing the EqualTo default set
        // by the base class.
        _operation = "IsInConformanceWith";
    }
}
