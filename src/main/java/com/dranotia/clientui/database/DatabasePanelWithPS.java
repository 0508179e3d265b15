/*
 * Extends the database panel with a printer selection panel, requested from the conduit as a
 * visual proxy and placed in the centre. This panel registers for a set of the selection panel's
 * event ids and, on event 0, stores the selection string, then reports the database type with
 * event 10 when complete or 9 when not. synchronize wraps the caller's listener in a
 * SynchronizationMonitor with messages built from the service name and sends event 3 afterwards.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JComponent;

abstract class DatabasePanelWithPS extends DatabasePanel
{
   VisualProxy _printerPanel;
   /**
    * Printer selection string last received with event 0; empty until the selection panel reports
    * one.
    */
   String _selectedPrinters = "";

   protected DatabasePanelWithPS( OutputConduit conduit, String service, String requestCapability )
   {
      super( conduit, service );

      HashMap params = new HashMap(1);

      params.put( "Capability", requestCapability );

      // new Boolean("no") is false, which PrinterSelectionPanel reads as folder selection turned
      // off for job accounting.
      if( service.equals( "JobAccounting" ) )
         params.put( "FolderSelection", new Boolean( "no" ) );

      _printerPanel = _conduit.requestVisualProxy(
                                    "clientui.database.PrinterSelectionPanel",
                                    params );

      ((JComponent)_printerPanel).setBackground( Color.white );

      // Registers this panel for events 0, 2, 4 through 8, 11 and 12 from the selection panel.
      _printerPanel.registerForEvent( 0, this );

      _printerPanel.registerForEvent( 2, this );

      for( int i = 4; i <= 8; i++ )
         _printerPanel.registerForEvent( i, this );

      _printerPanel.registerForEvent( 11, this );

      _printerPanel.registerForEvent( 12, this );

      ((JComponent)_printerPanel).setEnabled( false );

      add( ((JComponent)_printerPanel), BorderLayout.CENTER );
   }

   public void actionPerformed( ActionEvent event )
   {
      // Completeness is taken before event 2 is sent; the second event carries type and URL joined
      // by a newline, e.g. "type\nurl", with id 10 when complete and 9 when not.
      boolean valid = isComplete();

      eventOccurred( this, new String(), 2 );

      eventOccurred( this, new String( _dbType.getSelectedItem().toString() + "\n" + _url.getText() ),
                     valid ? 10 : 9 );
   }

   public boolean eventOccurred( Object source, Object data, int eventID )
   {
      // Returns the superclass result; only handled events are processed further here.
      if( super.eventOccurred( source, data, eventID ) )
      {
         if( eventID == 0 )
         {
            // Stored before isComplete runs, so the completeness check in this handler sees the
            // new selection.
            _selectedPrinters = (String)data;

            boolean valid = isComplete();

            eventOccurred( this, new String( _dbType.getSelectedItem().toString() ),
                           valid ? 10 : 9 );

         }

         return true;
      }
      
      return false;
   }

   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );

      ((JComponent)_printerPanel).setEnabled( enabled &&
                                              !_databaseName.equals( DatabasePanel.DISPLAY_NONE ) );
   }

   public void shutDown()
   {
      super.shutDown();

      _printerPanel.shutDown();
   }

   public void synchronize( SynchronizationListener listener )
   {
      // The service name is a label key; its text is inserted as {0} into each of the three
      // monitor messages.
      String verb = VisualProxy._labels.getString( _service );

      Object[] vals = { verb };

      listener = new SynchronizationMonitor( this, listener, 
                                  MessageFormat.format( 
                                          VisualProxy._labels.getString( "ApplyingXChanges" ), 
                                          vals ),
                                  MessageFormat.format(
                                          VisualProxy._labels.getString( "FinishedApplyingXChanges" ),
                                          vals ),
                                  MessageFormat.format(
                                          VisualProxy._labels.getString( "ErrorApplyingXChanges" ),
                                          vals ) );

      super.synchronize( listener );

      // Event 3 is sent after super.synchronize returns.
      eventOccurred( this, new String(), 3 );
   }
}
