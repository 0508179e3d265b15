/*
 * Renders privilege rows in both lists of `PrivilegePanel` with each task's icon. Rows whose task
 * appears in the panel's `_groupTasks` are drawn grey and bold and labelled as accessible through
 * the group, so inherited privileges stand out from those granted directly.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class TaskCellRenderer extends DefaultListCellRenderer
{
  private final PrivilegePanel panel;

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    JLabel lbl = (JLabel) super.getListCellRendererComponent(list,
							     value,
							     index,
							     isSelected,
							     cellHasFocus);

    if (value != null)
      {
	// Every non-null value is assumed to be a `Task`. A null value is drawn as plain default text.
	lbl.setIcon(((Task) value).getIcon());
	// tasks inherited from the group are greyed out and marked
	if (panel._groupTasks != null && panel._groupTasks.size() > 0)
	  {
	    if (panel._groupTasks.contains(value))
	      {
		lbl.setForeground(Color.GRAY);
		lbl.setFont (new Font ("Dialog", Font.BOLD, 11));
		lbl.setText(lbl.getText() + " (" + VisualProxy._labels.getString("AccessibleViaGroup") + ")");
	      }
	  }
      }
    return lbl;
  }

  TaskCellRenderer(PrivilegePanel panel)
  {
    this.panel = panel;
  }
}
