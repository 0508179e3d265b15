/*
 * Shows and edits one string parameter for one or more targets, given as a semicolon-separated
 * list in `_target`. A read-only panel holds a label; otherwise it holds a text field whose
 * document caps the length at MaxLength and, when the configuration supplies a pattern for the
 * parameter, drops inserted text that does not match it. `initialize` reads the values through the
 * conduit and fills the label or field on the Swing event thread. Edits set the field's "Changed"
 * property through the document listener, and `synchronize` writes the text to every target only
 * while that property is set.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MDTextField;

import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DocumentField extends MVPanel implements DocumentListener
{
    String       _parameter;
    String       _target;
    JTextField   _textField;
    boolean      _readonly; 
    /**
     * Maps a target to the text shown before its value in `initialize`; may be null, and a target
     * may have no entry.
     */
    HashMap      _connectedPrefixes;
         
    /**
     * Stays null when no regex is configured or the pattern fails to compile, in which case
     * `syntacticRegexPattern` is also null and only the length check applies.
     */
    String syntacticRegex;
    Pattern syntacticRegexPattern;
    Matcher syntacticRegexMatcher;
    
    /**
     * Sets the "Changed" property that `synchronize` tests, then reports event 2; insertions and
     * removals are routed here as well.
     */
    public void changedUpdate( DocumentEvent e )
    {
        _textField.putClientProperty( "Changed", new Object() );
        eventOccurred( this, new String(), 2 );
    }
    
    public String getTitle()
    {
        return ( this.toString() );
    }
    
    public void initialize()
    {
        // Values are loaded only when the panel is read-only or has a single target; an editable
        // field for several targets is left empty, and only event 10 is posted.
        if( _readonly || _target.indexOf( ";" ) == -1 )
        {
            String display = "";
            
            try
            {
                // Builds one line per target as prefix plus value, joined by "<br>": with targets
                // "a;b", prefix "A: " for a only and values x and y, the result is "A: x<br>y". A
                // `GetDataException` ends the loop, keeping the lines built so far.
                StringTokenizer strTok = new StringTokenizer( _target, ";" );
                
                while( strTok.hasMoreTokens() )
                {
                    String target = strTok.nextToken();
                    String prefix = "";
                    
                    try 
                    {
                        // The `NullPointerException` arises only when the prefix map itself is
                        // null, leaving prefix as ""; a missing entry yields null, which the next
                        // statement treats as "".
                        prefix = (String)_connectedPrefixes.get( target );
                    }
                    catch( NullPointerException e ){}
                	
                    display += ( display.length() > 0 ? "<br>" : "" ) 
                        + ( prefix == null ? "" : prefix )
                        + (_conduit.getData( target + "." + _parameter )).stringValue();
                }
            }
            catch( GetDataException ex ){}
            
            // Only multi-line text is wrapped in HTML so the "<br>" breaks take effect, using the
            // panel's font and gray when the panel is disabled.
            if( display.indexOf( "<br>" ) != -1 )
            {
                Font f = getFont();
                display = "<html><font face=\"" + f.getName() + "\""
                    + ( (isEnabled()) ? "" : " color=gray" ) 
                    + ">" + display + "</font></html>";
            }
            
            final String finalDisplay = display;
            
            SwingUtilities.invokeLater( new Runnable() 
            {
                public void run()
                {
                    // `_textField` is null exactly when the panel is read-only, so component 0 is
                    // then the label added by the constructor.
                    if( _textField != null )
                    {
                        // Detach the listener so that filling in the value is not reported as a user change
                        _textField.getDocument().removeDocumentListener(DocumentField.this);
                        // `setText` goes through the document's `insertString`, so a loaded value
                        // longer than MaxLength or not matching the pattern is dropped, not shown.
                        _textField.setText( finalDisplay );
                        _textField.getDocument().addDocumentListener(DocumentField.this);
                        // The single-target field is created disabled and becomes usable only once
                        // its value has been set here.
                        _textField.setEnabled( true );
                    }
                    else
                    {
                        ((JLabel)getComponent( 0 )).setText( finalDisplay );
                    }
                    
                    eventOccurred( DocumentField.this, new String(), 10 );
                }
            });
        }
        else
        {
            SwingUtilities.invokeLater( new Runnable() 
            {
                public void run()
                {
                    eventOccurred( DocumentField.this, new String(), 10 );
                }
            });
        }
    }
    
    public void insertUpdate( DocumentEvent e )
    {
        changedUpdate( e );
    }
    
    public void removeUpdate( DocumentEvent e )
    {
        changedUpdate( e );
    }
    
    /**
     * Applies the colour to every child as well, so the label or field matches the panel; when the
     * constructor calls this, no children exist yet.
     */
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
     * Creates one put per target with the same text, e.g. targets "a;b" and parameter p give keys
     * "a.p" and "b.p". The call count is raised before `setData`, and `finalCall` and event 3
     * occur even when nothing changed.
     */
    public void synchronize( SynchronizationListener sListener )
    {
        SynchronizationMonitor call = new SynchronizationMonitor( this, sListener );
		
        if( _textField.getClientProperty( "Changed" ) != null )
        {
            // The mark is cleared before sending, so a second `synchronize` without new edits
            // sends nothing.
            _textField.putClientProperty( "Changed", null );
			
            Hashtable putValues = new Hashtable( 10, 2 );
            StringTokenizer strTok = new StringTokenizer( _target, ";" );

            while( strTok.hasMoreTokens() )
            {
                putValues.put( strTok.nextToken()+ "." + _parameter,
                    new StringElem( _textField.getText() ) );
            }

            call.incrementCalls( putValues.size() );
            _conduit.setData( putValues, call );
        }
		
        call.finalCall();
        eventOccurred( this, new String(), 3 );
    }
	
    public String toString()
    {
        // Returns whichever component exists; `getTitle` relies on this.
        return ( _textField != null ? _textField.getText() : ((JLabel)getComponent( 0 )).getText() );
    }
	
    /**
     * `initData` must hold Parameter, Target and ReadOnly (a Boolean), and for an editable panel
     * MaxLength as a decimal string.
     */
    public DocumentField( OutputConduit conduit, Hashtable initData )
    {
        super( conduit );
		
        _parameter = (String)initData.get( "Parameter" );
        _target = (String)initData.get( "Target" );
        _readonly = ((Boolean)(initData.get( "ReadOnly" ))).booleanValue();
        _connectedPrefixes = (HashMap)initData.get( "connectedPrefixes" ); 
		
        setLayout( new BorderLayout() );
        setBackground( Color.white );
        putClientProperty( "Editable", new Boolean( !_readonly ) );
		
        if( _readonly )
        {
            add( new JLabel( "--" ), BorderLayout.CENTER );
        }
        else
        {
        	// Uses the segment after the last '.', e.g. "x.y.name" gives "name" and so the regex
        	// key "nameSyntacticRegex".
        	String paramKey = _parameter.substring( _parameter.lastIndexOf( '.' ) + 1, _parameter.length());
        	String syntacticRegexParamKey = paramKey + "SyntacticRegex";
			String key = null; 
			
			// The regex configuration is read from the last listed target, e.g. "a;b" reads it
			// from b.
			if (_target.indexOf(";") != -1) {
			    key = _target.substring( _target.lastIndexOf( ';' ) + 1, _target.length());
			} else {
			    key = _target;
			}

			try {
			    MapElem regexElems = (MapElem) _conduit.getData( key + "." + "configuration.netwareSettings.regex");	
			    
			    if (regexElems.hasChild(syntacticRegexParamKey)) {
			        try {
			            syntacticRegex = ((StringElem) regexElems.getChild(syntacticRegexParamKey)).stringValue();
			            syntacticRegexPattern = Pattern.compile(syntacticRegex);
			        } catch (PatternSyntaxException  pse) {  
			            pse.getMessage();			           
			        }
			    }
			} catch (GetDataException e) {
		        e.getMessage();
            }

            PlainDocument d = new PlainDocument() 
            {
            	int _stringLength;
        		{
        			_stringLength = Integer.parseInt((String)initData.get("MaxLength"));
        		}
        		
				// Checks the whole text that would result from the insertion. With MaxLength 5,
				// current text "abc" and "def" inserted at 1, the result "adefbc" has length 6, so
				// nothing is inserted. The pattern is matched against the inserted piece alone and
				// must match all of it.
				public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
				{
        			String oldString = getText(0, offs);
        			oldString += str;
        			oldString += getText(offs, getLength() - offs);
					if ( oldString.length() > _stringLength )
					{   
						return;
					}
					// Without a syntax pattern for this parameter any input is accepted
					if ( syntacticRegexPattern != null )
					{
					    syntacticRegexMatcher = syntacticRegexPattern.matcher( str );
					    if ( !syntacticRegexMatcher.matches() )
					    {   
					        return;
					    }
					}
					super.insertString( offs, str, a );
				}
			};
			// Several targets get an `MDTextField` with its state cleared, while a single target
			// gets a plain field kept disabled until `initialize` loads it.
			if( _target.indexOf( ";" ) != -1 ) 
            {
                _textField = new MDTextField( 15 );
                _textField.setDocument( d );
                ((MDTextField)_textField).clearState();
            }
            else
            {
                _textField = new JTextField( 15 );
                _textField.setDocument( d );
                _textField.setEnabled( false );
            }

            // The listener is attached after `setDocument` so it observes the filtering document
            // `d`.
            _textField.getDocument().addDocumentListener( this );
            add( _textField, BorderLayout.CENTER );
        }
    }
}
