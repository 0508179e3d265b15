/*
 * Builds an abstract setup-wizard page that shows a column of check-box choices and a description
 * pane, then makes server objects match the boxes that are checked. The constructor looks up the
 * resource strings and then builds the layout. initialize() sets each box's starting state and
 * stores one sample hashtable per box. itemStateChanged() keeps a sorted set of the checked ids.
 * synchronize() compares that set with fresh server data and calls the subclass hooks to create or
 * remove objects. A persistent server flag records whether the configured defaults were already
 * applied; once it is set, later runs take their starting state from the server instead.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Subclasses must set _panelName inside setPanelName(), because the constructor builds the
 * resource key from it right after that call. The hashtable given to the constructor must hold
 * "font", "notEnoughWidth" and "descriptionColor", since buildPanel() reads all three.
 */
public abstract class SetupPanel extends MVPanel implements ItemListener {

	/**
	 * Every configuration key starts with this prefix; for a panel named "X" the title is read
	 * from "SetupWizard.Panels.X.title".
	 */
	static final String PANEL_KEY_PREFIX = "SetupWizard.Panels.";

	// storage panels with check boxes associated with this panel
	protected Vector _choiceCheckBoxVector = new Vector(4, 2);

	/**
	 * Nothing in this class increments these counters; synchronize() reports each one only when it
	 * is greater than zero.
	 */
	protected int _createdItems = 0; // number of created (new )items
	/**
	 * This is a MessageFormat pattern taken from the label "Setup.Created" followed by _items, and
	 * the count is filled in as {0}.
	 */
	protected String _createdItemText; // text description of nuOfCreated
										// items(ex., printqueues)

	protected String _globalData; // data from server
	protected String _panelName; // panel name, used to build the panel key
	/**
	 * When true, the starting check states come from configured defaults rather than from the
	 * server; getDefaultViewed() clears it once the server flag is set.
	 */
	protected boolean _bDefault = true;
	protected String _panelKey = "";
	protected int _removedItems = 0; // number of deleted items
	protected String _removedItemText; // text description of nuOfRemoved inst.
	/**
	 * Holds one hashtable per check box, in check-box order, filled by initialize(); synchronize()
	 * reads the "sampleID" entry of each.
	 */
	protected Vector _sampleParameters = new Vector(2, 2); // sample data for
															// each choice
	protected SortedSet _selectedChoices = new TreeSet();
	/**
	 * Holds the latest result of getServerData(). isCreated() iterates it, so it must be loaded
	 * before any isCreated() call.
	 */
	protected Element _serverData = null;
	protected JTextPane _descriptionTP; // text pane with description for all
										// choices in panel
	protected JPanel _descrTextPanel; // description pane
	protected Hashtable _hashInfo = new Hashtable();

	protected String _introduction = "";
	/**
	 * Holds the last dot-separated token of the panel name, used in label keys and as the prefix
	 * of the failure message.
	 */
	protected String _items = null;

	protected ImageIcon _icon = null;
	protected String _description = ""; // string for description border
	protected JPanel _mainPanel; // scrollable panel holding the choice list
									// and the description
	protected String _operation = "";
	protected String _object = "";
	protected String _task = "";

	protected String _title = ""; // panel title
	protected boolean _hasIntro = false;
	protected boolean _hasUseTaskLater = false;

	static ConfigResource _mv = ConfigResourceManager
			.getConfigResource("MarkVision");
	/**
	 * Becomes true the first time this page is shown; until then synchronize() only disables the
	 * panel.
	 */
	boolean _viewed = false;
	private JPanel _choiceListPanel;

	/**
	 * A type 0 event whose payload equals this panel's name marks the panel viewed and is
	 * forwarded as type 10 with this panel as source, but only the first time. Every other event
	 * is passed on unchanged.
	 */
	public boolean eventOccurred(Object source, Object event, int type) {
		switch (type) {
		case 0:
			if (((event instanceof String) && (event.equals(getPanelName())))
					&& (!_viewed)) {
				_viewed = true;
				return super.eventOccurred(this,
						new String(getPanelName()), 10);
			}
			return super.eventOccurred(source, event, type);
		}
		return super.eventOccurred(source, event, type);
	}

