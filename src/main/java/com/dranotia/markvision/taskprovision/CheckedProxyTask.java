package com.dranotia.markvision.taskprovision;

/**
 * Marks a VisualProxy that needs its task window: ProxyTaskProvider requests
 * such a proxy again with the parameter "Frame" set to the window.
 */
public interface CheckedProxyTask
{
}
