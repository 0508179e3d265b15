/*
 * Holds the exclude address table of the discovery tabs. It loads the table from either of two map
 * layouts, and writes the table back as an "excludeAddresses" list. setData(MapElem, boolean)
 * reads "excludeAddresses" and then always raises FINISH_SET_DATA, which DiscoveryTabs counts
 * toward completion. setData(MapElem) reads per-protocol lists under "profile"/"data" on the event
 * dispatch thread, tags each entry with a type, and then listens to the table model to raise
 * aspect 2 on later changes. The nested ExcludeTable sets the button rules for the current
 * selection.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExcludeTab extends MVPanel
{
	/**
	 * Created in the constructor as an ExcludeTable.
	 */
	AddressTable _addressTable;

	public void setSupportedProtocols( ListElem aProtocols )
	{
		_addressTable.setSupportedProtocols( aProtocols );
	}

	public void onDefaults() 
	{
	}

	public void initialize()
	{
	}
	
	/**
	 * Rows are added to whatever the table already holds, and nothing here clears it first.
	 */
	public void setData(MapElem mObj, boolean isFullReset)
	{
		// FINISH_SET_DATA is raised after this block even when the key is absent or reading fails,
		// so DiscoveryTabs never waits on this tab.
		if (mObj.hasChild("excludeAddresses")) {
			try{
				//get the ListElem
				ListElem excludedAddresses = (ListElem)mObj.getChild("excludeAddresses");
						
				//create an ElementIterator
				ElementIterator itr = excludedAddresses.iterator();
				
				while (itr.hasNext()) {
					// Each entry must be a MapElem, or the cast throws.
					MapElem me = (MapElem)itr.next();
					_addressTable.addRowToTable(me);
				}
				
			} catch (core.NoSuchElementException nse) {
				System.out.println("NoSuchElementException caught in setData(): "+nse.getMessage());
			}
		}
		
		//signal parent on the completion of setting data
		eventOccurred( this, new String( DiscoveryTabs.FINISH_SET_DATA ), 10 );
	
	}
	
	public void setData( MapElem aMapElem )
	{
	//get the data out of the outer map elem
		try {
			MapElem mData;
			// A missing "profile" or "data" key is caught by the outer catch, and nothing is
			// queued.
			mData = (MapElem) aMapElem.getChild("profile").getChild("data");
			// The rows are added later on the event dispatch thread, so the table is still
			// unchanged when this method returns.
			SwingUtilities.invokeLater( 
					
			new Runnable()
			{
				public void run()
				{
					Element elem;
					
					//IP
					try{
						// Each protocol has its own nested try, so a missing protocol key or a
						// missing "exclude addresses" list (note the space) skips only that
						// protocol.
						elem = (MapElem)mData.getChild("IP");
						try {
							ListElem ipElem = (ListElem)elem.getChild("exclude addresses");
							ElementIterator itr = ipElem.iterator();
							while (itr.hasNext()) {
								MapElem me = (MapElem)itr.next();
								// Tags the entry in the caller's map itself with its protocol type
								// before it becomes a row.
								me.add("type","Ip");
								
								_addressTable.addRowToTable(me);
								
							}
						} catch (NoSuchElementException ex) {
							System.out.println("NoSuchElementException caught in setData(): "+ex.getMessage());
						}
					} catch (NoSuchElementException ex) {
						System.out.println("NoSuchElementException caught in setData(): "+ex.getMessage());
					}
					
					
					//IPX
					try {
						elem = (MapElem)mData.getChild("IPX");
						//get the list of addresses
						try {
							ListElem ipxElem = (ListElem)elem.getChild("exclude addresses");
							
							//now do a pass over the list, adding each address to the table
							ElementIterator itr = ipxElem.iterator();
							
							while (itr.hasNext()) {
								
								//get the MapElem that has the device info
								MapElem me= (MapElem)itr.next();
								me.add("type","Ipx");
								_addressTable.addRowToTable(me);
								
							}
							
						} catch (NoSuchElementException ex) {
							System.out.println("NoSuchElementException in setData() for ipx: "+ex.getMessage());
						}
					} catch (NoSuchElementException ex) {
						System.out.println("NoSuchElementException in setData() for ipx: "+ex.getMessage());
					}
					
					//RENDEZVOUS
					try {
						elem = (MapElem)mData.getChild("RENDEZVOUS");
						//get the list of addresses
						try {
							ListElem renzElem = (ListElem)elem.getChild("exclude addresses");
							
							//now do a pass over the list, adding each address to the table
							ElementIterator itr = renzElem.iterator();
							
							while (itr.hasNext()) {
								//get the MapElem that has the device info
								MapElem me= (MapElem)itr.next();
								me.add("type","Rendezvous");
								_addressTable.addRowToTable(me);
								
							}
							
						} catch (NoSuchElementException ex) {
							System.out.println("NoSuchElementException in setData() for Rendezvous : "+ex.getMessage());
						}
					} catch (NoSuchElementException ex) {
						System.out.println("NoSuchElementException in setData() for Rendezvous : "+ex.getMessage());
					}
					
					
					// Added after the rows above, so those additions raise no aspect-2 event
					// through this listener. Only later model changes do.
					_addressTable.getModel().addListener( new SortedTableModelListener()
							{
								public void contentsChanged( ListDataEvent aEvent ) { eventOccurred( ExcludeTab.this, new String(), 2 ); }
								public void intervalAdded( ListDataEvent aEvent )  { contentsChanged( aEvent ); }
								public void intervalRemoved( ListDataEvent aEvent )  { contentsChanged( aEvent ); }
								public void sortedColumnChanged( SortedTableModel aModel, int aColumn, boolean aAscending )
								{
									System.out.println( "Sorted column changed!" );
				} } );
					revalidate();
					repaint();
					
				}
			} 
			);
			
			
		} catch (NoSuchElementException ex) {
			System.out.println("NoSuchElementException: "+ex.getMessage());
		}	
		
	}
	
	/**
	 * Replaces the whole "excludeAddresses" list with the current table rows, uppercasing each
	 * protocol, so "ipx" is written as "IPX".
	 */
	public MapElem getData( MapElem aMapElem  ) {
		ListElem rows = new ListElem();
		
		//collect the rows of the table
		SortedTableModel model = _addressTable.getModel();
		for (int i=0; i<model.getRowCount();i++) {
			MapElem me = _addressTable.getRowData(model, i);
			String strProtocol = ((StringElem)me.getChild("protocol")).stringValue();
			strProtocol = strProtocol.toUpperCase();
			
			// Writes the uppercased protocol back into the row map before the row is stored at
			// index i.
			me.addChild("protocol", new core.StringElem(strProtocol));
			rows.addChild(i,me);
			
		}
		// addChild is used for a new key and setChild to replace an existing one.
		if ( !aMapElem.hasChild( "excludeAddresses" ) )
		{
			aMapElem.addChild( "excludeAddresses", rows );
		}
				else
		{
			aMapElem.setChild( "excludeAddresses", rows );
		}
		
				return aMapElem;
	}
	
	/**
	 * constructor
	 */
	public ExcludeTab( OutputConduit aConduit )
	{
		super( aConduit );
		setLayout( new GridBagLayout() );
		setBorder(BorderFactory.createEmptyBorder( 10, 10, 10, 10 ));
		setBackground( Color.white );
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets( 5, 5, 5, 5 );
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		String columnNames[] = {	VisualProxy._labels.getString("Type"),
		VisualProxy._labels.getString("Address")
		};
		// Passes false and the rule and property names to AddressTable.
		_addressTable = new ExcludeTable( this, _conduit, "DiscoverExcludeThese",
				columnNames, "DiscoverExclude" );
		
		// Registers the tab for aspects 2 through 8 of the table.
		for ( int i = 4; i <= 8; i++ )
		{
			_addressTable.registerForEvent( i, this );
		}
		_addressTable.registerForEvent( 2, this );
		_addressTable.registerForEvent( 3, this );
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		add(_addressTable, gbc);
	}
	
	
	static class ExcludeTable extends AddressTable
	{
		private final ExcludeTab owner;
		
		public ExcludeTable( ExcludeTab aOwner, OutputConduit aConduit, String aRuleName, String[] aColumnNames,
							 String aPropertyName )
		{
			super( aConduit, aRuleName, aColumnNames, false, aPropertyName );
			owner = aOwner;
			
			// Edit needs exactly one selected row, while remove and save need any selection. With
			// no selection, all three are disabled.
			_selectionListener = new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					if (_table.getSelectedRow() != -1)
					{
						_editButton.setEnabled( getSelectedRows().length == 1 );
						_removeButton.setEnabled(true);
						_saveButton.setEnabled(true);
					}
					else
					{
						_editButton.setEnabled(false);
						_removeButton.setEnabled(false);
						_saveButton.setEnabled(false);
					}
					// The target here is the selection listener itself, and the aspect is 0.
					eventOccurred( this, "", 0 );
				}
			};
			_table.getSelectionModel().addListSelectionListener(_selectionListener);
		}
	}
}
