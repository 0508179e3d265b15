package com.dranotia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table with sortable columns that can also be printed and exported.
 */

public class SortedTable extends MVPTable implements SortedTableModelListener, Pageable, Printable
{
	/**
	 * Default value for maximum column width
	 */
	static int MAXIMUM_DEFAULT_WIDTH = 200;

    /**
     * Icon indicating ascending sort
     */
   static ImageIcon ASCENDINGSORT_ICON;
	/**
	 * Icon indicating descending sort
	 */
   static ImageIcon DESCENDINGSORT_ICON;

	static
	{
		try
		{
			ASCENDINGSORT_ICON = new ImageIcon( ImageLoader.getImage( "/graphics/ascendingsort.gif" ) );
			DESCENDINGSORT_ICON = new ImageIcon( ImageLoader.getImage( "/graphics/descendingsort.gif" ) );
		}
		catch ( IOException e )
		{
			System.err.println( "Error loading sorted table icon: " + e.getMessage() );
		}
	}

	/**
	 * Page number format for printing
	 */
	static String PAGENUMBER_FORMAT = LabelResourceManager.getLabelResource( "Label").getString( "PageXofY" );

	/**
	 * Table data cache used when printing
	 */
	protected LinkedList _tableDataForPrinting = new LinkedList();
	/**
	 * Table data cache used when exporting.
	 */
	protected LinkedList _tableDataForExport = new LinkedList();

	/**
	 *	Column used for sorting.
	 */
	public int _sortedColumn = 0;
	/**
	 *	Indicates direction of table sort.<br>
	 *	<code>true</code>	Ascending sort<br>
	 *	<code>false</code>	Descending sort
	 */
	public boolean _ascendingSort = true;

    /**
     * Extents of pages generated for printing purposes
     */
	LinkedList _pageExtents = new LinkedList();
	int[] _columnWidths;

	int _maximumColumnWidth = MAXIMUM_DEFAULT_WIDTH;

	String _printTitle = null;

	/**
	 * These fonts take the family of the table's font at construction time. Later setFont calls do
	 * not change the printout.
	 */
	Font MAIN_FONT = new Font( getFont().getFontName( Locale.getDefault() ), Font.PLAIN, 10 );
	Font ACCENT_FONT = new Font( getFont().getFontName( Locale.getDefault() ), Font.PLAIN, 11 );
	Font TITLE_FONT = new Font( getFont().getFontName( Locale.getDefault() ), Font.PLAIN, 14 );
	Font ITALIC_FONT = new Font( getFont().getFontName( Locale.getDefault() ), Font.ITALIC, 10 );

    /**
     * Notification that this table has been added to a parent container.<br><br>
     *
     * In addition to whatever behavior the <code>JTable</code> class provides, the auto-resize
     * mode is updated whenever the parent is resized.
     */
	public void addNotify()
	{
		super.addNotify();

		// Resize all columns only while the table is narrower than its parent.
		getParent().addComponentListener( new ComponentAdapter()
		{
			public void componentResized( ComponentEvent ce )
			{
				// Columns stretch to fill the parent only while the table's preferred width is
				// smaller than the parent. Otherwise auto-resize is turned off so a horizontal
				// scrollbar can appear.
				setAutoResizeMode( getPreferredSize().width < getParent().getSize().width ? AUTO_RESIZE_SUBSEQUENT_COLUMNS : AUTO_RESIZE_OFF );
			}
		}
		);
	}

    /**
     * Notification that new column is added to the table.<br><br>
     *
     * In addition to whatever behavior the <code>JTable</code> class provides, the column is
     * given an explicit custom header renderer.
     *
     * @param changeEvent Event originating with table column model
     */
	public void columnAdded( TableColumnModelEvent changeEvent )
	{
		super.columnAdded( changeEvent );

		TableColumnModel model = getColumnModel();

		// Every column in the added range gets the sort-aware header renderer.
		for ( int column = changeEvent.getFromIndex(); column <= changeEvent.getToIndex(); column++ )
			model.getColumn( column ).setHeaderRenderer( _headerRenderer );
	}

