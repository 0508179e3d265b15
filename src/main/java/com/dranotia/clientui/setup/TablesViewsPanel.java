/*
 * Builds a setup step that shows a title, a description and a tabbed pane holding a table setup
 * panel and a view setup panel, both obtained as proxies from the conduit. eventOccurred tracks
 * each sub-panel's last status code (9 or 10) in _stepStatus and reports 10 upward only when
 * neither holds 9, and only after the step has been shown. An event of type 0 carrying this step's
 * "Step" name marks the step viewed and announces the selected tab's panel name; tab switches
 * reach the same path through stateChanged. initialize must be called after construction to
 * register the listeners and seed the statuses, and shutDown removes them again.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class TablesViewsPanel extends MVPanel implements ChangeListener {

  /**
   * Hashtable containing the width and height requirements for the GUI and
   * descriptive strings.
   */
  Hashtable _extraInfo;

  /**
   * True once this step has been shown.
   */
  boolean _viewed;

  /**
   * Keys are the panel names and values are the last status codes reported
   * by those panels.
   */
  Hashtable _stepStatus;

  /**
   * The table setup proxy.
   */
  VisualProxy _tableProxy;

  /**
   * The view setup proxy.
   */
  VisualProxy _viewProxy;

  /**
   * JTabbedPane which contains the table and view setup panels.
   */
  JTabbedPane _tabbedPane;

  /**
   * Builds the panel for setting up custom tables and views.
   * @param conduit The conduit to the server
   * @param extraInfo Hashtable of client info
   */
  public TablesViewsPanel( OutputConduit conduit, Hashtable extraInfo ) {

    super( conduit );
    // Holds one entry per sub-panel, keyed by the name each panel returns from getPanelName.
    _stepStatus = new Hashtable( 2 );
    _viewed = false;
    // Created before buildPanel runs, because buildPanel adds both sub-panels to it as tabs.
    _tabbedPane = new JTabbedPane( SwingConstants.TOP );
    _extraInfo = extraInfo;
    // Must follow the _extraInfo assignment, since buildPanel reads fonts, sizes and text from it.
    buildPanel();

  }

  /**
   * Returns true when it needs to continue propagating an event.
   * @param event The event source
   * @param eventData The event data
   * @param eventType The type of event
   * @return boolean
   */
  public boolean eventOccurred( Object event, Object eventData,
                                int eventType ) {

    // The casts rely on buildPanel having requested SetupPanel classes for both proxies.
    String tableName = ((SetupPanel)_tableProxy).getPanelName();
    String viewName = ((SetupPanel)_viewProxy).getPanelName();
    boolean finished = true, statusEvent = false;

    // A status event whose data names neither sub-panel leaves _stepStatus unchanged but still
    // recomputes the overall result.
    if ( eventType == 10 || eventType == 9 ) {

      statusEvent = true;
      if ( eventData instanceof String ) {

        if ( eventData.equals( tableName ) )
          _stepStatus.put( tableName, new Integer( eventType ) );
        else
          if ( eventData.equals( viewName ) )
          _stepStatus.put( viewName, new Integer( eventType ) );

      }

      // The step is finished only if no panel reported a bad return.
      Enumeration keys = _stepStatus.keys();
      // Any single 9 clears finished; for example, table at 10 and view at 9 yields false, so 9 is
      // reported upward.
      while ( keys.hasMoreElements() ) {

        String key = (String)keys.nextElement();
        if ( ( (Integer)_stepStatus.get( key ) ).intValue() == 9 )
          finished = false;

      }

    } else
      if ( eventType == 0 &&
           eventData instanceof String &&
           eventData.equals( _extraInfo.get( "Step" ) ) ) {

      // Nothing resets _viewed, so once the step is shown it counts as viewed until shutdown.
      if ( _viewed == false )
        _viewed = true;
      int selectedIndex = _tabbedPane.getSelectedIndex();
      String panelName = ( (SetupPanel) _tabbedPane.getComponentAt(
                           selectedIndex ) ).getPanelName();
      // Returns at once with this panel as the source, so a step event never reaches the status
      // logic below.
      return super.eventOccurred( this, new String( panelName ), 0 );

    }

    // Before the step has been viewed, status events are absorbed and true is returned without
    // notifying the superclass.
    if ( statusEvent == true) {

      if ( _viewed == true ) {

        if ( finished == true )
          return super.eventOccurred( this, eventData, 10 );
        else
          return super.eventOccurred( this, eventData, 9 );

      } else
        return true;

    } else
      return super.eventOccurred( event, eventData, eventType );

  }

  /**
   * Initialize the proxy.
   */
  public void initialize() {

    // Event types 4 through 8 from either sub-panel land in eventOccurred and fall through to the
    // superclass with their original source and type.
    for ( int i = 4; i <= 8; i++ ) {

      _tableProxy.registerForEvent( i, this );
      _viewProxy.registerForEvent( i, this );

    }
    _tableProxy.registerForEvent( 10, this );
    _tableProxy.registerForEvent( 9, this );
    // Type 0 events raised here are passed down to each sub-panel.
    registerForEvent( 0, _tableProxy );
    _viewProxy.registerForEvent( 10, this );
    _viewProxy.registerForEvent( 9, this );
    registerForEvent( 0, _viewProxy );
    _tabbedPane.addChangeListener( this );
    // Seeding with 3 means neither panel counts as failing until it reports 9.
    _stepStatus.put( ((SetupPanel)_tableProxy).getPanelName(),
                     new Integer( 3 ) );
    _stepStatus.put( ((SetupPanel)_viewProxy).getPanelName(),
                     new Integer( 3 ) );

  }

  /**
   * Do any clean up operations before the panel shuts down.
   */
  public void shutDown() {

    // Mirrors initialize, so every registration made there is removed.
    for ( int i = 4; i <= 8; i++ ) {

      _tableProxy.unregisterForEvent( i, this );
      _viewProxy.unregisterForEvent( i, this );

    }
    _tableProxy.unregisterForEvent( 10, this );
    _tableProxy.unregisterForEvent( 9, this );
    unregisterForEvent( 0, _tableProxy );
    _viewProxy.unregisterForEvent( 10, this );
    _viewProxy.unregisterForEvent( 9, this );
    unregisterForEvent( 0, _viewProxy );
    _tabbedPane.removeChangeListener( this );
    // Sub-panels are shut down after their listeners are removed, and the superclass last.
    _tableProxy.shutDown();
    _viewProxy.shutDown();
    super.shutDown();

  }

  public void stateChanged( ChangeEvent event ) {

    // A tab change is turned into a step event carrying this step's name, so it passes the name
    // check in eventOccurred and announces the newly selected panel.
    eventOccurred( this, new String( (String)_extraInfo.get( "Step" ) ),
                   0 );

  }

  /**
   * Synchronizes the table and view panels if this step has been shown.
   * @param sListener The synchronization listener
   */
  public void synchronize( SynchronizationListener sListener ) {

    // Nothing is synchronized for a step the user never opened.
    if ( _viewed == true ) {

      _tableProxy.synchronize( sListener );
      _viewProxy.synchronize( sListener );

    }

  }

  /**
   * Builds the panel GUI.
   */
  private void buildPanel() {

    setBorder( BorderFactory.
               createEmptyBorder( 5, 5, 5, 5 ) );

    setLayout( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    Font font = (Font)_extraInfo.get( "bigFont" );
    Font regularFont = (Font)_extraInfo.get( "font" );
    // extraInfo must contain a Boolean under "notEnoughHeight"; a missing key fails here when
    // unboxed.
    boolean notEnoughHeight =
      ( (Boolean)_extraInfo.get( "notEnoughHeight" ) ).booleanValue();
    String stepStr = (String)_extraInfo.get( "stepText" );
    String titleStr = VisualProxy._labels.getString( "Setup.TablesViews" );

    JLabel topLabel = new JLabel( stepStr + titleStr );
    topLabel.setFont( font );
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    add( topLabel, gbc );

    JPanel descrPanel = new JPanel( new BorderLayout() );
    descrPanel.setBorder( BorderFactory.createEmptyBorder( 3, 0, 0, 0 ) );

    String descrBlurb =
      VisualProxy._labels.getLabelString( "SetupDescr.TablesViews" );
    // A read-only text pane with the panel's background serves as a wrapping description label.
    JTextPane descrLabel = new JTextPane();
    descrLabel.setBackground( descrPanel.getBackground() );
    descrLabel.setEditable( false );
    Style regular = null;
    final String regularStr = "regular";
    regular = descrLabel.addStyle( regularStr,
                                   StyleContext.getDefaultStyleContext().
                                   getStyle( StyleContext.DEFAULT_STYLE ) );
    StyleConstants.setFontSize( regular, regularFont.getSize() );
    StyleConstants.setFontFamily( regular, regularFont.getFamily() );
    StyleConstants.setBackground( regular, descrPanel.getBackground() );
    Document document = descrLabel.getDocument();
    try {

      // On failure only a message is printed, and the panel is built with an empty description.
      document.insertString( document.getLength(), descrBlurb,
                             descrLabel.getStyle( regularStr ) );

    } catch( BadLocationException esl ) {

      System.err.println( "Couldn't insert initial text." );

    }

    descrPanel.add( descrLabel, BorderLayout.CENTER );

    gbc.insets = new Insets( 10, 45, 0, 25 );
    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    add( descrPanel, gbc );

    // Both sub-panels share this new table, which carries only the font, the width flag and the
    // description colour.
    Hashtable extraInfo = new Hashtable();
    extraInfo.put( "font", regularFont );
    extraInfo.put( "notEnoughWidth", _extraInfo.get( "notEnoughWidth" ) );
    extraInfo.put( "descriptionColor", _extraInfo.get( "descriptionColor" ) );
    _tableProxy = _conduit.requestVisualProxy(
                               "clientui.setup.TableSetupPanel", extraInfo );
    _tabbedPane.add( ( (SetupPanel)_tableProxy ).getTitle(), 
                     (JComponent)_tableProxy );
    _viewProxy = _conduit.requestVisualProxy(
                               "clientui.setup.ViewSetupPanel", extraInfo );
    _tabbedPane.add( ( (SetupPanel)_viewProxy ).getTitle(),
                     (JComponent)_viewProxy );
    // Preferred and minimum size are both fixed at 600 by 240 pixels.
    _tabbedPane.setPreferredSize( new Dimension( 600, 240 ) );
    _tabbedPane.setMinimumSize( new Dimension( 600, 240 ) );

    gbc.insets = new Insets( 10, 40, 5, 20 );
    gbc.gridy++;
    // With too little height the tabs take the spare vertical space; otherwise the filler label
    // below takes it and keeps the content at the top.
    gbc.weighty = ( notEnoughHeight ? 1 : 0 );
    gbc.fill = ( notEnoughHeight ? GridBagConstraints.BOTH :
                 GridBagConstraints.HORIZONTAL );
    add( _tabbedPane, gbc );

    if ( notEnoughHeight == false ) {

      gbc.gridy++;
      gbc.weighty = 1;
      add( new JLabel( "" ), gbc );

    }

  }

}
