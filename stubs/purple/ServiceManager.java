// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;

/**
 * Object "serviceManager": ListSchedule gives the scheduled service events,
 * [{service, scheduleId, schedule{date, time, frequency, days}}]. The stand-in schedules none, so
 * the list is empty.
 */
final class ServiceManager extends ServerObject {
   final ListElem schedule = new ListElem();

   ServiceManager(Server server) {
      super(server, "serviceManager");
   }

   Element call(Session session, String method, ListElem p) {
      return method.equals("ListSchedule") ? schedule : super.call(session, method, p);
   }
}
