/*
 * A find panel whose criteria come from a filter dialog rather than typed text. The criteria
 * string is loaded from and saved to the user's persistent data under FindByAdvancedSearch. Find
 * is enabled only while that string does not start with "false\n". onFindParameters opens the
 * dialog, and on OK it stores, persists and applies the new string. getFilterParameters splits the
 * string into the list that the base class sends when it creates or updates its filtered folder.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.filter.FilterDialog;
import com.dranotia.util.MVPButton;

import core.ListElem;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class FindByAdvancedSearch extends FindByFilter
{
   /**
    * getDataEntryPanel assigns this field, and the base constructor calls that method before this
    * class's field initializers run. The field has no initializer because one would overwrite the
    * button.
    */
   MVPButton _searchButton;

   /**
    * Holds newline-terminated filter lines; the default "false\n" keeps Find disabled.
    */
   String _filters = "false\n";

   /**
    * Refreshing reopens the filter dialog rather than reloading stored data.
    */
   public void refresh()
   {
      onFindParameters();
   }

   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );

      _searchButton.setEnabled( enabled );
   }

   protected JComponent getDataEntryPanel()
   {
      JPanel container = new JPanel();
      container.setBackground( Color.white );
      container.setLayout( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );

      _searchButton = new MVPButton( "FindParameters" );

      _searchButton.addActionListener
      (
         new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               onFindParameters();
            }
         }
      );

      container.add( _searchButton );

      return container;
   }

   /**
    * Returning null makes broadcastFoundMessage use the message patterns that carry no search
    * text.
    */
   protected java.lang.String getSearchText()
   {
      return null;
   }

   protected String getFindString()
   {
      return new StringBuffer().append( '(' ).append( VisualProxy._labels.getString( "AdvancedSearch" ) ).append( ')' ).toString();
   }

   protected ListElem getFilterParameters()
   {
      ListElem list = new ListElem();

      // Delimiters are returned as tokens, so each newline closes one entry. For example, "a\nb\n"
      // gives ["a", "b"], and "a\n\nb\n" gives ["a", "", "b"]. Text after the last newline is
      // dropped.
      StringTokenizer st = new StringTokenizer( _filters, "\n", true );
      String filter = "";
      String token;

      while( st.hasMoreTokens() )
      {
         token = st.nextToken();

         if( token.equals( "\n" ) )
         {
            list.add( filter );
            filter = "";
         }
         else
         {
            filter = token;
         }
      }

      return list;
   }

   protected void onFindParameters()
   {
      // Prevent double-click.

      _searchButton.setEnabled( false );

      // The dialog receives the current string plus the LoadAndSave and AllowFalse options, which
      // are the three entries this table holds.
      Hashtable<String,Object> table = new Hashtable<String,Object>( 3 );
      table.put( "Settings", _filters );
      table.put( "LoadAndSave", new Boolean( true ) );
      table.put( "AllowFalse", new Boolean( false ) );

      FilterDialog dialog = null;

      // The dialog's owner is this panel's window: a JFrame when the window is one, otherwise the
      // ancestor cast to JDialog.
      Container top = getTopLevelAncestor();

      if( top instanceof JFrame )
      {
         dialog = new FilterDialog( _conduit, 
                                    (JFrame)top, 
                                    VisualProxy._labels.getString( "FindParameters" ), 
                                    table, 
                                    "tips_find_parameters" );
      }
      else
      {
         dialog = new FilterDialog( _conduit, 
                                    (JDialog)top, 
                                    VisualProxy._labels.getString( "FindParameters" ), 
                                    table, 
                                    "tips_find_parameters" );
      }

      dialog.show();

      // On cancel, _filters, the Find button and the stored entry all stay unchanged; the search
      // button is re-enabled either way.
      if( dialog.okPressed() )
      {
         _filters = dialog.getFilters();

         enableFind( _filters.startsWith( "false\n" ) == false );

         // The write is sent with a MethodAdapter, so its result is not checked here.
         _conduit.callMethod( _persistentData, "putData", 
                                               new ListElem().add( "MarkVision" ).add( "FindByAdvancedSearch" ).add( _filters ), 
                                               new MethodAdapter() );
      }

      _searchButton.setEnabled( true );
   }

   protected boolean shouldEnableFind()
   {
      return _filters.startsWith( "false\n" ) == false;
   }

   public void initialize()
   {
      // The base initialize sets _persistentData to the user store. A missing entry or a failed
      // lookup keeps the default "false\n", so Find stays disabled.
      super.initialize();

      try
      {
         _filters = _conduit.callMethod( _persistentData, "getData", 
                                                          new ListElem().add( "MarkVision" ).add( "FindByAdvancedSearch" ) ).stringValue();

         enableFind( _filters.startsWith( "false\n" ) == false );
      }
      catch( MethodException me )
      {}
      catch( NullPointerException npe ) // Ensure _persistentData == valid.
      {}
   }

   public FindByAdvancedSearch( OutputConduit conduit )
   {
      super( conduit );
   }
}
