package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.StringElem;
import core.TerminalElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel in charge of the option to manage the lists of Device Policies.
 *
**/
public class ManagePoliciesPanel extends ListManagementPanel implements EventListener
{
   
  /**
   * name of the device policy service
   */
  static final String DEVICE_POLICY_SERVICE = "devicePolicyService";
   
   /**
    * Maps policy type names to their icons; filled once by the static block below.
    */
   static Hashtable _icons = new Hashtable(2);

   /**
    * suffix of exported policy files
    */
   static final String POLICY_EXPORT = ".xml";
   
   /**
    * Variable to get the Rule persistent data
    */
   String _persistentData;

   /**
    * Flag used to determine if user wants a confirmation dialog
    */
   boolean _confirmDeletion = true;

   /**
    * numbers found in the names of similar policies, used to number imported policies
    */
   Vector _sort = new Vector();
   
   /**
    *  XML tags used for translating the policy map to a string
    * and from a sting to a policy map.
    */
   String xmlMAPstartTag = "<MapElem>";
   String xmlMAPendTag = "</MapElem>";
   String xmlINTstartTag = "<IntegerElem>";
   String xmlINTendTag = "</IntegerElem>";
   String xmlSTRstartTag = "<StringElem>";
   String xmlSTRendTag = "</StringElem>";
   String xmlBOOLstartTag = "<BooleanElem>";
   String xmlBOOLendTag = "</BooleanElem>";  
   String xmlNULLstartTag = "<NullElem>";
   String xmlNULLendTag = "</NullElem>";   
   String xmlChildEndTag = "</child>";   
   String xmlNUMstartTag = "<NumberElem>";
   String xmlNUMendTag = "</NumberElem>";   
   String xmlOBJstartTag = "<ObjectElem>";
   String xmlOBJendTag = "</ObjectElem>"; 
   
   /**
    * File to be exported from client so it can be imported to another servers
    */
   File _exportFile;   

   /**
    * File to be imported to the framework via selection on the GUI
    */
   File _importFile;   

   /**
    * label selected on the GUI
    */
   String _selectedLabelText;   

   private JPanel exportImportPanel;   
    
   private MVPButton _exportButton;
   private MVPButton _importButton;

   /**
    * maps policy names to policy ids
    */
   private Hashtable policyHash = new Hashtable(); 

   // load the icons for the policy types
   static
   {
      try
      {
         // Runs once when the class loads; each key under DeviceNode names a policy type.
         Enumeration keys = VisualProxy._core.getKeys("DeviceNode");
         while (keys.hasMoreElements())
         {
            String key = (String) keys.nextElement();
            _icons.put(key, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode." + key))));
         }
      }
      catch (IOException e)
      {
         // On a load error the icons loaded so far are kept and the rest are missing.
         System.err.println("Error loading Policy icons: " + e.getMessage());
      }
   }
   
   /**
    * Creates a new ManagePoliciesPanel.
   **/
   public ManagePoliciesPanel(OutputConduit conduit)
   {
      // Passes the label keys the base panel uses for the new item and the panel titles.
      super(conduit, "NewPolicy", "NewPolicy", "DevicePolicies", "DevicePoliciesManage");
   }

   /**
    * Override to handle adding additional components to the panel.
   **/
   public void addOtherComponents(JPanel panel)
   {  	   
	   _exportButton = new MVPButton("Export...");
	   _exportButton.setEnabled(false);
	   // We use a Local inner class in order to access moethod inside the class
	   _exportButton.addActionListener(new ActionListener()
	   {
		   	public void actionPerformed(ActionEvent e)
			{
		   		exportImportAction("export",_selectedLabelText);
			}
	   });
	   _importButton = new MVPButton("Import...");
	   _importButton.addActionListener(new ActionListener()
	   {
		   	public void actionPerformed(ActionEvent e)
			{
		   		exportImportAction("import","");
			}
	   });	   
	   	   
	   // add the button objects to a panel which will be added to the 
	   // exportImportPanel using BorderLayout.NORTH constraint so the buttons will show on top
	   JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));	   	   
	   buttonPanel.add(_exportButton);
	   buttonPanel.add(_importButton);
	   
	   // add the exportImport Panel same as folders
	   exportImportPanel = new JPanel(new BorderLayout());
	   exportImportPanel.add(buttonPanel,BorderLayout.NORTH);
	 
