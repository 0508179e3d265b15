package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.storage.CustomTableCellEditor;
import com.dranotia.clientui.device.printer.storage.CustomTableCellRenderer;
import com.dranotia.clientui.device.printer.storage.ResourceTablePanel;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Wizard step that lists every printer queue on the chosen computers, one row per queue. Selecting
 * rows enables Finish, and onSynchronize removes the selected queues.
 */
public class QueuePanel extends MVPanel 
    implements ListSelectionListener, TableModelListener
{

	// //////////////////////////
	// Private instance data
	// //////////////////////////

	private static final String[] COLUMNS = new String[] {
	    VisualProxy._labels.getString("Computer"),
	    VisualProxy._labels.getString("Printer")};
    private List _computerList;
    private Map _loginDetails;
    private SortedTable _table = new SortedTable("QueuesTable");
    private JToggleButton _selectDeselectAllButton;

    /**
     * Reports the button state to the parent: Next is always off, Back always on, and Finish is on
     * only while at least one row is selected. The "queues" key is how RemovePrinterQueue tells
     * this panel's messages apart from the computer panel's.
     */
    public boolean eventOccurred(Object parameter, Object object, int id)
    {
        // Prepare the button state
        Map buttonState = getButtonState(false, true, _table
            .getSelectedRowCount() > 0);
        Map item = new HashMap();
        item.put("queues", new String());
        item.put("panel", new Integer(2));
        item.put("buttonState", buttonState);
        return super.eventOccurred(this, item, 1);
    }
    /**
     * Initialize the component.This method does the initial processing to
     * integrate the panel into the frame work.
     */
    public void initialize() 
    {
       

        // Both lists are null until refresh has run, so an initialize call made before that adds
        // no rows.
        if (_computerList != null)
		{
           
            SortedTableModel model = (SortedTableModel)_table.getModel();
            // The rows are rebuilt from scratch on every visit, so coming back to this step does
            // not duplicate queues.
            model.removeAllRenderers();

            // Go through the computerList
            for (int j=0; j < _computerList.size() ; j++)
            {
                String computer = _computerList.get(j).toString();
                if (_loginDetails != null){
                HashMap hashmap = (HashMap)_loginDetails.get(computer);
            //  authenticate user.
                try
                {
                	WinPrintManager.authenticateUser(computer, (String) hashmap
							.get("userID"),
							(String) hashmap
							.get("password"));
                }
         catch(WinPrintException ex){System.out.println("Exception while querying LoginUser");}
          
		}
            
			// Form the complete network path given the server name.
			 String tempcomputer = new StringBuffer("\\\\")
						.append(computer).toString();
			 // Rows store the name as "\\HOST". onSynchronize strips the first two characters to
			 // get "HOST" back, so this prefix and that substring(2) must stay in step.
			 computer =tempcomputer;
             ArrayList printerQueueCollection = null;
             try
			 {
             // If the query fails, the collection stays null, the loop below is skipped, and that
             // computer simply contributes no rows.
             printerQueueCollection= WinPrintManager.getAllPrinters(computer);
         }
         catch(WinPrintException ex)
         {
             System.out.println(" WinPrintException caused while querying Printer Queues ");
         }
                for (int k = 0; printerQueueCollection != null && k < printerQueueCollection.size(); k++)
                {
                    Map propertiesMap = (Map)printerQueueCollection.get(k);
                    String printername = (String)propertiesMap.get("printerName");
                    Map queueDetails = new HashMap();
                    queueDetails.put("computer", computer);
                    queueDetails.put(computer,propertiesMap);
                	// Each row shows the prefixed computer name and the printer name as returned
                	// for that computer.
                	model.addRenderer(new RowRenderer(computer,
							printername));
                }
            }
		}
        
	}

	/**
	 * Handles the Synchronize event: removes the selected printer queues
	 * after the user has confirmed.
	 * 
	 */
	boolean onSynchronize(Map passwordMap)
	{
	    final List printers = new ArrayList();
	    boolean removed = false;
	    SortedTableModel model = (SortedTableModel)_table.getModel();
		// Get the selected items in the queues table.
	    int[] selected = _table.getSelectedRows();

	    for(int i=0;i<selected.length;i++)
	    {
	        RowRenderer row = (RowRenderer)model.getRenderer(selected[i]);
	        String computer = row.getComputerName();
	        String queueName = row.getQueueName();
	        // Form the printer name and not the complete \\ServerName\PrinterName format
	        String printerName = queueName.substring(queueName.lastIndexOf("\\")+1);
            Map queueDetails = new HashMap();
            queueDetails.put("server",computer.substring(2));
            queueDetails.put("printerName",printerName);
            // The password map is keyed by the bare server name without the leading "\\", so the
            // caller must supply an entry for every selected computer.
            Map userMap = (Map)passwordMap.get(computer.substring(2));
            queueDetails.put("userID",userMap.get("userID"));
            queueDetails.put("password",userMap.get("password"));
            printers.add(queueDetails);
	    }

		// The confirmation appears even when nothing is selected. Removal only happens on Yes with
		// at least one queue.
		int result = JOptionPane.showConfirmDialog(this,
			VisualProxy._labels
			.getString("RemoveTheSelectedPrinterQueues"),
			VisualProxy._labels.getString("Warning"),
			JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

	    if ((result == JOptionPane.YES_OPTION) && (printers.size() > 0))
	    {
	        // Removal is posted to the conduit and runs later. The method returns true once the
	        // request is queued, and a failure inside the runnable is shown to the user in an error
	        // dialog.
	        _conduit.post(
	            new Runnable()
	            {
	                public void run()
	                {
	                    try
	                    {
							WinPrintManager.removePrinters((ArrayList)printers);
						}
	                    catch(final WinPrintException e){
	                        System.out.println("WinPrintException while Removing PrintQueues \n i.e. when the method RemovePrinters is called");
	                        SwingUtilities.invokeLater(new Runnable(){
	                            public void run(){
	                                JOptionPane.showMessageDialog(QueuePanel.this, e.getMessage(),
	                                    VisualProxy._labels.getString("RemovePrintObjects"),
	                                    JOptionPane.ERROR_MESSAGE);
	                            }
	                        });
	                    }
	                }
	            });
	        removed = true;

			// Tell the user that the print objects will be removed.
			JOptionPane.showMessageDialog(this, VisualProxy._labels
					.getString("PrintObjectsWillBeRemoved"),
					VisualProxy._labels
							.getString("RemovePrintObjects"),
					JOptionPane.INFORMATION_MESSAGE);
	    }
	    // False means the user declined or nothing was selected.
	    return removed;
	}

    /**
     * Handles a refresh
     * 
     */
    public void refresh(Object object) 
    {
        // The refresh object must be a Map; "computers" holds the list of names and "login" holds
        // the per-computer credentials.
        _computerList= (List)((Map)object).get("computers");
        _loginDetails = (Map)((Map)object).get("login");
        // The table is rebuilt later on the event thread. The button-state event sent just below
        // therefore still sees the previous selection count.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              initialize();
            }
        });
        eventOccurred(this, new String(), 1);
    }
    /**
     * Called when the table model changes.
     */
    public void tableChanged(TableModelEvent e)
    {
        // Need to enable the select/deselect all button because rows are added
        _selectDeselectAllButton.setEnabled(_table.getRowCount() > 0);
    }

    //////////////////////////////////////////////////
    //  ListSelectionListener Interface Methods  
    //////////////////////////////////////////////////
    /**
     * Called when the value is changed in the table for rows to be selected by
     * the user.
     * 
     * @param e
     *            ListSelectionEvent event
     */
    public void valueChanged(ListSelectionEvent e)
    {
       
        // Skips the intermediate events fired while a selection is still being dragged, so the
        // buttons update once per change.
        if (!e.getValueIsAdjusting())
        {
            // Check the toggle state
            if (_table.getRowCount() == _table.getSelectedRowCount())
            {
                // All rows are selected, so the toggle shows its pressed, deselect form. An empty
                // table also matches (0 == 0), but tableChanged keeps the button disabled then.
                _selectDeselectAllButton.setSelected(true);
                _selectDeselectAllButton.setText(ResourceTablePanel.DESELECT_ALL_TEXT);
            }
            else
            {
                _selectDeselectAllButton.setSelected(false);
                _selectDeselectAllButton.setText(ResourceTablePanel.SELECT_ALL_TEXT);
            }

            // Re-sends the button state so Finish follows the current selection.
            eventOccurred(this, new String(), 1);
        }
    }
    /**
     * Setup the UI for this panel
     */
    protected void buildGUI()
    {
       
        setLayout(new BorderLayout(0, 10));

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new MVPLabel("Queues",_table), BorderLayout.NORTH);
        ((SortedTableModel)_table.getModel()).addListSelectionListener(this);
        ((SortedTableModel)_table.getModel()).addTableModelListener(this);
        
        // Column i reads model index i, which must line up with RowRenderer.COLUMN_COMPUTER (0)
        // and COLUMN_QUEUES (1).
        for (int i = 0; i < COLUMNS.length; i++)
        {
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(COLUMNS[i]);
            column.setCellRenderer(new CustomTableCellRenderer());
            column.setCellEditor(new CustomTableCellEditor());
            _table.addColumn(column);
        }

         // Let's add the table to the component with scrollbars
         InnerScrollPane tableScrollPane = new InnerScrollPane(_table, true);
         tableScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
         tableScrollPane.getViewport().setBackground(Color.white);
        
         // Add our Select All button
         _selectDeselectAllButton = new JToggleButton(
                 ResourceTablePanel.SELECT_ALL_TEXT); 
         // Stays disabled until tableChanged sees at least one row.
         _selectDeselectAllButton.setEnabled(false);
         _selectDeselectAllButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
               // By the time this action fires, the toggle has already flipped, so isSelected
               // gives the new state.
               if (_selectDeselectAllButton.isSelected())
               {
                  _table.selectAll();
               }
               else
               {
                  _table.clearSelection();
               }
            }
         });
         JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
         southPanel.add(_selectDeselectAllButton);

        add(tableScrollPane, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

	}

	/**
	 * Called to build a hashmap of all of the buttons with boolean values
	 * True determines if the button is enabled.
	 * 
	 * @param next
	 *            next button state
	 * @param back
	 *            back button state
	 * @param finish
	 *            finish button state
	 * @return the state of the buttons as a map of Booleans with keys "Next",
	 *         "Back" and "Finish"
	 */
	private Map getButtonState(boolean next, boolean back, boolean finish)
	{
		Map buttonState = new HashMap();
		// The values are autoboxed to Boolean; RemovePrinterQueue casts each one to Boolean and
		// unboxes it.
		buttonState.put("Next", next);
		buttonState.put("Back", back);
		buttonState.put("Finish", finish);
		return buttonState;
	}

	// ///////////////////////////
	// Method for inner/anonymous classes
	// ///////////////////////////

	  static Class class$(String string)
	  {
	    try {
	      // A missing class becomes NoClassDefFoundError, an unchecked Error, so callers need no
	      // checked handling.
	      return Class.forName(string);
	    } catch (ClassNotFoundException _ex) {
	      throw new NoClassDefFoundError(_ex.getMessage());
	    }
	  }

	// //////////////
	// Constructor
	// //////////////
	/**
	 * Constructor that delegates without parameters.
	 * 
	 * @param output
	 *            the conduit to MClient
	 */
	public QueuePanel(OutputConduit output)
	{
		// The parameters map is not used by the other constructor.
		this(output, null);
	}

	/**
	 * Contructor. Builds the GUI.
	 * 
	 */
	public QueuePanel(OutputConduit conduit, Map parameters)
	{
	    super(conduit);
	    // The UI is built once, after the superclass constructor has stored the conduit.
	    buildGUI();
	}

	// //////////////////////////////
	//  Sorted Table Renderer Methods
	// //////////////////////////////

		class RowRenderer implements SortedTableRenderer
		{
        //
        // Private Constants
        //
		private static final int COLUMN_COMPUTER = 0;
		private static final int COLUMN_QUEUES = 1;

        //
        // Private Data Members
        //
		private String _computer = "--";
		private String _queue = "--";

        /**
         * Renderer cannot be specifically set by the user 
         * 
         * @param columnIndex The index of the column.  
         */
        public void setValue(int columnIndex,Object value)
        {
        }
        /**
         * Return the class name for the column    
         * 
         * @param columnIndex The index of the column.  
         */    
        public Class getColumnClass(int columnIndex)
        {
            // Both columns hold String values.
            return class$("java.lang.String");
        }
        /**
         * Return the value for the column    
         * 
         * @param columnIndex The index of the column.  
         */
        public Object getValue(int columnIndex)
        {
            switch (columnIndex)
            {
                case COLUMN_COMPUTER:
                    return _computer;
                case COLUMN_QUEUES:
                    return _queue;
                default:
                    // Any column index other than 0 or 1 renders as an empty string.
                    return "";
            }
        }
        /**
         * Columns are not editable     
         * 
         * @param columnIndex The index of the column.  
         */
            public boolean isEditable(int columnIndex) //Column is not editable
            {
                return false;
            }
		/**
		 * Returns the computer name
		 */
		public String getComputerName()
        {
        	   	return _computer;
        }
		/**
		 * Returns the printer queue name
		 */
		public String getQueueName()
		{
		    return _queue;
		}
		/**
		 * Constructor for the render classes
		 */
		RowRenderer(String computer,String queue)
		{
		    _computer = computer;
		    _queue = queue;
		}
	}
}
