package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.OutputConduit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Server picker that asks for credentials for each added server and reports the selected computers
 * and wizard button state upward.
 */
public class ComputerPanel extends AbstractServerPanel implements MVDialogListener { 
	

    private MVDialog _dialog;
       
    /**
     * Only payloads starting with "computer" are handled, such as "computer", "computerAdd" and
     * "computerRemoved". Anything else returns false. A non-String payload throws
     * ClassCastException.
     */
    public boolean eventOccurred(Object source, Object payload, int payLoadType) {
        HashMap map = new HashMap();
        map.put("panel", new Integer(0));
        String valuePushed = (String) payload;
        if (valuePushed.startsWith("computer")) {
            if (_computerModel.getSize() > 0) {
                ArrayList computerList = new ArrayList();
                for (int counter = 0; counter < _computerModel.getSize(); ++counter) {
                    computerList.add(_computerModel.getElementAt(counter));
                }
                
                map.put("computers", computerList);
                map.put("login", _loginHash);
                // With at least one computer selected, only Next is enabled. With none, the
                // computers and login entries are null and every button is disabled.
                map.put("buttonState", getButtonState(true, false, false));

                return super.eventOccurred(this, map, 1);
            } 
            map.put("computers", null);
            map.put("login", null);
            map.put("buttonState", getButtonState(false, false, false));
            return super.eventOccurred(this, map, 1);
        } 
        
        return false;
       
    }

    /**
     * Initializes the domain and server lists and publishes the current
     * selection state.
     * 
     */
    public void initialize() {
        // invoke initialize method of parent class
        // to initialize the domain and server list.
        super.initialize();
        // Publishes the initial, empty selection state once the lists are filled.
        eventOccurred(this, new String("computer"), 1);
    }
    
    public void refresh() {
    	eventOccurred(this, new String("computer"), 1);    	
    }

    /* (non-Javadoc)
     * @see com.dranotia.clientui.MVDialogListener#dialogClosing(com.dranotia.clientui.MVDialog, java.lang.String)
     */
    public void dialogClosing(MVDialog dialog, String string) {
     
    }

    /* (non-Javadoc)
     * @see com.dranotia.clientui.MVDialogListener#dialogAboutToClose(com.dranotia.clientui.MVDialog, java.lang.String)
     */
    public Vector dialogAboutToClose(MVDialog dialog, String string) {
        // Two backslashes. They are added and then stripped again with substring(2), so the
        // authenticate call and the login key both get the bare name in upper case.
        String prefix = "\\\\";
        String tmpServer = _oneServer.getText().trim();
        if (tmpServer.length() > 0) {
            for (int counter = 0; counter < _computerModel.getSize(); ++counter) {
                String computer = (String) _computerModel.getElementAt(counter);
                if (computer.equalsIgnoreCase(tmpServer)) {
                    _oneServer.setText("");
                    // An empty Vector rejects the name as a duplicate, compared ignoring case,
                    // without an error entry. A null return lets the add go ahead.
                    return new Vector();
                }
            }
        } else {
            // With the field empty and nothing selected in the list there is nothing to add.
            if (_listServer.getSelectedValue() == null) {
                return new Vector();
            }
            tmpServer = _listServer.getSelectedValue().toString();
            for (int counter = 0; counter < _computerModel.getSize(); ++counter) {
                String computer = (String) _computerModel.getElementAt(counter);
                if (computer.equalsIgnoreCase(tmpServer)) {
                    _listServer.clearSelection();
                    return new Vector();
                }
            }
        } 
        prefix = prefix + tmpServer;

        String server = prefix.toUpperCase();
        
        // authenticate against the server with the entered credentials
        HashMap map = ((ServerPasswordPanel) _passwordProxy).getLoginInfo();
        Boolean isValid = null;
        try { 
        	// Any exception, or a missing native library, becomes the same "ERROR" /
        	// "AuthenticationFailure" result as invalid credentials.
        	isValid = WinPrintManager.authenticateUser(server.substring(2), (String)map.get("userID"),  (String)map.get("password"));
        } catch (WinPrintException wpe) {
        	System.out.println("Failed to authenticate user. WinPrintException" + wpe);
        	Vector argList = new Vector();
            argList.addElement("ERROR");
            argList.addElement("AuthenticationFailure"); 
        	return argList;
        } catch ( UnsatisfiedLinkError e) {
        	System.out.println("Failed to authenticate user. UnsatisfiedLinkError.");
        	Vector argList = new Vector();
            argList.addElement("ERROR");
            argList.addElement("AuthenticationFailure"); 
        	return argList;
        }
        
        // A null result adds nothing, yet still returns null.
        if (isValid != null) {
            _addButton.setEnabled(isValid.booleanValue());
            // reject invalid credentials
            if (isValid.booleanValue() == false) {
                Vector argList = new Vector();
                argList.addElement("ERROR");
                argList.addElement("AuthenticationFailure"); 
                return argList;
            }	
            
            // if field is empty then populate from the list
            // else use the text from the field
            String computerStr = _oneServer.getText();
            if (computerStr.length() == 0) {
                // The listener is detached so that clearing the selection does not fire
                // valueChanged and its side effects during the move.
                _listServer.removeListSelectionListener(this);

                computerStr = (String) _listServer.getSelectedValue();
                _listServer.clearSelection();

                // return the listener
                _listServer.addListSelectionListener(this);
            } else {
                _oneServer.setText("");
            }

            
                
            // Remove it from the serverModel
            try {
                // The server model holds names as the lookup returned them, so this upper-cased
                // removal can leave the original entry in place.
                _serverModel.removeItem(computerStr.toUpperCase());
            } catch (NullPointerException e) {

            }
            
            // add it to the modelComputer
            _computerModel.addItem(computerStr.toUpperCase());
            // Keyed by the upper-case name without a prefix, matching the name passed to
            // authenticateUser.
            _loginHash.put(server.substring(2), map);
            // disable the add button
            _addButton.setEnabled(false);
            
        }
        
        return null;
    }

