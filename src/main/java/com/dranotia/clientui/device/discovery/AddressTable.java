/*
 * Shows an editable list of IP and IPX discovery addresses as a sorted table, with Add, Edit,
 * Remove, Remove All, Load and Save buttons, for either an include list or an exclude list. Each
 * row is an AddressRowRenderer that wraps an element map with protocol and address children, plus
 * an optional mask and read and write community names; the table model holds these renderers. Add
 * and Edit go through the modal AddressDialog, which checks its entry against the table with
 * isDuplicateAddress before it enables OK. Load parses a text file line by line into rows, and
 * Save writes each row back through getDisplayText in the layout load reads. Changes are announced
 * to listeners registered with the shared MVEventHandler, and the conduit keeps the last used
 * directory under LocalSettings.DiscoveryDirectory.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class AddressTable extends JPanel implements MVEventSource {
  /**
   * Shared source of localized text; protocol names such as IP are also looked up here to fill the
   * first table column.
   */
  static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
  
  private static final String PROFILE_LOAD = ".list";
  
  /**
   * Supplies and stores the LocalSettings.DiscoveryDirectory setting, and runs the load task that
   * onLoad posts to it.
   */
  private OutputConduit _conduit;
  
  /**
   * Its model is a SortedTableModel whose rows are AddressRowRenderer objects; every row read in
   * this class casts getRenderer results to that type.
   */
  protected ConvSortedTable _table;
  
  protected ListSelectionListener _selectionListener;
  
  private TableModelListener _tableListener;
  
  /**
   * True for an include list: rows then show the community name columns, loaded IP lines must
   * carry both community names, and the address panels' include rules decide validity instead of
   * the exclude rules.
   */
  private boolean _includeList;
  
  private MVPButton _addButton;
  
  protected MVPButton _editButton;
  
  protected MVPButton _removeButton;
  
  private MVPButton _removeAllButton;
  
  private MVPButton _loadButton;
  
  protected MVPButton _saveButton;
  
  /**
   * Dispatches the events this panel raises to the listeners registered for each event type.
   */
  private MVEventHandler _handler = new MVEventHandler();
  
  /**
   * Protocols offered in AddressDialog; it must be set before Add or Edit opens a dialog, because
   * the dialog constructor iterates it without a null check.
   */
  private ListElem _supportedProtocols;
  
  public void initialize() {}
  
  public void setSupportedProtocols(ListElem supportedProtocols) {
    this._supportedProtocols = supportedProtocols;
  }
  
  public SortedTableModel getModel() {
    return (SortedTableModel)this._table.getModel();
  }
  
  public int[] getSelectedRows() {
    return this._table.getSelectedRows();
  }
  
  /**
   * Raises an event through the handler; the panel itself uses code 2 after list changes, 5 for
   * load warnings, 11 before file work and 12 after saving.
   */
  public boolean eventOccurred(Object origin, Object data, int event) {
    return this._handler.eventOccurred(origin, data, event);
  }
  
  public void registerForEvent(int eventType, MVEventListener target) {
    this._handler.registerForEvent(eventType, target);
  }
  
  public void unregisterForEvent(int eventType, MVEventListener target) {
    this._handler.unregisterForEvent(eventType, target);
  }
  
  protected void onAdd() {
    // The owner frame is null when the top-level ancestor is not a JFrame.
    AddressDialog dialog = new AddressDialog(this, 
        (getTopLevelAncestor() instanceof JFrame) ? (JFrame)getTopLevelAncestor() : null, 
        LABELS.getString("AddAddress"), this._includeList);
    // The dialog is modal, so show blocks until it closes and okPressed is read only after the
    // user has finished.
    dialog.show();
    // A cancelled dialog adds no row and raises no event.
    if (dialog.okPressed()) {
      Element element = dialog.getAddressInfo();
      AddressRowRenderer addressRenderer = new AddressRowRenderer(element, this._includeList);
      ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
      eventOccurred(this, new String(), 2);
    } 
  }
  
  /**
   * Edits a row in place: the renderer keeps its position in the model, and only its map and
   * cached column text are replaced.
   */
  protected void onEdit(AddressRowRenderer addressRenderer) {
    Element map = addressRenderer.getAddressData();
    AddressDialog dialog = new AddressDialog(this, 
        (getTopLevelAncestor() instanceof JFrame) ? (JFrame)getTopLevelAncestor() : null, 
        LABELS.getString("EditAddress"), true, map);
    dialog.show();
    if (dialog.okPressed()) {
      addressRenderer.update(dialog.getAddressInfo());
      // Revalidation and repaint are queued to run after the current event has finished, so the
      // updated cell text is drawn.
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              AddressTable.this.revalidate();
              AddressTable.this.repaint();
            }
          });
      eventOccurred(this, new String(), 2);
    } 
  }
  
  protected void onRemove() {
    SortedTableModel model = (SortedTableModel)this._table.getModel();
    int[] selectedRows = this._table.getSelectedRows();
    List toDelete = new ArrayList(selectedRows.length);
    // Renderers are collected before any removal, because removing by row index would shift the
    // rows that follow and later selected indices would point at the wrong rows.
    int i;
    for (i = 0; i < selectedRows.length; i++)
      toDelete.add(model.getRenderer(selectedRows[i])); 
    for (i = 0; i < selectedRows.length; i++) {
      AddressRowRenderer addressRenderer = (AddressRowRenderer)toDelete.get(i);
      model.removeRenderer(addressRenderer);
    } 
    // Event 2 is raised even when no row was selected and nothing was removed.
    eventOccurred(this, new String(), 2);
    revalidate();
    repaint();
  }
  
  protected void onRemoveAll() {
    ((SortedTableModel)this._table.getModel()).removeAllRenderers();
    eventOccurred(this, new String(), 2);
    revalidate();
    repaint();
  }
  
  /**
   * Appends a row for an already built map with no duplicate or validity check and without raising
   * an event.
   */
  protected void addRowToTable(MapElem row) {
    AddressRowRenderer addressRenderer = new AddressRowRenderer(row, this._includeList);
    ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
  }
  
  /**
   * Returns the map held by the row renderer itself, so changes made to it alter that row's data.
   */
  protected MapElem getRowData(SortedTableModel model, int rowNumber) {
    AddressRowRenderer addressRenderer = (AddressRowRenderer)model.getRenderer(rowNumber);
    return (MapElem)addressRenderer.getAddressData();
  }
  
  protected String getDisplayText(MapElem mapElem) {
    String protocol = mapElem.getChild("protocol").stringValue();
    char[] filler = { ' ', ' ', ' ', ' ', ' ' };
    // The protocol is padded to five characters, so IP gets three spaces and IPX two, keeping
    // addresses in one column.
    String text = protocol.toUpperCase() + String.copyValueOf(filler, 0, 5 - protocol.length());
    if (protocol.equals("IPX")) {
      text = text + mapElem.getChild("address").stringValue();
    } else if (protocol.equals("IP")) {
      text = text + mapElem.getChild("address").stringValue();
      try {
        text = text + " (" + mapElem.getChild("mask").stringValue() + ")";
      } catch (NoSuchElementException ex) {}
      try {
        text = text + " " + mapElem.getChild("readCommunityName").stringValue();
      } catch (NoSuchElementException ex) {}
      try {
        text = text + " " + mapElem.getChild("writeCommunityName").stringValue();
      } catch (NoSuchElementException ex) {}
    } else {
      text = LABELS.getString("Error");
    } 
    return text;
  }
  
  protected void onLoad() {
    JFileChooser dlg = new JFileChooser();
    // The chooser starts in the saved discovery directory when the conduit has one; a
    // GetDataException leaves the chooser's default directory.
    try {
      dlg.setCurrentDirectory(new File(
            this._conduit.getData("LocalSettings.DiscoveryDirectory")
            .stringValue()));
    } catch (GetDataException ex) {}
    dlg.setDialogTitle(LABELS.getString("Load"));
    // Mode 0 allows files only; the filter below still lists directories so the user can move
    // between them.
    dlg.setFileSelectionMode(0);
    dlg.setMultiSelectionEnabled(false);
    dlg.addChoosableFileFilter(new FileFilter() {
          public boolean accept(File file) {
            return (file.isDirectory() || file.getName().toLowerCase().endsWith(".list"));
          }
          
          public String getDescription() {
            return AddressTable.LABELS.getString("LISTFiles");
          }
        });
    // 0 is the approve result; on cancel nothing is loaded and only a repaint follows.
    if (dlg.showOpenDialog(this) == 0) {
      final File inputFile = dlg.getSelectedFile();
      OutputConduit conduit = this._conduit;
      // The load runs inside a task posted to the conduit: it raises event 11, shows the wait
      // cursor and saves the directory before parsing, then restores the cursor and raises event
      // 2.
      conduit.post(new Runnable() {
            public void run() {
              AddressTable.this.eventOccurred(AddressTable.this, new String(), 11);
              AddressTable.this.setCursor(Cursor.getPredefinedCursor(3));
              // The directory the chooser ended in is stored so the next Load or Save opens there.
              Map map = Collections.singletonMap(
                  "LocalSettings.DiscoveryDirectory", 
                  new StringElem(dlg.getCurrentDirectory().getPath()));
              AddressTable.this._conduit.setData(new Hashtable(map), new SetDataAdapter());
              SortedTableModel model1 = (SortedTableModel)AddressTable.this._table.getModel();
              SortedTableModel model2 = null;
              // model2 is set only for an exclude list, and then names the same table model as
              // model1, so both duplicate checks look at this table.
              if (!AddressTable.this._includeList)
                model2 = (SortedTableModel)AddressTable.this._table.getModel(); 
              AddressTable.this.load(inputFile, model1, model2);
              AddressTable.this.setCursor(Cursor.getDefaultCursor());
              AddressTable.this.eventOccurred(AddressTable.this, new String(), 2);
            }
          });
    } 
    repaint();
  }
  
  /**
   * Reads one address per line as protocol, address and, for IP, an optional "(mask)" and
   * community names. Rows that match an existing row or fail the panel validation for this list
   * kind are dropped without notice; an IOException shows a disk error dialog.
   */
  private void load(File inputFile, SortedTableModel model1, SortedTableModel model2) {
    try {
      BufferedReader inFile = new BufferedReader(new FileReader(inputFile.getCanonicalPath()));
      // Reading ends when readLine returns null (the tokenizer then throws a NullPointerException)
      // or when a line runs out of tokens.
      try {
        while (true) {
          try {
            String line = inFile.readLine();
            StringTokenizer tokenizer = new StringTokenizer(line);
            String protocol = tokenizer.nextToken().trim();
            // Tokens shorter than two characters and tokens starting with # are skipped, so
            // comment lines add nothing.
            if (protocol.length() >= 2 && !protocol.startsWith("#")) {
              // Both parts are uppercased, so the whole token ends up uppercase: "ipx" becomes
              // "IPX".
              protocol = protocol.substring(0, 1).toUpperCase() + protocol.substring(1).toUpperCase();
              MapElem tableRow = new MapElem();
              tableRow.addChild("address", 
                  new StringElem(tokenizer.nextToken().trim()));
              tableRow.add("protocol", protocol);
              if (protocol.equals("IPX")) {
                // An IPX row is added only when it is not already present and is valid for this
                // list kind; every IPX path then continues with the next line.
                if (!isDuplicateAddress(model1, tableRow) && (model2 == null || 
                  !isDuplicateAddress(model2, tableRow))) {
                  if (this._includeList) {
                    if (IPXAddressPanel.isAddressValidInclude(tableRow)) {
                      AddressRowRenderer addressRenderer = new AddressRowRenderer(tableRow, this._includeList);
                      ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
                    } 
                    continue;
                  } 
                  if (IPXAddressPanel.isAddressValidExclude(tableRow)) {
                    AddressRowRenderer addressRenderer = new AddressRowRenderer(tableRow, this._includeList);
                    ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
                  } 
                  continue;
                } 
                continue;
              } 
              if (protocol.equals("IP")) {
                if (tokenizer.hasMoreTokens()) {
                  String maybeCN = tokenizer.nextToken().trim();
                  if (maybeCN.startsWith("(")) {
                    String maybeNM = maybeCN.substring(1, (maybeCN.indexOf(")") < 0) ? maybeCN.length() : maybeCN.indexOf(")"));
                    tableRow.addChild("mask", 
                        new StringElem(maybeNM));
                    if (tokenizer.hasMoreTokens()) {
                      tableRow.addChild("readCommunityName", 
                          new StringElem(
                            tokenizer.nextToken().trim()));
                      tableRow.addChild("writeCommunityName", 
                          new StringElem(
                            tokenizer.nextToken().trim()));
                    } 
                  } else {
                    tableRow.addChild("readCommunityName", 
                        new StringElem(maybeCN));
                    tableRow.addChild("writeCommunityName", 
                        new StringElem(
                          tokenizer.nextToken().trim()));
                  } 
                } 
                boolean addMessageAlreadyReported = false;
                // An include list needs both community names; a line without them raises event 5
                // with the line in the message and is not added.
                if (this._includeList && (
                  !tableRow.hasChild("readCommunityName") || 
                  !tableRow.hasChild("writeCommunityName"))) {
                  System.out.println("warning");
                  eventOccurred(this, 
                      MessageFormat.format(
                        LABELS.getString(
                          "CommunityNamesRequiredX"), 
                        line), 5);
                  addMessageAlreadyReported = true;
                } 
                if (!addMessageAlreadyReported)
                  try {
                    boolean duplicateAddress = isDuplicateAddress(model1, tableRow);
                    boolean duplicateOtherAddress = false;
                    // With a second model only its result counts; the check against model1 is
                    // discarded.
                    if (model2 != null) {
                      duplicateAddress = false;
                      duplicateOtherAddress = isDuplicateAddress(model2, tableRow);
                    } 
                    if (!duplicateAddress && !duplicateOtherAddress)
                      if (this._includeList) {
                        if (IPAddressPanel.isAddressValidInclude(tableRow)) {
                          AddressRowRenderer addressRenderer = new AddressRowRenderer(tableRow, this._includeList);
                          ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
                        } 
                      } else if (IPAddressPanel.isAddressValidExclude(tableRow)) {
                        AddressRowRenderer addressRenderer = new AddressRowRenderer(tableRow, this._includeList);
                        ((SortedTableModel)this._table.getModel()).addRenderer(addressRenderer);
                      }  
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }  
              } 
            } 
          } catch (NoSuchElementException noSuchElementException) {}
        } 
      } catch (NullPointerException ex) {
      } catch (java.util.NoSuchElementException ex) {}
      inFile.close();
    } catch (IOException e) {
      // Message type 0 shows the dialog as an error.
      JOptionPane.showMessageDialog(this, 
          LABELS.getString("ErrorReadingFile"), 
          LABELS.getString("DiskError"), 0);
    } 
  }
  
  protected boolean isDuplicateAddress(SortedTableModel model, Element tableRow) {
    AddressRowRenderer addressRenderer = null;
    MapElem rowData = null;
    String readComm = null;
    String writeComm = null;
    String protocol = tableRow.getChild("protocol").stringValue();
    String address = tableRow.getChild("address").stringValue();
    if (protocol.equals("IP")) {
      try {
        readComm = tableRow.getChild("readCommunityName").stringValue();
        writeComm = tableRow.getChild("writeCommunityName").stringValue();
      } catch (NoSuchElementException ex) {}
    } 
    boolean found = false;
    for (int index = 0; index < model.getRowCount(); index++) {
      addressRenderer = (AddressRowRenderer)model.getRenderer(index);
      rowData = (MapElem)addressRenderer.getAddressData();
      String checkReadComm = null;
      String checkWriteComm = null;
      String checkAddress = null;
      String checkProtocol = null;
      checkProtocol = rowData.getChild("protocol").stringValue();
      checkAddress = rowData.getChild("address").stringValue();
      boolean duplicate = true;
      if (equalAddresses(checkAddress, address)) {
        if (checkProtocol.equals("IP") && readComm != null)
          try {
            checkReadComm = rowData.getChild("readCommunityName").stringValue();
            if (checkReadComm.equals(readComm)) {
              try {
                checkWriteComm = rowData.getChild("writeCommunityName").stringValue();
                if (checkWriteComm.equals(writeComm)) {
                  duplicate = true;
                } else {
                  duplicate = false;
                } 
              } catch (NoSuchElementException noSuchElementException) {}
            } else {
              duplicate = false;
            } 
          } catch (NoSuchElementException noSuchElementException) {} 
      } else {
        duplicate = false;
      } 
      if (duplicate) {
        found = true;
        break;
      } 
    } 
    return found;
  }
  
  /**
   * Whole strings are compared first, ignoring case; only when they differ is each split at its
   * first "/" into address and mask, with an empty mask when there is no slash.
   */
  protected boolean equalAddresses(String address1, String address2) {
    if (address1.equalsIgnoreCase(address2))
      return true; 
    int index = address1.indexOf("/");
    String addressWithoutMask1;
    String subnetMask1;
    if (index == -1) {
      addressWithoutMask1 = address1;
      subnetMask1 = new String();
    } else {
      addressWithoutMask1 = address1.substring(0, index);
      subnetMask1 = address1.substring(index + 1);
    }
    index = address2.indexOf("/");
    String addressWithoutMask2;
    String subnetMask2;
    if (index == -1) {
      addressWithoutMask2 = address2;
      subnetMask2 = new String();
    } else {
      addressWithoutMask2 = address2.substring(0, index);
      subnetMask2 = address2.substring(index + 1);
    } 
    // A dotted mask of 255.255.255.0 and a prefix length of 24 count as the same subnet
    if (addressWithoutMask1.equalsIgnoreCase(addressWithoutMask2)) {
      if (subnetMask1.equals("255.255.255.0") || subnetMask2.equals("255.255.255.0"))
        if (subnetMask1.equals("24") || subnetMask2.equals("24")) {
          return true;
        }  
    } else {
      return false;
    } 
    return false;
  }
  
  /**
   * Writes every row, one getDisplayText line each, to a file the user picks; the suggested file
   * name depends on whether this is an include or an exclude list.
   */
  protected void onSave() {
    JFileChooser dlg = new JFileChooser();
    try {
      dlg.setCurrentDirectory(new File(
            this._conduit.getData("LocalSettings.DiscoveryDirectory")
            .stringValue()));
    } catch (GetDataException ex) {}
    dlg.setDialogTitle(LABELS.getString("Save"));
    dlg.setFileSelectionMode(0);
    dlg.setMultiSelectionEnabled(false);
    if (this._includeList) {
      dlg.setSelectedFile(new File(
            LABELS.getString("DefaultDiscoveryIncludeFilename")));
    } else {
      dlg.setSelectedFile(new File(
            LABELS.getString("DefaultDiscoveryExcludeFilename")));
    } 
    // Once the save dialog is approved, event 11 is raised and the wait cursor shown; event 12 is
    // raised at the end whether or not the file was written.
    if (dlg.showSaveDialog(this) == 0) {
      eventOccurred(this, new String(), 11);
      setCursor(Cursor.getPredefinedCursor(3));
      Map map = Collections.singletonMap("LocalSettings.DiscoveryDirectory", 
          new StringElem(dlg.getCurrentDirectory().getPath()));
      this._conduit.setData(new Hashtable(map), new SetDataAdapter());
      File outputFile = dlg.getSelectedFile();
      // Overwriting an existing file needs a Yes in the warning dialog; any other answer only
      // restores the cursor.
      if (outputFile.exists() && JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), 
          MessageFormat.format(LABELS.getString("FileExists"), new Object[] { outputFile.getName() }), 
          LABELS.getString("Save"), 0, 2, null, null, null) != 0) {
        setCursor(Cursor.getDefaultCursor());
      } else {
        try {
          // The file is opened at its canonical path and replaced; an IOException shows a disk
          // error, and the cursor is restored afterwards in both cases.
          PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(outputFile.getCanonicalPath())));
          SortedTableModel model = (SortedTableModel)this._table.getModel();
          for (int index = 0; index < model.getRowCount(); index++) {
            MapElem rowData = (MapElem)((AddressRowRenderer)model.getRenderer(index)).getAddressData();
            outFile.println(getDisplayText(rowData));
          } 
          outFile.close();
        } catch (IOException e) {
          JOptionPane.showMessageDialog(this, 
              LABELS.getString("ErrorWritingFile"), 
              LABELS.getString("DiskError"), 0);
        } 
        setCursor(Cursor.getDefaultCursor());
        eventOccurred(this, new String(), 12);
      } 
      eventOccurred(this, new String(), 12);
    } 
    repaint();
  }
  
  /**
   * Table row for one address: keeps the address map and the text of four columns (protocol label,
   * address, read and write community names), each of which reads "--" until filled.
   */
  class AddressRowRenderer implements SortedTableRenderer {
    private Element _addressMap;
    
    /**
     * Cached cell text indexed by column; columns 2 and 3 are filled only for include lists.
     */
    private String[] fieldValues = new String[4];
    
    private boolean _includeList = false;
    
    public Class getColumnClass(int column) {
      return String.class;
    }
    
    /**
     * A column outside 0 to 3 yields null through the caught exception instead of an error.
     */
    public Object getValue(int column) {
      try {
        return this.fieldValues[column];
      } catch (Exception exception) {
        return null;
      } 
    }
    
    public Element getAddressData() {
      return this._addressMap;
    }
    
    public boolean isEditable(int column) {
      return false;
    }
    
    /**
     * Swaps in a new map and rewrites the cached column text. Columns it cannot fill keep their
     * previous text instead of returning to "--", and an exception inside the try stops the
     * rewrite partway with the new map already in place.
     */
    public void update(Element map) {
      this._addressMap = map;
      String protocol = map.getChild("protocol").stringValue();
      try {
        String text = "";
        String address = null;
        if (protocol.equals("IPX")) {
          address = text + map.getChild("address").stringValue();
        } else if (protocol.equals("IP")) {
          address = text + map.getChild("address").stringValue();
        } else {
          address = AddressTable.LABELS.getString("Error");
        } 
        setValue(0, AddressTable.LABELS.getString(protocol));
        setValue(1, address);
        if (this._includeList)
          try {
            setValue(2, map.getChild("readCommunityName").stringValue());
            setValue(3, map.getChild("writeCommunityName").stringValue());
          } catch (NoSuchElementException noSuchElementException) {} 
      } catch (java.util.NoSuchElementException noSuchElementException) {
      
      } catch (Exception exception) {}
    }
    
    /**
     * The value must be a String and the column 0 to 3, or the cast or the array index throws.
     */
    public void setValue(int column, Object value) {
      this.fieldValues[column] = (String)value;
    }
    
    protected void shutDown() {}
    
    /**
     * Fills every column with "--" first, then sets the protocol label and address, and for
     * include lists the community names. A failed protocol lookup is not caught here, while later
     * failed lookups leave the "--" text.
     */
    public AddressRowRenderer(Element addressMap, boolean includeList) {
      this._addressMap = addressMap;
      this._includeList = includeList;
      for (int count = 0; count < this.fieldValues.length; count++)
        this.fieldValues[count] = new String("--"); 
      String protocol = getAddressData().getChild("protocol").stringValue();
      try {
        String text = "";
        String address = null;
        if (protocol.equals("IPX")) {
          address = text + getAddressData().getChild("address").stringValue();
        } else if (protocol.equals("IP")) {
          address = text + getAddressData().getChild("address").stringValue();
        } else {
          address = AddressTable.LABELS.getString("Error");
        } 
        this.fieldValues[0] = AddressTable.LABELS.getString(protocol);
        this.fieldValues[1] = address;
        if (this._includeList)
          try {
            this.fieldValues[2] = getAddressData().getChild("readCommunityName").stringValue();
            this.fieldValues[3] = getAddressData().getChild("writeCommunityName").stringValue();
          } catch (NoSuchElementException noSuchElementException) {} 
      } catch (java.util.NoSuchElementException noSuchElementException) {
      
      } catch (Exception exception) {}
    }
  }
  
  /**
   * Lays the panel out on a grid: the bold title at row 0, the table spanning four columns and
   * taking all spare space at row 1, and the button row at row 2. One table column is added per
   * title, each drawn by the shared renderer below.
   */
  public AddressTable(OutputConduit conduit, String label, String[] columnTitles, boolean includeList, String tag) {
    this._conduit = conduit;
    this._includeList = includeList;
    setLayout(new GridBagLayout());
    setBackground(Color.white);
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    GridBagConstraints gbc = new GridBagConstraints();
    // 18 is the north-west anchor, so each item sits at the top-left of its cell.
    gbc.anchor = 18;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    MVPLabel myLabel = new MVPLabel(label);
    // Style 1 is bold; the label keeps its font name and size.
    myLabel.setFont(new Font(myLabel
          .getFont().getName(), 1, 
          myLabel.getFont().getSize()));
    add(myLabel, gbc);
    this._table = new ConvSortedTable(conduit, "Discovery", "", label, "convSortedTable");
    // 2 allows several row intervals to be selected, and onRemove removes all selected rows.
    this._table.setSelectionMode(2);
    this._table.setBackground(Color.white);
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp;
            if (value instanceof Component) {
              comp = (Component)value;
            } else {
              // hasFocus is passed as false, so no cell shows a focus border; values that are
              // already components are returned as they are.
              comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            } 
            // Cells grey out whenever the table is disabled.
            comp.setEnabled(table.isEnabled());
            return comp;
          }
        };
    // Remove All and Save are enabled only while the table has rows; Add and Load stay enabled
    // throughout.
    this._tableListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
          if (AddressTable.this._table.getRowCount() == 0) {
            AddressTable.this._removeAllButton.setEnabled(false);
            AddressTable.this._saveButton.setEnabled(false);
          } else {
            AddressTable.this._removeAllButton.setEnabled(true);
            AddressTable.this._saveButton.setEnabled(true);
          } 
        }
      };
    this._table.getModel().addTableModelListener(this._tableListener);
    for (int index = 0; index < columnTitles.length; index++) {
      TableColumn column = new TableColumn(index);
      column.setHeaderValue(columnTitles[index]);
      column.setCellRenderer(renderer);
      this._table.addColumn(column);
    } 
    this._table.updateTable();
    // isValidateRoot returns false so that a revalidate inside the scroll pane moves up to the
    // panel's ancestors, letting them lay out again when the table changes.
    InnerScrollPane tableScrollPane = new InnerScrollPane(this._table, 20, 30, true) {
        public boolean isValidateRoot() {
          return false;
        }
      };
    tableScrollPane.setPreferredSize(new Dimension(380, 88));
    tableScrollPane.setMinimumSize(new Dimension(380, 88));
    tableScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    tableScrollPane.getViewport().setBackground(Color.white);
    // Fill 1 stretches the scroll pane both ways.
    gbc.fill = 1;
    gbc.weighty = 1.0D;
    gbc.weightx = 1.0D;
    gbc.gridwidth = 4;
    gbc.gridy++;
    add(tableScrollPane, gbc);
    // FlowLayout alignment 2 lines the buttons up on the right.
    JPanel buttonPanel = new JPanel(new FlowLayout(2));
    buttonPanel.setBackground(Color.white);
    this._addButton = new MVPButton("Add...");
    this._addButton.setEnabled(true);
    AbstractButton addButton = this._addButton;
    addButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressTable.this.onAdd();
          }
        });
    buttonPanel.add(this._addButton);
    this._editButton = new MVPButton("Edit...");
    // Edit and Remove start disabled, and the table model listener does not change them.
    this._editButton.setEnabled(false);
    AbstractButton editButton = this._editButton;
    editButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            int[] selectedRows = AddressTable.this._table.getSelectedRows();
            // Edit acts only when exactly one row is selected; no selection or several selected
            // rows do nothing.
            if (selectedRows.length != 1)
              return; 
            AddressTable.AddressRowRenderer rowRenderer = (AddressTable.AddressRowRenderer)((SortedTableModel)AddressTable.this._table.getModel()).getRenderer(selectedRows[0]);
            AddressTable.this.onEdit(rowRenderer);
          }
        });
    buttonPanel.add(this._editButton);
    this._removeButton = new MVPButton("Remove");
    this._removeButton.setEnabled(false);
    AbstractButton removeButton = this._removeButton;
    removeButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressTable.this.onRemove();
          }
        });
    buttonPanel.add(this._removeButton);
    this._removeAllButton = new MVPButton("RemoveAll");
    this._removeAllButton.setEnabled(false);
    AbstractButton removeAllButton = this._removeAllButton;
    removeAllButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressTable.this.onRemoveAll();
          }
        });
    buttonPanel.add(this._removeAllButton);
    this._loadButton = new MVPButton("Load...");
    this._loadButton.setEnabled(true);
    AbstractButton loadButton = this._loadButton;
    loadButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressTable.this.onLoad();
          }
        });
    buttonPanel.add(this._loadButton);
    this._saveButton = new MVPButton("Save...");
    this._saveButton.setEnabled(false);
    AbstractButton saveButton = this._saveButton;
    saveButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressTable.this.onSave();
          }
        });
    buttonPanel.add(this._saveButton);
    gbc.gridy++;
    gbc.weightx = 0.0D;
    gbc.weighty = 0.0D;
    // Fill 0 keeps the button panel at its preferred size.
    gbc.fill = 0;
    add(buttonPanel, gbc);
  }
  
  /**
   * Modal entry dialog for one address; okPressed tells the caller whether OK closed it, and
   * getAddressInfo reads the entered element from the entry panel.
   */
  static class AddressDialog extends MVPDialog {
    private AddressEntryPanel _addressEntryPanel;
    
    private boolean _okPressed;
    
    private MVPButton _okButton;
    
    private boolean _includeList;
    
    /**
     * Entry panel text at the moment editing began, or empty for a new address.
     */
    private String _originalValue;
    
    private DocumentListener _documentListener;
    
    private final AddressTable addressTable;
    
    public boolean okPressed() {
      return this._okPressed;
    }
    
    public Element getAddressInfo() {
      return this._addressEntryPanel.getAddressInfo();
    }
    
    public void setAddressInfo(Element mapElem) {
      this._addressEntryPanel.setAddressInfo(mapElem);
    }
    
    /**
     * Rechecks the entry on every text change: OK is enabled only when the address is non-empty
     * and not a duplicate of a table row; otherwise the panel shows an error, with text given only
     * for a duplicate.
     */
    public void setEnabled() {
      // A NullPointerException raised while reading the entry is swallowed, leaving OK and the
      // error display as they were.
      try {
        Element entryRowElem = this._addressEntryPanel.getAddressInfo();
        String searchString = this._addressEntryPanel.toString();
        boolean duplicate = false;
        SortedTableModel model = (SortedTableModel)this.addressTable._table.getModel();
        duplicate = this.addressTable.isDuplicateAddress(model, entryRowElem);
        // An unchanged entry being edited is not a duplicate of itself
        if (this._originalValue.length() > 0) {
          duplicate &= !searchString.equals(this._originalValue);
        }
        if (!duplicate && entryRowElem.getChild("address").stringValue().length() != 0) {
          this._okButton.setEnabled(true);
          this._addressEntryPanel.setError(new String(), true);
        } else {
          this._okButton.setEnabled(false);
          this._addressEntryPanel.setError(duplicate ? "ThatAddressAlreadyEntered" : new String(), false);
        } 
      } catch (NullPointerException ex) {}
    }
    
    protected void onDialogClose() {
      dispose();
    }
    
    /**
     * Builds the entry panel, switching on the IPX and RENDEZVOUS parts only when
     * _supportedProtocols lists them, and wires every text change to setEnabled; OK starts
     * disabled.
     */
    public AddressDialog(AddressTable addressTable, JFrame parent, String title, boolean includeList) {
      super(parent, title, true);
      this.addressTable = addressTable;
      this._okPressed = false;
      this._includeList = false;
      this._originalValue = new String();
      this._includeList = includeList;
      getContentPane().setLayout(new BorderLayout());
      this._addressEntryPanel = new AddressEntryPanel();
      ElementIterator it = ((Element)addressTable._supportedProtocols).iterator();
      while (it.hasNext()) {
        String value = it.next().stringValue();
        if (value.equals("IPX")) {
          this._addressEntryPanel.enableIpx();
          continue;
        } 
        if (value.equals("RENDEZVOUS"))
          this._addressEntryPanel.enableRendezvous(); 
      } 
      this._documentListener = new DocumentListener() {
          public void changedUpdate(DocumentEvent e) {
            AddressTable.AddressDialog.this.setEnabled();
          }
          
          public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
          }
          
          public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
          }
        };
      this._addressEntryPanel.setDocumentListener(this._documentListener);
      this._addressEntryPanel.setEnabled(true);
      getContentPane().add(this._addressEntryPanel, "Center");
      JPanel buttonPanel = new JPanel(new FlowLayout(2));
      this._okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
      AbstractButton okButton = this._okButton;
      // OK records the press before disposing, so the caller's check after show sees true; Cancel
      // and closing the window leave it false.
      okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              AddressTable.AddressDialog.this._okPressed = true;
              AddressTable.AddressDialog.this.dispose();
            }
          });
      this._okButton.setEnabled(false);
      buttonPanel.add(this._okButton, 0);
      AbstractButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
      cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              AddressTable.AddressDialog.this.dispose();
            }
          });
      buttonPanel.add(cancelButton, 1);
      getContentPane().add(buttonPanel, "South");
      setModal(true);
      pack();
      setResizable(false);
      // 2 disposes the dialog when its window is closed.
      setDefaultCloseOperation(2);
      this._addressEntryPanel.takeFocus();
      // The top-level ancestor must be a Window; it is used here only to center the dialog.
      Window parentWin = (Window)addressTable.getTopLevelAncestor();
      Dimension pWinSize = parentWin.getSize();
      Dimension diaSize = getSize();
      Point locationOnScreen = parentWin.getLocationOnScreen();
      // Centers over the parent and keeps both coordinates at 1 or more: a parent at (100, 50)
      // sized 800 by 600 with a 400 by 200 dialog gives (300, 250).
      int x = locationOnScreen.x + (pWinSize.width - diaSize.width) / 2;
      int y = locationOnScreen.y + (pWinSize.height - diaSize.height) / 2;
      setLocation((x > 0) ? x : 1, (y > 0) ? y : 1);
    }
    
    /**
     * Edit form: later on the event queue it fills the fields from mInfo with the document
     * listener removed, so the filling does not run setEnabled, then records the filled text as
     * _originalValue. OK therefore stays disabled until the user changes a field.
     */
    public AddressDialog(AddressTable addressTable, JFrame parent, String title, boolean includeList, final Element mInfo) {
      this(addressTable, parent, title, includeList);
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              AddressTable.AddressDialog.this._addressEntryPanel.removeDocumentListener(AddressTable.AddressDialog.this._documentListener);
              AddressTable.AddressDialog.this.setAddressInfo(mInfo);
              AddressTable.AddressDialog.this._originalValue = AddressTable.AddressDialog.this._addressEntryPanel.toString();
              AddressTable.AddressDialog.this._addressEntryPanel.setDocumentListener(AddressTable.AddressDialog.this._documentListener);
            }
          });
    }
  }
}
