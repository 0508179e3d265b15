/*
 * Builds a panel of text fields for editing the user names of one or more device paths, where a
 * target string containing semicolons means several paths. On its first run, initialize fetches
 * default names and categories to lay out sorted, icon-labelled rows. On every run it reloads the
 * user names into the fields on the event thread, and refresh posts initialize through the
 * conduit. Document listeners flag each edited field with a "Changed" property, and synchronize
 * sends only the flagged fields through setName. With several paths, a Clear All button is enabled
 * while at least one field is non-empty, tracked by a counter and by each document's "Empty"
 * property.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/****************************************************************
* InnerDeviceNames.java
* panel with one text field per target for editing the device
* names
****************************************************************/
public class InnerDeviceNames extends MVPanel implements DocumentListener
{
/***************************************************************
* instance variables
***************************************************************/
	static Hashtable _icons = new Hashtable(5);
	/**
	 * Target string from the constructor's table: either one path, or several paths separated by
	 * semicolons.
	 */
	String _target;
	/**
	 * Maps each path to its text field; it stays null until initialize first runs, and that null
	 * test is what makes the layout get built only once.
	 */
	HashMap _names = null;
	MVPButton _clearAllButton;
	/**
	 * Number of fields whose text is non-empty, kept only when the Clear All button exists;
	 * initialize resets it, and changedUpdate adjusts it on each empty/non-empty transition.
	 */
	int _numberOfNames = 0;
/***************************************************************
* loads the device node icons
***************************************************************/
	static
	{
		try
		{
			// Each key under DeviceNode is a category, and its icon is stored under that key so
			// initialize can look it up by a target's category value.
			Enumeration e = VisualProxy._core.getKeys("DeviceNode");
			String idx;
			while (e.hasMoreElements()) {
				idx = (String)(e.nextElement());
				_icons.put(idx, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue(new StringBuffer("DeviceNode.").append(idx).toString()))));
			}
		}
		catch (IOException iox)
		{
			// A load failure is only logged, so any icons stored before the error stay in the
			// table.
			System.err.println(new StringBuffer("Error loading InnerDeviceNames icons: ").append(iox.getMessage()).toString());
		}
	}
/***************************************************************
* This function is called by the text field document when an
* update has occurred.
***************************************************************/
	public void changedUpdate(DocumentEvent ev)
	{
		Document d = ev.getDocument();
		// Any insert, removal or attribute change marks the field for synchronize; initialize
		// detaches this listener while it fills the fields, so loaded text is not flagged.
		d.putProperty("Changed", new Boolean(true));
		if (_clearAllButton != null) {
			// Only transitions are counted: typing the first character into an empty field raises
			// the count from 0 to 1 and enables Clear All, while further typing changes nothing.
			// The Empty property must already be set, which initialize does before it enables the
			// fields.
			if ((d.getLength() > 0) && ((Boolean)d.getProperty("Empty")).booleanValue()) {
				_numberOfNames++;
				_clearAllButton.setEnabled(true);
				d.putProperty("Empty", new Boolean(false));
			} else if ((d.getLength() == 0) && !((Boolean)d.getProperty("Empty")).booleanValue()) {
				_numberOfNames--;
				// Deleting the last character of the only non-empty field drops the count to 0 and
				// disables Clear All.
				_clearAllButton.setEnabled(_numberOfNames > 0);
				d.putProperty("Empty", new Boolean(true));
			}
		}
		// Event 2 fires on every edit, after the bookkeeping above.
		eventOccurred(this, new String(), 2);
	}
/***************************************************************
* returns true if this panel is allowed to track the viewport
* height
***************************************************************/
	public boolean getScrollableTracksViewportHeight()
	{
		// True only when the panel sits in a viewport that is shorter than the panel's preferred
		// height.
		return ((getParent() instanceof JViewport) && (((JViewport)getParent()).getHeight() < getPreferredSize().height));
	}
