// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user account, a group or the administrator (see Accounts). A privilege is a task id granted
 * with a MapElem value; the administrator holds them all. Folders are folder handles. Events:
 * addGroup, removeGroup (user; StringElem group handle), addUser, removeUser (group; StringElem
 * user handle), addPrivilege, removePrivilege (StringElem task id), addFolder, removeFolder
 * (StringElem folder handle), setName (StringElem name; see Accounts).
 * The administrator also keeps its LDAP, Kerberos and SSL settings and its certificate store.
 */
final class Account extends ServerObject {
   static final String USER = "user";
   static final String GROUP = "group";
   static final String ADMIN = "admin";

   final String kind;
   String name;
   String password = "";
   boolean ldapStatus;
   String lastLogin = "n/a";
   final List<String> folders = new ArrayList<String>();
   String authType = "";
   boolean sslStatus;
   String keystorePassword = "";
   MapElem kerberos = new MapElem();
   MapElem ldapParameters = new MapElem();
   /** Alias to {alias, issuer, owner, certificate bytes}. */
   final Map<String, MapElem> certificates = new LinkedHashMap<String, MapElem>();
   final MapElem privileges = new MapElem();
   /** A user's groups, a group's users. */
   final List<Account> members = new ArrayList<Account>();

   Account(Server server, String handle, String kind, String name) {
      super(server, handle);
      this.kind = kind;
      this.name = name;
   }

   /** The handle of this account's "user" persistent data, e.g. "persistentData.users:3". */
   String dataHandle() {
      return "persistentData." + handle.substring(handle.indexOf('.') + 1);
   }

   static ListElem handles(List<Account> accounts) {
      ListElem list = new ListElem();
      for (Account account : accounts) {
         list.add(account.handle);
      }
      return list;
   }

   Element call(Session session, String method, ListElem p) {
      boolean user = kind.equals(USER);
      boolean admin = kind.equals(ADMIN);
      switch (method) {
      case "getName":
         return new StringElem(name);
      case "getPassword":
         if (!kind.equals(GROUP)) {
            return new StringElem(password);
         }
         break;
      case "setPassword":
         if (!kind.equals(GROUP)) {
            password = p.getChild(0).stringValue();
            return Server.OK;
         }
         break;
      case "getGroups":
      case "getUsers":
         if (method.equals(user ? "getGroups" : "getUsers") && !admin) {
            return handles(members);
         }
         break;
      case "addGroup":
      case "removeGroup":
         Account group = (Account)server.object(p.getChild(0).stringValue());
         if (user && group.kind.equals(GROUP)) {
            members.remove(group);
            group.members.remove(this);
            if (method.equals("addGroup")) {
               members.add(group);
               group.members.add(this);
            }
            server.fire(handle, method, new StringElem(group.handle));
            return Server.OK;
         }
         break;
      case "getPrivilege":
         String id = p.getChild(0).stringValue();
         if (admin || privileges.hasChild(id)) {
            return admin ? new MapElem() : privileges.getChild(id);
         }
         throw Server.fail(name + " does not hold privilege " + id);
      case "getPrivileges":
         MapElem granted = new MapElem();
         ListElem ids = p;                              // the ids, or none for all held
         for (Object held : (p.getNumChildren() > 0) ? new ArrayList<Object>() : Collections.list(privileges.getChildNames())) {
            ids.add((String)held);
         }
         for (ElementIterator i = ids.iterator(); i.hasNext();) {
            String task = i.next().stringValue();
            if (admin || privileges.hasChild(task)) {
               granted.addChild(task, admin ? new MapElem() : Server.copy(privileges.getChild(task)));
            }
         }
         return granted;
      case "addPrivilege":                              // [task id, value]: the setup wizard's new tables and views
         p = new ListElem().add(new MapElem().add(p.getChild(0).stringValue(), p.getChild(1)));
         // fall through: as addPrivileges of one
      case "addPrivileges":
         if (!admin) {
            for (ElementIterator i = p.getChild(0).iterator(); i.hasNext();) {
               String task = i.nextName();
               privileges.setChild(task, i.next());
               server.fire(handle, "addPrivilege", new StringElem(task));
            }
            return Server.OK;
         }
         break;
      case "getLdapStatus":
      case "setLdapStatus":
         if (admin) {
            ldapStatus = method.equals("setLdapStatus") ? p.getChild(0).booleanValue() : ldapStatus;
            return BooleanElem.valueOf(ldapStatus);
         }
         break;
      case "getLastLogin":
         if (!kind.equals(GROUP)) {
            return new StringElem(lastLogin);
         }
         break;
      case "removePrivileges":                          // the ids are the parameters
         if (!admin) {
            for (ElementIterator i = p.iterator(); i.hasNext();) {
               String task = i.next().stringValue();
               if (privileges.hasChild(task)) {
                  privileges.removeChild(task);
                  server.fire(handle, "removePrivilege", new StringElem(task));
               }
            }
            return Server.OK;
         }
         break;
      case "getFolders":
         if (!admin) {
            ListElem list = new ListElem();
            for (String folder : folders) {
               list.add(folder);
            }
            return list;
         }
         break;
      case "addFolder":
      case "removeFolder":
         if (!admin) {
            String folder = p.getChild(0).stringValue();
            server.object(folder);                      // a folder that exists
            if (method.equals("addFolder") ? !folders.contains(folder) && folders.add(folder) : folders.remove(folder)) {
               server.fire(handle, method, new StringElem(folder));
            }
            return Server.OK;
         }
         break;
      case "addUser":
      case "removeUser":
         if (kind.equals(GROUP)) {
            Account member = (Account)server.object(p.getChild(0).stringValue());
            if (!member.kind.equals(USER)) {
               throw Server.fail(member.handle + " is not a user");
            }
            if (method.equals("addUser")) {
               for (Account old : new ArrayList<Account>(member.members)) {
                  member.call(session, "removeGroup", new ListElem().add(old.handle));
               }
            }
            member.call(session, method.equals("addUser") ? "addGroup" : "removeGroup", new ListElem().add(handle));
            server.fire(handle, method, new StringElem(member.handle));
            return Server.OK;
         }
         break;
      default:
         if (admin) {
            return adminCall(method, p);
         }
      }
      return super.call(session, method, p);
   }

