/*
 * Runs two rules, launching a local command line or opening a URL; all other conduit requests are
 * accepted and do nothing. callRule queues each request on one worker thread, and onCallRule
 * reports the result or failure to the rule listener. The constructor sorts the operating system
 * into one of four kinds, and openURL uses that kind to choose the launch method. On systems that
 * are neither Windows nor Mac OS, the conduit listens to "LocalSettings.Browser" through
 * LocalConduit. It keeps the browser path and extra argument, and asks the user to choose a
 * browser when none is set. shutDown lets queued calls finish, stops the thread and drops that
 * listener.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.ServerConduitAdapter;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ExStringTokenizer;
import com.dranotia.util.InternalThread;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;

import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Conduit that launches local applications and URLs.
 */
public class AppLaunchConduit implements ServerConduit, DataListener {

    /**
     * Worker thread that runs every queued rule call; shutDown waits for it to drain.
     */
    InternalThread _mainThread = new InternalThread( "AppLaunchConduit" );
    /**
     * One of the four OS constants, set once in the constructor; it selects the branch in openURL.
     */
    int _jvm;
    /**
     * Browser executable; empty means none is chosen. It is filled by dataUpdate and cleared after
     * a failed launch so the next attempt prompts again.
     */
    String _browserPath = "";
    /**
     * Extra argument placed between the browser path and the URL when not empty.
     */
    String _xtraCmdLine = "";

    ServerConduit _conduit;
    JFrame _parent;

    static final int WINDOWS_NT = 0;
    static final int WINDOWS_9x = 1;
    static final int MAC_OS = 2;
	 static final int OTHER = 3;

    /**
     * Passed to cmd.exe or command.com so the shell's start command opens the URL.
     */
    static final String FIRST_WINDOWS_PARAMETER  = "/c";
    static final String SECOND_WINDOWS_PARAMETER = "start ";

    /**
     * Left empty, so listeners registered here receive nothing.
     */
    public void addListener( final ConduitListener listener ) {
		 
	 }

    public void addListener( final Vector events, final DataListener listener )
    {
    }

    public void addObserver(
        final Vector element,
        final String method,
        final EventListener event,
        final AddObserverListener listener )
    {
    }

    public void callMethod( final String id, final String command, final ListElem parameters, final MethodListener listener )
    {
    }

    /**
     * Call a rule
     *
     * @param rule the name of the rule
     * @param parameters the rule parameters
     */
    public void callRule(
        final String rule,
        final ListElem params,
        final RuleListener listener )
    {
        // Returns at once; the listener is called later from _mainThread, not from the caller's
        // thread.
        InternalThread thread = _mainThread;
        thread.pushCall(
          new Runnable() {
            public void run()
            {
               onCallRule( rule, params, listener );
            }
        });
    }

    /**
     * A failed fetch leaves the previous browser settings in place.
     */
    public void dataRequestFailed( GetDataException ex )
    {
    }

    public void dataUpdate( Hashtable data )
    {
        // A missing child sets its field to an empty string, so losing BrowserPath makes the next
        // URL launch prompt for a browser.
        MapElem browser = (MapElem) data.get("LocalSettings.Browser");
        _browserPath = browser.hasChild("BrowserPath") ?
                ((Element) browser).getChild("BrowserPath").stringValue() : "";
        _xtraCmdLine = browser.hasChild("XtraCmdLineParam") ?
                ((Element) browser).getChild("XtraCmdLineParam").stringValue() : "";
    }

    /**
     * Get the name of the conduit
     *
     * @return the name of the conduit
     */
    public String getConduitName() {
        return "AppLaunchConduit";
    }
    /**
     * The host name is the same as the conduit name.
     */
    public String getConduitHost() {
        return getConduitName();
    }

    public void getData(
        final Vector data,
        final DataListener listener )
    {
    }
	
    public void removeData(
        final Vector data,
        final RemoveDataListener listener ) 
    {
    }

