package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The status of a scheduled event's last run, shown by StatusDialog from ScheduleTable: the event,
 * its description and recurrence as the table shows them, and the state and start time of the
 * run (the event's "lastRun").
 */
public class ScheduleStatusPanel extends MVPanel {
   /**
    * The title comes from the same label as the state row, so the dialog and that row read alike.
    */
   public String getTitle() {
      return VisualProxy._labels.getString("StatusOfLastRun");
   }

   /**
    * Adds one row: the bold label for key with ":" after it, then the value beside it. It moves
    * constraints.gridy down one, so every row must go through the same constraints object.
    */
   void addRow(String key, String value, GridBagConstraints constraints) {
      constraints.gridx = 0;
      JLabel name = new JLabel(VisualProxy._labels.getString(key) + ":");
      name.setFont(ScheduleCalendar.BOLD_FONT);
      add(name, constraints);
      constraints.gridx = 1;
      add(new JLabel(value), constraints);
      constraints.gridy++;
   }

   /**
    * data holds "Event", "Description" and "Recurrence" (String) and "LastRun" ({state, startTime}).
    */
   public ScheduleStatusPanel(OutputConduit conduit, HashMap data) {
      super(conduit);
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setBackground(Color.white);

      // This one object is shared by every addRow call, and each call moves gridy on a row, so the
      // rows stack in call order.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(2, 5, 2, 5);
      constraints.gridy = 0;

      // The data must hold "LastRun", and it must have "startTime" and "state" children.
      Element lastRun = (Element)data.get("LastRun");
      addRow("Event", (String)data.get("Event"), constraints);
      addRow("Description", (String)data.get("Description"), constraints);
      addRow("Recurrence", (String)data.get("Recurrence"), constraints);
      // The row labelled "LastRun" shows when the run started, and the next row shows its state.
      addRow("LastRun", lastRun.getChild("startTime").stringValue(), constraints);
      addRow("StatusOfLastRun", lastRun.getChild("state").stringValue(), constraints);
   }
}
