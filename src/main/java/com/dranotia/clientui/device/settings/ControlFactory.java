package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPComboBox;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Makes the control of each setting of a settings panel from what is known of the setting, its
 * information (INFO) as the setting manager gives it:
 * <ul>
 * <li>on a read-only panel, a label with the value;</li>
 * <li>choices ("0.value"/"0.text", "1.value"/"1.text"... to the first gap; "current" is the index
 * of the device's choice), a combo box of the choices' texts (label keys) that sends the value;</li>
 * <li>variableInformation.commandType "Boolean", a check box;</li>
 * <li>anything else, a text field (VMTextFieldControl) whose light turns red, and so keeps Apply
 * off, while the text is no valid value: "Integer" takes a whole number from "minimum" to
 * "maximum"; a string is at most "maximumLength" long and matches "semanticRegex", each when
 * given.</li>
 * </ul>
 * A device attribute (object store) is described the same way: its choices are the
 * characteristic "&lt;parameter&gt;-Options" (stored value = label key), a BooleanElem makes a check
 * box and an IntegerElem a whole number. For several devices, or a policy, the control starts
 * with no value.
 */
public class ControlFactory
{
    /** Italic, for "not configurable" and for values that the selected devices do not share. */
    public static Font INDETERMINATE_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.ITALIC, UIManager.getFont("Label.font").getSize());

    boolean _readonly;

    public ControlFactory()
    {
        this(false);
    }

    public ControlFactory(boolean readonly)
    {
        _readonly = readonly;
    }

    /**
     * The control of a device attribute "&lt;type&gt;.&lt;path&gt;" (each '*' of the path is the suffix) with
     * the device's value, or null for several devices.
     */
    public Control createObjectStoreControl(String parameter, String suffix, String target, Element value)
    {
        // Keeps the leading dot: "T.a.*.b" with suffix "3" gives path ".a.3.b" and setting
        // "a.3.b". The parameter must contain a '.'.
        String path = parameter.substring(parameter.indexOf('.'));
        if (suffix != null) {
            path = path.replace("*", suffix);
        }

        MapElem info = new MapElem();
        try {
            int n = 0;
            // Choices are numbered in the order the keys come; when the device's value equals a
            // key, "current" is that choice's index, not the key.
            for (Enumeration e = VisualProxy._charac.getKeys(parameter + "-Options"); e.hasMoreElements(); n++) {
                String key = (String) e.nextElement();
                info.add(n + ".value", key).add(n + ".text", VisualProxy._charac.getValue(parameter + "-Options." + key));
                if ((value != null) && key.equals(value.stringValue())) {
                    info.add("current", n);
                }
            }
        } catch (MissingResourceException e) {
            // no choices
        }
        // The type follows the value's class; with no value (several devices) it is "String".
        info.add("variableInformation", new MapElem().add("commandType",
            (value instanceof BooleanElem) ? "Boolean" : (value instanceof IntegerElem) ? "Integer" : "String"));
        // Without choices "current" is the value itself.
        if (!info.hasChild("0.value") && (value != null)) {
            info.add("current", value);
        }

        // No value means several devices: the control starts empty.
        SettingControl control = create(info, target, path.substring(1), value == null);
        control._path = path;
        return control;
    }

    /** The control of a setting "&lt;type&gt;.&lt;name&gt;" of the device (or devices) from its information. */
    public Control createVariableManagerControl(String parameter, String target, Element info)
    {
        return createVariableManagerControl(parameter, target, info, false);
    }

    /**
     * As above; with policy, the parameter is the setting's own name and the control starts with
     * no value (a policy sets no device: setCurrentValue gives it its value).
     */
    public Control createVariableManagerControl(String parameter, String target, Element info, boolean policy)
    {
        // A policy keeps the whole parameter as the setting; a target with ';' is several devices,
        // so no value is shown.
        SettingControl control = create(info, target,
            policy ? parameter : parameter.substring(parameter.indexOf('.') + 1), policy || (target.indexOf(';') != -1));
        if (info.hasChild("variableInformation")) {
            control._info = info.getChild("variableInformation");
        }
        return control;
    }

    SettingControl create(Element info, String target, String setting, boolean noValue)
    {
        String type = info.hasChild("variableInformation.commandType") ? info.getChild("variableInformation.commandType").stringValue() : "";

        SettingControl control;
        // Order matters: read-only wins over choices, and choices over "Boolean".
        if (_readonly) {
            control = new LabelControl();
        } else if (info.hasChild("0.value")) {
            control = new ComboControl();
        } else if (type.equals("Boolean")) {
            control = new CheckBoxControl();
        } else {
            // Only with no value is the field an MDTextField, the kind that can be indeterminate.
            control = new VMTextFieldControl(info, type.equals("Integer"), noValue);
        }
        control._target = target;
        control._subParam = setting;
        // The choices are filled before build, which hands them to the combo box; they stop at the
        // first missing "<n>.value".
        for (int n = 0; info.hasChild(n + ".value"); n++) {
            control._values.addElement(info.getChild(n + ".value"));
            String text = info.getChild(n + ".text").stringValue();
            try {
                text = VisualProxy._labels.getStringWithException(text);
            } catch (MissingResourceException e) {
                // the text as the device gives it
            }
            control._texts.addElement(text);
        }
        control.build();

        Element value = null;
        // With choices "current" is an index: "1" selects the value of "1.value"; an index with no
        // choice leaves the control empty.
        if (!noValue && info.hasChild("current")) {
            value = info.getChild("current");
            if (info.hasChild("0.value")) {
                String index = value.stringValue().trim() + ".value";
                value = info.hasChild(index) ? info.getChild(index) : null;
            }
        }
        // After build, since show needs the widget.
        control.setCurrentValue(value);
        return control;
    }

    /**
     * What the controls of the factory share: a value shown by the widget, sent as a device
     * attribute (_path) or as a setting with its information (_info), once the user changed it.
     */
    abstract static class SettingControl extends Control
    {
        /** Attribute path (".a.b") of a device attribute; null for a setting. */
        String _path;

        Element _info;

        Vector _values = new Vector();

        Vector _texts = new Vector();

        /** A value is being shown, not entered. */
        boolean _showing;

        SettingControl()
        {
            setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            setBackground(Color.white);
        }

        /** Adds the widget. */
        abstract void build();

        /** Puts the value (null: none) in the widget. */
        abstract void show(Element value);

        /** The text of a value: its choice's, or its own. */
        String text(Element value)
        {
            for (int i = 0; i < _values.size(); i++) {
                if (((Element) _values.elementAt(i)).stringValue().equals(value.stringValue())) {
                    return (String) _texts.elementAt(i);
                }
            }
            return value.stringValue();
        }

        /** The user changed the widget. */
        void edited()
        {
            // Widgets also fire when show sets them; such changes are not the user's and are
            // neither marked nor passed on.
            if (!_showing) {
                _initialized = true;
                actionPerformed(null);
            }
        }

        public void setCurrentValue(Element value)
        {
            // True while show runs, even if it throws, so the widget events it causes are not
            // taken as edits.
            _showing = true;
            try {
                show(value);
            } finally {
                _showing = false;
            }
            // A null value leaves the control without value, so nothing is sent until the user
            // enters one.
            _initialized = (value != null);
        }

        public void getUpdatedSettings(Hashtable objectStore, HashMap variableManager)
        {
            Element value = getCurrentValue();
            // Only a user's change of a control holding a value is sent; a read-only label is
            // never dirty, so never sent.
            if (!_dirty || !_initialized || (value == null)) {
                return;
            }
            if (_path != null) {
                // The key is target plus path: "d1" and ".a.3.b" give "d1.a.3.b".
                objectStore.put(_target + _path, value);
            } else {
                // Changes for the same target gather in one list, in the order the controls are
                // asked.
                if (!variableManager.containsKey(_target)) {
                    variableManager.put(_target, new ListElem());
                }
                MapElem change = new MapElem().add("setting", _subParam).add("value", value);
                // The setting's information goes only with a single device.
                if ((_target.indexOf(';') == -1) && (_info != null)) {
                    change.addChild("info", _info);
                }
                ((ListElem) variableManager.get(_target)).add(change);
            }
            // Cleared so that a second call sends nothing until the next change.
            _dirty = false;
        }

        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setEnabled(enabled);
            }
        }
    }

    /** The value as text, on a read-only panel. */
    static class LabelControl extends SettingControl
    {
        JLabel _label = new JLabel("--");

        Element _value;

        void build()
        {
            add(_label);
        }

        void show(Element value)
        {
            _value = value;
            _label.setText((value == null) ? "--" : text(value));
        }

        public Element getCurrentValue()
        {
            return _value;
        }

        public String toString()
        {
            return _label.getText();
        }
    }

    /** The choices of the setting; none is selected while the value is not known. */
    static class ComboControl extends SettingControl
    {
        MVPComboBox _combo;

        void build()
        {
            _combo = new MVPComboBox(_texts);
            _combo.setSelectedIndex(-1);
            _combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    edited();
                }
            });
            add(_combo);
        }

        void show(Element value)
        {
            int index = -1;
            // A null value, or one that is no choice, clears the selection; among equal choice
            // values the last is selected.
            for (int i = 0; (value != null) && (i < _values.size()); i++) {
                if (((Element) _values.elementAt(i)).stringValue().equals(value.stringValue())) {
                    index = i;
                }
            }
            _combo.setSelectedIndex(index);
        }

        public Element getCurrentValue()
        {
            int index = _combo.getSelectedIndex();
            return (index < 0) ? null : (Element) _values.elementAt(index);
        }

        public String toString()
        {
            return (_combo.getSelectedIndex() < 0) ? "" : _combo.getSelectedItem().toString();
        }
    }

    /** A yes-or-no setting; undecided while the value is not known. */
    static class CheckBoxControl extends SettingControl
    {
        MDCheckBox _check = new MDCheckBox("true", "false");

        void build()
        {
            _check.setBackground(Color.white);
            _check.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    edited();
                }
            });
            add(_check);
        }

        void show(Element value)
        {
            if (value == null) {
                _check.clearState();
            } else {
                _check.setSelected(value.stringValue());
            }
        }

        public Element getCurrentValue()
        {
            // An undecided box gives no value, so nothing is sent.
            return (_check.getState() == MDCheckBox.STATE_INDETERMINATE) ? null : BooleanElem.valueOf(_check.isSelected());
        }

        public String toString()
        {
            return VisualProxy._labels.getString(_check.isSelected() ? "Yes" : "No");
        }
    }

    /**
     * A value typed in, with a light that is green while the text is a valid value and red
     * otherwise (IndicatorLightStatusCheck keeps Apply off while any light is red).
     */
    public static class VMTextFieldControl extends SettingControl implements DocumentListener
    {
        JTextField _field;

        IndicatorLight _light = new IndicatorLight(Color.green);

        Element _rules;

        boolean _integer;

        VMTextFieldControl(Element info, boolean integer, boolean noValue)
        {
            _rules = info;
            _integer = integer;
            // With no value the field can be indeterminate (the devices differ); a plain field
            // cannot.
            _field = noValue ? new MDTextField(15) : new JTextField(15);
        }

        void build()
        {
            if (_field instanceof MDTextField) {
                ((MDTextField) _field).addDocumentListener(this);
            } else {
                _field.getDocument().addDocumentListener(this);
            }
            _light.setBackground(Color.white);
            add(_field);
            add(new JLabel(" "));
            add(_light);
        }

        boolean isIndeterminate()
        {
            return (_field instanceof MDTextField) && ((MDTextField) _field).isIndeterminate();
        }

        /** Whether the text is a value the setting takes. */
        public boolean isValueValid()
        {
            // An indeterminate field counts as valid; it sends nothing.
            if (isIndeterminate()) {
                return true;
            }
            String text = _field.getText().trim();
            try {
                if (_integer) {
                    // Empty text, or text that is no whole number such as "12a", is invalid.
                    long number = Long.parseLong(text);
                    if ((_rules.hasChild("minimum") && (number < _rules.getChild("minimum").intValue()))
                        || (_rules.hasChild("maximum") && (number > _rules.getChild("maximum").intValue()))) {
                        return false;
                    }
                }
            } catch (NumberFormatException e) {
                return false;
            }
            // Length and pattern apply to the trimmed text, integers included; any text passes
            // when neither is given.
            return (!_rules.hasChild("maximumLength") || (text.length() <= _rules.getChild("maximumLength").intValue()))
                && (!_rules.hasChild("semanticRegex") || text.matches(_rules.getChild("semanticRegex").stringValue()));
        }

        void show(Element value)
        {
            if ((value == null) && (_field instanceof MDTextField)) {
                ((MDTextField) _field).clearState();
            } else {
                _field.setText((value == null) ? "" : value.stringValue());
            }
            // The light follows a shown value too, not only typing.
            check();
        }

        void check()
        {
            _light.setColor(isValueValid() ? Color.green : Color.red);
            _light.repaint();
        }

        public Element getCurrentValue()
        {
            // No value while indeterminate, so nothing is sent.
            if (isIndeterminate()) {
                return null;
            }
            String text = _field.getText().trim();
            try {
                // Text that is no integer comes back as a StringElem; its red light keeps Apply
                // off.
                return _integer ? (Element) new IntegerElem(Integer.parseInt(text)) : new StringElem(text);
            } catch (NumberFormatException e) {
                return new StringElem(text);
            }
        }

        public void insertUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e)
        {
            // While indeterminate a text change is neither checked nor counted as an edit.
            if (!isIndeterminate()) {
                check();
                edited();
            }
        }

        public String toString()
        {
            return _field.getText();
        }
    }
}