	/**
	 * Export the contents of this table to a stream in CSV format.
	 *
	 * @param outputStream Stream to export to.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public void export( OutputStream outputStream ) throws IOException
	{
		// The export cache is locked while it is filled and read, so a concurrent
		// getTableDataForPrinting copy sees a complete list.
		synchronized ( _tableDataForExport )
		{
			String[] columnNames = getColumnNames();
			getTableDataForExport();
			String record = "";
			// The column count comes from the column names, so the header is written even when
			// the cache holds no rows.
			int columns = columnNames.length;

			for ( int column = 0; column < columns; column++ )
				record += "\"" + columnNames[ column ] + "\"" + ( column < columns - 1 ? "," : "" );

			// Each record ends with CR LF.
			outputStream.write( ( record + "\r\n" ).getBytes() );

			for ( int row = 0; row < _tableDataForExport.size(); row++ )
			{
				String[] rowData = ( String[] ) _tableDataForExport.get( row );

				// Rows whose first cell is null are left out of the export.
				if ( rowData[0] == null )
					continue;

				record = "";
				for ( int column = 0; column < columns; column++ )
					record += "\"" + rowData[column].replaceAll( "\"", "\"\"" ) + "\"" + ( column < columns - 1 ? "," : "" );

				// Each record ends with CR LF.
				outputStream.write( ( record + "\r\n" ).getBytes() );
			} // for
		} // synchronized
	} // export

    /**
     * Returns the number of pages in which to print the table.
     *
     * @return	The number of pages in which to print the table.
     */
	public int getNumberOfPages()
	{
		synchronized ( _pageExtents )
		{
			getPageExtents();
			return _pageExtents.size();
		}
	} // getNumberOfPages

	/**
	 *	Set the maximum width for a column.
	 *
	 *	@param maximumWidth Maximum width to allow columns to use.
	 */
	public void setMaximumColumnWidth( int maximumWidth )
	{
		// The new limit only affects widths computed later and does not shrink existing columns.
		_maximumColumnWidth = maximumWidth;
	} // setMaximumColumnWidth

    /**
     * Return the PageFormat of a specified page.
     *
     * @param pageNumber The zero-based page number.
     *
     * @return The <code>PageFormat</code> describing the size and orientation.
     *
     * @exception IndexOutOfBoundsException Page number doesn't exist.
     */
	public PageFormat getPageFormat( int pageNumber ) throws IndexOutOfBoundsException
	{
		// The page number is only checked against the upper bound. Every page shares one format, a
		// fresh landscape PageFormat.
		if ( pageNumber < getNumberOfPages() )
			return getPageFormat();
		else
			throw new IndexOutOfBoundsException( "No such page: " + pageNumber );
	} // getPageFormat

    /**
     * If in an instance of <code>JScrollPane</code>, indicate to the parent container how large to
	 * make the scroll viewport.
     *
     * @return An instance of <code>Dimension</code>.
     */
	public Dimension getPreferredScrollableViewportSize()
	{
		Dimension scrollViewportSize = getPreferredSize();

		// This applies the same rule as the resize listener, so the mode is right before any
		// resize happens.
		setAutoResizeMode( scrollViewportSize.width < getParent().getSize().width ? AUTO_RESIZE_SUBSEQUENT_COLUMNS : AUTO_RESIZE_OFF );

		return scrollViewportSize;
	} // getPreferredScrollableViewportSize

    /**
     * Return the Printable for the specified page.
     *
     * @param pageNumber The zero-based page number.
     *
     * @return An instance of <code>Printable</code>.
     *
     * @exception IndexOutOfBoundsException Page number doesn't exist.
     */
	public Printable getPrintable( int pageNumber ) throws IndexOutOfBoundsException
	{
		if ( pageNumber < getNumberOfPages() )
			return this;
		else
			throw new IndexOutOfBoundsException( "No such page: " + pageNumber );
	} // getPrintable

	public String getPrintTitle()
	{
		return _printTitle;
	} // getPrintTitle

