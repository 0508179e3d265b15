/*
 * Lets the user set the pull-down history size stored in the user's persistent data under
 * PersonalSettings.PullDownHistorySize, the entry that FindByFilter observes. The spinner starts
 * at 5 and disabled, and initialize loads the stored value and enables it. The last loaded or
 * saved value is kept as the spinner's lastValue client property. refresh reverts to that value,
 * and synchronize writes only when the spinner differs from it.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class FindByFilterAux extends MVPanel implements ActionListener
{
   String _persistentData;

   MVPNumberSpinner _pullDownHistorySize = new MVPNumberSpinner( 5, 50 );

// ActionListener

   public void actionPerformed( ActionEvent event )
   {
      // Every spinner action sends code 2. Programmatic value changes detach this listener first,
      // so they send nothing.
      eventOccurred( this, new String(), 2 );
   }

   public void initialize()
   {
      try
      {
         _persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();

         try
         {
            // The value is read here and applied on the event thread. A missing entry still
            // enables the spinner, at its default of 5 with lastValue 5.
            final int value = _conduit.callMethod( _persistentData, "getData", 
                                                                    new ListElem().add( "MarkVision" ).add( "PersonalSettings.PullDownHistorySize" ) ).intValue();
            SwingUtilities.invokeLater
            (
               new Runnable()
               {
                  public void run()
                  {
                     _pullDownHistorySize.removeActionListener( FindByFilterAux.this );
                     _pullDownHistorySize.setValue( value );
                     // lastValue is set together with the value; otherwise the next synchronize
                     // would write back the value just loaded.
                     _pullDownHistorySize.putClientProperty( "lastValue", new Integer( value ) );
                     _pullDownHistorySize.addActionListener( FindByFilterAux.this );
                     _pullDownHistorySize.setEnabled( true );
                  }
               }
            );
         }
         catch( MethodException me )
         {
            SwingUtilities.invokeLater
            (
               new Runnable()
               {
                  public void run()
                  {
                     _pullDownHistorySize.setEnabled( true );
                  }
               }
            );
         }
      }
      catch( RuleException re )
      {}
   }

   public void refresh()
   {
      _pullDownHistorySize.removeActionListener( this );
      // Reverts unsaved edits to lastValue without sending code 2; code 3 is sent afterwards, as
      // it is after synchronize.
      _pullDownHistorySize.setValue( ((Integer)_pullDownHistorySize.getClientProperty( "lastValue" )).intValue() );
      _pullDownHistorySize.addActionListener( this );

      eventOccurred( this, new String(), 3 );
   }

   public void synchronize( SynchronizationListener sl )
   {
      SynchronizationMonitor monitor = new SynchronizationMonitor( this, sl );

      // A write happens only when the value differs from lastValue. lastValue is then updated
      // to the written value.
      if( _pullDownHistorySize.getIntValue() != ((Integer)_pullDownHistorySize.getClientProperty( "lastValue" )).intValue() )
      {
         // incrementCalls is made only when putData is issued, pairing that call with the monitor
         // before finalCall.
         monitor.incrementCalls();

         _conduit.callMethod( _persistentData, "putData",
                                               new ListElem().add( "MarkVision" ).add( "PersonalSettings.PullDownHistorySize" ).add( _pullDownHistorySize.getIntValue() ),
                                               monitor );
         // lastValue moves to the new value as soon as the write is issued, so a later refresh
         // keeps the new value.
         _pullDownHistorySize.putClientProperty( "lastValue", new Integer( _pullDownHistorySize.getIntValue() ) );
      }

      monitor.finalCall();

      eventOccurred( this, new String(), 3 );
   }

   public FindByFilterAux( OutputConduit conduit )
   {
      super( conduit );
     
      setLayout( new FlowLayout( FlowLayout.LEFT ) );
      setBackground( Color.white );

      _pullDownHistorySize.setValue( 5 );
      _pullDownHistorySize.putClientProperty( "lastValue", new Integer( 5 ) );
      _pullDownHistorySize.addActionListener( this );
      _pullDownHistorySize.setEnabled( false );
      _pullDownHistorySize.setBackground( getBackground() );

      MVPLabel label = new MVPLabel( "PullDownHistorySize" );
      _pullDownHistorySize.setLabel( label );
      add( label );

      add( _pullDownHistorySize );
   }
}
