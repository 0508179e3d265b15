package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class FilterDialog extends MVPDialog implements MVEventListener
{
   /*****************************************************************************************/
   OutputConduit _conduit;
   MVPButton     _okButton;
   VisualProxy   _filterPanel;
   
   String        _settings;
   String        _originalSettings;
   boolean       _okPressed     = false;
   
   boolean       _screenRestricted = false;
   boolean       _filterComplete = true;
   
   boolean       _allowFalse;


  /**
   *  public void dispose()
   *
   *  Override dispose in order to restore the original filter
   *  settings and shut down the filter panel.
   *
   */

   public void dispose()
   {
      // The settings are restored after the window is gone, so a cancelled dialog reports its
      // starting settings from getFilters.
      super.dispose();
      
      // restore the original filter settings
      //
      _settings = _originalSettings;
      shutDown();
   }
   

 
   /**
    * Implement MVEventListener
    */
    
   public boolean eventOccurred(Object target, Object param, int eventID)
   {
      
      switch(eventID)
      {
         // filter settings changed
         case 0:
            
            // _settings must be non-null here. An unchanged string leaves the button state alone.
            if(!_settings.equals(param))
            {
               _settings = (String) param;
               // The ok button is enabled only when the filter is complete and the settings are
               // acceptable.
               _okButton.setEnabled(_filterComplete && (_allowFalse || !_settings.startsWith("false")));
            }
            break;
            
         // filter incomplete
         case 9:
            
            // This stays false until event 10 arrives, so setting changes in between cannot enable
            // the ok button.
            _filterComplete = false;
            _okButton.setEnabled(false);
            break;
            
         // filter complete
         case 10:
            
            _filterComplete = true;
            _okButton.setEnabled(_allowFalse || !_settings.startsWith("false"));
            break;
            
         default:
            break;
      }
      
      // Every event is reported as handled, including unknown ids.
      return true;
   }


  /**
   *  public  String  getFilters()
   */

   public String getFilters()
   {
      return _settings;
   }


  /**
   *  public  boolean okPressed()
   */

   public boolean okPressed()
   {
      return _okPressed; 
   }

   
  /**
   *  public void pack()
   *
   *  If the screen is too small to hold the filter panel at full size, then adjust
   *  the dialog size so that it fits properly.
   */

   public void pack()
   {
      super.pack();
      
      Dimension dSize = this.getSize();
      Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
      
      // Allow the dialog at most 90% of the screen in each direction; a 1280x1024 screen gives a
      // limit of 1152x921.
      screenDim.width  = (int)(screenDim.width  *.90);
      screenDim.height = (int)(screenDim.height *.90);
      
      if(  (dSize.width  > screenDim.width)
         ||(dSize.height > screenDim.height) )
      {
         _screenRestricted = true;
         // Only the oversized dimension is clamped, and the other keeps its packed size.
         this.setSize(  (dSize.width  > screenDim.width ? screenDim.width  : dSize.width)
                      , (dSize.height > screenDim.height? screenDim.height : dSize.height)   );
      }
      
      Rectangle p_rect = this.getParent().getBounds();
      // The centring uses the size from before clamping, so a clamped dialog sits higher and
      // further left than true centre.
      Point pos = new Point( ((p_rect.x + p_rect.width /2) - (dSize.width /2))
                        ,((p_rect.y + p_rect.height/2) - (dSize.height/2))    );
      
      // Keep the top-left corner at least 20 pixels from the screen origin, even when the parent
      // is small or near the edge.
      setLocation( (pos.x > 20 ? pos.x : 20), (pos.y > 20 ? pos.y : 20) );
   }


  /**
   *  public void show()
   *
   */
    
   public void show()
   {
      // undo the busy cursor set in initialize
      //
     Component parent = getParent();
     // The parent got the wait cursor in initialize.
     parent.setCursor(Cursor.getDefaultCursor());
     
     // The dialog is modal, so this call blocks until it closes; the cursor has to be reset before
     // it.
     super.show();
     parent.repaint();
   }


  /**
   *  protected void onOk()
   *
   *  This is called if the ok button is pressed.
   *
   */

   protected void onOk()
   {
      // call the superclass dispose so the original settings are not restored,
      // then keep the new settings and shut down the filter panel
      //
      super.dispose();
      _okPressed = true;
      // The accepted settings become the original ones, so a later dispose restores them rather
      // than the earlier ones.
      _originalSettings = _settings;
      shutDown();
   }
   
   

   private void initialize(OutputConduit conduit, String title, Hashtable params, String helpID)
   {
      _conduit = conduit;
      // Settings must be a non-null String, because the ok button checks call startsWith on it.
      _settings = (String) params.get("Settings");
      _originalSettings = _settings;
      
      // If AllowFalse is missing, settings starting with "false" are accepted.
      _allowFalse = (params.containsKey("AllowFalse") ? ((Boolean)params.get("AllowFalse")).booleanValue() : true);     
      
      // set busy cursor
      //
      getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      setTitle(title);
      // This is undone in shutDown, which both dispose and onOk reach.
      CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
      
      Container contentPane = (JPanel)getContentPane();
      contentPane.setLayout(new BorderLayout());
      
      // The proxy must be a JComponent, because it is cast to one below.
      _filterPanel = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel", params);
      // Event 0 means settings changed, 10 means complete and 9 means incomplete.
      _filterPanel.registerForEvent(0, this);
      _filterPanel.registerForEvent(10, this);
      _filterPanel.registerForEvent(9, this);
      
      JPanel buttonPanel;
      
      // check to see if the filter panel has its own load and save button panel
      //
      boolean loadAndSave = (   params.containsKey("LoadAndSave")
                             && (Boolean)params.get("LoadAndSave"));
      
      if(loadAndSave)
      {
         // The filter panel's second child must be a JPanel that already holds its load and save
         // buttons. Ok and cancel are inserted before them.
         buttonPanel = (JPanel)((JComponent)_filterPanel).getComponent(1);
      }
      else
      {
         // use the internal button panel if the filter has no buttons
         //
         buttonPanel = new JPanel();
         buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
         buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         // This panel is only added to the dialog when it is created here; in the other case it
         // already lives inside the filter panel.
         contentPane.add(buttonPanel, BorderLayout.SOUTH);
      }
      
      _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
      _okButton.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               onOk();
            }
         }
      );
     
      // a settings string starting with "false" is only acceptable when allowed;
      // the caller may also disable the ok button initially
      //
      _okButton.setEnabled((_allowFalse || !_settings.startsWith("false")) && ((params.containsKey("EnableOk") ? ((Boolean)params.get("EnableOk")).booleanValue() : true)));
      // Position 0 keeps ok first, ahead of any buttons the filter panel already holds.
      buttonPanel.add(_okButton, 0);
      
      MVPButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
      cancelButton.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               dispose();
            }
         }
      );
      
      buttonPanel.add(cancelButton, 1);
      buttonPanel.add(new MVPContextHelpButton(conduit, helpID));
      
      contentPane.add((JComponent)_filterPanel, BorderLayout.CENTER);
      
      setModal(true);
      // The call runs the overridden pack, which sizes and places the dialog.
      pack();
      
      setResizable(false);
      
      // dispose the dialog when the user closes it
      //
      
      setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
   }
   
   private void shutDown()
   {
      _filterPanel.shutDown();
      CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
   }
   
    
    protected void onDialogClose()
    {
       // Closing goes through dispose, so closing the window counts as a cancel.
       dispose();
    }
   
   
  /**
   *  public FilterDialog(OutputConduit conduit, JFrame parent, String title, Hashtable params, String helpID)
   */

   public FilterDialog(OutputConduit conduit, JFrame parent, String title, Hashtable params, String helpID)
   {
      super(parent);
      initialize(conduit, title, params, helpID);
   }
   
   
   /**
    * This allows to bring up a filter UI off another dialog.
    */
   public FilterDialog(OutputConduit conduit, JDialog parent, String title, Hashtable params, String helpID)
   {
      super(parent);
      initialize(conduit, title, params, helpID);
   }
}
