package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Page that pairs an ApplyDevicePolicies proxy with one DevicesSelectionPanel proxy per printer
 * type, and merges their run data into a single "ApplyPolicy" entry.
 */
public class ScheduledDevicePoliciesPage extends MVPanel implements ScheduledService, MVEventListener
{
    /**
     * Maps each printer type string to the selection proxy built for it, so switching back to a
     * type reuses its proxy and keeps its state.
     */
    HashMap _deviceDependentProxies = new HashMap( 2 );
    VisualProxy _applyPoliciesPanel;
    VisualProxy _deviceSelectionPanel;
    String _type;
    /**
     * Records the first type chosen once initial data exists, so that initial data goes only to
     * the proxy of that one type.
     */
    String _initialType;
    ListElem _initialData;

    /**
     * Action 0 from ApplyDevicePolicies carries the chosen printer type as a String. Every event
     * still passes on to the superclass afterwards, whatever branch ran.
     */
    public boolean eventOccurred( Object source, Object event, int action )
    {
        //broadcast selected printer profiles to listeners of this panel
        if ( ( action == 0 )
          && ( source instanceof ApplyDevicePolicies ) )
        {
            //set printer type as the current selection
            _type = ( String )event;

            //initial data is present but no initial type has been recorded yet
            //we handle the initial case to support pre-loaded schedule instances
            if( ( _initialData != null ) && ( _initialType == null ) )
            {
                //set initial type attribute to the current value
                _initialType = _type;
            }

            //a proxy has been rendered for this printer type in the past
            //if there is any need to broadcastEvent, send it to the cached proxy
            if( _deviceDependentProxies.containsKey( _type ) )
            {
                //make the cached proxy the current selection panel
                _deviceSelectionPanel = ( VisualProxy )_deviceDependentProxies.get( _type );

                //delegate to the cached proxy instance for further broadcast
                (( DevicesSelectionPanel )_deviceDependentProxies.get( _type ))
                    .broadcastEvent( );
            }
            //create and render a proxy for the selected printer type
            else if( ( _type != null ) && ( !_deviceDependentProxies.containsKey( _type ) ) )
            {
                //create a bag to pass to the object creation mechanism
                Hashtable bag = new Hashtable( 3 );

                //specify proxy devide capability in the bag
                bag.put( "Capability", "capabilities.menuedOpPanel\n"
                    + "TRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n" );

                //specify the device type in the bag
                bag.put( "DeviceType", _type );

                //specify the help id in the bag
                bag.put( "HelpId", "SelectedPrinters" );

                //introduce initial data if present and type is the same as initial type
                if( ( _initialData != null ) && ( _type.equals( _initialType ) ) )
                {
                    //introduce initial data
                    bag.put( "InitialData", _initialData );

                }

                //request a new propxy instance
                _deviceSelectionPanel = _conduit.requestVisualProxy( "clientui.device.policies.DevicesSelectionPanel" , bag );

                //create a callback specific to the semantics of the event from the selection proxy
                MVEventListener callback = new MVEventListener( )
                {
                    public boolean eventOccurred( Object source, Object event, int action )
                    {
                        //broadcast the event to the specific page the user has selected the devices for
                        return broadcastEvent( new StringBuffer( "DeviceSelection:" ).append( event ).toString( ), action );

                    }

                };

                //register for the discrete events we are interested in from the selection panel
                _deviceSelectionPanel.registerForEvent( 10, callback );
                // Events 9 and 10 are wrapped with a "DeviceSelection:" prefix and broadcast
                // again. Events 4 to 8, 11 and 12 reach this page unchanged.
                _deviceSelectionPanel.registerForEvent( 9, callback );

                //register our own listener for the rest
                for( int i = 4; i <= 8; i++ )
                    _deviceSelectionPanel.registerForEvent( i, this );
                // Action 0 is not registered here, so this page's own type handling runs only for
                // events from the policies panel.
                _deviceSelectionPanel.registerForEvent( 11, this );
                _deviceSelectionPanel.registerForEvent( 12, this );

                //cache the returned proxy instance for the type it was rendered for
                _deviceDependentProxies.put( _type, _deviceSelectionPanel );

                //delegate to the cached proxy instance for further broadcast
                (( DevicesSelectionPanel )_deviceDependentProxies.get( _type ))
                    .broadcastEvent( );
            }
            else
            {
                //broadcast an empty device selection event since no printer type is selected
                broadcastEvent( "DeviceSelection:", 9 );
            }
        }

        // A null type sends an empty "DeviceSelection:" event with action 9, so listeners can
        // treat it as no selection.
        return super.eventOccurred( source, event, action );
    }

