package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IntegerDocument;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.SortedComboBoxModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.JTextComponent;

public class AdvancedFilterStandardValue extends AdvancedFilterValue implements DocumentListener, ActionListener {
    /**
     * Holds either a JTextField or a LimitedWidthComboBox, and subclasses swap in their own combo
     * box, so getValue and setValue check its type.
     */
    JComponent _component;

    /**
     * Maps each displayed option label to the key written into filters; for example, an option key
     * Yes is stored as TRUE. It stays empty when the parameter has no options.
     */
    Hashtable _options;

    /**
     * True when the options are yes/no keys. Such a combo box is not editable and offers no
     * NotEqualTo.
     */
    boolean _boolean;

    public void actionPerformed(ActionEvent e) {
        eventOccurred(this, new String(), 2);
    }

    /**
     * All three document callbacks funnel here, so each edit in the text field or the combo editor
     * is reported like a selection.
     */
    public void changedUpdate(DocumentEvent e) {
        actionPerformed(null);
    }

    public String getFilter() {
        String value = getValue();

        // Numeric parameters always produce a filter, even with an empty entry; others produce one
        // only when something was entered.
        if (isNumeric() || (value.length() > 0)) {
            // A displayed label is swapped for its option key, so the filter carries for example
            // TRUE rather than the label shown.
            if (_options.containsKey(value)) {
                value = (String)_options.get(value);
            }

            /*
            * Determine the proper constraints.
            */

            String constraints = "";

            if (_operation.equals("GreaterThan")) {
                constraints = "\nGT\n";
            } else if (_operation.equals("GreaterThanOrEqual")) {
                constraints = "\nGTE\n";
            } else if (_operation.equals("LessThan")) {
                constraints = "\nLT\n";
            } else if (_operation.equals("LessThanOrEqual")) {
                constraints = "\nLTE\n";
            } else if (_operation.equals("Contains")) {
                constraints = "\nEQUAL\n";
                // Contains is encoded as EQUAL on a value wrapped in asterisks, for example abc
                // becomes *abc*. setFilter strips the asterisks again.
                value = new StringBuffer().append("*").append(value).append("*").toString();
            } else if (_operation.equals("DoesNotContain")) {
                constraints = "\nNEQ\n";
                value = new StringBuffer().append("*").append(value).append("*").toString();
            } else {
                try {
                    // This branch covers EqualTo and NotEqualTo. new Boolean yields true only for
                    // the text true in any case, and a missing setting throws
                    // MissingResourceException, which is handled like false.
                    if (new Boolean(VisualProxy._core.getValue(new StringBuffer().append("AdvancedFilterPanel.useEQUALNOT.").append(_parameter).toString())).booleanValue()) {
                        constraints = _operation.equals("EqualTo") ? "\nEQUAL\n" : "\nEQUAL\nNOT\n";

                        // With the EQUAL NOT encoding, equal to FALSE is written as TRUE EQUAL
                        // NOT, which setFilter turns back into equal to FALSE.
                        if ((constraints.equals("\nEQUAL\n")) && (value.equals("FALSE"))) {
                            constraints = "\nEQUAL\nNOT\n";
                            value = "TRUE";
                        }
                    } else {
                        constraints = _operation.equals("EqualTo") ? "\nEQUAL\n" : "\nNEQ\n";
                    }
                } catch (MissingResourceException e) {
                    constraints = _operation.equals("EqualTo") ? "\nEQUAL\n" : "\nNEQ\n";
                }
            }

            // The field name is the parameter after its first dot, for example A.serial gives
            // serial. Without a dot, indexOf yields -1 and the whole name is used.
            String filter = new StringBuffer()
                .append(_parameter.substring(_parameter.indexOf(".") + 1, _parameter.length()))
                .append("\n")
                .append(RegularExpression.convertToRegularExpression(value))
                .append(constraints)
                .toString();

            try {
                // Only the presence of this setting matters; its value is ignored.
                VisualProxy._core.getValue(new StringBuffer().append("AdvancedFilterPanel.dontCheckConnected.").append(_parameter).toString());
                return filter;
            } catch (MissingResourceException e) {
                // Without the setting, the clause is repeated under the connectedDevices.*.<name>.
                // prefix: negative forms are joined with AND and positive forms with OR. For
                // example, serial, x, EQUAL becomes serial, x, EQUAL,
                // connectedDevices.*.<name>.serial, x, EQUAL, OR.
                return new StringBuffer()
                    .append(filter)
                    .append("connectedDevices.*.<name>.")
                    .append(filter)
                    .append((filter.endsWith("EQUAL\nNOT\n") || filter.endsWith("\nNEQ\n")) ? "AND\n" : "OR\n")
                    .toString();
            } 
        } else {
            return new String();
        }
    }

