/*
 * Shows and edits one device's lexLink nickname. The constructor chooses the child once: a
 * NotConfigurable label for several targets, a "--" label when read-only, or otherwise a disabled
 * text field. initialize loads the stored nickname into that child on the Swing thread. Edits set
 * a Changed client property, and synchronize writes the text back through setData only when that
 * property is present.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LimitInputCharactersDocument;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LexLinkNicknamePanel extends MVPanel implements DocumentListener {

	String _target;
	JTextField _nickName;
	boolean _readonly;

	public LexLinkNicknamePanel(OutputConduit conduit, Hashtable h) {

		super(conduit);

		_target = (String) h.get("Target");
		_readonly = ((Boolean) h.get("ReadOnly")).booleanValue();

		setLayout(new BorderLayout());
		setBackground(Color.white);

		// With several targets there is no field, and initialize does nothing.
		if (_target.indexOf(";") != -1) {

			JLabel label = new JLabel(VisualProxy._labels.getString("NotConfigurable"));
		    label.setVerticalAlignment(JLabel.TOP);
			label.setFont(ControlFactory.INDETERMINATE_FONT);
			add(label, BorderLayout.CENTER);

		} else if (_readonly) {
			
		    JLabel label = new JLabel("--");
		    label.setVerticalAlignment(JLabel.TOP);
		    add(label, BorderLayout.CENTER);
		    
		} else {

			_nickName = new JTextField(15);
			// The document is a LimitInputCharactersDocument built with 24. The field stays
			// disabled until initialize has loaded the current nickname.
			_nickName.setDocument(new LimitInputCharactersDocument(24));
			_nickName.setEnabled(false);
			_nickName.getDocument().addDocumentListener(this);
			add(_nickName, BorderLayout.CENTER);

		}

		// To indicate that this Field is editable set client property

		putClientProperty("Editable", new Boolean(_target.indexOf(";") == -1 && !_readonly));

	}

	public void initialize() {

		if (_target.indexOf(";") == -1) {

			try {

				// First get the nickname of the device

				final String display = _conduit.getData(_target + ".configuration.transportProtocol.lexLink.nickname").stringValue();

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {

						if (_nickName != null)
						{
							// The listener is detached during setText, so loading the stored
							// nickname neither sets Changed nor fires event 2.
							_nickName.getDocument().removeDocumentListener(LexLinkNicknamePanel.this);
							_nickName.setText(display);
							_nickName.getDocument().addDocumentListener(LexLinkNicknamePanel.this);
							_nickName.setEnabled(true);
						}
						else
						{
							((JLabel)getComponent(0)).setText(display);
						}
						
						revalidate();
						repaint();
						eventOccurred(LexLinkNicknamePanel.this, new String(), 10);

					}

				});

			} catch (GetDataException error) {

				// On failure the field stays disabled and empty, and event 10 is still fired.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {

						eventOccurred(LexLinkNicknamePanel.this, new String(), 10);

					}

				});

			}

		}

	}

	/**
	 * Each style setter applies the value to the panel and to its child.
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

	/**
	 * Only the text field registers this listener. Each edit marks the field Changed for
	 * synchronize and reports event code 2.
	 */
	public void changedUpdate(DocumentEvent e) {

		_nickName.putClientProperty("Changed", new Boolean(true));
		eventOccurred(LexLinkNicknamePanel.this, new String(), 2);

	}

	public void insertUpdate(DocumentEvent e) {

		changedUpdate(e);

	}

	public void removeUpdate(DocumentEvent e) {

		changedUpdate(e);

	}

	public void synchronize(SynchronizationListener listener) {

		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

		// The write happens only if Changed is set. The flag is cleared before the write is sent,
		// so a later synchronize sends nothing unless the text is edited again.
		if (_nickName != null && _nickName.getClientProperty("Changed") != null) {

			_nickName.putClientProperty("Changed", null);

			// A one-entry map from the nickname path to the new text. incrementCalls takes its
			// size, which is 1.
			Hashtable nickName = new Hashtable(1);
			nickName.put(_target + ".configuration.transportProtocol.lexLink.nickname", new StringElem(_nickName.getText()));
			monitor.incrementCalls(nickName.size());
			_conduit.setData(nickName, monitor);

		}

		// finalCall and event 3 run whether or not anything was written.
		monitor.finalCall();
		eventOccurred(LexLinkNicknamePanel.this, new String(), 3);

	}

	/**
	 * Returns the field text when the field exists, and the label text otherwise.
	 */
	public String toString() {

		return (_nickName != null ? _nickName.getText() : ((JLabel) getComponent(0)).getText());

	}

	public String getTitle() {

		return (toString());

	}

}
