/*
 * Runs one setup-wizard page that lets the user choose which sample folders should exist on the
 * server, shows the choices as a tree, and on synchronize creates or removes folders through the
 * output conduit. initialize reads the server's folder tree with getFolderData, builds a sample
 * table (choice id plus filter token list) for each resource choice, and sets each checkbox either
 * from resource defaults or from whether a matching server folder exists (isCreated and
 * isSameItem). Checkbox changes go through itemStateChanged, which updates the description text
 * and the selected set and redraws the tree. synchronize compares each sample with fresh server
 * data, adding selected but missing folders and removing existing but unselected ones. The fields
 * _printerSelected, _colorSelected, _printerFolder and _colorFolder carry across these calls so
 * ColorPrinters can be placed inside the Printers folder, which is why ColorPrinters is always
 * processed last.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Registers itself as the ItemListener of its own choice checkboxes, so each toggle comes back to
 * itemStateChanged.
 */
public class FoldersPanel extends SetupPanel implements ItemListener
{
   /**
    * Conduit object id of the root folder; getFolderData asks every folder except this one for its
    * filter.
    */
   static final String ROOT_FOLDER = "rootFolder._folders.folders:0";
   /**
    * Choice ids that also appear as the "folderID" value of a sample; when the Printers folder
    * exists, ColorPrinters is created, found or removed inside it rather than at the root.
    */
   static final String COLOR_ID = "ColorPrinters";
   static final String PRINTER_ID = "Printers";
   static final String FOLDER_PANEL_KEY = "SetupWizard.Panels.Folders";
   /**
    * Server id of the existing ColorPrinters folder, set by isSameItem on a match; synchronize
    * reads its name before removing it from the Printers folder.
    */
   String _colorFolder;
   /**
    * Server id of the Printers folder, set by isSameItem on a match or by synchronize right after
    * creating it; used as the parent folder for ColorPrinters.
    */
   String _printerFolder;
   private JTree _tree;
   private DefaultMutableTreeNode _rootNode;
   private JPanel _treePanel;
   /**
    * Set once a Printers folder is found (isCreated) or created (synchronize); while true,
    * isCreated answers for ColorPrinters with _colorSelected instead of scanning the root.
    */
   boolean _printerSelected = false;
   /**
    * Set by isCreated when the matched Printers folder contains a ColorPrinters folder.
    */
   boolean _colorSelected = false;