	 public void removeListener( final Vector events, final DataListener listener )
	 {
	 }

    public void removeObserver(
        final Vector element,
        final String method,
        final EventListener event,
        final RemoveObserverListener listener )
    {
    }

    public void setData(
        final Hashtable data,
        final SetDataListener l )
    {
    }

    /**
     * Shutdown method
     */
    public void shutDown() {
        // Queued rules finish before the thread stops. The browser listener was added only for
        // OTHER systems, so only they remove it.
        _mainThread.waitForPendingCalls();
        _mainThread.shutDown();
		  if( _jvm == OTHER )
		  {
		   	  Vector _events = new Vector(1,1);
	        _events.addElement ("LocalSettings.Browser");
	        LocalConduit.getInstance().removeListener( _events, this );
		  }
    }

//*****
// implementation
//*****
	 protected void onCallRule( final String rule, final ListElem params, final RuleListener listener )
	 {
       try
       {
           // Any other rule name calls neither ruleSucceeded nor ruleFailed.
           if( rule.equals( "AppLaunchConduit.LaunchApplication" ) )
           {
               // The first parameter is the whole command line as one string.
               StringBuffer buff = new StringBuffer( (((Element)params).getChild( 0 )).stringValue() );

               // A doubled quote becomes a literal quote; a single quote
               // becomes a '\n' separator around a quoted section.
               for( int i = 0; i < buff.length(); ++i )
               {
                   if( buff.charAt( i ) == '"' )
                   {
                       if( ( i < buff.length() - 1 ) && ( buff.charAt( i + 1 ) == '"' ) )
                       {
                           // Removing the second quote keeps the first as a literal, and the loop
                           // then steps past it. Example: x""y becomes x"y.
                           buff.delete( i + 1, i + 2 );
                       }
                       else
                       {
                           // An unmatched quote makes the rest of the line one quoted section, so
                           // it becomes a single argument.
                           buff.setCharAt( i, '\n' );
                       }
                   }
               }

               // Split the string by the separator '\n'; sections alternate
               // between unquoted and quoted text.
               String[] sections = buff.toString().split( "\n", -1 );

               LinkedList outputList = new LinkedList();
               for( int i = 0; i < sections.length; ++i )
               {
                   // A quoted section is a single element.
                   if( i % 2 == 1 )
                   {
                       outputList.add( sections[ i ] );
                   }
                   else
                   {
                       // Split an unquoted section by space.
                       StringTokenizer tmpStTok = new StringTokenizer( sections[ i ], " " );
                       while( tmpStTok.hasMoreTokens() )
                       {
                           outputList.add( tmpStTok.nextToken() );
                       }
                   }
               }

               // Copy data to the output array.
               String[] commandArray = new String[ outputList.size() ];
               for( int i = 0; i < commandArray.length; ++i )
               {
                   commandArray[ i ] = (String)outputList.get( i );
               }

               // The started Process becomes the result and is not waited for.
               listener.ruleSucceeded( rule, params, new ObjectElem( Runtime.getRuntime().exec( commandArray ) ) );
           }
           else if( rule.equals( "AppLaunchConduit.LaunchURL" ) )
           {
              // openURL returns null on Mac OS or when no browser was chosen, and that null is
              // wrapped as the result.
              listener.ruleSucceeded( rule, params, new ObjectElem( openURL( (((Element)params).getChild( 0 )).stringValue() )));
           }
       }
       catch( Exception e )
       {
           // Any exception, including a missing parameter, goes to ruleFailed with the rule and
           // its parameters.
           listener.ruleFailed( new RuleException( rule, params, e ) );
       }
	 }