    /**
     * Renders the specified page.
     *
     * @param graphics The graphics context.
     * @param pageFormat The size and orientation of the page being drawn.
     * @param pageNumber The zero-based page number.
     *
     * @return <code>PAGE_EXISTS</code> or <code>NO_SUCH_PAGE</code>.
     */
	public int print( Graphics graphics, PageFormat pageFormat, int pageNumber ) throws PrinterException
	{
		// This takes the same lock as getNumberOfPages, so extents cannot be cleared by
		// tableChanged partway through drawing a page. The lock order is _pageExtents then
		// _tableDataForExport, via getTableDataForPrinting.
		synchronized ( _pageExtents )
		{
			try
			{
				getPageExtents();
				// A page number past the end throws IndexOutOfBoundsException here. The catch
				// below turns it into NO_SUCH_PAGE, which is how the print system learns that the
				// job is finished.
				Rectangle pageExtents = ( Rectangle ) _pageExtents.get( pageNumber );

				int xPos = ( int ) pageFormat.getImageableX();
				int yPos = ( int ) pageFormat.getImageableY();
				int pageWidth = ( int ) pageFormat.getImageableWidth();
				int pageHeight = ( int ) pageFormat.getImageableHeight();

				// Print the title, if present. >>>
				yPos += TITLE_FONT.getSize();
				FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( TITLE_FONT );

				if ( _printTitle != null )
				{
					graphics.setFont( TITLE_FONT );
					graphics.drawString( _printTitle, xPos + ( pageWidth - fontMetrics.stringWidth( _printTitle ) ) / 2, yPos );

					yPos += 1.5 * ACCENT_FONT.getSize();
				} // if

				//	Print the column headers of this page. >>>
				xPos = ( int ) pageFormat.getImageableX();
				yPos += 1.5 * ACCENT_FONT.getSize();

				String[] columnNames = getColumnNames();
				graphics.setFont( ACCENT_FONT );

				// Only the column range belonging to this page is drawn. The spacing added per
				// column must match getPageExtents, or the text drifts past the page width.
				for ( int x = pageExtents.x;x < ( pageExtents.x + pageExtents.width ); x++ )
				{
					graphics.drawString( columnNames[ x ], xPos, yPos );
					xPos += _columnWidths[ x ] + 2 * ACCENT_FONT.getSize();
				} // for

				//	Print the rows of the table for this page. >>>
				xPos = ( int ) pageFormat.getImageableX();
				yPos += 1.5 * ACCENT_FONT.getSize();

				graphics.setFont( MAIN_FONT );

				for ( int y = pageExtents.y; y < ( pageExtents.y + pageExtents.height ); y++ )
				{
					String[] columnData = ( String[] ) _tableDataForPrinting.get( y );
					// A rule is drawn half a font height above each row to separate it from the
					// row before.
					graphics.drawLine( xPos, yPos - MAIN_FONT.getSize() / 2, xPos + pageWidth, yPos - MAIN_FONT.getSize() / 2 );
					yPos += MAIN_FONT.getSize();

					int xRowPos = xPos;
					for ( int x = pageExtents.x; x < ( pageExtents.x + pageExtents.width ); x++ )
					{
						graphics.drawString( columnData[ x ], xRowPos, yPos );
						xRowPos += _columnWidths[ x ] + 2 * ACCENT_FONT.getSize(); // widen column a little bit for column spacing
					} // for

					yPos += 1.5 * MAIN_FONT.getSize();
				} // for

				//	Print the page number of the page. >>>
				xPos = ( int ) pageFormat.getImageableX();
				// The page number is placed relative to the imageable area itself, not to the
				// running yPos, so it always sits at the bottom.
				yPos = ( int ) pageFormat.getImageableY();
				pageWidth = ( int ) pageFormat.getImageableWidth();
				pageHeight = ( int ) pageFormat.getImageableHeight();
				// PAGENUMBER_FORMAT takes the one-based page number as {0} and the total page
				// count as {1}.
				String pageNumberString = MessageFormat.format( PAGENUMBER_FORMAT, new String[]{ String.valueOf( pageNumber + 1 ), String.valueOf( getNumberOfPages() ) } );
				fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( ACCENT_FONT );

				graphics.setFont( ACCENT_FONT );
				graphics.drawString( pageNumberString, xPos + ( pageWidth - fontMetrics.stringWidth( pageNumberString ) ) / 2, yPos + pageHeight - ACCENT_FONT.getSize() );

				return Printable.PAGE_EXISTS;
			} // try
			catch ( IndexOutOfBoundsException ioobe )
			{
				return Printable.NO_SUCH_PAGE;

			} // catch ( IndexOutOfBoundsException ioobe )
		} // synchronized
	} // print

    /**
     * Set the title for the top of each printed page.
     *
	 * @param printTitle Page title to print.
     */
	public void setPrintTitle( String printTitle )
	{
		_printTitle = printTitle;
	} // setPrintTitle

    /**
     * Respond to change in direction of view ordering.
     *
     * @param tableModel Table model doing the ordering.
     * @param columnNumber Column being reordered.
     * @param ascendingSort <code>true</code> if ascending sort<br>
     * 						 <code>false</code> if descending sort
     */
	public void sortedColumnChanged( SortedTableModel tableModel, int columnNumber, boolean ascendingSort )
	{
		_sortedColumn = columnNumber;
		_ascendingSort = ascendingSort;
		// Force redisplay of headers.
		getTableHeader().revalidate();
		getTableHeader().repaint();
	} // sortedColumnChanged

