/*
 * Provides a find-by-address panel: an editable combo box whose text is checked as an IP address
 * or host name, kept in a server-side recent-entries list, and used either to filter devices the
 * server already knows or to start discovery tasks. initialize checks the discovery privilege and
 * loads the community names and the recent list. onFind chooses among an empty result folder, a
 * server filter and network discovery. startDiscovery launches tasks and counts them in
 * _discoveries, and event counts their completions and re-enables input when the count returns to
 * zero. Server calls run in runnables posted to the conduit, and widget changes go through
 * SwingUtilities.invokeLater.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.BadLocationException;

/**
 * Builds on FindByFilter, using its _conduit, _persistentData, _filteredFolder and _pulldownSize
 * fields. The methods that touch _address rely on getDataEntryPanel having already created it.
 */
public class FindByAddress extends FindByFilter
{
	/**
	 * Default community names, used until event applies the pair stored on the server.
	 */
	static final String DEFAULT_READCOMMUNITYNAME = "public";//$NON-NLS-1$
	static final String DEFAULT_WRITECOMMUNITYNAME = "public";//$NON-NLS-1$

   /**
    * Id of the global persistent-data object. It is only set when the discovery privilege is held,
    * and shutDown uses it to unregister the community-name observer.
    */
   String _persistentGlobalData;
   MVPLabel _addressLabel;
   MVPComboBox _address;

   /**
    * Number of discovery tasks started but not yet reported as stopped or complete. The taskStatus
    * observer is added when this goes from 0 to 1 and removed when it returns to 0.
    */
   int _discoveries = 0;
   
   String _readCommunityName = DEFAULT_READCOMMUNITYNAME;
   String _writeCommunityName = DEFAULT_WRITECOMMUNITYNAME;
   
   /**
    * Set once by initialize and checked by onFind and shutDown.
    */
   boolean _hasDiscoveryPrivilege;

