/*
 * Base panel for find modes. A subclass supplies the input area and the filter list; this class
 * adds a Find button, runs the search and reports the outcome as status messages. onFind sends the
 * status text and then hands setFilter to the conduit. The first search creates a temporary
 * filtered folder, later searches re-filter the same folder, and each one announces the folder's
 * name. shutDown destroys the folder, and initialize subscribes to the user's pull-down history
 * size and stores it.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class FindByFilter extends MVPanel implements EventListener
{
   /**
    * Used until a stored PullDownHistorySize arrives; it matches the spinner's starting value in
    * FindByFilterAux.
    */
   static final int DEFAULT_PULLDOWN_HISTORY = 5;

   String _persistentData;
   MVPButton _findButton;
   /**
    * Name of the temporary folder. It is null until the first successful CreateTempFolder, then
    * reused by every later search.
    */
   String _filteredFolder = null;
   int _pulldownSize = DEFAULT_PULLDOWN_HISTORY;

// EventListener

   public void event( String object, String event, Element data )
   {
      // Only the history-size entry is handled; any other event is ignored.
      if( event.equals( "MarkVision.PersonalSettings.PullDownHistorySize" ) )
      {
         setPullDownSize( data.intValue() );
      }
   }

   public void initialize()
   {
      try 
      {
         // The user store is looked up before subscribing; if either step throws
         // OutputConduitException, the panel is disabled. A missing history-size entry only keeps
         // the default of 5.
         _persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();

         _conduit.addObserver( _persistentData, "MarkVision.PersonalSettings.PullDownHistorySize", this );

         try
         {
            event( _persistentData, "MarkVision.PersonalSettings.PullDownHistorySize", 
                  _conduit.callMethod( _persistentData, "getData", 
                                       new ListElem().add( "MarkVision" ).add( "PersonalSettings.PullDownHistorySize" ) ) );
         }
         catch( MethodException me )
         {}
      }
      catch( OutputConduitException oce )
      {
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  FindByFilter.this.setEnabled( false );
               }
            }
         );
      }
   }

   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );

      // Find is enabled only when both the panel and the subclass allow it. Enabling the panel
      // while shouldEnableFind is false leaves the button off.
      _findButton.setEnabled( enabled && shouldEnableFind() );
   }

   public void shutDown()
   {
      super.shutDown();

      try
      {
         _conduit.removeObserver( _persistentData, "MarkVision.PersonalSettings.PullDownHistorySize", this, new RemoveObserverAdapter() );
      }
      catch( NullPointerException npe )
      {}

      // Only a folder that was actually created is destroyed, with a RuleAdapter as the callback.
      if( _filteredFolder != null )
      {
         _conduit.callRule( "DestroyTempFolder", new ListElem().add( _filteredFolder ), new RuleAdapter() );
      }
   }

   protected void broadcastFindingMessage()
   {
      // The pattern is filled with the subclass's find string and the server label. Code 7 is used
      // for every status message in this class.
      eventOccurred
      (
         this, 
         MessageFormat.format( VisualProxy._labels.getString( "QuickFindFinding" ), 
                               getFindString(),
                               VisualProxy._labels.getString( "QuickFindServer" ) ), 
         7
      );
   }

   protected void broadcastFoundMessage()
   {
      try
      {
         // Get the number of items in the filtered container.

         int items = _conduit.callMethod( _filteredFolder, "getDeviceCount" ).intValue();
         // A null search text selects the patterns without it. For example, 3 devices with text
         // "lab" format QuickFindFoundXDevicesWith with the arguments ("3", "lab", server label).
         String filterText = getSearchText();

         String productServerName = VisualProxy._labels.getString( "QuickFindServer" );

         if( items != 0 )
         {
            if( filterText == null )
            {
               eventOccurred
               (
                  this, 
                  MessageFormat.format( VisualProxy._labels.getString( "QuickFindFoundXDevices" ), 
                                        String.valueOf( items ),
                                        productServerName ), 
                  7
               );
            }
            else
            {
               eventOccurred
               (
                  this, 
                  MessageFormat.format( VisualProxy._labels.getString( "QuickFindFoundXDevicesWith" ), 
                                        String.valueOf( items ), 
                                        filterText, 
                                        productServerName ), 
                  7
               );
            }
         }
         else
         {
            if( filterText == null )
            {
               eventOccurred
               (
                  this, 
                  MessageFormat.format( VisualProxy._labels.getString( "QuickFindNotFound" ), 
                                        productServerName ), 
                  7
               );
            }
            else
            {
               eventOccurred
               (
                  this, 
                  MessageFormat.format( VisualProxy._labels.getString( "QuickFindNotFoundWith" ), 
                                        filterText, 
                                        productServerName ), 
                  7
               );
               // An empty result with search text sends two messages: the not-found line, then a
               // note built from the same text.
               eventOccurred
               (
                  this, 
                  MessageFormat.format( VisualProxy._labels.getString( "QuickFindNote" ), 
                                        filterText ), 
                  7
               );
            }
         }
      }
      catch( MethodException me )
      {
         // If the count fails, the whole panel is disabled, Find included.
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  FindByFilter.this.setEnabled( false );
               }
            }
         );
      }
   }

   /**
    * Sets the button directly, without checking the panel state or shouldEnableFind.
    */
   protected void enableFind( boolean enable )
   {
      _findButton.setEnabled( enable );
   }

   protected abstract JComponent getDataEntryPanel();

   protected abstract String getSearchText();

   protected abstract String getFindString();

   protected abstract ListElem getFilterParameters();

   protected void setFilter( boolean showFound )
   {
      try
      {
         // The first search creates the folder from a one-entry list holding a map with the filter
         // parameters. Later searches send only the new parameters to the existing folder.
         if( _filteredFolder == null )
         {
            ListElem list = new ListElem();

            MapElem map = new MapElem();
            map.addChild( "filter", getFilterParameters() );
            list.add(map);

            _filteredFolder = _conduit.callRule( "CreateTempFolder", list ).stringValue();
         }
         else
         {
            _conduit.callMethod( _filteredFolder, "setFilter", new ListElem().add( getFilterParameters() ) );
         }

         // Code 1 announces the folder after both create and update, so listeners receive the same
         // name again on repeat searches.
         eventOccurred( this, new String( _filteredFolder ), 1 );

         // When showFound is false, the count and the result message are skipped.
         if( showFound )
         {
            broadcastFoundMessage();
         }

      }
      catch( OutputConduitException oce )
      {
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  FindByFilter.this.setEnabled( false );
               }
            }
         );
      }
   }

   protected void onFind()
   {  
      broadcastFindingMessage();

      // The finding message goes out at once, while the folder work runs later through the
      // conduit's post, so the click handler does not wait for it.
      _conduit.post
      (
         new Runnable()
         {
            public void run()
            {
               setFilter( true );
            }
         }
      );
   }

   protected void setPullDownSize( int size )
   {
      _pulldownSize = size;
   }

   protected abstract boolean shouldEnableFind();

   public FindByFilter( OutputConduit conduit )
   {
      super( conduit );

      setLayout( new GridBagLayout() );
      setBackground( Color.white );

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      gbc.insets = new Insets( 5, 10, 5, 10 );
      gbc.fill = GridBagConstraints.HORIZONTAL;

      gbc.gridy = 0;
      gbc.weighty = 0.0;
      // The subclass's getDataEntryPanel is called here, during construction, before the
      // subclass's own field initializers have run.
      add( getDataEntryPanel(), gbc );

      // Invent the findButton.

      _findButton = new MVPButton( "Find" );

      _findButton.addActionListener
      (
         new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               onFind();
            }
         }
      );

      // Find starts disabled; subclasses turn it on through enableFind or setEnabled once their
      // input allows a search.
      _findButton.setEnabled( false );

      gbc.fill = GridBagConstraints.NONE;

      gbc.gridy++;
      gbc.weighty = 1.0;
      gbc.anchor = GridBagConstraints.NORTHEAST;
      add( _findButton, gbc );

      // Let the ENTER key trigger Find while the button is enabled.

      registerKeyboardAction( new ActionListener()
                              {
                                 // The stroke fires on key release and is active while focus is
                                 // anywhere inside this panel.
                                 public void actionPerformed( ActionEvent ae )
                                 {
                                    if( _findButton.isEnabled() )
                                    {
                                       onFind();
                                    }
                                 }
                              },
                              KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true ), 
                              JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
   }
}
