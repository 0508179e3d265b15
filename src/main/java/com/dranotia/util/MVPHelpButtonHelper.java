/*
 * Loads the help set once, during class initialization, and gives the same HelpSet to every caller
 * of getHelpSet; the constructor run for _helper fills the static _helpSet.
 */
package com.dranotia.util;

import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * Singleton that loads the HelpSet once so that all MVPHelpButton instances share it.
 */
public class MVPHelpButtonHelper
{
    private static final String         HELP_SET_LOCATION   = "help/mvi_helpset.hs";
    private static final MVPHelpButtonHelper _helper            = new MVPHelpButtonHelper();
    /**
     * With no initializer, the value the constructor stored while _helper was being built is kept
     * instead of being overwritten here.
     */
    private static HelpSet              _helpSet;

    public static MVPHelpButtonHelper getInstance()
    {
        return _helper;
    }

    public HelpSet getHelpSet()
    {
        return _helpSet;
    }

    private MVPHelpButtonHelper()
    {
        // get access to the helpset
        ClassLoader cl = this.getClass().getClassLoader();
        URL hsURL = HelpSet.findHelpSet(cl, HELP_SET_LOCATION);

        try
        {
            _helpSet = new HelpSet(cl, hsURL);
        }
        catch (HelpSetException e)
        {
            // _helpSet then stays null, and getHelpSet returns null from then on.
            System.err.println("Error loading HelpSet!");
            System.err.println("HelpSet: " + HELP_SET_LOCATION);
        }
    }
}
