package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.RegularExpression;

import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Find by device name view as displayed within the find by window.
 */
public class FindByName extends FindByFilter {
    MVPLabel    _nameLabel;
    MVPComboBox _name;

    /** Initialize the panel button and unsolicited handlers. */    
    public void initialize() {
	super.initialize();
	// The stored recent names are fetched on this thread; only the model changes are made on the
	// event thread.
	try {
	    final Vector<String> recentEntries = new Vector<String>(_pulldownSize, 2);
	    ElementIterator iter = _conduit.callMethod(_persistentData, "getData",
						       new ListElem().add("MarkVision").add("FindByName")).iterator();
	    while (iter.hasNext()) {
		recentEntries.addElement(iter.next().stringValue());
	    }
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_name.getModel();
			// At most _pulldownSize stored entries are shown; for example 12 stored with a size of
			// 10 shows the first 10.
			final int numberOfEntries = (recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size());
			for (int i = 0 ; i < numberOfEntries ; i++) {
			    model.addElement(recentEntries.elementAt(i));
			}
			_name.setSelectedItem(null);
			_name.setEnabled(isEnabled());
		    }
		});
	} catch (MethodException me) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_name.setEnabled(isEnabled());
		    }
		});
	} catch (NullPointerException npe) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_name.setEnabled(isEnabled());
		    }
		});
	}
    }

    /**
     * Set whether or not this window is enabled/disabled.
     * @param b a flag indicating whether or not this Window should be enabled/disabled
     */
    public void setEnabled(boolean b) {
	super.setEnabled(b);
	_name.setEnabled(b);
	_nameLabel.setEnabled(b);
    }

    /**
     * Get the data entry panel for this find window.
     * @return the data entry panel.
     */
    protected JComponent getDataEntryPanel() {
	JPanel entryPanel = new JPanel();
	entryPanel.setBackground(Color.white);
	entryPanel.setLayout(new GridBagLayout());
	// create our layout constraints
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor  = GridBagConstraints.NORTHWEST;
	gbc.gridx   = 0;
	gbc.weightx = 1;
	gbc.fill    = GridBagConstraints.HORIZONTAL;
	gbc.insets  = new Insets(0, 0, 5, 0);

	// create the combobox
	_name = new MVPComboBox();
	_name.setEditable(true);
	_name.setEnabled(false);
	_nameLabel = new MVPLabel("SelectOrTypeADeviceName", _name);
	// add all our components to the entry panel
	gbc.gridy = 0;
	gbc.weighty = 0;
	entryPanel.add(_nameLabel, gbc);
	// add a help button to the panel
	JComponent helpButton = new MVPHelpButton(_name, "DiscoverByDeviceName");
	helpButton.setBackground(Color.white);
	gbc.gridx++;
	gbc.weightx = 0;
	gbc.fill = GridBagConstraints.NONE;
	entryPanel.add(helpButton, gbc);

	// add the name text listener so the find button state can be managed
	final JTextField textField = (JTextField)_name.getEditor().getEditorComponent();
	Document comboDoc = textField.getDocument();
	comboDoc.addDocumentListener(new DocumentListener() {
		String oldValue = "";
		public void insertUpdate(DocumentEvent e) {
		    changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
		    changedUpdate(e);
		}
		public void changedUpdate(DocumentEvent e) {
		    String newValue = textField.getText();
		    // Find is enabled only when the text is non-empty and differs from the previous value.
		    enableFind(newValue.length() > 0 && !newValue.equals(oldValue));
		    oldValue = newValue;
		}
	    });	
	_nameLabel.setLabelFor(textField);
	gbc.insets  = new Insets(0, 0, 0, 0);
	gbc.gridx = 0;
	gbc.gridy++;
	gbc.weighty = 1;
	gbc.gridwidth = 2;
	gbc.fill  = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	entryPanel.add(_name, gbc);
	return entryPanel;
    }

    /**
     * Get the search text from the find by view.
     * @return the search text.
     */
    protected String getSearchText() {
	return (String)_name.getSelectedItem();
    }

    /**
     * Get the string which describes what this view is searching
     * for. Within this string will be the search text.
     * @return the find by description.
     */
    protected String getFindString() {
	return MessageFormat.format(VisualProxy._labels.getString("QuickFindByDeviceName"), 
				    new Object[] { getSearchText() } );
    }

    /**	 
     * Get the filter parameters required to get this filter to produce
     * the results we want.
     * @return the required parameters.
     */
    protected ListElem getFilterParameters() {
	ListElem parameters = new ListElem();
	parameters.add("getName");
	String name = (String)_name.getSelectedItem();
	// ".*" is appended only when the name has no "*" or "?" wildcard, so a plain name matches as a
	// prefix. For example "lab" gives converted("lab") + ".*", while "lab*" is converted alone.
	parameters.add(new StringBuffer().append(RegularExpression.convertToRegularExpression(name))
		       .append(((name.indexOf("*") == -1) && (name.indexOf("?") == -1)) ? ".*" : "").toString());
	parameters.add("EQUAL");
	return parameters;
    }

    /**
     * Perform the filter operation. Also save the device name being
     * searched for using the persistent data storage conduit so it
     * can be recalled the next time the user searches for device name.
     */
    protected void onFind() {
	// The editor text is used, not the selected item, so a name that was typed but never selected
	// is still saved.
	String text = (String)_name.getEditor().getItem();
	DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_name.getModel();
	boolean notFound = true;
	int i;
	// On exit after a match, i is one past the matching index, which is why the else branch
	// decrements it.
	for (i = 0 ; (i < model.getSize()) && notFound ; i++) {
	    notFound = !text.equals(model.getElementAt(i));
	}
	if (notFound) {
	    // A new name on a full list drops the last, oldest entry, so the list never grows past
	    // _pulldownSize. This relies on the size never exceeding _pulldownSize.
	    if (model.getSize() == _pulldownSize) {
		model.removeElementAt(_pulldownSize - 1);
	    }
	} else {
	    i--;
	    // A name already in the list is removed and reinserted at the top, so the list holds no
	    // duplicates.
	    model.removeElementAt(i);
	}
	model.insertElementAt(text, 0);
	_name.setSelectedIndex(0);
	ListElem dataToSave = new ListElem();
	for (i = 0 ; i < model.getSize() ; i++) {
	    dataToSave.add(model.getElementAt(i));
	}
	// The whole list is saved in most-recent-first order, and the result is ignored through a
	// plain MethodAdapter.
	_conduit.callMethod(_persistentData, "putData",
			    new ListElem().add("MarkVision").add("FindByName").add(dataToSave),
			    new MethodAdapter());
	super.onFind();
    }

    /**
     * Set the number of names in the recent names pulldown.
     * @param size the number of names to display.
     */
    protected void setPullDownSize(int size) {
	super.setPullDownSize(size);
	// Trimming is done on the event thread because it changes the Swing model. It removes from the
	// tail, so the newest entries survive.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_name.getModel();
		    while (model.getSize() > _pulldownSize) {
			String tmp = model.getElementAt(model.getSize() - 1);
			// removeElement drops the first equal element, which equals the last one only while
			// the list has no duplicates.
			model.removeElement(tmp);
		    }
		}
	    });
    }

    /**
     * Determine whether or not the find button should be enabled.
     * This should be decided based whether or not any data has been
     * entered for this particular find method and not whether or not
     * this view has been selected.
     * @return a flag indicating whether or not find should be enabled.
     */
    protected boolean shouldEnableFind() {
	return (((JTextField)_name.getEditor().getEditorComponent())
		.getText().length() > 0);
    }

/* --------------------------- public methods ---------------------------- */

    /** Constructor - Initialize member variables. */
    public FindByName(OutputConduit delegator) {
	super(delegator);
    }
}
