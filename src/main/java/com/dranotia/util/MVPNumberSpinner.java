/*
 * Integer spinner whose editor is a single right-aligned text field that accepts only input that
 * could become a number within the model's bounds. The editor rejects keystrokes that would exceed
 * the maximum. It pushes a typed value into the spinner once the value also reaches the minimum.
 * On focus loss it restores the last good text. The spinner listens to the text field's document
 * and fires ActionEvents whenever the full text parses to an in-range value. The model wraps
 * around past either bound, and the Up and Down keys step through it.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MVPNumberSpinner extends JSpinner implements DocumentListener {
	protected JTextField _textField;
	protected List _listeners = new LinkedList();
	protected AccessibleContext _accessibleContext = null;

	public static class MVPSpinnerNumberModel extends SpinnerNumberModel {

		private final MVPNumberSpinner spinner;

		/**
		 * SpinnerNumberModel returns null when stepping past the maximum, so this wraps to the
		 * minimum instead; with range 1..10 and value 10, the next value is 1.
		 */
		public Object getNextValue() {
			Object val = super.getNextValue();
			if (val == null) {
				val = getMinimum();
			}
			return val;
		}

		public Object getPreviousValue() {
			Object val = super.getPreviousValue();
			// Stepping below the minimum wraps to the maximum, mirroring getNextValue.
			if (val == null) {
				val = getMaximum();
			}
			return val;
		}

		public MVPSpinnerNumberModel(MVPNumberSpinner spinner, int intValue, int minimum, int maximum, int step) {
			super(intValue, minimum, maximum, step);
			this.spinner = spinner;
		}

	}

	/**
	 * Acts as its own layout manager: the single child text field fills the panel inside its
	 * insets, and the panel's preferred and minimum sizes are the field's sizes plus those insets.
	 */
	public static class MVPNumberEditor extends JPanel implements ChangeListener, LayoutManager {
		JTextField _tf;

		public void stateChanged(ChangeEvent e) {
			JSpinner source = (JSpinner)e.getSource();
			// Keeps the text in step with the model whenever the spinner value changes from the
			// keys, arrows or code.
			setText((Integer)source.getValue());
		}

		public void setText(Integer integer) {
			_tf.setText(integer.toString());
		}

		public void setToolTipText(String tooltip) {
			_tf.setToolTipText(tooltip);
		}

		public JSpinner getSpinner() {
			Component comp = this;
			// Walks up the parent chain and returns null if the editor is not inside a JSpinner.
			while ((comp != null) && !(comp instanceof JSpinner)) {
				comp = comp.getParent();
			}
			return (comp instanceof JSpinner) ? (JSpinner)comp : null;
		}

		public JTextField getTextField() {
			return _tf;
		}

		public void addLayoutComponent(String s, Component component) {
		}

		public void removeLayoutComponent(Component component) {
		}

		private Dimension insetSize(Container container) {
			Insets insets = container.getInsets();
			int width = insets.left + insets.right;
			int height = insets.top + insets.bottom;
			return new Dimension(width, height);
		}

		public Dimension preferredLayoutSize(Container parent) {
			Dimension dim = insetSize(parent);
			if (parent.getComponentCount() > 0) {
				Dimension cdim = getComponent(0).getPreferredSize();
				dim.width += cdim.width;
				dim.height += cdim.height;
			}
			return dim;
		}

		public Dimension minimumLayoutSize(Container parent) {
			Dimension dim = insetSize(parent);
			if (parent.getComponentCount() > 0) {
				Dimension cdim = getComponent(0).getMinimumSize();
				dim.width += cdim.width;
				dim.height += cdim.height;
			}
			return dim;
		}

		public void layoutContainer(Container parent) {
			if (parent.getComponentCount() > 0) {
				Insets insets = parent.getInsets();
				int width = parent.getWidth() - (insets.left + insets.right);
				int height = parent.getHeight() - (insets.top + insets.bottom);
				getComponent(0).setBounds(insets.left, insets.top, width, height);
			}
		}

		final MVPNumberSpinner spinner;

		MVPNumberEditor(final MVPNumberSpinner spinner, final MVPNumberSpinner component) {
			this.spinner = spinner;
			final Integer lo = (Integer)((MVPSpinnerNumberModel)spinner.getModel()).getMinimum();
			final Integer hi = (Integer)((MVPSpinnerNumberModel)spinner.getModel()).getMaximum();
			_tf = new JTextField();
			_tf.setText(((Integer)component.getValue()).toString());
			_tf.setEditable(true);
			// The width fits the longer bound including its sign; for a range of -100..50 this is
			// 4 columns.
			_tf.setColumns(Math.max(String.valueOf(lo).length(), String.valueOf(hi).length()));
			_tf.setHorizontalAlignment(SwingConstants.RIGHT);
			_tf.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 3));
			_tf.setDocument(new PlainDocument() {
				public void insertString(int offset, String strVal, AttributeSet a) throws BadLocationException {
					// Builds the text as it would read after the insertion, so the whole
					// prospective number is validated rather than the fragment being typed.
					String newval = getText(0, offset) + strVal + getText(offset, getLength() - offset);
					if (newval.length() > 0) {
						try {
							int value = Integer.parseInt(newval);

							// Values above the maximum are refused outright. Values below the
							// minimum are still inserted so a number can be typed digit by digit.
							// With a range of 10..99, "1" is accepted but not applied, and "15" is
							// applied to the spinner.
							if (value <= spinner.getMaximum()) {
								super.insertString(offset, strVal, a);
								if (value >= spinner.getMinimum()) {
									spinner.setValue(new Integer(_tf.getText()));
								}
							}
						} catch (NumberFormatException e) {
							// Apart from an empty insertion, the only unparseable text accepted is
							// a lone minus sign, and only when negative values are allowed.
							if (newval.equals("-") && spinner.getMinimum() < 0) super.insertString(offset, strVal, a);
						}
					} else {
						super.insertString(offset, strVal, a);
					}
				}
			});

			final MVPSpinnerNumberModel model = (MVPSpinnerNumberModel)component.getModel();
			_tf.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Uses the wrapping model, so Up from the maximum jumps to the minimum.
					model.setValue(model.getNextValue());
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			_tf.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					model.setValue(model.getPreviousValue());
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			_tf.addFocusListener(new FocusListener() {
				String _lastValue;

				// Remembers the text on entry so that unparseable text, such as an empty field or
				// a lone "-", can be reverted on exit.
				public void focusGained(FocusEvent e) {
					_lastValue = spinner.getText();
				}

				public void focusLost(FocusEvent e) {
					try {
						int val = Integer.parseInt(_tf.getText());
						if (val < spinner.getMinimum() || val > spinner.getMaximum()) {
							// The spinner is detached as a document listener while the text is
							// reset, so the correction does not fire ActionEvents.
							_tf.getDocument().removeDocumentListener(component);
							// An out-of-range entry, such as a partially typed value below the
							// minimum, is replaced by the model's current value.
							_tf.setText(String.valueOf(component.getIntValue()));
							_tf.getDocument().addDocumentListener(component);
						}
					} catch (NumberFormatException ex) {
						_tf.getDocument().removeDocumentListener(component);
						_tf.setText(_lastValue);
						_tf.getDocument().addDocumentListener(component);
					}
				}
			});

			_tf.getDocument().addDocumentListener(component);
			add(_tf);
			setLayout(this);
			component.addChangeListener(this);
		}
	}

	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * Fires an ActionEvent with an empty command to each listener, in registration order, only
	 * when the whole document parses to a value within the bounds. Empty or non-numeric text is
	 * silently ignored.
	 */
	public void insertUpdate(DocumentEvent e) {
		try {
			int val = Integer.parseInt(e.getDocument().getText(0, e.getDocument().getLength()));
			int minval = ((Integer)((MVPSpinnerNumberModel)getModel()).getMinimum()).intValue();
			int maxval = ((Integer)((MVPSpinnerNumberModel)getModel()).getMaximum()).intValue();

			if (val < minval || val > maxval) {
				return;
			}

			Iterator i = _listeners.iterator();
			while (i.hasNext()) {
				ActionListener listener = (ActionListener)i.next();
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
			}
		} catch (NumberFormatException ex) {
		} catch (BadLocationException ex) {
		}
	}

	public void removeUpdate(DocumentEvent e) {
		// Deletions are validated the same way as insertions, so erasing a digit that leaves an
		// in-range number also fires.
		insertUpdate(e);
	}

	public void addActionListener(ActionListener a) {
		_listeners.add(a);
	}

	public void removeActionListener(ActionListener a) {
		_listeners.remove(a);
	}

	public void clearValue() {
		// Only the text is cleared; the model value stays unchanged.
		_textField.setText("");
	}

	public int getMaximum() {
		return ((Integer)((MVPSpinnerNumberModel)getModel()).getMaximum()).intValue();
	}

	public void setMaximum(int maxVal) {
		((MVPSpinnerNumberModel)getModel()).setMaximum(new Integer(maxVal));
	}

	public int getMinimum() {
		return ((Integer)((MVPSpinnerNumberModel)getModel()).getMinimum()).intValue();
	}

	public void setMinimum(int minVal) {
		((MVPSpinnerNumberModel)getModel()).setMinimum(new Integer(minVal));
	}

	public String getText() {
		return _textField.getText();
	}

	public int getIntValue() {
		return ((Integer)getValue()).intValue();
	}

	public void setValue(int value) {
		// The model fires only when the value actually changes, so the extra fireStateChanged
		// makes listeners and the editor see an event even when the same value is set again.
		setValue(new Integer(value));
		fireStateChanged();
	}

	public boolean isValueSet() {
		try {
			int val = getIntValue();
			int minval = ((Integer)((MVPSpinnerNumberModel)getModel()).getMinimum()).intValue();
			int maxval = ((Integer)((MVPSpinnerNumberModel)getModel()).getMaximum()).intValue();

			// Checks the model value against the current bounds, which can disagree after
			// setMinimum or setMaximum narrows the range.
			return val >= minval && val <= maxval;
		} catch (NumberFormatException ex) {
		}

		return false;
	}

	public void setLabel(JLabel label) {
		label.setLabelFor(_textField);
	}

	public void setColumns(int cols) {
		_textField.setColumns(cols);
	}

	public void setToolTipText(String tip) {
		super.setToolTipText(tip);
		getEditor().setToolTipText(tip);
	}

	public AccessibleContext getAccessibleContext() {
		if (_accessibleContext == null) {
			// The accessible context is created on first use and reused afterwards.
			_accessibleContext = new AccessibleSpinner(this);
		}
		return _accessibleContext;
	}

	protected class AccessibleSpinner extends AccessibleJComponent {

		private final MVPNumberSpinner spinner;

		public void setAccessibleName(String name) {
			super.setAccessibleName(name);
			// Gives the inner text field a derived name so assistive tools can tell it apart from
			// the spinner.
			spinner._textField.getAccessibleContext().setAccessibleName(name + "-TextField");
		}

		AccessibleSpinner(MVPNumberSpinner spinner) {
			this.spinner = spinner;
		}
	}

	public MVPNumberSpinner(int minval, int maxval) {
		// The initial value is the minimum, with a step of 1.
		setModel(new MVPSpinnerNumberModel(this, minval, minval, maxval, 1));
		setEditor(new MVPNumberEditor(this, this));
		// The field reference is taken only after setEditor, because getText, setColumns and
		// setLabel rely on it.
		_textField = ((MVPNumberEditor)getEditor()).getTextField();
		setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
		// For a range of 1..10 the tooltip reads " 1 - 10"; it is passed on to the editor's text
		// field as well.
		setToolTipText(" " + minval + " - " + maxval);
		fireStateChanged();
	}
}
