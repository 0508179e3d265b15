/*
 * Printer variant of the device selection panel that also acts as a scheduled service. It turns
 * the radio-button choice into a "printerSelection" element whose typeName is "all", "folderList"
 * or "deviceIdList" with matching typeData, and initialize restores a selection from such an
 * element passed as "InitialData". broadcastEvent reports event 10 when the choice is complete or
 * 9 when not, then runs the superclass broadcast and notifies registered
 * PrinterSelectionListeners.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class PrinterSelectionPanel extends DeviceSelectionPanel implements ScheduledService
{
   /**
    * PrinterSelectionListeners told of each change at the end of broadcastEvent.
    */
   Vector _selectionListeners = new Vector();
   /**
    * Optional run data from the constructor's "InitialData"; initialize does nothing when it is
    * absent.
    */
   Element _initialData;
   /**
    * Last value returned by getUpdatedList.
    */
   String _paramList;

   public Element getRunData()
   {
      MapElem element = new MapElem();
      MapElem printerSelection = new MapElem();


      
      // The folder button can be null, in which case a non-all choice is treated as a device list.
      if( !_allDevicesButton.isSelected() )
      {
         if(_selectedFoldersButton != null && _selectedFoldersButton.isSelected() == true)
         {
             printerSelection.addChild( "typeName", new StringElem( "folderList" ) );

            ListElem elist = new ListElem();
      
            // Folder ids are stored as one ";" separated string, e.g. "f1;f2" gives ["f1","f2"].
            StringTokenizer st = new StringTokenizer( _selectedFolders, ";" );
         
            while( st.hasMoreTokens() )   elist.add( st.nextToken() );
            
            printerSelection.addChild( "typeData", elist );
         }
         
         else
         {
             ListElem elist = new ListElem();
         
            printerSelection.addChild( "typeName", new StringElem( "deviceIdList" ) );

            for( Enumeration e = _devices.keys(); e.hasMoreElements(); )
               elist.add( (String)e.nextElement() );

            printerSelection.addChild( "typeData", elist );
         }
      }
      else
      {
         printerSelection.addChild( "typeName", new StringElem( "all" ) );

         printerSelection.addChild( "typeData", NullElem.getInstance() );
      }

      element.addChild( "printerSelection", printerSelection );


      return element;
   }

   public void initialize()
   {
      if( _initialData == null )
         return;

      final Element printerSelection = _initialData.getChild( "printerSelection" );

      String rval;

      // Reverses getRunData into the string refresh takes: "all", or ids joined with ";".
      if( !printerSelection.getChild( "typeName" ).stringValue().equals( "all" ) )
      {
         if( printerSelection.getChild( "typeName" ).stringValue().equals( "folderList" ) )
         {
              rval = "";

            for( ElementIterator iter = printerSelection.getChild( "typeData" ).iterator(); iter.hasNext(); )
               rval += (rval.length() > 0 ? ";" : "") + iter.next().stringValue();
         }
         else
         {     
            rval = "";  
            
            ElementIterator iter;
            
            // typeData may be a plain list or a map holding the list under "devices"; both give
            // the same string, e.g. {devices:[a,b]} gives "a;b".
            if( printerSelection.getChild("typeData").hasChild("devices") )
               iter = printerSelection.getChild("typeData").getChild("devices").iterator();        
            else
               iter = printerSelection.getChild( "typeData" ).iterator();
                  
            for( ; iter.hasNext(); )
               rval += (rval.length() > 0 ? ";" : "") + iter.next().stringValue();       
         }
         
      }
      else
         rval = "all";

      final String selected = rval;
      // SwingUtilities.invokeLater puts this in the AWT EventQueue
      SwingUtilities.invokeLater( new Runnable()
                                  {
                                     public void run()
                                     {
                                        refresh( selected );
                                     }
                                  }
         );
 
   }

   public PrinterSelectionPanel( OutputConduit conduit, HashMap hash )
   {
      // A "type" key makes the device type null instead of "Printer"; FolderSelection defaults to
      // true and the help key to "SelectedPrinters".
      super( conduit,
             hash.containsKey( "type" ) ? null : "Printer",
             (String)hash.get( "Capability" ),
             true, 
             hash.containsKey( "FolderSelection" ) ? ((Boolean)hash.get( "FolderSelection" )).booleanValue() : true,
             hash.containsKey( "SelectedHelp" ) ? hash.get( "SelectedHelp" ).toString() : "SelectedPrinters" );

      if( hash.containsKey( "InitialData" ) )
         _initialData = (Element)hash.get( "InitialData" );
   }

   protected void broadcastEvent()
   {
      // All printers always reports 10; folder or device mode reports 10 only when something is
      // selected, else 9.
      if( _allDevicesButton.isSelected() )
         eventOccurred( this, new String( VisualProxy._labels.getString( "AllPrinters" ) ),
                        10 );
      else
         if( _selectedFoldersButton != null && _selectedFoldersButton.isSelected() )
            eventOccurred( this, new String( VisualProxy._labels.getString( "SelectedFolders" ) ), 
                           _selectedFolders.length() > 0 ? 10 : 9 );
         else
            eventOccurred( this, new String( VisualProxy._labels.getString( "SelectedPrinters" ) ), 
                           _devices.size() > 0 ? 10 : 9 );


      super.broadcastEvent();
      
      // Listeners are told after the superclass broadcast.
      for( Enumeration e = _selectionListeners.elements(); e.hasMoreElements();)
         ((PrinterSelectionListener)e.nextElement()).valueChanged( this );
   }

   public void addPrinterSelectionListener( PrinterSelectionListener listener 
                                          )
   {
      _selectionListeners.addElement( listener );
   }

   public void removePrinterSelectionListener( PrinterSelectionListener listener 
                                            )
   {
      _selectionListeners.removeElement( listener );
   }

   public void synchronize( final SynchronizationListener listener )
   {
      
   }

   /**
    * Calls the superclass broadcast directly, so no 10/9 event is sent and no
    * PrinterSelectionListener is told.
    */
   public String getUpdatedList()
   {
      super.broadcastEvent();

      if( _allDevicesButton.isSelected() )
         _paramList = "all";
      else
         if( _selectedFoldersButton != null && _selectedFoldersButton.isSelected() )
            _paramList = _selectedFolders;
         else
            _paramList = _finalDeviceList;
      return _paramList;
   }

   /**
    * Maps each selected id to the text of its Device entry, in a new table each call.
    */
   public Hashtable getSelectedDevices()
   {
      Hashtable dlist = new Hashtable();
      
      for(Enumeration e = _devices.keys(); e.hasMoreElements(); )
      {
         String key = (String)e.nextElement();
         dlist.put(key, ((DeviceSelectionPanel.Device)_devices.get(key)).toString() );
      }
      return dlist;
   }
   
   public String getSelectedFolders()
   {
        return _selectedFolders;
   }
   
   /**
    * Returns the key of the chosen button, or "" when none is selected.
    */
   public String getSelectedRadioButton()
   {
      String selectionButton = "";
      if(_allDevicesButton.isSelected() == true)
         selectionButton = "AllPrinters";
      else if(_selectedDevicesButton.isSelected() == true)
         selectionButton = "SelectedPrinters";
      else if(_selectedFoldersButton.isSelected())
         selectionButton = "SelectedFolders";
      return selectionButton;
   }
}