    /* (non-Javadoc)
     * @see com.dranotia.clientui.MVDialogListener#dialogOpening(com.dranotia.clientui.MVDialog)
     */
    public void dialogOpening(MVDialog dialog) {
      
    }

    /** 
     * Opens a dialog asking for the user name and password of the selected
     * or entered server. The server is moved to the selected computer list
     * once the credentials are accepted.
     * 
     */
    protected void onAdd() {
        // create dialog
        _passwordProxy = _conduit
                .requestVisualProxy("clientui.device.printerqueue.ServerPasswordPanel");
        _dialog = new MVDialog(this, _conduit, _passwordProxy, 0, false,
                null, null);

        // register for change
        Hashtable argHash = new Hashtable();
        argHash.put("Object", this);
        argHash.put("param", " ");

        _dialog.addMVDialogListener(argHash);
        // Event codes 2, 10 and 9 are registered as given. They are not interpreted here.
        _dialog.registerForEvent(2, this);

        _dialog.registerForEvent(10, this);
        _dialog.registerForEvent(9, this);
        _dialog.show();
        
        // This runs right after show(). The dialog is created non-modal (the false argument), so
        // the add may not have happened yet when this publishes.
        eventOccurred(this, new String("computerAdd"), 1);
    }

    /**
     * Remove the selected item from the selected list and put it into the
     * server list.
     */
    protected void onRemove() {
        // remove selected items in select list and place back in list
        Object[] list = _listSelectedComputer.getSelectedValues();

        for (int counter = 0; counter < list.length; ++counter) {
            // The items come back to the server list whatever domain is now selected.
            _computerModel.removeItem(list[counter]);
            _serverModel.addItem(list[counter]);
        }

        if (_computerModel.getSize() < 1) {
            _removeButton.setEnabled(false);
            _removeAllButton.setEnabled(false);
        }
        
        eventOccurred(this, new String("computerRemoved"), 1);
    }

    
    protected void onRemoveAll() {
        // remove all selected items in select list and place back in list

        for (int counter = 0; counter < _computerModel.getSize(); ++counter) {
            _serverModel.addItem(_computerModel.getElementAt(counter));
        }

        _computerModel.removeAllItems();

        _removeButton.setEnabled(false);
        _removeAllButton.setEnabled(false);
        
        eventOccurred(this, new String("computerRemoved"), 1);
    }

    private HashMap getButtonState(boolean next, boolean back, boolean finish) {
        HashMap map = new HashMap();
        map.put("Next", new Boolean(next));
        map.put("Back", new Boolean(back));
        map.put("Finish", new Boolean(finish));
        return map;
    }
    
    public ComputerPanel(OutputConduit oc) {
        super(oc);
    }


}