	public String getPanelName() {
		return _panelName;
	}

	public String getTitle() {
		return _title;
	}

	protected abstract void createObject(Hashtable sampleInfo,
			SynchronizationListener listener);

	protected abstract Hashtable getSampleData(String strDefaultId);

	protected abstract Element getServerData() throws MethodException,
			RuleException;

	protected abstract boolean isSameItem(Hashtable sampleInfo,
			Element serverData);

	protected abstract void removeObject(Hashtable sampleInfo,
			SynchronizationListener sl);

	protected abstract void setPanelName();

	/**
	 * Title and description are required: if either lookup fails, the MissingResourceException
	 * escapes the constructor. The introduction and the object/task/icon group are optional.
	 */
	public SetupPanel(OutputConduit conduit, Hashtable hInfo) {
		super(conduit);
		// get additional info
		_hashInfo = hInfo;
		// sets panel name, should be overriden for all children
		setPanelName();
		// This must follow setPanelName(); every later lookup, including the ones inside
		// buildPanel(), depends on _panelKey.
		_panelKey = PANEL_KEY_PREFIX + _panelName;
		// gets main info
		_title = getString("title");
		_description = getString("description", true);
		_operation = getString("operation", true);

		// the last dot-separated part of the panel name names the items
		StringTokenizer st = new StringTokenizer(_panelName, ".");
		// This loop keeps only the last token, e.g. panel name "Printer.Queues" gives "Queues" and
		// the label key "Setup.CreatedQueues".
		while (st.hasMoreTokens()) {
			_items = st.nextToken();
		}
		_createdItemText = VisualProxy._labels.getString("Setup.Created"
				+ _items);
		_removedItemText = VisualProxy._labels.getString("Setup.Removed"
				+ _items);

		try {
			_introduction = getString("introduction", true);
			_hasIntro = true;
		} catch (MissingResourceException mre) {
		}

		// _hasUseTaskLater becomes true only if the object, the task and the icon lookup all
		// succeed. If "task" is missing, _object may already be set, but the note is still not
		// shown.
		try {
			_object = getString("object");
			_task = getString("task");
			_icon = getIcon();
			_hasUseTaskLater = true;
		} catch (MissingResourceException mre) {
		}

		// buildPanel() runs last because it reads _hasIntro, _icon, _hasUseTaskLater and the
		// strings resolved above.
		buildPanel();
	}

