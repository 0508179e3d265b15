package com.dranotia.markvision.taskprovision;

/**
 * Listener of a TaskEnumerator, told as tasks appear, change or disappear.
 *
 * @see     TaskEnumerator#addListener(TaskListener)
 */
public interface TaskListener
{
   /**
    * Invoked when a task is added.
    */
   public void addTask(Task task);

   /**
    * Invoked when a task is removed.
    */
   public void removeTask(Task task);

   /**
    * Invoked when a task has changed, e.g. its title.
    */
   public void updateTask(Task task);
}
