package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.OutputConduit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Public class implements the server panel of remove printers
 * Extends the abstractserver panel
 * Handles all of the addremove functionality of the panel
 */
public class ServerPanel 
    extends AbstractServerPanel
    implements MVDialogListener
{
	// //////////////////////////
	// Protected instance data
	// //////////////////////////
	protected MVDialog _dialog;
	private boolean _changedState;

	// //////////////////////////////////////////////
	// Listener Methods
	// //////////////////////////////////////////////

    public boolean eventOccurred(Object parameter, Object object, int id)
    {
        boolean handled = false;
        HashMap dataMap = new HashMap();
        dataMap.put("panel", new Integer(1));
        String subject = (String) object;
        // The subject must be a String. Only subjects starting with "server" are handled; anything
        // else returns false.
        if (subject.startsWith("server"))
        {
            // Send the current list of servers
            if (_computerModel.getSize() > 0)
            {
                ///////////////////////////////////////
                // There are servers in the list to browse, 
                // so send them to the queues panel. 
                ///////////////////////////////////////
                    ArrayList data = new ArrayList();
                    for (int i = 0; i < _computerModel.getSize(); i++)
                    {
                        data.add(_computerModel.getElementAt(i));
                    }
                dataMap.put("servers", data);
                //set the state of the buttons so next and back are enabled.
                dataMap.put("buttonState", getButtonState(true, true, false));
                // The changed flag is reported once and then cleared, so the next refresh reports
                // false unless something changed again.
                dataMap.put("changedState", new Boolean(_changedState));
                handled = super.eventOccurred(this, dataMap, 1);
                _changedState = false;
            }
            else
            {
                ////////////////////////////////
                // No more servers to browse so we will just pass the fact that 
                // there are no more servers along to the queue page
                //////////////////////////////////////
                dataMap.put("servers", null);
                // With no computers chosen, Next is disabled and "servers" is sent as null.
                dataMap.put("changedState", new Boolean(_changedState));
                dataMap.put("buttonState", getButtonState(false, true, false));
                handled = super.eventOccurred(this, dataMap, 0x01);
                _changedState = false;
            }
        }
        return handled;
    }

	// //////////////////////////////////////////////
	// End Of Listener Methods
	// //////////////////////////////////////////////
	// //////////////////////////////////////////////
	// Methods From abstractserverPanel
	// //////////////////////////////////////////////
	public void refresh()
	{
		eventOccurred(this, new String("server"), 1);
	}

	/**
	 * Nothing to do when the dialog closes.
	 * @param dialog MVdialog 
	 * @param button string
	 */
	public void dialogClosing(MVDialog dialog, String button)
	{
	}

	/**
	 * Opens the dialog that authenticates and adds a computer.
	 */
	protected void onAdd()
	{
		_passwordProxy = _conduit
				.requestVisualProxy("clientui.device.printerqueue.ServerPasswordPanel");
		_dialog = new MVDialog(this, _conduit, _passwordProxy,
				0, false, null, null);

		Hashtable dialogData = new Hashtable();
		dialogData.put("Object", this);
		dialogData.put("param", " ");
		_dialog.addMVDialogListener(dialogData);

		_dialog.registerForEvent(2, this);
		_dialog.registerForEvent(0x0a, this);
		_dialog.registerForEvent(0x09, this);
		_dialog.show();
		// The state is marked changed as soon as the dialog opens, even if nothing is added.
		_changedState = true;
		eventOccurred(this, new String("serverAdd"), 1);
	}

	/**
	 * Overriden because of the logic being reversed from the parent
	 */
	protected void onRemove()
	{
		Object[] computers = _listSelectedComputer.getSelectedValues();

		for (int i = 0; i < computers.length; i++)
		{
			// Removed computers move back into the available list.
			_computerModel.removeItem(computers[i]);
			_serverModel.addItem(computers[i]);

		}

		if (_computerModel.getSize() < 1)
		{
			_removeButton.setEnabled(false);
			_removeAllButton.setEnabled(false);
		}
		_changedState = true;
		eventOccurred(this, new String("serverRemoved"), 1);
	}

	 protected void onRemoveAll() 
	 {
	 for (int i = 0; i < _computerModel.getSize(); i++)
	 {
         // Copies everything back to the available list before clearing, because the chosen list
         // is emptied right after.
         _serverModel.addItem(_computerModel.getElementAt(i));
	 }
	 
	 _computerModel.removeAllItems();
	 _removeButton.setEnabled(false);
	 _removeAllButton.setEnabled(false);
	 
	 _changedState = true;
     eventOccurred(this, new String("serverRemoved"), 1);
	 }

	// //////////////////////////////////////////////
	// End Of Methods From abstractserverPanel
	// //////////////////////////////////////////////
	// //////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////
	/**
	 * Override of dialog subclass method.
	 * @param dialog MVdialog 
	 */
	public void dialogOpening(MVDialog dialog)
	{
	}

	/**
	 * Override of dialog subclass method.
	 * @param dialog MVdialog 
	 * @param button string
	 */
	public Vector dialogAboutToClose(MVDialog dialog, String button)
	{

        String _server;
		String _computer;
		Boolean		b;
		String serverNetworkPath = "\\\\";
		
		// A typed name takes precedence over the list selection.
		_computer = _oneServer.getText().trim();

		//Determine which text field to get the computer name from.
		if(_computer.length() > 0)
		{
			for (int i=0; i<_computerModel.getSize(); i++)
			{
                // A case-insensitive match with a computer already chosen clears the input and
                // returns an empty Vector instead of adding a duplicate.
                if (((String) _computerModel.getElementAt(i)).
                    equalsIgnoreCase(_computer))
                {
					_oneServer.setText("");
					
					return new Vector();			
				}
			}
			_server = new StringBuffer(serverNetworkPath)
			.append(_computer).toString();
		}
		else
		{
			if (_listServer.getSelectedValue() == null)
			{
				return new Vector();
			}
			_computer = _listServer.getSelectedValue().toString();
			
			for (int i=0; i< _computerModel.getSize() ;i++)
			{
                if (((String) _computerModel.getElementAt(i)).
                    equalsIgnoreCase(_computer))
                {
					_listServer.clearSelection();
					
					return new Vector();			
				}
			}
						
			_server = new StringBuffer(serverNetworkPath)
			.append(_computer).toString();
		}
		
		// For example "\\host" becomes "\\HOST"; substring(2) below then passes "HOST" to
		// authentication.
		String _serverName = _server.toUpperCase();
		Hashtable p = null;
		// Get the userId/Password stored in the map.
		HashMap loginMap = ((ServerPasswordPanel) _passwordProxy)
				.getLoginInfo();
		
		//Check if userId/password is available/correct for this computer.
		try{
			b = WinPrintManager.authenticateUser(_serverName.
			                                     substring(2), 
			        (String)loginMap.
			                                     get("userID"), 
			        (String)loginMap.
			                                     get("password"));
			}
		catch(WinPrintException ex){
			System.out.println(new StringBuffer
					("Failed to authenticate user. WinPrintException").
					append(ex).toString());
	 		// The two-element ERROR / AuthenticationFailure Vector is what this method returns on
	 		// every failed authentication.
	 		Vector v = new Vector();
			v.addElement("ERROR");
			v.addElement("AuthenticationFailure");
			return v;
			
		}
		catch(UnsatisfiedLinkError ue){
			// When the native code cannot be linked, the result is treated the same as failed
			// authentication.
			System.out.println
			("Failed to authenticate user. UnsatisfiedLinkError.");
			Vector v = new Vector();
			v.addElement("ERROR");
			v.addElement("AuthenticationFailure");
			return v;
		}
		
		//////////////////////////////////////////////////////
		// If the user/password is correct/available, then 
		// enable the add button in the dialog box.
		//////////////////////////////////////////////////////
		if (b != null)
		{
			_addButton.setEnabled(b.booleanValue());
		    	
	    	if(b.booleanValue())
	    	{
	    		String _computer2 = _oneServer.getText().trim();
	    		if(_computer2.length() == 0)
	    		{   
		    		// The listener is removed so that removing the item and clearing the selection
		    		// do not trigger selection handling; it is re-added afterwards.
		    		_listServer.removeListSelectionListener(this);
		    		_computer2 = (String)_listServer.getSelectedValue();
		    		_serverModel.removeItem(_computer2);
		    		_listServer.clearSelection();
		    		_listServer.addListSelectionListener(this);
	    		}
	    		else
	    		{
	    			_oneServer.setText("");
	    		}	
	            try
	            {
	            	// Also removes the uppercase form from the available list. A
	            	// NullPointerException from the removal is ignored.
	            	_serverModel.removeItem(_computer2.toUpperCase());
	            }
	            catch(NullPointerException _ex){}
	            
	    		_computerModel.addItem(_computer2.toUpperCase());
	    	   	// Credentials are stored under the uppercase "\\NAME" path.
	    	   	_loginHash.put(_serverName,loginMap);
				//Now that we added the server to the add list,
				//disable our add button again.
				_addButton.setEnabled(false);
	    		// A null return means the computer was added.
	    		return null;
	    	}	
	        Vector v = new Vector();
	        v.addElement("ERROR");
	        v.addElement("AuthenticationFailure");
	        return v;
		}
		// A null result from authentication also returns null, but nothing is added.
		return null;
	}

	// //////////////////////////////////////////////
	// End of Public Methods
	// //////////////////////////////////////////////
	private HashMap getButtonState(boolean next, boolean back, boolean finish)
	{
	    HashMap buttonState = new HashMap();
		buttonState.put("Next", new Boolean(next));
		buttonState.put("Back", new Boolean(back));
		buttonState.put("Finish", new Boolean(finish));
		return buttonState;
	}
	

	// //////////////////////////
	// Public Constructor
	// //////////////////////////
    /**
     * Constructor. Calls super.
     * @param output the conduit
     */
    public ServerPanel(OutputConduit output)
    {
        super(output);
    }
	
}
