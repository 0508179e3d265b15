package com.dranotia.clientui.device.settings;

import com.dranotia.util.IndicatorLight;
import com.dranotia.util.InnerScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * This class provides a static method that checks the status of all indicator
 * lights on a specific page of the client UI. If they're all green, it returns
 * true; otherwise, it returns false.
 */

public class IndicatorLightStatusCheck
{
    /**
     * Selects which scroll pane class the page component is cast to.
     */
    public static final int SETTINGS_PAGE = 1;

    public static final int FAX_SETTINGS_PAGE = 2;

    /**
     * This method navigates through the components on a specific page of the
     * client UI and determines whether every indicator light on that page is
     * green. If so, true is returned; otherwise, false is returned.
     * 
     * @param component
     *            A reference to the component that contains every other
     *            component on the page (i.e., the scroller object).
     * 
     * @param componentSpecifier
     *            Either SETTINGS_PAGE or FAX_SETTINGS_PAGE, depending on which
     *            page is being checked.
     * 
     * @return True if every indicator light on this page is green (or no
     *         indicator lights exist, then by default they'll all be green).
     *         False if at least one of them is red.
     */
    static public boolean areAllIndicatorLightsGreen(Component component,
            int componentSpecifier)
    {
        boolean allGreen = true;
        Container scroller = null;
        try
        {
            if (componentSpecifier == SETTINGS_PAGE)
            {
                // An unknown specifier leaves scroller null, and the dereference below then
                // throws.
                scroller = (InnerScrollPane) component;
            }
            else if (componentSpecifier == FAX_SETTINGS_PAGE)
            {
                scroller = (FaxSettingsPanel.MyScrollPane) component;
            }
            // Expected layout: scroll pane, then viewport, then a panel whose children are the
            // settings rows.
            JPanel panel = (JPanel) ((JViewport) scroller.getComponent(0))
                    .getComponent(0);
            for (int i = 0, n = panel.getComponentCount(); i < n; i++)
            {

                // First go into the settings rows
                if (panel.getComponent(i) instanceof SettingsRowPanel)
                {
                    SettingsRowPanel settingsRowPanel = (SettingsRowPanel) panel
                            .getComponent(i);
                    for (int k = 0; k < settingsRowPanel.getComponentCount(); k++)
                    {
                        // Text controls may sit one panel deeper inside a row, so nested panels
                        // are searched as well.
                        if (settingsRowPanel.getComponent(k) instanceof JPanel)
                        {
                            JPanel p = (JPanel) settingsRowPanel
                                    .getComponent(k);
                            for (int j = 0; j < p.getComponentCount(); j++)
                            {
                                // Check if component is an instance of VMTextFieldControl
                                if (p.getComponent(j) instanceof ControlFactory.VMTextFieldControl)
                                {
                                    if (isIndicatorLightRedInVMTextFieldControl(p.getComponent(j)))
                                    {
                                        // Returns on the first red light; the remaining rows are
                                        // not checked.
                                        return false;
                                    }
                                }
                            }
                        }

                        //An option in the settings rows is an instance of a VMTextFieldControl,
                        // and within that control is an indicator light, so continue here.
                        if (settingsRowPanel.getComponent(k) instanceof ControlFactory.VMTextFieldControl)
                        {
                            if (isIndicatorLightRedInVMTextFieldControl(settingsRowPanel.getComponent(k)))
                            {
                                return false;
                            }
                        }

                    }

                }

            }

        }
        catch (ClassCastException e)
        {
            e.getMessage();
        }

        return allGreen;
    }

    private static boolean isIndicatorLightRedInVMTextFieldControl(
            Component component)
    {
        boolean result = false;
        ControlFactory.VMTextFieldControl control = (ControlFactory.VMTextFieldControl) component;
        for (int m = 0; m < control.getComponentCount(); m++)
        {
            if (control.getComponent(m) instanceof IndicatorLight)
            {
                // Identity comparison: only the Color.red instance itself counts as red.
                if (((IndicatorLight) control.getComponent(m)).getColor() == Color.red)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
