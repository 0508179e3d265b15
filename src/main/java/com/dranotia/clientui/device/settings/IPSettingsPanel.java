/*
 * Shows one device setting as a TCP/IP address and sends edits back through the conduit. The
 * constructor fills in a "--" label. initialize reads the value and each target's checkDisable
 * flag. It then either fills in the label or, on the Swing thread, swaps the label for an address
 * text field. synchronize later reads that field and calls _syncMethod on each target. toString
 * and getTitle read whichever child is present, so both depend on the component initialize left in
 * place.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MDAddressDocument;
import com.dranotia.util.MDTextField;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IPSettingsPanel extends MVPanel {

	/**
	 * One or more target paths separated by ';'. More than one target switches initialize and
	 * synchronize into their multi-target branches.
	 */
	String	_target;
	String	_parameter;
	String	_syncMethod;
	boolean	_editMultiples;
	boolean _readonly;
	
	/**
	 * toString uses these four zeros to left-pad each address part to four digits.
	 */
	static String PAD = "0000";

	public void initialize() {

		try {

			// Editable only while every target reports its checkDisable flag as set
			boolean editMode = !_readonly;

			// The loop stops at the first target whose checkDisable is false, so editMode stays
			// true only if every target reports true. A GetDataException from any lookup lands in
			// the catch below with the label unchanged.
			StringTokenizer targets = new StringTokenizer(_target, ";");

			while (targets.hasMoreTokens() && editMode) {

				editMode = _conduit.getData(targets.nextToken() + ".configuration.transportProtocol.tcp.checkDisable").booleanValue();

			}

			// Single target: the value is read once and shown either in an address field or in the
			// existing label.
			if (_target.indexOf(";") == -1) {

				final String display = _conduit.getData(_target + "." + _parameter).stringValue();

				if (editMode) {

					final JTextField textField = new JTextField(15);
					textField.setDocument(new AddressDocument(true, false, false));
					// The text is set before the listener is attached, so loading the value fires
					// no change event. OriginalAddress keeps this starting text for synchronize to
					// compare against.
					textField.setText(display);
					textField.putClientProperty("OriginalAddress", textField.getText());
					textField.getDocument().addDocumentListener(new DocumentListener() {

						public void changedUpdate(DocumentEvent e) {

							eventOccurred(IPSettingsPanel.this, new String(), 2);

						}

						public void insertUpdate(DocumentEvent e) {

							changedUpdate(e);

						}

						public void removeUpdate(DocumentEvent e) {

							changedUpdate(e);

						}

					});

					// The component swap is posted to the Swing event thread. Event code 10 is
					// fired afterwards, as on every path through this method.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {

							removeAll();

							add(textField, BorderLayout.CENTER);

							revalidate();

							repaint();

							// To indicate that this Field is editable set client
							// property

							putClientProperty("Editable", new Boolean(true));

							eventOccurred(IPSettingsPanel.this, new String(), 10);
						}

					});

				} else {

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {

							((JLabel) getComponent(0)).setText(display);
							revalidate();
							repaint();
							eventOccurred(IPSettingsPanel.this, new String(), 10);

						}

					});

				}

			} else {

				// Several targets: the multi-value field is offered only when EditMultiples is set
				// and every target allowed editing. Otherwise the label reads NotConfigurable.
				if (_editMultiples && editMode) {

					final MDTextField field = new MDTextField(new MDAddressDocument(true, false, false), "", 15);
					field.getDocument().addDocumentListener(new DocumentListener() {

						public void changedUpdate(DocumentEvent e) {

							// Edits are reported as code 2 only while the field is not
							// indeterminate.
							if (!field.isIndeterminate()) {

								eventOccurred(IPSettingsPanel.this, new String(), 2);

							}

						}

						public void insertUpdate(DocumentEvent e) {

							changedUpdate(e);

						}

						public void removeUpdate(DocumentEvent e) {

							changedUpdate(e);

						}

					});

					field.clearState();

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {

							removeAll();

							add(field, BorderLayout.CENTER);

							revalidate();

							repaint();

							// To indicate that this Field is editable set client
							// property

							putClientProperty("Editable", new Boolean(true));

							eventOccurred(IPSettingsPanel.this, new String(), 10);

						}

					});

				} else {

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {

							((JLabel) getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable"));
							((JLabel) getComponent(0)).setFont(ControlFactory.INDETERMINATE_FONT);
							revalidate();
							repaint();
							eventOccurred(IPSettingsPanel.this, new String(), 10);

						}

					});

				}

			}

		} catch (GetDataException error) {

			// On a read failure the "--" label stays and only event 10 is fired.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {

					eventOccurred(IPSettingsPanel.this, new String(), 10);

				}

			});

		}

	}

	/**
	 * Each style setter applies the value to the panel and to whichever child it currently holds.
	 */
	public void setBackground(Color background) {

		super.setBackground(background);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setBackground(background);

		}

	}

	public void setFont(Font font) {

		super.setFont(font);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setFont(font);

		}

	}

	public void setForeground(Color foreground) {

		super.setForeground(foreground);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setForeground(foreground);

		}

	}

	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setEnabled(enabled);

		}

	}

	public void synchronize(SynchronizationListener listener) {

		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

		if (getComponent(0) instanceof JTextField) {

			JTextField textField = (JTextField) getComponent(0);
			boolean callChange = false;

			// With several targets, a determinate field counts as changed. With one target, the
			// text must differ from OriginalAddress. A label child sends nothing.
			if (_target.indexOf(";") != -1)
				callChange = !((MDTextField) textField).isIndeterminate();
			else
				callChange = !textField.getClientProperty("OriginalAddress").equals(textField.getText());

			if (callChange) {

				String address = textField.getText();

				StringTokenizer targets = new StringTokenizer(_target, ";");

				while (targets.hasMoreTokens()) {

					// Each call is counted on the monitor before it is made. finalCall below runs
					// even when no call was made.
					monitor.incrementCalls();
					// Each call goes to the target's tcp node with the new address and false as
					// arguments.
					_conduit.callMethod(targets.nextToken() + ".configuration.transportProtocol.tcp", _syncMethod,
							new ListElem().add(address).add(false), monitor);

				}

			}

		}

		monitor.finalCall();

	}

	public String toString() {

		String label = getTitle();

		if (_parameter.equals("configuration.transportProtocol.tcp.ipAddress") && !label.equals("--") && getComponent(0) instanceof JLabel) {

			String display = "";
			StringTokenizer st = new StringTokenizer(label, "./");

			while (st.hasMoreTokens()) {

				String address = st.nextToken();

				display += PAD.substring(address.length()) + address + ".";

			}

			return display;

		} else {

			return label;

		}

	}

	public String getTitle() {

		if (getComponent(0) instanceof JLabel)
			return ((JLabel) getComponent(0)).getText();
		else
			return ((JTextField) getComponent(0)).getText();

	}

	/**
	 * EditMultiples is parsed from a String and defaults to false. ReadOnly must be present as a
	 * Boolean.
	 */
	public IPSettingsPanel(OutputConduit conduit, Hashtable h) {

		super(conduit);

		_target = (String) h.get("Target");
		_parameter = (String) h.get("Parameter");
		_syncMethod = (String) h.get("SyncMethod");
		_editMultiples = h.containsKey("EditMultiples") ? new Boolean((String) h.get("EditMultiples")).booleanValue() : false;
		_readonly = ((Boolean) h.get("ReadOnly"))
		.booleanValue();

		setLayout(new BorderLayout());
		setBackground(Color.white);

		// The panel starts as a "--" label marked not editable. initialize later updates or
		// replaces this child.
		add(new JLabel("--"), BorderLayout.CENTER);

		// To indicate that this Field is not editable set client property

		putClientProperty("Editable", new Boolean(false));

	}

}
