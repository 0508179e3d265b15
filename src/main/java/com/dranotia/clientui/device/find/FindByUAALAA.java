/*
 * Runs a device search by hardware address from an editable combo box that keeps a list of recent
 * searches under the key MarkVision/FindByUAALAA. getDataEntryPanel swaps in a combo editor whose
 * text field uses a MACAddressDocument. Search text, filter parameters and history updates all
 * read that document directly instead of the combo's selected item. initialize fills the list on
 * the Swing event thread, capped at _pulldownSize, and onFind puts the searched address first and
 * saves the list with putData. The filter matches the entered address as a prefix against three
 * address fields.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MACAddressDocument;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.RegularExpression;

import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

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
import javax.swing.text.BadLocationException;

public class FindByUAALAA extends FindByFilter {

	/**
	 * Created in getDataEntryPanel; null before that.
	 */
	MVPComboBox _address;

	public void initialize() {
		super.initialize();
		try {
			// The stored list is fetched on the calling thread, and the combo model is filled
			// later on the event thread.
			final Vector recentEntries = new Vector(_pulldownSize, 2);
            ListElem backData = new ListElem();
            backData.add("MarkVision");
            backData.add("FindByUAALAA");
			for( final ElementIterator i = _conduit.callMethod(_persistentData, "getData", backData).iterator(); i.hasNext(); )
				recentEntries.addElement(i.next().stringValue());

            SwingUtilities.invokeLater( new Runnable() {

                public void run(){
                    DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();

                    // Caps the shown entries at _pulldownSize: with 8 stored and a size of 5,
                    // entries 0 to 4 are added.
                    int size = recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size();
                    for( int j=0; j<size; j++ )
                        model.addElement(recentEntries.elementAt(j));

                    // Clearing the selection leaves the editor blank at start.
                    _address.setSelectedItem(null);
                    _address.setEnabled(isEnabled());
                }

            });
		}
		catch( final MethodException w ) {
			// A failed fetch adds no history but keeps the box's enabled state in line with the
			// panel.
			SwingUtilities.invokeLater( new Runnable() {

                public void run(){
                    _address.setEnabled(isEnabled());
                }

            });

        }
        catch( NullPointerException npe) {
			// A null result while reading the stored list is handled like a failed fetch.
			SwingUtilities.invokeLater( new Runnable() {

                public void run(){
                    _address.setEnabled(isEnabled());
                }

            });
        }

	}

	/**
	 * Needs _address and _addressLabel, which getDataEntryPanel creates.
	 */
	public void setEnabled( boolean enabled ) {
		super.setEnabled(enabled);
		_address.setEnabled(enabled);
        _addressLabel.setEnabled(enabled);
	}

    /**
     * Created together with _address in getDataEntryPanel.
     */
    MVPLabel _addressLabel;

	protected JComponent getDataEntryPanel() {

		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		_address = new MVPComboBox();
		_address.setEditable(true);
		// Stays disabled until a task queued by initialize enables it.
		_address.setEnabled(false);
        _addressLabel = new MVPLabel("SelectOrTypeAHardwareAddress", _address );
        c.gridy = 0;c.weighty = 0;c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;c.insets = new Insets(0,0,5,5);
        panel.add( _addressLabel, c );
        JComponent help = new MVPHelpButton(_address,"HardwareAddress");
        help.setBackground(Color.white);
        c.gridx++;
        c.weightx = 0;c.insets = new Insets(0,0,5,0);c.fill = GridBagConstraints.NONE;
        panel.add( help, c );



		// Set into the chosen editor's text field, so all address input goes through this
		// document.
		MACAddressDocument doc = new MACAddressDocument();
		JTextField textField;
		//Pick the combo box editor matching the look and feel, or the Mac one on Mac OS
		ComboBoxEditor editor = UIManager.getLookAndFeel().getName().equals("Metal") ? new MetalComboBoxEditor() : new BasicComboBoxEditor();
		if(System.getProperty("os.name").startsWith("Mac OS")){
      MacComboBoxEditor m = new MacComboBoxEditor();
      editor = m;
    }
    textField = (JTextField)editor.getEditorComponent();

		textField.setDocument(doc);
		// The editor is given its document before it is installed, so the combo box never uses a
		// field without it.
		_address.setEditor(editor);
        _addressLabel.setLabelFor( textField );

		// Listens to doc directly, the same document later read by getSearchText,
		// getFilterParameters and onFind.
		doc.addDocumentListener( new DocumentListener(){

			String oldValue = "";

			public void insertUpdate( DocumentEvent e ) { changedUpdate(e); }
			public void removeUpdate( DocumentEvent e ) { changedUpdate(e); }
			public void changedUpdate( DocumentEvent e ) {
                String newValue;
				newValue = textField.getText();
				// Find is enabled only when the text is non-empty and has changed since the last
				// event.
				enableFind(!newValue.equals(oldValue) &&  newValue.length() > 0);
				oldValue = newValue;
			}

		});


		c.gridy++;
		c.gridx = 0;c.weighty = 1;	c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0,0,5,0);
		// The combo box fills the second row across both columns and takes the extra vertical
		// space.
		panel.add(_address, c);
		
		return panel;
	}

	protected String getSearchText() {

		String mac = null;
		MACAddressDocument doc = (MACAddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();

		// mac stays null only if getText throws.
		try { mac = doc.getText(0, doc.getLength()); }
		catch( BadLocationException ble ) {}

		return mac;
	}

	protected String getFindString() {
		return MessageFormat.format(VisualProxy._labels.getString("QuickFindByHardwareAddress"), new String[] { getSearchText() });
	}

	protected ListElem getFilterParameters() {

		ListElem tag = new ListElem();

		// If the document text cannot be read, the method returns an empty list.
		try {
			MACAddressDocument doc = (MACAddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
			String mac = RegularExpression.convertToRegularExpression(doc.getText(0, doc.getLength()));

			// The tokens are in postfix order: uaa and canonicalUaa conditions, then OR, then the
			// laa condition and a second OR. Each condition uses the converted address with ".*"
			// appended, so longer stored addresses that start with it also match.
			tag.add( "configuration.uaa" );
			tag.add( mac + ".*" );
			tag.add( "EQUAL" );
			tag.add( "configuration.canonicalUaa" );
			tag.add( mac + ".*" );
			tag.add( "EQUAL" );
			tag.add( "OR" );
            tag.add( "configuration.laa" );
            tag.add( mac + ".*" );
            tag.add( "EQUAL" );
			tag.add( "OR" );
		}
		catch( BadLocationException ble ) {}

		return tag;
	}

	protected void onFind() {

		try {
			// The address comes from the editor's document, not the selected item, so freshly
			// typed text is used.
			MACAddressDocument doc = (MACAddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
			String firstValue = doc.getText(0, doc.getLength());
			final DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
			int i = 0;
			boolean doInsert = true;

			// Stops at the first equal entry with i one past it: value B in [A,B,C] ends with i =
			// 2, and index 1 is removed.
			while( i < model.getSize() && doInsert ) {
				doInsert = firstValue.equals(model.getElementAt(i)) ? false : true;
				i++;
			}

			// A new address on a full list drops the last entry first: for [A,B,C] at size 3, D
			// gives [D,A,B].
			if( doInsert ) {
				if( model.getSize() == _pulldownSize )
					model.removeElementAt(_pulldownSize - 1);
			}
			else model.removeElementAt(i-1);

			model.insertElementAt( firstValue, 0 );
			_address.setSelectedIndex( 0 );

			final ListElem values = new ListElem();
			for( i = 0; i < model.getSize(); i++ )
				values.add( model.getElementAt(i) );
            ListElem backData = new ListElem();
            backData.add("MarkVision");
            backData.add("FindByUAALAA");
			// Saved under the same key that initialize reads.
			_conduit.callMethod( _persistentData, "putData", backData.add(values), new MethodAdapter() );
		}
		catch( BadLocationException ble ) {
		}

		// Called even when reading the document failed and the history was left unchanged.
		super.onFind();
	}

	protected void setPullDownSize( int size ) {
		super.setPullDownSize(size);

        SwingUtilities.invokeLater( new Runnable() {

            public void run() {
                final DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
                // Trims entries from the end until the list fits the new size, on the event
                // thread.
                while( model.getSize() > _pulldownSize )
                    model.removeElement(model.getElementAt(model.getSize()-1));
            }

        });

	}

	protected boolean shouldEnableFind() {
		// Enables Find as soon as the editor document holds any characters.
		return ((JTextField)_address.getEditor().getEditorComponent()).getDocument().getLength() > 0;
	}

    public FindByUAALAA(final OutputConduit conduit) {
        super(conduit);
    }

}
