/*
 * Shows and edits the HTTP settings of one or more print-server targets, given as a single id or
 * several ids joined by ';'. The constructor first checks each target's authorization through
 * checkTargetAuthorizedState, which combines a server query with a session list from the local
 * conduit and waits on a latch that dataUpdate or dataRequestFailed releases. One unauthorized
 * target gets a password page whose OK button runs onOk against the password that initialize
 * fetched; several unauthorized targets get only a message; otherwise enableSettingPage builds the
 * check boxes and NUM_LINKS name/URL rows, and refresh requests their values, which arrive in
 * dataUpdate. Edits mark documents or components with a "Changed" property, and synchronize either
 * resets all links when Defaults was pressed or collects the marked values per target and hands
 * them to setData, which writes them in three batches.
 */
package com.dranotia.clientui.device.printserver.httpsettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class HttpSettingsPanel extends MVPanel
                               implements DataListener, ActionListener,
                                          DocumentListener,SetDataListener
{
   /**
    * Number of link rows; server ids number links 1 to NUM_LINKS while the arrays below use
    * indexes 0 to NUM_LINKS-1, so row i maps to link i+1.
    */
   public final static int NUM_LINKS = 6;
   /**
    * Either one target id or several ids separated by ';'; every per-target loop splits it with a
    * StringTokenizer on ';'.
    */
   String _target;
   /**
    * True when _target holds a ';'; selects MDTextField rows, the shared settings source for the
    * regex rules, and the clear-state refresh instead of fetching values.
    */
   boolean _bMulti = false;
   MDCheckBox _httpEnabled;
   MDCheckBox _httpConfig;
   /**
    * Last linkState string reported by dataUpdate for each row, at index i for link i+1.
    */
   String [] _linkState = new String[NUM_LINKS];
   MVPLabel [] _nameLabel;
   JComponent [] _name;
   MVPLabel [] _urlLabel;
   JComponent [] _url;
   /**
    * Regex sources loaded by setRegularExpressionPattern; the syntactic one is applied to each
    * inserted chunk in URLDocument, the semantic one to the whole trimmed URL in
    * validateSemantics.
    */
   String syntacticRegex;
   String semanticRegex;
   Pattern syntacticRegexPattern;
   Pattern semanticRegexPattern;
   Matcher syntacticRegexMatcher;
   Matcher semanticRegexMatcher;
   /**
    * One light per URL row, set green or red by validateSemantics; any red light keeps Apply
    * disabled in changedUpdate.
    */
   IndicatorLight [] _indicatorLight;
   JPanel [] _urlPanel;
   MVPButton _defaultsButton;
   MVPButton _applyButton;
   /**
    * Raised by setDefault and read, then cleared, by the posted work in synchronize, which then
    * resets links instead of writing edits.
    */
   boolean _defaultsSelected = false;
   /**
    * Session list of authorized adapters, keyed by adapter id with the adapter's name as value;
    * dataUpdate replaces it with the local conduit's copy and onOk adds to it and writes it back.
    */
   Hashtable _localConduitDeviceList = new Hashtable();
   /** Counted down when the local conduit has answered the authorized device list. */
   CountDownLatch _localAnswer;
   private LocalConduit _localConduit = LocalConduit.getInstance();
   VisualProxy _devicePasswordPage;
   private JPasswordField _oldPassword = new JPasswordField(17);
   private MVPButton _okButton;
   /**
    * Current value of the general.password setting, stored by initialize and compared in onOk with
    * the typed password in upper case; stays null if initialize found none.
    */
   private String _passwordString;
   /**
    * Starts true in the constructor and becomes false once a second target token is seen, so it
    * means "at most one target".
    */
   private boolean _setFlag;
   /**
    * False when any target failed checkTargetAuthorizedState; together with _setFlag it picks
    * which page the constructor builds.
    */
   private boolean _authorizedFlag;
   private Hashtable _params;
   /**
    * Adapter id for the single target, set by initialize; onOk uses it as the key for the session
    * list and to read the adapter's name.
    */
   private String _adapterName = new String();

   /**
    * Looks up the password for a single, non-SNMP target: it resolves the adapter id, then asks
    * settingManager for the general.password setting and keeps its "current" value. Does nothing
    * when more than one target was given.
    */
   public void initialize()
   {
      if ( _setFlag ) {
         MapElem newSettingInfo = new MapElem();

         ListElem attributeList = new ListElem();

         ListElem attributes = new ListElem();

         // prtSnmp targets are skipped here, matching checkTargetAuthorizedState, which treats
         // them as authorized without a password.
         if ( !_target.startsWith( "deviceFactory.devices.prtSnmp" ) ) {

            if ( _target.startsWith( "deviceFactory.devices.prt" ) ) {
               try {
                  ElementIterator iter =
                     _conduit.getData(_target + ".connectedDevices").iterator();
                  // The loop overwrites on every MapElem child, so the name of the last one wins;
                  // with none, _adapterName stays the empty string.
                  while ( iter.hasNext() ) {
                     Element elem = iter.next();
                     if ( elem instanceof MapElem ) {
                        _adapterName = (elem.getChild("name")).stringValue();
                     }
                  }
               } catch ( Exception ex ) {
                  //disregard
               }
            } else {
               // Any target outside the printer branch is used as its own adapter id.
               _adapterName = _target;
            }

            newSettingInfo.addChild( "typeName",
                          new StringElem( "deviceIdList") );
            attributes.add( new StringElem( _adapterName ) );
            newSettingInfo.addChild( "typeData", attributes );

            newSettingInfo.addChild( "settingType",
                                      new StringElem( "PrintServer") );

            attributeList.add(new StringElem("general.password"));

            try {
               // The argument list is [setting info map, attribute list]; any failure or a reply
               // lacking the expected children leaves _passwordString unchanged.
               Element data = _conduit.callMethod("settingManager",
                                                  "GetSettingInfo",
                                           (new ListElem()).add(newSettingInfo).
                                           add(attributeList));

               if (data instanceof MapElem && data.hasChild("general.password") )
               {
                 MapElem passwordData = (MapElem)data.getChild("general.password");
                 if ( passwordData.hasChild("current") ) {
                   _passwordString = passwordData.getChild("current").stringValue();
                 }
               }
            } catch ( Exception e ){
            }
         }
      }
   }

   /**
    * Runs after the local conduit stores the session list written in onOk, which passes this panel
    * as the listener, and announces the changed local entry.
    */
   public void setDataSucceeded(Vector dataIds)
   {
      _localConduit.notifyLocalEvent("modifiedLocalEntry");
   }

   public void setDataFailed(SetDataException e)
   {
   }

   /**
    * Decides whether one target token is authorized: true for empty or null input and for prtSnmp
    * devices, otherwise true when the server reports the adapter authorized or the session list
    * contains the adapter id. The local request is started first so its answer can arrive while
    * the server query runs.
    */
   boolean checkTargetAuthorizedState( Object o )
   {
      boolean adapterAuthorizedState = false;
      String adapterName = new String();
      String tempTarget = (String)o;

      Vector listenerIds = new Vector(1,1);
      listenerIds.addElement("SessionBased." + "AuthorizedDeviceList");
      // A fresh latch for each call; dataUpdate or dataRequestFailed counts down whichever latch
      // is current.
      _localAnswer = new CountDownLatch(1);
      _localConduit.getData(listenerIds, this);


      if ( ( tempTarget != null ) && ( !tempTarget.equals( "" ) ) ) {

         // Drops the first 22 characters, the length of the prefix deviceFactory.devices., so
         // temp2 starts at the device kind; tokens are expected to be at least that long, as a
         // shorter one makes substring throw before any try.
         String temp2 = tempTarget.substring( 22 );
         if ( ( temp2.startsWith( "prtSnmp" ) ) ) {
            // Returns without waiting for the local answer, so the latch is left for dataUpdate to
            // release later.
            return true;


         }

         // Printer ids are resolved to their adapter the same way initialize does: the name of the
         // last MapElem among connectedDevices.
         if ( ( temp2.startsWith( "prt" ) ) ) {
            try {
               ElementIterator iter =
                  _conduit.getData(tempTarget + ".connectedDevices").iterator();
               while ( iter.hasNext() ) {
                  Element elem = iter.next();
                  if ( elem instanceof MapElem ) {
                     adapterName = (elem.getChild("name")).stringValue();
                  }
               }
            } catch ( Exception ex ) {
               //disregard
            }
         } else {
            adapterName = (String)o;
         }


         try {

            BooleanElem adapterAuthorizedStateElem =
               (BooleanElem)_conduit.getData( adapterName + ".getAdapterAuthorizedState" );
            adapterAuthorizedState = adapterAuthorizedStateElem.booleanValue();
            // the local conduit answers on its own thread, maybe only after the server's answers
            _localAnswer.await();
            // Local authorization is only membership of the adapter id among the session list's
            // keys.
            boolean localAuthorizedState = _localConduitDeviceList.containsKey( adapterName );
            if ( ( adapterAuthorizedState == true ) || ( localAuthorizedState == true ) ) {
               return true;
            } else {
               return false;
            }
         } catch ( Exception e ){
            return false;
         }
      }
      // Reached only for a null or empty argument, which counts as authorized.
      return true;
   }

   /**
    * Handles OK on the password page: a typed password that, in upper case, equals the stored one
    * adds the adapter to the session list, stores that list through the local conduit and replaces
    * the page with the settings page; otherwise an invalid-password message is sent.
    */
   void onOk() {
      MapElem info = new MapElem();

      try {
         // The typed text is upper-cased before comparing, so typing "abc" matches a stored "ABC".
         // With _passwordString still null this call throws into the catch below and the click has
         // no visible effect.
         if ( _passwordString.equals( ( new String( _oldPassword.getPassword() ) ).toUpperCase() ) ) {
            String tempMapKey = _adapterName + ".getName";
            // Reads the adapter's display name from the server; it becomes the value stored under
            // the adapter id.
            String adapterName = _conduit.getData( tempMapKey ).stringValue();
            _localConduitDeviceList.put( _adapterName, adapterName );
            // The whole list, including entries from earlier dataUpdate answers, is written back
            // wrapped in a map under the same SessionBased key that dataUpdate reads.
            info.add( "AuthorizedDeviceList", _localConduitDeviceList );
            Hashtable data = new Hashtable(1);
            data.put("SessionBased." + "AuthorizedDeviceList", info );
            _localConduit.setData(data, this);
            // Clearing the field fires changedUpdate, whose deferred check would also leave OK
            // disabled for an empty field.
            _oldPassword.setText("");
            _okButton.setEnabled(false);
            eventOccurred(this,new String(VisualProxy._labels.getString("SuccessfullyEnteredPasswordForThisSession")),7);

            // Builds the settings page in place of the password page on the same panel.
            enableSettingPage();
         } else {
            eventOccurred(this,new String(VisualProxy._labels.getString("InvalidPassword")),5);

         }
      } catch ( Exception ex ) {
            //disregard
      }
   }

   /**
    * Builds the settings page and then calls refresh to fill it. removeAll drops any password
    * page; revalidate and repaint are queued on the event thread so they run after the new
    * children below are added. Main grid rows: 0 check boxes, 1 separator line, 2 the link rows.
    */
   void enableSettingPage() {
      removeAll();
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            revalidate();
            repaint();
         }
      });


      JPanel main = new JPanel( new GridBagLayout() );
      main.setBackground( Color.white );
      main.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 0.0;
      gridBagConstraints.gridwidth = 3;

      if ( _bMulti )
      {
         JPanel blurbPanel = new JPanel();
         blurbPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,5));
         MVPLabel blurbLabel = new MVPLabel("MultipleDeviceBlurb");
		   Font f = blurbLabel.getFont();
		   blurbLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		   blurbPanel.add(blurbLabel);
         // The blurb goes straight onto this panel in the NORTH slot, above the scroll pane added
         // later in CENTER.
         add(blurbPanel, BorderLayout.NORTH);
      }

      JPanel bindingPanel = new JPanel();
      bindingPanel.setBackground( Color.white );
      bindingPanel.setLayout( new GridBagLayout() );

      GridBagConstraints bindingGridBagConstraints = new GridBagConstraints();
      bindingGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      bindingGridBagConstraints.gridx = 0;
      bindingGridBagConstraints.gridy = 0;
      bindingGridBagConstraints.weighty = 0.0;

      bindingGridBagConstraints.gridx = 0;
      // Two-state labels "Yes" and "No"; actionPerformed marks a box Changed when clicked, and
      // synchronize maps its state 1 to "Yes" and any other state to "No".
      _httpEnabled = new MDCheckBox( "Yes", "No", VisualProxy._labels.getString("HTTPEnabled"));
      _httpEnabled.setBackground( Color.white );
      _httpEnabled.addActionListener( this );
      _httpConfig = new MDCheckBox( "Yes", "No", VisualProxy._labels.getString("HTTPConfigEnabled"));
      _httpConfig.setBackground( Color.white );
      _httpConfig.addActionListener( this );

      bindingGridBagConstraints.gridx = 0;
      bindingPanel.add( _httpEnabled,
                        bindingGridBagConstraints );
      bindingGridBagConstraints.gridx = 1;
      bindingGridBagConstraints.weightx = 1.0;
      bindingGridBagConstraints.insets = new Insets( 0, 10, 0, 0 );
      bindingPanel.add( _httpConfig,
                        bindingGridBagConstraints );

      gridBagConstraints.gridwidth = 1;
      main.add( bindingPanel, gridBagConstraints );

      gridBagConstraints.gridy++;
      JPanel separatorLine = new JPanel();
      separatorLine.setBackground( Color.white );
      separatorLine.setBorder( BorderFactory.createLineBorder( Color.gray ) );
      // getWidth is still 0 before layout, so the preferred size is 0 by 1; the horizontal fill of
      // the grid cell stretches it into a one-pixel line.
      separatorLine.setPreferredSize( new Dimension( separatorLine.getWidth(),
                                                     1 ) );
      gridBagConstraints.insets = new Insets( 5, 0, 0, 5 );
      main.add( separatorLine, gridBagConstraints );

      gridBagConstraints.gridy++;

      // The patterns must be loaded before the URL fields are created and filled, because
      // URLDocument and validateSemantics read them. The link1 rules are applied to every row.
      if ( _bMulti ) {
         setRegularExpressionPattern( _conduit, "link1.link", true );
      } else {
         setRegularExpressionPattern( _conduit, "http.link1.link", false );
      }

      JPanel settingPanel = new JPanel();
      settingPanel.setBackground( Color.white );
      settingPanel.setLayout( new GridBagLayout() );

      bindingGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      bindingGridBagConstraints.gridwidth = 1;
      bindingGridBagConstraints.weighty = 0.0;
      _nameLabel = new MVPLabel[NUM_LINKS];
      _name = new JComponent[NUM_LINKS];
      _urlLabel = new MVPLabel[NUM_LINKS];
      _url = new JComponent[NUM_LINKS];
      _indicatorLight = new IndicatorLight[NUM_LINKS];
      _urlPanel = new JPanel[NUM_LINKS];

      for( int i = 0; i < NUM_LINKS; i++ ) {
         bindingGridBagConstraints.insets = new Insets( 5, 0, 0, 10 );
         // Each link takes two grid rows: row 2i for the name and 2i+1 for the URL, so i = 2 uses
         // rows 4 and 5.
         bindingGridBagConstraints.gridy = i*2;
         bindingGridBagConstraints.gridx = 0;
         bindingGridBagConstraints.weightx = 0.0;
         _nameLabel[i] = new MVPLabel("NameSemicolon");
         settingPanel.add( _nameLabel[i], bindingGridBagConstraints );
         bindingGridBagConstraints.gridx = 1;
         bindingGridBagConstraints.weightx = 1.0;
         if ( _bMulti ) {
            // Multi-target rows use MDTextField, whose clearState is what refresh relies on in
            // that mode.
            _name[i] = new MDTextField( 20 );
            ((MDTextField)_name[i]).setDocument( new NameDocument() );
            ((MDTextField)_name[i]).addDocumentListener( this );
         }
         else {
            _name[i] = new JTextField( 20 );
            // Scroll the field's bounds, less the 5-pixel minimum caret width, into view.
            _name[i].scrollRectToVisible(
                     new Rectangle(_name[i].getBounds().x, _name[i].getBounds().y, _name[i].getBounds().width-5, _name[i].getBounds().height));

            ((JTextField)_name[i]).setDocument( new NameDocument() );
            ((JTextField)_name[i]).getDocument().addDocumentListener( this );
         }
         settingPanel.add( _name[i], bindingGridBagConstraints );

         bindingGridBagConstraints.gridy++;
         bindingGridBagConstraints.gridx = 0;
         bindingGridBagConstraints.weightx = 0.0;
         _urlLabel[i] = new MVPLabel("URLSemicolon");
         settingPanel.add( _urlLabel[i],
                           bindingGridBagConstraints );
         bindingGridBagConstraints.gridx = 1;
         bindingGridBagConstraints.weightx = 1.0;
         bindingGridBagConstraints.insets = new Insets( 5, 0, 10, 0 );
         _urlPanel[i] = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
         _urlPanel[i].setBackground( Color.white );
         // Each URL field gets its own document so its row index can travel with it to
         // changedUpdate.
         URLDocument urlDoc = new URLDocument();
         // linkIndex tells changedUpdate which row's URL to validate; name documents carry no
         // index, so their edits skip validation.
         urlDoc.putProperty("linkIndex",new Integer(i));
         if ( _bMulti ) {
            _url[i] = new MDTextField( 30 );
            ((MDTextField)_url[i]).setDocument( urlDoc );
            ((MDTextField)_url[i]).addActionListener( this );
            ((MDTextField)_url[i]).getDocument().addDocumentListener( this );
         }
         else {
            _url[i] = new JTextField( 30 );
            ((JTextField)_url[i]).setDocument( urlDoc );
            ((JTextField)_url[i]).addActionListener( this );
            ((JTextField)_url[i]).getDocument().addDocumentListener( this );
         }
         _urlPanel[i].add( _url[i] );
         _indicatorLight[i] = new IndicatorLight( Color.green );
         _indicatorLight[i].setBackground( Color.white );
         _urlPanel[i].add( Box.createHorizontalStrut( 10 ) );
         _urlPanel[i].add( _indicatorLight[i] );
         MVPHelpButton urlHelpButton =
            new MVPHelpButton(_urlPanel[i],
                           "HttpLinkURL");
         urlHelpButton.setBackground( Color.white );
         _urlPanel[i].add( Box.createHorizontalStrut( 10 ) );
         _urlPanel[i].add( urlHelpButton );
         settingPanel.add( _urlPanel[i],
                           bindingGridBagConstraints );

      }
      gridBagConstraints.gridwidth = 3;
      gridBagConstraints.weighty = 1.0;
      main.add( settingPanel, gridBagConstraints );

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
      buttonPanel.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
      _defaultsButton = new MVPButton( "Defaults" );
      // In single-target mode Defaults stays disabled until dataUpdate first runs and enables it.
      if( !_bMulti )
      {
         _defaultsButton.setEnabled( false );
      }
      _defaultsButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               // setDefault only raises the flag; the synchronize pass then resets every target's
               // links instead of writing the edited values.
               setDefault();
               synchronize();
            }
         }
      );
      buttonPanel.add( _defaultsButton );

      _applyButton = new MVPButton( "Apply" );
      // Apply starts disabled; actionPerformed enables it unconditionally and changedUpdate
      // enables it only while every light is green.
      _applyButton.setEnabled(false);
      _applyButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               synchronize();
               _applyButton.setEnabled(false);
            }
         }
      );
      buttonPanel.add( _applyButton );
      JScrollPane mainScroll = new JScrollPane( main );
      // getSize is still 0 by 0 because the scroll pane is not laid out yet; BorderLayout gives
      // the CENTER component the remaining space regardless of its preferred size.
      mainScroll.setPreferredSize( mainScroll.getSize() );
      add( mainScroll, BorderLayout.CENTER );
      add( buttonPanel, BorderLayout.SOUTH );
      // Puts the fields in their initial state and, for one target, requests the current values.
      refresh();
   }


   /**
    * Loads the syntactic and semantic regex for attrId and compiles both. One target asks
    * settingManager for the attribute's setting info; several targets read the shared
    * Settings.PrintServer.http map. Either reply must be a map whose attrId child holds
    * syntacticRegex and semanticRegex strings.
    */
   private void setRegularExpressionPattern( OutputConduit src,
                                             String attrId,
                                             boolean bMulti )
   {
      MapElem infoRtnMap = null;
      if( !bMulti )
      {
         MapElem newSettingInfo = new MapElem();

         newSettingInfo.addChild( "typeName",
                                  new StringElem ("deviceIdList"));
         ListElem typeData = new ListElem();

         typeData.add( new StringElem( _target ));
         newSettingInfo.addChild( "typeData", typeData);

         newSettingInfo.addChild( "settingType",
                                  new StringElem ("PrintServer"));

         ListElem attrList = new ListElem();
         attrList.add( new StringElem (attrId));

         try
         {
            infoRtnMap = (MapElem)src.callMethod(
                                           "settingManager",
                                           "GetSettingInfo",
                                           (new ListElem ()).add(
                                                newSettingInfo).add(
                                                attrList));
         }
         catch ( MethodException m )
         {
            m.getMessage();
         }
      }
      else
      {
         try
         {
            infoRtnMap = (MapElem)src.getData ("Settings.PrintServer.http");
         }
         catch ( GetDataException g )
         {
            g.getMessage();
         }
      }
      // A failed call above leaves infoRtnMap null, so this line throws out of the method; the
      // reply is required for the page to be built.
      MapElem detailsMap = (MapElem)infoRtnMap.getChild( attrId );
      syntacticRegex = ((StringElem)detailsMap.getChild( "syntacticRegex" )).stringValue();
      semanticRegex = ((StringElem)detailsMap.getChild( "semanticRegex" )).stringValue();
      try
      {
         // If either pattern fails to compile, the fields keep whatever patterns they held before,
         // which is null the first time.
         syntacticRegexPattern = Pattern.compile(syntacticRegex);
         semanticRegexPattern = Pattern.compile(semanticRegex);
      }
      catch (PatternSyntaxException pse)
      {
         pse.getMessage();
      }
   }

   /**
    * Resets the page to its waiting state. With several targets the boxes and fields are cleared
    * and left editable, and no values are fetched. With one target everything is disabled with
    * "--" placeholders and the values are requested; dataUpdate re-enables each control whose
    * value arrives.
    */
   public void refresh() {
      if ( _bMulti ){
         _httpEnabled.clearState();
         _httpEnabled.setEnabled( true );
         _httpConfig.clearState();
         _httpConfig.setEnabled( true );
      }
      else {
         _httpEnabled.setSelected( false );
         _httpEnabled.setEnabled( false );
         _httpConfig.setSelected( false );
         _httpConfig.setEnabled( false );
      }
      for( int i = 0; i < NUM_LINKS; i++ ) {
         // The document listener is removed around each programmatic change so clearing or the
         // placeholder is not recorded as a user edit.
         if ( _bMulti ){
            ((MDTextField)_name[i]).getDocument().removeDocumentListener( this );
            ((MDTextField)_name[i]).clearState();
            ((MDTextField)_name[i]).addDocumentListener( this );
            ((MDTextField)_url[i]).getDocument().removeDocumentListener( this );
            ((MDTextField)_url[i]).clearState();
            ((MDTextField)_url[i]).addDocumentListener( this );
         }
         else {
            ((JTextField)_name[i]).getDocument().removeDocumentListener( this );
            ((JTextField)_name[i]).setText( "--" );
            _name[i].setEnabled( false );
            ((JTextField)_name[i]).getDocument().addDocumentListener( this );
            ((JTextField)_url[i]).getDocument().removeDocumentListener( this );
            ((JTextField)_url[i]).setText( "--" );
            _url[i].setEnabled( false );
            ((JTextField)_url[i]).getDocument().addDocumentListener( this );
         }
      }
      if ( !_bMulti ) {
         // Capacity 3*NUM_LINKS + 3 = 21: the type, the two enable flags, and label, url and
         // linkState for each of the six links.
         Vector v = new Vector( 3*NUM_LINKS + 3, 3 );
         v.addElement( _target + ".configuration.httpSettings.type" );
         v.addElement( _target + ".configuration.httpSettings.httpEnabled" );
         v.addElement( _target + ".configuration.httpSettings.httpConfigEnabled" );
         // Server link numbers run 1 to NUM_LINKS, so the first id built is
         // <target>.configuration.httpSettings.httpLinks.1.label.
         for ( int i = 1; i < NUM_LINKS+1; ++i ){
            v.addElement( _target + ".configuration.httpSettings.httpLinks." + i + ".label" );
            v.addElement( _target + ".configuration.httpSettings.httpLinks." + i + ".url" );
            v.addElement( _target + ".configuration.httpSettings.httpLinks." + i + ".linkState" );
         }
         eventOccurred(this,new String(),3);
         // Asynchronous request; the values arrive in dataUpdate with this panel as listener.
         _conduit.getData( v, this );
      }
   }

   /**
    * Receives both the local conduit's session list and the server's HTTP values. The session part
    * runs at once on the calling thread so the latch awaited in checkTargetAuthorizedState is
    * released; all widget updates are queued on the event thread.
    */
   public void dataUpdate( final Hashtable result )
   {
      MapElem authorizedDeviceList = (MapElem)result.get("SessionBased." + "AuthorizedDeviceList");
      if (authorizedDeviceList != null && authorizedDeviceList.hasChild("AuthorizedDeviceList")) {
         // Replaces the whole session list with the stored Hashtable, dropping entries held only
         // in this panel.
         _localConduitDeviceList = (Hashtable) ((Element)authorizedDeviceList).getChild("AuthorizedDeviceList").objectValue();
      }
      if (authorizedDeviceList != null) {
         // Released whenever the session key is present, even without an inner list, so the
         // waiting check then sees the previous list.
         _localAnswer.countDown();
      }

      // Copied to a final local so the Runnable below can build the result keys.
      final String device = _target;
      SwingUtilities.invokeLater(
         new Runnable() {
         public void run() {
            if (_defaultsButton != null) {
               _defaultsButton.setEnabled(true);
            }
            // Each value is applied only if present; anything missing keeps the disabled "--"
            // state left by refresh.
            if ( result.containsKey( device + ".configuration.httpSettings.httpEnabled" ) )
            {
               _httpEnabled.setEnabled( true );
               String enabled = ((Element)result.get( device + ".configuration.httpSettings.httpEnabled")).stringValue();
               _httpEnabled.setSelected( enabled.equals("Yes" ) );
            }
            // HTTP Config is enabled only when the reported type equals one specific capabilities
            // string and a config value was returned; otherwise it stays disabled.
            if ( ( result.containsKey( device + ".configuration.httpSettings.type") ) &&
                 ((Element)result.get( device + ".configuration.httpSettings.type")).stringValue().equals("LexMarkNetHttpCapabilitiesVer2") &&
                 ( result.containsKey( device + ".configuration.httpSettings.httpConfigEnabled")) )
            {
               _httpConfig.setEnabled( true );
               String enabled = ((Element)result.get( device + ".configuration.httpSettings.httpConfigEnabled")).stringValue();
               _httpConfig.setSelected( enabled.equals("Yes" ) );
            }

            for( int i = 0; i < NUM_LINKS; i++ )
            {
               // Result keys use the 1-based link number, hence i+1 for array index i.
               if ( result.containsKey( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState") ) {
                  _linkState[i] = ((Element)result.get( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState")).stringValue();
               }
               if ( result.containsKey( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".label" ) ) {
                  _nameLabel[i].setEnabled(true);
                  String name = ((Element)result.get( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".label")).stringValue();
                  // Detach the listener while setting the text so it isn't reported as an edit.
                  JTextField txtField =  (JTextField)_name[i];
                  txtField.getDocument().removeDocumentListener(HttpSettingsPanel.this);
                  txtField.setText(name);
                  txtField.getDocument().addDocumentListener(HttpSettingsPanel.this);
                  _name[i].setEnabled(true);
               }
               if ( result.containsKey( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".url" ) ){
                  _urlLabel[i].setEnabled(true);
                  String url = ((Element)result.get( device + ".configuration.httpSettings.httpLinks." + (i+1) + ".url")).stringValue();

                  // Detach the listener while setting the text so it isn't reported as an edit.
                  JTextField txtField =  (JTextField)_url[i];
                  txtField.getDocument().removeDocumentListener(HttpSettingsPanel.this);
                  txtField.setText(url);
                  txtField.getDocument().addDocumentListener(HttpSettingsPanel.this);
                  _url[i].setEnabled(true);
               }
            }
         }
      });
   }

   /**
    * Releases the latch so a failed session-list request cannot block the authorization check
    * forever; when the server request fails instead, the extra countDown on a released latch does
    * nothing.
    */
   public void dataRequestFailed( GetDataException e )
   {
      _localAnswer.countDown();
   }

   /**
    * The conduit work runs inside a Runnable given to _conduit.post, and sListener gets exactly
    * one success or failure call at its end. With Defaults pressed, each target's links are reset
    * on the device; otherwise the marked check boxes and fields are collected per target and
    * passed to setData.
    */
   public void synchronize( final SynchronizationListener sListener )
   {
      _conduit.post( new Runnable() {
         public void run() {
            boolean bError = false;
            if (_defaultsSelected) {
               StringTokenizer multiTarget =
                  new StringTokenizer(_target, ";");
               while ( multiTarget.hasMoreTokens() ) {
                  String targetIP = multiTarget.nextToken();
                  // Each target's name is read first so the progress messages can name it; a
                  // target whose name cannot be read is skipped without setting bError.
                  String pracName = "";
                  try {
                     pracName = _conduit.callMethod( targetIP, "getName" ).
                        stringValue();
                     eventOccurred(HttpSettingsPanel.this,
                                   MessageFormat.format(
                                      VisualProxy._labels.getString("SettingLinksToDefaultX"),
                                      pracName),
                                   7);
                     try {
                        // resetAllLinks is called on the target's httpSettings object; its failure
                        // is reported and sets bError but the loop goes on with the next target.
                        _conduit.callMethod(targetIP+
                                            ".configuration.httpSettings",
                                            "resetAllLinks");
                        eventOccurred(HttpSettingsPanel.this,
                                      MessageFormat.format(
                                         VisualProxy._labels.getString(
                                            "FinishedSettingLinksToDefaultX"),
                                         pracName),
                                      7);
                     } catch (MethodException me) {
                        eventOccurred(HttpSettingsPanel.this,
                                      MessageFormat.format(
                                         VisualProxy._labels.getString("ErrorSettingLinksToDefaultX"), 
                                         pracName),
                                      5);
                        bError = true;                        
                     }
                  } catch (MethodException me) {
                     // targets whose name can't be read are skipped
                  }
               }
               // refresh runs on the event thread and, for one target, fetches the values the
               // reset produced.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     refresh();
                  }
               });
               // After a reset all lights are green and the Changed markers of the fields are
               // cleared, so the reset values are not treated as edits.
               setAllIndicatorLightsGreen();
               for ( int i = 0; i < NUM_LINKS; ++i )
               {
                  if ( _bMulti )
                  {
                     ((MDTextField)_name[i]).getDocument().putProperty("Changed", null);
                     ((MDTextField)_url[i]).getDocument().putProperty("Changed", null);
                  }
                  else
                  {
                     ((JTextField)_name[i]).getDocument().putProperty("Changed", null);
                     ((JTextField)_url[i]).getDocument().putProperty("Changed", null);
                  }
               }
               _defaultsSelected = false;
            } else {
               // ids collects server ids whose current values must be fetched; httpInfo maps each
               // target id to its linkInfo table.
               Vector ids = new Vector( 10, 5 );
               Hashtable httpInfo = new Hashtable( 10, 5 );

               StringTokenizer multiTarget = new StringTokenizer( _target, ";" );
               // httpInfo collects the values of all targets.
               while ( multiTarget.hasMoreTokens() ) {
                  String targetIP = multiTarget.nextToken();

                  // The same edited values from the one set of widgets are applied to every
                  // target.
                  Hashtable linkInfo = new Hashtable( 3, 1 );
                  if ( _httpEnabled.getClientProperty("Changed") != null ) {
                     // getState 1 becomes "Yes"; any other state becomes "No".
                     linkInfo.put( "httpEnabled", ( _httpEnabled.getState() == 1 ? "Yes" : "No" ) );
                  }
                  if ( _httpConfig.getClientProperty("Changed") != null ) {
                     linkInfo.put( "httpConfig", ( _httpConfig.getState() == 1 ? "Yes" : "No" ) );
                  }
                  // There can be NUM_LINKS links worth of link info.  We'll
                  // first check to see which of those values have changed.
                  // Then we'll fill in any values for those links which were
                  // not changed.
                  Hashtable valuesHeld = new Hashtable( NUM_LINKS, 3 );

                  // Link j reaches the server as link j+1. Example: only the URL of row 2 changed
                  // for target T gives {url, state}, and
                  // T.configuration.httpSettings.httpLinks.3.label is added to ids so setData can
                  // write the label with its current value.
                  for ( int j = 0; j < NUM_LINKS; ++j ) {
                     boolean isChanged = false;
                     Hashtable tmpHashTable = new Hashtable(3, 1);

                     if ( _name[j] instanceof JTextField &&
                          ( ((JTextField)_name[j]).getDocument().getProperty("Changed") != null ) ) {
                        tmpHashTable.put( "label", ((JTextField)_name[j]).getText() );
                        isChanged = true;
                     } else if ( _name[j] instanceof MDTextField &&
                          ( ((MDTextField)_name[j]).getDocument().getProperty("Changed") != null ) ) {
                        tmpHashTable.put( "label", ((MDTextField)_name[j]).getText() );
                        isChanged = true;
                     }

                     if ( _url[j] instanceof JTextField &&
                          ( ((JTextField)_url[j]).getDocument().getProperty("Changed") != null ) ) {
                        tmpHashTable.put( "url", ((JTextField)_url[j]).getText() );
                        isChanged = true;
                     } else if ( _url[j] instanceof MDTextField &&
                          ( ((MDTextField)_url[j]).getDocument().getProperty("Changed") != null ) ) {
                        tmpHashTable.put( "url", ((MDTextField)_url[j]).getText() );
                        isChanged = true;
                     }

                     // The check runs before "state" is added, so a map holding only "label" or
                     // only "url" adds the missing id; a link with both changed adds nothing.
                     if ( !tmpHashTable.isEmpty() && !tmpHashTable.containsKey( "label" ) ) {
                        ids.addElement(targetIP + ".configuration.httpSettings.httpLinks." + (j+1) + ".label");
                     }
                     if ( !tmpHashTable.isEmpty() && !tmpHashTable.containsKey( "url" ) ) {
                        ids.addElement(targetIP + ".configuration.httpSettings.httpLinks." + (j+1) + ".url");
                     }
                     if ( isChanged ) {
                        // Any edited link is written with the state "Custom Link On".
                        tmpHashTable.put( "state", "Custom Link On" );
                     }
                     if( !tmpHashTable.isEmpty() ) {
                        // The key is the 0-based row index as a string, "0" to "5", which setData
                        // reads back the same way.
                        valuesHeld.put( Integer.toString( j ), tmpHashTable );
                     }
                  }
                  if ( !valuesHeld.isEmpty() ){
                     linkInfo.put( "links", valuesHeld );
                  }
                  // Every target gets an entry even with nothing changed, so httpInfo is non-empty
                  // whenever _target has a token; setData then skips empty batches.
                  httpInfo.put( targetIP, linkInfo );
               }
               // The Changed markers are cleared after collecting and before writing, whatever the
               // outcome of the write.
               _httpEnabled.putClientProperty("Changed", null);
               _httpConfig.putClientProperty("Changed", null);
               for ( int i = 0; i < NUM_LINKS; ++i )
               {
                  if ( _bMulti )
                  {
                     ((MDTextField)_name[i]).getDocument().putProperty("Changed", null);
                  }
                  else
                  {
                     ((JTextField)_name[i]).getDocument().putProperty("Changed", null);
                  }

                  if ( _bMulti )
                  {
                     ((MDTextField)_url[i]).getDocument().putProperty("Changed", null);
                  }
                  else
                  {
                     ((JTextField)_url[i]).getDocument().putProperty("Changed", null);
                  }
               }
               // ids holds the unchanged label/url ids of edited links; their
               // current values are fetched so each link is written whole.
               // null is passed when there are none.
               if ( !httpInfo.isEmpty() )
               {
                  try
                  {
                     eventOccurred(HttpSettingsPanel.this,VisualProxy._labels.getString("SettingLinks"),7);
                     // The missing label or URL values are fetched in one synchronous call and
                     // passed as values; null means no link needed filling.
                     setData( httpInfo, ( ( !ids.isEmpty() ) ? _conduit.getData( ids ) :
                                          null ) );
                  eventOccurred(HttpSettingsPanel.this,VisualProxy._labels.getString("FinishedSettingLinks"),7);
                  }
                  catch ( OutputConduitException oc )
                  {
                  eventOccurred(HttpSettingsPanel.this,VisualProxy._labels.getString("ErrorSettingLinks"),5);
                     bError = true;
                  }
               }
            }
            // sListener hears failure if any reset or write failed, otherwise success.
            if ( bError )
            {
               sListener.synchronizationFailed( HttpSettingsPanel.this );
            }
            else
            {
               sListener.synchronizationSucceeded( HttpSettingsPanel.this );
            }
         }
      } );
      eventOccurred(HttpSettingsPanel.this,new String(),3);
   }

   /**
    * Turns the per-target tables from synchronize into server ids and writes them as three batches
    * in a fixed order: enable flags, then link states, then labels and URLs, skipping empty
    * batches. For a link given only a URL, the label comes from values. Example: row "2" of target
    * T with {url "u", state} and values holding T...httpLinks.3.label = "Docs" writes label
    * "Docs", url "u" and linkState "Custom Link On" for link 3.
    */
   public void setData( Hashtable httpInfo, Hashtable values ) throws SetDataException
   {
      boolean getInitialValues = true;
      // Without values, a link's unchanged label or URL is simply not written.
      if ( values == null )
      {
         getInitialValues = false;
      }

      // notify the local entry that the printer may be changing
      _localConduit.notifyLocalEvent("modifiedLocalEntry");

      Hashtable attributes = new Hashtable( 10, 5 );
      Hashtable modifiedLinks = new Hashtable( 10, 5 );
      Hashtable linkStates = new Hashtable( 10, 5 );
      // Data is in the form <targetIP(String), target Information(Hashtable)>.
      Enumeration targetEnum = httpInfo.keys();
      while ( targetEnum.hasMoreElements() )
      {
         // Get the target IP, and its respective information.
         String target = (String) targetEnum.nextElement();
         Hashtable tempHttpInfo = (Hashtable)httpInfo.get(target);
         // httpInfo is keyed "httpEnabled" and "httpConfig", the latter written as
         // httpConfigEnabled on the server.
         String enabled = (String) tempHttpInfo.get( "httpEnabled" );
         if ( enabled != null )
         {
            attributes.put( target + ".configuration.httpSettings.httpEnabled",
                            new StringElem( enabled ) );
         }
         enabled = (String) tempHttpInfo.get( "httpConfig" );
         if ( enabled != null )
         {
            attributes.put(
               target + ".configuration.httpSettings.httpConfigEnabled",
               new StringElem( enabled ) );
         }
         if ( tempHttpInfo.containsKey( "links" ) )
         {
            Hashtable links = (Hashtable) tempHttpInfo.get( "links" );
            for( int i = 0; i < NUM_LINKS; ++i )
            {
               // Rows are looked up by the string of the 0-based index, matching synchronize;
               // absent rows are skipped.
               Hashtable tmpHashtable = (Hashtable) links.get( Integer.toString( i ) );
               if ( tmpHashtable != null )
               {
                  String propertyName = (String) tmpHashtable.get( "label" );
                  if ( propertyName == null && getInitialValues )
                  {
                     StringElem initVals = (StringElem)values.get( target + ".configuration.httpSettings.httpLinks." + (i+1) + ".label" );
                     // If the fetched value is missing too, that label is not written.
                     if ( initVals != null )
                     {
                        propertyName = initVals.stringValue();
                     }
                  }
                  if ( propertyName != null )
                  {
                     modifiedLinks.put( target + ".configuration.httpSettings.httpLinks." + (i+1) + ".label",
                                        new StringElem( propertyName ) );
                  }
                  propertyName = (String) tmpHashtable.get( "url" );
                  if ( propertyName == null && getInitialValues )
                  {
                     StringElem initVals = (StringElem)values.get( target + ".configuration.httpSettings.httpLinks." + (i+1) + ".url" );
                     if ( initVals != null )
                     {
                        propertyName = initVals.stringValue();
                     }
                  }
                  if ( propertyName != null )
                  {
                     modifiedLinks.put( target + ".configuration.httpSettings.httpLinks." + (i+1) + ".url",
                                        new StringElem( propertyName ) );
                  }
                  // Only edited links carry a state, so only they get a linkState write.
                  propertyName = (String) tmpHashtable.get( "state" );
                  if ( propertyName != null )
                  {
                     linkStates.put( target + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState",
                                     new StringElem( propertyName ) );
                  }
               }
            }
         }
      }
      if( attributes.size() > 0 )
      {
         _conduit.setData( attributes );
      }
      if( linkStates.size() > 0 )
      {
         _conduit.setData( linkStates );
      }
      if( modifiedLinks.size() > 0 )
      {
         _conduit.setData( modifiedLinks );
      }
   }

   /**
    * Only raises the flag; the reset happens in the next synchronize pass.
    */
   public void setDefault() {
      _defaultsSelected = true;
   }

   /**
    * Receives clicks on the two check boxes and Enter in URL fields, marks the source with a
    * non-null Changed client property, and enables Apply without looking at the indicator lights.
    */
   public void actionPerformed(ActionEvent e) {
      // The check boxes and URL fields report here as well; any non-null
      // object marks the source as changed.
      ( (JComponent) e.getSource()).putClientProperty( "Changed", new Object() );
      eventOccurred(this,new String(),2);

      _applyButton.setEnabled(true);
   }

   /**
    * Insert and remove events go through changedUpdate so every edit marks its document.
    */
   public void insertUpdate(DocumentEvent e) {
      changedUpdate( e );
   }

   public void removeUpdate(DocumentEvent e) {
      changedUpdate( e );
   }

   /**
    * Handles edits in name, URL and password documents. It marks the document Changed, validates a
    * URL row when the document carries a linkIndex, updates the password page's OK button on the
    * event thread, and on the settings page enables Apply only while every light is green.
    */
   public void changedUpdate(DocumentEvent e) {
      e.getDocument().putProperty("Changed", new Object() );
      // Notify this component is changed.
      eventOccurred(this,new String(),2);

      if ( e.getDocument().getProperty("linkIndex") != null )
      {
         validateSemantics( ((Integer)e.getDocument().getProperty("linkIndex")).intValue() );
      }

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // The OK button only exists on the password page.
            if (_okButton != null && _oldPassword != null) {
               _okButton.setEnabled(_oldPassword.getText().length() > 0);
               repaint();
            }
         }
      });
      // _indicatorLight is null while the password page is shown, so the Apply logic is skipped
      // there.
      if ( _indicatorLight != null ){
         if ( areAllIndicatorLightsGreen() ) {
            _applyButton.setEnabled( true );
         } else {
            _applyButton.setEnabled( false );
         }
      }
   }

   /**
    * Sets row index's light from the trimmed URL: an empty URL is green, otherwise green only when
    * the semantic pattern matches the entire string, since matches requires a full match.
    */
   private void validateSemantics( int index ){
      String url = ((JTextField)_url[index]).getText().trim();
      if ( url.equals("") ){
         _indicatorLight[index].setColor(Color.green);
      } else {
         semanticRegexMatcher = semanticRegexPattern.matcher(url);
         boolean isMatch = semanticRegexMatcher.matches();
         if (isMatch) {
            _indicatorLight[index].setColor(Color.green);
         }
         else  {
            _indicatorLight[index].setColor(Color.red);
         }
      }
   }

   /**
    * Compares by reference with Color.red, which is the only red used by setColor in this class,
    * and stops at the first red light.
    */
   private boolean areAllIndicatorLightsGreen(){
      boolean bAllGreen = true;
      for ( int i = 0; i < NUM_LINKS; ++i )
      {
         if ( _indicatorLight[i].getColor() == Color.red )
         {
            bAllGreen = false;
            break;
         }
      }
      return bAllGreen;
   }
   /***
    * Resets every indicator light to green.
    */
   final void setAllIndicatorLightsGreen()
   {
      // Run after a link reset, when the fields no longer hold the edited URLs.
      for ( int i = 0; i < NUM_LINKS; ++i )
      {
         _indicatorLight[i].setColor(Color.green);
      }
   }

  /**
   * Creates a HttpSettingsPanel.
   * HttpSettingsPanel is the panel used to view and change the HTTP
   * settings of a print server.  It allows the user to view and change the HTTP Enabled
   * status, HTTP Config Enabled status, and the HTTP links.
   *
   * @param conduit the conduit through which data can be exchanged
   * @param params a Hashtable containing signifiers for the node in the tree
   * to display
   */
  public HttpSettingsPanel(OutputConduit conduit, Hashtable params) {
      super(conduit);
      // params must hold a "Target" string; the next line uses it unguarded.
      _target = (String)params.get("Target");
      _params = params;
    _bMulti = (_target.indexOf(";")!=-1);

    setLayout( new BorderLayout() );

      int userInput = 0;
      _setFlag = true;
      _authorizedFlag = true;

      // Each token is checked in order until the first unauthorized one; every check may block
      // while waiting for the local conduit.
      StringTokenizer isAuthorized = new StringTokenizer( _target, ";" );
      while ( isAuthorized.hasMoreTokens() ) {
         if ( checkTargetAuthorizedState( isAuthorized.nextToken() ) == false ) {
            _authorizedFlag = false;
            break;
         }
      }

      // Counts tokens only until a second one appears, which clears _setFlag.
      StringTokenizer multiTargets = new StringTokenizer( _target, ";" );

      while ( multiTargets.hasMoreTokens() ) {
         userInput++;
         multiTargets.nextToken();
         if ( userInput > 1 ) {
            _setFlag = false;
            break;
         }
      }

      // One unauthorized target gets the password page; the field's document listener routes
      // typing to changedUpdate, which enables OK for non-empty text.
      if ( ( _setFlag ) && ( !_authorizedFlag ) ) {
         JPanel main = new JPanel( new GridBagLayout() );
         main.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
         main.setBackground( Color.white );
         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
         gridBagConstraints.gridx = 0;
         gridBagConstraints.gridy = 0;
         gridBagConstraints.weightx = 1.0;
         gridBagConstraints.weighty = 1.0;
         gridBagConstraints.gridwidth = 3;
         main.add( new MVPLabel("UnauthorizeddeviceSingle"),
                gridBagConstraints );


         JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
         topPanel.setBackground( Color.white );
         topPanel.add( new MVPLabel("DevicePassword"));
         _oldPassword.getDocument().addDocumentListener( this );
         topPanel.add( _oldPassword );
         gridBagConstraints.gridx = 0;
         gridBagConstraints.gridy++;
         gridBagConstraints.gridy++;
         gridBagConstraints.gridwidth = 1;
         main.add( topPanel, gridBagConstraints );
         this.add( main, BorderLayout.NORTH );

         JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.setBackground( Color.white );
        _okButton = new MVPButton( "Ok", 1 );
        _okButton.setEnabled(false);
        _okButton.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent evt ) {
                    onOk();
                }
            }
        );
        buttonPanel.add( _okButton );
        this.add( buttonPanel, BorderLayout.CENTER );
         // Layout refresh and focus request are queued on the event thread so they run after the
         // components are added.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               revalidate();
               repaint();
               _oldPassword.requestFocus();
            }
         });

      }
      else if ( ( !_setFlag ) && ( !_authorizedFlag ) ) {
         JPanel main = new JPanel( new GridBagLayout() );
         main.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
         main.setBackground( Color.white );
         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
         gridBagConstraints.gridx = 0;
         gridBagConstraints.gridy = 0;
         gridBagConstraints.weightx = 1.0;
         gridBagConstraints.weighty = 1.0;
         main.add( new MVPLabel("Oneormoreunauthorizeddevices"),
                gridBagConstraints );
         this.add( main, BorderLayout.NORTH );
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               revalidate();
               repaint();
            }
         });
      }
      else {
         // All targets authorized, one or many: the settings page is built directly.
         enableSettingPage();
      }
  }

  /**
   * Accepts an insertion only when the resulting text stays within 127 characters and the inserted
   * chunk alone fully matches the syntactic pattern; rejected inserts are dropped silently and
   * fire no document event. Typing checks one character at a time, a paste checks the whole pasted
   * string. Example: 120 characters plus an 8-character paste gives 128 and is refused.
   */
  class URLDocument extends PlainDocument {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
         // The would-be text is assembled only to measure its length; the pattern is applied to
         // str alone.
         if( ( getText( 0, offs ) + str + getText( offs, getLength() - offs ) ).length() <= 127 ) {
            syntacticRegexMatcher =
               syntacticRegexPattern.matcher(str);
            if ( syntacticRegexMatcher.matches()) {
               super.insertString(offs, str, a);
            }
         }
      }
  }

  /**
   * Same 127-character limit as URLDocument, with no pattern check on names.
   */
  class NameDocument extends PlainDocument {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
         if( ( getText( 0, offs ) + str + getText( offs, getLength() - offs ) ).length() <= 127 ) {
            super.insertString(offs, str, a);
         }
      }
  }
}
