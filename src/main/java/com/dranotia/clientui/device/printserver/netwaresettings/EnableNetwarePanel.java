/*
 * Shows and edits the IPX enabled flag for one or more semicolon-separated targets. The panel
 * starts with a "--" label. `initialize` replaces it with a Yes/No checkbox only when the panel is
 * not read-only and every target's checkDisable flag is true; otherwise it shows the single
 * target's stored value, or a "NotConfigurable" text for several targets. Each path through
 * `initialize`, including a failed read, posts event 10 on the event thread. Checkbox actions set
 * "Changed", and `synchronize` writes "Yes" or "No" to each target only while that mark is set.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MDCheckBox;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EnableNetwarePanel extends MVPanel implements ActionListener
{
    String    _target;
    boolean   _readonly; 
    /**
     * Null until `initialize` finds the panel editable; `synchronize` and `toString` test for
     * this.
     */
    MDCheckBox _enableNetware;
	
    /**
     * The checkbox is the only source this listener is attached to, so the mark lands on it, where
     * `synchronize` looks.
     */
    public void actionPerformed( ActionEvent e )
    {
        ((JComponent)e.getSource()).putClientProperty( "Changed", new Object() );
        eventOccurred( this, new String(), 2 );
    }
	
    public String getTitle()
    {
        return ( this.toString() );
    }
    
    public void initialize()
    {
        try 
        {
            // Starts false for a read-only panel, skipping the loop. Otherwise it ANDs
            // checkDisable across targets and stops at the first false, e.g. with "a;b" and a
            // false, b is never read.
            boolean editable = !_readonly; 
            
            StringTokenizer strTok = new StringTokenizer( _target, ";" );
            
            while( strTok.hasMoreTokens() && editable )
            {
                String target = strTok.nextToken();
                
                editable = _conduit.getData( target + ".configuration.transportProtocol.ipx.checkDisable" )
                    .booleanValue();
            }
            
            if( editable )
            {
                _enableNetware = new MDCheckBox( "Yes", "No" );
				
                _enableNetware.setBackground( Color.white );
                
                // Only a single target is preselected from its stored value; with several targets
                // the checkbox keeps its initial state.
                if( _target.indexOf( ";" ) == -1 )
                {
                    _enableNetware.setSelected( _conduit.getData(
                        _target + ".configuration.transportProtocol.ipx.enabled" ).booleanValue() );    
                }
				
                _enableNetware.addActionListener( this );
				
                SwingUtilities.invokeLater( new Runnable() 
                {
                    public void run()
                    {
                        // Swaps out the "--" label and marks the panel editable, reversing the
                        // false set by the constructor.
                        removeAll();
                        add( _enableNetware, BorderLayout.CENTER );
                        revalidate();
                        repaint();
                        putClientProperty( "Editable", new Boolean( true ) );
                        eventOccurred( EnableNetwarePanel.this, new String(), 10 );
                    }
                });
            }
            else
            {
                if( _target.indexOf(';') == -1 )
                {
                    // The stored value is read on the calling thread and translated through the
                    // labels bundle before posting.
                    final String display = VisualProxy._labels.getString( _conduit.getData(
                        _target + ".configuration.transportProtocol.ipx.enabled" ).stringValue() );
					
                    SwingUtilities.invokeLater( new Runnable() 
                    {
                        public void run()
                        {
                            ((JLabel)getComponent( 0 )).setText( display );
                            revalidate();
                            repaint();
                            eventOccurred( EnableNetwarePanel.this, new String(), 10 );
                        }
                    });
                }
                else
                {
                    SwingUtilities.invokeLater( new Runnable() 
                    {
                        public void run()
                        {
                            ((JLabel)getComponent( 0 )).setText( VisualProxy._labels.getString( "NotConfigurable" ) );
                            // The indeterminate font sets the "NotConfigurable" text apart from a
                            // real value.
                            getComponent( 0 ).setFont( ControlFactory.INDETERMINATE_FONT );
                            revalidate();
                            repaint();
                            eventOccurred( EnableNetwarePanel.this, new String(), 10 );    
                        }
                    });
                }
            }
        } 
        catch ( GetDataException ex )
        {
            // Any failed read leaves the "--" label in place but still posts event 10.
            SwingUtilities.invokeLater( new Runnable() 
            {
                public void run()
                {
                    eventOccurred( EnableNetwarePanel.this, new String(), 10 );	                
                }
            });
        }
	}
    
    public void setBackground( Color c )
    {
        super.setBackground( c );
        
        for( int i = 0; i < getComponentCount(); i++ )
        {
            getComponent( i ).setBackground( c );
        }
    }
    
    public void setForeground( Color c )
    {
        super.setForeground( c );
        
        for( int i = 0; i < getComponentCount(); i++ )
        {
            getComponent( i ).setForeground( c );
        }
    }

    /**
     * Writes the same Yes/No element under each target's enabled key; the mark is cleared first,
     * so a repeated call without a new click sends nothing, yet `finalCall` and event 3 still
     * occur.
     */
    public void synchronize( SynchronizationListener sListener )
    {
        SynchronizationMonitor call = new SynchronizationMonitor( this, sListener );

        if( _enableNetware != null 
                && _enableNetware.getClientProperty( "Changed" ) != null )
        {
            _enableNetware.putClientProperty( "Changed", null );
            StringElem value = ( _enableNetware.isSelected() ? new StringElem( "Yes" ) 
                    : new StringElem( "No" ) );
			
            StringTokenizer strTok = new StringTokenizer( _target, ";" );
            
            Hashtable t = new Hashtable( strTok.countTokens() );
            
            while( strTok.hasMoreTokens() )
            {
                String target = strTok.nextToken();
                
                t.put( target + ".configuration.transportProtocol.ipx.enabled" , value );
            }
			
            call.incrementCalls( t.size() );
            _conduit.setData( t, call );
        }
		
        call.finalCall();
        eventOccurred( this, new String(), 3 );
    }
	
    /**
     * Returns the translated Yes/No while the checkbox exists, otherwise the label text.
     */
    public String toString()
    {
        return ( ( _enableNetware != null ) ? (VisualProxy._labels.getString( ( _enableNetware.isSelected()
            ? "Yes" : "No" ) )) : ((JLabel)getComponent( 0 )).getText() );
    }
	
    /**
     * `initData` must hold Target and ReadOnly as a Boolean.
     */
    public EnableNetwarePanel( OutputConduit conduit, Hashtable initData )
    {
        super( conduit );
        
        _target = (String)initData.get( "Target" );
        _readonly = ((Boolean)(initData.get( "ReadOnly" ))).booleanValue();
		
        setLayout( new BorderLayout() );
        setBackground( Color.white );
        add( new JLabel( "--" ), BorderLayout.CENTER );
        putClientProperty( "Editable", new Boolean( false ) );
    }
}
