/*
 * Drives the accounts task through its screens and checks each outcome on the server by calling
 * the accounts.admin object. Each test starts from a reset server whose global persistent data has
 * the setup dialog disabled, and afterwards closes the frame and disposes every remaining window.
 * The single test creates the administrator with simple LDAP over SSL. It imports a certificate
 * under two aliases and removes one, then names the first account. It then edits the administrator
 * twice: once to turn LDAP off, then to turn it back on with Kerberos. Name, password, LDAP and
 * SSL state, keystore password and KDC are read back through admin.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static com.dranotia.markvision.Tasks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.account.AccountsTablePanel;
import com.dranotia.clientui.account.AddCertificatesPanel;
import com.dranotia.clientui.account.AdministratorPanel;
import com.dranotia.clientui.account.CertificatesPanel;
import com.dranotia.clientui.account.LDAPPanel;
import com.dranotia.clientui.account.NamePanel;

import core.Element;
import core.ListElem;
import purple.Server;

class AdministratorTest {
   MarkVisionFrame frame;

   @BeforeEach
   void freshServer() throws Exception {
      Server.reset();
      call("persistentData.global", "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(true));
   }

   @AfterEach
   void closeWindows() throws Exception {
      // The frame goes first and any dialog still open is disposed after, so windows left by a
      // failed step cannot be found by the next test's searches.
      close(frame);
      disposeAll();
   }

   /** The field a label of that text names (on the event thread). */
   static JTextField labelled(java.awt.Container in, String text) {
      // Labels are matched by the end of their text, so words before the given text still match;
      // the first such label bound to a text field wins.
      for (JLabel label : all(in, JLabel.class)) {
         if ((label.getText() != null) && label.getText().endsWith(text) && (label.getLabelFor() instanceof JTextField)) {
            return (JTextField)label.getLabelFor();
         }
      }
      // Throwing rather than returning null makes a missing field fail the test with the label
      // text that was sought.
      throw new AssertionError("no field " + text);
   }

   static Element admin(String method) throws Exception {
      // Every admin query here takes no arguments, so an empty list is always sent.
      return call("accounts.admin", method, new ListElem());
   }

   @Test
   void theAdministratorIsCreatedWithLdapAndCertificatesThenEditedWithoutLdapAndWithKerberos() throws Exception {
      frame = start(null, null);
      AccountsTablePanel accounts = launch(frame, "User Accounts and Groups", AccountsTablePanel.class);
      pressLater(enabled(accounts, "Add..."));

      // the administrator, authenticated by LDAP (simple)
      AdministratorPanel basic = shown(AdministratorPanel.class);
      run(() -> {
         labelled(basic, "Account name:").setText("admin");
         // Every password field on the page gets the same text, so any confirmation field agrees
         // with the password.
         all(basic, JPasswordField.class).forEach(f -> f.setText("adminpw"));
         // This first check box is the one that, clicked again on the edit form, makes the server
         // report LDAP off.
         all(basic, JCheckBox.class).get(0).doClick();
         all(basic, JComboBox.class).get(0).setSelectedItem("Simple");
      });
      click(enabled(basic, "Next"));
      LDAPPanel ldap = shown(LDAPPanel.class);
      run(() -> {
         labelled(ldap, "Server address:").setText("ldap.example");
         labelled(ldap, "Port:").setText("389");
         labelled(ldap, "Search base:").setText("dc=example");
         labelled(ldap, "User attribute:").setText("uid");
         button(ldap, "Use SSL").doClick();
         // Only fields currently showing get the store password; the creation's keystore password
         // is later read back as storepw.
         all(ldap, JPasswordField.class).stream().filter(f -> f.isShowing()).forEach(f -> f.setText("storepw"));
      });
      click(enabled(ldap, "Next"));

      // the certificate store: a certificate file imported under two aliases (the first typed before
      // browsing for the file, the second with the file's path typed), one removed
      CertificatesPanel certificates = shown(CertificatesPanel.class);
      JTable table = all(certificates, JTable.class).get(0);
      File pem = new File(getClass().getResource("/ldapca.pem").toURI());
      for (String alias : new String[] {"ldapca", "spare"}) {
         pressLater(enabled(certificates, "Import"));
         // The alias field (index 1) of a fresh dialog is empty, so on the second pass a dialog
         // already holding "ldapca" is never picked.
         AddCertificatesPanel add = waitFor("the import dialog", () -> showing(AddCertificatesPanel.class).stream()
               .filter(p -> all(p, JTextField.class).get(1).getText().isEmpty()).findFirst().orElse(null));
         run(() -> type(all(add, JTextField.class).get(1), alias));
         if (alias.equals("ldapca")) {
            pressLater(button(add, "Browse..."));
            JFileChooser chooser = shown(JFileChooser.class);
            run(() -> {
               chooser.setSelectedFile(pem);
               chooser.approveSelection();
            });
            // Browsing fills the file field (index 0) with the bare file name, not the full path.
            waitFor("the file", () -> all(add, JTextField.class).get(0).getText().equals("ldapca.pem"));
         } else {
            run(() -> type(all(add, JTextField.class).get(0), pem.getPath()));
         }
         pressLater(enabled(add, "OK"));
         // Each import ends with a restart message that must be dismissed before the table is
         // checked.
         assertEquals("Restart the server for the changes to take effect.", dismissMessage());
         waitFor(alias, () -> AccountsGroupsTest.column(table, 0).contains(alias));
      }
      // The owner of the server's first certificate names the test CA, showing the file's contents
      // were read and not just its alias.
      assertTrue(admin("viewCertificates").getChild(0).getChild("owner").stringValue().contains("CN=LDAP Test CA"));
      run(() -> {
         table.setRowSelectionInterval(AccountsGroupsTest.column(table, 0).indexOf("spare"), AccountsGroupsTest.column(table, 0).indexOf("spare"));
         // A single click at (5, 5) is dispatched after the selection is set in code, as a user's
         // click would follow it, before Remove is pressed.
         table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
      });
      pressLater(enabled(certificates, "Remove"));
      assertEquals("Do you want to remove the chosen certificates?", dismissMessage());
      // The confirmation is followed by a second message whose text is not checked.
      dismissMessage();
      // The table must equal exactly ["ldapca"], so both the removal of spare and the survival of
      // ldapca are checked.
      waitFor("spare removed", () -> AccountsGroupsTest.column(table, 0).equals(java.util.Arrays.asList("ldapca")));
      assertEquals(1, admin("viewCertificates").getNumChildren());
      click(enabled(certificates, "Finish"));

      // Polled until the server reports the name, since the click on Finish can return before the
      // new administrator is stored.
      waitFor("the administrator", () -> admin("getName").stringValue().equals("admin"));
      assertEquals("adminpw", admin("getPassword").stringValue());
      waitFor("LDAP on", () -> admin("getLdapStatus").booleanValue() && admin("getSSLStatus").booleanValue());
      assertEquals("ldap.example", admin("getLdapParameters").getChild("serverAddress").stringValue());
      assertEquals("storepw", admin("getKeystorePassword").stringValue());

      // the first account follows; then the administrator is edited: Kerberos, the password kept
      NamePanel first = shown(NamePanel.class);
      run(() -> {
         // The first showing field that is not a password field takes the account name.
         all(first, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField) && f.isShowing()).findFirst().get().setText("ann");
      });
      click(enabled(first, "Finish"));
      JTable users = all(accounts, JTable.class).get(0);
      waitFor("the admin row", () -> AccountsGroupsTest.column(users, 0).contains("admin"));
      AccountsGroupsTest.select(users, "admin");
      pressLater(enabled(accounts, "Edit..."));
      AdministratorPanel edit = waitFor("the edit form", () -> showing(AdministratorPanel.class).stream()
            .filter(p -> p != basic && labelled(p, "Account name:").getText().equals("admin")).findFirst().orElse(null));

      // its LDAP page at once, where the certificate store password of the creation is accepted; LDAP off
      click(enabled(edit, "Next"));
      LDAPPanel store = waitFor("the LDAP page", () -> showing(LDAPPanel.class).stream().filter(p -> p != ldap).findFirst().orElse(null));
      run(() -> all(store, JPasswordField.class).stream().filter(f -> f.isShowing()).forEach(f -> f.setText("storepw")));
      // Called only for its check that Finish is available once the creation's store password is
      // typed again; the test then goes back instead of finishing.
      enabled(store, "Finish");
      click(enabled(store, "Previous"));
      // Clicking the first check box again turns LDAP off, which the server confirms below.
      run(() -> all(edit, JCheckBox.class).get(0).doClick());
      click(enabled(edit, "Finish"));
      waitFor("LDAP off", () -> !admin("getLdapStatus").booleanValue());
      // Waiting for the form to close makes sure the next Edit opens a new form and not this one.
      waitFor("the wizard closed", () -> !edit.isShowing());

      // again: Kerberos
      AccountsGroupsTest.select(users, "admin");
      pressLater(enabled(accounts, "Edit..."));
      AdministratorPanel again = waitFor("the edit form", () -> showing(AdministratorPanel.class).stream()
            .filter(p -> p != basic && p != edit && labelled(p, "Account name:").getText().equals("admin")).findFirst().orElse(null));
      run(() -> {
         // The check box is turned back on before Kerberos is chosen.
         all(again, JCheckBox.class).get(0).doClick();
         all(again, JComboBox.class).get(0).setSelectedItem("Kerberos");
      });
      click(enabled(again, "Next"));
      // The Kerberos page is also an LDAPPanel; both earlier pages are excluded to get the new
      // one.
      LDAPPanel kerberos = waitFor("the Kerberos page", () -> showing(LDAPPanel.class).stream().filter(p -> p != ldap && p != store).findFirst().orElse(null));
      run(() -> {
         labelled(kerberos, "KDC address or host name:").setText("kdc.example");
         labelled(kerberos, "Domain name:").setText("EXAMPLE");
      });
      click(enabled(kerberos, "Finish"));
      waitFor("the Kerberos settings", () -> admin("getKerberosConfiguration").hasChild("currentKDC"));
      assertEquals("kdc.example", admin("getKerberosConfiguration").getChild("currentKDC").stringValue());
      // The password set at creation survives both edits, neither of which typed it.
      assertEquals("adminpw", admin("getPassword").stringValue());
   }
}
