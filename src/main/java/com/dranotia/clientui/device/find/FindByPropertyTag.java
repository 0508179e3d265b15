package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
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
 * Find by property tag view as displayed within the find by window.
 */
public class FindByPropertyTag extends FindByFilter {
    MVPLabel    _tagLabel;
    MVPComboBox _tag;

    /** Initialize the panel button and unsolicited handlers. */
    public void initialize() {
	super.initialize();
	try {
	    final Vector<String> recentEntries = new Vector<String>(_pulldownSize, 2);
	    // The recent tags are read under their own key, separate from the device name history.
	    ElementIterator iter = _conduit.callMethod(_persistentData, "getData",
						       new ListElem().add("MarkVision").add("FindByPropertyTag")).iterator();
	    while (iter.hasNext()) {
		recentEntries.addElement(iter.next().stringValue());
	    }
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_tag.getModel();
			// The stored history is capped at _pulldownSize entries, keeping the front of the
			// stored list.
			int numberOfEntries = (recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size());
			for (int i = 0 ; i < numberOfEntries ; i++) {
			    model.addElement(recentEntries.elementAt(i));
			}
			_tag.setSelectedItem(null);
			_tag.setEnabled(isEnabled());
		    }
		});
	} catch (MethodException me) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_tag.setEnabled(isEnabled());
		    }
		});
	} catch (NullPointerException npe) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_tag.setEnabled(isEnabled());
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
	_tag.setEnabled(b);
	_tagLabel.setEnabled(b);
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
	_tag = new MVPComboBox();
	_tag.setEditable(true);
	_tag.setEnabled(false);
	_tagLabel = new MVPLabel("SelectOrTypeAPropertyTag", _tag);
	// add all our components to the entry panel
	gbc.gridy = 0;
	gbc.weighty = 0;
	entryPanel.add(_tagLabel, gbc);
	// The label is tied to the editor's text field rather than the combo box, so the mnemonic
	// focuses typing.
	final JTextField textField = (JTextField)(_tag.getEditor().getEditorComponent());
	_tagLabel.setLabelFor(textField);
	// add the tag text listener so the find button state can be managed
	final JTextField text = textField;
	Document comboDoc = text.getDocument();
	comboDoc.addDocumentListener(new DocumentListener() {
		String oldValue = "";
		public void insertUpdate(DocumentEvent e) {
		    changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
		    changedUpdate(e);
		}
		public void changedUpdate(DocumentEvent e) {
		    String newValue = text.getText();
		    // Find is enabled only when the text is non-empty and changed since the last document
		    // event.
		    enableFind(newValue.length() > 0 && !newValue.equals(oldValue));
		    oldValue = newValue;
		}
	    });
	// This reuses the label's constraints, so the box takes the full width with weighty 1 and a 5
	// pixel bottom inset.
	gbc.gridy++;
	gbc.weighty = 1;
	entryPanel.add(_tag, gbc);
	return entryPanel;
    }

    /**
     * Get the search text from the find by view.
     * @return the search text.
     */
    protected String getSearchText() {
	return (String)_tag.getSelectedItem();
    }

    /**
     * Get the string which describes what this view is searching
     * for. Within this string will be the search text.
     * @return the find by description.
     */
    protected String getFindString() {
	return MessageFormat.format(VisualProxy._labels.getString("QuickFindByPropertyTag"), 
				    new Object[] { getSearchText() } );
    }

    /**
     * Get the filter parameters required to get this filter to produce
     * the results we want.
     * @return the required parameters.
     */
    protected ListElem getFilterParameters() {
	ListElem parameters = new ListElem();
	parameters.add("configuration.summary.propertyTag");	
	// ".*" is always appended, so a tag always matches as a prefix, even if it ends with a
	// wildcard. The selected item must not be null.
	parameters.add(new StringBuffer()
		       .append(RegularExpression.convertToRegularExpression((String)_tag.getSelectedItem()))
		       .append(".*").toString());
	parameters.add("EQUAL");	
	return parameters;
    }

    /**
     * Perform the filter operation. Also save the property tag being
     * searched for using the persistent data storage conduit so it
     * can be recalled the next time the user searches for property tag.
     */
    protected void onFind() {
	// The editor text is used so a typed tag is recorded even if it was never selected.
	String text = (String)_tag.getEditor().getItem();
	DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_tag.getModel();
	boolean notFound = true;
	int i;
	for (i = 0 ; (i < model.getSize()) && notFound ; i++) {
	    notFound = !text.equals(model.getElementAt(i));
	}
	if (notFound) {
	    // A new tag on a full list drops the oldest entry, the last one in the list.
	    if (model.getSize() == _pulldownSize) {
		model.removeElementAt(_pulldownSize - 1);
	    }
	} else {
	    // The loop leaves i one past the match, so it is stepped back before the duplicate is
	    // removed.
	    i--;
	    model.removeElementAt(i);
	}
	model.insertElementAt(text, 0);
	_tag.setSelectedIndex(0);
	ListElem dataToSave = new ListElem();
	for (i = 0 ; i < model.getSize() ; i++) {
	    dataToSave.add(model.getElementAt(i));
	}
	// The full most-recent-first list is persisted before the search runs.
	_conduit.callMethod(_persistentData, "putData",
			    new ListElem().add("MarkVision").add("FindByPropertyTag").add(dataToSave),
			    new MethodAdapter());
	super.onFind();
    }

    /**
     * Set the number of tags in the recent tags pulldown.
     * @param size the number of tags to display.
     */
    protected void setPullDownSize(int size) {
	super.setPullDownSize(size);
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_tag.getModel();
		    while (model.getSize() > _pulldownSize) {
			// removeElement removes by value, so this trims the tail correctly only while the
			// entries are unique.
			String tmp = model.getElementAt(model.getSize() - 1);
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
	return (((JTextField)_tag.getEditor().getEditorComponent())
		.getText().length() > 0);
    }

/* --------------------------- public methods ---------------------------- */

    /** Constructor - Initialize member variables. */
    public FindByPropertyTag(OutputConduit delegator) {
	super(delegator);
    }
}
