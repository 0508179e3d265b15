/*
 * Runs a device search by serial number from an editable combo box that keeps a list of recent
 * searches. initialize fetches the stored list under the key MarkVision/FindBySerialNumber and
 * fills the box on the Swing event thread, capped at _pulldownSize. getDataEntryPanel must have
 * created the box before any queued initialize task or setEnabled runs. onFind moves the entered
 * value to the top of the list, saves the list back with putData and then hands over to the
 * superclass. getFilterParameters turns the selected text into a pattern matched against the
 * serial number field.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.WhitespaceFilterDocument;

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

public class FindBySerialNumber extends FindByFilter {

    /**
     * Both are created in getDataEntryPanel and stay null until then.
     */
    MVPLabel      _serialLabel;
	MVPComboBox   _serial;

	public void initialize() {
		super.initialize();
		try {
			// The fetch runs on the calling thread; only the combo model changes are queued to the
			// event thread.
			final Vector recentEntries = new Vector(_pulldownSize, 2);
            ListElem sn = new ListElem();
            sn.add("MarkVision");
            sn.add("FindBySerialNumber");

			for( final ElementIterator i = _conduit.callMethod(_persistentData, "getData", sn).iterator(); i.hasNext(); )
                recentEntries.addElement( i.next().stringValue() );

            SwingUtilities.invokeLater( new Runnable() {

                public void run(){
                    int size;
                    DefaultComboBoxModel model = (DefaultComboBoxModel)_serial.getModel();
                    // Only the first _pulldownSize stored entries are shown: with 12 stored and a
                    // size of 10, entries 0 to 9 are added.
                    size = recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size();
                    for( int j = 0; j < size; j++ )
                        model.addElement( recentEntries.elementAt(j) );
                    // Clearing the selection leaves the editor empty instead of showing the first
                    // recent entry.
                    _serial.setSelectedItem(null);
                    _serial.setEnabled(isEnabled());
                }

            });

		}
		catch( final MethodException w ) {
			// A failed fetch leaves the list empty, but the box still follows the panel's enabled
			// state.
			SwingUtilities.invokeLater( new Runnable() {

                public void run() {
                    _serial.setEnabled(isEnabled());
                }

            });
		}
        catch( NullPointerException npe) {
			// No stored history yet: the box starts empty but must still be enabled.
			SwingUtilities.invokeLater( new Runnable() {

                public void run() {
                    _serial.setEnabled(isEnabled());
                }

            });
        }
	}

	/**
	 * Dereferences _serial and _serialLabel, so it needs getDataEntryPanel to have run first.
	 */
	public void setEnabled( boolean enabled ) {
		super.setEnabled(enabled);
		_serial.setEnabled(enabled);
        _serialLabel.setEnabled(enabled);
	}

	protected JComponent getDataEntryPanel() {
		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;c.insets = new Insets(0,0,5,0);

		// Starts disabled; a task queued by initialize enables it once the history load has
		// finished or failed.
		_serial = new MVPComboBox();
		_serial.setEditable(true);
		_serial.setEnabled(false);
        _serialLabel = new MVPLabel("SelectOrTypeASerialNumber", _serial );
        c.gridy = 0;c.weighty = 0;
        panel.add( _serialLabel, c );

        JComponent help = new MVPHelpButton(_serial,"DiscoverBySerialNumber");
        help.setBackground(Color.white);
        c.gridx++;
        c.weightx = 0;c.fill = GridBagConstraints.NONE;
        panel.add( help, c );

		// Installed as the editor field's document, so every edit to the typed text passes through
		// it.
		WhitespaceFilterDocument doc = new WhitespaceFilterDocument();
		JTextField tf = (JTextField) _serial.getEditor().getEditorComponent();
        _serialLabel.setLabelFor( tf );

		tf.setDocument(doc);
		// Read back from the field so the listener sits on the document that is actually
		// installed.
		Document listened = tf.getDocument();

		listened.addDocumentListener( new DocumentListener(){
			String oldValue = "";

			public void insertUpdate( DocumentEvent e ) { changedUpdate(e); }
			public void removeUpdate( DocumentEvent e ) { changedUpdate(e); }
			public void changedUpdate( DocumentEvent e ) {
                String newValue;
				newValue = tf.getText();
				// Find is enabled only for non-empty text that differs from the last text seen:
				// going from "" to "A" enables it, while an event that leaves the text unchanged
				// disables it.
				enableFind(newValue.length()>0&&!newValue.equals(oldValue));
				oldValue = newValue;
			}

		});


		c.insets = new Insets(0,0,0,0);
		// The combo box takes the second row across both columns, and weighty 1 gives it the extra
		// vertical space.
		c.gridx = 0;c.gridy++;c.weighty = 1;c.gridwidth = 2;c.fill = GridBagConstraints.HORIZONTAL;c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(_serial, c);

		return panel;
	}

	protected String getSearchText() {
		// The result can be null, because initialize clears the selection.
		return (String)_serial.getSelectedItem();
	}

	protected String getFindString() {
		return MessageFormat.format(VisualProxy._labels.getString("QuickFindBySerialNumber"),
				new String[]{getSearchText()});
	}

	protected ListElem getFilterParameters() {
		ListElem tag = new ListElem();
		tag.add( "configuration.summary.serialNumber" );
		// Produces a triple of field name, pattern and "EQUAL". The pattern is the converted text
		// with ".*" appended, so anything may follow the entered serial number.
		tag.add( RegularExpression.convertToRegularExpression((String)_serial.getSelectedItem()) + ".*" );
		tag.add( "EQUAL" );

		return tag;
	}

	protected void onFind() {
		// Read from the editor, so text the user has typed is used even if it was never chosen
		// from the list.
		final String value = (String)_serial.getEditor().getItem();
		final DefaultComboBoxModel model = (DefaultComboBoxModel)_serial.getModel();
		int i=0;boolean doInsert=true;

		// Stops at the first equal entry, with i one past it: for [A,B,C] and value B the loop
		// ends with i = 2, and index 1 is removed.
		while( i < model.getSize() && doInsert ) {
			doInsert = (value.equals(model.getElementAt(i))) ? false : true;
			i++;
		}

		// A new value on a full list drops the last entry: for [A,B,C] at size 3, D gives [D,A,B].
		if( doInsert ) {
			if( model.getSize() == _pulldownSize )
				model.removeElementAt(_pulldownSize - 1);
		}
		else model.removeElementAt(i-1);

		model.insertElementAt(value, 0);
		_serial.setSelectedIndex(0);

		final ListElem recents = new ListElem();
		for( int j = 0; j < model.getSize(); j++ )
			recents.add( model.getElementAt(j) );

        ListElem sn = new ListElem();
        sn.add("MarkVision");
        sn.add("FindBySerialNumber");
		// The reordered list is saved under the same key that initialize reads, so it becomes the
		// next session's history.
		_conduit.callMethod(_persistentData, "putData", sn.add(recents),new MethodAdapter());

		super.onFind();
	}

	protected void setPullDownSize( int size ) {
		super.setPullDownSize(size);
        SwingUtilities.invokeLater( new Runnable() {

            public void run() {
                final DefaultComboBoxModel model = (DefaultComboBoxModel)_serial.getModel();
                // Drops entries from the end until the list fits the new size, running on the
                // event thread.
                while( model.getSize() > _pulldownSize )
                    model.removeElement(model.getElementAt(model.getSize()-1));
            }

        });
	}

	protected boolean shouldEnableFind() {
		// Enables Find whenever the editor holds any text.
		return ((JTextField)_serial.getEditor().getEditorComponent()).getText().length() > 0;
	}

    public FindBySerialNumber(final OutputConduit conduit) {
        super(conduit);
    }

}
