package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;

import core.Element;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Shows the scanner, fax and copier status of a multifunction printer as three labels, refreshed
 * from "scannerStatus" events.
 */
public class OptraImageStatusPanel extends MVPanel implements EventListener
{
    MVPFocusableLabel _scanner;
    MVPFocusableLabel _copy;
    MVPFocusableLabel _fax;
    String _printer;

    /**
     * A component missing from the data falls back to "SMM_UNDEFINED". The status is mapped
     * through "OptraImageStatus.<status>" in the core values to a label key.
     */
    public void event( String printer, String component, Element data )
    {
        //extract momentary values for components
        String scanner;
        try { scanner = data.getChild( "scanner" ).getChild( "currentStatus" ).stringValue( ); }
        catch( ObjectStoreException ose ){ scanner = "SMM_UNDEFINED"; }
        String copy;
        try { copy = data.getChild( "copy" ).getChild( "currentStatus" ).stringValue( ); }
        catch( ObjectStoreException ose ){ copy = "SMM_UNDEFINED"; }
        String fax;
        try { fax = data.getChild( "fax" ).getChild( "currentStatus" ).stringValue( ); }
        catch( ObjectStoreException ose ){ fax = "SMM_UNDEFINED"; }

        //also declare finals for the sake of the anon class
        final String _scanStatus = scanner;
        // Copied into finals because the Runnable below runs later on the event thread.
        final String _copyStatus = copy;
        final String _faxStatus = fax;

        //populate labels with values retrieved
        SwingUtilities.invokeLater( new Runnable( )
        {
            public void run( )
            {
                //set the new values for the components
                _scanner.setTextLiteral( new StringBuffer( )
                    .append( _labels.getString( "Scanner" ) ).append( ": " )
                    .append( _labels.getString( _core.getValue( new StringBuffer( ).append( "OptraImageStatus." )
                        .append( _scanStatus ).toString( ) ) ) ).toString( ) );
                _fax.setTextLiteral( new StringBuffer( )
                    .append( _labels.getString( "Fax" ) ).append( ": " )
                    .append( _labels.getString( _core.getValue( new StringBuffer( ).append( "OptraImageStatus." )
                        .append( _faxStatus ).toString( ) ) ) ).toString( ) );
                _copy.setTextLiteral( new StringBuffer( )
                    .append( _labels.getString( "Copier" ) ).append( ": " )
                    .append( _labels.getString( _core.getValue( new StringBuffer( ).append( "OptraImageStatus." )
                        .append( _copyStatus ).toString( ) ) ) ).toString( ) );

                //put labels in a vector so we can remove and add them later
                Vector labels = new Vector( 3 );
                // Scanner, fax, copier is the top-to-bottom display order.
                labels.addElement( _scanner );
                labels.addElement( _fax );
                labels.addElement( _copy );

                //remove all components from the panel
                removeAll( );

                //declare the components constraints
                GridBagConstraints _constraints = new GridBagConstraints( );

                //configure the constraints
                _constraints.anchor = GridBagConstraints.NORTHWEST;
                _constraints.weightx = 1.0;
                _constraints.gridx = 0;

                //enumerate the labels
                Enumeration _enum = labels.elements( );

                //row counter for the grid
                int _compCount = 0;

                //walk through the collection adding the components
                while( _enum.hasMoreElements( ) )
                {
                    //get the next label
                    MVPFocusableLabel label = ( MVPFocusableLabel )_enum.nextElement( );

                    //adjust vertical weight based on position in the collection
                    _constraints.gridy = _compCount++;
                    // Only the last label gets vertical weight 1.0, so any extra height falls
                    // below it and the labels stay at the top.
                    _constraints.weighty = ( !_enum.hasMoreElements( ) ) ? 1.0 : 0.0;

                    //add the component based on the constraints
                    add( label, _constraints );
                }

                //prepare for rendering the requested content
                revalidate( );
                repaint( );
            }

        } );

    }

    /**
     * The observer is added before the first read, so a change between the two steps is still
     * reported.
     */
    public void initialize( )
    {
        //add panel as an observer to scanner status events from the device
        try
        {
            _conduit.addObserver( _printer, "scannerStatus", this );

            //retrieve the current state of the scanner
            Element data = _conduit.getData( new StringBuffer( )
                .append( _printer ).append( ".status.scannerStatus" ).toString( ) );

            //update the user interface
            event( _printer, "scannerStatus", data );

        }
        catch( OutputConduitException oce )
        {
            //the printer scanner is currently unavailable
            SwingUtilities.invokeLater( new Runnable( )
            {
                // The labels are created in the constructor. If the icons failed to load, they are
                // null and this step fails.
                public void run( )
                {
                    //disable the status labels
                    _scanner.setEnabled( false );
                    _copy.setEnabled( false );
                    _fax.setEnabled( false );
                }

            } );
        }

    }

    public void shutDown( )
    {
        //remove panel as an observer of scanner status events
        _conduit.removeObserver( _printer, "scannerStatus", this, new RemoveObserverAdapter( ) );
    }


    public OptraImageStatusPanel( OutputConduit conduit, Hashtable bag )
    {
        //initialize superclass
        super( conduit );

        //get the printer which is the source of events
        _printer = ( String )bag.get( "Target" );

        //set the contraints layout
        setLayout( new GridBagLayout( ) );
        setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        setBackground( Color.white );

        try
        {
            _scanner =
                new MVPFocusableLabel( new ImageIcon( ImageLoader.getImage( "/graphics/scan.gif" ) ), "MFPScanner" );
            _scanner.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
            _scanner.setOpaque( false );

            _copy =
                new MVPFocusableLabel( new ImageIcon( ImageLoader.getImage( "/graphics/copy.gif" ) ), "MFPCopier" );
            _copy.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
            _copy.setOpaque( false );

            _fax =
                new MVPFocusableLabel( new ImageIcon( ImageLoader.getImage( "/graphics/fax.gif" ) ), "MFPFax" );
            _fax.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
            _fax.setOpaque( false );
        }
        catch( IOException ioe )
        {
            //unable to load icons for MFP job control panel
            System.err.println( new StringBuffer( )
                .append( "Error loading icons: " ).append( ioe.getMessage( ) ).toString( ) );
        }

    }

}
