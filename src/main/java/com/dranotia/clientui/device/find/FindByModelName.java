package com.dranotia.clientui.device.find;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.WhitespaceFilterDocument;

import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.Document;

/**
 * Find by model name view as displayed within the find by window.
 */
public class FindByModelName extends FindByFilter {
    MVPLabel    _modelLabel;
    MVPComboBox _modelName;

    /** Initialize the panel button and unsolicited handlers. */
    public void initialize() {
	super.initialize();
	try {
	    // get all valid model names and add them to the pulldown
	    Enumeration keys = VisualProxy._charac.getKeys("Device.configuration.summary.modelName-Options");
	    // The options bundle is read on the calling thread, but the selection and editable state
	    // are applied later on the event thread.
	    DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)_modelName.getModel();
	    while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		model.addElement(VisualProxy._charac.getValue(new StringBuffer("Device.configuration.summary.modelName-Options.")
							      .append(key).toString()));
	    }
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			// A null selection leaves the editor empty, so no model name is preselected and find
			// stays disabled until the user types.
			_modelName.setSelectedItem(null);
			_modelName.setEnabled(isEnabled());
			// The panel builds the combo box editable already; this sets it again once the list is
			// filled.
			_modelName.setEditable(true);
		    }
		});
	} catch (MissingResourceException mre) {
	    // the model name options are missing
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_modelName.setEnabled(isEnabled());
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
	// The combo box and its label follow the view's enabled state, so a disabled view also greys
	// out the label.
	_modelName.setEnabled(b);
	_modelLabel.setEnabled(b);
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
	_modelName = new MVPComboBox();
	_modelName.setEditable(true);
	// The box starts disabled and is enabled only once initialize has run.
	_modelName.setEnabled(false);
	_modelLabel = new MVPLabel("SelectOrTypeAModelName", _modelName);
	// add all our components to the entry panel
	gbc.gridy = 0;
	gbc.weighty = 0;
	entryPanel.add(_modelLabel, gbc);
	// add a help button to the panel
	    JComponent helpButton = new MVPHelpButton(_modelName, "DiscoverByModelName");
	    helpButton.setBackground(Color.white);
	    gbc.gridx++;
	    gbc.weightx = 0;
	    gbc.fill = GridBagConstraints.NONE;
	    entryPanel.add(helpButton, gbc);
	// The whitespace filtering document is put on the editor's text field, so typed model names go
	// through it before the listener sees them.
	WhitespaceFilterDocument doc = new WhitespaceFilterDocument();
	ComboBoxEditor comboEditor;
	// pick the editor matching the look and feel
	if((UIManager.getLookAndFeel().getName()).equals("Metal")) {
	    comboEditor = new MetalComboBoxEditor();
	} else {
	    comboEditor = new BasicComboBoxEditor();
	}
	// use the Mac editor on Mac OS
	if(System.getProperty("os.name").startsWith("Mac OS")) {
	    comboEditor = new MacComboBoxEditor();
	}
	// The editor component is cast to JTextField, so every editor chosen above must supply a text
	// field.
	final JTextField textField = (JTextField)comboEditor.getEditorComponent();
	// The document is set before setEditor, so the combo box is handed a text field that already
	// filters.
	textField.setDocument(doc);
	_modelName.setEditor(comboEditor);
	// add the modelName text listener so the find button state can be managed
	_modelLabel.setLabelFor(textField);
	Document comboDoc = textField.getDocument();
	// Find is enabled only when the text is non-empty and differs from the last seen value; the
	// same text seen twice in a row disables it.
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
		    enableFind(newValue.length() > 0 && !newValue.equals(oldValue));
		    oldValue = newValue;
		}
	    });
	gbc.insets  = new Insets(0, 0, 0, 0);
	gbc.gridx = 0;
	gbc.gridy++;
	gbc.weighty = 1;
	gbc.gridwidth = 2;
	gbc.fill  = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	entryPanel.add(_modelName, gbc);
	return entryPanel;
    }

    /**
     * Get the search text from the find by view.
     * @return the search text.
     */
    protected String getSearchText() {
	return (String)_modelName.getSelectedItem();
    }

    /**
     * Get the string which describes what this view is searching
     * for. Within this string will be the search text.
     * @return the find by description.
     */
    protected String getFindString() {
	return MessageFormat.format(VisualProxy._labels.getString("QuickFindByModelName"), 
				    new Object[] { getSearchText() } );
    }

    /**	 
     * Get the filter parameters required to get this filter to produce
     * the results we want.
     * @return the required parameters.
     */
    protected ListElem getFilterParameters() {
	ListElem parameters = new ListElem();
	parameters.add("configuration.summary.modelName");
	String modelName = (String)_modelName.getSelectedItem();
	// A blank or all-space name becomes an empty pattern rather than ".*", which leaves the match
	// to the server's handling of an empty value. getSelectedItem must not be null here.
	if (modelName.trim().length() == 0) {
	    parameters.add("");
	} else {
	    // A leading or trailing "*" turns off the ".*" on that side; for example "T6*" gives ".*"
	    // + converted("T6*"), and "abc" gives ".*" + converted("abc") + ".*".
	    parameters.add(new StringBuffer().append(modelName.startsWith("*") ? "" : ".*")
			   .append(RegularExpression.convertToRegularExpression(modelName))
			   .append(modelName.endsWith("*") ? "" : ".*").toString());
	}
	parameters.add("EQUAL");
	return parameters;
    }

    /**
     * Perform the filter operation.
     */
    protected void onFind() {
	super.onFind();
    }

    /**
     * Determine whether or not the find button should be enabled.
     * This should be decided based whether or not any data has been
     * entered for this particular find method and not whether or not
     * this view has been selected.
     * @return a flag indicating whether or not find should be enabled.
     */
    protected boolean shouldEnableFind() {
	// The find state comes from the editor text, not the selected item, so typed text that was
	// never committed still counts.
	return (((JTextField)_modelName.getEditor().getEditorComponent())
		.getText().length() > 0);
    }

/* --------------------------- public methods ---------------------------- */

    /** Constructor - Initialize member variables. */
    public FindByModelName(OutputConduit delegator) {
	super(delegator);
    }
}
