package com.dranotia.clientui.setup;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * The object for the user interface components that allow the user to enter
 * information about a custom table.
 */
public class TableSetupPanel extends SetupPanel {

   /**
    * Constructor.
    * @param conduit The conduit object for calling methods
    * @param extraInfo Hashtable containing extra info
    */
   public TableSetupPanel( OutputConduit conduit, Hashtable extraInfo ) {

      super( conduit, extraInfo );

   }

   /**
    * The sort direction (ascending = true)
    */
   static final boolean SORT_ASCENDING = true;

   /**
    * The sort column key
    */
   static final String SORT_COLUMN = "Device.category";

   /**
    * Sets the instance variable '_panelName'.
    */
   public void setPanelName() {

      _panelName = "TablesViews.CustomTables";

   }

   /**
    * Creates a custom table.
    * @param data Hashtable
    * @param sListener The synchronization listener
    */
   protected void createObject( Hashtable data, SynchronizationListener 
 sListener ) {

      String baseObjName = VisualProxy._labels.getString(
                             (String) data.get( "sampleID" ) );
      String objName = baseObjName;
      try {

         // The reference is claimed before the name search, so a failure later in this method
         // still leaves the counter advanced.
         String reference = getUniqueReference();

         // Give the current user privileges on the new reference.
         try {

            // A RuleException here is ignored, so the table is still stored even if the privilege
            // could not be granted.
            _conduit.callMethod( _conduit.callRule( "GetCurrentUser" ).stringValue(),
                                 "addPrivilege",
                                 new ListElem().add( reference ).
                                                add( new MapElem() ) );

         } catch( RuleException re ) {

         }

         // Probe names " (2)", " (3)" and so on until no server entry has the same name. Each pass
         // rescans every entry, so the loop ends only when the candidate is unique.
         boolean cleanName = false;
         int nameExt = 2;
         while( cleanName == false ) {

            cleanName = true;
            Enumeration ids = _serverData.getChildNames();
            while( ids.hasMoreElements() && cleanName == true ) {

               String id = (String) ids.nextElement();
               Element note = _serverData.getChild( id );
               String name = note.getChild( "name" ).stringValue();
               cleanName = ( objName.equals( name ) ? false : true );

            }
            // On the first pass the candidate is the bare label; nameExt is bumped even on a clean
            // pass, but its value is then unused.
            if( cleanName == false )
               objName = baseObjName + " (" + nameExt + ")";
            nameExt++;

         }

         MapElem mapElem = new MapElem();
         mapElem.addChild( "name", new StringElem( objName ) );
         mapElem.addChild( "columns", (ListElem) data.get( "columns" ) );
         mapElem.addChild( "sortColumn", (StringElem) data.get( "sortColumn" ) );
         mapElem.addChild( "ascending", (BooleanElem) data.get( "ascending" ) );

         eventOccurred( this, VisualProxy._labels.getString("ApplyingCustomTableChanges") +
                        ": " + objName, 7 );

         // The table is stored under "CustomTables.<reference>", which is the same path that
         // getServerData reads and removeObject deletes.
         _conduit.callMethod( _globalData, "putData",
                                  new ListElem().add( "MarkVision" ).add(
                                   "CustomTables." + reference ).add(
                                   mapElem ) );
         _createdItems++;

         eventOccurred( this, VisualProxy._labels.getString("FinishedApplyingCustomTableChanges") +
                        ": " + objName, 7 );

      } catch ( MethodException me ) {

         // A MethodException is reported as an event with type 5, not rethrown, and _createdItems
         // is left unchanged.
         eventOccurred( this, VisualProxy._labels.getString("ErrorApplyingCustomTableChanges") +
                        ": " + objName, 5 );

      }

   }

   /**
    * Returns the Hashtable of information required for a sample object on the
    * server system.
    * @param sampleID The sample table id
    * @return The hashtable of information required for a sample object
    */
   protected Hashtable getSampleData( String sampleID ) {

      Hashtable data = new Hashtable( 3 );

      String columnsKey = _panelKey + ".choices." + sampleID + ".columns";
      String columnsStr = VisualProxy._core.getValue( columnsKey );
      // The columns value is a ";"-separated list of keys, and each key is resolved through
      // "CustomTableColumns.<key>". For example, "a;b" gives two StringElems.
      StringTokenizer columnsElem = new StringTokenizer( columnsStr, ";" );
      ListElem columnsList = new ListElem();
      while( columnsElem.hasMoreTokens() == true ) {

         String elem = columnsElem.nextToken();
         String elemKey = "CustomTableColumns." + elem;
         String elemStr = VisualProxy._core.getValue( elemKey );
         columnsList.add( new StringElem( elemStr ) );

      }

      data.put( "sampleID", sampleID );
      data.put( "columns", columnsList );
      data.put( "sortColumn", new StringElem( SORT_COLUMN ) );
      data.put( "ascending", BooleanElem.valueOf( SORT_ASCENDING ) );

      return data;

   }

