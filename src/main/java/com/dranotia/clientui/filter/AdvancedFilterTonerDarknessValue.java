package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.border.Border;

public class AdvancedFilterTonerDarknessValue extends AdvancedFilterStandardValue implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        eventOccurred(this, new String(), 2);
    }

    public String getValue() {
        // Stays empty until an item is picked, which for a non-numeric parameter makes the
        // inherited getFilter produce nothing.
        return ((JComboBox)_component).getSelectedIndex() != -1 ? (String)((JComboBox)_component).getSelectedItem() : "";
    }

    /**
    * Returns the list of available operations for this value.
    *
    * @return The operations.
    *
    */

    public LinkedList getOperations() {
        LinkedList operations = new LinkedList();

        operations.add("EqualTo");
        operations.add("NotEqualTo");

        return operations;
    }

    protected void setValue(String value) {
        JComboBox comboBox = (JComboBox)_component;

        comboBox.removeActionListener(this);
        // The action listener is detached so that restoring a filter raises no selection event.
        comboBox.setSelectedItem(value);
        comboBox.addActionListener(this);
    }

    /**
    * Returns the light shade for a given darkness value.
    *
    * @param darknessValue The darkness value.
    *
    * @return the light shade for a given darkness value.
    *
    */

    protected Color getBackgroundColor(int darknessValue) {
        // Integer division happens before the 1 is subtracted. With 10 items and level 5, 5*195/10
        // is 97, minus 1 is 96, so c is 129 and the grey is (129,129,129).
        int c = 225 - (darknessValue * 195 / ((JComboBox)_component).getItemCount() - 1);
        return new Color(c, c, c);
    }

    /**
    * Constructs a panel for entering the value to be used with this filter.
    *
    * @param outputConduit The output conduit.
    * @param parameter The core parameter associated with this panel.
    * 
    */

    public AdvancedFilterTonerDarknessValue(OutputConduit outputConduit, String parameter) {
        // The superclass has already built, filled and added its own component from the same
        // options.
        super(outputConduit, parameter);

        /*
        * Replace the inherited component with a local combo box.
        */

        remove(_component);
        // Cleared so that getFilter and setFilter pass labels through unmapped.
        _options.clear();

        _component = new MVPComboBox();
        ((JComboBox)_component).setRenderer(new DarknessRenderer());
        ((JComboBox)_component).addActionListener(this);

        Vector options = new Vector(5, 5);
        // A MissingResourceException from these lookups is not caught here and leaves the
        // constructor.
        Enumeration keys = VisualProxy._charac.getKeys(new StringBuffer().append(parameter).append("-Options").toString());
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            String value = VisualProxy._charac.getValue(new StringBuffer().append(parameter).append("-Options.").append(key).toString());

            String option;
            try {
                // Each option value names a label resource, with the raw value as fallback.
                option = VisualProxy._labels.getStringWithException(value);
            } catch (MissingResourceException e) {
                option = value;
            }

            ((JComboBox)_component).addItem(option);

            options.addElement(option);
        }

        ((JComboBox)_component).setSelectedIndex(-1);

        add(_component, BorderLayout.CENTER);
    }

    /**
     * Swatch icon of fixed size: a black one-pixel outline around a rectangle filled with the
     * current colour, which the renderer sets per cell.
     */
    class DarknessIcon implements Icon {
        private Color color;
        private int w,h;

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.black);
            // The outline is w-1 by h-1 so it fits inside the w by h area, and the fill starts one
            // pixel in.
            g.drawRect(x,y,w-1,h-1);
            g.setColor(color);
            g.fillRect(x+1,y+1,w-2,h-2);
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public int getIconWidth() {
            return w;
        }

        public int getIconHeight() {
            return h;
        }

        public DarknessIcon() {
            // The default swatch is gray, 60 by 15 pixels.
            this(Color.gray,60,15);
        }

        public DarknessIcon(Color color, int w, int h) {
            this.color = color;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Renders each combo entry as its level number beside a shaded swatch, recolouring one shared
     * icon on every call.
     */
    class DarknessRenderer extends DefaultListCellRenderer {
        private final DarknessIcon _icon = new DarknessIcon();
        private Border _whiteBorder = BorderFactory.createLineBorder(Color.white, 2);
        private Border _blueBorder = BorderFactory.createLineBorder(Color.blue, 2);

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setBackground(Color.white);

            // Index -1 is the closed combo box display. With nothing selected it shows blank;
            // otherwise the selected index plus one is the level, so the first item is level 1.
            if (index == -1) {
                setBorder(_whiteBorder);
                if (((JComboBox)_component).getSelectedIndex() == -1) {
                    setIcon(null);
                    setText("");
                    return this;
                }

                _icon.setColor(getBackgroundColor(((JComboBox)_component).getSelectedIndex() + 1));
            } else {
                // List entries take the level from the label text before its first '-', trimmed;
                // for example, a label 3 - x gives 3.
                final int darknessValue = Integer.parseInt(((String)value).substring(0, ((String)value).indexOf("-")).trim());

                // The highlighted entry gets a two-pixel blue border, the others a white one.
                setBorder(isSelected ? _blueBorder : _whiteBorder);

                _icon.setColor(getBackgroundColor(darknessValue));
            }
            setIcon(_icon);

            if (value != null) {
                // Only the leading number is shown, preceded by a space.
                setText(new StringBuffer().append(" ").append(((String)value).substring(0, ((String)value).indexOf("-")).trim()).toString());
            } else {
                setText("");
            }

            return this;
        }

    }
}
