/*
 * Builds the device discovery step of a setup wizard, then loads, shows and saves one discovery
 * profile. The constructor lays out a title, a description, a name field and a DiscoveryTabs
 * proxy. initialize asks the conduit for the last migration and the stored profile id, and
 * showProfile then fills the name field and tabs with the current, migrated or generated default
 * profile. Events with ids 0, 2 and 10 pass through eventOccurred, which sets _viewed and
 * _profileChanged. synchronize acts only when both flags are set: it renames on name clashes, adds
 * or sets the profile through the "CallService" rule, and stores its id in the global persistent
 * data.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryTabs;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import util.Parse;

/**
 * Acts as both listeners for its own name field, so every edit of the name ends up as an event
 * with id 2.
 */
public class DeviceDiscoveryPanel extends MVPanel implements ActionListener,
		DocumentListener {

	/**
	 * Makes sure the tabs proxy is registered for event 2 just once, on the first id 10 event
	 * carrying "FinishSettingData".
	 */
	boolean _dirtyEventRegistered = false;

	MVPDialog _discoveryDialog;

	/**
	 * Keys read from this table are "Step", "bigFont", "font" and "stepText"; the fonts must be
	 * present or buildPanel fails on getSize.
	 */
	Hashtable _extraInfo;

	/**
	 * Profile kinds passed to showProfile; a MIGRATED_PROFILE request falls back to
	 * DEFAULT_PROFILE when the service has no migrated profile.
	 */
	static final int DEFAULT_PROFILE = 0;

	static final int CURRENT_PROFILE = 1;

	static final int MIGRATED_PROFILE = 2;

	int _index = -1;

	/**
	 * Flag indicating that the last migration crossed the migrated version.
	 */
	boolean _isFromOldVersion = false;

	boolean _migrationProfile = false;

	/**
	 * Flag indicating whether or not this is a new profile.
	 */
	boolean _newProfile = false;

	/**
	 * The input field for profile naming.
	 */
	JTextField _name = new JTextField(20);

	/**
	 * The <code>MVPLabel</code> for profile naming.
	 */
	MVPLabel _nameLabel = new MVPLabel("Name", _name);

	/**
	 * Id of the profile being edited, as a string. It is set from loaded data or from the Add/Set
	 * result, and later saved through new Integer, so it must be a decimal integer string.
	 */
	String _profile;

	/**
	 * Set by every event with id 2; together with _viewed it decides whether synchronize saves
	 * anything.
	 */
	boolean _profileChanged = false;

	/**
	 * Stays null after the lookup in initialize when no stored profile exists, which selects the
	 * migrated or default path.
	 */
	Element _profileData = null;

	/**
	 * Cast to DiscoveryTabs in several methods, so the conduit must return that class for the
	 * requested name.
	 */
	VisualProxy _profileProxy;

	/**
	 * showProfile appends the chosen profile description to this pane's document.
	 */
	JTextPane _profileTextPane;

	/**
	 * Becomes true the first time the wizard reports this step with id 0; it never resets.
	 */
	boolean _viewed = false;

	/**
	 * A string for firing the event from a JTextField on this panel.
	 */
	private static final String FROM_NAME_TEXTFIELD = "NAME_TEXTFIELD";

	static ImageIcon _icon = null;

	/**
	 * Read in the static block, with "0" used when the configuration key is missing.
	 */
	static String _migratedVersion = null;

	/**
	 * Indent put in front of each description paragraph.
	 */
	static final String NEW_PARAGRAPH = "    ";

	/**
	 * Class constructor.
	 */
	public DeviceDiscoveryPanel(OutputConduit conduit, Hashtable extraInfo) {
		// _conduit must exist before buildPanel, which requests the tabs proxy from it.
		super(conduit);
		// Must be assigned before buildPanel, which reads fonts and step text from it.
		_extraInfo = extraInfo;
		buildPanel();
	}

	/**
	 * Fires a change event marked as coming from the name field.
	 */
	public void actionPerformed(ActionEvent e) {
		// The FROM_NAME_TEXTFIELD marker makes eventOccurred record the change without forwarding
		// "DiscoveryProfileChanged".
		eventOccurred(this, new String(FROM_NAME_TEXTFIELD), 2);
	}

	/**
	 * Make a note that the profile has changed if the document is modified.
	 * (This is called as the user is typing in some of the fields.)
	 */
	public void changedUpdate(DocumentEvent e) {
		// All three DocumentListener callbacks route here, so typing, deleting and attribute
		// changes are treated alike.
		actionPerformed(null);
	}

	/**
	 * Tracks when this setup step is shown and when the profile changes, then
	 * passes the event on to the superclass.
	 */
	public boolean eventOccurred(Object eventSource, Object eventData,
			int eventId) {
		switch (eventId) {
		case 0:
			// On the first display of this step, a change made before viewing is announced as
			// "DiscoveryProfileChanged" with id 10. That return skips forwarding the original id 0
			// event.
			if (eventData instanceof String
					&& eventData.equals(_extraInfo.get("Step"))) {
				if (!_viewed) {
					_viewed = true;
					if (_profileChanged) {
						return super.eventOccurred(this, new String(
								"DiscoveryProfileChanged"),
								10);
					}
				}
			}
			break;
		case 2:
			_profileChanged = true;
			boolean isChanged = false;

			// Picks the id of the forwarded change: 10 when the trimmed name is non-empty, 9 when
			// it is blank. For example, a name of "   " trims to "" and yields 9.
			if (_name.getText().trim().length() > 0) {
				isChanged = true;
			}

			// Changes from the tabs or from showProfile are forwarded only after the step was
			// viewed; name-field edits only set _profileChanged here.
			if (_viewed && !eventData.toString().equals(FROM_NAME_TEXTFIELD)) {
				return super.eventOccurred(eventSource, new String(
						"DiscoveryProfileChanged"), (isChanged) ? 10
						: 9);
			}
			break;
		case 10:
			// Registration for id 2 is delayed until the tabs report "FinishSettingData"; the flag
			// keeps repeated id 10 events from registering again.
			if (!_dirtyEventRegistered && eventData.equals("FinishSettingData")) {
				_profileProxy.registerForEvent(2, this);
				_dirtyEventRegistered = true;
			}
			break;
		}
		// Except for the two early returns, the original event is always passed on unchanged.
		return super.eventOccurred(eventSource, eventData, eventId);
	}

	/**
	 * Initialize values on this panel. The initialize method is called when the
	 * panel is first displayed.
	 */
	public void initialize() {
		// Disabled while loading; setEnabled compares the current state, so repeated calls do
		// nothing.
		setEnabled(false);
		MapElem migrationData = null;
		try {
			migrationData = (MapElem) _conduit.callRule("GetLastMigration");

			// migratedFrom and migratedTo are read only when the migration map has exactly two
			// children.
			if (migrationData.getNumChildren() == 2) {
				try {
					String migratedFrom = ((Element) migrationData)
							.getChild("migratedFrom").stringValue();

					String migratedTo = ((Element) migrationData)
							.getChild("migratedTo").stringValue();
					// _isFromOldVersion becomes true when migratedFrom compares as -1 against
					// _migratedVersion and migratedTo compares as 0 or 1, meaning the migration
					// crossed that version.
					if (Parse.compareJavaVersionStrings(migratedFrom,
							_migratedVersion) == -1) {
						int cmp = Parse.compareJavaVersionStrings(migratedTo,
								_migratedVersion);
						if (cmp == 0 || cmp == 1)
							_isFromOldVersion = true;

					}
				} catch (NoSuchElementException e) {
					System.out
							.println("GetLastMigration() returns an element w/ no children.");
				}
			}

			Boolean isFirstTime = null;
			// globalId names the persistent "global" object used for the getData and putData
			// calls.
			String globalId = _conduit.callRule("GetPersistentData",
					new ListElem().add("global")).stringValue();

			IntegerElem profOid = null;
			// A MethodException is ignored, which leaves profOid null and means no stored profile.
			try {
				// Get the current profile.
				profOid = (IntegerElem) _conduit.callMethod(globalId, "getData",
						new ListElem().add("MarkVision").add(
								"SetupDiscoveryProfileId"));
			} catch (MethodException me) {
			}

			if (profOid != null) {
				try {
					_profileData = _conduit.callRule("CallService",
							new ListElem().add("Discovery").add("Configure")
									.add(
											new ListElem().add("Get").add(
													profOid)));
				} catch (RuleException e) {
					System.out
							.println("No profile with given SetupDiscoveryProfildIndex is available.");
				}
			}
			if (_profileData == null) {
				// The migrated profile is offered only while the "MigratedProfileViewed" flag is
				// not true; after that a new default profile is generated.
				if (_isFromOldVersion) {
					boolean migrationViewed = false;
					try {
						// Any conduit failure here leaves migrationViewed false, so the migrated
						// profile is shown.
						migrationViewed = _conduit.callMethod(
								globalId, "getData",
								new ListElem().add("MarkVision").add(
										"MigratedProfileViewed"))
								.booleanValue();
					} catch (OutputConduitException e) {
						// Either this is the first time this has been viewed
						// ever, or
						// there was an error retrieving the data. IE, no
						// 'migratedProfileViewed' flag will be set.
					}
					if (migrationViewed) {
						showProfile(DEFAULT_PROFILE, "CreateNewProfile");
					} else {
						showProfile(MIGRATED_PROFILE, "ViewMigratedProfile");
					}
				} else {
					showProfile(DEFAULT_PROFILE, "CreateNewProfile");
				}
			} else {
				showProfile(CURRENT_PROFILE, "ViewCurrentProfile");
				// Marks the loaded profile as existing, so synchronize sends "Set" with this id
				// instead of "Add".
				_newProfile = false;
				_profile = _profileData.getChild("id").stringValue();
			}
			// Re-enabled only after a successful load; on a conduit failure the panel stays
			// disabled and its contents are replaced by the error label below.
			setEnabled(true);
		} catch (OutputConduitException e) {
			e.printStackTrace();
			// The contents are swapped on the Swing event thread, replacing the whole layout with
			// a single "Error" label.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeAll();
					setLayout(new BorderLayout());
					add(new JLabel(VisualProxy._labels.getString("Error")),
							BorderLayout.NORTH);
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Interface for document listener.
	 * 
	 * @param e
	 *            DocumentEvent
	 */
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	/**
	 * Interface for document listener.
	 * 
	 * @param e
	 *            DocumentEvent
	 */
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	/**
	 * Enable or disable this panel and all of its components.
	 */
	public void setEnabled(boolean b) {
		// check for a change in state first
		if (isEnabled() != b) {
			super.setEnabled(b);
			// The name field and tabs follow the panel state, but only when the state actually
			// changes.
			_name.setEnabled(b);
			((DiscoveryTabs) _profileProxy).setEnabled(b);
		}
	}

	/**
	 * Clean up the panel when it is closed.
	 */
	public void shutDown() {
		super.shutDown();
		// Removing both listeners stops later edits from firing id 2 events into a closed panel.
		_name.getDocument().removeDocumentListener(this);
		_profileProxy.unregisterForEvent(2, this);
		setEnabled(false);
	}

	/**
	 * Calls a rule to synchronize the settings from this panel.
	 * 
	 * @param synchListener
	 *            SynchronizationListener
	 */
	public void synchronize(final SynchronizationListener synchListener) {
		// Disabling is queued on the event thread, while the remote calls below run on the
		// caller's thread; nothing in this method re-enables the panel.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setEnabled(false);
			}
		});

		try {
			// Nothing is saved unless the step was shown and at least one id 2 event arrived.
			if (_viewed && _profileChanged) {
				String profileName = _name.getText().trim();
				ListElem args = new ListElem();
				args.add("Discovery").add("Configure");
				args.add(new ListElem().add("List"));

				// Lists every stored profile so the chosen name can be checked for clashes.
				Element list = _conduit.callRule("CallService", args);

				// We rename it if there is a name clash.
				String name = _name.getText().trim();
				boolean clash = false;
				int i = 2;
				// Despite its name, clash stays true only when no other profile uses profileName.
				// Each pass scans the whole list; on a match, the next candidate is name + " (i)".
				// With "Office" and "Office (2)" taken, the passes try "Office", then "Office
				// (2)", and stop at "Office (3)".
				while (!clash) {
					clash = true;
					Enumeration keys = list.getChildNames();
					while (keys.hasMoreElements() && clash) {
						String id = (String) keys.nextElement();
						String idd = list.getChild(id).getChild("id")
								.stringValue();
						// The profile being edited is skipped, so keeping its own name is not a
						// clash.
						if (!_newProfile && idd.equals(_profile)) {
							continue;
						}
						if (profileName.equals(list.getChild(id)
								.getChild("name").stringValue())) {
							clash = false;
						}
					}
					if (!clash) {
						profileName = name + " (" + i + ")";
					}
					i++;
				}

				Element result = null;

				// Takes the settings from the tabs, then overwrites name and comment before
				// sending.
				MapElem profileData = ((DiscoveryTabs) _profileProxy).getData();

				profileData.addChild("name", new StringElem(profileName));
				profileData.addChild("comment", new StringElem(""));

				String op = null;
				// Existing profiles carry their id and use "Set"; new ones use "Add" and get an id
				// back in the result.
				if (!_newProfile) {
					profileData.addChild("id", new StringElem(_profile));
					op = "Set";
				} else {
					op = "Add";
				}

				try {
					// Progress messages go out with id 7 and a failed Add/Set with id 5, each
					// followed by the profile name.
					eventOccurred(this, VisualProxy._labels
							.getString("DiscoveryProfileChangesApplying")
							+ ": " + profileName, 7);

					args = new ListElem().add("Discovery").add("Configure");
					args.add(new ListElem().add(op).add(profileData));

					result = _conduit.callRule("CallService", args);

					// The service result becomes the profile id that is stored below and used by
					// later saves.
					_profile = result.stringValue();

					eventOccurred(this, VisualProxy._labels
							.getString("DiscoveryProfilesChangesFinished")
							+ ": " + profileName, 7);
				} catch (RuleException e) {
					eventOccurred(this, VisualProxy._labels
							.getString("DiscoveryProfileChangesError")
							+ ": " + profileName, 5);
				}

				// store user preferences.
				String globalId = _conduit.callRule(
						"GetPersistentData", new ListElem().add("global"))
						.stringValue();

				String oid = _profile;
				if (_profile == null) {
					oid = profileData.getChild("id").stringValue();
				}
				// Stores the id as an integer under "SetupDiscoveryProfileId", where initialize
				// looks for it next time.
				_conduit.callMethod(globalId, "putData",
						new ListElem().add("MarkVision").add(
								"SetupDiscoveryProfileId").add(
								new Integer(oid).intValue()));

				// Id 13 hands the saved profile data to listeners.
				eventOccurred(this, profileData, 13);
			}

		} catch (OutputConduitException e) {
			System.err
					.println("FoldersPanel.java: error during synchronization: "
							+ e);
			// Any conduit failure in this method is reported as an id 5 message ending in
			// "ChangesFailed".
			eventOccurred(this, VisualProxy._labels.getString("DeviceDiscoveryProfiles")
					+ ": " + VisualProxy._labels.getString("ChangesFailed"),
					5);
		}
	}

	/**
	 * Tells whether str1 compares as a later version than str2.
	 */
	protected boolean olderVersion(String str1, String str2) {
		// Returns true only when the comparison gives exactly 1, meaning str1 compares as later
		// than str2.
		if (Parse.compareJavaVersionStrings(str1, str2) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Build the panel's layout.
	 */
	private void buildPanel() {
		// Rows are stacked by gridy: the title, the description with its icon, the profile
		// description, the name field with the tabs (the only row with vertical weight), and the
		// later-use hint.
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		// fonts
		Font bigFont = (Font) _extraInfo.get("bigFont");
		Font smallFont = (Font) _extraInfo.get("font");

		String stepText = (String) _extraInfo.get("stepText");

		String stepTitle = VisualProxy._labels.getString("Setup.DeviceDiscovery");

		// title
		JComponent title = new JLabel(stepText + stepTitle);
		title.setFont(bigFont);
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 0;
		add(title, c);

		// paragraph w/ graphic
		JPanel wizardPanel = new JPanel(new BorderLayout());

		// paragraph
		String text = NEW_PARAGRAPH
				+ VisualProxy._labels.getString("SetupDescr.DeviceDiscovery");
		JTextPane paragraph = new JTextPane();
		paragraph.setBackground(wizardPanel.getBackground());
		paragraph.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		paragraph.setEditable(false);
		paragraph.setFocusable(false);

		String regular = "regular";
		// Every text pane bases its "regular" style on the default style, with size and family
		// taken from the small font.
		Style def = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);
		Style regularStyle = paragraph.addStyle(regular, def);
		StyleConstants.setFontSize(regularStyle, smallFont.getSize());
		StyleConstants.setFontFamily(regularStyle, smallFont.getFamily());
		StyleConstants.setBackground(regularStyle, wizardPanel.getBackground());

		Document doc = paragraph.getDocument();

		try {
			doc.insertString(doc.getLength(), text,
					paragraph.getStyle(regular));
		} catch (BadLocationException badLoc) {
			System.err.println("Couldn't insert initial text.");
		}
		wizardPanel.add(paragraph, BorderLayout.CENTER);

		// icon
		JPanel iconPanel = new JPanel();
		iconPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The icon column is added only when the static block managed to load the image.
		if (_icon != null) {
			iconPanel.add(new JLabel(_icon, JLabel.LEFT));
			wizardPanel.add(iconPanel, BorderLayout.WEST);
		}

		c.insets = new Insets(10, 20, 0, 15);
		c.gridy++;
		add(wizardPanel, c);

		// ===================
		_profileTextPane = new JTextPane();
		_profileTextPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		_profileTextPane.setBackground(wizardPanel.getBackground());
		_profileTextPane.setEditable(false);
		_profileTextPane.setFocusable(false);

		Style styleR = _profileTextPane.addStyle(regular, def);
		StyleConstants.setFontSize(styleR, smallFont.getSize());
		StyleConstants.setFontFamily(styleR, smallFont.getFamily());
		StyleConstants
				.setBackground(styleR, wizardPanel.getBackground());
		// done w/ that

		// paragraph
		c.gridy++;
		c.insets = new Insets(0, 60, 0, 15);
		add(_profileTextPane, c);

		// ========
		JPanel profilePanel = new JPanel(new BorderLayout());

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_name.setFont(smallFont);
		_nameLabel.setFont(smallFont);
		namePanel.add(_nameLabel);
		namePanel.add(_name);
		profilePanel.add(namePanel, BorderLayout.NORTH);

		// The tabs proxy is created here and registered for ids 14 and 10; id 10 later triggers
		// the registration for id 2 in eventOccurred.
		_profileProxy = _conduit
				.requestVisualProxy("clientui.device.discovery.DiscoveryTabs");
		_profileProxy.registerForEvent(14, this);
		_profileProxy.registerForEvent(10, this);
		profilePanel.add(new JScrollPane((Component) _profileProxy),
				BorderLayout.CENTER);

		c.gridy++;
		c.weighty = 1;
		c.insets = new Insets(5, 80, 0, 40);
		c.fill = GridBagConstraints.BOTH;
		add(profilePanel, c);
		// ========

		String profilesTitle = VisualProxy._labels.getString("DiscoveryProfiles");
		String manageProfilesTitle = VisualProxy._labels.getString("Discovery")
		
		+ " - " + VisualProxy._labels.getString("ManageDiscoveryProfiles");
		// MessageFormat puts the profiles title into {0} and the "Discovery - Manage..." title
		// into {1} of the "Setup.UseTaskLater" text.
		String text2 = "   "
				+ MessageFormat.format(VisualProxy._labels
						.getString("Setup.UseTaskLater"), new Object[] { profilesTitle, manageProfilesTitle });

		// ==========================
		JPanel descPanel = new JPanel(new BorderLayout());
		descPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 3, 0));

		JTextPane paragraph2 = new JTextPane();
		paragraph2.setBorder(BorderFactory.createEmptyBorder());
		paragraph2.setBackground(wizardPanel.getBackground());
		paragraph2.setEditable(false);
		paragraph2.setFocusable(false);

		Style regularStyle2 = paragraph2.addStyle(regular, def);
		StyleConstants.setFontSize(regularStyle2, smallFont.getSize());
		StyleConstants.setFontFamily(regularStyle2, smallFont.getFamily());
		StyleConstants.setBackground(regularStyle2, wizardPanel
				.getBackground());

		Document doc2 = paragraph2.getDocument();

		try {
			doc2.insertString(doc2.getLength(), text2, paragraph.getStyle(
					regular));
		} catch (BadLocationException badLoc) {
			System.err.println("Couldn't insert initial text.");
		}

		descPanel.add(paragraph2, BorderLayout.CENTER);

		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 65, 0, 20);
		add(descPanel, c);

	}

	/**
	 * Show the given profile, default, current, or migrated
	 * 
	 * @param type
	 *            the profile type. Can be DEFAULT_PROFILE, CURRENT_PROFILE, or
	 *            MIGRATED_PROFILE.
	 * @param descKey
	 *            the resource key for the left column description. Valid values
	 *            are CreateNewProfile, ViewCurrentProfile or
	 *            ViewMigratedProfile.
	 */
	private void showProfile(int type, String descKey)
			throws OutputConduitException {

		// When set, the method ends by firing id 2, so a migrated or generated profile counts as
		// changed and synchronize will save it.
		boolean needChangedEvent = false;

		if (type == MIGRATED_PROFILE) {
			// Fetches the migrated profile's index first, then the profile itself; a RuleException
			// in either call switches to generating a default profile.
			try {
				IntegerElem idx = (IntegerElem) _conduit.callRule(
						"CallService", new ListElem().add("Discovery")
								.add("Configure").add(
										new ListElem().add(
												"GetMigratedProfileIndex")));

				_profileData = _conduit.callRule("CallService",
						new ListElem().add("Discovery").add("Configure").add(
								new ListElem().add("Get").add(idx)));

				_newProfile = false;
				_profile = _profileData.getChild("id").stringValue();
				needChangedEvent = true;
			} catch (RuleException e) {
				// No migrated profile exists.
				type = DEFAULT_PROFILE;
				descKey = "ViewCurrentProfile";
			}
		}

		if (type == DEFAULT_PROFILE) {
			_profileData = _conduit.callRule("CallService", new ListElem().add(
					"Discovery").add("Configure").add(
					new ListElem().add("GenerateDefaultProfile").add(
							new StringElem(VisualProxy._labels.getString("DefaultProfile")))));
			// A generated profile has no id yet, so synchronize will send "Add".
			_newProfile = true;

			// The generated profile lacks these settings, so replace the
			// retries and timeout of the default profile with the configured
			// defaults.
			MapElem ipUnicastProtocolSetting = new MapElem();
			String defaultSettings = "SetupWizard.Panels.DeviceDiscovery.defaultProfileSettings";

			String retries = VisualProxy._core.getValue(defaultSettings + ".retries");
			String timeout = VisualProxy._core.getValue(defaultSettings + ".timeout");

			// Integer.valueOf requires the configured retries and timeout to be decimal strings.
			ipUnicastProtocolSetting.add("retries", new IntegerElem(Integer
					.valueOf(retries)));
			ipUnicastProtocolSetting.add("timeout", new IntegerElem(Integer
					.valueOf(timeout)));

			((MapElem) _profileData.getChild("protocolSettings")).add(
					new String("IP_UNICAST"), ipUnicastProtocolSetting);
			// end of replacing retries and timeout
			try {
				// Sets an empty "type" on the first include address. If this step throws, the
				// error is printed and needChangedEvent stays false for the default profile.
				ListElem addresses = (ListElem) _profileData
						.getChild("includeAddresses");

				MapElem address = (MapElem) addresses.getChild("0");

				address.add(new String("type"), new StringElem(""));
				needChangedEvent = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// update description in left-hand column
		Document doc = _profileTextPane.getDocument();
		// The description key is "SetupDescr." plus descKey, for example
		// "SetupDescr.CreateNewProfile". The text is appended at the end of the pane, not
		// replacing earlier text.
		String text = NEW_PARAGRAPH
				+ VisualProxy._labels.getString(new StringBuffer("SetupDescr")
						.append(".").append(descKey).toString());

		try {
			doc.insertString(doc.getLength(), text, _profileTextPane
					.getStyle("regular"));
		} catch (BadLocationException badLoc) {
			System.err.println("Couldn't insert initial text.");
		}

		// update name, protocolSettings, IncludeAddresses,
		// ExcludeAddresses.
		// Avoid throwing extra change events.
		_name.getDocument().removeDocumentListener(this);
		_name.setText(_profileData.getChild("name").stringValue());
		_name.getDocument().addDocumentListener(this);

		((DiscoveryTabs) _profileProxy).setData((MapElem) _profileData);

		if (needChangedEvent) {
			// Uses "" as the event data instead of the name-field marker, so eventOccurred
			// forwards the change once the step has been viewed.
			eventOccurred(this, new String(""), 2);
		}
	}

	static {
		// Runs once per class load; a missing configuration key sets the migrated version to "0",
		// and a failed icon load leaves _icon null.
		try {
			_migratedVersion = VisualProxy._core
					.getValue("SetupWizard.Panels.DeviceDiscovery.migratedVersion");
		} catch (MissingResourceException e) {
			System.out
					.println("Getting migrated version exception in DeviceDiscoveryPanel:");
			System.err.println(e);
			_migratedVersion = "0";
		}
		try {
			_icon = new ImageIcon(ImageLoader
					.getImage("/graphics/tasks/DPS.gif"));
		} catch (IOException e) {
			System.err.println("Error loading DeviceDiscoveryPanel icon: "
					+ e.getMessage());
		}
	}
}
