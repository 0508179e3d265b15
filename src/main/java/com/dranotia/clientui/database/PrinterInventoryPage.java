/*
 * Printer inventory page: chooses a database and printers, stores the printer selection in a
 * persistent-data object under "MarkVision" / "PIPrinterSelectionPanel", and starts an inventory
 * run. initialize fetches the persistent object reference once; onInitialize loads the saved
 * selection and refreshes the selection panel, and onSynchronize saves it. Collect Now first
 * synchronizes, and only on success posts collect, which builds the run parameters, obtains a task
 * id, observes "taskStatus" events for that id and asks the service to run. Progress and results
 * are reported through eventOccurred ids 5, 6 and 7.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PrinterInventoryPage extends DatabasePanelWithPS
{
   MVPButton _collectNowButton;
   /**
    * Reference returned by the "GetPersistentData" rule with "global"; fetched once and used by
    * both onInitialize and onSynchronize.
    */
   String _persistentObject;

   public boolean eventOccurred( Object source, Object data, int eventID )
   {
      if( super.eventOccurred( source, data, eventID ) )
      {
         if( eventID == 0 )
         {
            // Same rule as onTypeSelection: Collect Now needs a non-empty selection and a chosen
            // database.
            _collectNowButton.setEnabled( _selectedPrinters.length() > 0 &&
                                          !_databaseName.equals( DatabasePanel.DISPLAY_NONE ) );
         }

         return true;
      }

      return false;
   }

   public String getTitle()
   {
      return VisualProxy._labels.getString( "PrinterInventory" );
   }

   public PrinterInventoryPage( final OutputConduit conduit )
   {
      // "true\n" is passed on as the Capability of the printer selection panel.
      super( conduit, "PrinterInventory", "true\n" );

      JPanel collectPanel = new JPanel();

      collectPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );

      _collectNowButton = new MVPButton( "CollectNow" );

      _collectNowButton.addActionListener( new ActionListener()
                                           {
                                              public void actionPerformed( ActionEvent e )
                                              {
                                                 onCollect();
                                              }
                                           });

      _collectNowButton.setEnabled( false );

      collectPanel.add( _collectNowButton );

      add( collectPanel, BorderLayout.SOUTH );
   }

   public void initialize()
   {
      try
      {
         // If the rule throws, the exception is swallowed and super.initialize is not called.
         if( _persistentObject == null )
            _persistentObject = _conduit.callRule(
                                                "GetPersistentData", new ListElem().add( "global" ) ).stringValue();

         super.initialize();
      }
      catch( RuleException e )
      {}
   }

   protected void collect()
   {
      try
      {
         eventOccurred( this, VisualProxy._labels.getString( "CollectingPrinterInventory" ),
                        7 );

         MapElem databaseParamaters = new MapElem();

         MapElem printerSelection = new MapElem();

         // "all" becomes typeName "all" with a null typeData; otherwise a selection containing
         // "rootFolder" anywhere is sent as "folderList" and any other as "deviceIdList", e.g.
         // "p1;p2" gives deviceIdList ["p1","p2"].
         if( !_selectedPrinters.equals( "all" ) )
         {
            if( _selectedPrinters.indexOf( "rootFolder" ) != -1 )
               printerSelection.addChild( "typeName", new StringElem( "folderList" ) );
            else
               printerSelection.addChild( "typeName", new StringElem( "deviceIdList" ) );

            ListElem selList = new ListElem();

            StringTokenizer st = new StringTokenizer( _selectedPrinters, ";" );

            while( st.hasMoreTokens() )
               selList.add( st.nextToken() );

            printerSelection.addChild( "typeData", selList );
         }
         else
         {
            printerSelection.addChild( "typeName", new StringElem( "all" ) );

            printerSelection.addChild( "typeData", NullElem.getInstance() );
         }

         databaseParamaters.addChild( "printerSelection", printerSelection );

         // The same id goes into the run parameters as taskId and is used by the observer to pick
         // out this run's status events.
         final Element id = _conduit.callMethod( "printerInventoryService",
                                                 "GetUniqueId",
                                                 new ListElem() );

         databaseParamaters.addChild( "taskId", id );

         final String id2 = id.stringValue();

         // The observer is added before the run request, so status events from the started task
         // reach a listener already in place.
         _conduit.addObserver( _conduit.callMethod( "serviceManager",
                                                    "GetServiceReference",
                                                    new ListElem().add( "PrinterInventory" ) ).stringValue(),
                               "taskStatus",
                               new EventListener()
                               {
                                  public void event( String path,
                                                     String event,
                                                     Element data )
                                  {
                                     // Status data is a list with the status at item 0 and the
                                     // task id at item 1; events for other tasks are ignored.
                                     if( data instanceof ListElem && data.getChild( 1 ).stringValue().equals( id2 ) )
                                     {
                                        String status = data.getChild( 0 ).stringValue();

                                        if( status.equals( "stopped" ) || status.equals( "complete" ) )
                                        {
                                           _conduit.removeObserver( path, "status", this,
                                                                    new RemoveObserverAdapter() );

                                           // "stopped" reports event 6 and "complete" reports
                                           // event 7; other statuses keep the observer waiting.
                                           if( status.equals( "stopped" ) )
                                              eventOccurred( PrinterInventoryPage.this,
                                                             VisualProxy._labels.getString( "StoppedCollectingPrinterInventory" ),
                                                             6 );
                                           else
                                              eventOccurred( PrinterInventoryPage.this,
                                                             VisualProxy._labels.getString( "FinishedCollectingPrinterInventory" ),
                                                             7 );
                                        }
                                     }
                                  }
                               });

         // Request shape: ["PrinterInventory", "Control", ["Run", parameters]].
         _conduit.callRule( "CallService",
                            new ListElem().add( "PrinterInventory" ).add( "Control" ).
                            add( new ListElem().add( "Run" ).add( databaseParamaters ) ) );
      }
      catch( OutputConduitException e )
      {
         // A conduit failure in any step above, including getting the id or registering the
         // observer, is reported as event 5.
         eventOccurred( this,
                        VisualProxy._labels.getString( "ErrorCollectingPrinterInventory" ),
                        5 );
      }
   }

   protected void onInitialize()
      throws OutputConduitException
   {
      try
      {
         Element panelData = _conduit.callMethod( _persistentObject, "getData",
                                                  new ListElem().add( "MarkVision" ).
                                                  add( "PIPrinterSelectionPanel" ) );

         // A saved map with "all" true gives "all"; otherwise its "printers" list is rebuilt into
         // a ";" separated string.
         if( !panelData.getChild( "all" ).booleanValue() )
         {
            _selectedPrinters = "";

            ElementIterator iter = panelData.getChild( "printers" ).iterator();

            while( iter.hasNext() )
            {
               String id = iter.next().stringValue();

               try
               {
                  // Used as an existence check: an id whose getName call throws MethodException is
                  // left out of the selection.
                  _conduit.callMethod( id, "getName" );

                  // Joins with ";" only between ids, e.g. p1 and p3 give "p1;p3".
                  _selectedPrinters += _selectedPrinters.length() > 0 ? (
                     ";" + id ) : id;
               }
               catch( MethodException e )
               {}
            }
         }
         else
         {
            _selectedPrinters = "all";
         }

         // The refresh is handed to the Swing event thread.
         SwingUtilities.invokeLater( new Runnable()
                                     {
                                        public void run()
                                        {
                                           _printerPanel.refresh( _selectedPrinters );
                                        }
                                     }
      );
      }
      catch( MethodException e )
      {
         // Ignore.
      }
   }

   protected void onSynchronize( SynchronizationMonitor monitor )
   {

      // Inverse of onInitialize: {all: true} for "all", else {all: false, printers: [ids split on
      // ";"]}.
      MapElem selectedPrinters = new MapElem();

      selectedPrinters.addChild( "all",
                                 BooleanElem.valueOf( _selectedPrinters.equals( "all" ) ) );

      if( !_selectedPrinters.equals( "all" ) )
      {
         ListElem printerList = new ListElem();

         StringTokenizer st = new StringTokenizer( _selectedPrinters, ";" );

         while( st.hasMoreTokens() )
            printerList.add( st.nextToken() );

         selectedPrinters.addChild( "printers", printerList );
      }

      // Counted before the asynchronous putData so the monitor waits for this call's result.
      monitor.incrementCalls();

      _conduit.callMethod( _persistentObject, "putData",
                           new ListElem().add( "MarkVision" ).add( "PIPrinterSelectionPanel" ).
                           add( selectedPrinters ), monitor );

   }

   protected void onTypeSelection()
   {
      super.onTypeSelection();

      _collectNowButton.setEnabled( !_databaseName.equals( DatabasePanel.DISPLAY_NONE ) &&
                                    _selectedPrinters.length() > 0 );
   }

   protected void onCollect()
   {
      // Settings are saved first; collect runs only after synchronization succeeds and is posted
      // through the conduit rather than run inside the callback.
      synchronize( new SynchronizationListener()
                   {
                      public void synchronizationFailed( VisualProxy proxy )
                      {
                         eventOccurred( PrinterInventoryPage.this,
                                        VisualProxy._labels.getString( "ErrorCollectingPrinterInventory" ),
                                        5 );
                      }

                      public void synchronizationSucceeded( VisualProxy proxy )
                      {
                         _conduit.post( new Runnable()
                                        {
                                           public void run()
                                           {
                                              collect();
                                           }
                                        } );
                      }
                   } );
   }
}