	 /**
	  * Splits the URL at slashes and wraps each piece that has a space or one of & | ^ < > in
	  * double quotes. Example: the piece a b becomes "a b", and x"y becomes x%22y with no
	  * wrapping.
	  */
	 private String addDosEscape( String phrase )
	 {
	     // Quote every path segment that contains a space or a shell
	     // metacharacter; embedded quotes are percent-encoded.
		   String buff = "";
		   String[] bads = new String[6];
		   bads[0] = "&";
		   bads[1] = " ";
		   bads[2] = "|";
		   bads[3] = "^";
		   bads[4] = "<";
		   bads[5] = ">";

		   ExStringTokenizer stTok = new ExStringTokenizer( phrase, "/" );

           while( stTok.hasMoreTokens() )
           {
                // Existing quotes are percent-encoded first, so the quotes added below are the
                // only ones in the result.
                String tok = stTok.nextToken().replaceAll( "\"", "%22" );

                for( int i = 0; i < bads.length; ++i )
                {
                   	if(tok.indexOf(bads[i]) !=-1)
                    {
                       	tok = "\"" + tok + "\"";
                       	// The break makes a piece with several such characters get wrapped once
                       	// only.
                       	break;
                   	}
                }
                buff += ( tok + "/" );

           }
           // Drops the slash appended after the last piece.
           return buff.substring( 0, buff.length()-1 );
	 }