   /**
    * Needs buildPanel to have filled _choiceCheckBoxVector first, since checkboxes are matched to
    * choices by their lookup id.
    */
   public void initialize()
   {
      getDefaultViewed();

      // Each key returned here is a choice id, such as Printers or ColorPrinters.
      Enumeration enumob = VisualProxy._core.getKeys(FOLDER_PANEL_KEY+".choices" );
      Vector folderVector = new Vector( 8, 1 );

      // ColorPrinters is held back and appended last, so Printers is checked first and isCreated
      // has set _printerSelected and _colorSelected before ColorPrinters is examined.
      String printerChoice = "";
      while( enumob.hasMoreElements() )
      {
         String choice = (String)enumob.nextElement();

         if( choice.equals( COLOR_ID ) )
            printerChoice = choice;
         else
            folderVector.add( choice );
      }
      if( !printerChoice.equals("") )
         folderVector.add( printerChoice );

      Enumeration firstEnum = folderVector.elements();

      ItemListener itemListener = this;

      String optionNodeChoice = ROOT_FOLDER;

      try {
         // getFolderData descends only into folders named like the Printers label, so a
         // ColorPrinters folder nested in Printers is present in this tree.
         Element rootFolder = getFolderData(optionNodeChoice, true);
         // List of the root's direct subfolders; isCreated scans it for a folder matching each
         // sample.
         Element subFolderElem = rootFolder.getChild( "subfolders" );

         while( firstEnum.hasMoreElements() )
         {
            String choice = (String)firstEnum.nextElement();

            Hashtable sampleHashTable = getSampleData( choice );

            boolean boolSelected = false;

            // With _bDefault set, the state comes from the choice's ".default" resource;
            // Boolean.valueOf gives true only for "true" in any case, so any other text or null
            // leaves the box unchecked.
            if( _bDefault )
            {
               String strSelected = VisualProxy._core.getValue( FOLDER_PANEL_KEY+".choices."+choice+".default");
               boolSelected = Boolean.valueOf( strSelected ).booleanValue();
            }
            else
               boolSelected = isCreated( sampleHashTable, subFolderElem );


            // The sample table later also holds "folder", the server id written by isSameItem when
            // a match is found.
            sampleHashTable.put("selected", new Boolean( boolSelected ) );

            // Reuses enumob to walk the checkboxes; only the one whose lookup id equals the choice
            // is set up.
            enumob = _choiceCheckBoxVector.elements();
            while( enumob.hasMoreElements() )
            {
               MVPCheckBox checkBox = (MVPCheckBox)enumob.nextElement();
               if( checkBox.getLabelLookUpId().equals( choice ) )
               {
                  checkBox.setSelected( boolSelected );
                  // The listener is attached after setSelected, so setting the initial state does
                  // not reach itemStateChanged.
                  checkBox.addItemListener( itemListener );
                  addSelectedChoices(  choice , boolSelected );
               }
            }
            // _sampleParameters keeps the folderVector order, with ColorPrinters last.
            _sampleParameters.add( sampleHashTable );
         }

         paintTree();
         // Both flags are cleared after the scan so synchronize works them out again from fresh
         // server data.
         _printerSelected = false;
         _colorSelected = false; 
         setEnabled( true );
      }
      catch( MethodException me ) {
         // On a conduit failure the whole page is replaced, on the event thread, by a single error
         // label.
         SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
                   removeAll();

                   JLabel label = new JLabel( VisualProxy._labels.getString( "Error" ) );
                   add( label, BorderLayout.NORTH );
                   revalidate();
                   repaint();
                }
             });
      }
   }

   /**
    * Undoes the addItemListener calls made in initialize for every checkbox.
    */
   public void shutDown()
   {
      // clear all of the item listeners
      super.shutDown();
      Enumeration e = _choiceCheckBoxVector.elements();
      while( e.hasMoreElements() )
      {
         MVPCheckBox checkBox = (MVPCheckBox)e.nextElement();
         checkBox.removeItemListener( this );
      }
   }

   /**
    * Runs for both checking and unchecking, and always shows the description of the toggled
    * choice.
    */
   public void itemStateChanged( ItemEvent e) {

      MVPCheckBox checkBox = (MVPCheckBox)e.getItemSelectable();
      String choice = checkBox.getLabelLookUpId();
      boolean bSelected = checkBox.isSelected();

    // update the desc when checked/uncheck the box
      Document doc = _descriptionTP.getDocument();
      try
         {
            // Clears the whole document first, so the insert at getLength() lands at offset 0.
            doc.remove(0, doc.getLength() );
            doc.insertString( doc.getLength(), VisualProxy._labels.getString( "SetupDescr." + choice ),
                                                    _descriptionTP.getStyle( "regular" ) );

         }
         catch( BadLocationException ex )
         {
            System.err.println( "Couldn't insert initial text." );
         }

      // Passes the new state on; addNodes and synchronize read the choices from _selectedChoices.
      addSelectedChoices(  choice , bSelected );

      paintTree();
   }

   /**
    * The panel is disabled on the event thread; folder work runs only when the panel has been
    * viewed.
    */
   public void synchronize( SynchronizationListener synchListener )
   {
      try {
         SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               setEnabled( false );

            }
         });

	      if( _viewed )
         {
            // Moves the ColorPrinters sample to the end so Printers is handled first: creating
            // Printers sets _printerFolder for ColorPrinters, and deleting Printers sets
            // colorPrinterDeleted.
            Iterator it = _sampleParameters.iterator();
            Hashtable colorPrinterHashTable = null;
            while( it.hasNext() )
            {
               Hashtable order = (Hashtable)it.next();
               String folderID = (String)order.get( "folderID" );
               if( folderID.equals( COLOR_ID ))
               {
                  colorPrinterHashTable = order;
                  it.remove();
               }
            }

            if( colorPrinterHashTable != null )
               _sampleParameters.add( colorPrinterHashTable);

            String optionNodeChoice = ROOT_FOLDER;
            // Server tree is fetched again so existence checks reflect the current state, not the
            // state from initialize.
            Element rootFolder = getFolderData(optionNodeChoice, true);

            Element subFolderElem = rootFolder.getChild( "subfolders" );

            ListElem filterList = null;

            // Names of the root's subfolders, used to avoid creating a folder whose name is
            // already taken.
            LinkedList folderNames = new LinkedList();
            ElementIterator eInter = subFolderElem.iterator();
            while( eInter.hasNext() )
            {
               String name = eInter.next().getChild( "foldername" ).stringValue();
               folderNames.add( name );
            }

            it = _sampleParameters.iterator();
            boolean colorPrinterDeleted = false;
            while( it.hasNext() )
            {

               Hashtable sampleHashTable = (Hashtable)it.next();
               String type = (String)sampleHashTable.get("folderID");

               boolean bSelected = _selectedChoices.contains( type );

               // The localized label of the choice becomes the new folder's name, before any "
               // (n)" suffix.
               String typeName = VisualProxy._labels.getString( type );

               String displayText = " ";;

               String parentFolder = ROOT_FOLDER;
               // Besides answering, isCreated may store the matched server id in the sample under
               // "folder", which the delete branch reads.
               boolean bFolderExits = isCreated( sampleHashTable, subFolderElem );

               boolean isColor = false;
               if( isSampleFolder( sampleHashTable, COLOR_ID ))
                  isColor = true;
               // After the Printers folder was removed in this pass, ColorPrinters is treated as
               // absent.
               if( isColor && colorPrinterDeleted )
                  bFolderExits = false;

               if( !bFolderExits && bSelected )
               {
                  // ColorPrinters is created inside the Printers folder when Printers exists or
                  // was just created and has no ColorPrinters; the name check then uses the
                  // Printers folder's children instead of the root's.
                  if(  isColor && _printerSelected && !_colorSelected )
                  {
                     Element printerFolderElem = getFolderData( _printerFolder, true );
                     Element  printerSubFolder = printerFolderElem.getChild( "subfolders" );
                     folderNames = new LinkedList();
                     ElementIterator printerEIter = printerSubFolder.iterator();
                     while( printerEIter.hasNext() )
                     {
                        String name = printerEIter.next().getChild( "foldername" ).stringValue();
                        folderNames.add( name );
                     }
                     parentFolder = _printerFolder;
                  }

/**********
  If there is a folder with the same name as the soon-to-be-created folder, we will rename
  the new folder as MyFolder (2), MyFolder (3), ... using the first untaken index
*/
                  if( folderNames.contains( typeName ) )
                  {
                     // Example: with "Printers" and "Printers (2)" taken, "Printers (2)" is tried
                     // and rejected, then "Printers (3)" is free and used.
                     String baseName = typeName;
                     int folderIndex = 2;
                     while( folderNames.contains( typeName ) )
                     {
                        typeName = baseName + " (" + folderIndex + ")";
                        folderIndex++;
                     }
                  }
/**********************************************************************************************************************/

                  try {
                     displayText = VisualProxy._labels.getString( "ApplyingFolderChanges" )+": "+typeName;
                     eventOccurred( this, displayText, 7 );

                     // addFolder returns the new folder's server id, which setFilter then receives
                     // with the sample's filter token list.
                     String newFolderID = _conduit.callMethod( parentFolder ,"addFolder", new ListElem().add( typeName ) ).stringValue();

                     filterList = new ListElem();

                     ListElem filter = (ListElem)sampleHashTable.get("filter");
                     _conduit.callMethod( newFolderID ,"setFilter", new ListElem().add( filter ) );

                     // Recording the new Printers folder lets ColorPrinters, handled later in this
                     // loop, be created inside it.
                     if( type.equals(PRINTER_ID )){
                        _printerFolder = newFolderID;
                        _printerSelected = true;
                        _colorSelected = false;
                     }
                     _createdItems++;
                     displayText = VisualProxy._labels.getString( "FinishedApplyingFolderChanges" )+": "+typeName;
                     eventOccurred( this, displayText, 7 );
                     continue;
                  }
                  catch( OutputConduitException oce ) {
                     String errorText = VisualProxy._labels.getString( "ErrorApplyingFolderChanges" )+": "+typeName;
                     eventOccurred( this, errorText, 5 );
                     continue;
                  }
               }

               // Delete branch: a matching folder exists but its choice is no longer selected.
               if( bFolderExits && !bSelected  )
               {
                  String fName = "";
                  // A ColorPrinters folder found inside Printers is removed from the Printers
                  // folder by the name of _colorFolder; any other folder is removed from the root
                  // by the name of the id stored in "folder".
                  if( isColor && _printerSelected && _colorSelected && !colorPrinterDeleted  )
                  {
                     parentFolder = _printerFolder;
                     fName = _conduit.callMethod( _colorFolder ,"getName" ).stringValue();
                  }else if( !isColor || !_printerSelected ) {
                  String folder = (String)sampleHashTable.get( "folder" );

                  fName = _conduit.callMethod( folder ,"getName" ).stringValue();
               }

                  if( colorPrinterDeleted && isColor )
                     continue;

                  try {
                     displayText = VisualProxy._labels.getString( "DeletingFolder" )+": "+fName;
                     eventOccurred( this, displayText, 7 );

                     // removeFolder identifies the folder by name within parentFolder.
                     _conduit.callMethod( parentFolder , "removeFolder", new ListElem().add( fName ) );

                     // Removing Printers also takes its nested ColorPrinters away, so the flag
                     // stops a second removal.
                     if( type.equals(PRINTER_ID )){
                        colorPrinterDeleted = true;
                     }
                     _removedItems++;
                     displayText = VisualProxy._labels.getString( "FinishedDeletingFolder" )+": "+fName;
                     eventOccurred( this, displayText, 7 );

                     continue;
                  }
                  catch( OutputConduitException oce ) {
                     String errorText = VisualProxy._labels.getString( "ErrorDeletingFolder" )+": "+fName;
                     eventOccurred(this, errorText, 5);
                     continue;
                  }
               }
            }
            // The count is inserted into the _createdItemText pattern; for 3 creations, {0}
            // becomes "3".
            if( _createdItems > 0 ) {
               String strTemp = new String( (new Integer( _createdItems )).toString() );
               String createdMessage = MessageFormat.format( _createdItemText, strTemp );

               eventOccurred( this, createdMessage, 7 );
            }
            if( _removedItems > 0 ) {
               String strTemp = new String( (new Integer( _removedItems )).toString() );
               String removedMessage = MessageFormat.format( _removedItemText, strTemp );

               eventOccurred( this, removedMessage, 7 );
            }
            // put "viewed" icon on folders panel to indicate that default settings
            // do not need to be re-applied once this panel is viewed
            if( _bDefault )
            {
               try
               {
                  // A missing resource here is only logged and does not stop synchronization.
                  setDefaultViewed();
               }
               catch( MissingResourceException mre )
               {
                  System.err.println( "FoldersPanel.java: Fail to set a flag when default value has been viewed on server: "+mre );
		  }
            }
         }

      }
      catch( OutputConduitException oce ) {

         System.err.println( "FoldersPanel.java: error during synchronization: "+oce);
         String errorMessage = _items + ": " + VisualProxy._labels.getString( "ChangesFailed" );
         eventOccurred( this, errorMessage, 5 );
      }

   }
   /**
    * Builds the layout once: header, introduction with icon, a choices area (checkbox list,
    * selected-folder tree to its right, description below), and a note about running the task
    * later.
    */
   protected void buildPanel()
   {
      _rootNode = new DefaultMutableTreeNode( VisualProxy._labels.getString("AllDevices") );

      setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5));

      //set layout for the panel
      setLayout( new GridBagLayout() );

      // One constraints object is reused, with gridy incremented for each new row.
      GridBagConstraints gbc= new GridBagConstraints();
      gbc.anchor     = GridBagConstraints.NORTHWEST;
      gbc.fill       = GridBagConstraints.HORIZONTAL;

      Font bigFont = (Font)_hashInfo.get( "bigFont" );
      Font labelFont = (Font)_hashInfo.get( "font" );

      String stepText = (String)_hashInfo.get( "stepText" );
      String title = VisualProxy._labels.getString("Setup.Folders");

      JLabel label1 = new JLabel( stepText + title );
      label1.setFont( bigFont );
      gbc.weightx    = 1.0;
      gbc.weighty    = 0.0;
      gbc.gridx      = 0;
      gbc.gridwidth  = 2;
      gbc.gridy      = 0;
      add( label1, gbc );

      JPanel introPanel = new JPanel( new BorderLayout() );

      // Leading spaces indent the first line of the introduction.
      String introduction = new StringBuffer( "    ").append( _introduction ).toString();

      JTextPane textPane = new JTextPane();
      textPane.setBackground( introPanel.getBackground() );
      textPane.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5));
      textPane.setEditable( false );

      String strStyle = "regular";
      StyleContext sc = StyleContext.getDefaultStyleContext();
      Style defaultStyle = sc.getStyle( StyleContext.DEFAULT_STYLE );
      // The "regular" style is based on the default style and takes the size and family of the
      // label font.
      Style regular = textPane.addStyle( strStyle, defaultStyle );
      StyleConstants.setFontSize( regular, labelFont.getSize() );
      StyleConstants.setFontFamily( regular, labelFont.getFamily() );
      StyleConstants.setBackground( regular, introPanel.getBackground() );

      Document doc = textPane.getDocument();
      try
      {
         doc.insertString( doc.getLength(), introduction, textPane.getStyle( strStyle ) );
      }
      catch( BadLocationException ex )
      {
         System.err.println( "Couldn't insert initial text." );
      }
      introPanel.add( textPane, BorderLayout.CENTER );

      // create icon-region panel
      JPanel iconPanel = new JPanel();
      iconPanel.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
      JLabel iconLabel = new JLabel( _icon, SwingConstants.LEFT );
      iconPanel.add( iconLabel );

      introPanel.add( iconPanel, BorderLayout.WEST );

      gbc.insets     = new Insets( 10,20,0,20);
      gbc.gridy++;
      add( introPanel, gbc );

      // create the main panel
      JPanel choicesPanel = new JPanel(new BorderLayout());
      TitledBorder title1 = BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5), _operation  );
      title1.setTitleFont( labelFont );
      choicesPanel.setBorder( title1);

      // create region for choices
      JPanel choiceRegionPanel = new JPanel( new GridBagLayout() );
      choiceRegionPanel.setBorder( BorderFactory.createEmptyBorder() );
      GridBagConstraints gbc1= new GridBagConstraints();
      gbc1.anchor     = GridBagConstraints.NORTHWEST;
      gbc1.fill       = GridBagConstraints.NONE;
      gbc1.insets     = new Insets( 5,10,0,0);
      gbc1.weightx    = 1.0;
      gbc1.weighty    = 0.0;
      gbc1.gridx      = 0;
      gbc1.gridy      = 0;

      // loop and add checboxes based on the keys we have in resources file
      String firstPart = FOLDER_PANEL_KEY+".choices" ;
      // One checkbox per choice key, in getKeys order, each identified by its choice id.
      Enumeration enumob = VisualProxy._core.getKeys( firstPart );

      while( enumob.hasMoreElements() )
      {
         String choice = (String)enumob.nextElement();
         MVPCheckBox choiceCheckBox = new MVPCheckBox( choice, false ) ;
         choiceCheckBox.setFont( labelFont );
         _choiceCheckBoxVector.add( choiceCheckBox );

         gbc1.gridy++;
         gbc1.weightx = 1.0;
         choiceRegionPanel.add( choiceCheckBox, gbc1 );

         // Only the first checkbox keeps the 5-pixel top inset; later rows sit closer together.
         gbc1.insets     = new Insets( 0,10,0,0);

      }
      gbc1.gridy++;
      gbc1.weighty    = 1.0;
      gbc1.insets     = new Insets( 5,10,0,0);
      // An empty label with weighty 1 takes the spare height so the checkboxes stay at the top.
      choiceRegionPanel.add( new JLabel(""), gbc1 );

      JScrollPane choiceScrollPane = new JScrollPane( choiceRegionPanel );
      choiceScrollPane.setBorder( BorderFactory.createEmptyBorder()  );
      choiceScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
      choiceScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
      choiceScrollPane.setBorder( BorderFactory.createEmptyBorder() );
      choiceScrollPane.setAutoscrolls( false );

      JPanel choiceScrollPanelHolder = new JPanel( new BorderLayout());
      choiceScrollPanelHolder.add( choiceScrollPane, BorderLayout.CENTER );
      choicesPanel.add( choiceScrollPanelHolder, BorderLayout.CENTER );

      // add nodes to the tree
      addNodes();

      DefaultTreeModel treeModel = new DefaultTreeModel( _rootNode );
      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

      // Leaves use the closed-folder icon, so every node looks like a folder.
      Icon noIcon = renderer.getClosedIcon();
      renderer.setLeafIcon( noIcon );

      renderer.setBackgroundNonSelectionColor(getBackground());

      _tree = new JTree( treeModel );
      _tree.setFont( labelFont );
      _tree.setShowsRootHandles(true);
      _tree.setCellRenderer( renderer );

      _tree.setBackground(this.getBackground());
      _tree.setForeground(this.getBackground());

      JScrollPane treeScrollPane = new JScrollPane( _tree );

      _treePanel = new JPanel( new BorderLayout() );
      _treePanel.add( treeScrollPane, BorderLayout.CENTER );

      TitledBorder title4 = BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(5, 5, 0, 5), VisualProxy._labels.getString( "SetupDescr.SelectedFolders" )  );
      title4.setTitleFont( labelFont );
      _treePanel.setBorder( title4 );

      // "notEnoughHeight" must be a Boolean in _hashInfo; it picks a tree height of 95 pixels
      // instead of 200.
      boolean bNotEnoughHeight = ((Boolean)_hashInfo.get("notEnoughHeight")).booleanValue();
      int nVpos = 0;
      if( bNotEnoughHeight )
         nVpos = 95;
      else
         nVpos = 200;
      _treePanel.setPreferredSize( new Dimension( 240, nVpos ) );
      _treePanel.setMinimumSize( new Dimension( 240, nVpos ) );

      choicesPanel.add( _treePanel, BorderLayout.EAST );

      // create the description text
      JPanel descrPanel = new JPanel(new BorderLayout());
      TitledBorder title2 = BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(5, 5, 0, 5), _description  );
      title2.setTitleFont( labelFont );
      descrPanel.setBorder( title2 );

      _descrTextPanel = new JPanel( new BorderLayout() );
      _descrTextPanel.setBackground( (Color)_hashInfo.get("descriptionColor") );
      _descrTextPanel.setPreferredSize(new Dimension( 450, 40) );
      _descrTextPanel.setMinimumSize(new Dimension( 450, 40) );

      _descriptionTP = new JTextPane();
      _descriptionTP.setBorder( BorderFactory.createEmptyBorder(0, 3, 0, 2) );
      _descriptionTP.setEditable( false );
      _descriptionTP.setBackground( (Color)_hashInfo.get("descriptionColor"));
      _descriptionTP.setFont( labelFont );
      _descriptionTP.setCaretPosition(0);

      _descrTextPanel.add( _descriptionTP, BorderLayout.CENTER );

      _descrTextPanel.setBorder( BorderFactory.createLineBorder( Color.gray ) );
      descrPanel.add( _descrTextPanel, BorderLayout.CENTER );

      choicesPanel.add( descrPanel, BorderLayout.SOUTH );

      //add choices panel to the main panel
      gbc.insets     = new Insets( 0,60,0,0);
      gbc.gridy++;
      gbc.weightx    = 0.0;
      gbc.gridwidth  = 1;
      gbc.fill       = GridBagConstraints.VERTICAL;
      add( choicesPanel, gbc );

      // need to put a warning here [printer] - Folders was not configured.
      // To configure folders for [printer], print a folder setup task at the next idle moment.

      String stringTemp = MessageFormat.format( VisualProxy._labels.getString( "Setup.UseTaskLater" ), _object, _task );
      String message =  "   "+stringTemp;
      JPanel p = new JPanel( new BorderLayout());
      p.setBorder( BorderFactory.createEmptyBorder(0, 0, 3, 0 ));
      JTextPane tp = new JTextPane();
      tp.setBorder( BorderFactory.createEmptyBorder() );
      tp.setBackground( introPanel.getBackground() );
      tp.setEditable( false );
      Style reg = tp.addStyle( strStyle, defaultStyle );
      StyleConstants.setFontSize( reg, labelFont.getSize() );
      StyleConstants.setFontFamily( reg, labelFont.getFamily() );
      StyleConstants.setBackground( reg, introPanel.getBackground() );

      Document doc1 = tp.getDocument();
      try
      {
         doc1.insertString( doc1.getLength(), message, textPane.getStyle( strStyle ) );
      }
      catch( BadLocationException ex )
      {
         System.err.println( "Couldn't insert initial text." );
      }
      p.add( tp, BorderLayout.CENTER ) ;
      gbc.gridy++;
      gbc.weightx    = 1.0;
      gbc.insets     = new Insets(0, 65, 0,20);
      gbc.anchor     = GridBagConstraints.NORTHWEST;
      gbc.fill       = GridBagConstraints.HORIZONTAL;
      add( p, gbc );

      gbc.gridy++;
      gbc.weighty    = 1.0;
      // Empty label with weighty 1 absorbs the extra height under the last row.
      add( new JLabel(""), gbc );


      // Stays disabled until initialize completes without a conduit error.
      setEnabled( false );

   }

   protected void createObject( Hashtable parameters, SynchronizationListener synchListener )
   {
   }

   /**
    * Copies newline-separated tokens, prefixing every other non-operator token with
    * "connectedDevices.*.<name>.", starting with the first; operators are copied unchanged.
    */
   protected String getConnectedFilter( String filtering)
   {
      String result = "";
      boolean obj = true;
      String token,prevToken = "";
      // Newlines are returned as tokens, so each token is added only when the newline after it
      // arrives; text after the last newline is dropped.
      StringTokenizer tokens = new StringTokenizer(filtering, "\n", true);
      while(tokens.hasMoreTokens())
      {
         token = tokens.nextToken();
         if(token.equals( "\n"))
         {
            if( !(prevToken.equals("AND") || prevToken.equals("OR")|| prevToken.equals("EQUAL"))&&
                !(prevToken.equals( "NEQ")|| prevToken.equals( "GT")|| prevToken.equals( "GTE")||
                  prevToken.equals( "LT")|| prevToken.equals( "LTE")|| prevToken.equals( "NOT")) )
            {
               // Example: "status\nready\nEQUAL\n" gives
               // "connectedDevices.*.<name>.status\nready\nEQUAL\n": status is prefixed, ready is
               // not, EQUAL is an operator.
               if(obj)
               {
                  result=result+"connectedDevices.*.<name>.";
               }
               obj = !obj;
            }

            result=result+prevToken+"\n";
            // Two newlines in a row produce an empty token, which counts as an operand and toggles
            // obj.
            prevToken="";
         }
         else
         {
            prevToken=token;
         }
      }
      return result;
   }

   /**
    * Reads the choice's ".filter" resource, or when it is missing, the resource named by
    * ".filterKey"; semicolons separate tokens, and the result lists the tokens in order.
    */
   protected ListElem getFilter( String choice )
   {
      ListElem filter = new ListElem();
      String filtering = "";
      String filterKeyStr = "";
      String firstPart = FOLDER_PANEL_KEY+"."+"choices"+"."+choice;

      try{
         // Example: "a;b;EQUAL" becomes "a\nb\nEQUAL\n".
         filtering = VisualProxy._core.getValue( firstPart+"."+"filter");
         filtering = filtering.replace(';','\n');
         filtering = filtering+"\n";
      }
      catch( MissingResourceException mre )
      {
         // If ".filterKey" is also missing, its MissingResourceException goes to the caller.
         filterKeyStr = VisualProxy._core.getValue( firstPart+"."+"filterKey");
         filtering = VisualProxy._core.getValue( filterKeyStr );
         filtering = filtering.replace(';','\n');
         filtering = filtering+"\n";
         // The expression is repeated with connected-device prefixes and the two copies are joined
         // with AND when it contains "EQUAL\nNOT\n", otherwise with OR.
         filtering = filtering + getConnectedFilter( filtering );
         if (filtering.indexOf("EQUAL\nNOT\n") != -1)
            filtering = filtering + "AND\n";
         else
            filtering = filtering + "OR\n" ;
      }

      //last part in a hack for solving problem of empty folders cleaning
      if( choice.equals("SupplyLow") )
      {
         // The SupplyLow choice also receives the connected-device copy and joiner, then "true"
         // and "AND".
         filtering = filtering + getConnectedFilter( filtering );
         if (filtering.indexOf("EQUAL\nNOT\n") != -1)
            filtering = filtering + "AND\n";
         else
            filtering = filtering + "OR\n" ;
         filtering=filtering+"true\nAND\n";
      }

      String token;
      // Each token before a newline becomes one list entry; an empty token becomes an empty string
      // entry.
      StringTokenizer tokens = new StringTokenizer(filtering,"\n", true);
      String prevToken = "";
      while(tokens.hasMoreTokens())
      {
         token = tokens.nextToken();
         if(token.equals("\n"))
         {
            filter.add( prevToken);
            prevToken="";
         }
         else
            prevToken=token;
      }
      return filter;
   }

   /**
    * Sample table for one choice with "folderID" and "filter"; callers add "selected" and "folder"
    * later.
    */
   protected Hashtable getSampleData( String choice )
   {
      Hashtable hashtable = new Hashtable(3);
      ListElem filter = getFilter( choice );
      hashtable.put( "folderID", choice );
      hashtable.put( "filter", filter );

      return hashtable;
   }

   /**
    * This panel reads server folders through getFolderData, so this returns null.
    */
   protected Element getServerData() throws MethodException, RuleException
   {
      return null;
   }

   protected void removeObject( Hashtable childTable, SynchronizationListener synchListener )
   {
   }

   protected void setPanelName()
   {
      _panelName = "Folders";
   }

   /**
    * Rebuilds the children of _rootNode from _selectedChoices, labelled with their localized
    * names.
    */
   private void addNodes()
   {
      _rootNode.removeAllChildren();

      DefaultMutableTreeNode colorChild = null;
      DefaultMutableTreeNode printerChild = null;

      Iterator it =_selectedChoices.iterator();

      while( it.hasNext() )
      {
         String choice = (String)it.next();
         String label = VisualProxy._labels.getString( choice);
         DefaultMutableTreeNode tempNode = new DefaultMutableTreeNode( label );

         _rootNode.add( tempNode );

         if( choice.equals( "ColorPrinters") )
            colorChild = tempNode;
         else if( choice.equals( "Printers") )
            printerChild = tempNode;
      }

      // Both nodes are non-null here because both choices were visited in the loop; ColorPrinters
      // is moved under Printers.
      if(  _selectedChoices.contains( "ColorPrinters") && _selectedChoices.contains( "Printers") )
      {
         _rootNode.remove( colorChild );
         printerChild.add( colorChild );
      }
   }

   /**
    * Returns a map with "folder" (the id), "foldername", "filter" (except for the root) and, when
    * recursive, "subfolders"; each call makes several conduit calls.
    */
   private Element getFolderData( String folder, boolean recursive ) throws MethodException
   {
      Element result = new MapElem();

      StringElem id = new StringElem( folder );

      result.addChild( "folder", id );

      Element label = _conduit.callMethod( folder ,"getName" );
      result.addChild( "foldername", label );

      if(!folder.equals( ROOT_FOLDER ))
      {
         Element filter = _conduit.callMethod( folder ,"getFilter" );
         result.addChild( "filter", filter );
      }

      if(recursive)
      {
         ListElem subfolders = new ListElem();

         ElementIterator it = _conduit.callMethod( folder, "getFolders" ).iterator();


         while(it.hasNext())
         {
            String subfolder = it.next().stringValue();

            String subfolderName = _conduit.callMethod( subfolder ,"getName" ).stringValue();
            String printers = VisualProxy._labels.getString( "Printers" );
            // Only subfolders named like the Printers label are fetched with their own children,
            // which keeps the tree to the levels the Printers/ColorPrinters nesting needs.
            boolean rec = isSameName( printers, subfolderName );
            subfolders.add( getFolderData( subfolder, rec ));
         }
         result.addChild( "subfolders", subfolders );
      }

      return  result;

   }

   /**
    * Checks the direct subfolders of parentFolder against a new sample for item; a match also
    * updates _printerFolder or _colorFolder through isSameItem.
    */
   private boolean hasSampleFolder( Element parentFolder, String item )
   {
      boolean bResult = false;

      Element rootFolder = parentFolder;
      ElementIterator it = rootFolder.getChild("subfolders").iterator();
      Element currentFolder;
      Hashtable sampleHashTable = getSampleData( item );
      while( it.hasNext() )
      {
         currentFolder = it.next();
         if( isSameItem(sampleHashTable, currentFolder))
         {
            bResult = true;
            break;
         }
      }

      return bResult;
   }

   /**
    * Example: scanning for Printers sets _printerSelected on a match, and sets _colorSelected only
    * when that folder holds ColorPrinters; a later ColorPrinters call then returns _colorSelected
    * without scanning.
    */
   private boolean isCreated( Hashtable sampleHashTable, Element serverRootFolder )
   {
      boolean bResult = false;

      if( !isSampleFolder( sampleHashTable, COLOR_ID ) || _printerSelected == false  )
      {
         Element rootFolder = serverRootFolder;
         ElementIterator it = rootFolder.iterator();
         Element currentFolder;

         while( it.hasNext() )
         {
            currentFolder = it.next();

            // For Printers the scan continues past a match that has no ColorPrinters, so a later
            // matching Printers folder that does have one can still be found; each match updates
            // _printerFolder.
            if( isSameItem(sampleHashTable, currentFolder))
            {
               bResult = true;
               if( !isSampleFolder( sampleHashTable, PRINTER_ID ) )
                  break;
               else
               {
                  _printerSelected = true;
                  if( hasSampleFolder( currentFolder, COLOR_ID ) )
                  {
                     _colorSelected = true;
                     break;
                  }
               }
            }
         }
      }
      else
         bResult = _colorSelected;

      return bResult;
   }

   /**
    * Determine if the item object is a folder and it has the same name and filter
    * description as the sample item's attributes
    *
    * @param sampleHashTable object created in the sample data
    * @param currentFolder object stored on the server
    *
    * @return true if the filter and the name are the same for both objects
    */
   protected boolean isSameItem(Hashtable sampleHashTable, Element currentFolder){

      boolean match = false;
      int fnumber = 0;
      String id = (String)sampleHashTable.get( "folderID" );
      String folderLabel = VisualProxy._labels.getString( id );
      // Filters are compared only when the localized label and the server folder name match by
      // isSameName.
      boolean isName = isSameName( folderLabel, currentFolder.getChild( "foldername" ).stringValue() );
      ElementIterator it_sample;
      ElementIterator it_test;
      if (isName)
      {
         it_sample = ((ListElem)sampleHashTable.get( "filter" )).iterator();
         it_test = ((ListElem)currentFolder.getChild( "filter" )).iterator();

         // Token-by-token string comparison; a server filter shorter than the sample fails.
         while (it_sample.hasNext()==true)
         {
            if (it_test.hasNext()==false)
            {
               isName=false;
               break;
            }

            if (!it_sample.next().stringValue().equals(it_test.next().stringValue()))
            {
               isName = false;
               break;
            }
         }

         // A server filter longer than the sample still matches when its next two tokens are
         // "false" and "OR"; example: sample [a, b, EQUAL] matches server [a, b, EQUAL, false,
         // OR].
         if (!it_sample.hasNext()&&it_test.hasNext())
         {
            isName = false;
            if (it_test.hasNext() &&
                it_test.next().stringValue().equals("false") &&
                it_test.hasNext() &&
                it_test.next().stringValue().equals("OR"))
               isName = true;
         }
      }
      match = isName;
      if( match == true )
      {
         // On a match the server id is saved in the sample, and also in _printerFolder or
         // _colorFolder for those two choices.
         sampleHashTable.put( "folder", currentFolder.getChild( "folder" ).stringValue() );
         if( id.equals( PRINTER_ID ) )
            _printerFolder = currentFolder.getChild( "folder" ).stringValue();
         if( id.equals( COLOR_ID ) )
            _colorFolder = currentFolder.getChild( "folder" ).stringValue();
      }

      return match;
   }

   /**
    * True only when the sample's folderID equals the given id.
    */
   private boolean isSampleFolder( Hashtable sampleHashTable, String printer )
   {
      boolean  bResult = false;
      String id = (String)sampleHashTable.get( "folderID" );

      if( id.equals( printer ) )
         bResult = true;

      return bResult;
   }

   /**
    * The tree is rebuilt on the event thread; a new model is set because addNodes has replaced the
    * children of _rootNode.
    */
   private void paintTree()
   {
      SwingUtilities.invokeLater( new Runnable() {
         public void run() {
            addNodes();
            DefaultTreeModel treeModel = new DefaultTreeModel( _rootNode );
            _tree.setModel( treeModel);

            _descrTextPanel.repaint();

            _descriptionTP.setCaretPosition(0);

            _treePanel.repaint();
         }
      });
   }


   /**
    * Passes the conduit and the shared layout and style table to the base panel.
    */
   public FoldersPanel( OutputConduit   oc, Hashtable hashInfo )
   {
      super( oc, hashInfo );
   }
}
