package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;

import java.util.Enumeration;

/**
 * Checks the privileges of the logged-in account, asking the server the same
 * way TaskEnumerator does.
 */
public final class PrivilegeHelper
{
   private PrivilegeHelper()
   {
   }

   //----------------------------------------------------------------------------

   /**
    * Tells whether the current account, or else its first group, holds a
    * privilege. Blocks on server calls, so it must not run on the event thread.
    *
    * @param conduit the conduit to ask
    * @param privilegeId the privilege (task) id
    * @return true if granted; false if not granted or if any call fails
    */
   public static boolean checkPrivilege(OutputConduit conduit, String privilegeId)
   {
      try
      {
         String account = conduit.callRule("GetCurrentUser").stringValue();
         // The account is asked first, so the group lookup is skipped when the account itself
         // grants the privilege.
         if (isGranted(conduit, account, privilegeId))
            return true;
         // Only the first group is checked. An account with no groups makes getChild(0) throw,
         // which the catch turns into false.
         String group = conduit.callMethod(account, "getGroups").getChild(0).stringValue();
         return isGranted(conduit, group, privilegeId);
      }
      catch (Exception e)
      {
         // Rule/method failures, no user, no group, or a malformed reply.
         return false;
      }
   }

   //----------------------------------------------------------------------------

   /**
    * Asks an account or group for a privilege; the reply's child names are
    * the granted ids.
    */
   private static boolean isGranted(OutputConduit conduit, String owner, String privilegeId)
      throws MethodException
   {
      // As in TaskEnumerator, the parameters are the ids themselves.
      Element granted = conduit.callMethod(owner, "getPrivileges", new ListElem().add(privilegeId));
      // Only the child names of the reply are compared, never their values; an empty reply means
      // the privilege is not granted.
      for (Enumeration e = granted.getChildNames(); e.hasMoreElements();)
         if (privilegeId.equals(e.nextElement()))
            return true;
      return false;
   }

   //----------------------------------------------------------------------------
}
