/*
 * Lets the user choose the notification language for one or more semicolon-separated targets. For
 * a single target, the constructor requests the target's supported languages. `dataUpdate` then
 * fills the sorted model and requests the current language, whose reply selects an item without
 * marking a change. For several targets, the items come from the option keys of
 * `VisualProxy._charac`, or from a built-in list if reading them throws. User selections set
 * "Changed", and `synchronize` writes the selected item to each target.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class LanguageNotificationPanel extends MVPanel implements DataListener, ItemListener
{
    String		  _target;
    MVPComboBox	 _languageCombo;
    
    /**
     * Selection and deselection events both set the mark that `synchronize` tests.
     */
    public void itemStateChanged( ItemEvent ie )
    {
        _languageCombo.putClientProperty( "Changed", new Object() );
        eventOccurred( this, new String(), 2 );
    }
    
    /**
     * The two keys may arrive in separate calls; the current language is requested only after the
     * language list has been added to the model.
     */
    public void dataUpdate( Hashtable changed )
    {
        if ( changed.containsKey( _target + ".configuration.netwareSettings.supportedLanguages" ) )
        {
            SortedComboBoxModel model = (SortedComboBoxModel)_languageCombo.getModel();
            ListElem temp = (ListElem)changed.get( _target + 
                    ".configuration.netwareSettings." + "supportedLanguages" );
            
            ElementIterator iter = temp.iterator();
            
            while( iter.hasNext() )
            {
                // Items are added without clearing the model first.
                model.addItem( iter.next().stringValue() );
            }
			
			_conduit.getData( _target + ".configuration.netwareSettings.pserverMode.notifyLanguage", this );
        }
        
        if ( changed.containsKey( _target + ".configuration.netwareSettings.pserverMode.notifyLanguage" ) )
        {
            String temp2 = ((Element)changed.get( _target + 
        			    ".configuration.netwareSettings." + "pserverMode.notifyLanguage" )).stringValue();
            
            // The listener is detached while the loaded value is selected, so loading does not set
            // "Changed".
            _languageCombo.removeItemListener(this);
			_languageCombo.setSelectedItem( temp2 );
            _languageCombo.addItemListener(this);
        }
        
        // Relayout is posted on every update, even when neither key was present.
        SwingUtilities.invokeLater( new Runnable() 
        {
            public void run()
            {
                invalidate();
                revalidate();
                repaint();
            }
        });
    }
    
    /**
     * Failures are ignored, so the combo keeps whatever items it has.
     */
    public void dataRequestFailed( GetDataException gde )
    {
    }
    
    /**
     * Puts the selected item's text under each target's notifyLanguage key; here the "Changed"
     * mark is not cleared after sending.
     */
    public void synchronize( SynchronizationListener sListener )
    {
        SynchronizationMonitor call = new SynchronizationMonitor( this, sListener );
		
        if( _languageCombo.getClientProperty( "Changed" ) != null )
        {
            StringTokenizer strTok = new StringTokenizer( _target, ";" );
            Hashtable t = new Hashtable( strTok.countTokens() );
            
            while( strTok.hasMoreTokens() )
            {
                String target = strTok.nextToken();
                
                t.put( target + ".configuration.netwareSettings.pserverMode.notifyLanguage" , 
                        new StringElem( _languageCombo.getSelectedItem().toString() ) );
            }
			
            call.incrementCalls( t.size() );
            _conduit.setData( t, call );
        }
		
        call.finalCall();
        eventOccurred( this, new String(), 3 );
    }
	
    public LanguageNotificationPanel( OutputConduit conduit, Hashtable initData )
    {
        super( conduit );
		
        _target = (String)(initData.get( "Target" ));
		
        setLayout( new BorderLayout() );
        _languageCombo = new MVPComboBox( new SortedComboBoxModel() );
        add( _languageCombo, BorderLayout.CENTER );
        _languageCombo.addItemListener( this );
		_languageCombo.setRenderer( new LabelRenderer(this) );
		
        if( _target.indexOf( ";" ) != -1 )
        {
            SortedComboBoxModel model = (SortedComboBoxModel)_languageCombo.getModel();
            
            try
            {
                // Each key found under the notifyLanguage options entry becomes an item.
                Enumeration strEnum = VisualProxy._charac.getKeys(
                    "PrintServer.configuration.netwareSettings.pserverMode.notifyLanguage-Options" );
                
                while ( strEnum.hasMoreElements() )
                {
                    model.addItem( strEnum.nextElement() );
                }
            }
            catch( Exception ex )
            {
                // Any exception while reading the keys falls back to this fixed list.
                String[] temp = { "Italian", "French", "German", "Swedish",
                    "Spanish", "Danish", "Norwegian", "Dutch", "English",
                    "Finnish", "Portugese", "Katakana", "Russian", "Polish",
                    "Czech", "Hungarian", "Turkish" };
                
                for( int i = 0; i < temp.length; i++ )
                {
                    model.addItem( temp[i] );
                }
            }
        } 
        else
        {
            // The reply arrives later in `dataUpdate`, which fills the model.
            _conduit.getData( _target + 
                     ".configuration.netwareSettings.supportedLanguages" , this );
        }
    }

    /**
     * Shows each string item as a translated label. It looks up the item's entry under the
     * notifyLanguage options in `VisualProxy._charac` and translates that through
     * `VisualProxy._labels`. For example, "French" is looked up as
     * "...notifyLanguage-Options.French".
     */
    static class LabelRenderer extends DefaultListCellRenderer
	{
		private final LanguageNotificationPanel panel;
	    public Component getListCellRendererComponent(
	        		    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus
	        		    )
	        		    {
	    	// False is always passed as the focus flag, so no focus border is drawn; a null value
	    	// is rendered empty.
	    	if ( value == null )
	            return( (JLabel)super.getListCellRendererComponent(
	            			list, value, index, isSelected, false ));
	    	else if ( value instanceof String )
	        {
	    	    JLabel result = (JLabel)super.getListCellRendererComponent(
		                list, value, index, isSelected, false );
	    	    // If the lookup throws `NullPointerException`, the raw item text stays.
	    	    try { result.setText( VisualProxy._labels.getString( VisualProxy._charac.getValue(
    	                "PrintServer.configuration.netwareSettings.pserverMode.notifyLanguage-Options." +
    	                value.toString() ))); }
				catch( NullPointerException e ) { }
				return( result );
	        }
	
	        // Non-null values that are not strings get no renderer component.
	        return( null );
	        }
		LabelRenderer(LanguageNotificationPanel panel) {this.panel=panel;}
	}
}
