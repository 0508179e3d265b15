/*
 * A panel holding the device-type part of a filter and the any/all choice for combining
 * conditions. getDeviceTypeFilter and getConjoiner produce expression fragments, and refresh does
 * the reverse by stripping a trailing device-type clause from an expression and selecting that
 * type. setConditions and setEnabled together keep the any/all controls enabled only when there is
 * more than one condition.
 */
package com.dranotia.clientui.filter;

import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

class FilterTopPanel extends JPanel
{

    MVPComboBox  _deviceType;
    MVPLabel     _anyAllLabel;
    MVPRadioButton _any;
    MVPRadioButton _all;
    /**
     * Number of conditions reported by setConditions. The any/all controls are enabled only when
     * it is greater than 1.
     */
    int _conditions;

    protected FilterTopPanel()
    {
        _conditions = 0;

        setLayout(new GridBagLayout());
        setBackground(Color.white);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(0, 0, 0, 30);

        ////////////////////////////////////
        // add device type combo box
        ////////////////////////////////////
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0.0;
        gc.weighty = 0.0;

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(3,1));
        panel.setBackground(Color.white);
        _deviceType = new com.dranotia.util.MVPComboBox();
        panel.add(new MVPLabel("DeviceType", _deviceType));

        // Items are resource keys. The renderer displays each one's label text from the "Label"
        // resources.
        _deviceType.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                return super.getListCellRendererComponent(list,
                        value != null ? LabelResourceManager.getLabelResource("Label").getString((String)value) : value,
                        index, isSelected, cellHasFocus);
            }
        });

        _deviceType.addItem("Any");
        // Lists "Any" first, then each key of the "Characteristic" config resource except
        // "Device".
        for (Enumeration e = ConfigResourceManager.getConfigResource("Characteristic").getKeys(); e.hasMoreElements(); )
        {
            String type = (String)e.nextElement();
            if (!type.equals("Device"))
                _deviceType.addItem(type);
        }
        _deviceType.setSelectedItem("Any");

        gc.weighty = 1.0;
        panel.add(_deviceType);

        add(panel, gc);

        ////////////////////////////////////
        // add any/all radio buttons
        ////////////////////////////////////
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(3,1));
        buttonPanel.setBackground(Color.white);

        _anyAllLabel = new MVPLabel("WhenMultipleFilterTypes");
        JComponent temp = new MVPHelpButton(buttonPanel, "FilterAllAny");
        temp.setBackground(Color.white);

        JPanel tempPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tempPanel.setBackground(Color.white);
        tempPanel.add(_anyAllLabel);
        tempPanel.add(temp);
        buttonPanel.add(tempPanel);

        MVPRadioButtonGroup group = new MVPRadioButtonGroup();

        _all = new MVPRadioButton("AllConditionsMustBeMet");
        _all.setBorder(null);
        _all.setBackground(Color.white);
        group.add(_all);
        buttonPanel.add(_all);

        _any = new MVPRadioButton("AtLeastOneConditionMustBeMet");
        _any.setBorder(null);
        _any.setBackground(Color.white);
        group.add(_any);
        buttonPanel.add(_any);

        gc.gridx++;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.insets = new Insets(0, 0, 0, 0);
        add(buttonPanel, gc);

    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        _deviceType.setEnabled(enabled);
        // A single condition needs no conjoiner, so the any/all controls stay disabled unless
        // there are at least two.
        _anyAllLabel.setEnabled(enabled && _conditions > 1);
        _any.setEnabled(enabled && _conditions > 1);
        _all.setEnabled(enabled && _conditions > 1);
    }

    protected void addActionListener(ActionListener listener)
    {
        _deviceType.addActionListener(listener);
        _any.addActionListener(listener);
        _all.addActionListener(listener);
    }

    protected String getConjoiner()
    {
        // Returns "AND\n" whenever _any is not selected, including when neither button is
        // selected.
        return _any.isSelected() ? "OR\n" : "AND\n";
    }


    /**
     * Returns an empty string for "Any", and otherwise a clause such as "category\nT\nEQUAL\n" for
     * type T.
     */
    protected String getDeviceTypeFilter()
    {
        String category = (String) _deviceType.getSelectedItem();
        if (category.equals("Any"))
            return "";
        return "category\n" + category + "\nEQUAL\n";
    }


    /**
     * Types are tried in model order and the first match wins. A trailing
     * "category\nT\nEQUAL\nAND\n" is cut off, so "x\ny\nEQUAL\ncategory\nT\nEQUAL\nAND\n" returns
     * "x\ny\nEQUAL\n" and selects T. If the expression instead ends in the clause without AND, it
     * returns "false\n". With no match, it returns the expression unchanged and selects "Any".
     */
    protected String refresh(String expression)
    {
        String category = "Any";
        ListModel model = _deviceType.getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
            String type = (String) model.getElementAt(i);
            if (expression.endsWith("category\n" + type + "\nEQUAL\nAND\n"))
            {
                expression = expression.substring(0, expression.length() - ("category\n" + type + "\nEQUAL\nAND\n").length());
                category = type;
                break;
            }
            else if (expression.endsWith("category\n" + type + "\nEQUAL\n"))
            {
                expression = "false\n";
                category = type;
                break;
            }
        }

        _deviceType.setSelectedItem(category);

        return expression;
    }


    protected void removeActionListener(ActionListener listener)
    {
        _deviceType.removeActionListener(listener);
        _any.removeActionListener(listener);
        _all.removeActionListener(listener);
    }

    protected void setAll(boolean all)
    {
        if (all)
            _all.setSelected(true);
        else
            _any.setSelected(true);
    }

    /**
     * Uses isEnabled, so disabling the whole panel still overrides the count.
     */
    protected void setConditions(int count)
    {
        _conditions = count;
        _anyAllLabel.setEnabled(isEnabled() && _conditions > 1);
        _any.setEnabled(isEnabled() && _conditions > 1);
        _all.setEnabled(isEnabled() && _conditions > 1);
    }
}
