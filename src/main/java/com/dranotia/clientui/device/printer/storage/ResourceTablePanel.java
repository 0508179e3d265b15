package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.FileHelper;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.UploadHelper;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

/**
 * Table panel listing the storage downloader's resources for one category, with upload, remove,
 * select/deselect-all and optional send-to-printer actions. Rows come from the "List" call of
 * storageDownloaderService's Configure method and are rebuilt on every refresh.
 */
public class ResourceTablePanel 
		extends MVPanel 
		implements ListSelectionListener, TableModelListener {


	public static final String DESELECT_ALL_TEXT = VisualProxy._labels.getString("DeSelectAll");
	public static final String SELECT_ALL_TEXT = VisualProxy._labels.getString("SelectAll");
	

	
	private static final String LOCAL_SETTINGS_RESOURCE_DIRECTORY = "LocalSettings.ResourceDirectory";

 	private static final String[] COLUMNS  = 
		new String[] {
		VisualProxy._labels.getString("Name"), 
		VisualProxy._labels.getString("Size"), 
		VisualProxy._labels.getString("Type"), 
	};
	
	//folder container on printer for resources in downloader.xml
 	private static final String FILE_LOCATION = "StorageDownloadFiles/";

	//used for file chooser filter descriptions
	private static final String DESCRIPTION_OVERLAY = 
		VisualProxy._labels.getString("OverlayFiles"); 
	private static final String DESCRIPTION_FONT = 
		VisualProxy._labels.getString("FontFiles");


	private static ImageIcon _buttonIcon=null; 
	
	static {
		try {
			_buttonIcon = 
				new ImageIcon(ImageLoader.getImage("/graphics/tasks/DPApply.gif"));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}



	private SortedTable _table;

	private SortedTableModel _model;

	private String _resourceName;

	private JFileChooser _fileChooser;

	private MVPButton _removeButton;

	private MVPButton _sendToPrinterButton;

	private Element _extensionData; //passed from panel caller

	private List _fontExtensionList = new ArrayList();
	private List _overlayExtensionList = new ArrayList();

	private JToggleButton _selectDeselectAllButton;

	//is sendToPrinter button available?
	private boolean _hasSendToPrinterButton;

	// resources chosen as soon as they are listed (a scheduled event's, when it is edited)
	private List _resourcesToChoose = new ArrayList();

	void choose(List fileIds) {
		_resourcesToChoose = fileIds;
		tableChanged(null);
	}


	List getSelectedRenderers() {
		List ret = new ArrayList(_table.getSelectedRowCount());
		int [] rows = _table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			ret.add(_model.getRenderer(rows[i]));
		}
		return ret;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranotia.clientui.MVPanel#initialize()
	 */
	public void initialize() {
		refresh();
	}// end initialize
	
	
	/**
	 * Clears the model, then re-adds one row per entry from the service. The four res* values are
	 * declared outside the loop and never reset, so an entry missing a child keeps the previous
	 * entry's value for it. Any failure is printed and leaves the table with whatever rows were
	 * added before it.
	 */
	public void refresh() {
		String resType;
		String resName;
		String resFileId;
		String resSize;
		resType = "";
		resName = "";
		resFileId = "";
		resSize = "";
		_model.removeAllRenderers();
		try {

			ElementIterator it =
			 _conduit.callMethod(
				"storageDownloaderService",
				"Configure",
				new ListElem().add("List")).iterator();

			
			while (it.hasNext()) {
				Element e = it.next();

				if (e.hasChild("type")) { //$NON-NLS-1$
					resType = e.getChild("type").stringValue();//$NON-NLS-1$
				}
				
				if (e.hasChild("name")) { //$NON-NLS-1$
					resName = e.getChild("name").stringValue();//$NON-NLS-1$
				}
				
				
				if (e.hasChild("fileId")) { //$NON-NLS-1$
					resFileId = e.getChild("fileId").stringValue();//$NON-NLS-1$
				}
				
				if (e.hasChild("size")) { //$NON-NLS-1$
					resSize = e.getChild("size").stringValue();//$NON-NLS-1$
				}
				
				
									
				
				

				//only show certain resources if user has selected from splash screen menu
				
				if (_resourceName.equals(VisualProxy._labels.getString("Resources")) || 
					(_resourceName.equals(VisualProxy._labels.getString("Fonts")) && 
					 resType.startsWith("Font")) ||
				 	(_resourceName.equals(VisualProxy._labels.getString("Overlays")) && 
				 	 resType.startsWith("Overlay"))	 ||
				 	_resourceName.equals(VisualProxy._labels.getString(resType))) {
					_model.addRenderer(new ResourceRowRenderer(resFileId,resName, resSize, resType));
				}
				

			}
		} catch (Exception _exp) {
			_exp.printStackTrace();
		}
		
	} //end refresh



	// implement TableModelListener
	public void tableChanged(TableModelEvent e)	{
		// don't enable select/deselect button unless there's at least
		// one row in the table
		_selectDeselectAllButton.setEnabled(_table.getRowCount() > 0);
		for (int row = 0; row < _model.getRowCount(); row++) {
			if (!_table.isRowSelected(row) && _resourcesToChoose.contains(((ResourceRowRenderer) _model.getRenderer(row)).getFileId()))
				_table.addRowSelectionInterval(row, row);
		}
	}


	/**
	 * Handle really-changed events.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Only acts once a selection gesture has finished, so dragging across rows updates the
		// buttons a single time.
		if (!e.getValueIsAdjusting()) {
			int totalRowCount = _table.getRowCount();
			int selectedRowCount = _table.getSelectedRowCount();

			// update select/deselect button
			boolean allRowsAreSelected = (totalRowCount == selectedRowCount);
			_selectDeselectAllButton.setSelected(allRowsAreSelected);
			_selectDeselectAllButton.setText(allRowsAreSelected ? DESELECT_ALL_TEXT : SELECT_ALL_TEXT);

			// update remove and send-to-printer buttons
			boolean anyRowsSelected = selectedRowCount > 0;
			// _sendToPrinterButton is only created when the SendToPrinter parameter is true, so
			// this guard prevents a null dereference.
			if(this._hasSendToPrinterButton){
				_sendToPrinterButton.setEnabled(anyRowsSelected);
			}
			_removeButton.setEnabled(anyRowsSelected);

			// enable or disable Finish button
			int finishWizardCommand = anyRowsSelected ? 10 : 9;			
			eventOccurred(this, new String("ResourceSelection"), finishWizardCommand);//NLS - do not localize
		}
	}// end valueChanged


	/**
	 * The chooser is built once and cached. It starts in the last directory stored under
	 * LOCAL_SETTINGS_RESOURCE_DIRECTORY. If that lookup fails, dir stays null and JFileChooser
	 * falls back to its default directory.
	 */
	private JFileChooser getFileChooser() {
		if (_fileChooser == null) {
			File dir = null;
			try {
				dir = new File(_conduit.getData(
						LOCAL_SETTINGS_RESOURCE_DIRECTORY).stringValue());
			} catch (GetDataException ge) {
			}
			_fileChooser = new JFileChooser(dir);
			_fileChooser.setDialogTitle(VisualProxy._labels.getString("ChooseFile"));
			_fileChooser.setApproveButtonText(VisualProxy._labels.getString("Load"));
			_fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			_fileChooser.setMultiSelectionEnabled(true);
			_fileChooser.addChoosableFileFilter(new ResourceFilter(this, _fontExtensionList, "Font"));
			_fileChooser.addChoosableFileFilter(new ResourceFilter(this, _overlayExtensionList, "Overlay"));
			// With the accept-all filter removed, only files matching the font or overlay
			// extension lists can be picked.
			_fileChooser.setAcceptAllFileFilterUsed(false);

			// Motif L&F (not on Mac OS): refresh the file list whenever
			// the filter combo box selection changes.
			if (UIManager.getLookAndFeel().getClass().getName().equals(
					"com.sun.java.swing.plaf.motif.MotifLookAndFeel") && 
						!System.getProperty("os.name").startsWith("Mac OS")) {

				// These listeners find the Motif chooser's inner widgets by fixed child positions,
				// through getFilterComboBox and getBaseList. A different component tree would
				// throw ClassCastException or ArrayIndexOutOfBoundsException here.
				final JComboBox baseCombo = getFilterComboBox(_fileChooser);
				baseCombo.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						try { // weird bug where itemStateChanged called
							// before baseList exists
							// the sleep gives time for the baseList to be
							// initialized
							Thread.sleep(1);
						} catch (InterruptedException ie) {
						}
						JList baseList = getBaseList(_fileChooser);
						baseList.updateUI();
					}
				});
			}
		}
		return _fileChooser;
	}// end getFileChooser


	/**
	 * Stores the chosen directory for the next session, then uploads each selected file on the
	 * conduit's worker. Each file goes through validation, a name-clash check, the transfer and
	 * registration in the downloader. A failure on one file does not stop the rest, and the table
	 * is refreshed once at the end.
	 */
	private void onUpload() { 
        if (getFileChooser().showDialog(this, null) == JFileChooser.APPROVE_OPTION) { 
			
			Map map = Collections.singletonMap(LOCAL_SETTINGS_RESOURCE_DIRECTORY, 
			new StringElem(getFileChooser().getCurrentDirectory().getPath())); 
            _conduit.setData(new Hashtable(map), new SetDataAdapter()); 
            File[] files; 
            if (UIManager.getLookAndFeel().getClass().getName().equals( 
                    "com.sun.java.swing.plaf.motif.MotifLookAndFeel")) { 
                // Under Motif the selection is read straight from the inner list rather than from
                // getSelectedFiles, so the list's values must all be File objects.
                files = convertToFileArray(getBaseList(getFileChooser()).getSelectedValues()); 
            } else { 
                files = getFileChooser().getSelectedFiles(); 
            } 

			//do this off the event dispatcher thread
			_conduit.post(new Runnable() {
				
				String ext;
				String folder;

				public void run() {
					for (int i = 0; i < files.length; i++) {
						
						boolean confirmUpload = false;
						
						// The code handles 0 (file valid), 1 (file does not exist) and 2 (file too
						// short). Any other code leaves confirmUpload false, so the file is
						// skipped with no message.
						int confirmCode = FileHelper.getInstance().isFileValid(files[i]);
						
						if(confirmCode == 0){ //file exists and large enough							

							try {
								
								//get extension from selected file and map to folder
								
								 ext 
									= FileHelper.getInstance().getExtension(files[i].getName());
								 
								 // The folder doubles as the resource type sent to the service. It
								 // can be null or a wrong folder when the extension is not mapped,
								 // as described on getFolderFromExtension.
								 folder = getFolderFromExtension(ext);
								
								//check for existing file with same name
								String baseName 
										= FileHelper.getInstance().getBaseName(files[i].getName());							
								
								MapElem checkExistenceConfigureMap = new MapElem();
								
								checkExistenceConfigureMap.addChild("type", new StringElem(folder));
								checkExistenceConfigureMap.addChild("name", new StringElem(baseName));
								
								
								// If the service reports that an entry with the same type and base
								// name exists, the user must confirm the overwrite. Otherwise the
								// upload goes ahead without asking.
								if (_conduit.callMethod(
									"storageDownloaderService","Configure", 
									new ListElem().add("CheckExistence").add(
									checkExistenceConfigureMap)).booleanValue()) {
									
									int ret = FileHelper.getInstance().confirmOverwrite(files[i], ResourceTablePanel.this);
							
									//0 is yes; all other vals are no							
									confirmUpload = (ret == 0);
								}
								else { //file doesn't exist
									confirmUpload = true;
								}//end if						
																							
							
							}catch(Exception exp){
								confirmUpload = false;
								//if this fails (well..., it should not fail), user is 
								//not notified-we simply won't upload
							}

						}
						else if(confirmCode == 1){
							confirmUpload = false;
							JOptionPane.showMessageDialog(ResourceTablePanel.this, 
									VisualProxy._labels.getString("FileNotExist"));
						}
						else if(confirmCode == 2){
							confirmUpload = false;
							JOptionPane.showMessageDialog(ResourceTablePanel.this, 
									VisualProxy._labels.getString("FileShort"));
						}

						if(confirmUpload){
							try {
								// Example: FILE_LOCATION "StorageDownloadFiles/", folder "X" and
								// file "a.ttf" give "StorageDownloadFiles/X/a.ttf". The same path
								// is registered in the Add call below.
								String fileLocationPath 
									= FILE_LOCATION + folder + "/" + files[i].getName();//$NON-NLS-1$//$NON-NLS-2$
								
								
								
								//upload to granite, and exception will be thrown if it craps out
								UploadHelper.getInstance().transferToGranite(_conduit, files[i], fileLocationPath, ResourceTablePanel.this);							
															
								
								MapElem mapElem = new MapElem();						
								
								mapElem.addChild("description", new StringElem(""));//$NON-NLS-1$//$NON-NLS-2$
								mapElem.addChild("path", new StringElem(fileLocationPath));//$NON-NLS-1$
								mapElem.addChild("type", new StringElem(folder));//$NON-NLS-1$						
								
								//now hit downloader configure to actually add the resource to 
								// the downloader.xml, and check for any errors at once.
								Element respError
									=
										_conduit.callMethod(
										"storageDownloaderService",
										"Configure", 
										new ListElem().add("Add").add(mapElem));					
								
							// The Add response carries an "Error" child when registration fails.
							// Its value is used as a label key for the message shown to the user.
							if(respError.getNumChildren() == 1){
								
								JOptionPane.showMessageDialog(ResourceTablePanel.this,
										VisualProxy._labels.getString("ErrorUploadingFiles") + " : "
										+ files[i].getName() + "\n"
									+ VisualProxy._labels.getString(
									respError.getChild("Error").stringValue()));
								
								}//end if

							} catch (MethodException me) {
								// Only MethodException is caught here. Any other exception from
								// the transfer escapes run(), so the remaining files and the final
								// refresh are skipped.
								JOptionPane.showMessageDialog(ResourceTablePanel.this,	VisualProxy._labels.getString("ErrorUploadingFiles") + files[i].getName());
								me.printStackTrace();
							}						

						}
					}//end for
					
					//one more refresh page so that new resources are displayed
					refresh();					
					
				}//end run
			});
		}//end if
	}//end onUpload



	/**
	 * Asks for confirmation, removes all selected rows by fileId, then reloads the table so it
	 * reflects what the service still holds.
	 */
	private void onRemove() {

		List resourcesToRemove = getSelectedRenderers();
		if (resourcesToRemove.size() > 0) {
			if (JOptionPane.showConfirmDialog(
					this,
					VisualProxy._labels.getString("VerifyDeleteItems"),
					VisualProxy._labels.getString("Remove"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

				//build up ids
				List fileIds = new ArrayList();
				for (Iterator itr = resourcesToRemove.iterator(); itr.hasNext();) {
					ResourceRowRenderer resourceRow = (ResourceRowRenderer) itr.next();
					fileIds.add(resourceRow.getFileId());
				}

				doRemove(fileIds);
				refresh();
			}
		}
	}//end onRemove




	/**
	 * Removes entries one at a time. A failed removal is printed and the loop moves on to the next
	 * id.
	 */
	private void doRemove(List fileIds) {
		Iterator itr = fileIds.iterator();
		while (itr.hasNext()) {
			try {
				String fileId = (String) itr.next();
				MapElem checkExistenceConfigureMap = new MapElem();
				
				
				
				checkExistenceConfigureMap.addChild("fileId", 
					new StringElem(fileId));
				
				_conduit.callMethod(
						"storageDownloaderService",
						"Configure", 
						new ListElem().add("Remove").add(checkExistenceConfigureMap));

				
			} catch (MethodException e) {
				System.out.println("Encountered a problem trying to remove a Resource!");
				e.printStackTrace();
			}
		}
	}//end doRemove



	/**
	 * Get the mapped folder in which to put the passed file on
	 * the printer. If no extension matches, the name of the last
	 * examined entry is returned.
	 * @param fileExtension
	 * @return String of folder name
	 */
	private String getFolderFromExtension(String fileExtension){
		
		String folderName = null;
		
		boolean isFound = false;		
	
		ElementIterator it = 
						_extensionData.getChild("Fonts").iterator();//$NON-NLS-1$
		
		while (it.hasNext()) {
			
			folderName = it.nextName();
			
			Element e = it.next();
			
			if(e.stringValue().equals(fileExtension)){
				isFound = true;
				break;
			}
		}//end while
		
		if(!isFound){
			it = _extensionData.getChild("Overlays").iterator();
			
			while (it.hasNext()) {
				
				folderName = it.nextName();
				
				Element e = it.next();
				
				if(e.stringValue().equals(fileExtension)){
					isFound = true;
					break;
				}
			}//end while		
		}//end if
		
		
		return folderName;

	}//end getFolderFromExtension
	
	
	
	
	/**
	 * Private methods to handle MotifLookAndFeel
	 */

	private JList getBaseList(JFileChooser fileChooser) {
		// ugly, but it works - no way to get at the list any other way !
		Container comp00 = (Container) fileChooser.getComponent(0);
		Container comp7 = (Container) comp00.getComponent(3);
		Container comp73 = (Container) comp7.getComponent(2);
		Container comp731 = (Container) comp73.getComponent(1);
		Container comp7310 = (Container) comp731.getComponent(0);
		JList baseList = (JList) comp7310.getComponent(0);
		return baseList;
	}



	private JComboBox getFilterComboBox(JFileChooser fileChooser) {
		// ugly, but it works - no way to get at the list any other way !
		Container comp10 = (Container) _fileChooser.getComponent(0);
		Container comp103 = (Container) comp10.getComponent(3);
		Container comp1030 = (Container) comp103.getComponent(0);
		JComboBox combo1031 = (JComboBox) comp1030.getComponent(1);
		return combo1031;
	}



	private File[] convertToFileArray(Object[] array) {
		File[] newArray = new File[array.length];
		for (int i = 0; i < array.length; i++) {
			newArray[i] = (File) array[i];
		}
		return newArray;
	}//end convertToFileArray
	



	/**
	 * Constructor
	 */
	public ResourceTablePanel(OutputConduit conduit, Map parms) {

		
		super(conduit);
		
		// "Resource", "ExtensionData" and "SendToPrinter" must all be present. A missing
		// SendToPrinter fails on unboxing, and a missing ExtensionData fails when its Fonts child
		// is read.
		_resourceName = parms.get("Resource").toString();
		_extensionData = (Element)parms.get("ExtensionData");
		_hasSendToPrinterButton = (Boolean)parms.get("SendToPrinter");
				
		ElementIterator it = 
			_extensionData.getChild("Fonts").iterator();//$NON-NLS-1$
		
		while (it.hasNext()) {
			String extension = it.next().stringValue();
			_fontExtensionList.add(extension);
		}
		it = _extensionData.getChild("Overlays").iterator();
		
		while (it.hasNext()) {
			String extension = it.next().stringValue();
			// Blank overlay extensions are skipped; with endsWith("") they would make the filter
			// accept every file. Font extensions are not trimmed the same way.
			if(extension.trim().length() != 0)
				_overlayExtensionList.add(extension);
		}
		
	
		
		setLayout(new BorderLayout(0, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setBackground(Color.white);

		// Table
		_table = new SortedTable("ResourceTablePanel");
		_table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_model = (SortedTableModel) _table.getModel();
		_model.addTableModelListener(this);
		// The panel listens to both the model and the selection, so the button states follow row
		// changes and selection changes alike.
		_model.addListSelectionListener(this);	
		
		// Create and setup Columns.
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn col = new TableColumn(i);
			col.setHeaderValue(COLUMNS[i]);
			col.setCellRenderer(new CustomTableCellRenderer());
			col.setCellEditor(new CustomTableCellEditor());
			_table.addColumn(col);
		}//end for
		
		

		//add table to our panel with a song
		InnerScrollPane innerScrollPane
			= new InnerScrollPane(_table, true);
		
		innerScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		innerScrollPane.getViewport().setBackground(Color.white);

		// build upload/remove row
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBackground(Color.white);

		// button panel on left side for custom buttons
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		leftPanel.setBackground(Color.white);

		// The toggle starts disabled and is enabled by tableChanged once rows exist.
		_selectDeselectAllButton = new JToggleButton(SELECT_ALL_TEXT, _buttonIcon);
		_selectDeselectAllButton.setEnabled(false);		
		
		_selectDeselectAllButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if (_selectDeselectAllButton.isSelected()) {
					_table.selectAll();
				}
				else {
					_table.clearSelection();
				}
			}// end actionPerformed
		});
		leftPanel.add(_selectDeselectAllButton);
		

		// upload and remove buttons
		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightPanel.setBackground(Color.white);
		AbstractButton uploadButton = new MVPButton("Upload");


		uploadButton.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent e) {
				onUpload();
			}// end actionPerformed
		});//end addActionListener
		
		rightPanel.add(uploadButton);

		_removeButton = new MVPButton("Remove");
		_removeButton.setEnabled(false); // Null selection initial state

		_removeButton.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent e) {
				onRemove();
			}// end actionPerformed
		});//end addActionListener

		rightPanel.add(_removeButton);
		
		if(_hasSendToPrinterButton){
			_sendToPrinterButton = new MVPButton("SendToPrinter");
			_sendToPrinterButton.setEnabled(false); // Null selection initial state

			_sendToPrinterButton.addActionListener(new ActionListener()	{
				public void actionPerformed(ActionEvent e) {
					final Map selWizParam =	Collections.singletonMap("selectedResourceRenderers", getSelectedRenderers());
					final MVWizard wizard = new MVWizard(ResourceTablePanel.this,
							conduit,_conduit.requestVisualProxy("clientui.device.printer.storage.StorageDownloadPage", selWizParam),
							new Hashtable(selWizParam));//$NON-NLS-1$		
					// The panel registers for wizard events 3 and 2.
					wizard.registerForEvent(3,ResourceTablePanel.this);
					wizard.registerForEvent(2,ResourceTablePanel.this);
					wizard.show();
	
					
					
				}// end actionPerformed
			});
			rightPanel.add(_sendToPrinterButton);
		}//end if

		buttonPanel.add(leftPanel, BorderLayout.WEST);
		buttonPanel.add(rightPanel, BorderLayout.EAST);

		add(innerScrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

	}// end constructor
	
	
	/**
	 * File filter that accepts directories, so the user can navigate, and accepts files whose
	 * names end with one of the given extensions. The match is case-sensitive. The list is shared
	 * with the panel and is not copied.
	 */
	static class ResourceFilter extends FileFilter{
		private List _ext;
		private String _resType; 
		private final ResourceTablePanel _panel;
		
		public boolean accept(File f) {
			if(f.isFile()){
				String name = f.getName();
				
			   for(int i=0; i < _ext.size(); i++){
				if(name.endsWith((String)_ext.get(i)))
					return true;
			   }
			   
			   return false;
			   
			  } else { 
					return true;
			  }
		   			  
		}//end accept
		
		/**
		 * Types other than "Font" and "Overlay" get an empty description.
		 */
		public String getDescription(){
			String desc = "";
			if ("Font".equals(_resType)) { 
				desc = _panel.DESCRIPTION_FONT;
			}else if("Overlay".equals(_resType)){ 
				desc = _panel.DESCRIPTION_OVERLAY;
			} 

			return desc;
		}//end getDescription
	
		public ResourceFilter(ResourceTablePanel panel, List ext,String resType){
			super();
			_panel = panel;
			_ext = ext;
			_resType = resType;
		}
	}//end ResourceFilter 

}// end class ResourceTablePanel