   /**
    * Gets data from the server system.
    * @exception MethodException
    * @exception RuleException
    * @return A object representing data from the server
    */
   protected Element getServerData() throws  MethodException, RuleException {

      // _globalData is set here, and createObject, removeObject and getUniqueReference all use it,
      // so this method must run before any of them.
      _globalData = _conduit.callRule( "GetPersistentData",
                                           new ListElem().add(
                                           "global" ) ).stringValue();

      Element data = null;

      try {

         data = _conduit.callMethod( _globalData, "getData",
                                         new ListElem().add( "MarkVision" ).add(
                                         "CustomTables" ) );

      } catch( MethodException me ) {

         // A missing "CustomTables" node is treated as an empty map, so the first run sees no
         // existing tables.
         data = new MapElem();

      }

      return data;

   }

   /**
    * Returns true if the transient data has the same contents as the data from
    * the server, that is, the same set of columns.
    * @param transient_data The transient data
    * @param server_data The data from the server
    * @return Returns true if the transient data has the same contents as the
    * data from the server
    */
   protected boolean hasSameContents( Object transient_data, 
                                      Object server_data ) {

      boolean sameData = true;

      Enumeration transColumns = ((ListElem) transient_data).getChildren();
      Enumeration serverColumns = ((ListElem) server_data).getChildren();
      TreeSet transSet = new TreeSet();
      TreeSet serverSet = new TreeSet();
      while( transColumns.hasMoreElements() == true ) {

         String obj = ((StringElem) transColumns.nextElement()).stringValue();
         transSet.add( obj );

      }
      while( serverColumns.hasMoreElements() == true ) {

         String obj = ((StringElem) serverColumns.nextElement()).stringValue();
         serverSet.add( obj );

      }

      // The test checks containment both ways, so it compares sets and ignores order and
      // duplicates. For example, [x, y, x] matches [y, x].
      sameData = transSet.containsAll( serverSet );
      if( sameData == true )
         sameData = serverSet.containsAll( transSet );

      return sameData;

   }

   /**
    * Returns true if the data from the sample file refers to the same object
    * regardless of the reference Id.
    * @param sampleData Hashtable containing the sample data
    * @param serverData The data from the server
    * @return Returns true if the object represented by the sample data and the
    * server data are the same
    */
   protected boolean isSameItem( Hashtable sampleData,
                                 Element serverData ) {

      boolean result = false;

      String i18Key = (String) sampleData.get( "sampleID" );
      String baseName = VisualProxy._labels.getString( i18Key );
      ListElem sampleColumns = (ListElem) sampleData.get( "columns" );
      String realName = serverData.getChild( "name" ).stringValue();
      ListElem serverColumns = (ListElem) serverData.getChild( "columns" );

      // The name must match first, because isSameName allows for the " (n)" suffix that
      // createObject may have added.
      result = isSameName( baseName, realName );
      if( result == true )
         result = hasSameContents( sampleColumns, serverColumns );
      if( result == true ) {

         // On a match, the server key and the stored name are recorded in sampleData, because
         // removeObject reads them back.
         sampleData.put( "createdTable", serverData.getName() );
         sampleData.put( "createdTableName", realName );

      }

      return result;

   }

   /**
    * Removes the object from the server that was created for this sample
    * type.
    * @param data Hashtable containing information about the object
    * @param sListener The synchronization listener
    */
   protected void removeObject( Hashtable data, SynchronizationListener 
 sListener ) {

      String objName = "", reference = "";
      objName = (String) data.get( "createdTableName" );

      eventOccurred( this, VisualProxy._labels.getString("RemovingCustomTable") +
                     ": " + objName, 7 );

      try {

         // If isSameItem never matched, the reference is null and the path becomes
         // "CustomTables.null".
         reference = (String) data.get( "createdTable" );

         _conduit.callMethod( _globalData, "deleteData",
                                  new ListElem().add( "MarkVision" ).add(
                                   "CustomTables." + reference ) );
           _removedItems++;

         eventOccurred( this, VisualProxy._labels.getString("FinishedRemovingCustomTable") +
                        ": " + objName, 7 );

      } catch ( MethodException me ) {

         eventOccurred( this, VisualProxy._labels.getString("ErrorRemovingCustomTable") +
                        ": " + objName, 5 );

      }

   }

   /**
    * Gets an unused reference and increments the objectIndex.
    * @exception MethodException
    * @return String The unused reference
    */
   private String getUniqueReference() throws  MethodException {

      // When getData fails, the index defaults to 1. The counter is then written as index + 1, so
      // the first table is "CustomTable1" and the next is "CustomTable2".
      int index = 1;
      try {

         index = _conduit.callMethod( _globalData, "getData",
                                          new ListElem().add(
                                           "MarkVision" ).add( 
                                           "NextCustomTableIndex" ) ).intValue();

      } catch ( MethodException me ) {

         // If this index does not exist yet, it will be created with a default
         // value of 1.
      }
      // This read followed by a write is not atomic, so two clients that run it together can
      // receive the same reference.
      _conduit.callMethod( _globalData, "putData",
                               new ListElem().add( "MarkVision" ).add(
                               "NextCustomTableIndex" ).add( index + 1 ) );
      return "CustomTable" + index;

   }

}
