// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Object "serviceManager": the scheduled service events, [{scheduleId, service, parameters,
 * schedule{date, time, frequency, days, description, nextRun, status}}], as the schedule screens
 * keep them: ScheduleService [service, schedule, parameters] (gives the new id),
 * RescheduleService [service, id, schedule, parameters] (gives the id), UnscheduleService
 * [service, id], ListSchedule. Dates and times are US short texts ("M/d/yy", "h:mm AM");
 * frequency Once, Daily.N, Weekly.N or Monthly.W.N (W 1-4, 5 the last) over the days 1 (Sunday)
 * to 7. The stand-in keeps the events and works out their next run; it runs none of them.
 * GetServiceReference [service] names the object whose events (taskStatus, progress,
 * archiveChanged) a service sends (Services).
 */
final class ServiceManager extends ServerObject {
   final ListElem schedule = new ListElem();
   private int nextId = 1;

   ServiceManager(Server server) {
      super(server, "serviceManager");
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "ListSchedule":
         return schedule;
      case "ScheduleService":
         MapElem event = new MapElem().add("scheduleId", new IntegerElem(nextId++)).add("service", p.getChild(0));
         schedule.add(put(event, p.getChild(1), p.getChild(2)));
         return event.getChild("scheduleId");
      case "RescheduleService":
         return put((MapElem)schedule.getChild(find(p.getChild(1))), p.getChild(2), p.getChild(3)).getChild("scheduleId");
      case "UnscheduleService":
         schedule.removeChild(find(p.getChild(1)));
         return Server.OK;
      case "GetServiceReference":
         return new StringElem(server.services.handle + "." + p.getChild(0).stringValue());
      default:
         return super.call(session, method, p);
      }
   }

   /** The index of the event of that id (number or text). */
   private int find(Element id) {
      for (int i = 0; i < schedule.getNumChildren(); i++) {
         if (schedule.getChild(i).getChild("scheduleId").stringValue().equals(id.stringValue().trim())) {
            return i;
         }
      }
      throw Server.fail("no scheduled event " + id.stringValue());
   }

   private static MapElem put(MapElem event, Element when, Element parameters) {
      String next = nextRun(when, Calendar.getInstance());
      event.setChild("schedule", ((MapElem)when.clone()).add("nextRun", next).add("status", next.equals("none") ? "done" : "scheduled"));
      event.setChild("parameters", parameters);
      return event;
   }

   /** The first run of a schedule at or after now, "M/d/yy h:mm AM", or "none" when none is left. */
   static String nextRun(Element when, Calendar now) {
      DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
      DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
      Calendar start = Calendar.getInstance();
      try {
         start.setTime(date.parse(when.getChild("date").stringValue()));
         Calendar clock = Calendar.getInstance();
         clock.setTime(time.parse(when.getChild("time").stringValue()));
         start.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
         start.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
      } catch (ParseException e) {
         throw Server.fail("bad date or time: " + e.getMessage());
      }
      String[] frequency = when.getChild("frequency").stringValue().split("\\.");
      Calendar day = (Calendar)start.clone();
      for (int i = 0; i < 3660; i++, day.add(Calendar.DATE, 1)) {
         if (!day.before(now) && runs(frequency, when.getChild("days"), start, day)) {
            return date.format(day.getTime()) + " " + time.format(day.getTime());
         }
      }
      return "none";
   }

   private static boolean runs(String[] frequency, Element days, Calendar start, Calendar day) {
      int daysFromStart = (int)Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
      if (frequency[0].equals("Once") || frequency[0].equals("Daily")) {
         return frequency[0].equals("Once") ? (daysFromStart == 0) : (daysFromStart % Integer.parseInt(frequency[1]) == 0);
      }
      boolean onDay = false;
      for (ElementIterator i = days.iterator(); i.hasNext();) {
         onDay |= (i.next().intValue() == day.get(Calendar.DAY_OF_WEEK));
      }
      if (frequency[0].equals("Weekly")) {
         int weeks = (daysFromStart + start.get(Calendar.DAY_OF_WEEK) - 1) / 7;
         return onDay && (weeks % Integer.parseInt(frequency[1]) == 0);
      }
      int months = (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
      int week = Integer.parseInt(frequency[1]);
      boolean inWeek = (week == 5) ? (day.get(Calendar.DATE) + 7 > day.getActualMaximum(Calendar.DATE))
            : ((day.get(Calendar.DATE) - 1) / 7 + 1 == week);
      return onDay && inWeek && (months % Integer.parseInt(frequency[2]) == 0);
   }
}
