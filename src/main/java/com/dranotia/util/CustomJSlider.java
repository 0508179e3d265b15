/*
 * A JSlider whose tooltips always use BasicToolTipUI, whatever look and feel is installed.
 */
package com.dranotia.util;

import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class CustomJSlider
	extends JSlider
{
	public CustomJSlider(int orientation, int min, int max, int value)
	{
		super(orientation, min, max, value);
	}
	
	public JToolTip createToolTip()
	{
		MyJToolTip toolTip = new MyJToolTip();
		toolTip.setUI(new BasicToolTipUI());
		toolTip.setComponent(this);
		return toolTip;
	}
	
	public class MyJToolTip extends JToolTip
	{
		/**
		 * Repeats the standard UI swap: uninstall the old UI, install the new one, fire "UI", then
		 * revalidate and repaint.
		 */
		protected void setUI(ComponentUI newUI)
		{
			if (ui != null)
			{
				ui.uninstallUI(this);
			}
			ComponentUI oldUI = ui;
			ui = newUI;
			if (ui != null)
			{
				ui.installUI(this);
			}
			firePropertyChange("UI", oldUI, newUI);
			revalidate();
			repaint();
		}
	}
}
