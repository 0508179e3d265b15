package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.LinkedList;

import javax.swing.JComboBox;

public class AdvancedFilterValue extends MVPanel {
    protected String _parameter;
    protected String _operation;

    public String getFilter() {
        // The base class builds a constant false filter; subclasses supply real ones.
        return new String("false;");
    }

    public String getOperation() {
        return _operation;
    }

    /**
    * Returns the list of available operations for this value.
    * 
    *
    * @return The operations.
    *
    */

    public LinkedList getOperations() {
        return new LinkedList();
    }

    public void setAccessibleIndex(int index) {
    }

    /**
    * Enables or disables the panel by setting all children components to the same value.
    * 
    *
    * @param enable True to enable the panel.
    *
    */

    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        /*
        * Enable or disable all the children components.
        */

        for (int i = 0; i < getComponentCount(); i++) {
            // Children are enabled or disabled together with the panel so they cannot be edited
            // while it is disabled.
            getComponent(i).setEnabled(enable);
        }
    }

    public int setFilter(LinkedList filter, int position) {
        // The base class reads no tokens, so parsing carries on from the same position.
        return position;
    }

    public void setFont(Font font) {
        super.setFont(font);

        /*
        * Set the font for all the children components.
        */

        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setFont(font);
        }
    }

    /**
    * Sets the stored operation for this component.
    *
    * @param op The operation.
    * 
    */

    public void setOperation(String op) {
        _operation = op;
    }

    /**
    * Constructs a panel for entering the value to be used with this filter.
    *
    * @param outputConduit The output conduit.
    * @param parameter The core parameter associated with this operation.
    * 
    */

    protected AdvancedFilterValue(OutputConduit outputConduit, String parameter) {
        super(outputConduit);

        _operation = "EqualTo";

        _parameter = parameter;
    }

    /**
    * Default constructor; shows a disabled combo box.
    */

    protected AdvancedFilterValue() {
        // The panel has no conduit and no parameter, so it only shows a disabled placeholder
        // combo.
        super(null);

        _operation = "EqualTo";

        setLayout(new BorderLayout());

        JComboBox fakeCombo = new MVPComboBox();
        fakeCombo.setEnabled(false);
        add(fakeCombo, BorderLayout.CENTER);
    }
}
