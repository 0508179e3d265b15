// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.List;

/**
 * Object "accounts" (rule GetAccounts): the user accounts, the groups and the administrator
 * ("accounts.admin", name "" until setAdmin). Users are "accounts.users:N", groups
 * "accounts.groups:N"; N is never reused. Events: newUser, removeUser, newGroup, removeGroup
 * (StringElem handle).
 */
final class Accounts extends ServerObject {
   final List<Account> users = new ArrayList<Account>();
   final List<Account> groups = new ArrayList<Account>();
   final Account admin;

   Accounts(Server server) {
      super(server, "accounts");
      admin = new Account(server, handle + ".admin", Account.ADMIN, "");
   }

   /** The user, or the administrator once named, of that name; or null. */
   Account find(String name) {
      for (Account user : users) {
         if (user.name.equals(name)) {
            return user;
         }
      }
      return (!admin.name.isEmpty() && admin.name.equals(name)) ? admin : null;
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "getUsers":
         return Account.handles(users);
      case "getGroups":
         return Account.handles(groups);
      case "getAdmin":
         return new StringElem(admin.handle);
      case "newUser":
         return add(users, Account.USER, p.getChild(0).stringValue());
      case "newGroup":
         return add(groups, Account.GROUP, p.getChild(0).stringValue());
      case "removeUser":
      case "removeGroup":
         Account account = (Account)server.object(p.getChild(0).stringValue());
         if (!(method.equals("removeUser") ? users : groups).remove(account)) {
            throw Server.fail(account.handle + " is not a " + (method.equals("removeUser") ? "user" : "group"));
         }
         for (Account other : account.members) {
            other.members.remove(account);
         }
         server.objects.remove(account.handle);
         server.objects.remove(account.dataHandle());
         server.loggedOut(account);
         server.fire(handle, method, new StringElem(account.handle));
         return Server.OK;
      case "setAdmin":
         admin.name = p.getChild(0).stringValue();
         admin.password = p.getChild(1).stringValue();
         return Server.OK;
      default:
         return super.call(session, method, p);
      }
   }

   private Element add(List<Account> list, String kind, String name) {
      for (Account other : list) {
         if (other.name.equals(name)) {
            throw Server.fail("a " + kind + " named " + name + " already exists");
         }
      }
      Account account = new Account(server, handle + "." + kind + "s:" + server.nextId++, kind, name);
      list.add(account);
      server.fire(handle, kind.equals(Account.USER) ? "newUser" : "newGroup", new StringElem(account.handle));
      return new StringElem(account.handle);
   }
}
