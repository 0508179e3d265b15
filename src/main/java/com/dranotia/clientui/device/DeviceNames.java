/*
 * Shows the device-names settings for one or more semicolon-separated targets, but only after
 * checking that each target's adapter is authorized for the session. The constructor calls
 * checkTargetAuthorizedState for each target. That check combines a blocking server query with an
 * asynchronous read of the session list from the local conduit, joined through the _localAnswer
 * latch that dataUpdate or dataRequestFailed release. A single unauthorized target gets a password
 * prompt, where onOk checks the entry, records the adapter in the session list and switches to the
 * settings page. Several targets with any unauthorized get only a message; otherwise
 * enableSettingPage embeds the inner proxy.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the local conduit for the session list, to the password field's document, and to the
 * result of writing the session list back.
 */
public class DeviceNames extends MVPanel implements DataListener, 
                                                    DocumentListener,
                                                    SetDataListener{

   // The contained <CODE>VisualProxy</CODE>
   VisualProxy         _proxy;
   /**
    * Created only by enableSettingPage; eventOccurred enables it on event 2 and disables it on
    * event 3 from the inner proxy.
    */
   MVPButton           _applyButton;
   MVPButton           _undoButton; 
   /**
    * Session list of authorized adapters, keyed by adapter name with the name fetched from getName
    * as value; dataUpdate replaces it wholesale and onOk adds to it before writing it back.
    */
   Hashtable           _localConduitDeviceList = new Hashtable();
   /** Counted down when the local conduit has answered the authorized device list. */
   CountDownLatch      _localAnswer;
   private LocalConduit _localConduit = LocalConduit.getInstance();

   /**
    * Passes events sent up from the contained <CODE>VisualProxy</CODE> 
    * and enables or disables the apply and undo buttons.
    *
    * @param source source of the event
    * @param parm parameter(s) describing the event
    * @param eventID identification of the event
    * @return true if the superclass handled the event
    */
   public boolean eventOccurred(Object source, Object parm, int eventID) {
      // Buttons change only when the superclass handled the event: ID 2 enables apply and undo, ID
      // 3 disables them, and other IDs such as 5 and 7 raised by onOk leave them as they are.
      if (super.eventOccurred(source, parm, eventID) ){
         if (eventID == 2){
            _applyButton.setEnabled(true);
            _undoButton.setEnabled(true);
         }
            
         else{
               if (eventID == 3){
                  _applyButton.setEnabled(false);
                  _undoButton.setEnabled(false);
               }
         }
         return true;
      }
      return false;
   }
  

   /**
    * getScrollableTracksViewportHeight method comment.
    */
   public boolean getScrollableTracksViewportHeight() {
      // Outside a viewport the height is never tracked; inside one, true is returned only while
      // the viewport is shorter than the preferred height, e.g. a 300-pixel viewport and a
      // 500-pixel preferred height give true.
      if( getParent()instanceof JViewport ) {
         JViewport port = (JViewport) getParent();
         return port.getHeight() < getPreferredSize().height;
      }
      return false;
   }
   public void refresh(){

      // _proxy stays null while the password prompt or the multi-device message is shown, so these
      // delegations do nothing then.
      if (_proxy != null)
         _proxy.refresh();
   }
   
   public void shutDown(){      
      super.shutDown();
      if (_proxy != null)
         _proxy.shutDown(); 
   }
   
   public void synchronize(SynchronizationListener listener) {      
      if (_proxy != null)
         _proxy.synchronize(listener);
   }

    public void dataRequestFailed(GetDataException e) {
      // Releases the latch even on failure so checkTargetAuthorizedState does not wait forever;
      // the device list keeps its previous contents.
      _localAnswer.countDown();
    }

    public void dataUpdate(Hashtable updatedData) {

      MapElem tempAuthorizedDeviceMap = (MapElem)updatedData.get("SessionBased.AuthorizedDeviceList");
   
      // When the stored map lacks the list, the previous table stays in place; either way the
      // latch is released so the waiting check can read the table.
      if(tempAuthorizedDeviceMap.hasChild("AuthorizedDeviceList"))//if map exists.
      {
         _localConduitDeviceList = (Hashtable)
                        tempAuthorizedDeviceMap.getChild("AuthorizedDeviceList").objectValue();
      }
      _localAnswer.countDown();
    }

   /*
    * setDataSucceeded inherited from SetDataListener
    */
   public void setDataSucceeded(Vector returnedValues) 
   {
      // Reports the successful write of the session list to the local conduit as the event
      // modifiedLocalEntry.
      _localConduit.notifyLocalEvent("modifiedLocalEntry");
   }

   /*
    * setDataFailed inherited from SetDataListener
    */
   public void setDataFailed(SetDataException exception) 
   {
   }

   

   // Check whether password has already been entered
   // in the current session.
   boolean checkTargetAuthorizedState(Object singleTarget) 
   {
      boolean return_value = false;
      String adapterName   = new String();
      String targetName    = (String) singleTarget;  
      String _argument1    = "SessionBased.AuthorizedDeviceList";   
      
      Vector vec = new Vector(1,1);
      vec.addElement(_argument1);
      // A fresh latch for each call; the local conduit's answer arrives through dataUpdate or
      // dataRequestFailed, which count this latch down.
      _localAnswer = new CountDownLatch(1);
      _localConduit.getData(vec, this);

      // A null or empty target counts as authorized without waiting for the latch.
      if( targetName == null || targetName.equals("") )
         return true;
      else{
         // Drops the 22-character prefix deviceFactory.devices., the same prefix initialize tests
         // on the full target.
         String deviceName = targetName.substring(22);//substring for the device.
         
         // prtSnmp devices are treated as authorized without any lookup.
         if ( deviceName.startsWith("prtSnmp"))//special case for remote devices.
            return true;
         else{
            //get the print adapter name of a prt device. 
            if (deviceName.startsWith("prt"))
            {
               try 
               {
                  ElementIterator iterator =
                  _conduit.getData(targetName + ".connectedDevices")
                        .iterator();

                  // If several connected devices are maps, the last one's name becomes the adapter
                  // name; if the lookup throws, the adapter name stays empty.
                  while (iterator.hasNext()) 
                  {
                     Element element = iterator.next();

                     if (element instanceof MapElem){
                        adapterName = element.getChild("name").stringValue();
                     }
                  }
               } 
               catch (Exception exception) 
               {
               }
            }
            else
               adapterName = (String) singleTarget;   

            //now check whether target is in the local list and 
            //return the result.
            try 
            {	
               //check whether device is authorized or not.
               boolean returnVal = 
               ((BooleanElem) _conduit.getData(adapterName+".getAdapterAuthorizedState")).booleanValue();
               // the local conduit answers on its own thread, maybe only after the server's answers
               _localAnswer.await();
               // A target is unauthorized only when the server reports false and the session list
               // lacks its adapter; any exception above, including an interrupted wait, leaves the
               // result false.
               boolean contains  = _localConduitDeviceList.containsKey(adapterName);         
               if (!returnVal && contains == false )
                  return_value = false;
               else
                  return_value = true;
            }
            catch( Exception exception ) { }  
         return return_value;
         }
      }   
   }   // end checkTargetAuthorizedState()


   
   public void insertUpdate(DocumentEvent event) 
   {
      // Insertions and removals are handled the same way as attribute changes.
      changedUpdate( event );
   }
   
   public void removeUpdate(DocumentEvent event) 
   {
      changedUpdate( event );
   }
   
   public void changedUpdate(DocumentEvent event) 
   {
      SwingUtilities.invokeLater( new Runnable() 
      {
         public void run()
         {
            // Runs later on the event dispatch thread; OK is enabled only while at least one
            // character is typed.
            _okButton.setEnabled( _oldPassword.getText().length() > 0 );
            repaint();
         }
      });   
   }

   // -----------------------------------------
   // U N A U T H O R I Z E D   S T U F F

   VisualProxy _devicePasswordPage;

   /**
    * Seventeen columns wide; this panel becomes its document listener only when the password
    * prompt is built.
    */
   private JPasswordField _oldPassword      = new JPasswordField( 17 );
   private MVPButton      _okButton;
   /**
    * Current device password loaded by initialize; onOk compares the upper-cased entry against it.
    */
   private String         _passwordString;

   /**
    * True while _target holds at most one token; the constructor clears it on reaching a second
    * token.
    */
   private boolean        _setFlag;  
   /**
    * Becomes false once any target fails checkTargetAuthorizedState.
    */
   private boolean        _authorizedFlag;

   private Hashtable      _params;

   /**
    * Adapter whose password is checked; set by initialize and used by onOk as the key in the
    * session list.
    */
   private String         _adapterName = new String();
   
   private String _target;
   
   public void initialize()
   {
      // The password is loaded only for a single target, and prtSnmp targets skip the lookup
      // entirely.
      if (_setFlag == true) {  
         MapElem argumentMap   = new MapElem();
         ListElem operandList  = new ListElem();
         ListElem nameList     = new ListElem();
        
         if ( _target.startsWith("deviceFactory.devices.prtSnmp")) 
         {
            // do nothing
         }
         else
         {
            // Resolves the adapter the same way as checkTargetAuthorizedState, but on the full
            // prefixed target: for a prt device, the last connected map's name; otherwise, the
            // target itself.
            if (_target.startsWith("deviceFactory.devices.prt")) 
            {
               try 
               {
                  ElementIterator iterator =
                     _conduit.getData(_target + ".connectedDevices").iterator();
   
                  while (iterator.hasNext()) 
                  {
                     Element element = iterator.next();
   
                     if (element instanceof MapElem) 
                     {
                        _adapterName = element.getChild("name").stringValue();
                     }
                  }
               }
               catch (Exception exception) 
               {
               }
            }
            else
            {
                _adapterName = _target;   
            }
           
            // Builds the GetSettingInfo arguments: a PrintServer setting of type deviceIdList for
            // this adapter, asking for general.password only.
            argumentMap.addChild("typeName",
                                 new StringElem("deviceIdList"));
            operandList.add(new StringElem(_adapterName));
            argumentMap.addChild("typeData", operandList);
           
            argumentMap.addChild("settingType",
                                 new StringElem("PrintServer"));
            nameList.add(new StringElem("general.password"));
           
            try 
            {
               Element returnedMap =
                  _conduit.callMethod("settingManager",
                                                "GetSettingInfo",
                                                new ListElem()
                                                .add(argumentMap)
                                                .add(nameList));
            
               // Store the password string
               if( returnedMap instanceof MapElem &&
                  returnedMap.hasChild("general.password") ) 
               {
                  // _passwordString is set only if the answer holds general.password with a
                  // current value; otherwise it keeps its earlier value, and failures are ignored.
                  MapElem passwordMap =
                     (MapElem) returnedMap.getChild("general.password");

                  if( passwordMap.hasChild("current") )
                     _passwordString = ((Element) passwordMap)
                        .getChild("current").stringValue();
               }
            }
            catch (Exception exception) { }
         }
      }   
   }
   
   // Called by the OK button
   void onOk()
   {
      MapElem _mapElem = new MapElem(); 
             
      try
      {
         // The typed password is upper-cased before comparing, so the stored value matches only if
         // it is in upper case.
         if( _passwordString.equals
            (new String(_oldPassword.getPassword()).toUpperCase()))
         {    
            String adapter = _conduit.getData(_adapterName + ".getName").stringValue();
            
            // Adds this adapter to the session list and writes the whole table back under the same
            // key that dataUpdate reads, so later checks find it.
            _localConduitDeviceList.put(_adapterName, adapter);
                                                                  
            _mapElem.add("AuthorizedDeviceList", _localConduitDeviceList);
           
            Hashtable modifiedHash = new Hashtable(1);                     
            modifiedHash.put("SessionBased.AuthorizedDeviceList", _mapElem);
                           
            _localConduit.setData(modifiedHash, this);
            
            // Clears the field and disables OK, then reports success with event 7 before the
            // prompt is replaced by the settings page.
            _oldPassword.setText( "" );
            _okButton.setEnabled( false );
            eventOccurred(this,
                          new String(VisualProxy._labels.getString
                                     ("SuccessfullyEnteredPasswordForThisSession")),
                          7);
            enableSettingPage();            
         } 
         else
         {   
            // A mismatch only raises event 5 with the invalid-password text; the prompt stays on
            // screen.
            eventOccurred(this,
                                    new String(VisualProxy._labels.getString
                                                         ("InvalidPassword")),
                                    5);
             
         }
      }
      catch(Exception exception){ }                
   }
   
   void enableSettingPage () {
      // Removes the prompt or message; the relayout is queued on the event dispatch thread.
      removeAll();
      SwingUtilities.invokeLater( new Runnable() 
      {
         public void run() 
         {
            revalidate();
            repaint();
         }
      } );
      
      // The inner proxy receives the same parameters, including Target.
      _proxy = _conduit.requestVisualProxy("clientui.device.InnerDeviceNames",
                                                            _params);               
      // Registers for event IDs 0 to 14 so eventOccurred receives events 2 and 3 and can toggle
      // the buttons.
      for (int i = 0; i < 15 ; i++) 
      {
         _proxy.registerForEvent(i, this);
      }
      
      
          
      /* Create the undo, apply, and context help buttons
       * planned for use in the graphical presentation.
       */
       
      Container buttonPanel = ((JPanel) ((JComponent) _proxy).getComponent(0));    
       
      // Undo, Apply and help are inserted at positions 0, 1 and 2 of the proxy's first child,
      // which the cast above requires to be a JPanel.
      _undoButton = new MVPButton("Undo");
      _undoButton.setEnabled(false);
      _undoButton.addActionListener(new ActionListener() 
      {
         public void actionPerformed(ActionEvent event) 
         {          	                       
             // Undo reloads the values shown by the proxy.
             refresh();
         }
      });
      
      buttonPanel.add(_undoButton, 0);
      
      _applyButton = new MVPButton("Apply");
      _applyButton.setEnabled(false);
      _applyButton.addActionListener(new ActionListener() 
      {
         public void actionPerformed(ActionEvent event) 
         {               
            // Calls the inherited no-argument synchronize, not the listener overload defined in
            // this class.
            synchronize();
         }
      });
      
      buttonPanel.add(_applyButton, 1);
      
      buttonPanel.add(new MVPContextHelpButton(_conduit,"tips_device_names"), 2);
      
      add((JComponent) _proxy, BorderLayout.CENTER);
              
     
   }

   /**
    * Constructor
    *
    * @param conduit passed to the superclass constructor
    * @param params parameters of the page; "Target" holds the
    * semicolon separated targets
    */
   public DeviceNames(OutputConduit conduit, Hashtable params){
      super(conduit, true, false);      
      _target = (String)params.get("Target");
      _params = params;
      setLayout(new BorderLayout());
	  
      int count=0;
      _setFlag = true;
      _authorizedFlag = true;
      // Check whether every target is authorized.
	  StringTokenizer tokenizer = new StringTokenizer ( _target, ";" );          
	  // Stops at the first unauthorized target; each check waits on the local conduit's answer, so
	  // the constructor blocks until that answer arrives.
	  while((tokenizer.hasMoreTokens()) && (_authorizedFlag)){         
		  String targetName = tokenizer.nextToken();           
		  if(!checkTargetAuthorizedState(targetName)) //Unauthorized device is selected
             _authorizedFlag = false;                                   
      }
      //to check for multiple device selection.
      StringTokenizer tokenizer_multiple = new StringTokenizer ( _target, ";");   
      // Counts at most two tokens: for example, a;b;c stops at b with _setFlag false, while a or
      // an empty string leaves it true.
      while(tokenizer_multiple.hasMoreTokens() ){ 
    	  count++;
          tokenizer_multiple.nextToken();  
          if(count > 1){
        	  _setFlag = false;
        	  break;
          }                                 
      }
      
      // One unauthorized target shows the password prompt, several targets with any unauthorized
      // show only a message, and all authorized targets, or none at all, show the settings page.
      if(_setFlag && !_authorizedFlag) { // Unauthorized device is selected
      
         JPanel unauthorizedTopPanel = new JPanel(new GridBagLayout());   
         unauthorizedTopPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         unauthorizedTopPanel.setBackground(Color.white);
      
         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
         gridBagConstraints.gridx  = 0;
         gridBagConstraints.gridy  = 0;
         gridBagConstraints.weightx = 1.;
         gridBagConstraints.weighty = 1.;
         gridBagConstraints.gridwidth = 3;   
      
         unauthorizedTopPanel.add( new MVPLabel("UnauthorizeddeviceSingle"), gridBagConstraints );

         JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
         passwordPanel.setBackground(Color.white);
         passwordPanel.add(new MVPLabel("DevicePassword"));
      
         _oldPassword.getDocument().addDocumentListener( this );
         passwordPanel.add(_oldPassword);
      
         gridBagConstraints.gridx = 0;
         gridBagConstraints.gridy++;
         // gridy ends at 2, leaving row 1 empty between the label and the password row.
         gridBagConstraints.gridy++;
         gridBagConstraints.gridwidth = 1;  
         unauthorizedTopPanel.add(passwordPanel, gridBagConstraints);
         add(unauthorizedTopPanel, BorderLayout.NORTH);

         JPanel buttonPanel  = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
         buttonPanel.setBackground(Color.white);
         _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
         _okButton.setEnabled(false);
      
         _okButton.addActionListener(new ActionListener() 
         {
            public void actionPerformed(ActionEvent event) 
            {
               onOk();
            }
         });    
         buttonPanel.add(_okButton);  
         add (buttonPanel, BorderLayout.CENTER);    
        
         // Focus moves to the password field once the layout has been refreshed.
         SwingUtilities.invokeLater( new Runnable() 
         {
            public void run() 
            {
               revalidate();
               repaint();
               _oldPassword.requestFocus();
            }
         } );
                  
      }
      else if(_setFlag == false && !_authorizedFlag)//if multiple devices and at least one is unauthorized
      { 
    	  JPanel topPanel = new JPanel(new GridBagLayout());   
          topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          topPanel.setBackground(Color.white);
       
          GridBagConstraints constraints = new GridBagConstraints();
          constraints.anchor     = GridBagConstraints.NORTHWEST;
          constraints.gridx      = 0;
          constraints.gridy      = 0;
          constraints.weightx    = 1.;
          constraints.weighty    = 1.;
       
          topPanel.add( new MVPLabel("Oneormoreunauthorizeddevices"), constraints );       
          add(topPanel, BorderLayout.NORTH);
          
          SwingUtilities.invokeLater( new Runnable() 
          {
             public void run() 
             {
                revalidate();
                repaint();
             }
          } );
          
          
      }
      else{
    	  enableSettingPage();
      } 
         
   } //constructor      
}
