/*
 * Wraps a TimeSelectionPanel as a schedule tab that moves schedule data in and out under a
 * "schedule" key. setData passes a non-empty "schedule" map to the time panel on the event thread,
 * and getData wraps the panel's run data back under the same key. Enabling and completeness are
 * delegated to the time panel, which the constructor registers this tab with for event IDs 2
 * through 10.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.schedule.TimeSelectionPanel;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ScheduleTab extends MVPanel
{
    TimeSelectionPanel _timeSelectionPanel;

	public void setData( MapElem dataIn )
	{
        try
        {
            // A missing "schedule" child throws NoSuchElementException, which is caught so the
            // panel keeps its state; the variable is final so the runnable can capture it.
            final MapElem mData = (MapElem)dataIn.getChild( "schedule" );

            // An empty schedule map is also ignored, leaving the previous selection in place.
            if( mData.getNumChildren() != 0 )
            {
        		SwingUtilities.invokeLater( new Runnable() {
        			public void run() {
        	    		_timeSelectionPanel.refresh( mData );
        			}
        		});
            }
        }
        catch( NoSuchElementException x )
        {
        }
	}

    public MapElem getData()
    {
        MapElem returnMap = new MapElem();

        // The run data may be missing
        Element mElem = _timeSelectionPanel.getRunData();
        
        // With no run data the returned map is empty and has no "schedule" key.
        if (mElem != null)
            returnMap.addChild( "schedule", mElem );
        
        return returnMap;
    }

	public void setEnabled(boolean buttonState)
	{
		super.setEnabled(buttonState);
        _timeSelectionPanel.setEnabled( buttonState );
	}

    public boolean isComplete()
    {
	    boolean retVal = _timeSelectionPanel.isComplete();

        return retVal;
    }

	public ScheduleTab( OutputConduit conduit )
	{
        super(conduit);
		setLayout( new BorderLayout() );
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        setBackground(Color.white);
    
        //----------------------------------------------------------------------------
        // The schedule panel
        
        JPanel schedulePanel = new JPanel();
        schedulePanel.setLayout( new BorderLayout() );
        schedulePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
                                                                   BorderFactory.createEmptyBorder(5,5,5,5)));
        schedulePanel.setBackground(Color.white);

        _timeSelectionPanel = new TimeSelectionPanel( conduit );
        _timeSelectionPanel.setBackground(Color.white);

        // Together with the four calls below, this registers the tab for every event ID from 2 to
        // 10.
        for(int i=4; i<=8; ++i)
            _timeSelectionPanel.registerForEvent( i, this );

        _timeSelectionPanel.registerForEvent( 3, this );
        _timeSelectionPanel.registerForEvent( 2, this );
        _timeSelectionPanel.registerForEvent( 10, this );
        _timeSelectionPanel.registerForEvent( 9, this );

        schedulePanel.add( _timeSelectionPanel, BorderLayout.CENTER );
        
        add( schedulePanel, BorderLayout.NORTH );

        
        // The empty filler takes the CENTER area, so the schedule panel in NORTH keeps its
        // preferred height instead of stretching.
        JPanel glassCase = new JPanel();
        glassCase.setBackground(Color.white);
        add( glassCase, BorderLayout.CENTER );

	}
}
