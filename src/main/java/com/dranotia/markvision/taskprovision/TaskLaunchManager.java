package com.dranotia.markvision.taskprovision;

/**
 * Holds the application's TaskLauncher, so that task pages can launch other
 * tasks.
 */
public final class TaskLaunchManager
{
   /**
    * The launcher is set by the application. The accessors are synchronized so a launcher set on
    * one thread is seen by task pages on another.
    */
   static TaskLauncher _launcher;

   //----------------------------------------------------------------------------

   private TaskLaunchManager()
   {
   }

   //----------------------------------------------------------------------------

   public static synchronized void setTaskLauncher(TaskLauncher launcher)
   {
      _launcher = launcher;
   }

   /**
    * Returns the launcher, or null if none has been set.
    */
   public static synchronized TaskLauncher getTaskLauncher()
   {
      // Callers must handle null, which they get until setTaskLauncher has run.
      return _launcher;
   }

   //----------------------------------------------------------------------------
}
