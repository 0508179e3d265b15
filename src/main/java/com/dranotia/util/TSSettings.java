/*
 * Records one value per key object and reports whether the recorded values all agree, which
 * TSCheckBox uses to choose between indeterminate and a single shared value. Null values are
 * stored as a marker, and the constructor's default is returned whenever there is no single agreed
 * value.
 */
package com.dranotia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tri State Check Box Settings.
 */
class TSSettings
{
    class NullSetting
    {
        public boolean equals(Object o)
        {
            // Any two markers are equal, so two null settings count as agreeing.
            return o instanceof NullSetting;
        }
    }

    /******************************************************************
     * Object settings.
     *****************************************************************/

    Hashtable _settings = new Hashtable(5);

    /** Default value. */
    Object _default;

    /******************************************************************
     * Object settings functions.
     *****************************************************************/

    /** Add setting. */
    protected void addSetting(Object key,Object value)
    {
        // Hashtable rejects null values, so null is stored as the marker and turned back into null
        // by getCurrentSetting.
        _settings.put(key, (value != null) ? value : new NullSetting());
    }

    /** Get the first object in hashtable. */
    protected Object getCurrentSetting()
    {
        if (_settings.size() > 0 && !isIndeterminate())
        {
            // All values are equal here, so whichever the enumeration gives first stands for them
            // all.
            Object o = _settings.elements().nextElement();
            return o instanceof NullSetting ? null : o;
        }
        return _default;
    }

    /** Are settings indeterminate? */
    protected boolean isIndeterminate()
    {
        Object o = null;
        Enumeration e = _settings.elements();
        // Each value is compared with the first one seen; an empty or single-entry table is never
        // indeterminate.
        while (e.hasMoreElements())
        {
            Object p = e.nextElement();
            if (o == null)
            {
                o = p;
            }
            else if (!p.equals(o))
            {
                return true;
            }
        }
        return false;
    }

    /** Remove all settings. */
    protected void removeAllSettings()
    {
        _settings.clear();
    }

    /** Remove setting. */
    protected void removeSetting(Object key)
    {
        _settings.remove(key);
    }

    /** Constructor */
    protected TSSettings(Object def)
    {
        // Save default setting for indeterminate state.
        _default = def;
    }
}
