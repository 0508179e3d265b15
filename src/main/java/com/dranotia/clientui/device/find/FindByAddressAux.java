/*
 * Edits the read and write SNMP community names kept in the global persistent-data store.
 * initialize looks up the store, subscribes to the FindByAddressCommunityNames entry and loads it,
 * falling back to "public" for both names when the entry is missing. event then copies the map it
 * receives into the two text fields on the Swing thread. Typing marks the panel dirty and signals
 * a change, and synchronize writes both fields back as one map only while dirty. shutDown drops
 * the subscription.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindByAddressAux extends MVPanel implements EventListener, DocumentListener
{
   /**
    * Name of the global persistent-data object returned by GetPersistentData; it stays null if the
    * lookup in initialize throws.
    */
   String _persistentData;

   MVPLabel _snmpLabel;

   MVPLabel _readCommunityNameLabel;
   JTextField _readCommunityName   = new JTextField( 12 );

   MVPLabel _writeCommunityNameLabel;
   JTextField _writeCommunityName  = new JTextField( 12 );

   /**
    * Set by any user edit to either field and cleared once synchronize issues putData. Values
    * pushed in through event never set it, because the listener is detached around each setText.
    */
   boolean _dirty = false;

// DocumentListener

   public void changedUpdate( DocumentEvent event )
   {
      _dirty = true;

      // Every user edit, whether insert, remove or attribute change, sends code 2 with an empty
      // message.
      eventOccurred( this, new String(), 2 );
   }

// EventListener

   public void event( final String object, String event, final Element data )
   {
      // The field updates are posted to the event thread, so initialize can call event from any
      // thread. The object and event arguments are not used; data must hold both read and write
      // children.
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               // setText fires remove and insert document events. Detaching this listener first
               // keeps a loaded value from marking the panel dirty and from signalling an edit.
               _readCommunityName.getDocument().removeDocumentListener( FindByAddressAux.this );
               _readCommunityName.setText( data.getChild( "read" ).stringValue() );
               _readCommunityName.getDocument().addDocumentListener( FindByAddressAux.this );

               _writeCommunityName.getDocument().removeDocumentListener( FindByAddressAux.this );
               _writeCommunityName.setText( data.getChild( "write" ).stringValue() );
               _writeCommunityName.getDocument().addDocumentListener( FindByAddressAux.this );
            }
         }
      );

   }

   public void initialize()
   {
      try
      {
         // The subscription is made before the first load so that later changes also arrive. A
         // failure of the lookup or the subscription reaches the outer catch and disables the
         // panel.
         _persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add( "global" ) ).stringValue();
         _conduit.addObserver( _persistentData, "MarkVision.FindByAddressCommunityNames", this );           

         try
         {
            event( _persistentData, "MarkVision.FindByAddressCommunityNames", 
                   _conduit.callMethod( _persistentData, "getData", 
                                        new ListElem().add( "MarkVision" ).add( "FindByAddressCommunityNames" ) ) );
         }
         catch ( MethodException me)
         {
            // With no stored entry, both names default to "public". Because event bypasses the
            // dirty flag, synchronize does not write these defaults unless the user edits a field.
            MapElem data = new MapElem();
            data.addChild( "read",  new StringElem( "public" ) );
            data.addChild( "write", new StringElem( "public" ) );

            event( _persistentData, "MarkVision.FindByAddressCommunityNames", data );
         }

         // The enable is posted after the field updates that event queued, so the fields are
         // filled before they become editable.
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  FindByAddressAux.this.setEnabled( true );
               }
            }
         );
      }
      catch( OutputConduitException oce )
      {
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  FindByAddressAux.this.setEnabled( false );
               }
            }
         );
      }
   }

   public void insertUpdate( DocumentEvent event )
   {
      changedUpdate( event );
   }

   public void removeUpdate( DocumentEvent event )
   {
      changedUpdate( event );
   }

   public void setEnabled( boolean enabled )
   {
      // Each label and field is enabled separately because the constructor disabled each one, and
      // enabling the panel alone does not change its children.
      super.setEnabled( enabled ); 

      _snmpLabel.setEnabled( enabled );
     
      _readCommunityNameLabel.setEnabled( enabled ); 
      _readCommunityName.setEnabled( enabled ); 

      _writeCommunityNameLabel.setEnabled( enabled ); 
      _writeCommunityName.setEnabled( enabled ); 
   }

   public void shutDown()
   {
      super.shutDown();

      try
      {
         // A NullPointerException from this removal is ignored so that shutDown completes.
         _conduit.removeObserver( _persistentData, "MarkVision.FindByAddressCommunityNames", this, new RemoveObserverAdapter() );
      }
      catch( NullPointerException notactive )
      {}
   }

   public void synchronize( SynchronizationListener sl )
   {
      // finalCall runs on both paths; when the panel is clean, no putData is issued at all.
      SynchronizationMonitor monitor = new SynchronizationMonitor( this, sl );

      if( _dirty )
      {
         MapElem data = new MapElem();
         data.addChild( "read",  new StringElem( _readCommunityName.getText() ) );
         data.addChild( "write", new StringElem( _writeCommunityName.getText() ) );

         // putData is given monitor as its callback. The dirty flag is cleared as soon as the call
         // is issued, not when it completes.
         _conduit.callMethod( _persistentData, "putData", 
                                               new ListElem().add( "MarkVision" ).add( "FindByAddressCommunityNames" ).add( data ),
                                               monitor );
         _dirty = false;
      }

      monitor.finalCall();
   }

   public FindByAddressAux( OutputConduit conduit )
   {
      super( conduit );
     
      // Builds a three-row grid: a heading spanning two columns, then a Read row and a Write row,
      // each a label plus a field, with only the field column taking extra width. Every control
      // starts disabled until initialize succeeds.
      setBorder( BorderFactory.createEmptyBorder( 10, 10, 5, 5 ) );
      setBackground( Color.white );
      setLayout( new GridBagLayout() );

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets( 0, 0, 5, 5 );

      _snmpLabel = new MVPLabel( "SNMPCommunityNames" );
      _snmpLabel.setEnabled( false );

      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.weighty = 0.0;
      gbc.weightx = 1.0;
      gbc.gridwidth = 2;
      add( _snmpLabel, gbc );

      _readCommunityNameLabel = new MVPLabel( "Read", _readCommunityName );
      _readCommunityNameLabel.setEnabled( false );

      // One constraints object is reused for every add, so weightx and gridwidth are reset for
      // each row and column.
      gbc.gridy++;
      gbc.weightx = 0.0;
      gbc.gridwidth = 1;
      add( _readCommunityNameLabel, gbc );

      _readCommunityName.getDocument().addDocumentListener( this );
      _readCommunityName.setEnabled( false );

      gbc.gridx++;
      gbc.weightx = 1.0;
      add( _readCommunityName, gbc );

      _writeCommunityNameLabel = new MVPLabel( "Write", _writeCommunityName );
      _writeCommunityNameLabel.setEnabled( false );

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      add( _writeCommunityNameLabel, gbc );

      _writeCommunityName.getDocument().addDocumentListener( this );
      _writeCommunityName.setEnabled( false );

      gbc.gridx++;
      gbc.weightx = 1.0;
      add( _writeCommunityName, gbc );
   }
}