	   _exportButton = new MVPButton("Export...");
	   _exportButton.setEnabled(false);
	   // We use a Local inner class in order to access moethod inside the class
	   _exportButton.addActionListener(new ActionListener()
	   {
		   	public void actionPerformed(ActionEvent e)
			{
		   		exportImportAction("export",_selectedLabelText);
			}
	   });
	   _importButton = new MVPButton("Import...");
	   _importButton.addActionListener(new ActionListener()
	   {
		   	public void actionPerformed(ActionEvent e)
			{
		   		exportImportAction("import","");
			}
	   });	   
	   	   
	   // add the button objects to a panel which will be added to the 
	   // exportImportPanel using BorderLayout.NORTH constraint so the buttons will show on top
	   JPanel bPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));	   	   
	   bPanel.add(_exportButton);
	   bPanel.add(_importButton);
	   
	   // add the exportImport Panel same as folders
	   exportImportPanel = new JPanel(new BorderLayout());
	   exportImportPanel.add(bPanel,BorderLayout.NORTH);	   

	  // get a hold of the JList component of the Panel selection lists
	   final JList list = _itemList.getList();

	  // add listener to get the selection of a label to select the right policyId
	  // in order to view the policy from the hashtable and also export it.
	  list.addListSelectionListener(new ListSelectionListener()
	  {
		  public void valueChanged(ListSelectionEvent e)
		  {
				// The label is kept after the selection is cleared, so it still names the last
				// selected policy.
				ListManagementPanel.Item selected = (ListManagementPanel.Item) (list.getSelectedValue());
				if (selected != null)
				  _selectedLabelText = selected.toString();
				
				// if the selectedValue equal null then disable the export button
				_exportButton.setEnabled((selected != null && selected != _newItem));
					
		  }
	  });	   
			
	  panel.add(exportImportPanel);	   
	   
   }
   
   public void event(String objectName, String eventName, core.Element data)
   {
	  // The personal setting event carries a boolean; every other event comes from the policy
	  // service and carries a list of event type, policy id and policy map.
	  if (eventName.equals("MarkVision.PersonalSettings.ConfirmRemovePolicies"))
	  {
		 _confirmDeletion = data.booleanValue();
	  }
	  else
	  {
		 String eventType = data.getChild(0).stringValue();
		 
         if (eventType.equals("Saved"))
         {
      	  // The icon is picked by the policyType name; an unknown type yields a null icon.
      	  addItem(data.getChild(1).stringValue(), data.getChild(2).getChild("policyName").stringValue(), (ImageIcon)_icons.get(data.getChild(2).getChild("policyType").stringValue()));
      	  
      	// Enable the export and import buttons
      	  SwingUtilities.invokeLater(new Runnable()
          {
             // Button state is changed on the event dispatch thread because the event may arrive
             // on another thread.
             public void run()
             {
            	 _exportButton.setEnabled(true);
                 _importButton.setEnabled(true);           		                 
            }
          });             	  					                		           
         }
         else if (eventType.equals("Removed"))
		 {
		    // This calls the one-argument removeItem of the base class, not the two-argument
		    // method below.
		    removeItem(data.getChild(1).stringValue());
		 }
	  }
   }
   
   public void initialize()
   {
      try
      {
    	  // observe changes of the policy service
          _conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);
          
          // Setup Rules for persistnent data
          _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
    	  // The setting is observed first and then read once, so the current value applies before
    	  // any change event arrives.
    	  _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies", this);
          try
          {
              // If the setting cannot be read, _confirmDeletion keeps its default of true.
              this.event(_persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies",
                         _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmRemovePolicies")));
          }catch(MethodException e){}
    	  
          //Create a list of policies
    	  ElementIterator e = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List"))).iterator();

          while(e.hasNext())
          {
             Element currentElement = e.next();

             addItem(currentElement.getChild("policyId").stringValue(),
            		 currentElement.getChild("policyName").stringValue(),
                     (ImageIcon)_icons.get(currentElement.getChild("policyType").stringValue()));
          }
      }
      catch(OutputConduitException e)
      {
         // disable the panel when the policies can't be loaded
	     SwingUtilities.invokeLater(new Runnable()
	      {
	         public void run()
	         {
	            // Disabling is posted to the event dispatch thread since initialize may run on
	            // another thread.
	            setEnabled(false);
	         }
	      });
      }
   }

   public void enableOtherItems(JList list)
   {
      _exportButton.setEnabled(!list.isSelectionEmpty());
      _importButton.setEnabled(true);       
   }
   
   public void setEnabled(boolean value)
   {
      super.setEnabled(value);
      JList list = _itemList.getList();
      // Export needs a selection and no new item being edited; import needs the panel enabled and
      // no new item.
      _exportButton.setEnabled(!list.isSelectionEmpty() && _newItem == null);
      _importButton.setEnabled(value && _newItem == null);
   }
   
   public void shutDown()
   {
	  super.shutDown();
      RemoveObserverAdapter roa = new RemoveObserverAdapter();
      _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, roa);

      // After this, addItem and updateItem leave the map alone because they check for null.
      policyHash = null;

      try
      {
          // _persistentData is null when initialize failed before GetPersistentData returned.
          _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies", this, new RemoveObserverAdapter());
      }catch(NullPointerException e){}
      
   }

   /**
    * Add the new policy to the panel of existing policies.
    *
    * @param policyId is the Ids for the policies.
    * @param policyName is the Name of the policies.
    * @param policyType icon of the policy type.
    */
   protected void addItem(String policyId, String policyName, Icon policyType)
   {
	      super.addItem(policyId, policyName, policyType);
	      // The first id seen for a name is kept; a later policy with the same name does not
	      // replace it in the map.
	      if(policyHash != null && !policyHash.containsKey(policyName))
	    	  policyHash.put(policyName, policyId);
   }

   /**
    * Update the item with new label and policy type.
    *
    * @param policyId is the Ids for the policies.
    * @param policyName is the Name of the policies.
    * @param policyType icon of the policy type.*/
   protected void updateItem(String policyId, String policyName, Icon policyType)
   {
	   super.updateItem(policyId, policyName, policyType);
	   // Only names already in the map are updated; a new name given by the update is not added.
	   if(policyHash != null && policyHash.containsKey(policyName))
		   policyHash.put(policyName, policyId);
   }
   
   /**
    * Removes the currently selected item.
   **/
   protected void onRemove()
   {
      // The dialog is shown only when confirmation is on; answering No leaves the item in place.
      if(!_confirmDeletion || JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("RemovePolicyWarning"), VisualProxy._labels.getString("RemovePolicy"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         super.onRemove();
      }
   }
 
   /**
    * Remove the item with the specified name
    *
    * @param policyId is the Ids for the policies.
    * @param policyName is the Name of the policies.
    */
   protected void removeItem(String policyId, String policyName)
   {
	   // Status level 7 is used for progress messages and 5 for the error below.
	   eventOccurred(this,VisualProxy._labels.getString("RemovingPolicy")+ ": "+ policyName, 7);
	
	   try
	   {
		   MapElem policy = new MapElem();
		   policy.addChild("name", new StringElem(policyId));
		   _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Remove").add(policy)));
		   // The name is removed from the map only after the service call succeeds.
		   policyHash.remove(policyName);
			        
		// update the schedule of the device policies
	       new ScheduleUpdater(_conduit, this).updateSchedule("DevicePolicy");
        
	       // update the status text field
	       eventOccurred(this,VisualProxy._labels.getString("FinishedRemovingPolicy")+ ": "+ policyName, 7);	       	     	      	      
	       // anable or disable the export button depending if there are items on the list
	      _exportButton.setEnabled(isEnabled() && !_itemList.getList().isSelectionEmpty());
			
	   }
		catch(OutputConduitException e)
		{
			eventOccurred(this,VisualProxy._labels.getString("ErrorRemovingPolicy")+ ": "+ policyName, 5);
		}
    }   
 
  
   /**
    * Exports a policy to a file or imports a policy from a file. The exported file
    * can be used for importing the same policy to another server. The file is created
    * on the client's disk.
    * 
    */
   private void exportImportAction(String action, String policyName)
   {	
	  String policyId = "";
	  JFileChooser fc = new JFileChooser();
      String directory;
      String filename;
	  
	  // get Policy Id from the policyHashTable
      if(policyHash != null)
     	  policyId = (String)policyHash.get(policyName);
	  
      try
      {
          directory = _conduit.getData("LocalSettings.ExportDirectory").stringValue();
    	  filename = _conduit.getData("LocalSettings.ExportFileName").stringValue();    		  
      }
      catch(GetDataException e)
      {
          // Without stored settings the chooser opens in the user's home directory.
          directory = System.getProperty("user.home");
          filename = POLICY_EXPORT;
      }      
      
      fc.setCurrentDirectory(new File(directory));
     try
	  { 
	     if(action.equals("export"))	 //export
	     {		   	      	  
			 // put the policyName item from the hashtable in order to get the policy object
			 // this is very important as we need to set this before the callMethod		  
			MapElem policyItem = new MapElem();
			// The service identifies the policy by id under the key "name", not by its label.
			policyItem.addChild("name",new StringElem(policyId));
		
			String outputBuff;
			Element response = _conduit.callMethod(DEVICE_POLICY_SERVICE, "Configure", new ListElem().add("Export").add(policyItem));
  	      	   
			// convert the policy into a string so it can be saved into a file
			// that can be later used to be imported to another MV server
			outputBuff = elementToString(response);	             

	        // Show dialog box to ask where the file should be saved to on the client's disk
	        fc.setDialogTitle(VisualProxy._labels.getString("Export"));
		    fc.setApproveButtonText(VisualProxy._labels.getString("Save"));
		    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    fc.setMultiSelectionEnabled(false);
		    fc.addChoosableFileFilter(new FileFilter()
		    {
		          public boolean accept(File f)
		          {
		             if (f.isDirectory())
		                return true;
		             String name = f.getName();
		             return name.endsWith(POLICY_EXPORT);
		          }
		          public String getDescription()
		          {
		             return VisualProxy._labels.getString("XmlFiles");
		          }
		       });	

		    if (fc.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), VisualProxy._labels.getString("Export")) == JFileChooser.APPROVE_OPTION)
		    {
		        String selectedPath = fc.getCurrentDirectory().getPath();
		        String fileName = fc.getSelectedFile().getName();
		        File selectedFile = fc.getSelectedFile();
		        
		        // ensure the file has the .xml suffix when no suffix was given
			    if (!fileName.toLowerCase().endsWith(POLICY_EXPORT) && fileName.lastIndexOf('.') == -1)
			    {
			    	fileName = fileName.trim();
			        fileName = fileName + POLICY_EXPORT;
			        selectedFile = new File(selectedPath, fileName);
			    }
			        
			    // ask before overwriting an existing file
			    if (!selectedFile.exists()
			        || JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this),MessageFormat.format(VisualProxy._labels.getString("FileExists"),new Object[]{selectedFile.getName()}), VisualProxy._labels.getString("Export"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION)
			    {
			    // save the new file
			    _exportFile = selectedFile;
		        
			    	// disable the export button while the file is being saved
			        _exportButton.setEnabled(false);
		     	    
				  	// Save the file
			        FileOutputStream out = new FileOutputStream(_exportFile);
	    	      	// getBytes uses the platform default charset.
	    	      	out.write(outputBuff.getBytes());
	        	          	    	 	    	          	                 
		    	    // enable the export button again since the file has been saved
			        _exportButton.setEnabled(true);	          	        	    	 	    	  			    
			    }
		    	}
		   
	     }
	     else if(action.equals("import")) //import
	     {
			
			 // Show dialog box to ask from where the file should be imported on the client's disk						
		     fc.setDialogTitle(VisualProxy._labels.getString("Import"));                        
		     fc.setApproveButtonText(VisualProxy._labels.getString("Open"));                                            
		     fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		     fc.setMultiSelectionEnabled(false);
		     
		     fc.addChoosableFileFilter(new FileFilter()
		     {
		          public boolean accept(File f)
		          {
			         if (f.isDirectory())
			            return true;
			         String name = f.getName();
			         return name.endsWith(POLICY_EXPORT);
		          }
		          public String getDescription()
		          {
			         return VisualProxy._labels.getString("XmlFiles");
		          }
		     });															
			    	     
    		 if (fc.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), VisualProxy._labels.getString("Import")) == JFileChooser.APPROVE_OPTION)
		     {
		         String selectedPath = fc.getCurrentDirectory().getPath();
		         String fileName = fc.getSelectedFile().getName();
		         File selectedFile = fc.getSelectedFile();

		         if((selectedFile!=null) && (selectedFile.exists()))
		         {
	   	     	 // save the new file
	   	   	   	_importFile = selectedFile;
		        
	   	   	 	// disable the import button while the file is being imported
			    _importButton.setEnabled(false);
		      
			    // create necessary streams objects
			    FileInputStream fis = new FileInputStream(_importFile);								        
			    BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
			    String newLine = "", inputBuff = "";	        

			    while(dis.ready())
			    {			        	
		        	newLine = dis.readLine();
		        	inputBuff = newLine;						         
				}				        

			    // check for the imported xml file for the valid policy structure tokens
			    if(!checkForImport(inputBuff) || (inputBuff.length()== 0))
			    {
			       JOptionPane.showMessageDialog(this, VisualProxy._labels.getString("ThisIsNotAValidFileThatCanBeImported"));
			       _importButton.setEnabled(true);
			       return;
			    }
			         

			    // It parses through the XML policy stream and returns a policy
				// object so it can be sent the MV server. This function also converts
			    // ASCII to the policy Element. this method will just parse the policy out
			    // as it can be in ASCII format when lines have been added or remove to 
			    // view the file.Spaces are ok, but not tags!!
				Element newPolicy = stringToElement(inputBuff);
	                
			    //getting policy name from policy object
			    String pname = newPolicy.getChild("policyName").stringValue();        
				int lastCount = 2;
				String tmpPLabel = "";
	
	      	  	// if the last char is ")" then try to get the string before ()
		      	// which should be the name without the (nn) just so we can
		        // count the current number of policies with similar names.
			    if(pname.endsWith(")"))
			        tmpPLabel = pname.substring(0,pname.indexOf("("));
				else
					tmpPLabel = pname;
	      	  
		      	// Iterate through the current policies hashtable and try to find
		        // a similar name to the imported the policy
		        Vector matches = new Vector();
			      	  
			    Enumeration eKey = policyHash.keys();
			    while(eKey.hasMoreElements())
			    {
				    String key = (String) eKey.nextElement();										
					// This is a plain prefix test, so a base of "Color" also matches names such as
					// "Colorful".
					if (key.startsWith(tmpPLabel))
						matches.addElement(key);
			    }		      	  
		      							
				for(int eachTime = 0; eachTime<matches.size(); eachTime++)
				{
					// if the elements in vector end with ) then we need to get the number
					// between ()
				    if (matches.elementAt(eachTime).toString().endsWith(")"))
				    {
				       String test = matches.elementAt(eachTime).toString();
				       // The text between the first "(" and the first ")" must be an integer;
				       // otherwise the exception reaches the catch-all at the end of
				       // exportImportAction and the import stops with no message.
				       String str = test.substring(test.indexOf("(")+1,test.indexOf(")"));
				       Integer myInt = new Integer(str);
				       _sort.addElement(myInt);	         							
				    }
				    else
				    {
				 	   lastCount = 2;				 	   
				    }	                
				}

			    // The next number is one above the largest number already used; for example,
			    // existing "Color (2)" and "Color (5)" give "Color (6)". With no numbered match
			    // the import gets "(2)".
			    if(_sort.size()>0)
				{
				   	int policySel = sortAlgo(_sort);
			         policySel=policySel +1;
			         lastCount = policySel;
				}

		    		// If the last char in the string is ")", then we can find its previous
		  	   		// strings before ( open so we can add the (nn) to the label
		            
			        String policyLabel = "";
			      	// The ")" test is made on the trimmed name, but the cut is made on the
			      	// untrimmed one.
			      	if(pname.trim().endsWith(")"))
			      	{
			      		policyLabel = pname.substring(0,pname.indexOf("("));
			      		policyLabel = policyLabel + " (" + lastCount + ")";
			      	}
			      	else
			      	{
			  	        policyLabel = pname + " (" + lastCount + ")";
					}
		            
			        // addChild policy name on the newPolicy Element object so we can
		    		// import it to another server
			        newPolicy.addChild("policyName",new StringElem(policyLabel));
	
			        //import Policy
			        Element policyItem = new MapElem();
		  	   	    policyItem.addChild("data", newPolicy);
		  	   	 			    		
		  	   		Element policy_data;
		  	   		String importedId;
				  	  	   		
			   	   		// The service returns the new policy's id as a string, and it is stored
			   	   		// under the numbered label.
			   	   		policy_data = _conduit.callMethod(DEVICE_POLICY_SERVICE, "Configure", new ListElem().add("Import").add(policyItem));		  
		  	   		
				    // enable again the import button
			        _importButton.setEnabled(true);
				    	            
			        // get the policyID number to be inserted on the hash table
			        importedId = policy_data.stringValue();
			        
			        // put the policy into the hash
			        policyHash.put(policyLabel,importedId);
		         }
			 }
		   }	      
	     
	     //remember the directory of the last exported file
	     String fPath = null;
	     // The export directory is saved after either action; with no export yet it is reset to
	     // the user's home directory.
	     if (_exportFile == null)
	    	 fPath = System.getProperty("user.home");	        
	     else
	 	     fPath = _exportFile.getParent();	         

	  	//Set the export directory for dialog boxes
	     Hashtable table = new Hashtable(1);
	     table.put("LocalSettings.ExportDirectory", new StringElem(fPath));
	     _conduit.setData(table, new SetDataAdapter());	          	         
    }
	catch(com.dranotia.clientui.OutputConduitException oce)
    {
       JOptionPane.showMessageDialog(this, oce.toString());
       _importButton.setEnabled(true);
    }
	catch(IOException e){
       JOptionPane.showMessageDialog(this, e.toString());
       _importButton.setEnabled(true);
    }
	catch(Exception e){
       JOptionPane.showMessageDialog(this, e.toString());
       _importButton.setEnabled(true);
    }
   
  }
  
   /**
    * Recurses through the given Element tree and converts
    * it into a single String which can later be recreated into an
    * identical Element tree through use of the function stringToElement().
    *
    * @param	Element	the entire structure is passed as an element
    *
    * @return	String	ASCII its returned
    */   
   private String elementToString(Element policyElement)
   {
	   // Output format: maps as <MapElem> with one <child name="..."> per entry, lists as
	   // <ListElem>, terminals wrapped in tags named after their class; text values are written as
	   // they are.
	   StringBuffer sbuf = new StringBuffer();

		//Need to track the base Elements so we can re-create them 
		if (policyElement instanceof TerminalElem)
		{
			if (policyElement instanceof IntegerElem)
				sbuf.append(xmlINTstartTag + policyElement.intValue() + xmlINTendTag);
			else if (policyElement instanceof StringElem)
				sbuf.append(xmlSTRstartTag + policyElement.stringValue() + xmlSTRendTag);
			else if (policyElement instanceof BooleanElem)
				sbuf.append(xmlBOOLstartTag + policyElement.booleanValue() + xmlBOOLendTag);
			else if (policyElement instanceof NumberElem)
				sbuf.append(xmlNUMstartTag + policyElement.numberValue() + xmlNUMendTag);
			else if (policyElement instanceof ObjectElem)
				sbuf.append(xmlOBJstartTag + ((ObjectElem)policyElement).objectValue() + xmlOBJendTag);			    
			else if (policyElement instanceof NullElem)
					sbuf.append("<NullElem/>");
		}
		else if (policyElement instanceof MapElem)
		{
			MapElem map = (MapElem ) policyElement;

			sbuf.append(xmlMAPstartTag);
		
			for (Enumeration e = map.getChildNames(); e.hasMoreElements(); )
			{
				String name = (String)e.nextElement();

				// The child name is written between double quotes, which stringToElement uses to
				// read it back.
				sbuf.append("<child name=\"" + name + "\">");
				sbuf.append(elementToString(policyElement.getChild(name)));
				sbuf.append(xmlChildEndTag);
			}

			sbuf.append(xmlMAPendTag);
		}
		else if (policyElement instanceof ListElem)
		{
			ListElem list = (ListElem) policyElement;
			
			sbuf.append("<ListElem>");
			for (ElementIterator i = list.iterator(true);i.hasNext();)
			{
				sbuf.append(elementToString(i.next()));
			}
			sbuf.append("</ListElem>");
		}
		return sbuf.toString();
   }
   
   /*
    Description: Parses a policy string created by elementToString() back into
    a MapElem. Child maps are parsed one level deep, the lists they hold by stringToList().

     @param: String     the policy is passed as a string
     @return:	Element the policy delivered gets returned as element objects
    */
   
   @SuppressWarnings ("unchecked")
   private Element stringToElement(String policy)
   {
	   String str,substr,name,value;
		str = "";
		substr = "";
		name ="";
		value ="";
		MapElem parent = null;
		MapElem aMap = null;

		// something to do less code when pasing and check for valid string
		if((policy.startsWith(xmlMAPstartTag)) && (policy.endsWith(xmlMAPendTag)))
		{
			parent = new MapElem();
		}
		else
			return parent;

		// The outer MapElem tags are stripped so that the loop sees only the sequence of children.
		str = policy.substring(xmlMAPstartTag.length(),policy.length()-xmlMAPendTag.length());

		while(str.length()>0)
		{
			// extract only the mapElem with its tag and elements only
			// So if maps with string in it found, then the current two maps map1 and map2
			// will have strings in them
			substr = str.substring(0,str.indexOf(xmlChildEndTag) + xmlChildEndTag.length());

			//If we encounter a MapElem
			if(substr.regionMatches(substr.indexOf(xmlMAPstartTag),xmlMAPstartTag,0,xmlMAPstartTag.length()))
			{
				// get the whole mapElem, with the lists and maps its children hold
				substr = str.substring(0, elementLength(str, "<child ", xmlChildEndTag));

				// get Child name
				name = substr.substring(substr.indexOf("\"") + 1, substr.indexOf("\"",substr.indexOf("\"")+2));
				aMap = new MapElem();
				String str2, substr2,name2,value2;

				// remove the mapElem to just keep the children or MapElem values
				str2 = substr.substring(substr.indexOf(xmlMAPstartTag) + xmlMAPstartTag.length(),substr.lastIndexOf(xmlMAPendTag));

				while(str2.length()>0)
				{
					name2 ="";
					value2 ="";

					// substring2 contain the maps or individual values, map1 then map2
					substr2 = str2.substring(0, elementLength(str2, "<child ", xmlChildEndTag));

					if(substr2.startsWith("<child") && substr2.endsWith(xmlChildEndTag))
					{
						// dont want the <child, so start at the ">" ignore it and also ignore
						//value between "
						value2 = substr2.substring(substr2.indexOf(">")+1, substr2.lastIndexOf(xmlChildEndTag));
						// Within one child's tag the name lies between its first and last double quotes.
						name2 = substr2.substring(substr2.indexOf("\"") + 1, substr2.lastIndexOf("\"", substr2.indexOf(">")));

						if(value2.startsWith(xmlSTRstartTag))//String
						{
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
							// String values inside nested maps are trimmed; top-level strings are
							// not.
							aMap.addChild(name2,new StringElem(value2.trim()));
						}
						else if(value2.startsWith(xmlINTstartTag))//Integer
						{
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
							try
							{
								// A value that does not parse as an integer is skipped and the
								// child is left out.
								aMap.addChild(name2,new IntegerElem(new Integer(value2)));
							}catch(NumberFormatException e){}
						}
						else if(value2.startsWith(xmlNULLstartTag))//NULL
						{
							// Null children are read but never added, so they are absent from the
							// result.
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
						}
						else if(value2.startsWith(xmlBOOLstartTag))//Boolean
						{
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
							aMap.addChild(name2,BooleanElem.valueOf(value2));

						}
						else if(value2.startsWith(xmlNUMstartTag))//Number
						{
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
							try
							{
								aMap.addChild(name2,new NumberElem(new Double(value2)));
							}catch(NumberFormatException e){}
						}
						else if(value2.startsWith(xmlOBJstartTag))// OBJECT ELEMENT
						{
							value2 = value2.substring(value2.indexOf(">")+1, value2.indexOf("</"));
							aMap.addChild(name2,new ObjectElem(value2));
						}
						else if(value2.startsWith("<ListElem>"))//List, such as a table's rows
						{
							aMap.addChild(name2,stringToList(value2));
						}
					}

					// Each parsed child is cut off the front until the nested text is used up.
					str2 = str2.substring(substr2.length());//cut the more and more each time of the string
				}
				((Element) parent).addChild(aMap,name);			   	  	 	// adding map
			}
			else // we are in a child
			{
				if(substr.startsWith("<child") && substr.endsWith(xmlChildEndTag))
				{
					// dont want the <child, so start at the ">" ignore it and also ignore
					//value between "
					value = substr.substring(substr.indexOf(">")+1, substr.indexOf(xmlChildEndTag));
					name = substr.substring(substr.indexOf("\"") + 1, substr.lastIndexOf("\""));

					if(value.startsWith(xmlSTRstartTag))//String
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
						parent.addChild(name,new StringElem(value));
					}
					else if(value.startsWith(xmlINTstartTag))//Integer
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
						try
						{
							parent.addChild(name,new IntegerElem(new Integer(value)));
						} catch(NumberFormatException e){}
					}
					else if(value.startsWith(xmlNULLstartTag))//NULL
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
					}
					else if(value.startsWith(xmlBOOLstartTag))//Boolean
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
						parent.addChild(name,BooleanElem.valueOf(value));
					}
					else if(value.startsWith(xmlNUMstartTag))//Number
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
						try
						{
							parent.addChild(name,new NumberElem(new Double(value)));
						} catch(NumberFormatException e){}
					}
					else if(value.startsWith(xmlOBJstartTag))//Object
					{
						value = value.substring(value.indexOf(">")+1, value.indexOf("</"));
						parent.addChild(name,new ObjectElem(value));
					}
				} //<child
			}//else
			// The parsed piece is cut off the front; the loop ends when no text remains.
			str = str.substring(substr.length());//cut the more and more each time of the string
	    } //while
		// Returns null when the input is not wrapped in MapElem tags.
		return  parent;
   } 

   /**
    * Parses a list written by elementToString(): a map as stringToElement() reads it, a list as
    * this does, another value as a map's child is read.
    */
   private ListElem stringToList(String list)
   {
		ListElem result = new ListElem();
		String str = list.substring("<ListElem>".length(), list.lastIndexOf("</ListElem>"));
		while(str.length()>0)
		{
			String item;
			if(str.startsWith(xmlMAPstartTag))
			{
				item = str.substring(0, elementLength(str, xmlMAPstartTag, xmlMAPendTag));
				result.add(stringToElement(item));
			}
			else if(str.startsWith("<ListElem>"))
			{
				item = str.substring(0, elementLength(str, "<ListElem>", "</ListElem>"));
				result.add(stringToList(item));
			}
			else
			{
				item = str.substring(0, str.indexOf(">", str.indexOf("</")) + 1);
				Element value = stringToElement(xmlMAPstartTag + "<child name=\"item\">" + item + xmlChildEndTag + xmlMAPendTag);
				if(value.hasChild("item"))
					result.add(value.getChild("item"));
			}
			str = str.substring(item.length());
		}
		return result;
   }

   /**
    * The length of the element that s starts with, up to the end tag that closes it, so the
    * elements of its kind that it holds are taken with it.
    */
   private int elementLength(String s, String startTag, String endTag)
   {
		int depth = 0, i = 0;
		do
		{
			int start = s.indexOf(startTag, i), end = s.indexOf(endTag, i);
			if((start != -1) && (start < end))
			{
				depth++;
				i = start + startTag.length();
			}
			else
			{
				depth--;
				i = end + endTag.length();
			}
		} while(depth > 0);
		return i;
   }
   
   /**
    * Sorting algorithm looks for the last number on the vector and return the last
    * number for the labels, so after sorting we know what number will be the the next
    * label added to the policy
    * 
    * @param:	Vector      with the elements to be sorted
    * @return:	@int		the last number (large) used in the frame work
    */
   int sortAlgo(Vector vToBeSorted)
   {
	   // Returns the largest value in the vector; for example, [5, 2, 9] gives 9. The vector must
	   // not be empty, because the last array slot is read.
	   int tmpVal = 0;
		int pselector =0;
		
		Integer values[]= new Integer[vToBeSorted.size()];
	  	
		tmpVal = values.length;
		
		Object[] ob = vToBeSorted.toArray();
		
		for(int i=0; i<ob.length; i++)
			values[i] = (Integer) ob[i];
		
	 	startQuickSort(values, 0, values.length-1);

	 	// set the values to be returned
	 	pselector = values[values.length-1].intValue();
		
		return pselector;
   }
   
   /**
    Quick sort algorithm starts 
    */
   
   void startQuickSort( Integer data[], int left, int right) 
   {
   	int pivot = 0;
   	int l_holder = 0; 
   	int r_holder = 0;

   	l_holder = left;
   	r_holder = right; 

   	if(left >= right)
   	{	
           return;
   	}
   	
   	// The middle element is moved to the left end and used as the pivot.
   	pivot = (left+right)/2;
	swap(data, left, pivot); 
	pivot = left;
	left++;
	
   	while(right>=left)
   	{
   		// Values below the pivot stay on the left; all others are swapped to the right end, which
   		// then shrinks.
   		if((data[left].intValue()) < (data[pivot].intValue()))
   		{
   			left++;	
   		}
   		else
   		{
   			swap(data, left, right);	
   			right--;
   		}
   		
   	}
   	// After the loop, right is the last slot below the pivot, so the pivot goes there and each
   	// side is sorted on its own.
   	swap(data, pivot, right);	// put the pivot number to the right spot
   	
   	startQuickSort(data, l_holder, right-1);
   	startQuickSort(data, right+1, r_holder);	
   }//end quick sort
   
    /*
     * This method swap the numbers 
     *
     *  @param  int - two variables to be swap
     *  @return void - nothing returned to caller
     */
   void swap(Integer data[], int left, int data2)
   {
		int tmpLeft;
		// The left value is unboxed and then boxed again into its new slot.
		tmpLeft = data[left];
		data[left] = data[data2];
		data[data2] = new Integer(tmpLeft); 
   }		
   
   /**
    * checkForImport method checks for valid tokens for this policy object
    * these tokens make the difference if it is an ASCII text file
    * or valid one for this policy server to be able to import
    * 
    * @param:	String     the policy is passed as a string
    * @return:	boolean		return a @true if valid import tokens are found, false if not     
    */
   boolean checkForImport(String sToBeChecked)
   {
		// Only the outer wrapper is checked, not the content between the tags.
		if((sToBeChecked.startsWith("<MapElem>")) && (sToBeChecked.endsWith("</MapElem>")))
			return true;      
		else 
			return false;
    }        
	/* end of check */
   
  									
   
}
