package com.dranotia.markvision.taskprovision;

/**
 * Launches tasks by id.
 *
 * @see     TaskLaunchManager
 */
public interface TaskLauncher
{
   /**
    * Launches the task with the given id.
    *
    * @return true if the task was launched
    */
   public boolean launchTask(String id);
}
