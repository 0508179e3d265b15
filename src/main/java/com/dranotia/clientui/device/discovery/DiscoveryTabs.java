/*
 * Shows three tabs (include, exclude, advanced), each obtained as a visual proxy from the conduit,
 * and passes protocol lists, data, defaults and enabling on to each one. getData merges what each
 * tab writes into one map. setData first raises BEGIN_SET_DATA on this panel, which marks all
 * three tabs incomplete in _tabSetDataStatusMap. Each tab then reports FINISH_SET_DATA, and once
 * every entry is complete, _bComplete is set and FINISH_SET_DATA is raised again from this panel.
 * onStopDiscovery detaches the observers and asks the discovery service to stop
 * _activeDiscoveryId, re-enabling the panel only when that call succeeds.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DiscoveryTabs extends MVPanel implements EventListener  {
    /**
     * Indexed by tab position, in the same order as TAB_TITLE. An entry whose image fails to load,
     * and every entry after it, stays null.
     */
    static ImageIcon[] TAB_ICON = new ImageIcon[3];
    static String[] TAB_TITLE = { VisualProxy._labels.getString("IncludeTab"),
				  VisualProxy._labels.getString("ExcludeTab"), VisualProxy._labels.getString("Advanced")};
    JTabbedPane _tabbedPane;
    VisualProxy _includeTab;
    VisualProxy _excludeTab;
    VisualProxy _advancedTab;
	// Active discovery service id
    String _activeDiscoveryId = null;
    /**
     * Read only in synchronize. While false, synchronize just disables the panel.
     */
    boolean _bNoPrompt = false;
    boolean _bSynchronizing = false;
    /**
     * True only after every tab has reported FINISH_SET_DATA since the last BEGIN_SET_DATA. The
     * tab change listener uses it to choose between aspect 10 and aspect 9.
     */
    boolean _bComplete = false;
    boolean _bClean = false;

    //set data events
    public static final String FINISH_SET_DATA = "FinishSettingData";
    public static final String BEGIN_SET_DATA = "BeginSettingData";
    private static final Boolean SET_DATA_INCOMPLETE = Boolean.FALSE;
    private static final Boolean SET_DATA_COMPLETE = Boolean.TRUE;
    /**
     * Maps each tab proxy to SET_DATA_COMPLETE or SET_DATA_INCOMPLETE. It is refilled on every
     * BEGIN_SET_DATA.
     */
    private Map _tabSetDataStatusMap = new HashMap(3);

    static {
	// The three loads share one try, so an IOException on the first image leaves all three icons
	// null.
	try {
	    TAB_ICON[0] = new ImageIcon(ImageLoader.getImage("/graphics/printers.gif"));
	    TAB_ICON[1] = new ImageIcon(ImageLoader.getImage("/graphics/noprinters.gif"));
	    TAB_ICON[2] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/SL.gif"));
	} catch ( IOException ioe 	) {
        System.err.println ("Error loading DiscoveryTabs icon: "+ioe.getMessage());
	}
    }
	/**
	 *
	 * @param index The index of the tab within the tabbed pane
	 * @param proxy The visual proxy shown in the tab
	 * @param mnemonic Mnemonic code
	 */
    public void addTab(int index, VisualProxy proxy, int mnemonic) {
        // Together with the calls below, this registers the panel for every aspect from 2 through
        // 14 of the proxy, so tab events reach eventOccurred.
        for (int event = 4; event <= 8; event++)  {
            proxy.registerForEvent( event, this );
        }
        proxy.registerForEvent( 2, this );
        proxy.registerForEvent(3, this);
        proxy.registerForEvent(13, this);
        proxy.registerForEvent(11, this);
        proxy.registerForEvent(12, this);
        proxy.registerForEvent(10, this);
        proxy.registerForEvent(9, this);
        proxy.registerForEvent(14, this);

        // index selects both title and icon, and it must match the position the tab lands at,
        // because setMnemonicAt addresses tabs by position. The constructor adds tabs 0, 1 and 2
        // in that order.
        _tabbedPane.addTab( TAB_TITLE[index], TAB_ICON[index], ( JComponent )proxy );
        _tabbedPane.setMnemonicAt ( index, mnemonic );
    }

    public DiscoveryTabs(OutputConduit aConduit) {
	super(aConduit);
	setLayout(new BorderLayout());
	setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

	_tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        _tabbedPane.getAccessibleContext().setAccessibleName("DiscoveryTabs");

        // Inside the listener, "this" is the listener, and the info is an empty string. Neither
        // branch of eventOccurred matches, so both aspects go straight to the superclass.
        _tabbedPane.addChangeListener(new ChangeListener()  {
        public void stateChanged( ChangeEvent aEvent )
        {
            if ( _bComplete )
            {
                eventOccurred( this, new String( "" ), 10 );
            }
            else
            {
                eventOccurred( this, new String( "" ), 9 );
            }
        }});

        // The later casts to IncludeTab, ExcludeTab and AdvancedTab require that the conduit
        // returns those classes for these names.
        _includeTab = _conduit.requestVisualProxy("clientui.device.discovery.IncludeTab");
	addTab(0, _includeTab, 'I');

        _excludeTab = _conduit.requestVisualProxy("clientui.device.discovery.ExcludeTab");
	addTab(1, _excludeTab, 'X');

        _advancedTab = _conduit.requestVisualProxy("clientui.device.discovery.AdvancedTab");
	addTab(2, _advancedTab, 'V');

	add(_tabbedPane, BorderLayout.CENTER);
    }

    public void event( String aTaskId, String aSubscription, Element aElement ) {
    }

    public String getTitle()     {
	return  VisualProxy._labels.getString("MarkVisionSetup");
    }

     public void refresh() {
         // "Next" is not FINISH_SET_DATA, so this aspect-10 event passes to the superclass.
         eventOccurred( this, new String ("Next"), 10 );
     }

    public boolean hasIncludes() {
        return ( ( IncludeTab ) _includeTab ).hasIncludes();
    }

    public void initialize()  {
	try  {
	    ListElem params = new ListElem().add("IP_UNICAST").add("IPX").add("RENDEZVOUS");
	    // The same protocol list goes to all three tabs. On a RuleException, no tab receives one.
	    ListElem ds = ( ListElem )_conduit.callRule( "AvailableDiscoveryProtocols", params );
            ( ( IncludeTab )_includeTab ).setSupportedProtocols( ds );
            ( ( ExcludeTab )_excludeTab ).setSupportedProtocols( ds );
            ( ( AdvancedTab )_advancedTab ).setSupportedProtocols( ds );
	}  catch  ( RuleException re )  {
	    System.out.println( "AvailableDiscoveryProtocols RuleException caught: "+re.getMessage() );
	}
    }

    public void setData( MapElem obj )  {
        // This must run before the tabs' setData calls, so that the status map is reset before any
        // tab reports completion. ExcludeTab reports synchronously from inside its setData.
        eventOccurred( this, new String( BEGIN_SET_DATA ), 9 );    // begin process
        ( ( IncludeTab )_includeTab ).setData( obj, true );
        ( ( ExcludeTab )_excludeTab ).setData( obj, true );
        ( ( AdvancedTab )_advancedTab ).setData( obj, true );
    }

    public void setDefaults()  {
	( ( AdvancedTab )_advancedTab ).onDefaults();
    }

    public void setDefaultValues()  {
	( ( IncludeTab )_includeTab ).onDefaults();
	( ( ExcludeTab )_excludeTab ).onDefaults();
    }

    public MapElem getData()  {
        // Each tab adds its own keys to this shared map.
        MapElem mObj = new MapElem();
        ( ( IncludeTab )_includeTab ).getData( mObj );
        ( ( ExcludeTab )_excludeTab ).getData( mObj );
        ( ( AdvancedTab )_advancedTab ).getData( mObj );
		
		/*
		 * When an IPX address is included, make sure the protocol
		 * settings contain an IPX entry.
		 */
		boolean hasIpx = false;
		// Assumes each included address has a "protocol" child, and that "protocolSettings" exists
		// whenever includes do. For example, one entry with protocol "IPX" and no IPX setting adds
		// IPX mapped to NullElem.
		if ( mObj.hasChild("includeAddresses")) {
			ElementIterator itr = mObj.getChild("includeAddresses").iterator();
			while ( itr.hasNext() ) {
				Element e = itr.next();
				if ( e.getChild("protocol").stringValue().equals("IPX") ) {
					hasIpx = true;
				}
			}
			if ( hasIpx && !mObj.getChild("protocolSettings").hasChild("IPX")) {
				mObj.getChild("protocolSettings").addChild("IPX", NullElem.getInstance());
			}
			return mObj;
		}

	return mObj;
    }

    public void synchronize( SynchronizationListener aWaiter )  {
        setEnabled( false );
        // synchronize raises aspect 3 only in the no-prompt case, and leaves the panel disabled
        // either way.
        if ( _bNoPrompt )  {
            _bSynchronizing = true;
                eventOccurred( this, new String(), 3 );
        }
    }

    public void setEnabled( boolean aEnabled )  {
        super.setEnabled( aEnabled );
        // A NullPointerException from a tab stops the loop, so the tabs after it keep their old
        // enabled state.
        try  {
	    ( ( IncludeTab )_includeTab ).setEnabled( aEnabled );
	    ( ( ExcludeTab )_excludeTab ).setEnabled( aEnabled );
	    ( ( AdvancedTab )_advancedTab ).setEnabled( aEnabled );
        }  catch  ( NullPointerException npe )  {
	    System.out.println( "DiscoveryTabs:setEnabled()"+npe.getMessage() );
        }
    }

    public void onStopDiscovery() {
		// Remove device observers
		RemoveObserverAdapter adapter = new RemoveObserverAdapter();

		// The same adapter is used for all three removals.
		_conduit.removeObserver(
			"discoveryService",
			"taskStatus",
			this,
			adapter);

		_conduit.removeObserver(
			"deviceFactory",
			"deviceRemoved",
			this,
			adapter);

		_conduit.removeObserver(
			"deviceFactory",
			"newDevice",
			this,
			adapter);

        eventOccurred( this, new String(), 12 );
		_conduit.callMethod("discoveryService", "Control", new ListElem()
				.add("Stop")
				.add(new ListElem().add(new StringElem(_activeDiscoveryId))), new MethodListener() {
			// On failure, the panel stays disabled and _bSynchronizing stays as it was.
			public void methodFailed( MethodException e )  {
				eventOccurred( DiscoveryTabs.this, VisualProxy._labels.getString("ErrorCancellingDiscovery"), 5);
			}

			public void methodSucceeded( String _serviceId, String _methodName, ListElem _args, Element _result ) {
				// Only a successful stop re-enables the tabs and clears the synchronizing flag.
				setEnabled( true );
				_bSynchronizing = false;
				eventOccurred( this, new String(), 3 );
				eventOccurred( DiscoveryTabs.this, VisualProxy._labels.getString("FinishedCancellingDiscovery"), 7 );
			}
		});
	}

    public boolean eventOccurred( Object aTarget, Object aInfo, int aAspect ) {
        boolean handled = false;
        if (aAspect == 10)  {
            // For example, after BEGIN_SET_DATA the map holds three false entries. When ExcludeTab
            // finishes, its entry turns true, but the loop stops at a false one. After the third
            // tab reports, complete stays true. The re-raised event has this as its target, so it
            // skips this branch and goes to the superclass. If FINISH_SET_DATA arrives with no
            // prior BEGIN_SET_DATA, the map may hold only that tab, which counts as complete.
            if (aInfo.equals( FINISH_SET_DATA ) && aTarget != this ) {     // ignore own event
                boolean complete = true; // assume complete
                _tabSetDataStatusMap.put(aTarget, SET_DATA_COMPLETE);
                Iterator iter = _tabSetDataStatusMap.values().iterator();
                while (iter.hasNext()) {
                    complete = ((Boolean)iter.next()).booleanValue();
                    if (!complete) {
                        break;
                    }
                }
                if (complete) {     // all tabs finished check
                    _bComplete = true;
                    eventOccurred(this, new String(FINISH_SET_DATA), 10);
                }
                handled = true;
            }
        } else if (aAspect == 9) {
            // A BEGIN_SET_DATA raised by another target is not handled here and goes to the
            // superclass.
            if (aInfo.equals( BEGIN_SET_DATA ) && aTarget == this) {   // only handle own events
                _bComplete = false;
                _tabSetDataStatusMap.put(_includeTab, SET_DATA_INCOMPLETE);
                _tabSetDataStatusMap.put(_excludeTab, SET_DATA_INCOMPLETE);
                _tabSetDataStatusMap.put(_advancedTab, SET_DATA_INCOMPLETE);
                handled = true;
            }
        }
        // Everything this panel does not claim is delegated to MVPanel.
        if (!handled)   {
            handled = super.eventOccurred( aTarget, aInfo, aAspect ) ;
        }
        return handled;
    }
}
