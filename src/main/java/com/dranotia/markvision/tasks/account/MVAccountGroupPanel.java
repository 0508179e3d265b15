/*
 * Builds the group editing panel by adding a privilege sub-panel to the base AccountGroupPanel.
 * The public constructors take the target from the "Target" entry of initData or use "NewGroup".
 * The private constructor then requests an AccountGroupPrivilegePanel visual proxy for that same
 * target and registers this panel for its event 2. It gives the proxy a "Privileges" title over an
 * empty border and inserts it at index 1 of _subproxyPanel.
 */
package com.dranotia.markvision.tasks.account;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.account.AccountGroupPanel;

import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class MVAccountGroupPanel
   extends AccountGroupPanel
{

   public MVAccountGroupPanel(OutputConduit oc, Hashtable initData)
   {
      this(oc, (String)initData.get("Target"));
   }
   
   public MVAccountGroupPanel(OutputConduit oc)
   {
      this(oc, "NewGroup");
   }
   
   private MVAccountGroupPanel(OutputConduit oc, String target)
   {
      super(oc, target);
      
      Hashtable initData = new Hashtable(1);
      initData.put("Target", target);
      MVEventSource mves = _conduit.requestVisualProxy(
         "markvision.tasks.account.AccountGroupPrivilegePanel", initData);
      mves.registerForEvent(2, this);
      ((JComponent)mves).setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0), _labels.getString("Privileges")));
      _subproxyPanel.add((JComponent)mves, 1);
   }
}
