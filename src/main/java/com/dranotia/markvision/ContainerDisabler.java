/*
 * Disables the given device task container when run, so callers can queue that change onto the
 * Swing event thread.
 */
package com.dranotia.markvision;

class ContainerDisabler implements Runnable
{
    ContainerDisabler(MarkVisionPanel.DeviceMVSDIContainer container)
    {
        _container = container;
    }
    
    public void run()
    {
        _container.setEnabled(false);
    }
    
    private MarkVisionPanel.DeviceMVSDIContainer _container;
}
