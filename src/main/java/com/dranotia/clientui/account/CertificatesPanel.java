/*
 * Shows the certificates held on the server in a sortable four-column table and lets the user
 * import one through a dialog or remove the selected ones. The constructor builds the table and
 * buttons. initialize asks the accounts object for its administrator, calls viewCertificates on it
 * and fills the table model with one RowRenderer per entry. Clicking a row stores the selection
 * and enables Remove; onRemove then calls removeCertificate once per selected alias. onImport
 * opens a dialog, and closing that dialog reloads the table. After each reload, eventOccurred
 * publishes wizard button states, with Finish enabled only while the table has rows.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 *  Lists the available Certificates in CertificateStore.
 *  Allows importing a Certificate through a dialog and
 *  removing existing Certificates.
 *
 */
public class CertificatesPanel extends MVPanel
implements MVDialogListener {
    /**
     * Table row indices captured at the last mouse click on the table; onRemove reads them later,
     * so they describe the rows as they were at that click.
     */
    int[] _selectedRows;
    private Hashtable _hash;
    private Hashtable _hashListener;
    /**
     * Starts disabled. A click that leaves at least one row selected enables it; it is disabled
     * again after any removal attempt and whenever the import dialog closes.
     */
    MVPButton _removeButton;
    private MVDialog _dialog;
    SortedTable _table;
    /**
     * Taken from the "accountsObject" entry of the constructor's map; initialize sends getAdmin to
     * it.
     */
    private String _accountsObject;
    /**
     * Set by initialize from getAdmin; onRemove sends removeCertificate to this name, so removal
     * depends on an earlier successful initialize.
     */
    private String _administrator;
    private VisualProxy _importProxy;
    /**
     * Replaced on every eventOccurred call; getPanelInfo returns the latest map, or null before
     * the first call.
     */
    private Hashtable _panelInfo;

    //  This method gets called just before the dialog is about to close
    public Vector dialogAboutToClose(MVDialog dialog, String dialogName)
    {
        return null;
    }

    //  This method gets called just after the dialog is closed
    public void dialogClosing(MVDialog dialog, String dialogName)
    {
        // The table is reloaded so an imported certificate appears, and the selection is cleared
        // because the old row indices may no longer match the reloaded rows.
        refresh();
        _table.clearSelection();
        _removeButton.setEnabled(false);

        // Id 1 makes eventOccurred forward the new button state to the superclass; the empty
        // string passed as data is not read.
        this.eventOccurred(this, new String(), 1);
    }

    //  This method gets called just before the dialog displays
    public void dialogOpening(MVDialog dialog)
    {

    }



    /**
     * Method eventOccurred.
     * This method will be called when there is a wizard event for buttonstate sent
     * or buttonstate requested
     */
    public boolean eventOccurred(Object source, Object data, int id) {
        // Both branches build the same map under panel 2 and differ only in Finish. With 3
        // certificates Finish is true; with 0 it is false. Next is always false and Back always
        // true. Only id 1 forwards the map; any other id, such as the 2 used by initialize, just
        // updates _panelInfo and returns false.
        _panelInfo = new Hashtable();
        _panelInfo.put("panel", new Integer(2));
        Hashtable buttonState = null;
        boolean forward = false;

        SortedTableModel tm = (SortedTableModel) _table.getModel();
        if (tm.getRowCount() > 0) {
            buttonState = new Hashtable();
            buttonState.put("Finish", new Boolean(true));
            buttonState.put("Next", new Boolean(false));
            buttonState.put("Back", new Boolean(true));

            _panelInfo.put("buttonState", buttonState);
            if (id == 1) {
                forward = super.eventOccurred(this, _panelInfo, id);
            }
        }
        else {
            buttonState = new Hashtable();
            buttonState.put("Finish", new Boolean(false));
            buttonState.put("Next", new Boolean(false));
            buttonState.put("Back", new Boolean(true));

            _panelInfo.put("buttonState", buttonState);
            if (id == 1) {
                forward = super.eventOccurred(this, _panelInfo, id);
            }
        }
        return forward;
    }

    public void initialize() {
        // Getting the value of the Model for the Table Considered
        SortedTableModel tm = (SortedTableModel) _table.getModel();
        // Removing the Renderers on the Model
        tm.removeAllRenderers();
        CertificatesPanel.RowRenderer rr = null;
        try {

            // The method getAdmin of the accountsObject is called
            _administrator = _conduit.callMethod(_accountsObject, "getAdmin").stringValue();

            // The method viewCertificates is called on the returned VMV object
            ListElem le = (ListElem) _conduit.callMethod(_administrator, "viewCertificates", new ListElem());
            ElementIterator ei = le.iterator();
            while (ei.hasNext()) {
                Element e = ei.next();
                // Each entry is read through its alias, issuer and owner children; the valid-till
                // column keeps its "--" default.
                String alias = e.getChild("alias").stringValue();
                String issuer = e.getChild("issuer").stringValue();
                String owner = e.getChild("owner").stringValue();
                rr = new RowRenderer(alias, issuer, owner);
                tm.addRenderer(rr);
            }
        }
        catch (MethodException me) {
            // The failure is only printed. The table keeps whatever was loaded, and the
            // button-state update below still runs.
            System.out.println(" Method Exception >>");
        }
        // Id 2 only refreshes _panelInfo, so loading alone does not push button states to the
        // wizard.
        eventOccurred(this, new String(), 2);

    }

    public void refresh() {
        initialize();
    }

    public Map getPanelInfo() {
        return _panelInfo;
    }

    class RowRenderer implements SortedTableRenderer {
        /**
         * Placeholders for the cells. The constructor overwrites the first three, so only
         * _validTill keeps "--".
         */
        String _alias = "--";
        String _issuer = "--";
        String _owner = "--";
        String _validTill = "--";

        /**
         * Edits are ignored, and isEditable already reports every column as read-only.
         */
        public void setValue(int column, Object o) {}

        public Class getColumnClass(int column) {
            return javax.swing.JLabel.class;
        }

        public Object getValue(int column) {
            String ret;
            // Columns 0 to 3 follow the header order Alias, Issuer, Owner, ValidTill; any other
            // index yields an empty string.
            switch (column) {
                case 0 : ret = _alias; break;
                case 1 : ret = _issuer; break;
                case 2 : ret = _owner; break;
                case 3 : ret = _validTill; break;
                default : ret = ""; break;
            }
            return ret;
        }

        public boolean isEditable(int column) {
            return false;
        }

        /**
         ** Creates a new RowRenderer.
         **/
        RowRenderer(String alias, String issuer, String owner) {
            _alias = alias;
            _issuer = issuer;
            _owner = owner;
        }
    }

    /*****************************************************
    *  When user selects a row from the table and
    *  click the 'Remove' button, this function is
    *  invoked. Removes the Certificate from the Server
    *  by calling the method removeCertificate.
    ******************************************************/
    void onRemove() {
        int selection = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("DoYouWantToRemoveTheChosenCertificates"),
                                    VisualProxy._labels.getString("RemoveCertificates"), JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
        // Only Yes continues. No, or closing the prompt, leaves the table, the selection and the
        // Remove button unchanged.
        if (selection == JOptionPane.YES_OPTION) {
            try {

                // The method removeCertificate is called on adminaccount
                // with the Name of the object to be removed.
                for (int i = 0; i < _selectedRows.length; i++) {
                    // Column 0 holds the alias, and certificates are removed by alias using the
                    // row indices stored at the last click.
                    String name = (String) _table.getValueAt(_selectedRows[i], 0);
                    // The first failing call ends the loop. Aliases already removed stay removed,
                    // but the refresh below is skipped, so the table can keep showing them until
                    // the next reload.
                    _conduit.callMethod(_administrator, "removeCertificate", new ListElem().add(new StringElem(name)));

                }
                // Refresh the GUI to show the updated Certificates
                refresh();
                // Forwards the new button state; for example, removing the last certificate
                // disables Finish.
                eventOccurred(this, new String(), 1);
                JOptionPane.showMessageDialog(this, VisualProxy._labels.getString("RestartTheServerToSeeTheEffectOfTheChanges"),
                                VisualProxy._labels.getString("ReStartTheMarkVisionServer"), JOptionPane.INFORMATION_MESSAGE);

            }
            catch (MethodException me) {
                JOptionPane.showMessageDialog(this, VisualProxy._labels.getString("FailedToRemoveTheSelectedCertificates"),
                                VisualProxy._labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
            }
            // Runs after both success and failure, so stale row indices cannot be reused.
            _table.clearSelection();
            _removeButton.setEnabled(false);
        }

    }

    void onImport()
    {
        // The import dialog's content is built from the same map this panel received.
        _importProxy = _conduit.requestVisualProxy("clientui.account.AddCertificatesPanel", _hash);
        _dialog = new MVDialog(this, _conduit, _importProxy, 0, false, null, null);
        _dialog.registerForEvent(2, _importProxy);
        _dialog.registerForEvent(10, _importProxy);
        _dialog.registerForEvent(9, _importProxy);
        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");
        // This panel is registered as the dialog's listener, wrapped in a map under "Object" with
        // an empty "param".
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();

    }

    /**
    ** Creates a new CertificatesPanel.
     * @param conduit com.dranotia.clientui.OutputConduit object
     * @param hash java.util.Hashtable
    **/
    public CertificatesPanel(OutputConduit conduit, Hashtable hash) {
        _conduit = conduit;
        _hash = hash;
        // The map must be non-null and hold a String under "accountsObject"; a null map throws
        // NullPointerException here.
        _accountsObject = (String) _hash.get("accountsObject");
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        final JPanel panel = new JPanel(new BorderLayout(0, 7));
        // Replaces the 20-pixel border set above, so the panel ends up with a 5-pixel empty
        // border.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        MVPLabel l = new MVPLabel("CertificateStore:");
        l.setFont(new Font("", Font.BOLD, 12));
        panel.add(l, BorderLayout.NORTH);

        _table = new SortedTable();
        // A cell value that is a Component is displayed as it is, and anything else falls back to
        // the default label. hasFocus is always passed as false, so no focus border is drawn, and
        // every cell follows the table's enabled state.
        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp;
                if (value instanceof Component) {
                    comp = (Component) value;
                } else {
                    comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                }
                comp.setEnabled(table.isEnabled());
                return comp;
            }
        };

        /***************************************************
        *  If the user clicks anywhere on a row of the table,
        *  the row is selected and the _removeButton is enabled.
        ****************************************************/
        _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The selection is read only on mouse clicks. Keyboard selection changes do not
                // update _selectedRows, and a click that leaves no row selected does not disable
                // the button.
                _selectedRows = _table.getSelectedRows();
                if (_selectedRows.length > 0) {
                    _removeButton.setEnabled(true);

                }

            }
        });

        String[] headers = {VisualProxy._labels.getString("Alias"), VisualProxy._labels.getString("Issuer"), VisualProxy._labels.getString("Owner"),
                            VisualProxy._labels.getString("ValidTill")};
        for (int i = 0; i < headers.length; i++) {
            // Column i is bound to model index i, which is the column number RowRenderer.getValue
            // receives.
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(headers[i]);
            column.setCellRenderer(renderer);
            _table.addColumn(column);
        }
        InnerScrollPane _tableSP = new InnerScrollPane(_table, true);
        _tableSP.getViewport().setBackground(Color.white);
        _tableSP.setBorder(BorderFactory.createLineBorder(Color.black));
        panel.add(_tableSP, BorderLayout.CENTER);

        // These constraints apply to the single component added to this panel at the end, letting
        // it fill both directions.
        gbc.gridwidth = 3;
        gbc.gridheight = 2;
        gbc.weightx = 2;
        gbc.weighty = 2;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        /***************************************************
        *  If the user clicks anywhere on a '_importButton'
        *  an AddCertificatesPanel is displayed.
        *****************************************************/
        MVPButton _importButton = new MVPButton("Import");
        _importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onImport();
            }
        });

        // Creating the instance of the Remove Button.
        _removeButton = new MVPButton("Remove");
        _removeButton.setEnabled(false);

        /***************************************************
        *  If the user clicks anywhere on a '_removeButton'
        *  the onRemove Method is called.
        *****************************************************/
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });
        panel2.add(_importButton);
        panel2.add(_removeButton);
        panel.add(panel2, BorderLayout.SOUTH);
        add(panel, gbc);
    }
}