     private Process openURL(String url) throws Exception
     {
        switch( _jvm )
        {
            case WINDOWS_NT:
               // "LaunchBrowser" fills start's window-title argument, so a quoted URL piece is not
               // taken as the title.
               return Runtime.getRuntime().exec( "cmd.exe " + FIRST_WINDOWS_PARAMETER + " " + SECOND_WINDOWS_PARAMETER +
                    "\"LaunchBrowser\" " + addDosEscape(url) );
            case WINDOWS_9x:
               return Runtime.getRuntime().exec( "command.com " + FIRST_WINDOWS_PARAMETER + " " + SECOND_WINDOWS_PARAMETER +
                    addDosEscape(url) );
            case MAC_OS:
                try
                {
                    // The class is looked up by reflection, so it is only needed when this branch
                    // runs; the branch then ends with a null result.
                    Class fileManager = Class.forName( "com.apple.eio.FileManager" );
                    Method openURL = fileManager.getMethod( "openURL", new Class[]{ url.getClass() } );
                    openURL.invoke( null, new Object[]{ url } );
                }
                catch( InvocationTargetException ite )
                {
                    // The exception raised by openURL is rethrown in place of its reflective
                    // wrapper, so the listener sees the real cause.
                    throw (Exception)ite.getTargetException();
                }
                break;
            default:
                // With no browser set, a BrowserSelectionPanel dialog is shown. The path is
                // checked again below, so a launch happens only if a path has been stored by then;
                // otherwise null is returned.
                if( _browserPath.length() == 0 )

                {
                    // shutDown is overridden to do nothing on this wrapper of _conduit, which is
                    // shut down at the end.
                    OutputConduitAdapter conduit = new OutputConduitAdapter( new DataModelImpl(new ServerConduitAdapter( _conduit )
                        {
                            public void shutDown(){}
                        }));
                    MVDialog md = new MVDialog( _parent,
                                                conduit,
                                                conduit.requestVisualProxy( "clientui.conduit.BrowserSelectionPanel" ),
                                                JOptionPane.OK_OPTION,
                                                true );
                    // Centres the dialog; for a 1280-pixel-wide screen and a 400-pixel-wide
                    // dialog, x is (1280 - 400) / 2 = 440.
                    md.setLocation( ( Toolkit.getDefaultToolkit().getScreenSize().width - md.getSize().width ) / 2,
                                     ( Toolkit.getDefaultToolkit().getScreenSize().height - md.getSize().height ) / 2 );
                    md.show();
                    conduit.shutDown();
                }
                if( _browserPath.length() > 0 )
                {
                    try
                    {
                        final String[] cmds;
                        // Passing an array gives each element as one argument, so the path, extra
                        // argument and URL are not split at spaces.
                        if( _xtraCmdLine.length() > 0 )
                        {
                            cmds = new String[ 3 ];
                            cmds[ 0 ] = _browserPath;
                            cmds[ 1 ] = _xtraCmdLine;
                            cmds[ 2 ] = url;
                        }
                        else
                        {
                            cmds = new String[ 2 ];
                            cmds[ 0 ] = _browserPath;
                            cmds[ 1 ] = url;                            
                        }
                        final Process process = Runtime.getRuntime().exec( cmds );

                        (new Thread(new Runnable() { 
                                 public void run()
                                 {
                                    // A nonzero exit status means the browser failed to start; its error output is reported.
                                    String errMsg = "";
                                    boolean failed = false;
                                    
                                    try
                                    {
                                        InputStream is = process.getErrorStream();
                                        int chr;
                                        // Error output is read to its end before waitFor, and the
                                        // exit code is then checked.
                                        while( ( chr = is.read() ) != -1 )
                                            errMsg += (char)chr;
                                        is.close();
                                        failed = process.waitFor() != 0;
                                    }
                                    catch( Exception e )
                                    {
                                        errMsg = "--";
                                        failed = true;
                                    }
                                    
                                    // After reporting, the path is cleared and openURL is retried,
                                    // which now goes through the selection dialog; errors from the
                                    // retry are ignored.
                                    if( failed )
                                    {
                                        LabelResource rc = LabelResourceManager.getLabelResource( "Label" );

                                        JOptionPane.showMessageDialog(
                                            null,
                                            MessageFormat.format( rc.getString("HTMLBrowserNotStarted"),
                                                                      new Object[]{ _browserPath, errMsg } ),
                                            rc.getString("ErrorLaunchingBrowser"),
                                            JOptionPane.ERROR_MESSAGE
                                        );

                                        _browserPath = "";

                                        try
                                        {
                                            openURL( url );
                                        }
                                        catch( Exception e ) {}
                                    }
                                 }
                        }
                        )).start(); 

                        // Returns as soon as the process starts; the check above runs on its own
                        // thread.
                        return process;
                    }
                    catch( Exception ex )
                    {
                        // If exec itself throws, "-" is reported as the detail and the same
                        // clear-and-retry follows.
                        LabelResource rc = LabelResourceManager.getLabelResource( "Label" );

                        JOptionPane.showMessageDialog( null, MessageFormat.format(
                                                           rc.getString( "HTMLBrowserNotStarted" ), new Object[]{ _browserPath, "-" } ),
                                                       rc.getString( "ErrorLaunchingBrowser" ),
                                                       JOptionPane.ERROR_MESSAGE
                                                       );
                        _browserPath = "";

                        try
                        {
                            openURL( url );
                        }
                        catch( Exception e ) {}
                    }
                }
        }
        
        // Reached on Mac OS and when no browser path is set after the dialog.
        return null;
     }
 
    /**
     * Creates a new instance of AppLaunchConduit.
     */
    public AppLaunchConduit( final ServerConduit conduit, final JFrame parent ) {

        _conduit = conduit;
        _parent = parent;
        String os =  System.getProperty( "os.name" );
        if( os.startsWith( "Windows" ) )
        {
            // Names starting "Windows 9" or "Windows Me" count as 9x; every other Windows name,
            // such as "Windows 10", counts as NT.
            _jvm = ( os.startsWith( "Windows 9" ) || os.startsWith( "Windows Me" ) ) ? WINDOWS_9x : WINDOWS_NT ;
        }
        else if( os.startsWith( "Mac OS" ) )
        {
            _jvm = MAC_OS;
        }
        else
        {
			  // Only here is the conduit registered for browser settings, and the current values
			  // are requested at once so dataUpdate can fill the fields before the first URL
			  // launch.
			  _jvm = OTHER;
           LocalConduit local = LocalConduit.getInstance();
           final Vector events = new Vector(1,1);
           events.addElement( "LocalSettings.Browser" );
		     local.addListener( events, this );
			  local.getData( events, this );
        }
    }

}
