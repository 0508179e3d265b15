/*
 * Posts a single task to the conduit that prepares and opens the messenger page on the conduit
 * host. The task reads the account store and, when it lists at least one user, picks the current
 * user, or the admin account if that rule fails. It stores that user in the global persistent data
 * under "ActionClient", keyed by a freshly generated client id. It then asks the server to launch
 * the messenger URL with that id as its query string. Any OutputConduitException ends the task at
 * the call that threw it.
 */
package com.dranotia.clientui.device.launch;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;

import core.ListElem;

import java.security.SecureRandom;

public class ActionClientLauncher {
   /**
    * Shared by all instances; supplies the random suffix of each generated client id.
    */
   private static final SecureRandom RANDOM = new SecureRandom();
   public ActionClientLauncher( final OutputConduit conduit ) {
      conduit.post(new Runnable() {
         public void run() {
            try {
               String users =
                  conduit.callRule( "GetAccounts" ).stringValue();
               // Stays empty when there are no users, so the launched URL then has no query
               // string.
               String clientParam = "";
               String clientLaunchUrl = "http://" + conduit.getConduitHost()
                                                  + ":9180/messenger/servlet/messenger";
               if ( conduit.callMethod( users, "getUsers" ).getNumChildren() > 0 ) {
                  String clientUser = "";
                  try {
                     clientUser = conduit.callRule( "GetCurrentUser" ).stringValue();
                  }
                  catch ( RuleException re ) {
                     // Reached only when "GetCurrentUser" throws a RuleException.
                     clientUser = conduit.callMethod( users, "getAdmin" ).stringValue();
                  }
                  // store the user under a generated client id that is passed to the launched page
                  String server = conduit.getConduitName();
                  // The id is the conduit name followed by a signed decimal long, e.g. "hostA" and
                  // -42 give "hostA-42".
                  clientParam = server + RANDOM.nextLong();
                  String clientId = conduit.callRule( "GetPersistentData",
                                                          new ListElem().add( "global" ) )
                                           .stringValue();
                  conduit.callMethod( clientId, "putData", new ListElem().add( "ActionClient" )
                                                                         .add( clientParam )
                                                                         .add( new ListElem().add( clientUser ) ) );
               }
               // With clientParam "hostA-42" the URL ends in "messenger?hostA-42"; with an empty
               // clientParam no "?" is added.
               conduit.callRule( "AppLaunchConduit.LaunchURL", new ListElem().add( clientLaunchUrl
                                                                                   + (clientParam.length() > 0 ? "?" : "")
                                                                                   + clientParam ) );
            }
            catch ( OutputConduitException oce ) {
            }
         }
      });
   }
}