    /**
     * Returns a list of "ApplyPolicy" followed by one map. Children of the policies panel come
     * first, then those of the type proxy or the default selection panel. A later child with the
     * same nick is added after an earlier one.
     */
    public Element getRunData( )
    {
        //map representing the consolidated data
        MapElem result = new MapElem( );

        //consolidate data from the apply policies panel
        Element applyPoliciesData = (( ScheduledService )_applyPoliciesPanel).getRunData( );
        for( Enumeration _enum = applyPoliciesData.getChildNames( ); _enum.hasMoreElements( ); )
        {
            String nick = ( String )_enum.nextElement( );
            result.addChild( nick, applyPoliciesData.getChild( nick ) );
        }

        //consolidate data from a specific options panel or the selection panel
        Element optionsPanelData = null;
        // With no type chosen, the default selection panel built in the constructor supplies the
        // data.
        if( _type != null )
            optionsPanelData = (( ScheduledService )_deviceDependentProxies.get( _type )).getRunData( );
        else
            optionsPanelData = (( ScheduledService )_deviceSelectionPanel).getRunData( );
        for( Enumeration _enum = optionsPanelData.getChildNames( ); _enum.hasMoreElements( ); )
        {
            String nick = ( String )_enum.nextElement( );
            result.addChild( nick, optionsPanelData.getChild( nick ) );
        }

        // synchronize reads child 1 of this list, so the order of the two entries must stay as it
        // is.
        return new ListElem( ).add( "ApplyPolicy" ).add( result );
    }

    public void refresh( )
    {
        //ensure the selection panel is always up-to-date
        _deviceSelectionPanel.refresh( );
        _applyPoliciesPanel.refresh( );
    }

    /**
     * Only one child is shown at a time. Removing all children first stops panels from an earlier
     * type from staying on screen.
     */
    public void refresh( Object event )
    {
        //remove any previously rendered device specific settings
        removeAll( );

        //add a new present setting proxy
        if( event.equals( "DevicePolicies" ) )
        {
            //present the ApplyDevicePolicies instance
            add( ( JComponent )_applyPoliciesPanel );
        }
        else
        {
            //present either the selection panel, or a cached proxy appropriate for the current printer type
            add( ( _type == null ) ?
                (JComponent)_deviceSelectionPanel : (JComponent)_deviceDependentProxies.get( _type ) );
        }

        //prepare for rendering the requested content
        revalidate( );
        repaint( );
    }

    public void shutDown( )
    {
        _applyPoliciesPanel.shutDown( );
        // Each cached type proxy is shut down, including the one currently assigned to
        // _deviceSelectionPanel. The default selection panel from the constructor is not in the
        // map and is not shut down here.
        for( Iterator iter = _deviceDependentProxies.values( ).iterator( ); iter.hasNext( ); )
            (( VisualProxy )iter.next( )).shutDown( );
    }

    public void setEnabled( boolean enable )
    {
        //enable or disable self
        super.setEnabled( enable );

        //update child widget visual state
        (( JComponent )_applyPoliciesPanel ).setEnabled( enable );
        (( JComponent )_deviceSelectionPanel ).setEnabled( enable );
    }

