package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Component;

import javax.swing.JFrame;

/**
 * Brings a task onscreen in its own window. The class is named by the
 * "Tasks.&lt;id&gt;.provider" configuration key and created with its
 * no-arg constructor.
 */
public interface TaskProvider
{
   /**
    * Activates a task: shows it onscreen, owned by the given frame.
    *
    * @param conduit the conduit the task works through
    * @param task the task to activate
    * @param root the parent frame of the task window
    * @param control the proxy that launched the task
    * @return the top-level component of the task (a Window is closed when
    *         the session ends), or null on failure
    */
   public Component activateTask(OutputConduit conduit, Task task, JFrame root, VisualProxy control);

   /**
    * Returns the task this provider activated.
    */
   public Task getTask();
}