    /**
     * Respond to changes to the table model.<br><br>
     *
     * In addition to whatever behavior the <code>JTable</code> class provides, the active cache
     * of data for printing is cleared.
     *
     * @param event Event originating with table model.
     */
	public void tableChanged( TableModelEvent event )
	{
		// JTable's constructor calls setModel, which reaches this method before this class's field
		// initializers have run. The caches are still null then, and the catch below absorbs that
		// call.
		super.tableChanged( event );

		try
		{
			synchronized ( _pageExtents )
			{
				// Both print caches are cleared together, so extents are never paired with stale
				// row data.
				_pageExtents.clear();
				_tableDataForPrinting.clear();
			}

			_tableDataForExport.clear();
		} //try
		catch ( NullPointerException npe )
		{
		} // catch
	} // tableChanged

	protected String[] getColumnNames()
	{
		TableColumnModel columnModel = getColumnModel();
		String[] columnNames = new String[ columnModel.getColumnCount() ];

		for ( int column = 0; column < columnModel.getColumnCount(); column++ )
			columnNames[ column ] = ( String ) columnModel.getColumn( column ).getHeaderValue();

		return columnNames;
	} // getColumnNames

	protected PageFormat getPageFormat()
	{
		PageFormat pageFormat = new PageFormat();
		// A new PageFormat is built on each call, so getPageExtents and print measure against the
		// same size.
		pageFormat.setOrientation( PageFormat.LANDSCAPE );
		return pageFormat;
	} // getPageFormat

	protected void getTableDataForExport()
	{
		// The cache is built only when empty, and it stays until tableChanged clears it. Each cell
		// is stored through toString, and a null value is stored as an empty string.
		if ( _tableDataForExport.size() == 0 )
		{
			TableColumnModel columnModel = getColumnModel();

			for ( int row = 0; row < getRowCount(); row++ )
			{
				String[] columnData = new String[ columnModel.getColumnCount() ];

				for ( int column = 0; column < columnModel.getColumnCount(); column++ )
					columnData[ column ] = getValueAt( row, column ) == null ? "" : getValueAt( row, column ).toString();

				_tableDataForExport.add( columnData );
			} // for
		} // if
	} // getTableDataForExport

	protected void getTableDataForPrinting()
	{
		// The printing cache holds the same String[] rows as the export cache, not copies of them.
		if ( _tableDataForPrinting.size() == 0 )
		{
			synchronized ( _tableDataForExport )
			{
				getTableDataForExport();

				Iterator iterator = _tableDataForExport.iterator();

				while ( iterator.hasNext() )
					_tableDataForPrinting.add( iterator.next() );
			} // synchronized
		} // if
	} // getTableDataForPrinting

