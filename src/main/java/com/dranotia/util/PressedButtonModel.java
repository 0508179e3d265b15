package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.DefaultButtonModel;

/**
 * Button model that, once clicked, stays selected and pressed; a further click does not unselect
 * it.
 */
public class PressedButtonModel extends DefaultButtonModel
{
	boolean _armed = false;

	/**
	 * Returns true if this button is selected.
	 *
	 * @see #setSelected
	 */
	public boolean isSelected()
	{
		if (group != null) 
		{
			return group.isSelected(this);
		}

		return (stateMask & SELECTED) != 0;
	}
	 
	/**
	 * Sets the "armed" state of the button. Note that None,
	 * One or more than one button can be armed (and highlighted) at the same time.
	 *
	 * @param a The state of the armed property of this button.
	 * @see #isArmed
	 */
	public void setArmed(boolean a)
	{
		if (isEnabled())
		{
			_armed = a;
			// A selected button keeps its armed look; only the local flag is updated.
			if (!isSelected())
			{
				super.setArmed(a);
			}
		}
    }
	
	/**
	 * Enables or disables the button.
	 *
	 * @param b the new state of the Enabled property.
	 * @see #isEnabled
	 */
	public void setEnabled(boolean b)
	{
		// The event fires only on an actual change; unlike the base model, disabling leaves the
		// pressed and armed bits as they are.
		if(isEnabled() != b)
		{
			if (b)
			{
				stateMask |= ENABLED;
			}
			else
			{
				stateMask &= ~ENABLED;
			}
			fireStateChanged();
		}
	}
	
	/**
	 * Sets the "pressed" state of the button.
	 *
	 * @param p the new state of the pressed property.
	 * @see #isPressed
	 */
	public void setPressed(boolean p)
	{
		if (isEnabled())
		{
			// Releasing an armed button selects it and fires an action only the first time;
			// releasing an already selected one fires no action.
			if (!p && _armed)
			{
				if (!isSelected())
				{
					setSelected(true);
					fireActionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED,
							getActionCommand()));
				}
			}
			else if (p)
			{
				stateMask |= PRESSED;
			}
			else if (!isSelected())
			{
				stateMask &= ~PRESSED;
			}

         	fireStateChanged();
		}
	}
	
	/**
	 * Sets the selected state of the button.
	 *
	 * @param b the new state of the Selected property.
	 * @see #isSelected
	 */
	public void setSelected(boolean b)
	{
		// Preset both the PRESSED and ARMED bits
		// because a button that is selected should also be armed;
		// and a button that is selected should also be "pressed"
		// if the button has no group;
		// this is the typical state when a user
		// clicks a JCheckBox.
		if (b)
		{
			// Selection sets pressed and armed together so the button stays drawn down until
			// deselected.
			stateMask |= ARMED | PRESSED;
		}
		else
		{
			stateMask &= ~(ARMED | PRESSED);
		}

		// In a group, the group holds the selected state and isSelected asks it, so the SELECTED
		// bit is not used.
		if (group != null)
		{
			// use the group model instead
			group.setSelected(this, b);
		}
		else
		{
			if (b)
			{
				stateMask |= SELECTED;
			}
			else
			{
				stateMask &= ~SELECTED;
			}
		}
        
		// Send ChangeEvent
		fireStateChanged();

		// Send ItemEvent
		fireItemStateChanged(new ItemEvent(
				this,
				ItemEvent.ITEM_STATE_CHANGED,
				this,
				isSelected() ? ItemEvent.SELECTED :
				ItemEvent.DESELECTED));
	}
}
