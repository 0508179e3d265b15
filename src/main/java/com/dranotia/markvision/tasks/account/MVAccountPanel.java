/*
 * Builds the account editing panel by adding a privilege sub-panel to the base AccountPanel. The
 * target comes from the "Target" entry of initData, or is "NewAccount", which
 * AccountPrivilegePanel treats as an account with no groups to load. The private constructor
 * requests an AccountPrivilegePanel visual proxy for that target and registers for its event 2. It
 * titles the proxy "Privileges" and puts it first in _subproxyPanel.
 */
package com.dranotia.markvision.tasks.account;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.account.AccountPanel;

import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class MVAccountPanel
   extends AccountPanel
{

   public MVAccountPanel(OutputConduit oc, Hashtable initData)
   {
      this(oc, (String)initData.get("Target"));
   }
   
   public MVAccountPanel(OutputConduit oc)
   {
      this(oc, "NewAccount");
   }
   
   private MVAccountPanel(OutputConduit oc, String target)
   {
      super(oc, target);
      
      Hashtable initData = new Hashtable(1);
      initData.put("Target", target);
      MVEventSource mves = _conduit.requestVisualProxy(
         "markvision.tasks.account.AccountPrivilegePanel", initData);
      mves.registerForEvent(2, this);

      ((JComponent)mves).setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0), VisualProxy._labels.getString("Privileges")));
      _subproxyPanel.add((JComponent)mves, 0);
   }
}
