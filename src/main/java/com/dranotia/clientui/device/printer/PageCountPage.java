package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ComponentSettingsPage;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Page count settings table with a button that resets the user page count on the selected devices.
 */
public class PageCountPage extends MVPanel implements MVEventListener
{
    VisualProxy _table;
    MVPButton _resetButton;
    String _selectedDevices;

    /**
     * _selectedDevices is a list of device paths separated by ";". A device whose call fails is
     * skipped and the rest are still reset.
     */
    public void onResetPageCount( )
    {
        //iterate through the list of devices
        StringTokenizer tokenizer = new StringTokenizer( _selectedDevices, ";" );

        //for each device, reset the page count via a method call
        while( tokenizer.hasMoreTokens( ) )
        {
            // Events 11 and 12 surround each device's reset call.
            try
            {
                //update this component via the event/action interface
                eventOccurred( this, new String( ), 11 );

                //reset the user page count of the device
                _conduit.callMethod( new StringBuffer( )
                    .append( tokenizer.nextToken( ) )
                    .append( ".configuration" ).toString( ), "resetUserPageCount" );

                //refresh the settings table
                _table.refresh( );

                //disable the reset button and update this component via the event/action interface
                _resetButton.setEnabled( false );
                ((ComponentSettingsPage) _table).addButton(0, _resetButton);
                // After the first successful reset, the button stays disabled until a new
                // selection arrives with action 0.
                eventOccurred( this, new String( ), 12 );

            }
            catch( MethodException oce )
            {
                //do nothing - eat the exception for this device
            }

        }

    }

    /**
     * The selection is taken only when the superclass accepts the event. An empty selection keeps
     * the button disabled.
     */
    public boolean eventOccurred( Object source, Object data, int action )
    {
         //listen for selected message
         if( super.eventOccurred( source, data, action ) )
         {
             if( action == 0 )
             {
                //set the internal string
                _selectedDevices = data.toString( );

                //set the enabled/disabled state
                if( data.toString( ).length( ) > 0 )
                    _resetButton.setEnabled( true );
                else
                    _resetButton.setEnabled( false );
             }

             return true;
         }
         else
         {
             return false;
         }

    }

    /**
     * The bag is cloned so that setting "Settings" does not change the caller's bag.
     */
    public PageCountPage( OutputConduit conduit, Hashtable bag )
    {
        //initialize superclass
        super( conduit );

        //set the contraints layout
        setLayout( new BorderLayout( ) );

        //take a shallow clone of the incoming bag
        Hashtable _bag = ( Hashtable )bag.clone( );

        //specify the attachment point in the bag
        _bag.put( "Settings", "PageCountPage" );

        //request a new proxy instance
        _table = _conduit.requestVisualProxy( "clientui.device.settings.ComponentSettingsPage", _bag );

        //set the background color
        (( JComponent )_table).setBackground( Color.white );

        //register ourselves to listen for events related to the proxy
        for( int i = 4; i <= 8; i++ )
            _table.registerForEvent( i, this );
        _table.registerForEvent( 11, this );
        _table.registerForEvent( 12, this );
        _table.registerForEvent( 1, this );
        _table.registerForEvent( 2, this );
        _table.registerForEvent( 0, this );

        //create the reset user-defined page count button
        _resetButton = new MVPButton( "ResetUserDefinedPageCount" );

        // The button starts disabled because nothing is selected yet. onResetPageCount needs
        // _selectedDevices to be set.
        _resetButton.setEnabled(false);

        _resetButton.addActionListener( new ActionListener( )
        {
            public void actionPerformed( ActionEvent e )
            {
                onResetPageCount( );
            }

        } );

        //add the reset button to the list of page components
        ((ComponentSettingsPage) _table).addButton( 0, _resetButton );

        //add a uniform scroll panel
        JComponent scroller = new InnerScrollPane( ( JComponent )_table, true );
        scroller.setBorder( BorderFactory.createEmptyBorder( ) );

        //place it in the page
        add( scroller, BorderLayout.NORTH );

    }

}
