package com.dranotia.clientui.schedule;

import core.Element;

/**
 * A page of the schedule wizard that gives the data of the scheduled run (ScheduleWizard reads the
 * time from TimeSelectionPanel, the description from EventSelectionPanel, the service data from
 * the page named by ScheduleWizard.<id>.proxy).
 */
public interface ScheduledService {
   /**
    * The data this page adds to the scheduled run.
    */
   Element getRunData();
}
