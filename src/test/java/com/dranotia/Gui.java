package com.dranotia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds, waits for and drives the client's windows in tests, as a user would. */
public final class Gui {
   private Gui() {
   }

   /** Polls until the condition holds, for at most ten seconds. */
   public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
      // The deadline is fixed up front; a slow condition uses up the ten seconds too.
      long end = System.currentTimeMillis() + 10000;
      Throwable last = null;
      while (System.currentTimeMillis() < end) {
         try {
            // The condition runs on the event thread so it reads Swing state as Swing itself sees
            // it.
            T value = onEdt(condition);
            // Null and Boolean.FALSE mean keep polling; any other value, Boolean.TRUE included,
            // ends the wait and is returned.
            if ((value != null) && !Boolean.FALSE.equals(value)) {
               return value;
            }
         } catch (Throwable e) {
            // A condition that throws, for example get(0) before the component exists, is retried;
            // the last failure becomes the cause of the timeout.
            last = e;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("timed out waiting for " + what, last);
   }

   /** The first showing window of a type that meets the test. */
   public static <T extends Window> T window(final Class<T> type, final Predicate<T> test) throws Exception {
      return waitFor(type.getSimpleName(), () -> {
         for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
               return type.cast(w);
            }
         }
         return null;
      });
   }

   /** The text of the message of a showing option pane, such as an error dialog, which it then closes. */
   public static String dismissMessage() throws Exception {
      final JOptionPane pane = waitFor("a message", () -> {
         for (Window w : Window.getWindows()) {
            // Only showing windows count, so a disposed dialog is not found again.
            List<JOptionPane> panes = w.isShowing() ? all(w, JOptionPane.class) : new ArrayList<JOptionPane>();
            if (!panes.isEmpty()) {
               return panes.get(0);
            }
         }
         return null;
      });
      return onEdt(() -> {
         String text = String.valueOf(pane.getMessage());
         // The value is set before dispose so whoever showed the pane reads YES_OPTION as the
         // answer.
         pane.setValue(JOptionPane.YES_OPTION);
         SwingUtilities.getWindowAncestor(pane).dispose();
         return text;
      });
   }

   public static <T extends Component> List<T> all(Container root, Class<T> type) {
      List<T> found = new ArrayList<T>();
      // Depth first, in component order, so get(0) elsewhere means the first match in that order.
      for (Component c : root.getComponents()) {
         if (type.isInstance(c)) {
            found.add(type.cast(c));
         }
         if (c instanceof Container) {
            found.addAll(all((Container)c, type));
         }
      }
      return found;
   }

   /** The button of a window with this text. */
   public static AbstractButton button(Container root, String text) {
      for (AbstractButton b : all(root, AbstractButton.class)) {
         if (text.equals(b.getText())) {
            return b;
         }
      }
      throw new AssertionError("no button " + text);
   }

   public static void click(final AbstractButton button) throws Exception {
      SwingUtilities.invokeAndWait(button::doClick);
   }

   public static <T> T onEdt(final Callable<T> call) throws Exception {
      final AtomicReference<Object> result = new AtomicReference<Object>();
      // Must not be called from the event thread: invokeAndWait throws an Error there.
      SwingUtilities.invokeAndWait(() -> {
         try {
            result.set(call.call());
         } catch (Throwable e) {
            // The failure is stored and rethrown on the calling thread, keeping its original type.
            result.set(e);
         }
      });
      if (result.get() instanceof Exception) {
         throw (Exception)result.get();
      }
      if (result.get() instanceof Error) {
         throw (Error)result.get();
      }
      @SuppressWarnings("unchecked")
      T value = (T)result.get();
      return value;
   }

   /** Runs a constructor or call that blocks until the user acts, such as a login dialog's. */
   public static <T> AtomicReference<Object> inBackground(final Callable<T> call) {
      final AtomicReference<Object> result = new AtomicReference<Object>();
      // The thread is never joined: result stays null while the call runs, then holds its value or
      // the Throwable it threw.
      Thread thread = new Thread(() -> {
         try {
            result.set(call.call());
         } catch (Throwable e) {
            result.set(e);
         }
      });
      // Daemon, so a call still blocked at the end of the tests does not keep the JVM running.
      thread.setDaemon(true);
      thread.start();
      return result;
   }

   /**
    * Closes every window, so the next test starts on an empty screen, and forgets the task list,
    * which is one per program run (TaskEnumerator), as the next run of the program would.
    */
   public static void disposeAll() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         for (Window w : Window.getWindows()) {
            // a window that is already closed would save its settings once more
            if (w.isDisplayable()) {
               w.dispose();
            }
         }
      });
      // Reaches the private static field "_instance" by name; renaming that field breaks every
      // test's cleanup.
      java.lang.reflect.Field tasks = com.dranotia.markvision.taskprovision.TaskEnumerator.class.getDeclaredField("_instance");
      tasks.setAccessible(true);
      tasks.set(null, null);
   }
}
