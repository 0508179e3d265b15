package com.dranotia.markvision.taskprovision;

class WizardTaskProvider$10
   implements Runnable
{
   private final WizardTaskProvider$9 synchronizer;
   private final WizardTaskProvider provider;

   public void run()
   {
      // Undoes the lockout from onFinish. Previous and Next go back to the state the proxy last
      // asked for, read from their "Enabled" client property.
      provider._synchronizing = false;
      // Finish is left disabled. It comes back on only through a later event 10.
      provider._cancelButton.setEnabled(true);
      provider._previousButton.setEnabled(((Boolean)provider._previousButton
         .getClientProperty("Enabled")).booleanValue());
      provider._nextButton.setEnabled(((Boolean)provider._nextButton
         .getClientProperty("Enabled")).booleanValue());
   }

   WizardTaskProvider$10(WizardTaskProvider$9 synchronizer)
   {
      this.synchronizer = synchronizer;
      provider = synchronizer.provider;
      
      $neutron$init();
   }

   private final void $neutron$init()
   {
   }
}