	/**
	 * initialize
	 */
	public void initialize() {
		// getDefaultViewed() must run first because it decides _bDefault. Server data is fetched
		// only in server mode, which is the only mode that calls isCreated().
		getDefaultViewed();
		Iterator it = _choiceCheckBoxVector.iterator();
		try {
			if (!_bDefault) {
				_serverData = getServerData();
			}
			int i = 0;
			String strPrefix = _panelKey + ".choices.";
			while (it.hasNext()) {
				MVPCheckBox cb = (MVPCheckBox) it.next();
				String strDefaultID = cb.getLabelLookUpId();
				// The subclass builds the sample hashtable for this choice id; the "selected"
				// entry added below records the starting state.
				Hashtable hashContent = getSampleData(strDefaultID);
				boolean bSel;
				if (_bDefault) {
					// A default that is missing or is anything other than "true" (case ignored)
					// leaves the box unchecked.
					bSel = Boolean.valueOf(
							VisualProxy._core.getValue(strPrefix
									+ strDefaultID + ".default"))
							.booleanValue();
				} else {
					bSel = isCreated(hashContent);
				}
				if (bSel) {
					hashContent.put("selected", Boolean.TRUE);
				} else {
					hashContent.put("selected", Boolean.FALSE);
				}
				_sampleParameters.add(hashContent);
				cb.setSelected(bSel);
				// The listener is attached only after setSelected(), so setting the starting state
				// does not trigger itemStateChanged() or overwrite the description pane.
				cb.addItemListener(this);
				addSelectedChoices(strDefaultID, bSel);
			}
			// The panel is enabled only after every box has been set up; after a conduit failure
			// it stays disabled.
			this.setEnabled(true);
		} catch (OutputConduitException e) {
			// On failure the whole page is replaced, on the event thread, by a single error label.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeAll();
					add(new JLabel(VisualProxy._labels.getString("Error")),
							BorderLayout.NORTH);
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Shows the description of the toggled choice and records its selection
	 * state.
	 */
	public void itemStateChanged(ItemEvent ie) {
		// The description pane is rewritten with the label "SetupDescr." plus the toggled box's
		// id, so it always describes the most recently toggled choice.
		MVPCheckBox cb = (MVPCheckBox) ie.getItemSelectable();
		boolean bChecked;
		String strDefaultId = cb.getLabelLookUpId();
		bChecked = cb.isSelected();

		Document d = _descriptionTP.getDocument();
		String textNew;
		try {
			d.remove(0, d.getLength());
			textNew = VisualProxy._labels.getString("SetupDescr."
					+ strDefaultId);
			d
					.insertString(d.getLength(), textNew, _descriptionTP
							.getStyle("regular"));
		} catch (BadLocationException ble) {
			// If the text cannot be inserted, the error is only logged and the selection below is
			// still recorded.
			System.err.println("Couldn't insert initial text.");
		}
		// records the selection in the 'selectedChoices' Sorted set
		addSelectedChoices(strDefaultId, bChecked);

		// The caret is reset on the event thread so the description scrolls back to its top.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_descrTextPanel.repaint();
				_descriptionTP.setCaretPosition(0);
			}
		});
	}

	/**
	 * This does nothing unless the state actually changes; otherwise it passes the new state to
	 * every choice box.
	 */
	public void setEnabled(boolean b) {
		if (isEnabled() != b) {
			super.setEnabled(b);
			Enumeration em = _choiceCheckBoxVector.elements();
			while (em.hasMoreElements()) {
				((MVPCheckBox) em.nextElement()).setEnabled(b);
			}
		}
	}

	/**
	 * Encapsulate the listener added by this class to allow for garbage
	 * collection.
	 */
	public void shutDown() {
		// Removes this panel's listener from every check box so the boxes no longer refer back to
		// it.
		super.shutDown();
		Enumeration em = _choiceCheckBoxVector.elements();
		while (em.hasMoreElements()) {
			((MVPCheckBox) em.nextElement()).removeItemListener(this);
		}
	}

	/**
	 * Creates or removes server objects so that they match the selected
	 * choices, once the panel has been viewed.
	 */
	public void synchronize(final SynchronizationListener sl) {
		// This method disables the panel on the event thread. If the page was never viewed,
		// nothing else happens. Server data is fetched again so the comparison uses current state.
		// For example, a checked box "A" missing on the server leads to createObject(), and an
		// unchecked box "B" present on the server leads to removeObject(). Items that already
		// match are left alone.
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setEnabled(false);
				}
			});
			if (_viewed) {
				_serverData = getServerData();
				Iterator it = _sampleParameters.iterator();
				while (it.hasNext()) {
					Hashtable hashInfo = (Hashtable) it.next();
					String strID = (String) (hashInfo.get("sampleID"));
					// The ids in _selectedChoices come from check-box events, while strID comes
					// from the sample table, so the subclass's "sampleID" must equal the box's
					// lookup id.
					boolean bSelected = ((_selectedChoices.contains(strID)) ? true
							: false);
					boolean bCreated = isCreated(hashInfo);
					if ((!bCreated) && (bSelected)) {
						createObject(hashInfo, sl);
					}
					if ((bCreated) && (!bSelected)) {
						removeObject(hashInfo, sl);
					}
				}
				// Posts type 7 events carrying the formatted created and removed counts, e.g. a
				// count of 3 replaces {0} in the pattern.
				if (_createdItems > 0) {
					eventOccurred(this,
							MessageFormat.format(
									_createdItemText,
									new String[] { new Integer(_createdItems)
											.toString() }),
							7);
				}
				if (_removedItems > 0) {
					eventOccurred(this,
							MessageFormat.format(
									_removedItemText,
									new String[] { new Integer(_removedItems)
											.toString() }),
							7);
				}
				// set the Default flag if initially the values haven't been
				// checked.
				if (_bDefault) {
					// The flag is written only in default mode, so the next session starts from
					// the server's state; if the flag key is missing, this is just logged.
					try {
						setDefaultViewed();
					} catch (MissingResourceException mre) {
						System.err
								.println("SetupPanel.java: Fail to set a flag when default value has been viewed on server: "
										+ mre);
					}
				}
			}
		} catch (OutputConduitException e) {
			// Conduit failures, including those thrown by getServerData() or setDefaultViewed(),
			// end here and post a type 5 message prefixed with _items.
			System.err
					.println("SetupPanel.java: error during synchronization: "
							+ e);
			eventOccurred(this, _items + ": "
					+ VisualProxy._labels.getString("ChangesFailed"),
					5);
		}
	}

	/**
	 * Does a linear search of _serverData that stops at the first element the subclass's
	 * isSameItem() accepts; it needs _serverData to be loaded.
	 */
	protected boolean isCreated(Hashtable h) {
		boolean bResult = false;
		ElementIterator iter = _serverData.iterator();
		while (iter.hasNext()) {
			if (isSameItem(h, iter.next())) {
				bResult = true;
				break;
			}
		}
		return bResult;
	}

	/**
	 * Adds or removes element to the '_selectedChoices' Sorted set, which are
	 * CheckBox id's ( ex.: 'default_A4' 'xxxxxx_letter' ...)
	 */

	protected void addSelectedChoices(String strDefaultId, boolean bSelect) {
		// The set keeps its ids in sorted order; adding an id that is already present or removing
		// one that is absent leaves it unchanged.
		if (bSelect) {
			if (!_selectedChoices.contains(strDefaultId)) {
				_selectedChoices.add(strDefaultId);
			}
		} else {
			if (_selectedChoices.contains(strDefaultId)) {
				_selectedChoices.remove(strDefaultId);
			}
		}
	}

	/**
	 * Builds the panel content: optional introduction, the list of choices,
	 * the description pane and the optional "use task later" note.
	 */

	protected void buildPanel() {
		// layout info supplied by the caller
		Font currentFont = (Font) _hashInfo.get("font");
		// The "notEnoughWidth" entry must be present; it picks a description box of 200x45 instead
		// of 300x47.
		Boolean bNotEnoughWidth = (Boolean) _hashInfo.get("notEnoughWidth");
		Dimension d1;
		if (bNotEnoughWidth.booleanValue()) {
			d1 = new Dimension(200, 45);
		} else {
			d1 = new Dimension(300, 47);
		}
		Dimension d = d1;
		JPanel con;

		Color cColor = (Color) _hashInfo.get("descriptionColor");

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		JPanel ww;
		JTextArea area;
		// The introduction is a word-wrapping, read-only text area with the panel background; when
		// an icon loaded, it is placed to its left.
		if (_hasIntro) {
			con = new JPanel(new BorderLayout());
			ww = new JPanel(new BorderLayout());
			ww.setBorder(BorderFactory.createEmptyBorder(3, 10, 0, 20));
			area = new JTextArea();
			area.setWrapStyleWord(true);
			area.setLineWrap(true);
			area.setEditable(false);
			area.setFont(currentFont);
			area.setText(_introduction);
			area.setBackground(con.getBackground());
			ww.add(area, BorderLayout.CENTER);
			con.add(ww, BorderLayout.CENTER);
			if (_icon != null) {
				ww = new JPanel();
				ww.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));
				ww.add(new JLabel(_icon, SwingConstants.LEFT));
				con.add(ww, BorderLayout.WEST);
			}
			add(con, BorderLayout.NORTH);
		}

		// One check box is added per key enumerated under "<panelKey>.choices", each in its own
		// row starting at row 1; the enumeration order is the on-screen order and the order
		// initialize() uses.
		_choiceListPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		String strPanelChoices = _panelKey + ".choices";
		Enumeration iter = VisualProxy._core.getKeys(strPanelChoices);
		while (iter.hasMoreElements()) {
			String s = (String) iter.nextElement();
			MVPCheckBox cb = new MVPCheckBox(s, false);
			cb.setFont(currentFont);
			_choiceCheckBoxVector.add(cb);
			gbc.gridy++;
			gbc.weightx = 0;
			_choiceListPanel.add(cb, gbc);

		}
		// This trailing empty label takes all the extra vertical space (weighty 1), keeping the
		// boxes pinned to the top.
		gbc.gridy++; // add blank space
		gbc.weighty = 1;
		_choiceListPanel.add(new JLabel(""), gbc);

		_descriptionTP = new JTextPane();
		_descriptionTP.setCaretPosition(0);
		_descriptionTP.setBackground(cColor);
		_descriptionTP.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		_descriptionTP.setEditable(false);

		// Creating a style for text and choosing the color for it.
		Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);
		// itemStateChanged() looks up this "regular" style by name, so the name must stay the same
		// in both places.
		Style regular = _descriptionTP.addStyle("regular", defaultStyle);
		StyleConstants.setFontSize(regular, currentFont.getSize());
		StyleConstants.setFontFamily(regular, currentFont.getFamily());
		StyleConstants.setBackground(regular, cColor);
		// Creating scroll pane for scrolling text.
		JScrollPane sp = new JScrollPane(_descriptionTP);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		_descrTextPanel = new JPanel(new BorderLayout());
		_descrTextPanel.setBackground(cColor);
		_descrTextPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		// The description box is held at the fixed size d chosen above.
		_descrTextPanel.setPreferredSize(d);
		_descrTextPanel.setMaximumSize(d);
		_descrTextPanel.add(sp, BorderLayout.CENTER);

		JPanel mediumPanel = new JPanel(new BorderLayout());
		TitledBorder tb3 = BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(0, 5, 0, 0), _description);

		tb3.setTitleFont(currentFont);
		mediumPanel.setBorder(tb3);
		mediumPanel.add(_descrTextPanel, BorderLayout.CENTER);

		con = new JPanel(new GridBagLayout());
		GridBagConstraints gb1 = new GridBagConstraints();
		gb1.anchor = GridBagConstraints.NORTHWEST;
		gb1.fill = GridBagConstraints.NONE;
		gb1.insets = new Insets(0, 5, 0, 0);
		gb1.weightx = 1;
		gb1.weighty = 0;
		gb1.gridx = 0;
		gb1.gridy = 0;
		con.add(mediumPanel, gb1);
		gb1.gridy++;
		gb1.weighty = 1;
		con.add(new JLabel(""), gb1); // blank panel, to maintain the
										// description panel vertical
										// position

		JScrollPane innerTopScroll;
		JPanel mainPane;
		// add MAIN SCROLLABLE PANEL
		_mainPanel = new JPanel(new BorderLayout());
		_mainPanel.setBorder(BorderFactory.createEmptyBorder());
		_mainPanel.add(_choiceListPanel, BorderLayout.WEST);
		_mainPanel.add(con, BorderLayout.CENTER);

		innerTopScroll = new JScrollPane(_mainPanel);
		innerTopScroll.setBorder(BorderFactory.createEmptyBorder());
		innerTopScroll
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		innerTopScroll
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		mainPane = new JPanel(new BorderLayout());
		TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(5, 45, 0, 0), _operation);
		tb.setTitleFont(currentFont);
		mainPane.setBorder(tb);
		mainPane.add(innerTopScroll, BorderLayout.CENTER);
		add(mainPane, BorderLayout.CENTER);
		// The note formats "Setup.UseTaskLater" with the object as {0} and the task as {1}, and is
		// indented by three spaces.
		if (_hasUseTaskLater) {
			String text = "   "
					+ MessageFormat.format(VisualProxy._labels
							.getString("Setup.UseTaskLater"), _object, _task);
			con = new JPanel(new BorderLayout());
			con.setBorder(BorderFactory.createEmptyBorder(0, 55, 3, 20));
			area = new JTextArea();
			area.setWrapStyleWord(true);
			area.setLineWrap(true);
			area.setEditable(false);
			area.setFont(currentFont);
			area.setText(text);
			area.setBackground(con.getBackground());
			con.add(area, BorderLayout.CENTER);
			add(con, BorderLayout.SOUTH);
		}
		// The panel starts disabled; initialize() enables it only after the choices are loaded.
		setEnabled(false);
	}

	/**
	 * The flag's name is read from "<panelKey>.flag". The "GetPersistentData" rule with "global"
	 * gives an object id, and calling "getData" on it with ("MarkVision", flag) returns whether
	 * defaults were applied. A true result switches to server mode; any conduit failure or missing
	 * key leaves default mode.
	 */
	protected void getDefaultViewed() {
		try {
			String strFlagValue = VisualProxy._core
					.getValue(_panelKey + ".flag");
			ListElem args = new ListElem();
			args.add("global");
			Element pcol = _conduit.callRule("GetPersistentData", args);
			_globalData = pcol.stringValue();
			args = new ListElem();
			args.add("MarkVision");
			args.add(strFlagValue);
			Element natD = _conduit.callMethod(_globalData, "getData", args);
			_bDefault = !(natD.booleanValue());
		} catch (OutputConduitException ocx) {
			_bDefault = true;
		} catch (MissingResourceException mre) {
			_bDefault = true;
		}
	}

	/**
	 * Returns true for an exact match, or for the default name followed by " (n)" where n is a
	 * positive integer with no leading zero. With default "Queue", "Queue" and "Queue (12)" match,
	 * but "Queue (0)", "Queue (01)" and "Queue(1)" do not.
	 */
	protected boolean isSameName(String strDefault, String strFromServer) {
		boolean bResult = false;
		if (strFromServer.equals(strDefault)) {
			bResult = true;
		} else if (strFromServer
				.startsWith(new StringBuffer().append(strDefault).append(" ")
						.append("(").toString())
				&& strFromServer.endsWith(")")) {// Checking if the name of
													// queue is the same or has
													// a suffix like (1), (2),
													// (5) etc.
			String s1 = strFromServer.substring(
					strDefault.length() + 2 /* for 2 additional characters ( */,
					strFromServer.length() - 1 /*
												 * for additional character )
												 */);
			Pattern pattern = Pattern.compile("[1-9]{1}[0-9]{0,}");
			Matcher matcher = pattern.matcher(s1);
			if (matcher.matches()) {
				bResult = true;
			}
		}
		return bResult;
	}

	/** key set part to depict that DEFAULT and initial values has been viewed */

	protected void setDefaultViewed() throws MethodException, RuleException,
			MissingResourceException {
		// Mirrors getDefaultViewed() but calls "putData" with true, so the next getDefaultViewed()
		// turns default mode off. A missing flag key is thrown to the caller.
		String strFlagValue = VisualProxy._core.getValue(_panelKey + ".flag");
		ListElem args = new ListElem();
		args.add("global");
		Element pcol = _conduit.callRule("GetPersistentData", args);
		String globalData = pcol.stringValue();
		args = new ListElem();
		args.add("MarkVision");
		args.add(strFlagValue);
		args.add(true);
		_conduit.callMethod(globalData, "putData", args);
	}

	/**
	 * This is a two-step lookup: the configuration value at "<panelKey>.<key>" is itself a label
	 * key, and the description form adds "SetupDescr." in front of it. The constructor relies on
	 * the exception thrown by a failed lookup to detect optional entries.
	 */
	private String getString(String key, boolean isDescription)
			throws MissingResourceException {
		String s;
		String strValue;
		s = _panelKey + "." + key;
		strValue = VisualProxy._core.getValue(s);
		if (isDescription) {
			strValue = VisualProxy._labels.getString("SetupDescr." + strValue);
		} else {
			strValue = VisualProxy._labels.getString(strValue);
		}
		return strValue;
	}

	private String getString(String s) throws MissingResourceException {
		return getString(s, false);
	}

	/**
	 * The panel's task value picks the "Tasks.<task>.icon" entry in the MarkVision configuration,
	 * which gives the image file. An unreadable image returns null, so the introduction shows no
	 * icon, while a missing key throws.
	 */
	private ImageIcon getIcon() throws MissingResourceException {
		String s;
		String strValue;
		s = _panelKey + ".task";
		strValue = VisualProxy._core.getValue(s);

		String tfn = _mv.getValue("Tasks." + strValue + ".icon");
		try {
			Image img = ImageLoader.getImage(tfn);
			return new ImageIcon(img);
		} catch (IOException ex) {
			return null;
		}
	}
}
