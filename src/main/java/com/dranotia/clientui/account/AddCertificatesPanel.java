/*
 * Panel that imports a certificate file into the admin account under an alias the user types.
 * Document changes in either text field call eventOccurred, which reports event types 2 and 10 to
 * the superclass when both fields have text and type 9 otherwise. synchronize looks up the admin,
 * reads the chosen file into bytes, calls importCertificate and then tells the listener whether it
 * succeeded or failed.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.ListElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddCertificatesPanel extends MVPanel implements DocumentListener {

    /**
     * Construction parameters; only the "accountsObject" entry is read.
     */
    private Hashtable _hash;

    private JTextField _chooseCertificates = new JTextField(25);

    private JTextField _aliasName = new JTextField(25);

    /**
     * Set by the Browse dialog. When the user only types a path, synchronize builds the File from
     * the field text instead.
     */
    private File _selectedFile;

    private String _accountsObject;

    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * The arguments are ignored, and the panel's own field state decides what is reported. Because
     * && short-circuits, type 10 is reported only when reporting type 2 returns true.
     */
    public boolean eventOccurred(Object e, Object o, int type) {

        boolean isCertificateAliasNull = false;
        if (_chooseCertificates.getText().trim().length() > 0
                && _aliasName.getText().trim().length() > 0) {
            return super.eventOccurred(this, new String(), 2)
                    && super.eventOccurred(this, new String(), 10);
        } else {
            return super.eventOccurred(this, new String(), 9);
        }

    }

    public String getTitle() {
        return VisualProxy._labels.getString("AddNewCertificates");
    }

    public void insertUpdate(DocumentEvent e) {
        // Text may be inserted several characters at once, so validity is rechecked whenever
        // either field is not empty.
        if (_chooseCertificates.getText().trim().length() > 0
                || _aliasName.getText().trim().length() > 0)
            eventOccurred(this, new String(), 1);
    }

    /**
     * Reports a change only when at least one field is empty after the removal.
     */
    public void removeUpdate(DocumentEvent e) {
        if (_chooseCertificates.getText().trim().length() == 0
                || _aliasName.getText().trim().length() == 0)
            eventOccurred(this, new String(), 1);
    }

    /**
     * The admin handle is fetched again on each call. A file with length 0, which also covers a
     * file that does not exist, calls neither listener callback.
     */
    public void synchronize(SynchronizationListener listener) {
        try {
            String admin = _conduit.callMethod(_accountsObject, "getAdmin")
                    .stringValue();

            // The typed path is used only when Browse was not used. Browse puts just the file name
            // in the field, while _selectedFile keeps the full path.
            if (_selectedFile == null) {
                _selectedFile = new File(_chooseCertificates.getText().trim());
            }
            if (_selectedFile.length() > 0) {
                if (_conduit.callMethod(admin, "importCertificate",
                        new ListElem().add(new StringElem(_aliasName.getText()
                                .trim())).add(new ObjectElem(getBytes())))
                        .booleanValue()) {

                    JOptionPane
                            .showMessageDialog(
                                    this,
                                    VisualProxy._labels
                                            .getString("RestartTheServerToSeeTheEffectOfTheChanges"),
                                    VisualProxy._labels
                                            .getString("ReStartTheMarkVisionServer"),
                                    JOptionPane.INFORMATION_MESSAGE);
                    listener.synchronizationSucceeded(this);
                } else {
                    JOptionPane.showMessageDialog(this, VisualProxy._labels
                            .getString("ErrorImportingCertificate"),
                            VisualProxy._labels.getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                    listener.synchronizationFailed(this);
                }
            }
        } catch (MethodException e) {
            listener.synchronizationFailed(this);
        }
    }

    /**
     * If reading fails, the exception is swallowed and the array is returned as filled so far,
     * with the remaining bytes left zero.
     */
    byte[] getBytes() {
        // The buffer is sized from the file length cast to int and filled completely.
        byte[] value = new byte[new Long(_selectedFile.length()).intValue()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(_selectedFile);
            new DataInputStream(fis).readFully(value);
        } catch (IOException e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e1) {
            }
        }
        return value;
    }

    /**
     * Lays out two rows on a white GridBag panel. The first row holds the certificate label, the
     * path field and the Browse button; the second holds the alias label and the alias field. This
     * panel listens to the documents of both fields.
     */
    public AddCertificatesPanel(OutputConduit conduit, Hashtable hash) {
        super(conduit);
        _hash = hash;
        _accountsObject = (String) _hash.get("accountsObject");
        setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = gc.NORTHWEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridwidth = 1;
        gc.weightx = 1.0;
        add(new MVPLabel("ChooseCertificates"), gc);
        gc.gridx++;
        gc.fill = gc.HORIZONTAL;

        _chooseCertificates.getDocument().addDocumentListener(this);

        add(_chooseCertificates, gc);
        gc.gridx++;
        AbstractButton browseButton = new MVPButton("Browse");
        add(browseButton, gc);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle(VisualProxy._labels
                        .getString("ChooseACertificateFile"));
                // Approving the dialog stores the chosen file and shows its name in the field,
                // which fires insertUpdate.
                if (chooser.showOpenDialog(AddCertificatesPanel.this) == JFileChooser.APPROVE_OPTION) {
                    _selectedFile = chooser.getSelectedFile();
                    _chooseCertificates.setText(_selectedFile.getName());
                }
            }
        });
        gc.gridx = 0;
        gc.gridy++;
        gc.fill = gc.NONE;
        add(new MVPLabel("AliasName"), gc);
        gc.gridx++;
        gc.fill = gc.HORIZONTAL;
        _aliasName.getDocument().addDocumentListener(this);
        add(_aliasName, gc);
    }
}
