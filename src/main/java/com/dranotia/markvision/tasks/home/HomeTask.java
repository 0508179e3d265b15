package com.dranotia.markvision.tasks.home;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.taskprovision.URLLauncher;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The home task display for MarkVision Professional. Shows the four configurable
 * quadrants so the user can quickly access their most common tasks in MVP. Also
 * contains the 'How Do I' links for documentation.
 */
public class HomeTask extends MVPanel implements EventListener, TaskListener, ActionListener
{
   /** Title font. */
   static Font TITLE_FONT = new Font( UIManager.getFont( "Label.font" ).getName(), Font.BOLD, UIManager.getFont( "Label.font" ).getSize() + 1 );

   /** Number of devices font. */
   static Font BOLD_FONT = new Font( UIManager.getFont( "Label.font" ).getName(), Font.BOLD, UIManager.getFont( "Label.font" ).getSize() );

   /** Small font. */
   static Font SMALL_FONT = new Font( UIManager.getFont( "Label.font" ).getName(), UIManager.getFont( "Label.font" ).getStyle(),
         UIManager.getFont( "Label.font" ).getSize() - 1 );

   /** Question mark icon. */
   static ImageIcon _icon = null;

   /** Task launcher. */
   static TaskLauncher _taskLauncher;

   /** MarkVision configuration resource. */
   ConfigResource _mv = ConfigResourceManager.getConfigResource( "MarkVision" );

   /** The user's persistent data. */
   String _persistentData;

   /** The root folder. */
   String _rootFolder;

   /** The home task display quadrants. */
   Quadrant[] _quadrants;

   /** Number of devices label. */
   JLabel _numberDevices;

   /** The task enumerator. Contains all of the tasks. */
   TaskEnumerator _enumerator;

   /** The how-do-i combo box. */
   MVPComboBox _howDoIComboBox;

   // Load the FAQ icon.
   static
   {
      try
      {
         _icon = new ImageIcon( ImageLoader.getImage( "/graphics/faq.gif" ) );
      }
      catch( IOException e )
      {
         System.err.println( "Error loading FAQ icon: " + e.getMessage() );
      }
   }

   /**
    * Called when an ActionEvent occurs and should be processed.
    * @param e The ActionEvent.
    */
   public void actionPerformed( ActionEvent e )
   {
      _taskLauncher.launchTask( e.getActionCommand() );
   }

