/*
 * Checks two schedule rules without the wizard: how ScheduleCalendar expands recurrence strings
 * into the events that fall on one day, and how the job accounting page recomputes the service's
 * printer selection after an event is removed. event builds an event map in the shape both parts
 * read, and on reduces a day's events to their descriptions so a whole day can be compared as an
 * ordered list. The second test works through a live session: it schedules events, unschedules
 * one, then calls onEventRemoved and reads the selection back with the Configure Get rule.
 */
package com.dranotia.clientui.schedule;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.database.ScheduledBillableJobAccountingPage;
import com.dranotia.markvision.DeviceTaskWindow;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

class ScheduleRulesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Each int in days goes into the schedule's days list in order, and Once and Daily events pass
    * none. The time is always 2:00 AM, and the name becomes the description that on reads back.
    */
   static MapElem event(String name, String service, String date, String frequency, int... days) {
      ListElem list = new ListElem();
      for (int day : days) {
         list.add(day);
      }
      return new MapElem().add("service", service).add("schedule", new MapElem().add("date", date).add("time", "2:00 AM")
            .add("frequency", frequency).add("days", list).add("description", name));
   }

   /**
    * The names come back in the order getScheduledEvents yields them. The assertions below expect
    * schedule order, for example once before every 3 days.
    */
   static List<String> on(String date, Element schedule) {
      List<String> names = new ArrayList<String>();
      for (Iterator i = ScheduleCalendar.getScheduledEvents(date, schedule).iterator(); i.hasNext();) {
         names.add(((Element)i.next()).getChild("schedule").getChild("description").stringValue());
      }
      return names;
   }

   @Test
   void theCalendarExpandsEachRecurrence() {
      // 3/1/27 is a Monday; dates below are year.month.day with the month from 0
      ListElem schedule = new ListElem()
            .add(event("once", "X", "3/4/27", "Once"))
            .add(event("every 3 days", "X", "3/1/27", "Daily.3"))
            .add(event("every 2 weeks Mon Wed", "X", "3/1/27", "Weekly.2", 2, 4))
            .add(event("last Friday", "X", "3/1/27", "Monthly.5.1", 6))
            .add(event("2nd Tuesday every 2 months", "X", "3/1/27", "Monthly.2.2", 3))
            .add(event("hidden", "Persistence", "3/1/27", "Daily.1"));
      // The day before the start date gives nothing. No date ever lists hidden: its Persistence
      // service keeps it out, although it is daily from the start.
      assertEquals(Arrays.asList(), on("2027.1.28", schedule));
      assertEquals(Arrays.asList("every 3 days", "every 2 weeks Mon Wed"), on("2027.2.1", schedule));
      assertEquals(Arrays.asList("every 2 weeks Mon Wed"), on("2027.2.3", schedule));
      // Every 3 days hits offsets 0, 3, 6 and 9 from Monday March 1, so it matches March 4 and
      // March 10 but not March 9. March 10 is a Wednesday of the skipped second week, so the
      // two-weekly event is absent.
      assertEquals(Arrays.asList("once", "every 3 days"), on("2027.2.4", schedule));
      assertEquals(Arrays.asList("2nd Tuesday every 2 months"), on("2027.2.9", schedule));
      assertEquals(Arrays.asList("every 3 days"), on("2027.2.10", schedule));
      assertEquals(Arrays.asList("every 2 weeks Mon Wed"), on("2027.2.15", schedule));
      assertEquals(Arrays.asList("last Friday"), on("2027.2.26", schedule));
      // April 13 is the second Tuesday of April, but the two-month step from March skips April,
      // and the event next matches on May 11. April 30 is offset 60, a multiple of 3, and also the
      // last Friday of April.
      assertEquals(Arrays.asList(), on("2027.3.13", schedule));
      assertEquals(Arrays.asList("every 3 days", "last Friday"), on("2027.3.30", schedule));
      assertEquals(Arrays.asList("2nd Tuesday every 2 months"), on("2027.4.11", schedule));
   }

   static Element selection(CoreSession s) throws Exception {
      return s.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure")
            .add(new ListElem().add("Get").add(new MapElem().add("name", "printerSelection"))));
   }

   /**
    * Schedules a daily job accounting event limited to the given device ids. It returns a map with
    * the same scheduleId, service and parameters keys that onEventRemoved reads. event is used
    * only for its schedule part.
    */
   static Element schedule(CoreSession s, String type, String... ids) throws Exception {
      ListElem list = new ListElem();
      for (String id : ids) {
         list.add(id);
      }
      MapElem parameters = new MapElem().add("printerSelection", new MapElem().add("typeName", type).add("typeData", list));
      Element id = s.callMethod("serviceManager", "ScheduleService", new ListElem().add("JobAccountingFromDisk")
            .add(event("", "", "3/1/27", "Daily.1").getChild("schedule")).add(parameters));
      return new MapElem().add("scheduleId", id).add("service", "JobAccountingFromDisk").add("parameters", parameters);
   }

   @Test
   void removingAJobAccountingEventKeepsThePrintersOthersUse() throws Exception {
      OutputConduit conduit = DeviceTaskWindow.conduit(DeviceTaskWindow.open(false));
      CoreSession s = DeviceTaskWindow.session();
      Element ab = schedule(s, "deviceIdList", "a", "b");
      schedule(s, "deviceIdList", "b");
      Element all = schedule(s, "all");
      // Sets the service-wide selection to all printers, as it stands while the all event exists,
      // so the removal below has to narrow it.
      s.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(new ListElem().add("Set")
            .add(new MapElem().add("name", "printerSelection").add("data", new MapElem().add("typeName", "all").add("typeData", core.NullElem.getInstance())))));
      // with the event over all printers gone, the printers of the others are set anew
      s.callMethod("serviceManager", "UnscheduleService", new ListElem().add("JobAccountingFromDisk").add(all.getChild("scheduleId")));
      // Called after UnscheduleService, so the removed event no longer counts. b is chosen by two
      // events yet is listed once, giving [a, b].
      ScheduledBillableJobAccountingPage.onEventRemoved(conduit, all);
      assertEquals("{typeName=absoluteDeviceIdList, typeData=[a, b]}", selection(s).toString());
      // a is used by no other event, b still is
      s.callMethod("serviceManager", "UnscheduleService", new ListElem().add("JobAccountingFromDisk").add(ab.getChild("scheduleId")));
      ScheduledBillableJobAccountingPage.onEventRemoved(conduit, ab);
      assertEquals("{typeName=absoluteDeviceIdList, typeData=[b]}", selection(s).toString());
      s.releaseSession();
   }
}
