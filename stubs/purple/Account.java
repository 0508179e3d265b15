// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A user account, a group or the administrator (see Accounts). A privilege is a task id granted
 * with a MapElem value; the administrator holds them all. Events: addGroup, removeGroup (user;
 * StringElem group handle), addPrivilege (StringElem task id).
 */
final class Account extends ServerObject {
   static final String USER = "user";
   static final String GROUP = "group";
   static final String ADMIN = "admin";

   final String kind;
   String name;
   String password = "";
   boolean ldapStatus;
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
      default:
      }
      return super.call(session, method, p);
   }
}
