package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ApplyFaxSettingsPanel extends FaxSettingsPanel
{
    //===================================================================
    // Data member(s)
    //===================================================================
    /*
     * Buttons are added to the existing panel
     * at component index zero.
     */

    /**
     * Apply Button
     */
    MVPButton _applyButton;

    /**
     * Undo Button
     */
    MVPButton _undoButton;

    /**
     * Flag used to keep track of whether or not the Apply and Undo buttons
     * have been made active.
     */
    boolean isFirstDirty = false;

    //===================================================================
    // Constructor(s)
    //===================================================================

    /**
     * Create a new ApplyFaxSettingsPanel Object.
     *
     * @param conduit The output conduit.
     * @param h       The hash table containing attribute information.
     */
    public ApplyFaxSettingsPanel(OutputConduit conduit, Hashtable h)
    {
        super(conduit, h);

        setBorder(BorderFactory.createEmptyBorder(5,0,8,0));

        _applyButton = new MVPButton("Apply");
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener()
        {
            /**
             * Listen for action on the apply button.
             *
             * @param e The action performed event.
             */
            public void actionPerformed(ActionEvent e)
            {
                synchronize();
            }
        });

        _undoButton = new MVPButton("Undo");
        _undoButton.setEnabled(false);
        _undoButton.addActionListener(new ActionListener()
        {
            /**
             * Listen for action on the undo button.
             *
             * @param e The action performed event.
             */
            public void actionPerformed(ActionEvent e)
            {
                // Calling refresh() here basically kicks off a little bit of a reset function
                refresh();
            }
        });

        // Relies on the parent putting its button row at component index 0; undo is placed before
        // apply.
        JPanel rightJustify = (JPanel)getComponent(0);
        rightJustify.add(_undoButton, 0);
        rightJustify.add(_applyButton, 1);
    }

    //===================================================================
    // MVPanel methods
    //===================================================================

    /**
     * Whether the tab is dirty and got Button should set accordingly
     */
    public boolean eventOccurred(Object source, Object context, int type)
    {
        // First call the MVPanel event handling before adding any extra
        // functionality
        if (super.eventOccurred(source, context, type) == false)
        {
            return false;
        }

        if (type == 2)
        {
            /*If the components inside pomTab panel are all OK, only then the apply and
             * undo buttons nave to be made active, otherwise they are made inactive.
             */
            if (IndicatorLightStatusCheck.areAllIndicatorLightsGreen(getComponent(1), 2))
            {
                _applyButton.setEnabled(true);
                _undoButton.setEnabled(true);
                if (!isFirstDirty)
                {
                    isFirstDirty = true;
                }
            }
            else
            {
                _applyButton.setEnabled(false);
                //If the components inside pomTab aren't all OK then only the Undo button
                //needs to be made active. But this should happen only once when the
                //panel is dirty the first time.
                if (!isFirstDirty)
                {
                    _undoButton.setEnabled(true);
                    isFirstDirty = true;
                }
            }
        }
        else if (type == 3)
        {
            _applyButton.setEnabled(false);
            _undoButton.setEnabled(false);
            isFirstDirty = false;
        }

        return true;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return true;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    /**
     * Reset button state.
     */
    public void refresh()
    {
        // The base refresh runs first, then both buttons are disabled, since the reloaded values
        // match the device.
        super.refresh();
        _applyButton.setEnabled(false);
        _undoButton.setEnabled(false);
        eventOccurred(this, new String(), 3);
    }

    /**
     * Reset button's enabled state.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // Buttons only come back on when the panel is enabled and still has unsaved changes.
        _applyButton.setEnabled(b && _dirty);
        _undoButton.setEnabled(b && _dirty);
    }
}