/***************************************************************
* draws the device names
***************************************************************/
	public void initialize()
	{
		try {
			// The layout is built only on the first call; later calls, such as those from refresh,
			// just reload the user names below.
			if (_names == null) {
				JPanel p = new JPanel();
				p.setBackground(Color.white);
				p.setLayout(new GridBagLayout());
				p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				GridBagConstraints c = new GridBagConstraints();
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 0, 0, 10);
				// With several targets, each target's default name and category are fetched in a
				// single getData call, with the results keyed by the full path string.
				if (_target.indexOf(';') != -1) {
					StringTokenizer tokens = new StringTokenizer(_target, ";");
					Vector paths = new Vector(tokens.countTokens() * 2, 1);
					while (tokens.hasMoreTokens()) {
						String token = tokens.nextToken();
						paths.addElement(new StringBuffer(token).append(".getDefaultName").toString());
						paths.addElement(new StringBuffer(token).append(".category").toString());
					}
					Hashtable ht = _conduit.getData(paths);					
					// Default names are sorted so the rows appear alphabetically, and nodes maps
					// each target to its default name for the reverse lookup below.
					SortedLinkedList defaultNames = new SortedLinkedList();					
					tokens = new StringTokenizer(_target, ";");
					HashMap nodes = new HashMap(tokens.countTokens());
					while (tokens.hasMoreTokens()) {
						String token = tokens.nextToken();
						String name = ((Element)(ht.get(new StringBuffer(token).append(".getDefaultName").toString()))).stringValue();
						defaultNames.add(name);
						nodes.put(token, name);
					}					
					_names = new HashMap(defaultNames.size());					
					Iterator iter = defaultNames.iterator();
					int y = 0;
					while (iter.hasNext()) {
						String name = (String)(iter.next());
						for (Iterator iter1 = (nodes.keySet()).iterator(); iter1.hasNext();) {
							String path = (String)(iter1.next());
							// For each sorted name, the first remaining target with that name gets
							// the row; removing it from nodes lets a later occurrence of the same
							// name match a different target.
							if (name.equals(nodes.get(path))) {
								JTextField field = new JTextField(20);
								field.getDocument().addDocumentListener(this);
								// Fields stay disabled until the user names are loaded and the
								// Empty property is set.
								field.setEnabled(false);
								_names.put(path, field);
								c.gridy = y;
								// Only the last row takes vertical weight, so spare height
								// collects below the rows instead of spreading them apart.
								c.weighty = iter.hasNext() ? 0.0 : 1.0;
								c.weightx = 0.0;
								c.gridx = 0;
								MVPLabel l = new MVPLabel();
								l.setTextLiteral(name);
								l.setLabelFor(field);
								// The icon is chosen by the target's category value from the
								// static icon table.
								l.setIcon((ImageIcon)(_icons.get(((Element)(ht.get(new StringBuffer(path).append(".category").toString()))).stringValue())));
								p.add(l, c);
								c.weightx = 1.0;
								c.gridx = 1;
								p.add(field, c);
								nodes.remove(path);
								break;
							}
						}
						y++;
					}
				}
				else {
					// With a single target there is one field labelled Name, and no Clear All
					// button exists.
					JTextField field = new JTextField(20);
					field.getDocument().addDocumentListener(this);
					field.setEnabled(false);
					_names = new HashMap(1);
					_names.put(_target, field);
					c.gridy = 0;
					c.weighty = 1.0;
					c.weightx = 0.0;
					c.gridx = 0;
					p.add(new MVPLabel("Name", field), c);
					c.weightx = 1.0;
					c.gridx = 1;
					p.add(field, c);
				}
				final JPanel temp = p;
				// Swing components are added on the event thread; the final copy lets the
				// anonymous class read p.
				SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JComponent scrollPane = new InnerScrollPane(temp);
							scrollPane.setBorder(BorderFactory.createEmptyBorder());
							add(scrollPane, BorderLayout.CENTER);
							revalidate();
							repaint();
						}
					}
				);
			}
			// This part runs on every call: the counter restarts at zero and is rebuilt from the
			// loaded names in the runnable below.
			_numberOfNames = 0;
			StringTokenizer tokens = new StringTokenizer(_target, ";");
			Vector paths = new Vector(tokens.countTokens(), 1);
			while (tokens.hasMoreTokens()) {
				String path = tokens.nextToken();
				paths.addElement(new StringBuffer(path).append(".getUserName").toString());
			}
			// The names are fetched on the calling thread; only the field updates are handed to
			// the event thread.
			final Hashtable userNames = _conduit.getData(paths);
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						for (Iterator iter = (_names.keySet()).iterator(); iter.hasNext();) {
							String path = (String)(iter.next());
							String userName = ((Element)(userNames.get(new StringBuffer(path).append(".getUserName").toString()))).stringValue();
							JTextField field = (JTextField)(_names.get(path));
							Document doc = field.getDocument();
							// Clearing Changed and detaching the listener around setText keep
							// loaded values from being flagged as edits or from altering the
							// counter.
							doc.putProperty("Changed", null);
							doc.removeDocumentListener(InnerDeviceNames.this);
							field.setText(userName);
							field.setEnabled(true);
							doc.addDocumentListener(InnerDeviceNames.this);
							if (_clearAllButton != null) {
								// Empty records the loaded state so that changedUpdate can detect
								// later transitions.
								doc.putProperty("Empty", new Boolean(userName.length() == 0));
								if (userName.length() > 0) {
									_numberOfNames++;
									_clearAllButton.setEnabled(true);
								}
							}
						}
					}
				}
			);
		}
		catch (OutputConduitException ouchx) {
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						// If the conduit fails, the whole panel is disabled.
						setEnabled(false);
					}
				}
			);
		}
	}