	/**
	 * Splits the printout into pages, each a Rectangle whose x and width are a column range and
	 * whose y and height are a row range of the print cache. Pages run column-group first: every
	 * row page of one column group comes before the next group. The result is cached until
	 * tableChanged clears it.
	 */
	private void getPageExtents()
	{
		if ( _pageExtents.size() == 0 )
		{
			getTableDataForPrinting();

           PageFormat pageFormat = getPageFormat();
			int pageWidth = ( int ) pageFormat.getImageableWidth();
			int pageHeight = ( int ) pageFormat.getImageableHeight();

			// pageHeight = Initial space from top of page
			//						+ Space for title, if present
			//						+ Space for column headers
			//						+ Label for pagination
			pageHeight -= ACCENT_FONT.getSize()
						+ ( _printTitle != null ? 2 * ( TITLE_FONT.getSize() ) : 0 )
						+ 3.5 * ACCENT_FONT.getSize()
						+ 2.5 * ACCENT_FONT.getSize();

			// pageRows = range( pageHeight )
			int pageRows = pageHeight / ( int ) ( 2.5 * MAIN_FONT.getSize() )
								+ ( ( ( pageHeight % ( 2.5 * MAIN_FONT.getSize() ) ) > 0 ) ? 1 : 0 );

			// rowPages = range( tableRows )
			int rowPages = ( _tableDataForPrinting.size() / pageRows )
								+ ( ( ( _tableDataForPrinting.size() % pageRows ) > 0 ) ? 1 : 0 );

            FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( MAIN_FONT );
			FontMetrics fontMetricsAccent = Toolkit.getDefaultToolkit().getFontMetrics( ACCENT_FONT );
			int pageColumnWidth = 0;
			int firstColumn = 0;

			String[] columnNames = getColumnNames();
			_columnWidths = new int[ columnNames.length ];

			// Each column's print width is the widest of its cell text in the main font and its
			// header in the accent font. print uses _columnWidths, so they must be filled here
			// before any page is drawn.
			for ( int column = 0; column < columnNames.length; column++ )
			{
				_columnWidths[ column ] = 0;

				for ( int row = 0; row < _tableDataForPrinting.size(); row++ )
				{
					String[] columnData = ( String[] ) _tableDataForPrinting.get( row );

					if ( fontMetrics.stringWidth( columnData[ column ] ) > _columnWidths[ column ] )
						_columnWidths[ column ] = fontMetrics.stringWidth( columnData[ column ] );
				} // for

				if ( fontMetricsAccent.stringWidth( columnNames[ column ] ) > _columnWidths[ column ] )
						_columnWidths[ column ] = fontMetricsAccent.stringWidth( columnNames[ column ] );

				// When the next column would reach the page width, the pages for the columns
				// gathered so far are emitted and this column starts a new group. A column wider
				// than the page therefore still gets a group of its own.
				if ( pageColumnWidth + _columnWidths[ column ] >= pageWidth )
				{
					for ( int page = 0; page < rowPages - 1; page++ )
						_pageExtents.add( new Rectangle( firstColumn, page * pageRows, column - firstColumn, pageRows ) );

					// The last row page holds whatever rows remain after the full pages.
					_pageExtents.add( new Rectangle( firstColumn, ( rowPages - 1 ) * pageRows, column - firstColumn, _tableDataForPrinting.size() - ( rowPages - 1 ) * pageRows ) );

					pageColumnWidth = _columnWidths[ column ] + 2 * ACCENT_FONT.getSize();
					firstColumn = column;
				} // if
				else
					pageColumnWidth += _columnWidths[ column ] + 2 * ACCENT_FONT.getSize(); // widen column a little bit for column spacing
			} // for

			// Add the final set of pages when we reach the end of the column set.
			for ( int page = 0; page < rowPages - 1; page++ )
				_pageExtents.add( new Rectangle( firstColumn, page * pageRows, columnNames.length - firstColumn, pageRows ) );

			_pageExtents.add( new Rectangle( firstColumn, ( rowPages - 1 ) * pageRows, columnNames.length - firstColumn, _tableDataForPrinting.size() - ( rowPages - 1 ) * pageRows ) );
		} // if
	} // getPageExtents

    /**
     * The renderer for the table column headers.
     */
	TableCellRenderer _headerRenderer;

    /**
     * Constructs an instance of <code>SortedTable</code> without any data elements.
     * Sets the table formatting parameters.
     *
     * @see MVPTable#MVPTable()
     */
	public SortedTable()
	{
		this( "" );
	} // SortedTable

    /**
     * Construct an instance of <code>SortedTable</code> without any data elements.
     * Sets the table formatting parameters.
     *
     * @param serializedName The base name for serializing parameters.
     *
     * @see MVPTable#MVPTable(String)
     */
	public SortedTable( String serializedName )
	{
		super( serializedName );

		/////////////////////////////////////////////////////////////////////
		// The cell renderer used for the table headers
		// Anonymous subclass of DefaultTableCellRenderer
		/////////////////////////////////////////////////////////////////////

		_headerRenderer = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent( JTable table, Object value, boolean selected, boolean hasFocus, int row, int column )
			{
				setText( value == null ? "" : value.toString() );
				setBorder( BorderFactory.createRaisedBevelBorder() );
				setForeground( UIManager.getColor( "Button.foreground" ) );
				setBackground( UIManager.getColor( "Button.background" ) );
				setFont( UIManager.getFont( "Button.font" ) );

				// _sortedColumn holds a model index, so the view column is converted before
				// comparing. This keeps the arrow on the right column after columns are dragged.
				if ( table.convertColumnIndexToModel( column ) == _sortedColumn )
				{
					setHorizontalTextPosition( SwingConstants.LEADING );
					setIcon( _ascendingSort ? ASCENDINGSORT_ICON : DESCENDINGSORT_ICON );
				}
				else
					setIcon( null );

				return this;
			} // getTableCellRendererComponent
		};