    /**
     * The work runs through the conduit's post rather than on the caller's thread. The listener is
     * told of success or failure exactly once for each call.
     */
    public void synchronize( final SynchronizationListener listener )
    {
        //make a callback to synchronization ourselves
         _conduit.post( new Runnable( )
         {
             public void run( )
             {
                try
                {
                    // Child 1 is the merged map from getRunData, and "printerSelection" is
                    // expected inside it.
                    Element discoveryProfileData =
                         getRunData( ).getChild( 1 ).getChild( "printerSelection" );

                    //a device id list may contain devices outside the discovery profile
                    if( discoveryProfileData.getChild( "typeName" ).stringValue( ).equals( "deviceIdList" ) )
                    {
                        //create a discovery profile comparator
                        DiscoveryProfileComparator comparator = new DiscoveryProfileComparator( _conduit );

                        //add the listed devices that lie outside the profile
                        comparator.addDevicesOutsideProfile( discoveryProfileData.getChild( "typeData" ) );
                    }

                    //tell the caller we succeeded
                    listener.synchronizationSucceeded( ScheduledDevicePoliciesPage.this );
                }
                catch( final OutputConduitException oce )
                {
                    //tell the caller we failed
                    listener.synchronizationFailed( ScheduledDevicePoliciesPage.this );
                }

            }

        } );

    }

    /**
     * Sends the event through this page's own eventOccurred, so it passes the type handling before
     * reaching the superclass listeners.
     */
    protected boolean broadcastEvent( final String debugId, final int event )
    {
        return eventOccurred( this, debugId, event );
    }

    public ScheduledDevicePoliciesPage( OutputConduit conduit )
    {
        //delegate without initial data
        this( conduit, null );
    }

    /**
     * initialData is given to both the policies panel and the default selection panel. Type
     * proxies receive it only for the first type chosen.
     */
    public ScheduledDevicePoliciesPage( OutputConduit conduit, ListElem initialData )
    {
        //initialize superclass
        super( conduit );

        //set the contraints layout
        setLayout( new BorderLayout( ) );

        //create a bag to pass to the object creation mechanism
        Hashtable bag = new Hashtable( 3 );

        //introduce initial data
        if( initialData != null ){ _initialData = initialData; bag.put( "InitialData", initialData ); }

        //introduce a property to hide button and status panels
        bag.put( "HideApplyAndStatus", new Boolean( true ) );

        //introduce a property to disable manage policies link
        bag.put( "DisableManagePoliciesLink", new Boolean( true ) );

        //introduce a property to force instantiation of local proxies
        bag.put( "EnableProxy", new Boolean( true ) );

        //creates a proxy object to manage apply policy panel
        _applyPoliciesPanel = _conduit.requestVisualProxy( "clientui.device.policies.ApplyDevicePolicies", bag );

        //create a callback specific to the semantics of the event from the policies proxy
        MVEventListener callback = new MVEventListener( )
        {
            public boolean eventOccurred( Object source, Object event, int action )
            {
                //broadcast the event to the specific page the user has selected the devices for
                return broadcastEvent( new StringBuffer( "DevicePolicies:" ).append( event ).toString( ), action );

            }

        };

        //register for the discrete events we are interested in from the apply policies panel
        _applyPoliciesPanel.registerForEvent( 10, callback );
        // Events 9 and 10 from the policies panel are broadcast again with a "DevicePolicies:"
        // prefix.
        _applyPoliciesPanel.registerForEvent( 9, callback );

        //register our own listener for the rest
        for( int i = 4; i <= 8; i++ )
            _applyPoliciesPanel.registerForEvent( i, this );
        _applyPoliciesPanel.registerForEvent( 11, this );
        _applyPoliciesPanel.registerForEvent( 12, this );

        //register for itemSlected event from the applyPolicies panel
        _applyPoliciesPanel.registerForEvent( 0, this );

        //create a bag to pass to the object creation mechanism
        bag = new Hashtable( 3 );

        //specify proxy devide capability in the bag
        bag.put( "Capability", "capabilities.menuedOpPanel\n"
            + "TRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n" );

        //specify the help id in the bag
        bag.put( "HelpId", "SelectedPrinters" );

        //introduce initial data if present
        if( initialData != null )
            bag.put( "InitialData", initialData );

        //request a new printer selection proxy instance
        _deviceSelectionPanel = _conduit.requestVisualProxy( "clientui.device.policies.DevicesSelectionPanel" , bag );

    }

}
