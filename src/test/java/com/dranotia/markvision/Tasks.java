package com.dranotia.markvision;

import static com.dranotia.Gui.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import core.Element;
import core.ListElem;
import purple.CoreServiceFactory;
import purple.CoreSession;

/** Starts the main window and its tasks, and looks at the server, for the account screens' tests. */
final class Tasks {
   private Tasks() {
   }

   /** A session of another client on the server, logged in as the given account (or nobody). */
   static CoreSession session(String name, String password) throws Exception {
      CoreSession s = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
      if (name != null) {
         // With a null name no current user is set.
         s.callRule("SetCurrentUser", new ListElem().add(name).add(password));
      }
      return s;
   }

   /** Calls a method of an object of the server, from another client's session. */
   static Element call(String object, String method, ListElem params) throws Exception {
      CoreSession s = session(null, null);
      try {
         return s.callMethod(object, method, params);
      } finally {
         // Each call opens and releases its own session, even when the call throws, so calls do
         // not share state.
         s.releaseSession();
      }
   }

   /** The administrator admin/adminpw, as the administrator form leaves it; the setup wizard is not offered. */
   static void administrator() throws Exception {
      call("accounts", "setAdmin", new ListElem().add("admin").add("adminpw"));
      call("persistentData.global", "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(true));
   }

   /** The handle of the user or group of that name, or null. */
   static String handle(String method, String name) throws Exception {
      // Calls getName once per user or group, each in a fresh session.
      for (Element e : list(call("accounts", method, new ListElem()))) {
         if (call(e.stringValue(), "getName", new ListElem()).stringValue().equals(name)) {
            return e.stringValue();
         }
      }
      return null;
   }

   static List<Element> list(Element element) {
      List<Element> list = new ArrayList<Element>();
      for (core.ElementIterator i = element.iterator(); i.hasNext();) {
         list.add(i.next());
      }
      return list;
   }

   /** Logs in (with no accounts on the server: name null) and opens the main window, as MarkVision.init does. */
   static MarkVisionFrame start(String name, String password) throws Exception {
      forgetTasks();
      // The fourth argument is true only when a name is given, which matches logging in with or
      // without accounts.
      MarkVisionFrame frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, name != null, name, password));
      return window(MarkVisionFrame.class, f -> f == frame);
   }

   /** The menu item of that label in the main window's menu bar, or null (on the event thread). */
   static JMenuItem menuItem(MarkVisionFrame frame, String label) {
      JMenuBar bar = frame.getJMenuBar();
      for (int i = 0; i < bar.getMenuCount(); i++) {
         // getMenu can return null for a component in the bar that is not a menu.
         JMenuItem item = (bar.getMenu(i) == null) ? null : find(bar.getMenu(i), label);
         if (item != null) {
            return item;
         }
      }
      return null;
   }

   private static JMenuItem find(JMenu menu, String label) {
      for (Component c : menu.getMenuComponents()) {
         // A trailing "..." is dropped, so "Change Password..." matches "Change Password".
         // Submenus are searched depth first.
         if ((c instanceof JMenuItem) && ((JMenuItem)c).getText().replaceFirst("\\.\\.\\.$", "").equals(label)) {
            return (JMenuItem)c;
         } else if (c instanceof JMenu) {
            JMenuItem item = find((JMenu)c, label);
            if (item != null) {
               return item;
            }
         }
      }
      return null;
   }

   /**
    * Closes the main window as the user does, then every other window. The task list of a client
    * (TaskEnumerator) is one per program run; a window left open can make it again for the closed
    * session, so the next test starts with none, as the next run of the program would.
    */
   static void close(MarkVisionFrame frame) throws Exception {
      if ((frame != null) && frame.isDisplayable()) {
         run(() -> frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
         waitFor("the main window closed", () -> !frame.isDisplayable());
      }
      // A fixed 200 ms pause between the main window closing and the other windows being disposed.
      Thread.sleep(200);
      disposeAll();
   }

   /** No task list yet, as at the start of the program. */
   static void forgetTasks() throws Exception {
      // Clears the private static _instance by reflection, so the next start builds a new task
      // list. Renaming that field makes this throw NoSuchFieldException.
      java.lang.reflect.Field instance = com.dranotia.markvision.taskprovision.TaskEnumerator.class.getDeclaredField("_instance");
      instance.setAccessible(true);
      instance.set(null, null);
   }

   /** Chooses the task of that label from the menu and returns the window it opens holding a T. */
   static <T extends Component> T launch(MarkVisionFrame frame, String label, Class<T> type) throws Exception {
      JMenuItem item = waitFor(label, () -> menuItem(frame, label));
      // A task may open a modal window, so its menu item is pressed in the background.
      pressLater(item);
      return shown(type);
   }

   /** The components of that type in the showing windows (on the event thread). */
   static <T extends Component> List<T> showing(Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Window w : Window.getWindows()) {
         if (w.isShowing()) {
            // The window itself counts too, for task types that are dialogs, such as
            // ChangePasswordDialog.
            if (type.isInstance(w)) {
               found.add(type.cast(w));
            }
            found.addAll(all(w, type));
         }
      }
      return found;
   }

   /** The first component of that type in a showing window. */
   static <T extends Component> T shown(Class<T> type) throws Exception {
      return waitFor(type.getSimpleName(), () -> showing(type).isEmpty() ? null : showing(type).get(0));
   }

   /** Presses a button whose action may open a modal window, without waiting for it. */
   static void pressLater(AbstractButton button) {
      inBackground(() -> {
         click(button);
         return null;
      });
   }

   /** The enabled button of that text in the window of the component, once there is one. */
   static AbstractButton enabled(Component inside, String text) throws Exception {
      // Searches the whole window of the component. A component in no window gives a null root.
      Container root = (inside instanceof Window) ? (Window)inside : javax.swing.SwingUtilities.getWindowAncestor(inside);
      return waitFor(text + " enabled", () -> {
         for (AbstractButton b : all(root, AbstractButton.class)) {
            // isShowing skips hidden buttons with the same text, such as those on closed pages.
            if (text.equals(b.getText()) && b.isShowing() && b.isEnabled()) {
               return b;
            }
         }
         return null;
      });
   }

   static void run(Runnable r) throws Exception {
      onEdt(() -> {
         r.run();
         return null;
      });
   }

   /** Types the text at the end of the field one character at a time, as the keyboard does (on the event thread). */
   static void type(javax.swing.text.JTextComponent field, String text) {
      try {
         for (char c : text.toCharArray()) {
            // Each character is a separate insert at the end, so document listeners fire once per
            // character and existing text is kept.
            field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
         }
      } catch (javax.swing.text.BadLocationException e) {
         // Rethrown unchecked so type can be called inside Runnable lambdas.
         throw new IllegalStateException(e);
      }
   }
}
