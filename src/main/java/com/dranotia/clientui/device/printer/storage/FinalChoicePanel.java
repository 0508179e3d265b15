/*
 * Shows the last step of a storage download as two stacked multi-select tables, resources on top
 * and printers below, and reports through eventOccurred whether both tables have a selected row.
 * The constructor builds the layout. initialize fills the resource table from the renderers passed
 * in parms. refreshSelectedPrintersTable rebuilds the printer rows from a disk map and a flash
 * map, asking the conduit for each printer's size and free space. Both refresh paths select every
 * row later on the event thread, and callers read the final choice back through
 * getFinalSelectedDevices and getFinalSelectedResourceFiles.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;
import com.dranotia.util.StorageSize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class FinalChoicePanel extends MVPanel implements ListSelectionListener {

   /**
    * Header texts for the resource table, in the column order ResourceRowRenderer.getValue serves:
    * name, size, type.
    */
   private final static String[] RESOURCE_COLUMNS = {
         VisualProxy._labels.getString("Name"),
         VisualProxy._labels.getString("Size"),
         VisualProxy._labels.getString("Type")
   };

   /**
    * Header texts for the printer table; positions 0 to 3 must match the cases in
    * PrinterRowRenderer.getValue.
    */
   private final static String[] PRINTER_COLUMNS = {
         VisualProxy._labels.getString("Printer"),
         VisualProxy._labels.getString("StorageType"),
         VisualProxy._labels.getString("Size"),
         VisualProxy._labels.getString("FreeSpace")
   };

   /**
    * parms must hold a List of ResourceRowRenderer under selectedResourceRenderers; the list is
    * only stored here and read in initialize, which fails if the key is absent.
    */
   public FinalChoicePanel(OutputConduit conduit,Map parms){
      super(conduit);
      _previouslySelectedResourceRenderers = (List)parms.get("selectedResourceRenderers");
      setLayout(new BorderLayout(0,5));
      setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

      // One constraints object is reused for all three cells; only weightx and gridy change
      // between adds, so every cell spans the same 10 by 8 grid area.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridwidth = 10;
      constraints.gridheight = 8;
      constraints.weightx = 5d;
      constraints.weighty = 4d;
      constraints.gridy = 0;

       _centralPanel = new JPanel(new GridBagLayout());

       //the resource files will display in a table


       _resourceFileSelectionPanel = new JPanel(new BorderLayout());
       _resourceFileSelectionPanel.add(new MVPLabel("ChooseResources",_resourceTable),BorderLayout.NORTH);
       _resourceTable = new ConvSortedTable(_conduit,"Resource","");
       _resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

       _resourceTableModel = (SortedTableModel) _resourceTable.getModel();
       // Both tables report to this panel's valueChanged, which judges the two selections
       // together.
       _resourceTableModel.addListSelectionListener(this);

       TableColumn tmpCol;
       // Each column is bound to model index 0, 1 or 2 and starts 70 pixels wide, so header order
       // follows the array.
       for(int index = 0;index < RESOURCE_COLUMNS.length;++index){
          tmpCol = new TableColumn(index,70);
          tmpCol.setHeaderValue(RESOURCE_COLUMNS[index]);
          tmpCol.setCellRenderer(new CustomTableCellRenderer());
          tmpCol.setCellEditor(new CustomTableCellEditor());
          _resourceTable.addColumn(tmpCol);
       }

       //add the table to inner scrollPane

       _innerPane = new InnerScrollPane(_resourceTable,true);
       _innerPane.setBorder(BorderFactory.createLineBorder(Color.black));

      _innerPane.getViewport().setBackground(Color.white);

      _resourceFileSelectionPanel.add(_innerPane,BorderLayout.CENTER);

      _centralPanel.add(_resourceFileSelectionPanel,constraints);

      // A blank filler goes after the resource panel on row 0; with weight 2 against the table's
      // 5, it takes the smaller share of spare width.
      constraints.weightx = 2d;

      _centralPanel.add(new JPanel(),constraints);

      //the printers will display in a table
      _finalPrinterSelectionPanelForDownload = new JPanel(new BorderLayout());
      _finalPrinterSelectionPanelForDownload.add(new MVPLabel("ChoosePrinters",_printerTable),BorderLayout.NORTH);
      _printerTable = new ConvSortedTable(_conduit,"Resource","");
      _printerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      _printerTableModel = (SortedTableModel) _printerTable.getModel();
      // Same listener as the resource table, so a change in either table re-checks both.
      _printerTableModel.addListSelectionListener(this);

      for(int index = 0;index < PRINTER_COLUMNS.length;++index){
         tmpCol = new TableColumn(index,70);
         tmpCol.setHeaderValue(PRINTER_COLUMNS[index]);
         tmpCol.setCellRenderer(new CustomTableCellRenderer());
         tmpCol.setCellEditor(new CustomTableCellEditor());
         _printerTable.addColumn(tmpCol);
      }

      //add the table to inner scrollPane

      _innerPane1 = new InnerScrollPane(_printerTable,true);
      _innerPane1.setBorder(BorderFactory.createLineBorder(Color.black));

      _innerPane1.getViewport().setBackground(Color.white);

      _finalPrinterSelectionPanelForDownload.add(_innerPane1,BorderLayout.CENTER);

      // Weight goes back to 5 and the row moves to 1, so the printer panel sits under the resource
      // panel.
      constraints.weightx = 5d;
      constraints.gridy++;

      _centralPanel.add(_finalPrinterSelectionPanelForDownload,constraints);

      add(_centralPanel,BorderLayout.CENTER);

    }

   /**
    * Must run after construction: each stored renderer becomes one resource row, then every row is
    * selected later, which in turn fires valueChanged.
    */
   public void initialize() {
    //add the previously selected renderers to the table model
    for(int index=0;index < _previouslySelectedResourceRenderers.size();++index ) {
      _resourceTableModel.addRenderer(
         (ResourceRowRenderer)_previouslySelectedResourceRenderers.get(index));
    }

    refreshSelectedResourcesTable();

   }

   /**
    * Rebuilds the printer table from scratch. Each map value is a printer name shown in a row, and
    * getTargetPrinter finds its key, which is used as the prefix of the size queries. A null map
    * adds no rows of that type, and disk rows come before flash rows. The return value reports
    * whether any row exists; it is counted now, before the deferred select-all runs.
    */
   public boolean refreshSelectedPrintersTable(Map printerMapForDiskDevice,Map printerMapForFlashDevice){

      String targetPrinter = null,printerName = null;

      //remove all the existing renderers
      _printerTableModel.removeAllRenderers();

      if ( printerMapForDiskDevice != null ) {

         for(Iterator iter = printerMapForDiskDevice.values().iterator();iter.hasNext();){

            printerName = iter.next().toString();
            targetPrinter = getTargetPrinter(printerMapForDiskDevice,printerName);

            // On a failed query getMemory yields "--", so the row is still added.
            String size = getMemory("Total",targetPrinter,"Disk");

            String freespace = getMemory("Free",targetPrinter,"Disk");

            _printerTableModel.addRenderer(new PrinterRowRenderer(printerName,"Disk",size,freespace));
         }
      }

      if ( printerMapForFlashDevice != null ) {

         for(Iterator iter=printerMapForFlashDevice.values().iterator();iter.hasNext();){

            printerName = iter.next().toString();
            targetPrinter = getTargetPrinter(printerMapForFlashDevice,printerName);

            //fetch flash size and free size for the printer

            String size = getMemory("Total",targetPrinter,"Flash");
            String freespace = getMemory("Free",targetPrinter,"Flash");

            _printerTableModel.addRenderer(new PrinterRowRenderer(printerName,"Flash",size,freespace));
         }
      }

      // Selection is deferred to the event thread so it happens after the new rows are in place;
      // it then triggers valueChanged.
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){

            _printerTable.selectAll();

         }

      });

      //disable the button if table gets empty
      return (_printerTableModel.getRowCount() > 0);

   }

   void refreshSelectedResourcesTable() {
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){

            _resourceTable.selectAll();

         }

      });
   }

   /**
    * Ignores events that are still adjusting. Otherwise it sends "true" only when each table has a
    * selected row; for example, 3 selected resources and 0 selected printers send "false".
    */
   public void valueChanged(ListSelectionEvent e){

      boolean isResourceSelected,isPrinterSelected;
      if (!e.getValueIsAdjusting()) {
         isResourceSelected = (_resourceTable.getSelectedRowCount() > 0)?true:false;
         isPrinterSelected = (_printerTable.getSelectedRowCount() > 0)?true:false;
         String ans = String.valueOf(isResourceSelected&&isPrinterSelected);
         eventOccurred(this,ans,0);
      }else
         return;

   }


   /**
    * Returns the names of the selected printers whose row type equals type, such as Disk or Flash;
    * selected rows of the other type are left out. Selection indices are turned into rows through
    * the model's getRenderer.
    */
   protected List getFinalSelectedDevices(String type){

      PrinterRowRenderer tmpPrinterRowRenderer;
      int[] actualIndices;

      List selectedPrinters = new ArrayList();

      System.out.println("Looking for type: " + type);

      actualIndices = _printerTable.getSelectedRows();


      for(int index = 0;index < actualIndices.length;++index){

         tmpPrinterRowRenderer = (PrinterRowRenderer)_printerTableModel.getRenderer(actualIndices[index]);

         System.out.println(tmpPrinterRowRenderer.getStorageDeviceType());

         if (tmpPrinterRowRenderer.getStorageDeviceType().equals(type))
            selectedPrinters.add(tmpPrinterRowRenderer.getPrinterName());

      }

      return selectedPrinters;
   }

   /**
    * Each selected resource becomes one fileId=size string; for example, id f1 with size 10 gives
    * f1=10. An empty selection gives an empty list.
    */
   protected List getFinalSelectedResourceFiles(){

      ResourceRowRenderer tmpRowRenderer;

      List resourceFiles = new ArrayList();
      int[] actualIndices = _resourceTable.getSelectedRows();


      for(int index = 0;index < actualIndices.length;++index){

         tmpRowRenderer = (ResourceRowRenderer)_resourceTableModel.getRenderer(actualIndices[index]);
         resourceFiles.add(tmpRowRenderer.getFileId() + "=" + tmpRowRenderer.getResourceFileSize());

      }

      return resourceFiles;
   }

   /**
    * Builds the conduit key from target and storage type; for example, target P with Total and
    * Disk gives P.configuration.options.name.Disk.size. The numeric result is then formatted
    * through StorageSize. If memtype is neither Total nor Free, the key stays empty. A
    * GetDataException is printed and the placeholder -- is returned.
    */
   private String getMemory(String memtype,String target,String storageType){

      String memoryUsed = "--";
      String opId = "";
      if(memtype.equals("Total"))
         opId = target + ".configuration.options.name." + storageType + ".size";
      else if(memtype.equals("Free"))
         opId = target + ".configuration.options.name." + storageType + ".freeSpace";

      try {

         memoryUsed = (new StorageSize(_conduit.getData(opId).numberValue().longValue(),2,1.0).getNormalizedString());

      } catch (GetDataException e) {
         e.printStackTrace();
      }

      return memoryUsed;

   }

   /**
    * Reverse lookup that returns the first key, in the map's iteration order, whose value equals
    * compval; for example, {A=p1, B=p2} with p2 gives B. If nothing matches, the last key visited
    * is returned, and an empty map gives an empty string.
    */
   private String getTargetPrinter(Map candidates,String compval){
      String printer = "";
      for(Iterator iterator =  candidates.keySet().iterator();iterator.hasNext();){
         printer = iterator.next().toString();
         if(candidates.get(printer).equals(compval))
            break;
      }
      return printer;
   }

   /**
    * One row of the printer table holding fixed strings; it is read-only, so setValue does nothing
    * and no column is editable.
    */
   class PrinterRowRenderer implements SortedTableRenderer {

      private String _printerName,_storageDeviceType,_size,_freespace;

      PrinterRowRenderer(String printerName,String storageDeviceType,String size,String freeSpace){

         this._printerName = printerName;
         this._storageDeviceType = storageDeviceType;
         this._size = size;
         this._freespace = freeSpace;

      }

      public void setValue(int index,Object value){
      }

      public Class getColumnClass(int columnIndex) {return String.class;}

      /**
       * Column 1 shows the storage type translated through the label bundle, keyed by Disk or
       * Flash; any index outside 0 to 3 yields an empty string.
       */
      public Object getValue(int index){
         String retval = "";

         switch(index){

            case 0:retval = _printerName;break;
            case 1:retval = VisualProxy._labels.getString(_storageDeviceType);break;
            case 2:retval = _size;break;
            case 3:retval = _freespace;break;

         }
         return retval;
      }

      public boolean isEditable(int index){return false;}

      public String getPrinterName(){return this._printerName;}
      public String getStorageDeviceType(){return this._storageDeviceType;}
   }

   private List _previouslySelectedResourceRenderers;//set once in the constructor and never updated
   private JPanel _centralPanel;
   private JPanel _resourceFileSelectionPanel,_finalPrinterSelectionPanelForDownload;
   private ConvSortedTable _resourceTable;
   private SortedTableModel _resourceTableModel;
   private InnerScrollPane _innerPane;
   private ConvSortedTable _printerTable;
   private SortedTableModel _printerTableModel;
   private InnerScrollPane _innerPane1;
}
