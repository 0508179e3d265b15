package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.VisualProxy;

import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows a settings table for one printer, limited to the options whose names start with "Font
 * Cartridge".
 */
public class FontCartridgesPage extends MVPanel
{
    String _printer;
    VisualProxy _proxy;

    /**
     * Reads the printer options, keeps the font cartridge entries, and builds the table over a
     * conduit wrapper that answers with the filtered map.
     */
    public void initialize( )
    {
        try
        {
            //create element to hold font cart information
            final MapElem elem = new MapElem( );

            //obtain printer options map
            final MapElem data =
                ( MapElem )_conduit.getData( new StringBuffer( )
                    .append( _printer ).append( ".configuration.options.name" ).toString( ) );

            //walk printers options and add font cart children to outline element
            for( Enumeration _enum = data.getChildNames( ); _enum.hasMoreElements( ); )
            {
                //get the option nick
                String nick = ( String )_enum.nextElement( );

                //keep only the font cartridge options
                if( nick.startsWith( "Font Cartridge" ) )
                    elem.addChild( nick, data.getChild( nick ) );
            }

            //create a bag to pass to the object creation mechanism
            Hashtable bag = new Hashtable( 2 );

            //specify the device path in the bag
            bag.put( "Target", _printer );

            //specify the attachment point in the bag
            bag.put( "Settings", "FontCartridgesPage" );

            //request a new proxy instance
            _proxy = new OutputConduitAdapter( _conduit )
            {
                // Handles the options path itself and passes any remaining paths on to the real
                // conduit. The options path is removed from the vector, so it is not fetched a
                // second time.
                public void getData( Vector vector, DataListener listener )
                {
                    //answer requests for the printer options with the font cartridge map
                    if( vector.contains( new StringBuffer( )
                        .append( _printer )
                        .append( ".configuration.options.name" )
                        .toString( ) ) )
                    {
                        //create new event bag
                        Hashtable update = new Hashtable( 1 );

                        //populate the bag
                        update.put(
                            new StringBuffer( )
                                .append( _printer )
                                .append( ".configuration.options.name" )
                                .toString( ), elem );

                        //update the listener
                        listener.dataUpdate( update );

                        //remove the answered request
                        vector.removeElement( new StringBuffer( )
                            .append( _printer ).append( ".configuration.options.name" )
                            .toString( ) );
                    }

                    // When the vector is empty, the call does not reach the wrapped conduit.
                    if( vector.size( ) > 0 ){ super.getData( vector, listener ); }

                }
            }
            .requestVisualProxy( "clientui.device.settings.SingleDeviceSettingsTable", bag );

            //register ourselves to listen for event related to the proxy
            _proxy.registerForEvent( 2, this );

            // requestVisualProxy has the table initialized already; a second call listed each cartridge twice

            //add table to self
            SwingUtilities.invokeLater( new Runnable( )
            {
                // The proxy is added on the event thread. initialize may run on a different
                // thread.
                public void run( )
                {
                    //add the settings table proxy
                    add( ( JComponent )_proxy, BorderLayout.CENTER );

                    //prepare for rendering the requested content
                    revalidate( );
                    repaint( );
                }

            } );

        }
        catch( GetDataException gde )
        {
            //add an error label since we were unable to initialize
            SwingUtilities.invokeLater( new Runnable( )
            {
                public void run( )
                {
                    //create a label indicating the font cartridges are unknown
                    JLabel label = new JLabel( _labels.getString( "Unknown" ) );

                    //add child components
                    add( label, BorderLayout.NORTH );

                    //prepare for rendering the requested content
                    revalidate( );
                    repaint( );
                }

            } );
        }

    }

    /**
     * The bag must hold "Target", the device path used as the prefix for every data path.
     */
    public FontCartridgesPage( OutputConduit conduit, Hashtable bag )
    {
        //initialize superclass
        super( conduit );

        //set the contraints layout
        setLayout( new BorderLayout( ) );
        setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        //get printer device path
        _printer = ( String )bag.get( "Target" );

    }

}
