/*
 * Exercises the login dialogs on a server reset before each test. With no accounts, the
 * single-server dialog logs in at once. With an account, it refuses a wrong password and accepts
 * the right one. Setting the object-model property to 2.0 makes it show the version dialog and end
 * logged out. The multi-server dialog reports an unknown host, then connects and offers that host
 * in the next dialog. Constructors that wait for input run through inBackground, whose reference
 * stays null until the constructor returns. Meanwhile the test thread finds the dialog, fills it
 * on the event thread and clicks.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import com.dranotia.util.CustomJComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import core.ListElem;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.Server;

class LoginTest {
   @BeforeEach
   void freshServer() {
      Server.reset();
      // Clearing the property undoes the 2.0 that anOldClientShowsTheVersionDialogAndStops sets,
      // so no later test inherits it.
      System.clearProperty("purple.objectModel");
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** Adds an account the way the account screens do. */
   static void addAccount(String name, String password) throws Exception {
      // Each call opens and releases its own session, so accounts can be added before any dialog
      // exists; MainWindowTest uses it the same way.
      CoreSession s = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
      String accounts = s.callRule("GetAccounts", new ListElem()).stringValue();
      String user = s.callMethod(accounts, "newUser", new ListElem().add(name)).stringValue();
      s.callMethod(user, "setPassword", new ListElem().add(password));
      s.releaseSession();
   }

   @Test
   void withNoAccountsTheLoginGoesStraightIn() throws Exception {
      // Without accounts the constructor returns already logged in, so it is called directly on
      // the test thread.
      SingleServerLoginDialog dialog = new SingleServerLoginDialog("localhost", false, false, false, null, null);
      assertTrue(dialog.isLoggedIn());
   }

   @Test
   void withAccountsItAsksAndAWrongPasswordIsRefused() throws Exception {
      addAccount("ann", "secret");
      // With an account present the constructor waits on its own dialog, so it runs in the
      // background and result stays null until it returns.
      AtomicReference<Object> result = inBackground(() -> new SingleServerLoginDialog("localhost", false, false, false, null, null));
      SingleServerLoginDialog dialog = window(SingleServerLoginDialog.class, d -> true);
      onEdt(() -> {
         dialog._account.setText("ann");
         dialog._password.setText("wrong");
         return null;
      });
      click(dialog._loginButton);
      assertEquals("Invalid account name or password.", dismissMessage());
      waitFor("the password cleared", () -> dialog._password.getPassword().length == 0);
      // A still-null result shows the refused attempt did not end the dialog.
      assertNull(result.get());

      onEdt(() -> {
         dialog._password.setText("secret");
         return null;
      });
      waitFor("login enabled", () -> dialog._loginButton.isEnabled());
      click(dialog._loginButton);
      SingleServerLoginDialog done = (SingleServerLoginDialog)waitFor("the login", result::get);
      assertTrue(done.isLoggedIn());
      // getLoginParms holds the account name at index 1.
      assertEquals("ann", done.getLoginParms().get(1));
   }

   @Test
   void anOldClientShowsTheVersionDialogAndStops() throws Exception {
      // freshServer clears this property again before the next test.
      System.setProperty("purple.objectModel", "2.0");
      AtomicReference<Object> result = inBackground(() -> new SingleServerLoginDialog("localhost", false, false, false, null, null));
      VersionSyncDialog sync = window(VersionSyncDialog.class, d -> true);
      click(button(sync, "OK"));
      SingleServerLoginDialog done = (SingleServerLoginDialog)waitFor("the login", result::get);
      assertFalse(done.isLoggedIn());
   }

   @Test
   void standaloneRefusesAnUnknownHostThenConnectsAndKeepsTheServer() throws Exception {
      AtomicReference<Object> result = inBackground(() -> new MultiServerLoginDialog(false, false));
      MultiServerLoginDialog dialog = window(MultiServerLoginDialog.class, d -> true);
      CustomJComboBox servers = all(dialog.getContentPane(), CustomJComboBox.class).get(0);
      onEdt(() -> {
         servers.setText("printers.example");
         return null;
      });
      click(button(dialog.getContentPane(), "Connect"));
      String error = dismissMessage();
      // The error text has to name the unknown host; the same dialog is then tried again with
      // localhost.
      assertTrue(error.contains("printers.example"), error);
      onEdt(() -> {
         servers.setText("localhost");
         return null;
      });
      waitFor("connect enabled", () -> button(dialog.getContentPane(), "Connect").isEnabled());
      click(button(dialog.getContentPane(), "Connect"));
      MultiServerLoginDialog done = (MultiServerLoginDialog)waitFor("the login", result::get);
      assertTrue(done.isLoggedIn());

      AtomicReference<Object> again = inBackground(() -> new MultiServerLoginDialog(false, false));
      // Both dialogs are MultiServerLoginDialog windows, so the second is told apart from the
      // first by identity.
      MultiServerLoginDialog next = window(MultiServerLoginDialog.class, d -> d != dialog);
      // Its server box starting at localhost shows the last connected host was kept.
      assertEquals("localhost", onEdt(() -> all(next.getContentPane(), CustomJComboBox.class).get(0).getText()));
      click(button(next.getContentPane(), "Cancel"));
      assertFalse(((MultiServerLoginDialog)waitFor("cancel", again::get)).isLoggedIn());
   }
}
