// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.List;

/**
 * Object "accounts" (rule GetAccounts): the user accounts, the groups and the administrator
 * ("accounts.admin", name "" until setAdmin). Users are "accounts.users:N", groups
 * "accounts.groups:N"; N is never reused. Names are unique among the users and the administrator,
 * and among the groups. Events: newUser, removeUser, newGroup, removeGroup (StringElem handle);
 * renameUser, renameGroup (ListElem [handle, name]), with setName (StringElem name) on the account.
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
      case "renameUser":
      case "renameGroup":
         Account renamed = (Account)server.object(p.getChild(0).stringValue());
         String name = p.getChild(1).stringValue();
         if (!renamed.name.equals(name)) {
            taken(method.equals("renameUser") ? users : groups, name);
            renamed.name = name;
            server.fire(renamed.handle, "setName", new StringElem(name));
            server.fire(handle, method, new ListElem().add(renamed.handle).add(name));
         }
         return Server.OK;
      case "copyUser":
         // [user, new name]: a new user with the password, group, privileges and folders of the other
         Account from = (Account)server.object(p.getChild(0).stringValue());
         Account copy = (Account)server.object(add(users, Account.USER, p.getChild(1).stringValue()).stringValue());
         copy.password = from.password;
         for (ElementIterator i = from.privileges.iterator(); i.hasNext();) {
            copy.privileges.addChild(i.nextName(), Server.copy(i.next()));
         }
         copy.folders.addAll(from.folders);
         for (Account group : from.members) {
            copy.members.add(group);
            group.members.add(copy);
         }
         return new StringElem(copy.handle);
      case "setAdmin":
         if (!admin.name.equals(p.getChild(0).stringValue())) {
            taken(users, p.getChild(0).stringValue());
         }
         admin.name = p.getChild(0).stringValue();
         admin.password = p.getChild(1).stringValue();
         return Server.OK;
      default:
         return super.call(session, method, p);
      }
   }

   /** Refuses a name a user (or the administrator) or a group of the list already has. */
   private void taken(List<Account> list, String name) {
      for (Account other : list) {
         if (other.name.equals(name)) {
            throw Server.fail("a " + other.kind + " named " + name + " already exists");
         }
      }
      if ((list == users) && admin.name.equals(name)) {
         throw Server.fail("the administrator is named " + name);
      }
   }

   private Element add(List<Account> list, String kind, String name) {
      taken(list, name);
      Account account = new Account(server, handle + "." + kind + "s:" + server.nextId++, kind, name);
      list.add(account);
      server.fire(handle, kind.equals(Account.USER) ? "newUser" : "newGroup", new StringElem(account.handle));
      return new StringElem(account.handle);
   }
}
