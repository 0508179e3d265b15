package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ListElem;

/**
 * Some useful methods facilitating accounts management.
 */
public class AccountHelper
{
    /**
     * Singleton instance of the class.
     */
    private static final AccountHelper INSTANCE = new AccountHelper();
    
    /**
     * Returns a singleton instance of <code>AccountHelper</code>.
     *
     * @return   the singleton instance of <code>AccountHelper</code>.
     */
    public static AccountHelper getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Checks if there is at least one user account defined for a device.
     *
     * @param conduit   an <code>OutputConduit</code> for a device.
     *
     * @return <code>true</code> if there are user accounts defined for the device,
     *         otherwise - <code>false</code>.
     */
    public boolean accountsExist(OutputConduit conduit)
    {
        // Any lookup failure counts as zero, so this returns false on error.
        return getAccountsCount(conduit) > 0;
    }
    
    /**
     * Checks if a user account is password protected.
     *
     * @param conduit   an <code>OutputConduit</code> for a device.
     * @param userName  the name of the user account.
     *
     * @return <code>true</code> if the <code>userName</code> account is password
     *         protected, otherwise - <code>false</code>.
     */
    public boolean isPasswordProtected(OutputConduit conduit, String userName)
    {
        boolean isPasswordProtected = false;
        
        try
        {                    
            // Tries the account with an empty password; a false "state" counts as protected. If
            // the rule fails, the result is false.
            isPasswordProtected = !conduit.callRule("SetCurrentUser", new ListElem()
                .add(userName).add("")).getChild("state").booleanValue();
        }
        catch(RuleException e)
        {
            e.printStackTrace();
        }
        
        return isPasswordProtected;
    }
    
    /**
     * Returns the number of user accounts defined for a device.
     *
     * @param conduit   an <code>OutputConduit</code> for a device.
     *
     * @return the number of defined user accounts.
     */
    public int getAccountsCount(OutputConduit conduit)
    {
        int accountsCount = 0;
        
        try
        {
            // The GetAccounts rule returns an object ID; the number of children of its "getUsers"
            // result is the account count.
            String objectID = conduit.callRule("GetAccounts").stringValue();            
            accountsCount = conduit.callMethod(objectID, "getUsers").getNumChildren();            
        }
        catch(MethodException e)
        {
            e.printStackTrace();
        }
        catch(RuleException e)
        {
            e.printStackTrace();
        }
        
        return accountsCount;
    }
 
    /**
     * Returns the name of the current user.
     *
     * @param conduit   an <code>OutputConduit</code> for a device.
     *
     * @return  the name of the current user.
     */
    public String getCurrentUserName(OutputConduit conduit)
    {
        String userName = null;
        
        try 
        {
            Element user = getCurrentUser(conduit);
            if(user != null)
            {
                // Stays null when there is no current user or the name lookup fails.
                userName = conduit.callMethod(user.stringValue(),
                    "getName").stringValue();
            }
        }
        catch(MethodException e)
        {
            e.printStackTrace();
        }
        
        return userName;
    }
    
    /**
     * Returns the current user.
     *
     * @param conduit   an <code>OutputConduit</code> for a device.
     *
     * @return  <code>Element</code> corresponding to the current user.
     */
    public Element getCurrentUser(OutputConduit conduit)
    {
        Element user = null;
        
        try
        {
            // If the rule fails, falls back to the administrator, which may itself be null.
            user = conduit.callRule("GetCurrentUser");
        }
        catch(RuleException e)
        {
            user = getAdministrator(conduit);
        }
        
        return user;
    }
    
    /**
     * Returns the administrator of the device.
     *
     * @param conduit   an <code>OutputConduit</code>.
     *
     * @return  the administrator of the device.
     */
    public Element getAdministrator(OutputConduit conduit)
    {
        // Stores the return result.
        Element admin = null;
        
        try
        {                    
            // Also returns null when either the rule or the method call fails; callers must handle
            // null.
            admin = conduit.callMethod(conduit.callRule("GetAccounts").stringValue(),
                "getAdmin");                                              
        }                                  
        catch(RuleException e)
        {
            // Administrator login failed.
            System.out.println("Administrator Login Failed: " + e.getDetail());
        }
        catch(MethodException e)
        {
            // Administrator login failed.
            System.out.println("Administrator Login Failed: " + e.getDetail());
        }
                              
        return admin;             
    }
    
    /**
     * Private constructor.
     */
    private AccountHelper()
    {
    }
}
