package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import core.Element;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The editor of one setting on a settings panel: ControlFactory makes them from the setting's
 * information; GradedDarknessPanel and the policy editor's composite controls are others. A
 * control knows the devices it sets (_target, ';' between several) and the setting (_subParam,
 * without the device type). A change by the user comes in through actionPerformed, which marks the
 * control dirty and tells its listeners (the settings panel, the policy node);
 * getUpdatedSettings then hands the changed value on to be sent.
 */
public abstract class Control extends MVPanel implements ActionListener
{
    /** The user changed the value since it was last handed on. */
    protected boolean _dirty;

    /** The control holds a value: the device's, one given by setCurrentValue, or the user's. */
    protected boolean _initialized;

    /**
     * One device, or several joined by ';', as in "d1;d2".
     */
    protected String _target;

    /**
     * The setting's name without its device type: "a.b" for "T.a.b".
     */
    protected String _subParam;

    /**
     * A listener added twice is called twice; removeListener takes out one entry.
     */
    Vector _actionListeners = new Vector(2, 2);

    /**
     * Marks the value changed and tells each listener, with this control as the source.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Marked dirty before the listeners run, so one that collects getUpdatedSettings at once
        // finds the change. The argument is not read; edited passes null.
        _dirty = true;

        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        for (int i = 0; i < _actionListeners.size(); i++) {
            ((ActionListener) _actionListeners.elementAt(i)).actionPerformed(event);
        }
    }

    public void addListener(ActionListener listener)
    {
        _actionListeners.addElement(listener);
    }

    public void removeListener(ActionListener listener)
    {
        _actionListeners.removeElement(listener);
    }

    public boolean isInitialized()
    {
        return _initialized;
    }

    /** The value shown, as it would be sent; null when there is none. */
    public abstract Element getCurrentValue();

    /** Shows the value (null: none) without counting it as a change of the user's. */
    public abstract void setCurrentValue(Element value);

    /**
     * Adds the changed value, if any, to what is to be sent: a device attribute to objectStore
     * ("<device>.<path>" to the value), a setting to variableManager (target to a ListElem of
     * {setting, value[, info]}).
     */
    public abstract void getUpdatedSettings(Hashtable objectStore, HashMap variableManager);

    protected Control()
    {
        super();
    }

    protected Control(OutputConduit conduit)
    {
        super(conduit);
    }
}