    public LinkedList getOperations() {
        LinkedList operations = new LinkedList();

        // EqualTo always comes first. Numeric parameters get the four comparisons, and only
        // option-free, non-numeric parameters get Contains and DoesNotContain.
        operations.add("EqualTo");
        if (!_boolean) {
            operations.add("NotEqualTo");
        }


        if (isNumeric()) {
            operations.add("LessThanOrEqual");
            operations.add("LessThan");
            operations.add("GreaterThan");
            operations.add("GreaterThanOrEqual");
        } else if (_options.size() == 0) {
            operations.add("Contains");
            operations.add("DoesNotContain");
        }

        return operations;
    }

    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void setAccessibleIndex(int index) {
        // Produces names such as ValueTextField 3 or ValueComboBox 3, depending on the component
        // type.
        _component.getAccessibleContext().setAccessibleName(new StringBuffer().append(_component instanceof JTextField ? "ValueTextField " : "ValueComboBox ").append(index).toString());
    }

    public int setFilter(LinkedList filter, int position) {
        // position points at the value token, and numTokens counts the value plus its one or two
        // constraint tokens.
        int numTokens = 2;

        String value;

        // Reverses getFilter's TRUE EQUAL NOT form back into equal to FALSE.
        if ((filter.get(position).equals("TRUE")) && (filter.get(position + 1).equals("EQUAL")) && ((position + 2) < filter.size()) && (filter.get(position + 2).equals("NOT"))) {
            value = "FALSE";
            setOperation("EqualTo");
            numTokens++;
        } else {
            value = RegularExpression.convertFromRegularExpression((String)filter.get(position));

            /*
            * Determine the operations.
            */

            String constraints = (String)filter.get(position + 1);
            if (constraints.equals("EQUAL")) {

                // check for a NOT operation

                if (((position + 2) < filter.size()) && (filter.get(position + 2).equals("NOT"))) {
                    setOperation("NotEqualTo");
                    numTokens++;
                } else if ((_options.size() == 0) && (value.length() > 1) && (value.charAt(0) == '*') && (value.charAt(value.length() - 1) == '*')) {
                    value = value.substring(1, value.length() - 1);

                    setOperation("Contains");
                } else {
                    setOperation("EqualTo");
                }
            } else if (constraints.equals("NEQ")) {
                if ((_options.size() == 0) && (value.length() > 1) && (value.charAt(0) == '*') && (value.charAt(value.length() - 1) == '*')) {
                    value = value.substring(1, value.length() - 1);

                    setOperation("DoesNotContain");
                } else {
                    setOperation("NotEqualTo");
                }
            } else if (constraints.equals("GT")) {
                setOperation("GreaterThan");
            } else if (constraints.equals("GTE")) {
                setOperation("GreaterThanOrEqual");
            } else if (constraints.equals("LT")) {
                setOperation("LessThan");
            } else {
                // Any other constraint token, LTE included, falls through to LessThanOrEqual.
                setOperation("LessThanOrEqual");
            }
        }

        // Maps an option key back to its display label by scanning _options. A value with no
        // matching key is shown unchanged.
        Enumeration keys = _options.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            if (_options.get(key).equals(value)) {
                value = key;
                break;
            }
        }

        setValue(value);

