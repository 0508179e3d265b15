/*
 * Builds the settings view for the devices named in a semicolon-separated target. It checks them
 * in turn until one is found unauthorized, where a device counts as authorized if the server says
 * so or if its name is in a session table held by the local conduit. A single unauthorized device
 * gets a password prompt: a matching entry adds the device to that table and shows the settings,
 * while several devices with any unauthorized one get only a notice. The settings come from a
 * ComponentSettingsPage visual proxy whose events drive the Undo and Apply buttons. Apply
 * synchronizes through that proxy and, when the settings properties ask for it, resets every
 * target device, showing a progress label until the last reset reply arrives.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Settings Page holder component.  All settings for printers and print servers
 * are displayed in a SettingsPage.  SettingsPage manages the "Apply"
 * button synchronization (VisualProxy synchronization).
 */
public class SettingsPage extends MVPanel implements EventListener, MethodListener, DataListener, DocumentListener,
		SetDataListener {

	/**
	 * Device that this is the settings page for.
	 */
	String _target;

	/**
	 * Inner panel for this settings panel.
	 */
	InnerScrollPane _centerPanel;

	/**
	 * VisualProxy that contains the actual settings page.
	 */
	VisualProxy _settingsPage;

	/**
	 * Buttons.
	 */
	MVPButton _applyButton;

	/**
	 * Created with the Apply button only when the settings properties turn Apply on; otherwise
	 * both stay null, which is why callers test _applyButton or catch NullPointerException before
	 * touching either.
	 */
	MVPButton _undoButton;

	/**
	 * True if the device should reset upon a sychronize.
	 */
	boolean _resetOnSynchronization;

	/**
	 * Path of the user's persistent data object.
	 */
	String _personalSettingsPath;

	/**
	 * Stores device names.
	 */
	Hashtable _names = new Hashtable(20);

	/**
	 * Authorized device table from the local conduit: dataUpdate replaces it, onOk adds the
	 * unlocked adapter and writes the whole table back, and checkTargetAuthorizedState tests its
	 * keys.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();

	private LocalConduit _localConduit = LocalConduit.getInstance();

	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;

	/**
	 * Number of reset methodts sent that haven't responded.
	 */
	int _outstandingCalls;

	/**
	 * Progress label shown in place of the settings while devices reset; resetDevices builds it
	 * once and reuses it on later resets.
	 */
	JLabel _resetLabel = null;

	/**
	 * Controls whether a confirmation dialog appears in the settings pages
	 * that reset after synchronization.
	 */
	boolean _confirmReset = true;

	/**
	 * Set by the first dirty event since the last clean one; in the not-all-green case it limits
	 * enabling Undo to that first event.
	 */
	boolean isFirstDirty = false;

	VisualProxy _devicePasswordPage;

	/**
	 * Password entry for the single-unauthorized layout; its document listener keeps OK enabled
	 * only while it holds text.
	 */
	private JPasswordField _oldPassword = new JPasswordField(17);

	private MVPButton _okButton;

	/**
	 * Device password fetched by initialize; stays null if that lookup fails or is skipped, and
	 * then onOk's comparison throws and is swallowed, so OK does nothing.
	 */
	private String _passwordString;

	/**
	 * True while the target names at most one device; the constructor clears it once a second
	 * token is seen, and initialize fetches the password only while it is true.
	 */
	private boolean _setFlag;

	/**
	 * Cleared once any target fails checkTargetAuthorizedState; together with _setFlag it picks
	 * one of the three constructor layouts.
	 */
	private boolean _authorizedFlag;

	private Hashtable _params;

	/**
	 * Device whose password unlocks the page: the name of a connected device for prt targets,
	 * otherwise the target itself; set by initialize and used by onOk.
	 */
	private String _adapterName = new String();

	/**
	 * Class constructor.
	 *
	 * @param conduit
	 *            OutputConduit
	 * @param params
	 *            Table of settings page parameters.
	 */
	public SettingsPage(OutputConduit conduit, Hashtable params) {
		super(conduit, true, false);
		// The target may list several device paths separated by semicolons; "a;b" names two
		// devices.
		_target = (String) params.get("Target");
		_params = params;
		setLayout(new BorderLayout());

		int totalDevice = 0;
		_setFlag = true;
		_authorizedFlag = true;

		// Stops at the first unauthorized device, since one is enough to block the page; each
		// check waits for the local conduit's answer.
		StringTokenizer st = new StringTokenizer(_target, ";");
		String currentDevice;

		while (st.hasMoreTokens()) {
			currentDevice = st.nextToken();

			if (! checkTargetAuthorizedState(currentDevice)) {
				_authorizedFlag = false;

				break;
			}
		}

		// Counts only up to two tokens: "a" leaves _setFlag true, "a;b;c" clears it at the second
		// token. An empty target counts zero and, having passed the authorization loop untouched,
		// reaches enableSettingPage.
		StringTokenizer st1 = new StringTokenizer(_target, ";");

		while (st1.hasMoreTokens()) {
			totalDevice++;

			st1.nextToken();

			if (totalDevice > 1) {
				_setFlag = false;

				break;
			}
		}

		//Single unauthorized device
		if (_setFlag && ! _authorizedFlag) {

			// One unauthorized device: a notice, a password row two grid rows below it, and an OK
			// button that stays disabled until something is typed.
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);

			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.gridwidth = 3;
			panel.add(new MVPLabel("UnauthorizeddeviceSingle"), c);

			JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			passwordPanel.setBackground(Color.white);

			passwordPanel.add(new MVPLabel("DevicePassword"));

			_oldPassword.getDocument().addDocumentListener(this);
			passwordPanel.add(_oldPassword);

			c.gridx = 0;
			c.gridy++;
			c.gridy++;
			c.gridwidth = 1;

			panel.add(passwordPanel, c);

			add(panel, BorderLayout.NORTH);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,
					10, 10));

			buttonPanel.setBackground(Color.white);

			_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
			_okButton.setEnabled(false);
			// onOk relies on initialize having fetched _passwordString and _adapterName.
			_okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					onOk();
				}
			});
			buttonPanel.add(_okButton);

			add(buttonPanel, BorderLayout.CENTER);

			// Deferred so layout and focus run on the event thread after the panel is attached.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
					_oldPassword.requestFocus();
				}
			});
		}

		else if (! _setFlag && ! _authorizedFlag) {
			// Several devices with at least one unauthorized: only a notice is shown, with no
			// password prompt.
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);

			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0f;
			c.weighty = 1.0f;

			panel.add(new MVPLabel("Oneormoreunauthorizeddevices"), c);

			add(panel, BorderLayout.NORTH);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			});
		}

		else {

			// Every device authorized, or no target at all: the settings are shown directly.
			enableSettingPage();
		}
	}

	public void event(String target, String name, Element data) {
		// Observer callback for the confirm-reset personal setting, also called once by initialize
		// with the current value; synchronize reads the result before resetting devices.
		_confirmReset = data.booleanValue();
	}

	public boolean eventOccurred(Object target, Object msg, int type) {
		boolean forMe;
		forMe = super.eventOccurred(target, msg, type);

		// Only events the superclass reports as handled change the buttons, and only when the
		// Apply panel exists.
		if (forMe) {
			//check whether all the components are green or not.
			if (type == 2 && _applyButton != null) {
				// Type 2 marks the page dirty. Apply is enabled only when every indicator light
				// under the first child is green; Undo is enabled whenever all are green and,
				// otherwise, on the first dirty event only.
				if (IndicatorLightStatusCheck.areAllIndicatorLightsGreen(
						this.getComponent(0), 1)) {
					_applyButton.setEnabled(true);
					_undoButton.setEnabled(true);

					if (! isFirstDirty) {
						isFirstDirty = true;
					}
				} else {
					_applyButton.setEnabled(false);

					if (! isFirstDirty) {
						_undoButton.setEnabled(true);
						isFirstDirty = true;
					}
				}

			} else if (type == 3 && _applyButton != null) {
				// Type 3, fired by refresh and synchronize, disables both buttons and rearms
				// isFirstDirty.
				_undoButton.setEnabled(false);
				_applyButton.setEnabled(false);
				isFirstDirty = false;
			}

			return true;
		}

		return false;
	}

	/**
	 * See description in DataListener interface.
	 */
	public void dataRequestFailed(GetDataException gde) {
		// Counting down on failure too keeps checkTargetAuthorizedState from waiting forever; the
		// previous device table is kept.
		_localAnswer.countDown();
	}

	/**
	 * See description in DataListener interface.
	 */
	public void dataUpdate(Hashtable data) {
		// The table is replaced only if the reply carries an AuthorizedDeviceList child; otherwise
		// the old table stays.
		MapElem map = (MapElem) data.get("SessionBased.AuthorizedDeviceList");

		if (map.hasChild("AuthorizedDeviceList")) {
			Element element = map.getChild("AuthorizedDeviceList");
			_localConduitDeviceList = (Hashtable) element.objectValue();
		}
		_localAnswer.countDown();
	}

	boolean checkTargetAuthorizedState(Object obj) {
		// Returns whether one target is authorized. Each call starts a fresh local request with a
		// new latch; the early returns never wait on it.
		boolean flag = false;
		String targetDeviceName = new String();
		String target = (String) obj;
		Vector vector = new Vector(1, 1);
		vector.addElement("SessionBased.AuthorizedDeviceList");
		_localAnswer = new CountDownLatch(1);
		_localConduit.getData(vector, this);

		// A null or empty target counts as authorized.
		if ((target == null) || (target.equals(""))) {
			return true;
		}

		// Drops the first 22 characters, the length of the deviceFactory.devices. prefix that
		// initialize tests for, so the target must be at least that long here.
		target = target.substring(22);

		if (target.startsWith("prtSnmp"))

		// If target is a device on adapter, then no need to check whether it is a authorized device.
		{
			return true;
		}

		else if (target.startsWith("prt")) {
			// For a prt target the device checked is the name of the last MapElem in
			// connectedDevices; if that lookup throws, the name stays empty.
			String printerName;

			try {
				String temp = obj + ".connectedDevices";
				Element printerDevicesElement = _conduit.getData(temp);
				ElementIterator iter = printerDevicesElement.iterator();

				while (iter.hasNext()) {
					Element e = iter.next();

					if (e instanceof MapElem) {
						printerName = e.getChild("name").stringValue();
						targetDeviceName = printerName;
					}
				}
			} catch (Exception e1) {
				;
			}
		} else {
			// Other targets are checked under their full path, not the stripped one.
			targetDeviceName = (String) obj;
		}

		try {
			boolean deviceAuthorize;
			// A reply that is not a BooleanElem, or any other failure from here on, lands in the
			// catch and leaves the result false.
			Element element = _conduit.getData(targetDeviceName + ".getAdapterAuthorizedState");

			BooleanElem booleanElement = (BooleanElem) element;
			deviceAuthorize = booleanElement.booleanValue();
			// the local conduit answers on its own thread, maybe only after the server's answers
			_localAnswer.await();
			// Either source suffices: a false server answer with the name present in the session
			// table still returns true.
			boolean flag1 = _localConduitDeviceList.containsKey(targetDeviceName);

			if (deviceAuthorize || flag1) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception securutyexception) {
		}

		return flag;
	}

	public void insertUpdate(DocumentEvent documentevent) {
		// Insertions and removals are handled the same as attribute changes.
		changedUpdate(documentevent);
	}

	/**
	 * See description in DocumentListener interface.
	 */
	public void removeUpdate(DocumentEvent documentevent) {
		changedUpdate(documentevent);
	}

	/**
	 * See description in DocumentListener interface.  Listens to the password
	 * jtextfield, and if a character has been entered, enable the OK button
	 *
	 * @param documentevent
	 *            DocumentEvent
	 */
	public void changedUpdate(DocumentEvent documentevent) {
		// Runs later on the event thread, so the field length is read then, not when the event
		// fired.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_okButton.setEnabled(_oldPassword.getText().length() > 0);
				repaint();
			}
		});
	}

	void onOk() {
		// Compares the typed password, upper-cased, with the stored one, so typing abc matches a
		// stored ABC. Any exception, including a null stored password, is swallowed and leaves the
		// prompt as it is.
		MapElem writeRequest = new MapElem();

		try {
			if (_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) {
				String nameString = _conduit.getData(_adapterName +
						".getName").stringValue();
				_localConduitDeviceList.put(_adapterName, nameString);
				writeRequest.add("AuthorizedDeviceList", _localConduitDeviceList);

				Hashtable writeHash = new Hashtable(1);

				writeHash.put("SessionBased.AuthorizedDeviceList", writeRequest);

				// Asynchronous write; on success setDataSucceeded tells local listeners that the
				// entry changed.
				_localConduit.setData(writeHash, this);
				_oldPassword.setText("");
				_okButton.setEnabled(false);

				// As elsewhere in this class, message type 7 carries success and progress text and
				// type 5 errors.
				eventOccurred(this,
						new String(VisualProxy._labels.getString(
								"SuccessfullyEnteredPasswordForThisSession")),
							7);

				enableSettingPage();
			} else {
				eventOccurred(this,
						new String(VisualProxy._labels.getString(
								"InvalidPassword")),
							5);
			}
		} catch (Exception e) {
		}
	}

	void enableSettingPage() {
		// Replaces whatever the panel shows with the settings proxy in a scroll pane and, when the
		// properties enable Apply, an Undo/Apply bar. It also sets _resetOnSynchronization, which
		// initialize and synchronize read.
		removeAll();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});

		// The proxy receives the same parameters this page got.
		_settingsPage = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", _params);

		/*
		 * Register for events from the settings page.
		 */
		_settingsPage.registerForEvent(2, this);
		_settingsPage.registerForEvent(1, this);

		for (int i = 4; i <= 8; i++) {
			_settingsPage.registerForEvent(i, this);
		}

		_settingsPage.registerForEvent(11, this);
		_settingsPage.registerForEvent(12, this);

		_centerPanel = new InnerScrollPane((JComponent) _settingsPage, true);
		_centerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		_centerPanel.getViewport().setBackground(Color.white);
		add(_centerPanel, BorderLayout.CENTER);

		/*
		 * If the properties indicate that Apply is turned on,
		 * create an Undo/Apply button panel.
		 */
		try {
			// new Boolean(String) is true only for "true" in any letter case, so any other value
			// hides the buttons; a missing property throws and is caught at the end.
			boolean showApply = new Boolean(VisualProxy._core.getValue(((String)
							_params.get("Settings")) + ".apply"));

			if (showApply) {
				JPanel applyPanel = new JPanel();
				applyPanel.setLayout(new BorderLayout());

				boolean showWarning;

				/*
				 * Determine how we'll be notifying the user abou t the future
				 * actions in the command and the specifics of those actions.
				 */
				try {
					// If resetOnSynchronization exists, the warning shows whatever its value; if
					// it is absent, resets are off and resetWarningOnly alone decides the warning,
					// defaulting to hidden.
					_resetOnSynchronization = new Boolean(VisualProxy._core.getValue(((
										String) _params.get("Settings")) +
									".resetOnSynchronization"));
					showWarning = true;
				} catch (MissingResourceException mre) {
					_resetOnSynchronization = false;

					try {
						showWarning = new Boolean(VisualProxy._core.getValue((String) _params.get("Settings") +
										".resetWarningOnly"));
					} catch (MissingResourceException mre2) {
						showWarning = false;
					}
				}

				if (showWarning) {
					JLabel resetWarning = new JLabel("** " +
							VisualProxy._labels.getString("DevicesWillBeReset"));

					Font f = resetWarning.getFont();
					resetWarning.setFont(new Font(f.getName(), Font.BOLD,
								f.getSize()));
					applyPanel.add(resetWarning, BorderLayout.CENTER);
				}

				JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
				buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0,
						0));

				// Both buttons start disabled; eventOccurred enables them on dirty events, and
				// Undo reloads the proxy through refresh.
				_undoButton = new MVPButton("Undo", MVPButton.PLAIN_BUTTON);
				_undoButton.setEnabled(false);
				_undoButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						refresh();
					}
				});
				buttonPanel.add(_undoButton);

				_applyButton = new MVPButton("Apply", MVPButton.PLAIN_BUTTON);
				_applyButton.setEnabled(false);
				_applyButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						synchronize();
					}
				});
				buttonPanel.add(_applyButton);

				applyPanel.add(buttonPanel, BorderLayout.EAST);
				add(applyPanel, BorderLayout.SOUTH);
			} else {
				_resetOnSynchronization = false;
			}
		} catch (MissingResourceException mre) {
			_resetOnSynchronization = false;
		}
	}

	/**
	 * See description in SetDataListener interface.
	 */
	public void setDataSucceeded(Vector vector) {
		// Runs after onOk's write of the session table succeeds.
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	/**
	 * See description in SetDataListener interface.
	 */
	public void setDataFailed(SetDataException sde) {
		// NA
	}

	public boolean getScrollableTracksViewportHeight() {
		// True, so the panel is sized to the viewport height, only when the parent is a viewport
		// shorter than this panel's preferred height.
		return ((getParent() instanceof JViewport) &&
		(((JViewport) getParent()).getHeight() < getPreferredSize().height));
	}

	/**
	 * See description in MVPanel superclass.
	 */
	public void initialize() {
		// For a single-device page, fetches the password onOk checks, unless the target is a
		// prtSnmp device; then, if resets follow synchronization, watches the user's confirm-reset
		// setting.
		if (_setFlag) {
			MapElem typeAndNameMap = new MapElem();
			ListElem typeDataList = new ListElem();
			ListElem settingNames = new ListElem();

			// If target is a device on adapter, then no need to check whether it is a authorized device.
			if (!_target.startsWith("deviceFactory.devices.prtSnmp")) {
				// Same adapter-name resolution as checkTargetAuthorizedState, but on the full
				// target path.
				if (_target.startsWith("deviceFactory.devices.prt")) {
					String printerName;

					try {
						String temp = _target + ".connectedDevices";
						Element printerDevicesElement = _conduit.getData(temp);
						ElementIterator iter = printerDevicesElement.iterator();

						while (iter.hasNext()) {
							Element e = iter.next();

							if (e instanceof MapElem) {
								printerName = e.getChild("name").stringValue();
								_adapterName = printerName;
							}
						}
					} catch (Exception e1) {
						;
					}
				} else {
					_adapterName = _target;
				}

				// The request names the device through a one-entry id list with PrintServer type
				// and asks only for general.password; the reply's current value becomes
				// _passwordString.
				typeAndNameMap.addChild("typeName", new StringElem("deviceIdList"));

				typeDataList.add(new StringElem(_adapterName));
				typeAndNameMap.addChild("typeData", typeDataList);
				typeAndNameMap.addChild("settingType", new StringElem("PrintServer"));
				settingNames.add(new StringElem("general.password"));

				try {
					Element getSettingsReplyElement = _conduit.callMethod("settingManager", "GetSettingInfo",
						new ListElem().add(typeAndNameMap)
									  .add(settingNames));

					if ((getSettingsReplyElement instanceof MapElem) &&
							getSettingsReplyElement.hasChild("general.password")) {
						MapElem settingsMapElement = (MapElem) getSettingsReplyElement.getChild(
								"general.password");

						if (settingsMapElement.hasChild("current")) {
							Element propertyIdElement = settingsMapElement.getChild(
									"current");
							_passwordString = propertyIdElement.stringValue();
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// _resetOnSynchronization is set only by enableSettingPage, so this block acts only if
		// that ran first.
		if (_resetOnSynchronization) {
			try {
				_personalSettingsPath = _conduit.callRule("GetPersistentData",
						(new ListElem()).add("user")).stringValue();

				// The observer is added before the read so later changes reach event, and the read
				// value seeds _confirmReset now; a failure leaves it at its default true.
				_conduit.addObserver(_personalSettingsPath,
					"MarkVision.PersonalSettings.ConfirmDeviceReset", this);
				Element element = _conduit.callMethod(_personalSettingsPath,
						"getData",
						new ListElem().add("MarkVision")
									  .add("PersonalSettings.ConfirmDeviceReset"));
				event(_personalSettingsPath,
					"MarkVision.PersonalSettings.ConfirmDeviceReset", element);
			} catch (OutputConduitException notgood) {
			}
		}
	}

	/**
	 * See description in MethodListener interface.
	 */
	public void methodFailed(MethodException me) {
		// Counts one reset reply; the reply that brings the count to zero swaps the progress label
		// back for the settings and refreshes them. Each failure posts an error named from the
		// table resetDevices filled.
		_outstandingCalls--;

		if (_outstandingCalls == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					remove(_resetLabel);
					add(_centerPanel, BorderLayout.CENTER);

					revalidate();
					repaint();

					refresh();
				}
			});
		}

		String formattedMessage = MessageFormat.format(VisualProxy._labels.getString(
					"ErrorResetingX"),
				_names.get(me.getObjName()));
		eventOccurred(this, formattedMessage, 5);
	}

	/**
	 * See description in MethodListener interface.
	 */
	public void methodSucceeded(String objectId, String methodId,
		ListElem parameters, Element returnValue) {
		// A false return counts as a failed reset and goes through methodFailed, which does the
		// counting, so the count drops once either way.
		if (returnValue.booleanValue()) {
			_outstandingCalls--;

			if (_outstandingCalls == 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						remove(_resetLabel);
						add(_centerPanel, BorderLayout.CENTER);

						revalidate();
						repaint();

						refresh();
					}
				});
			}

			String finishedResetMessage = MessageFormat.format(VisualProxy._labels.getString(
						"FinishedResetingX"), _names.get(objectId));
			eventOccurred(this, finishedResetMessage,
				7);
		} else {
			methodFailed(new MethodException(objectId, methodId, parameters,
					null));
		}
	}

	/**
	 * Issues a refresh command to the underlying VisualProxy.  Also fires a
	 * clean-data event.
	 */
	public void refresh() {
		try {
			// Both buttons are null when Apply is off; the catches let refresh work in either
			// layout.
			_undoButton.setEnabled(false);
		} catch (NullPointerException npe) {
		}

		try {
			_applyButton.setEnabled(false);
		} catch (NullPointerException npe) {
		}

		_settingsPage.refresh();
		// Type 3 rearms the button logic in eventOccurred.
		eventOccurred(this, new String(), 3);
	}

	/**
	 * Toggles busy state of component.
	 *
	 * @param b
	 *            Busy (false) or not.
	 */
	public void setEnabled(boolean b) {
		// Any call, enabling or not, also disables Undo and Apply; they come back only with the
		// next dirty event.
		super.setEnabled(b);
		((JComponent) _settingsPage).setEnabled(b);

		if (_applyButton != null) {
			_undoButton.setEnabled(false);
			_applyButton.setEnabled(false);
		}
	}

	/**
	 * Close up shop before going away.  Calls the superclass method of the same
	 * name, then shuts down the underlying ComponentSettingsPage.
	 */
	public void shutDown() {
		super.shutDown();

		if (_settingsPage != null) {
			_settingsPage.shutDown();
		}

		// _personalSettingsPath is null if initialize's persistent-data call failed; the catch
		// covers that case.
		if (_resetOnSynchronization) {
			try {
				_conduit.removeObserver(_personalSettingsPath,
					"MarkVision.PersonalSettings.ConfirmDeviceReset", this,
					new RemoveObserverAdapter());
			} catch (NullPointerException npe) {
			}
		}
	}

	/**
	 * Synchronize implementation.  SettingsPage manages synchronization on
	 * behalf of everyone else (composite pattern).
	 */
	public void synchronize(final SynchronizationListener listener) {
		// When resets follow and confirmation is on, declining returns without calling the
		// listener or changing the page.
		if (_resetOnSynchronization && _confirmReset) {
			String message = VisualProxy._labels.getString(
					"DevicesWillBeReset") + "\n" +
				VisualProxy._labels.getString("VerifyReset");
			int result = JOptionPane.showConfirmDialog(this, message,
					VisualProxy._labels.getString("ConfirmDeviceReset"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			// OK_OPTION and YES_OPTION share the value 0, so Yes proceeds; No or closing the
			// dialog stops.
			if (result != JOptionPane.OK_OPTION) {
				return;
			}
		}

		// Disabled until the proxy reports: failure or a reset-free success re-enables on the
		// event thread, while with resets resetDevices re-enables.
		setEnabled(false);
		_settingsPage.synchronize(new SynchronizationListener() {
				public void synchronizationFailed(VisualProxy source) {
					listener.synchronizationFailed(source);
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setEnabled(true);
							}
						});
				}

				public void synchronizationSucceeded(VisualProxy source) {
					listener.synchronizationSucceeded(source);

					/*
					 * Post the reset request to the conduit so it runs later
					 * rather than inside this callback.
					 */
					if (_resetOnSynchronization) {
						_conduit.post(new Runnable() {
								public void run() {
									resetDevices();
								}
							});
					} else {
						SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setEnabled(true);
								}
							});
					}
				}
			});
		// Fired at once, before the proxy answers, so both buttons are off while synchronization
		// runs.
		eventOccurred(this, new String(), 3);
	}

	/**
	 * Resets devices in the target list.
	 */
	protected void resetDevices() {
		// Looks up each target's display name for the messages; a MethodException stops the
		// lookups and leaves later names absent from _names.
		try {
			StringTokenizer st = new StringTokenizer(_target, ";");

			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				_names.put(t,
					_conduit.callMethod(t, "getName").stringValue());
			}
		} catch (MethodException me) {
		}

		if (_resetLabel == null) {
			// One target (no semicolon) is named in the label; several get a generic text.
			String text = (_target.indexOf(";") == -1)
				? MessageFormat.format(VisualProxy._labels.getString(
						"ResetingX"), _names.get(_target))
				: VisualProxy._labels.getString("ResettingDevices");
			_resetLabel = new JLabel(text);

			_resetLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
						Color.gray), BorderFactory.createEmptyBorder(10, 10,
						10, 10)));
			_resetLabel.setBackground(Color.white);
			_resetLabel.setOpaque(true);
		}

		// Swapped on the event thread; the reply handlers swap back after the last reply.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					remove(_centerPanel);
					setEnabled(true);
					add(_resetLabel, BorderLayout.CENTER);
					revalidate();
					repaint();
				}
			});

		StringTokenizer st = new StringTokenizer(_target, ";");
		// The count is set before any reset is sent, so no reply can decrement it early; "a;b"
		// gives 2 and the second reply restores the page.
		_outstandingCalls = st.countTokens();

		String t;

		while (st.hasMoreTokens()) {
			t = st.nextToken();

			String resettingDeviceMessage = MessageFormat.format(VisualProxy._labels.getString(
						"ResetingX"), _names.get(t));
			eventOccurred(this, resettingDeviceMessage,
				7);

			// Asynchronous call with this page as listener, so each reply comes back through
			// methodSucceeded or methodFailed.
			_conduit.callMethod(t, "reset", this);
		}
	}
}