   /**
    * Lets the superclass handle the event first, then reacts to community-name updates and
    * discovery task status.
    */
   public void event(String obj, String name, Element data)
   {
      super.event(obj, name, data);
      
      if (name.equals("MarkVision.FindByAddressCommunityNames")) //$NON-NLS-1$
      {
      	// Expects a map with "read" and "write" children, which replace both names together.
      	_readCommunityName = data.getChild("read").stringValue(); //$NON-NLS-1$
      	_writeCommunityName = data.getChild("write").stringValue(); //$NON-NLS-1$
      }
      else if (name.equals("taskStatus")) //$NON-NLS-1$
      {
         Element status = null;
         String state;
      
         try
         {
            // Child 0 holds the task state. Child 1 is a string, and statuses whose value starts
            // with "slpDiscovery" are never counted.
            status = data.getChild(0);
            state = status.stringValue();
         
            if (!data.getChild(1).stringValue().startsWith("slpDiscovery") && (state.equals("stop pending") || state.equals("complete")))//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            {
               // Each finished task decrements the count. For example, with two tasks running the
               // first completion leaves 1 and does nothing more, and the second leaves 0 and
               // triggers the cleanup below.
               _discoveries--;
            
               if (_discoveries == 0)
               {
                  // The cleanup calls the server, so it is posted to the conduit, and the widget
                  // re-enable inside it is handed back to the Swing thread.
                  _conduit.post(new Runnable()
                  {
                     public void run()
                     {
                        // Unregisters from the object the status arrived from, and sends code 12
                        // to pair with the code 11 that startDiscovery sent when the first task
                        // began.
                        _conduit.removeObserver(obj, "taskStatus", FindByAddress.this, new RemoveObserverAdapter());//$NON-NLS-1$
                        eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFinished"), 7);//$NON-NLS-1$
                        eventOccurred(FindByAddress.this, new String(), 12);
                        broadcastFoundNetworkMessage();
                     
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              _address.setEnabled(true);
                              enableFind(true);
                           }
                        });
                     }
                  });
               }
            }
         }
         catch (ObjectStoreException e)
         {
         }
      }
   }

   /**
    * Works out _hasDiscoveryPrivilege first, because the community-name setup depends on it. It
    * then fills the combo box from the stored recent entries.
    */
   public void initialize()
   {
      super.initialize();
            
      try
      {
      	try
      	{
      		// If the GetCurrentUser rule itself fails, the RuleException handler below grants the
      		// privilege.
      		String user = _conduit.callRule("GetCurrentUser").stringValue(); //$NON-NLS-1$
      		
      		try
      		{
      			// A getPrivilege call that returns without a MethodException counts as holding the
      			// privilege, and its return value is not inspected.
      			_conduit.callMethod(user, "getPrivilege", new ListElem().add("DiscoveryUsingQuickFind")); //$NON-NLS-1$ //$NON-NLS-2$
      			_hasDiscoveryPrivilege = true;
      		}
      		catch(MethodException e)
      		{
      			// The fallback checks only the first group the user belongs to. A user with no
      			// groups gets no privilege.
      			Element groups = _conduit.callMethod(user, "getGroups"); //$NON-NLS-1$
      			
      			if (groups.getNumChildren() > 0)
      			{
      				try
      				{
      					_conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("DiscoveryUsingQuickFind")); //$NON-NLS-1$ //$NON-NLS-2$
      					_hasDiscoveryPrivilege = true;
      				}
	      			catch(MethodException m)
	      			{
	      				_hasDiscoveryPrivilege = false;
	      			}
      			}
      			else
      			{
      				_hasDiscoveryPrivilege = false;
      			}
      		}
      	}
      	catch(RuleException r)
      	{
      		_hasDiscoveryPrivilege = true;
      	}
      	
      	if (_hasDiscoveryPrivilege)
        {
        	// Subscribes so that later changes arrive through event, then passes the current
        	// stored value to event directly so it applies at once. If getData fails, the default
        	// names stay.
        	_persistentGlobalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();     //$NON-NLS-1$ //$NON-NLS-2$
        	_conduit.addObserver(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", this); //$NON-NLS-1$
        
        	try
        	{
        		Element communityNames = _conduit.callMethod(_persistentGlobalData, "getData", new ListElem().add("MarkVision").add("FindByAddressCommunityNames")); //$NON-NLS-1$ //$NON-NLS-2$
      	
        		event(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", communityNames); //$NON-NLS-1$
        	}
        	catch(MethodException m)
        	{
        	}
        }
         
         try
         {
            // The entries are read on the calling thread and copied into a final list, so the
            // Swing runnable touches only local data.
            final LinkedList recentEntries = new LinkedList();
            ElementIterator recentList = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("FindByAddress")).iterator();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            while (recentList.hasNext())
               recentEntries.add(recentList.next().stringValue());
            
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
                  Iterator i = recentEntries.iterator();            

                  // Adds at most _pulldownSize entries. For example, 12 stored entries with a size
                  // of 10 show the first 10.
                  for (int x = 0; i.hasNext() && x < _pulldownSize; x++)
                     model.addElement(i.next());
                     
                  // Leaves no entry preselected, so the editor does not start out filled with a
                  // recent address.
                  _address.setSelectedItem(null);
                  _address.setEnabled(isEnabled());
               }
            });
         }
         catch (MethodException e1)
         {
            // If the recent list cannot be read, the combo box still matches the panel's enabled
            // state.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  _address.setEnabled(isEnabled());
               }
            });
         }
      }
      catch (OutputConduitException o)
      {
         // A conduit failure disables the whole panel, including the address widgets, through the
         // override below.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
      catch (java.lang.NullPointerException e)
      {
         // Not connected to the server; carry on without it.
      }
   }

   /**
    * Cascades the state to the combo box and its label. Both must already exist, so this cannot
    * run before getDataEntryPanel.
    */
   public void setEnabled(boolean on)
   {
      super.setEnabled(on);
      _address.setEnabled(on);
      _addressLabel.setEnabled(on);
   }
   
   /**
    * Removes the community-name observer only when the privilege is held, since that is the only
    * case in which initialize added it.
    */
   public void shutDown()
   {
      super.shutDown();
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      
      if (_hasDiscoveryPrivilege)
      {
      	try
      	{
      		_conduit.removeObserver(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", this, adapter); //$NON-NLS-1$
      	}
      	catch(java.lang.NullPointerException n)
      	{
      		// We are not connected to the server. Do nothing.
      	}
      }
      
      // If tasks are still running, drops the taskStatus observer and sends code 12, closing the
      // code 11 sent when discovery began.
      if (_discoveries > 0)
      {
         _conduit.removeObserver("discoveryService", "taskStatus", this, adapter);//$NON-NLS-1$ //$NON-NLS-2$
         eventOccurred(this, new String(), 12);
      }
   }

   /**
    * The two broadcastFinding methods differ only in the location label placed into the same
    * "QuickFindFinding" pattern.
    */
   protected void broadcastFindingMessage()
   {
      eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFinding"), //$NON-NLS-1$ 
                                                                              new Object[] { getFindString(), VisualProxy._labels.getString("QuickFindServer") }), 7); //$NON-NLS-1$
   }

   protected void broadcastFindingNetworkMessage()
   {
      eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFinding"), //$NON-NLS-1$ 
                                                                              new Object[] { getFindString(), VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$
   }

   /**
    * Reports the result of a network discovery by counting the devices in _filteredFolder. It
    * picks one of four messages depending on whether the count is zero and whether search text
    * exists, and getSearchText returns null only when reading the document fails.
    */
   protected void broadcastFoundNetworkMessage()
   {
      try
      {
         int numDevices = _conduit.callMethod(_filteredFolder, "getDeviceCount").intValue();  //$NON-NLS-1$
         String searchText = getSearchText();
                        
         if (numDevices != 0)
         {
            if (searchText == null)
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFoundXDevices"), //$NON-NLS-1$
                                                                                       new Object[] { String.valueOf(numDevices), VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$
            }
            else
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFoundXDevicesWith"), //$NON-NLS-1$
                                                                                       new Object[] { String.valueOf(numDevices), searchText, VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$
            }
         }
         else
         {
            if (searchText == null)
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFound"), new Object[] { VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$ //$NON-NLS-2$
            else
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), new Object[] { searchText, VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }
      catch (MethodException m)
      {
         // If the device count cannot be read, the panel is disabled rather than reporting a wrong
         // number.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * Lays out a two-row grid: the label and help button in row 0, and the combo box spanning both
    * columns in row 1.
    */
   protected JComponent getDataEntryPanel()
   {
      JPanel panel = new JPanel();
      JComponent c;
      
      panel.setBackground(Color.white);
      
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints cons = new GridBagConstraints();
      
      panel.setLayout(gridbag);
   
      // IP address or host name row
      _address = new MVPComboBox();
      // Starts disabled. initialize enables it once the recent entries are loaded, or when they
      // fail to load.
      _address.setEnabled(false);
      _addressLabel = new MVPLabel("SelectOrTypeAnAddress", _address); //$NON-NLS-1$

      cons.insets = new Insets(0, 0, 5, 5);
      cons.anchor = GridBagConstraints.NORTHWEST;

      cons.gridx = 0;
      cons.gridy = 0;
      // The label column takes all extra width, while the help button keeps its natural size and
      // does not stretch.
      cons.weightx = 1.0;
      cons.weighty = 0.0;
      cons.fill = GridBagConstraints.HORIZONTAL;
      
      panel.add(_addressLabel, cons);
      
      c = new MVPHelpButton(_address, "DiscoverAddress"); //$NON-NLS-1$
      c.setBackground(Color.white);
      
      cons.gridx++;
      cons.weightx = 0.0;
      cons.fill = GridBagConstraints.NONE;
      
      panel.add(c, cons);
 
      _address.setEditable(true);

      // The AddressDocument performs the IP and host-name validation that the listener, onFind and
      // getFilterParameters all query.
      final AddressDocument document = new AddressDocument(true, true, false, true);
      // The Metal look and feel gets its own editor and all others get the basic one. On Mac OS,
      // MacComboBoxEditor replaces either choice.
      ComboBoxEditor editor = UIManager.getLookAndFeel().getName().equals("Metal") ? (ComboBoxEditor)new MetalComboBoxEditor() : (ComboBoxEditor)new BasicComboBoxEditor(); //$NON-NLS-1$
         
      if (System.getProperty("os.name").startsWith("Mac OS")) //$NON-NLS-1$ //$NON-NLS-2$
         editor = new MacComboBoxEditor();

      // The editor component is cast to JTextField so that the validating document can be
      // installed in it. getSearchText and the other readers rely on the same cast.
      final JTextField textField = (JTextField)editor.getEditorComponent();      
      textField.setDocument(document);
      _address.setEditor(editor);
      // Points the label at the text field itself, not at the combo box.
      _addressLabel.setLabelFor(textField);

      document.addDocumentListener(new DocumentListener()
      {
         // Last text seen by the listener. Find is enabled only when the text differs from it, so
         // an event that leaves the text unchanged turns Find off.
         String oldValue = ""; //$NON-NLS-1$

         public void insertUpdate(DocumentEvent e)
         {
            // Insertions and removals both go through changedUpdate, so all three kinds of event
            // apply the same rule.
            changedUpdate(e);
         }

         public void removeUpdate(DocumentEvent e)
         {
            changedUpdate(e);
         }

         public void changedUpdate(DocumentEvent e)
         {
            // Set the enabledness of the "Find" button based off whether the text has
            // been modified and if the text is a valid IP address or hostname
            String str = textField.getText();
            // Example: oldValue is "" and the user types "h". The text differs, so Find is enabled
            // if the document accepts "h" as a valid host name.
            enableFind(!str.equals(oldValue) && (document.isValidHostName() || document.isValidIP()));
            oldValue = str;
         }
      });

      // Row 1 resets the insets and takes weighty 1.0, absorbing the spare height so both rows
      // stay anchored to the top.
      cons.insets = new Insets(0, 0, 0, 0);
      cons.weighty = 1.0;
      cons.gridy++;
      cons.gridx = 0;
      cons.gridwidth = 2;
      cons.fill = GridBagConstraints.HORIZONTAL;
      cons.anchor = GridBagConstraints.NORTHWEST;
      panel.add(_address, cons);

      return panel;
   }

   /**
    * Returns the whole document text, or null if getText throws BadLocationException.
    */
   protected String getSearchText()
   {
      String text = null;
      AddressDocument document = (AddressDocument) ((JTextField)_address.getEditor().getEditorComponent()).getDocument();

      try
      {
         text = document.getText(0, document.getLength());
      }
      catch (BadLocationException e)
      {
      }

      return text;
   }

   protected String getFindString()
   {
      return MessageFormat.format(VisualProxy._labels.getString("QuickFindByAddress"), new Object[] { getSearchText() });	//$NON-NLS-1$
   }

   /**
    * Builds flat triples of field path, value and operator for GetFilteredDevices. IP searches use
    * the document's validated IP text with CONTAINSIPADDRESS, while host-name searches use the raw
    * text with EQUAL.
    */
   protected ListElem getFilterParameters()
   {
      String text;
      AddressDocument document = (AddressDocument) ((JTextField)_address.getEditor().getEditorComponent()).getDocument();
      ListElem params = new ListElem();
      
      try
      {
         text = document.getText(0, document.getLength());

         if (document.isValidIP())
         {         
            params.add("getAddresses.*.ipAddress"); //$NON-NLS-1$
            params.add(document.getValidatedTextForIP());
            params.add("CONTAINSIPADDRESS"); //$NON-NLS-1$
         }
         
         if (document.isValidHostName())
         {
            params.add("getAddresses.*.hostName"); //$NON-NLS-1$
            params.add(text);
            params.add("EQUAL"); //$NON-NLS-1$
         }
         
         // More than three entries means both triples were added. The appended "OR" then joins
         // them, giving seven entries. Text valid only as a host name, such as "printer1", yields
         // just three.
         if (params.getNumChildren() > 3)
            params.add("OR"); //$NON-NLS-1$
      }
      catch (BadLocationException e)
      {
      }
      
      return params;
   }

   /**
    * Has three outcomes: unusable input yields an empty result folder, a server filter runs
    * without discovery, or network discovery runs, with or without a server lookup first.
    */
   protected void onFind()
   {
      try
      {
         AddressDocument document = (AddressDocument) ((JTextField)_address.getEditor().getEditorComponent()).getDocument();
         String text = document.getText(0, document.getLength());
         boolean isUnique = true;
         
         // Input that is neither a valid IP nor a valid host name, or that contains "**" or "?",
         // is never searched. The posted runnable creates a temporary folder with the filter flag
         // false and reports "not found" for the network.
         if ((!document.isValidIP() && !document.isValidHostName()) || text.indexOf("**") != -1 || text.indexOf("?") != -1) //$NON-NLS-1$ //$NON-NLS-2$
         {
            _conduit.post(new Runnable()
            {
               public void run()
               {
                  broadcastFindingNetworkMessage();
                  
                  MapElem data = new MapElem();
                  data.addChild("filter", new ListElem().add(false));//$NON-NLS-1$
               
                  String id = ""; //$NON-NLS-1$
                  
                  try
                  {
                     id = _conduit.callRule("CreateTempFolder", new ListElem().add(data)).stringValue(); //$NON-NLS-1$
                  }
                  catch (RuleException e)
                  {
                  }
               
                  // Code 1 carries the new folder id. If CreateTempFolder fails, the id stays "".
                  FindByAddress.this.eventOccurred(FindByAddress.this, id, 1);
                  FindByAddress.this.eventOccurred(FindByAddress.this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), new Object[] { getSearchText(), VisualProxy._labels.getString("QuickFindNetwork") }), 7); //$NON-NLS-1$ //$NON-NLS-2$
               }
            });
         }
         else
         {         
            // Moves the text to the front of the recent list. For example, with [a, b, c] and text
            // b, the loop stops with i at 2, --i removes b at index 1, and the insert gives [b, a,
            // c]. New text drops the last entry first when the list is full.
            DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
            int i = 0;

            for (; i < model.getSize() && isUnique; i++)
               isUnique = !text.equals(model.getElementAt(i));
      
            if (isUnique)
            {
               if (model.getSize() == _pulldownSize)
                  model.removeElementAt(_pulldownSize - 1);
            }
            else
               model.removeElementAt(--i);
               
            model.insertElementAt(text, 0);
            _address.setSelectedIndex(0);
      
            _conduit.post(new Runnable()
            {
               public void run()
               {
                  Element substitute;
                  Element result = null;
                  ListElem list = new ListElem();

                  for (int i = 0; i < model.getSize(); i++)
                     list.add(model.getElementAt(i));

                  // Saves the whole reordered list back to persistent data. MethodAdapter is
                  // passed as the callback for the result.
                  _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("FindByAddress").add(list), new MethodAdapter());     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               
                  // Discovery is possible only with the privilege, no "?", and either a valid IP
                  // or no "*". A host name containing "*" therefore goes straight to the plain
                  // filter below.
                  if (_hasDiscoveryPrivilege && text.indexOf("?") == -1 && (document.isValidIP() || text.indexOf("*") == -1)) //$NON-NLS-1$ //$NON-NLS-2$
                  {
                  	if (document.isValidIP() && (text.indexOf("*") != -1 || text.indexOf("/") != -1 || text.indexOf(".0.") != -1 || text.startsWith("0.") || text.endsWith(".0"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                     {
                        broadcastFindingNetworkMessage();
                        startDiscovery(sessionBasedQuickFind());
                        superSetFilter(false);
                     }
                     else
                     {
                        broadcastFindingMessage();
                        
                        try
                        {
                           // Otherwise the server is asked first. No match falls back to network
                           // discovery. A match turns the filter on, and in session-based mode the
                           // address is also recorded in the discovery configuration.
                           result = _conduit.callRule("GetFilteredDevices", new ListElem().add(getFilterParameters())); //$NON-NLS-1$
                           
                           if (result.getNumChildren() == 0)
                           {
                              eventOccurred(FindByAddress.this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), new Object[] { getSearchText(), VisualProxy._labels.getString("QuickFindServer") }), 7);     //$NON-NLS-1$ //$NON-NLS-2$
                                 
                              broadcastFindingNetworkMessage();
                              startDiscovery(sessionBasedQuickFind());
                              superSetFilter(false);
                           }
                           else
                           {				
		                    	if (sessionBasedQuickFind())
		                    	{
		                    		substitute = new MapElem();
		                        ((MapElem)substitute).addChild("readCommunityName", new StringElem( _readCommunityName ));//$NON-NLS-1$
		                        ((MapElem)substitute).addChild("writeCommunityName", new StringElem( _writeCommunityName ));//$NON-NLS-1$
		                        ((MapElem)substitute).addChild("address", new StringElem(document.getValidatedTextForIP())); //$NON-NLS-1$
		                        addToConfiguration((MapElem)substitute);
		                    	}
                           	superSetFilter(true);
                           }
                        }
                        catch (RuleException e)
                        {
                           // A failed lookup disables the panel instead of leaving a search half
                           // done.
                           SwingUtilities.invokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 setEnabled(false);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                  	// Without the privilege, or with a wildcard host name, only the superclass
                  	// finding message and the server filter are used.
                  	superBroadcastFindingMessage();
                  	superSetFilter(true);
                  }
               }
            });
         }
      }
      catch (BadLocationException e)
      {
      }
   }
   
   /**
    * Trims the recent list from its end until it fits the new size. The trim runs on the Swing
    * thread because it changes the model.
    */
   protected void setPullDownSize(int x)
   {
      super.setPullDownSize(x);
      
      SwingUtilities.invokeLater(new Runnable() 
      {
         public void run() 
         {
            DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
            
            while (model.getSize() > _pulldownSize)
               model.removeElement(model.getElementAt(model.getSize() - 1));
         }
      });
   }
   
   /**
    * Requires only non-empty text, unlike the document listener, which also requires the text to
    * be a valid host name or IP.
    */
   protected boolean shouldEnableFind()
   {
      return ((JTextField)_address.getEditor().getEditorComponent()).getDocument().getLength() > 0;
   }
   
   /**
    * Reads the flag from global persistent data on every call. It returns false when the setting
    * is missing or the rule fails.
    */
   protected boolean sessionBasedQuickFind()
   {
   	boolean result = false;
   	try
   	{
   		String globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue(); //$NON-NLS-1$ //$NON-NLS-2$
   		try
    	{
    		result = _conduit.callMethod(globalData, "getData", new ListElem().add("MarkVision").add("SessionBasedQuickFind")).booleanValue();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	}
    	catch(MethodException m)
    	{
    		// default is false.
    	}
   	}
   	catch(RuleException e)
   	{
   		e.printStackTrace();
   	}
   	return result;
   }
   
	/**
	 * Fetches the discovery configuration or builds a default one, makes sure data.IP has an
	 * "include addresses" list, and appends the address unless it is already there. Set is called
	 * only when something was appended. false is returned only when the Set call throws
	 * RuleException, because a failed Get is handled inside.
	 */
	protected boolean addToConfiguration(MapElem address)
	{
		boolean result = true;
		
		try
		{
			MapElem configuration;
			try
			{
				configuration = (MapElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			catch(RuleException r)
			{
				// Create the default configuration
				configuration = new MapElem();
				MapElem data = new MapElem();
				MapElem ip = new MapElem();
				
				ListElem methods = new ListElem();
				methods.add("IP Unicast"); //$NON-NLS-1$
				
				ListElem adapters = new ListElem();
				adapters.add("Dranotia"); //$NON-NLS-1$
				adapters.add("Generic SNMP"); //$NON-NLS-1$
				
				ip.addChild("methods", methods); //$NON-NLS-1$
				ip.addChild("adapter types", adapters); //$NON-NLS-1$
				
				data.addChild("IP", ip); //$NON-NLS-1$
				configuration.addChild("data", data); //$NON-NLS-1$
			}
			
			ListElem includeAddresses;
			try
			{
				// A missing "IP" section is handled by the outer NoSuchElementException handler,
				// which adds a new section holding an empty address list.
				MapElem ip = (MapElem)configuration.getChild("data").getChild("IP"); //$NON-NLS-1$	//$NON-NLS-2$
					
				try
				{
					includeAddresses = (ListElem)ip.getChild("include addresses"); //$NON-NLS-1$
				}
				catch(NoSuchElementException n)
				{
					// Create the missing "include addresses" list.
					includeAddresses = new ListElem();
					ip.addChild("include addresses", includeAddresses); //$NON-NLS-1$
				}				
			}
			catch(NoSuchElementException n1)
			{
				// No "IP" section yet; create one with an empty address list
				includeAddresses = new ListElem();
					
				MapElem ip = new MapElem();
				ip.addChild("include addresses", includeAddresses); //$NON-NLS-1$
					
				configuration.getChild("data").addChild("IP", ip); //$NON-NLS-1$ //$NON-NLS-2$
			}
				
			boolean found = false;
			ElementIterator addressList = includeAddresses.iterator();
				
			while(addressList.hasNext())
			{
				MapElem map = (MapElem)addressList.next();
					
				try
				{
					// An entry matches only when address, readCommunityName and writeCommunityName
					// are all equal. Entries lacking any of these keys are skipped by the empty
					// handler.
					if (map.getChild("address").equals(address.getChild("address"))  //$NON-NLS-1$//$NON-NLS-2$
						&& map.getChild("readCommunityName").equals(address.getChild("readCommunityName")) //$NON-NLS-1$ //$NON-NLS-2$
						&& map.getChild("writeCommunityName").equals(address.getChild("writeCommunityName"))) //$NON-NLS-1$ //$NON-NLS-2$
					{
						found = true;
					}
				}
				catch(NoSuchElementException n1)
				{
				}
			}
				
			if (!found)
			{
				// The address wasn't found. Add it to the list.
				includeAddresses.add(address);
				_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(configuration))); //$NON-NLS-1$ //$NON-NLS-2$	//$NON-NLS-3$	//$NON-NLS-4$
			}
		}
		catch(RuleException e)
		{	
			result = false;
		}
		
		return result;
	}
   
   /**
    * Disables input on the Swing thread, then on the conduit validates the text, builds a
    * single-address unicast discovery request and runs it as a counted task.
    */
   protected void startDiscovery(final boolean sessionBasedQuickFind)
   {
   	SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _address.setEnabled(false);
            enableFind(false);
         }
      });
   	
   	_conduit.post(new Runnable()
      {
         public void run()
         {
            AddressDocument document;
            String text;
            MapElem address;
         
            document = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
            
            // Text that is neither a valid IP nor a valid host name starts no task.
            if (!document.isValidIP() && !document.isValidHostName())
               return;
                                 
            try
            {
               text = document.getText(0, document.getLength());
      
               eventOccurred(FindByAddress.this, VisualProxy._labels.getString("StartingDiscovery") + ": " + text, 7);     //$NON-NLS-1$ //$NON-NLS-2$
               address = new MapElem();              
               address.addChild("readCommunityName", new StringElem(_readCommunityName)); //$NON-NLS-1$
               address.addChild("writeCommunityName", new StringElem(_writeCommunityName)); //$NON-NLS-1$
               address.addChild("address", new StringElem(document.getValidatedTextForIP())); //$NON-NLS-1$
               
               StringElem taskId;
            	String type;

            	// The flag only sets the task type sent to the discovery service.
            	if (sessionBasedQuickFind)
            		type = "session-based"; //$NON-NLS-1$
            	else
            		type = "specified"; //$NON-NLS-1$
               boolean success = true;
          			
          		if (sessionBasedQuickFind)
            	{
          		}
          			
          		if (success)
            	{
          			try
          			{
          				MapElem data = new MapElem();
          				MapElem ip = new MapElem();
          				data.addChild("IP", ip); //$NON-NLS-1$
          				
          				ListElem methods = new ListElem();
          				methods.add("IP Unicast"); //$NON-NLS-1$
          				ip.addChild("methods", methods); //$NON-NLS-1$
          				
          				ListElem adapters = new ListElem();
          				adapters.add("Dranotia"); //$NON-NLS-1$
          				adapters.add("Generic SNMP"); //$NON-NLS-1$
          				ip.addChild("adapter types", adapters); //$NON-NLS-1$
          				
          				ListElem includeAddresses = new ListElem();
          				ip.addChild("include addresses", includeAddresses); //$NON-NLS-1$
          				
          				includeAddresses.add(address);
          				
          				// The observer is added only for the first concurrent task, so one
          				// registration serves every task. Code 11 sent here is matched by code 12
          				// when the count returns to zero.
          				if (_discoveries == 0)
          				{
          					_conduit.addObserver("discoveryService", "taskStatus", FindByAddress.this); //$NON-NLS-1$	//$NON-NLS-2$
          					FindByAddress.this.eventOccurred(this, new String(), 11);
          				}
                     
          				// Counted before the id and run calls. If either call throws
          				// RuleException, the handler below rolls the count back.
          				_discoveries++;
                     
          				taskId = (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          				address = new MapElem();
          				address.addChild("type", new StringElem(type));       //$NON-NLS-1$
          				address.addChild("taskId", taskId);     //$NON-NLS-1$
          				address.addChild("data", data); //$NON-NLS-1$
                     
          				_conduit.callRule("CallService", new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(address)));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          			}
          			catch (RuleException e)
          			{
          				// Repeats the event completion cleanup when this failure leaves no task
          				// running, then reports the failure with code 5.
          				_discoveries--;
                  
          				if (_discoveries == 0)
          				{
          					_conduit.removeObserver("discoveryService", "taskStatus", FindByAddress.this, new RemoveObserverAdapter()); //$NON-NLS-1$	//$NON-NLS-2$
          					FindByAddress.this.eventOccurred(FindByAddress.this, new String(), 12);
          					enableAddressInput();
          				}
          					FindByAddress.this.eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFailed") + ": " + text, 5);     //$NON-NLS-1$ //$NON-NLS-2$
                  }
                  catch (AddObserverException a)
                  {
                  	// addObserver comes before the increment, so this path leaves the count
                  	// unchanged and only reports the failure and re-enables input.
                  	FindByAddress.this.eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFailed") + ": " + text, 5);     //$NON-NLS-1$ //$NON-NLS-2$
                  	enableAddressInput();
                  }
            	}
            }
            catch (BadLocationException e)
            {
            }
         }
      });
   }

   private void enableAddressInput()
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _address.setEnabled(true);
            enableFind(true);
         }
      });
   }

   /**
    * These two helpers let the anonymous runnables in onFind call the superclass versions of
    * setFilter and broadcastFindingMessage.
    */
   protected void superSetFilter(boolean on)
   {
      super.setFilter(on);
   }
   
   protected void superBroadcastFindingMessage()
   {
      super.broadcastFindingMessage();
   }

   /**
    * Only passes the conduit to the superclass. The widgets are created later, in
    * getDataEntryPanel.
    */
   public FindByAddress(OutputConduit conduit)
   {
      super(conduit);
   }
}
