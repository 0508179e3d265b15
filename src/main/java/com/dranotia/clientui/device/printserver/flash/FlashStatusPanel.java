/*
 * Shows a non-editable table with one row per device, listing its name, model, flash file IDs,
 * current firmware levels, status text and a progress bar. refresh takes a ";"-separated list of
 * device names and keeps one RowRenderer per name in _rowRenderers: it creates and adds renderers
 * for new names, and shuts down and removes those no longer listed. Each RowRenderer registers
 * with the conduit for name-change and FlashStatus events, requests its first data, and pushes its
 * row to the table model on the Swing event thread whenever data or events arrive. shutDown
 * releases every renderer's observers and then the table.
 */
package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FlashStatusPanel extends MVPanel
{
	/**
	 * These indexes follow the order of the headings built in the constructor, where column i gets
	 * model index i, so getValue(i) fills the column under heading i.
	 */
	final static int                  COLUMN_SERVER      =  0;
	final static int                  COLUMN_MODEL       =  1;
	final static int                  COLUMN_FLASHFILEID =  2;
	final static int                  COLUMN_CURRENTFW   =  3;
	final static int                  COLUMN_STATUS      =  4;
	final static int                  COLUMN_PROGRESS    =  5;
	static int                        MAXIMUM_DEFAULT_WIDTH = 200;

	final static String               POPUP_MENU_PROVIDER_KEY      = "convSortedTable";

	ConvSortedTable                   _table;
	/**
	 * Keyed by device name; each value is that device's RowRenderer, which is also registered with
	 * the table model.
	 */
	Hashtable                         _rowRenderers              = new Hashtable(50);

	public void refresh(Object obj)
	{
		// A null argument leaves the table unchanged. The removal loop walks a clone of the keys
		// so that entries can be removed from _rowRenderers inside it. For example, with renderers
		// for A and B and the list "B;C", A is shut down and removed, and the next loop creates C.
		if( obj != null) {

		String                          targetNames        = (String)obj;
		SortedTableModel                model              = (SortedTableModel)_table.getModel();

		// Remove any renderers that are not on the new list
		//
		for( Enumeration names = ((Hashtable)_rowRenderers.clone()).keys(); names.hasMoreElements(); )
		{
			String                          name               = (String)names.nextElement();
			RowRenderer                     rendr              = null;

			// Exact match against the ";"-separated entries of the list: a device is kept only
			// if it is itself listed.
			if( (";" + targetNames + ";").indexOf( ";" + name + ";") == -1)
			{
				rendr = (RowRenderer)_rowRenderers.get(name);
				rendr.shutDown();
				model.removeRenderer(rendr);
				_rowRenderers.remove(name);
			}
		}

		// Create new renderers for any devices in the new list
		//
		for( StringTokenizer st = new StringTokenizer( targetNames, ";"); st.hasMoreTokens(); )
		{
			// StringTokenizer skips empty tokens, so ";;A;" yields only A.
			String                          token              = st.nextToken();

			// Names already present are not recreated, so a name repeated in the list still gets
			// one row.
			if( _rowRenderers.containsKey( token) == false)
			{
				RowRenderer                     r                  = new RowRenderer(token);

				_rowRenderers.put(token, r);
				model.addRenderer(r);
			}
		}

		} // if
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_table.setEnabled(enabled);
	}

	public void shutDown()
	{
		// The parent shuts down first, then each row's observers are removed, then the table shuts
		// down.
		super.shutDown();

		for( Enumeration renderers = _rowRenderers.elements(); renderers.hasMoreElements(); )
		{
			RowRenderer                     rendr              = (RowRenderer)renderers.nextElement();

			rendr.shutDown();
		}

		_table.shutDown();
	}

	public FlashStatusPanel(OutputConduit conduit, Hashtable parms)
	{
		super(conduit);

		// Set the local layout manager
		//
		setLayout(new BorderLayout());

		// Set up the background and the border
		//
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		// Create a table for showing the information
		//
		_table = new ConvSortedTable( _conduit, "FirmwareDownload", "", "FlashStatusTable", POPUP_MENU_PROVIDER_KEY);

		// Get this table model
		//
		SortedTableModel model = (SortedTableModel)_table.getModel();

		// Set the selection model
		//
		_table.setSelectionModel(model);

		// Check whether rows may be selected
		//
		final boolean allowSelection = parms.containsKey("AllowSelection") && ((Boolean)parms.get("AllowSelection")).booleanValue();

		// Create the default cell renderer for the columns
		//
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
			{
				Component retValue;

				// Component values (the row's progress bar) are drawn as they are. Other values go
				// through the default renderer, which shows the selection highlight only when
				// selection is allowed and never draws focus.
				if( value instanceof Component)
					retValue = (Component)value;
				else {
					retValue = super.getTableCellRendererComponent(table, value, selected && allowSelection, false, row, column);
				} // else
				// Follows the table's enabled state, which setEnabled keeps in step with this
				// panel.
				retValue.setEnabled(table.isEnabled());
				return retValue;
			}
		};

		// Add a listener if we allow the row to be selected
		//
		if( allowSelection) {
			// Selection is reported only when the AllowSelection parameter is present and TRUE; a
			// missing key disables it, and a present value that is not a Boolean makes the cast
			// above throw.
			_table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						String                          targets  = "";
						int                             rows[] = _table.getSelectedRows();

						for( int i = 0; i < rows.length; i++) {
                                                     // Builds, for example, "A;B" for two selected rows,
                                                     // the same format that refresh accepts; an empty
                                                     // selection sends an empty string.
                                                     targets = targets + ((targets.length() > 0) ? ";" : "") + ((RowRenderer)model.getRenderer(rows[i])).getDevice();
						}
						eventOccurred(FlashStatusPanel.this, targets, 0);
					}
				}
			);
		}

		// Create a column for each column
		//
		String headings[] = {
			VisualProxy._labels.getString("PrintServers")
			,VisualProxy._labels.getString("Model")
			,VisualProxy._labels.getString("Files")
			,VisualProxy._labels.getString("CurrentFirmwareLevel")
			,VisualProxy._labels.getString("Status")
			,VisualProxy._labels.getString("Progress")
		};

		for( int i = 0; i < headings.length; i++) {
			TableColumn column = new TableColumn(i);
			column.setHeaderValue(headings[i]);
			column.setCellRenderer(cellRenderer);
			_table.addColumn(column);
		}

		// Update the columns
		//
		_table.updateTable();

		// Add the table to this component
		//
		InnerScrollPane scroller = new InnerScrollPane( _table, true);
		scroller.setBorder(BorderFactory.createLineBorder(Color.black));
		scroller.getViewport().setBackground(Color.white);
		add(scroller, BorderLayout.CENTER);

		// Perform the refresh on the panel
		//
		if( parms.containsKey( "Target")) {
			// refresh casts this value to String, so Target must be a ";"-separated list of names.
			refresh(parms.get("Target"));
		}
	}

	/**
	 * Holds one device's display values, each "--" until data arrives, and serves as that row's
	 * renderer, data listener and event listener.
	 */
	class RowRenderer implements DataListener, EventListener, SortedTableRenderer
	{
		String                    _device;
		String                    _name          = "--";
		String                    _model         = "--";
		String                    _flashFileId   = "--";
		String						_currentFirmware		= "--";
		String                    _status        = "--";
		JProgressBar              _progress      = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

	// DataListener implementation

		public void dataRequestFailed(GetDataException exception)
		{
		}

		/**
		 * Keys are the device name followed by the item path, matching the four requested in the
		 * constructor; the name goes through event so that both paths share one update.
		 */
		public void dataUpdate(Hashtable updates)
		{
			// Get the name and pass it on as a name change event
			//
			if( updates.containsKey( _device + ".getName")) {
				event( _device, "nameChange", (Element)updates.get( _device + ".getName"));
			}

			// Update the model
			//
			if( updates.containsKey( _device + ".configuration.summary.modelName"))
			{
				_model = ((Element)updates.get(_device + ".configuration.summary.modelName")).stringValue();
			}

			if ( updates.containsKey( _device + ".flashFileIds"))
			{
				// Both lists are rebuilt from scratch on every flashFileIds update. For example,
				// IDs x and y with a code level only on x give "*.x, *.y" and that level followed
				// by ", --".
				_flashFileId = "";
            _currentFirmware = "";
				Element flashFileIdsElem = (Element)updates.get( _device + ".flashFileIds");
				for( ElementIterator i = flashFileIdsElem.iterator(); i.hasNext() ;)
				{
					Element flashFileIdElem = i.next();
               _flashFileId += "*." + flashFileIdElem.getChild("flashFileId").stringValue() + ( i.hasNext() ? ", " : "");
               _currentFirmware += ( flashFileIdElem.hasChild("codeLevel") ? flashFileIdElem.getChild("codeLevel").stringValue() : "--") + ( i.hasNext() ? ", " : "");
				}
			}

      	// Update the flash status
      	//
      	if( updates.containsKey( _device + ".FlashStatus")) {
      		 event( _device, "FlashStatus", (Element)updates.get( _device + ".FlashStatus"));
      	}

			// Notify the table that we have received an update so that it can
			// display the newest information
			//
         SwingUtilities.invokeLater(new Runnable() {
            // Model changes are posted to the Swing event thread, so the table model is touched
            // there whatever thread delivers the update.
            public void run() {
					((SortedTableModel)_table.getModel()).update(RowRenderer.this);
				}
			});
		}

	// EventListener implementation

		public void event(String host, String key, Element value)
		{
			if( key.equals( "nameChange")) {
				_name = value.stringValue();
			}
			else	// FlashStatus
			{
				// Every key other than nameChange is handled as a flash status element, which must
				// have flashStatusString and percentComplete children; the status string is looked
				// up as a label key.
				_status = VisualProxy._labels.getString(value.getChild("flashStatusString").stringValue());
				_progress.setValue(value.getChild("percentComplete").intValue());

				// At 100 percent the flash file IDs are requested again, so the new firmware
				// levels arrive through dataUpdate.
				if( value.getChild("percentComplete").intValue() == 100) {
					// Get the new flash file ids
					_conduit.getData(_device + ".flashFileIds", this);
				}
			}

			// Notify the table that we have received an update
			// so that it can display the newest information
			//
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((SortedTableModel)_table.getModel()).update(RowRenderer.this);
				}
			});
		}

	// SortedTableRenderer implementation

		public Class getColumnClass(int col)
		{
			// String values are reported as JLabel.class; any other value, here only the progress
			// bar, reports its own class.
			return (getValue(col) instanceof String)
				? JLabel.class
				: getValue(col).getClass();
		}

		public Object getValue(int column)
		{
			switch(column)	{
				case COLUMN_SERVER:
					return _name;
				case COLUMN_MODEL:
					return _model;
				case COLUMN_FLASHFILEID:
					return _flashFileId;
				case COLUMN_CURRENTFW:
					return _currentFirmware;
				case COLUMN_STATUS:
					return _status;
				case COLUMN_PROGRESS:
				// Any index past the status column also returns the progress bar.
				default:
					return _progress;
			}
		}

		public boolean isEditable(int column)
		{
			return false;
		}

		public void setValue(int column, Object value)
		{
		}

	// package api

		protected String getDevice()
		{
			return _device;
		}

		protected void shutDown()
		{
			// Removes the same two observations the constructor added. It is called when refresh
			// drops the device and from the panel's shutDown.
			RemoveObserverAdapter adapter = new RemoveObserverAdapter();
			_conduit.removeObserver(_device, "FlashStatus", this, adapter);
			_conduit.removeObserver(_device, "nameChange", this, adapter);
		}

	// private api

		protected RowRenderer(String device)
		{
			_device = device;
			_progress.setBorder(BorderFactory.createEmptyBorder());
			_progress.setBackground(Color.white);
			_progress.setString("");
			_progress.setStringPainted(true);

			AddObserverAdapter adapter = new AddObserverAdapter();
			_conduit.addObserver( _device, "nameChange", this, adapter);
			_conduit.addObserver( _device, "FlashStatus", this, adapter);

			// Requests all four items in one call; the answers come back through dataUpdate.
			Vector guids = new Vector(5, 1);
			guids.addElement(_device + ".getName");
			guids.addElement(_device + ".configuration.summary.modelName");
			guids.addElement(_device + ".flashFileIds");
			guids.addElement(_device + ".FlashStatus");

			_conduit.getData(guids, this);
		}
	}
}