   /**
    * A task has been added to MarkVision Professional.
    * @param task The task that has been added.
    */
   public void addTask( Task task )
   {
      if( !task.isAccessible() )
      {
         return;
      }

      // Update any interested quadrants.
      for( int i = 0; i < _quadrants.length; i++ )
      {
         _quadrants[i].addTask( task );
      }

      // Add the how-do-i link for the task (if possible).
      try
      {
         final String link = _mv.getValue( "Tasks." + task.getId() + ".howdoi" );
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               DefaultComboBoxModel model = (DefaultComboBoxModel)_howDoIComboBox.getModel();
               model.addElement( link );
               _howDoIComboBox.revalidate();
               _howDoIComboBox.repaint();
            }
         } );
      }
      catch( MissingResourceException e )
      {
         // No link for this task.
      }
   }

   /**
    * Event notification from the server.
    * @param obj The object that sent the event.
    * @param event The event name.
    * @param data The data for the event (null if it has none).
    */
   public void event( String obj, String event, final Element data )
   {
      if( event.equals( "MarkVision.HomeTask" ) )
      {
         // Change the task quadrant configuration.
         ElementIterator i = data.iterator();
         int q = 0;
         while( i.hasNext() )
         {
            // Each child of the event data fills the next quadrant in order; more than four
            // children would run past the end of the array, and fewer leave the remaining
            // quadrants unchanged.
            _quadrants[q++].setTaskData( i.next() );
         }
      }
      else
      {
         // Update the number of devices on the server.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               // The label is created only when the user has the device-count right, and only then
               // is the deviceCount observer added, so this branch should only run once
               // _numberDevices exists.
               _numberDevices.setText( data.stringValue() );
            }
         } );
      }
   }

   /**
    * Perform any initializations needed by the panel and then show it.
    */
   public void initialize()
   {
      _enumerator = TaskEnumerator.getInstance( _conduit );
      _enumerator.addListener( this );

      // Add all of the currently available tasks to the panel.
      Enumeration e = _enumerator.getTasks().elements();
      while( e.hasMoreElements() )
      {
         addTask( (Task)e.nextElement() );
      }

      try
      {
         // Get the persistent data object for the client.
         _persistentData = _conduit.callRule( "GetPersistentData",
               new ListElem().add( "user" ) ).stringValue();

         // Listen for home task data events.
         _conduit.addObserver( _persistentData, "MarkVision.HomeTask", this );

         try
         {
            // Populate the home task panel with saved data.
            event( _persistentData, "MarkVision.HomeTask",
                  _conduit.callMethod( _persistentData, "getData",
                        new ListElem().add( "MarkVision" ).add( "HomeTask" ) ) );
         }
         catch( MethodException ex )
         {
            // If the home task data has never been saved then use the defaults.
            ListElem data = new ListElem();
            try
            {
               Enumeration e2 = _mv.getKeys( "DefaultHomeTasks" );
               for( int i = 0; i < _quadrants.length; ++i )
               {
                  // Exactly one DefaultHomeTasks key is taken per quadrant; if the resource holds
                  // fewer than four keys, nextElement throws instead of falling back to the empty
                  // quadrants.
                  String key = (String)e2.nextElement();
                  MapElem quadrant = new MapElem();
                  // The configured title is a label key, so the stored title is the localized text
                  // at the moment the defaults are first saved.
                  quadrant.addChild( "title", new StringElem( VisualProxy._labels.getString( _mv.getValue( "DefaultHomeTasks." + key + ".title" ) ) ) );
                  ListElem tasks = new ListElem();
                  Enumeration e3 = _mv.getKeys( "DefaultHomeTasks." + key + ".tasks" );
                  while( e3.hasMoreElements() )
                  {
                     tasks.add( e3.nextElement() );
                  }
                  quadrant.addChild( "tasks", tasks );
                  data.add( quadrant );
               }
            }
            catch( MissingResourceException ex2 )
            {
               // Something is wrong with the resource file, just create empty quadrants.
               for( int i = 0; i < _quadrants.length; ++i )
               {
                  MapElem quadrant = new MapElem();
                  quadrant.addChild( "title", new StringElem( "" ) );
                  quadrant.addChild( "tasks", new ListElem() );
                  data.add( quadrant );
               }
            }

            // The defaults are written back so the next start reads saved data. The quadrants
            // themselves are not filled here; the display only changes if the server later sends a
            // MarkVision.HomeTask event.
            _conduit.callMethod( _persistentData, "putData",
                  new ListElem().add( "MarkVision" ).add( "HomeTask" ).add( data ) );
         }

         // Determine if the user has permissions to access the server device count.
         boolean hasAdminRight = true;
         try
         {
            String roleName = _conduit.callRule( "GetCurrentUser" ).stringValue();
            try
            {
               // Success means the role itself holds the DeviceDiscoveryProfiles privilege, and
               // hasAdminRight stays true.
               _conduit.callMethod( roleName,
                     "getPrivilege",
                     new ListElem().add( "DeviceDiscoveryProfiles" ) );
            }
            catch( MethodException f )
            {
               try
               {
                  // Maybe it's a user.  What group is this guy in?
                  Element groupList = _conduit.callMethod( roleName, "getGroups" );

                  // Only the first group is checked, so a user whose privilege comes from a later
                  // group is treated as lacking it.
                  if( groupList.getNumChildren() > 0 )
                  {
                     // Yes, check the privileges at the group level.
                     _conduit.callMethod( groupList.getChild( 0 ).stringValue(),
                           "getPrivilege",
                           new ListElem().add( "DeviceDiscoveryProfiles" ) );
                  }
                  else
                  {
                     hasAdminRight = false;
                  }
               }
               catch( MethodException g2 )
               {
                  hasAdminRight = false;
               }
            }
         }
         catch( RuleException f )
         {
         }

         // A RuleException from GetCurrentUser leaves hasAdminRight true, so the device count is
         // still shown.
         if( hasAdminRight )
         {
            // Listen for the device count.
            _rootFolder = _conduit.callRule( "GetFolders" ).stringValue();
            _conduit.addObserver( _rootFolder, "deviceCount", this );

            // Get the current device count.
            _numberDevices = new JLabel( _conduit.callMethod( _rootFolder,
                  "getDeviceCount" ).stringValue() );
            _numberDevices.setFont( BOLD_FONT );

            // Create the device count panel and add it to the home panel.
            JPanel devicePanel = new JPanel();
            devicePanel.setLayout( new WrappedFlowLayout( FlowLayout.LEFT, 0, 0 ) );
            devicePanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            // Display the number of devices on the server.
            String devicesOnServer = VisualProxy._labels.getString( "DevicesOnServer" );
            int replaceStart = devicesOnServer.indexOf( "{0}" );
            // A placeholder at index 0 needs no leading label, and indexOf returns -1 when it is
            // absent. For "{0} devices" the number comes first and " devices" follows it.
            if( replaceStart > 0 )
            {
               devicePanel.add( new JLabel( devicesOnServer.substring( 0, replaceStart ) ) );
            }
            devicePanel.add( _numberDevices );
            // This counts the characters after the placeholder. For "Devices: {0}" it is 12 - 9 -
            // 3 = 0, so no trailing label is added.
            if( devicesOnServer.length() - replaceStart - "{0}".length() > 0 )
            {
               devicePanel.add( new JLabel( devicesOnServer.substring( replaceStart +
                     "{0}".length() ) ) );
            }
            MVPLinkLabel label = new MVPLinkLabel( "UseDiscovery" );
            label.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
            label.addActionListener( this );
            label.setActionCommand( "DeviceDiscoveryProfiles" );
            devicePanel.add( label );

            // Anonymous classes can only capture final locals, so the panel is copied into a final
            // variable before it is added on the event thread.
            final JPanel final_devicePanel = devicePanel;
            SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  add( final_devicePanel, BorderLayout.NORTH );
                  revalidate();
                  repaint();
               }
            } );
         }
      }
      catch( OutputConduitException ex )
      {
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               // Disabling the panel on the event thread also disables every quadrant and its
               // links through the overridden setEnabled.
               setEnabled(false);
            }
         });
      }
   }

   /**
    * A task has been removed from MarkVision Professional.
    * @param task The task that has been removed.
    */
   public void removeTask( Task task )
   {
      if( !task.isAccessible() )
      {
         return;
      }

      // Update any interested quadrants.
      for( int i = 0; i < _quadrants.length; i++ )
      {
         _quadrants[i].removeTask( task );
      }
   }

   /**
    * Sets this component's enabled state.
    * @param state The enabled state.
    */
   public void setEnabled( boolean state )
   {
      super.setEnabled( state );
      for( int i = 0; i < _quadrants.length; i++ )
      {
         _quadrants[i].setEnabled( state );
      }
   }

   /**
    * Perform any shutdown code needed by the panel.
    */
   public void shutDown()
   {
      super.shutDown();
      try
      {
         RemoveObserverAdapter ro = new RemoveObserverAdapter();
         // The removals run in this order so the null _rootFolder case comes last. When the
         // NullPointerException is caught, the earlier observer and listener have already been
         // removed.
         _conduit.removeObserver( _persistentData, "MarkVision.HomeTask", this, ro );
         _enumerator.removeListener( this );

         _conduit.removeObserver( _rootFolder, "deviceCount", this, ro );
      }
      catch( NullPointerException e )
      {
         //If we are "shutting down" because of a connection exception or something
         //the _rootFolder might be null
      }
   }

   /**
    * A task that has been added to MarkVision Professional has been updated.
    * @param task The task that has been updated.
    */
   public void updateTask( Task task )
   {
      if( !task.isAccessible() )
      {
         return;
      }

      // Update any interested quadrants.
      for( int i = 0; i < _quadrants.length; i++ )
      {
         _quadrants[i].updateTask( task );
      }
   }

   /**
    * Customize a home task quadrant.
    * @param quadrant The quadrant that is being customized.
    */
   protected void onCustomize( Quadrant quadrant )
   {
      // Which quadrant?
      for( int i = 0; i < _quadrants.length; i++ )
      {
         if( _quadrants[i] == quadrant )
         {
            // Create the customize task info display.
            Hashtable info = new Hashtable( 2, 1.0f );
            // The index tells the customize panel which quadrant to edit, and it matches the order
            // of the saved quadrant list.
            info.put( "Index", new Integer( i ) );
            info.put( "Title", _quadrants[i].getTitle() );

            // Show the customize panel.
            MVDialog dialog = new MVDialog( getTopLevelAncestor() instanceof JFrame ?
                  (JFrame)getTopLevelAncestor() : null, _conduit,
                  _conduit.requestVisualProxy( "markvision.tasks.home.CustomizePanel", info ) );

            // Listen for events from the server View object.
            for( int e = 4; e <= 8; e++ )
            {
               dialog.registerForEvent( e, this );
            }

            // Metadata updated.
            dialog.registerForEvent( 11, this );
            dialog.registerForEvent( 12, this );

            dialog.show();

            // Quadrants are distinct objects, so at most one index can match.
            break;
         }
      }
   }

   /**
    * Launch a document.
    * @param url The name of the URL.
    */
   protected void onGo( String url )
   {
      URLLauncher launcher = new URLLauncher();
      launcher.launchURL( _conduit, VisualProxy._labels.getString( "URL." + url ), this );
   }

   /**
    * Constructor.
    * @param cond The output conduit.
    */
   public HomeTask( OutputConduit cond )
   {
      super( cond );
      // Exactly four quadrants, filling the 2 by 2 grid below; the default and saved data are
      // expected to list the same number.
      _quadrants = new Quadrant[]
      {
         new Quadrant(), new Quadrant(), new Quadrant(), new Quadrant()
      };
      _howDoIComboBox = new MVPComboBox();
      // The launcher is static, so every HomeTask shares the one fetched by the most recent
      // constructor.
      _taskLauncher = TaskLaunchManager.getTaskLauncher();

      // Set us up with a white background.
      setBackground( Color.white );

      // Add the layout.
      setLayout( new BorderLayout() );

      // Add the quadrants.
      JPanel q = new JPanel();
      q.setBackground( Color.white );
      q.setLayout( new GridLayout( 2, 2, 10, 20 ) );
      q.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      for( int i = 0; i < _quadrants.length; i++ )
      {
         q.add( _quadrants[i] );
      }
      add( q, BorderLayout.CENTER );

      // Frequently asked questions.
      JPanel howDoIPanel = new JPanel( new BorderLayout() );
      howDoIPanel.setBackground( Color.white );
      howDoIPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      MVPLabel howDoILabel = new MVPLabel( "FrequentlyAskedQuestions", _howDoIComboBox );
      howDoILabel.setFont( BOLD_FONT );
      howDoIPanel.add( howDoILabel, BorderLayout.NORTH );

      JPanel iPanel = new JPanel();
      iPanel.setLayout( new WrappedFlowLayout( FlowLayout.LEFT ) );
      iPanel.setBackground( Color.white );
      iPanel.add( new MVPLabel( _icon, "FAQIcon" ) );

      DefaultComboBoxModel model = (DefaultComboBoxModel)_howDoIComboBox.getModel();
      Enumeration links = _mv.getKeys( "HowDoILinks" );
      while( links.hasMoreElements() )
      {
         // The combo box holds label keys, not display text; the renderer below translates each
         // key, and onGo turns the selected key into a URL label key.
         model.addElement( links.nextElement() );
      }
       _howDoIComboBox.setRenderer( new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
            {
                // Null is passed through because an empty combo box renders with a null value.
                return super.getListCellRendererComponent( list, value != null ? VisualProxy._labels.getString( (String) value ) : null, index, isSelected, cellHasFocus );
            }
        } );
      iPanel.add( _howDoIComboBox );
      AbstractButton i_but = new MVPButton( "Answer" );

      i_but.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // Clicking this with nothing selected passes null, which becomes the label key
            // "URL.null".
            onGo( (String)_howDoIComboBox.getSelectedItem() );
         }
      } );

      iPanel.add( i_but );
      howDoIPanel.add( iPanel, BorderLayout.CENTER );

      add( howDoIPanel, BorderLayout.SOUTH );
   }

   /**
    * A quadrant from the home task display. Displays a quadrant title, a
    * customize link and a list of tasks. Reacts when tasks are added, removed
    * or updated.
    */
   class Quadrant extends JPanel implements TaskListener
   {
      /** Quadrant title label. */
      MVPLabel _title;

      /** Customize link label. */
      MVPLinkLabel _customize;

      /** The task display panel. */
      ScrollablePanel _taskLinkPanel;

      /** All of the tasks for this quadrant. */
      Vector _quadrantTasks;

      /**
       * A task has been added to MarkVision Professional.
       * @param task The task that has been added.
       */
      public void addTask( Task task )
      {
         // Only task ids listed for this quadrant trigger a redraw; other tasks are ignored.
         if( _quadrantTasks.contains( task.getId() ) )
         {
            updateQuadrant();
         }
      }

      /**
       * A task has been removed from MarkVision Professional.
       * @param task The task that has been removed.
       */
      public void removeTask( Task task )
      {
         if( _quadrantTasks.contains( task.getId() ) )
         {
            updateQuadrant();
         }
      }

      /**
       * Sets this component's enabled state.
       * @param state The enabled state.
       */
      public void setEnabled( boolean state )
      {
         super.setEnabled( state );
         _title.setEnabled( state );
         _customize.setEnabled( state );
         for( int i = 0; i < _taskLinkPanel.getComponentCount(); i++ )
         {
            // Only the task links already present are changed here; links built later copy
            // isEnabled() when they are created.
            _taskLinkPanel.getComponent( i ).setEnabled( state );
         }
      }

      /**
       * A task that has been added to MarkVision Professional has been updated.
       * @param task The task that has been updated.
       */
      public void updateTask( Task task )
      {
         if( _quadrantTasks.contains( task.getId() ) )
         {
            updateQuadrant();
         }
      }

      /**
       * Get the text in the quadrant title.
       */
      public String getTitle()
      {
         return _title.getText();
      }

      /**
       * Sets the display data for this quadrant.
       * @param data The data used to display the quadrant.
       */
      protected void setTaskData( final Element data )
      {
         // The title is set on the event thread, but the task list is rebuilt right away on the
         // calling thread. updateQuadrant reads that list later on the event thread.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               // Set up the title.
               _title.setTextLiteral( data.getChild( "title" ).stringValue() );
            }
         } );

         // Now add or remove the tasks from the quadrant.
         _quadrantTasks.removeAllElements();
         ElementIterator i = data.getChild( "tasks" ).iterator();
         while( i.hasNext() )
         {
            _quadrantTasks.addElement( i.next().stringValue() );
         }

         // Update the quadrant display.
         updateQuadrant();
      }

      /**
       * Update the quadrant display by adding and removing links.
       */
      protected void updateQuadrant()
      {
         // All component changes run on the event thread, because task and server callbacks can
         // arrive from other threads.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               // Enumerate the tasks and add them to the panel.
               Vector accessible = new Vector( _quadrantTasks.size(), 1 );
               Enumeration e = _quadrantTasks.elements();
               while( e.hasMoreElements() )
               {
                  Task task = _enumerator.getTask( (String)e.nextElement() );
                  // A listed id may refer to a task that is not loaded yet or is hidden from this
                  // user; such entries are skipped and come back when addTask fires for them.
                  if( task != null && task.isAccessible() )
                  {
                     accessible.addElement( task );
                  }
               }

               _taskLinkPanel.removeAll();

               // Build up a grid bag for adding links.
               GridBagConstraints c = new GridBagConstraints();
               c.anchor = GridBagConstraints.NORTHWEST;
               c.insets = new Insets( 5, 5, 0, 0 );

               // Iterate through the tasks and add a new link for each one.
               e = accessible.elements();
               c.gridy = 0;
               while( e.hasMoreElements() )
               {
                  Task task = (Task)e.nextElement();

                  c.gridx = 0;
                  c.weightx = 0.0;
                  // Only the last row takes vertical weight, so the rows stay packed at the top of
                  // the panel instead of spreading out.
                  c.weighty = e.hasMoreElements() ? 0 : 1;
                  c.fill = GridBagConstraints.NONE;

                  // Add the icon to the panel.
                  ImageIcon icon = task.getIcon();
                  MVPButton picture = new MVPButton( icon )
                  {
                     /**
                      * Since this item is only used to point out tasks, disable focusability.
                      * @return false always.
                      */
                     public boolean isFocusable()
                     {
                        return false;
                     }
                  };
                  picture.setBorder( null );
                  picture.setBorderPainted( false );
                  picture.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
                  // The button is sized to its icon so the border removed above leaves no extra
                  // padding.
                  picture.setPreferredSize( new Dimension( icon.getIconWidth(), icon.getIconHeight() ) );
                  // New links copy the quadrant's current enabled state, so rebuilding while
                  // disabled does not make them clickable.
                  picture.setEnabled( isEnabled() );
                  picture.setBackground( getBackground() );

                  // Make the picture active...
                  picture.setActionCommand( task.getId() );
                  // Both the icon and the text send the task id to HomeTask.actionPerformed, which
                  // launches the task.
                  picture.addActionListener( HomeTask.this );
                  _taskLinkPanel.add( picture, c );

                  // Add the link to the panel.
                  c.gridx = 1;
                  c.weightx = 1.0;
                  c.fill = GridBagConstraints.HORIZONTAL;
                  String taskDescription;
                  try
                  {
                     // A configured hometext label key takes priority over the task's own title.
                     taskDescription = VisualProxy._labels.getString( _mv.getValue( "Tasks." + task.getId() +
                           ".hometext" ) );
                  }
                  catch( MissingResourceException ex )
                  {
                     // Escape curly braces in the task title.
                     taskDescription = task.getTitle();
                     // The delimiters are returned as tokens so each brace can be escaped
                     // separately. For example "A{b}" becomes "A\{b\}", which stops setTextLiteral
                     // text from being read as a placeholder.
                     StringTokenizer curly_brces = new StringTokenizer( taskDescription, "{}", true );
                     taskDescription = "";
                     while( curly_brces.hasMoreTokens() )
                     {
                        String token = curly_brces.nextToken();
                        if( token.equals( "{" ) )
                        {
                           taskDescription += "\\{";
                        }
                        else if( token.equals( "}" ) )
                        {
                           taskDescription += "\\}";
                        }
                        else
                        {
                           taskDescription += token;
                        }
                     }
                  }

                  // Create the link and add it to the task panel.
                  MVPLinkLabel link = new MVPLinkLabel();
                  link.setTextLiteral( taskDescription );
                  link.setEnabled( isEnabled() );
                  link.setBackground( getBackground() );

                  link.setActionCommand( task.getId() );
                  link.addActionListener( HomeTask.this );
                  _taskLinkPanel.add( link, c );
                  c.gridy++;
               }

               // Revalidate...
               _taskLinkPanel.revalidate();
               _taskLinkPanel.repaint();
            }
         } );
      }

      /**
       * Constructor.
       */
      protected Quadrant()
      {
         super();

         _title = new MVPLabel();
         _customize = new MVPLinkLabel( "Customize" );
         // Initial capacity 5, growing by 5, suits the few task ids a quadrant usually lists.
         _quadrantTasks = new Vector( 5, 5 );

         // Set up the title label.
         setBackground( Color.white );
         setLayout( new BorderLayout() );

         _title.setFont( TITLE_FONT );

         // Set up the customize link.
         _customize.setFont( SMALL_FONT );
         _customize.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               onCustomize( Quadrant.this );
            }
         } );
         JPanel titlePanel = new JPanel();
         titlePanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
         titlePanel.setLayout( new BorderLayout() );
         titlePanel.add( _title, BorderLayout.CENTER );
         titlePanel.add( _customize, BorderLayout.EAST );
         add( titlePanel, BorderLayout.NORTH );

         // Add the panel that will hold the quadrant tasks.
         _taskLinkPanel = new ScrollablePanel( true, false );
         _taskLinkPanel.setBackground( Color.white );
         _taskLinkPanel.setLayout( new GridBagLayout() );
         _taskLinkPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
         JScrollPane quadrantScroll = new JScrollPane( _taskLinkPanel );
         quadrantScroll.getViewport().setBackground( Color.white );
         quadrantScroll.setBorder( null );
         add( quadrantScroll, BorderLayout.CENTER );
      }
   }
}