/***************************************************************
* This function is called by the text field document when an
* update has occurred.
***************************************************************/
	public void insertUpdate(DocumentEvent ev)
	{
		// Inserts and removals go through the same bookkeeping as changedUpdate.
		changedUpdate(ev);
	}
/***************************************************************
* reloads the device names from the printer.
***************************************************************/
	public void refresh()
	{
		// Clear All stays disabled until the reload recounts the non-empty names.
		if (_clearAllButton != null) {
			_clearAllButton.setEnabled(false);
		}
		// initialize runs through the conduit's post rather than directly, and event 3 fires here
		// without waiting for it.
		_conduit.post(
			new Runnable()
			{
				public void run()
				{
					initialize();
				}
			}
		);
		eventOccurred(this, new String(), 3);
	}
/***************************************************************
* This function is called by the text field document when an
* update has occurred.
***************************************************************/
	public void removeUpdate(DocumentEvent ev)
	{
		changedUpdate(ev);
	}
/***************************************************************
* sends the changed names to the printer
***************************************************************/
	public void synchronize(SynchronizationListener listener)
	{
		// Each name sent is counted with incrementCalls before callMethod receives the monitor,
		// and finalCall follows the loop even when nothing changed.
		SynchronizationMonitor sm = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingDeviceNameChanges"), VisualProxy._labels.getString("FinishedApplyingDeviceNameChanges"), VisualProxy._labels.getString("ErrorApplyingDeviceNameChanges"));
		for (Iterator iter = (_names.keySet()).iterator(); iter.hasNext();) {
			String path = (String)(iter.next());
			JTextField field = (JTextField)(_names.get(path));
			Document doc = field.getDocument();
			if (doc.getProperty("Changed") != null) {
				// Changed is cleared before sending, so a second synchronize with no new edits
				// sends nothing; the text is trimmed before it is sent.
				doc.putProperty("Changed", null);
				sm.incrementCalls();
				_conduit.callMethod(path, "setName", new ListElem().add(field.getText().trim()), sm);
			}
		}
		sm.finalCall();
		eventOccurred(this, new String(), 3);
	}
/***************************************************************
* does the actual work of clearing out all of the names.
***************************************************************/
	protected void onClearAll()
	{
		// Each setText fires document events, so changedUpdate flags every field as Changed,
		// counts down the non-empty fields and disables Clear All once none remain; synchronize
		// then sends the empty names.
		for (Iterator iter = (_names.values()).iterator(); iter.hasNext();) {
			((JTextField)(iter.next())).setText("");
		}
	}
/***************************************************************
* creates the panel; a clear all button is added when there are
* several targets.
***************************************************************/
	public InnerDeviceNames(OutputConduit conduit, Hashtable h)
	{
		super(conduit, true, false);
		// h must contain Target; a semicolon in it selects the multi-target layout, both here and
		// in initialize.
		_target = (String)(h.get("Target"));
		setLayout(new BorderLayout());
		Container p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		if (_target.indexOf(';') != -1) {
			_clearAllButton = new MVPButton("ClearAll");
			_clearAllButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						onClearAll();
					}
				}
			);
			// The button starts disabled; initialize enables it once a loaded name is non-empty.
			_clearAllButton.setEnabled(false);
			p.add(_clearAllButton);
		}
		else {
			_clearAllButton = null;
		}
		// The button bar sits at the bottom, and initialize adds the scroll pane in the centre.
		add(p, BorderLayout.SOUTH);
	}
}