		/////////////////////////////////////////////////////////////////////

		SortedTableModel model = new SortedTableModel( this );
		model.addListener( this );
		setModel( model );
		setSelectionModel( model );
		setShowVerticalLines( false );
		getTableHeader().setBorder( BorderFactory.createRaisedBevelBorder() );

		model.addTableModelListener( new TableModelListener()
		{
			int _preferredWidth = 0;

			public void tableChanged( TableModelEvent event )
			{
				// Only updates and inserts can widen a column or a row. Deletions leave sizes
				// unchanged.
				if ( event.getType() == TableModelEvent.UPDATE || event.getType() == TableModelEvent.INSERT )
				{
					if ( event.getColumn() == TableModelEvent.ALL_COLUMNS )
					{
						int firstRow = event.getFirstRow();
						int lastRow = Math.min( event.getLastRow(), model.getRowCount() - 1 );

						for ( int column = 0; column < model.getColumnCount(); column++ )
							updateColumn( column, firstRow, lastRow );
					} // if
					else
						updateColumn( event.getColumn(), event.getFirstRow(), Math.min( event.getLastRow(), model.getRowCount() - 1 ) );

					int rowMargin = getRowMargin();

					// Each changed row is made tall enough for the tallest renderer, or editor
					// where the cell is editable, plus the row margin.
					for ( int row = event.getFirstRow(); row <= Math.min( event.getLastRow(), model.getRowCount() - 1 ); row++ )
					{
						int maxHeight = 0;

						for ( int column = 0; column < getColumnCount(); column++ )
						{
							Object value = model.getValueAt( row, column );

							TableCellRenderer tableCellRenderer = getCellRenderer( row, column );
							Component component = tableCellRenderer.getTableCellRendererComponent( SortedTable.this, value, false, false, row, column );
							int height = component.getPreferredSize().height + rowMargin;
							maxHeight = height > maxHeight ? height : maxHeight;

							// We also need to take the preferred cell editor height into account.
							if ( isCellEditable( row, column ) )
							{
								TableCellEditor tableCellEditor = getCellEditor( row, column );
								component = tableCellEditor.getTableCellEditorComponent( SortedTable.this, value, false, row, column );
								height = component.getPreferredSize().height + rowMargin;
								maxHeight = height > maxHeight ? height : maxHeight;
							}
						}

						setRowHeight( row, maxHeight );
					} // for
				} // if
			} // tableChanged

			private void updateColumn( int column, int firstRow, int lastRow )
			{
				TableColumn tableColumn = getColumnModel().getColumn( column );
				int existingWidth = tableColumn.getPreferredWidth();
				// The client property remembers the last width set by this listener. A different
				// current width means the column was resized by other means, and that width is
				// then kept.
				Integer storedWidth = ( Integer ) getClientProperty( "ColumnWidth" + tableColumn.getIdentifier() );

				// Leave the column alone if its width differs from the one last stored here.
				if ( storedWidth != null && existingWidth != storedWidth.intValue() )
					return;

				// Widen the column to fit its widest cell, up to the maximum column width.
				int optimalWidth = 0;

				for ( int row = firstRow; row <= lastRow; row++ )
				{
					TableCellRenderer tableCellRenderer = getCellRenderer( row, column );
					Object value = model.getValueAt( row, column );
					Component component = tableCellRenderer.getTableCellRendererComponent( SortedTable.this, value, false, false, row, column );
					// Ten pixels are added for spacing, and the result is then capped at
					// _maximumColumnWidth. For example, a preferred width of 250 becomes 260 and
					// is capped to 200 by default.
					int width = component.getPreferredSize().width
								+ 10; // widen column a little bit for column spacing

					// Use the smaller of the maximum column width and the optimal width to optimize the column width.
					width = ( width < _maximumColumnWidth ) ? width : _maximumColumnWidth;

					optimalWidth = width > optimalWidth ? width : optimalWidth;
				}

				// Columns are only ever widened here, never narrowed, so deleting a long value
				// keeps the wider column.
				if ( existingWidth < optimalWidth )
				{
					tableColumn.setPreferredWidth( optimalWidth );
					putClientProperty( "ColumnWidth" + tableColumn.getIdentifier(), new Integer( optimalWidth ) );

					// Force redisplay of headers. when column widths changed
					getTableHeader().revalidate();
					getTableHeader().repaint();
				}
			} // updateColumn
		}
		);
	} // SortedTable
}
