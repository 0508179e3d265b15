/*
 * Hosts a printer's operator panel, or a text label instead, inside a GridBagLayout panel.
 * initialize first checks authorization: it asks the local conduit for the session's authorized
 * device list, whose answer arrives asynchronously in dataUpdate or dataRequestFailed and releases
 * a latch, and asks the server conduit for the adapter's own authorized state. An authorized
 * printer gets a panel proxy chosen by its family id, plus a lock icon when the remote panel
 * reports locked. All component changes are queued onto the Swing event thread.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Oppanel extends MVPanel implements DataListener
{
  String _printer;
  VisualProxy _oppanel;
  /**
   * Empty until dataUpdate replaces it with the list from the local conduit.
   */
  Hashtable _localConduitDeviceList = new Hashtable();
  /** Counted down when the local conduit has answered the authorized device list. */
  CountDownLatch _localAnswer;
  private LocalConduit _localConduit = LocalConduit.getInstance();

  public void initialize()
  {
    // Except for "prtSnmp" targets, this call blocks until the local conduit has answered.
    if ( checkTargetAuthorizedState( _printer) )
    {

      try
      {

        try
        {
          // The resource key "Oppanel." plus the family id names the proxy class; a missing key
          // falls back to the generic SNMP panel.
          _oppanel = _conduit.requestVisualProxy(
            VisualProxy._core.getValue( "Oppanel." + _conduit.getData( _printer +
                                                                   ".familyId").
                                    stringValue()), _printer);
        }
        catch ( MissingResourceException e )
        {
          _oppanel = _conduit.requestVisualProxy(
            "clientui.device.printer.oppanel.GenericSNMP", _printer);
        }

        boolean locked = false;

        // Any failure reading the lock flag leaves the panel treated as unlocked.
        try
        {
          locked = _conduit.getData( _printer + ".remoteOpPanel.isLocked").
            booleanValue();
        }
        catch ( Exception e )
        {
        }

        final boolean l = locked;

        SwingUtilities.invokeLater( new Runnable()
        {
          public void run()
          {
            GridBagConstraints c = new GridBagConstraints();

            c.insets = new Insets( 10, 10, 10, 10);
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weighty = 1;
            // When locked the panel gets no extra width and the lock icon in column 1 takes it
            // all, keeping the icon next to the panel at the left.
            c.weightx = l ? 0 : 1;
            add( (JComponent)_oppanel, c);

            if ( l )
            {
              try
              {
                MVPFocusableLabel icon = new MVPFocusableLabel(
                  new ImageIcon( ImageLoader.getImage(
                    "/graphics/storage/Lock.gif")),
                  "LockedOperatorPanel");
                c.insets = new Insets( 10, 0, 10, 10);
                c.gridx = 1;
                c.weightx = 1;
                add( icon, c);
              }
              catch ( IOException e )
              {
                System.err.println( "Error loading lock icon: " +
                                    e.getMessage());
              }
            }

            revalidate();
            repaint();
          }
        });
      }
      catch ( Exception e )
      {
        // Any other failure while building the proxy shows a placeholder label instead.
        SwingUtilities.invokeLater( new Runnable()
        {
          public void run()
          {
            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            add( new com.dranotia.util.
                 MVPLabel("Unkown"), c);
            revalidate();
            repaint();
          }
        });
      }
    }
    else
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          GridBagConstraints c = new GridBagConstraints();

          c.anchor = GridBagConstraints.NORTHWEST;
          c.gridx = 0;
          c.gridy = 0;
          c.weightx = 1;
          c.weighty = 1;
          add( new com.dranotia.util.
               MVPLabel("Unauthorizeddevice"), c);
          revalidate();
          repaint();
        }
      });

    }
  }

  /**
   * Derives the device name by cutting off the first 22 characters; a target shorter than that
   * throws StringIndexOutOfBoundsException here. Names starting "prt" resolve their adapter
   * through connectedDevices, and any other name is used whole as the adapter name.
   */
  boolean checkTargetAuthorizedState( Object target)
  {
    boolean deviceIsAuthorized = false;
    String adapterName = new String();
    String target1 = (String)target;
    String targetDeviceName = target1.substring(22);
    Vector dataRequest = new Vector( 1, 1);
    dataRequest.addElement( "SessionBased." + "AuthorizedDeviceList");
    // The list arrives later through dataUpdate, and the check below waits for it.
    _localAnswer = new CountDownLatch(1);
    _localConduit.getData( dataRequest, this);

    // Returns true at once, without reading the adapter state or waiting on the latch.
    if ( targetDeviceName.startsWith("prtSnmp") )
    {
    	return true;
    }
    else if ( targetDeviceName.startsWith("prt") )
    	try
    	{
    		// If several children are maps, the name of the last one wins; a failure here leaves
    		// adapterName as it was.
    		ElementIterator localIterator = _conduit.getData( target1 + ".connectedDevices").iterator();
    		while ( localIterator.hasNext() )
    		{
    			Element retElement = localIterator.next();
    			if ( retElement instanceof MapElem )
    				adapterName = retElement.getChild("name").stringValue();
    		}
    	}
    	catch ( Exception ex )
    	{
    	}
    else
    	adapterName = (String)target;

    try
    {
    	// If this read throws, the latch wait is skipped and the result stays false.
    	boolean targetAS = ((BooleanElem)_conduit.getData( adapterName + ".getAdapterAuthorizedState" )).booleanValue();
    	// the local conduit answers on its own thread, maybe only after the server's answers
    	_localAnswer.await();
    	boolean deviceListCheck = _localConduitDeviceList.containsKey( adapterName );
    	// Authorized when either the adapter reports it or the adapter name is in the session
    	// list.
    	if ( (targetAS) || (deviceListCheck) )
    		deviceIsAuthorized = true;
    }
    catch ( Exception ex )
    { }

    return deviceIsAuthorized;
  }

	public void dataRequestFailed( GetDataException e )
	{
		// Releases the waiting check so it proceeds with the list it already has.
		_localAnswer.countDown();
	}

	public void dataUpdate( Hashtable data )
	{
		MapElem returnMap = (MapElem)((Hashtable)data).get( "SessionBased.AuthorizedDeviceList" );
		// Without that child the previous list is kept, and the latch is still released.
		if ( returnMap.hasChild( "AuthorizedDeviceList" ) )
			_localConduitDeviceList = (Hashtable)returnMap.getChild( "AuthorizedDeviceList" ).objectValue();
		_localAnswer.countDown();
	}

  public void shutDown()
  {
    try
    {
      // _oppanel is null when no proxy was assigned, as in the unauthorized path; the resulting
      // NullPointerException is discarded.
      _oppanel.shutDown();
    }
    catch ( NullPointerException e )
    {
    }
  }

  public Oppanel( OutputConduit conduit, Hashtable targetHashtable )
  {
    super( conduit);

    // The target name comes from the "Target" entry of the given table.
    _printer = (String)targetHashtable.get( "Target");

    setLayout( new GridBagLayout());
  }
}