   /** The administrator's LDAP, Kerberos, SSL and certificate settings. */
   private Element adminCall(String method, ListElem p) {
      switch (method) {
      case "getAuthType":
         return new StringElem(authType);
      case "setAuthType":
         authType = p.getChild(0).stringValue();
         return Server.OK;
      case "getSSLStatus":
         return BooleanElem.valueOf(sslStatus);
      case "setSSLStatus":
         sslStatus = p.getChild(0).booleanValue();
         return Server.OK;
      case "getKerberosConfiguration":
         return kerberos;
      case "setKerberosConfiguration":
         kerberos = (MapElem)Server.copy(p.getChild(0));
         return Server.OK;
      case "getLdapParameters":
         return ldapParameters;
      case "setLdapParameters":
         ldapParameters = (MapElem)Server.copy(p.getChild(0));
         return Server.OK;
      case "getKeystorePassword":
         return new StringElem(keystorePassword);
      case "setKeystorePassword":
         keystorePassword = p.getChild(0).stringValue();
         return Server.OK;
      case "viewCertificates":
         ListElem list = new ListElem();
         for (MapElem certificate : certificates.values()) {
            list.add(new MapElem().add("alias", certificate.getChild("alias")).add("issuer", certificate.getChild("issuer"))
                  .add("owner", certificate.getChild("owner")));
         }
         return list;
      case "removeCertificate":
         if (certificates.remove(p.getChild(0).stringValue()) == null) {
            throw Server.fail("no certificate " + p.getChild(0).stringValue());
         }
         return Server.OK;
      case "importCertificate":
         // [alias, ObjectElem bytes]: false when the alias is taken or the bytes are no X.509 certificate
         String alias = p.getChild(0).stringValue();
         try {
            X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream((byte[])((ObjectElem)p.getChild(1)).objectValue()));
            if (alias.isEmpty() || certificates.containsKey(alias)) {
               return BooleanElem.valueOf(false);
            }
            certificates.put(alias, new MapElem().add("alias", alias).add("issuer", certificate.getIssuerX500Principal().getName())
                  .add("owner", certificate.getSubjectX500Principal().getName()));
            return BooleanElem.valueOf(true);
         } catch (Exception e) {
            return BooleanElem.valueOf(false);
         }
      default:
         return super.call(null, method, p);
      }
   }
}