        try {
            VisualProxy._core.getValue(new StringBuffer().append("AdvancedFilterPanel.dontCheckConnected.").append(_parameter).toString());
            // This mirrors getFilter: without the connected-devices clause, only the value and its
            // constraints were written.
            return position + numTokens;
        } catch (MissingResourceException e) {
            // Also skips the duplicated clause. For example, value and EQUAL (numTokens 2) give
            // position + 6, past value, EQUAL, prefixed name, value, EQUAL and OR.
            return position + 2 + (numTokens * 2);
        }
    }

    /**
    * Returns the current user selection.
    *
    * @return The value.
    *
    */

    protected String getValue() {
        if (_component instanceof JTextField) {
            return ((JTextField)_component).getText();
        } else if (_boolean) {
            // A non-editable boolean combo box yields the selected label, or an empty string when
            // nothing is selected.
            return ((LimitedWidthComboBox)_component).getSelectedIndex() != -1 ? (String)((LimitedWidthComboBox)_component).getSelectedItem() : "";
        } else {
            // An editable combo box is read through its editor text, so a typed value counts even
            // when it is not in the list.
            return ((JTextField)((LimitedWidthComboBox)_component).getEditor().getEditorComponent()).getText();
        }
    }

    /**
    * Returns whether or not the value is numeric.
    * 
    * 
    * @return True if the value is numeric.
    *
    */

    protected boolean isNumeric() {
        try {
            // Only the text true, in any case, makes the parameter numeric, and a missing setting
            // means false.
            return (new Boolean(VisualProxy._core.getValue(new StringBuffer().append("AdvancedFilterPanel.numeric.").append(_parameter).toString()))).booleanValue();
        } catch (MissingResourceException e) {
            return false;
        }
    }

    protected void setDocument() {
        if (isNumeric()) {
            if (_component instanceof JTextField) {
                ((JTextField)_component).setDocument(new IntegerDocument());
            } else {
                // _component must already exist. For a combo box, the integer-only document goes
                // into a fresh editor matching the look and feel, Metal or basic.
                ComboBoxEditor editor = UIManager.getLookAndFeel().getName().equals("Metal") ? new MetalComboBoxEditor() : new BasicComboBoxEditor();
                ((JTextField)editor.getEditorComponent()).setDocument(new IntegerDocument());
                ((LimitedWidthComboBox)_component).setEditor(editor);
            }
        }
    }

    protected void setValue(String value) {
        if (_component instanceof JTextField) {
            JTextComponent textComponent = (JTextField)_component;

            // Listeners are detached while the value is set so restoring a filter raises no change
            // event, then added back.
            textComponent.getDocument().removeDocumentListener(this);
            textComponent.setText(value);
            textComponent.getDocument().addDocumentListener(this);
        } else {
            JComboBox comboBox = (LimitedWidthComboBox)_component;

            ((JTextField)comboBox.getEditor().getEditorComponent()).getDocument().removeDocumentListener(this);
            comboBox.removeActionListener(this);
            // On an editable combo box, a value that is not in the list still becomes the
            // selection shown in the editor.
            comboBox.setSelectedItem(value);
            ((JTextField)comboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
            comboBox.addActionListener(this);
        }
    }

    /**
    * Constructs a panel for entering the value to be used with this filter.
    *
    * @param outputConduit The output conduit.
    * @param parameter The core parameter associated with this panel.
    * 
    */

    public AdvancedFilterStandardValue(OutputConduit outputConduit, String parameter) {
        super(outputConduit, parameter);

        // Filled only if the parameter has options. getFilter, setFilter and getOperations treat
        // an empty table as free text.
        _options = new Hashtable(10);

        _boolean = false;

        setLayout(new BorderLayout());

        /*
        * Create the appropriate UI elements. If options are specified for the parameter, the
        * panel will use a combo box; otherwise, the panel will use a text field.
        */

        try {
            Vector items = new Vector(5, 5);

            // When this lookup throws MissingResourceException, the catch block below builds a
            // text field instead.
            Enumeration keys = VisualProxy._charac.getKeys(new StringBuffer().append(parameter).append("-Options").toString());
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();

                /*
                * Determine the item to add and key value.
                */

                String value = VisualProxy._charac.getValue(new StringBuffer().append(parameter).append("-Options.").append(key).toString());
                // Yes/true and No/false keys are normalised to TRUE and FALSE. _boolean is set for
                // each key, so it ends up reflecting the last key read.
                if ((key.equals("Yes")) || (key.equals("true"))) {
                    key = "TRUE";
                    _boolean = true;
                } else if ((key.equals("No")) || (key.equals("false"))) {
                    key = "FALSE";
                    _boolean = true;
                } else {
                    _boolean = false;
                }

                /*
                * Place the item in the list of items.
                */

                String item;
                try {
                    // The option value is used as a label resource name, falling back to the raw
                    // value when no label exists.
                    item = VisualProxy._labels.getStringWithException(value);
                } catch (MissingResourceException e) {
                    item = value;
                }
                // Keyed by label, so two options sharing a label keep only the later key.
                _options.put(item, key);

                items.addElement(item);
            }

            SortedComboBoxModel model = new SortedComboBoxModel();
            model.addItems(items);

            _component = new LimitedWidthComboBox(model);

            ((LimitedWidthComboBox)_component).setEditable(!_boolean);

            // Must follow creation of the combo box because it may replace its editor, and the
            // document listener below is attached to the resulting editor.
            setDocument();

            ((JTextField)((LimitedWidthComboBox)_component).getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
            ((LimitedWidthComboBox)_component).addActionListener(this);
        } catch (MissingResourceException e) {
            _component = new JTextField(20);

            setDocument();

            ((JTextField)_component).getDocument().addDocumentListener(this);
        }

        // Revalidates the component when the mouse moves over it while its layout is invalid.
        _component.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                if (!_component.isValid()) {
                    _component.revalidate();
                }
            }
        });

        // Subclasses remove this component and add their own in the same CENTER position.
        add(_component, BorderLayout.CENTER);
    }
}
