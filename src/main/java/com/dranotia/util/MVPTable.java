/*
 * Extends JTable so a double click or the Delete key runs a caller-supplied Action, and so an
 * optional context menu opens on the platform popup trigger or Shift+F10. Every constructor ends
 * in the four-argument one, which passes the lookup key to AccessibilityHelper, installs the
 * double-click and Delete handlers, and watches the table header to switch between horizontal
 * scrolling and column auto-resizing inside a viewport. The context menu exists only after a
 * caller invokes enableContextMenu.
 */
package com.dranotia.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Accessible JTable with double-click, delete and context menu support.
 */
public class MVPTable extends JTable {
    
    /**
     * Both stored actions are invoked with a null ActionEvent, so they must not read the event;
     * while an action is null, its gesture does nothing.
     */
    Action _doubleClickAction;
    Action _deleteAction;
    
    public Action getDeleteAction() { 
        return _deleteAction; 
    }
    public void setDeleteAction( Action action ) { 
        _deleteAction = action; 
    }
    
    public Action getDoubleClickAction() { 
        return _doubleClickAction; 
    }
    public void setDoubleClickAction( Action action ) { 
        _doubleClickAction = action; 
    }
    
    private void initialize() {
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                // Popup-trigger releases are left to the context menu, and the click location is
                // not checked, so a double click below the last row also fires.
                if(!evt.isPopupTrigger() && evt.getClickCount() == 2) {
                    if( _doubleClickAction != null ) {
                        _doubleClickAction.actionPerformed(null);
                    }
                }
            }
        });
        // This goes in the table's focused-component input map, so Delete reaches the action only
        // while the table itself holds focus.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        getActionMap().put("delete", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if( _deleteAction != null ) {
                        _deleteAction.actionPerformed(null);
                    }
                }
            }
        );
    }
    
    public void enableContextMenu(String header)  {
        // The menu is captured once, and both handlers check its item count only when triggered,
        // so items added to it later still show.
        final JPopupMenu popupMenu = com.dranotia.util.PopupMenuManager.getPopupMenu(header);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK), "contextMenu");
        getActionMap().put("contextMenu", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if( popupMenu.getComponentCount() > 0 ) {
                        // A keyboard trigger has no pointer position, so the menu opens at the
                        // table's centre, e.g. 200,100 for a 400 by 200 table.
                        popupMenu.show(MVPTable.this, getWidth()/2, getHeight()/2);
                    }
                }
            }
        );
        addMouseListener(
            new MouseAdapter() {
                // Both are checked because the popup trigger is platform dependent.
                public void mousePressed(MouseEvent evt) { 
                    mouseReleased(evt); 
                }
                public void mouseReleased(MouseEvent evt) {
                    // Only single-click triggers on an enabled table open the menu, and a point
                    // below the last row gives row -1 and shows nothing.
                    if(evt.isPopupTrigger() && evt.getClickCount() == 1 && isEnabled() ) {
						if(popupMenu.getComponentCount() > 0) {
                            final int row = rowAtPoint(evt.getPoint());
							if(row != -1) { 
                                if( !hasFocus() ) {
                                    requestFocus();
                                }
								// A trigger on an unselected row changes the selection first so
								// the menu applies to that row, while a trigger on an already
								// selected row keeps a multi-row selection. Example: with the
								// anchor at row 2, Shift plus trigger on row 5 selects rows 2 to
								// 5.
								if( !isRowSelected(row) ) {
                                    ListSelectionModel selectionModel = getSelectionModel();
                                    final int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
                                    if( evt.isControlDown() ) {
	                                    addRowSelectionInterval(row, row);
                                    }
                                    else if( evt.isShiftDown() && anchorSelectionIndex != -1 ) {
                                        setRowSelectionInterval(anchorSelectionIndex, row); 
                                    }
                                    else {
                                        setRowSelectionInterval(row, row);
                                    }
	                            }
	                            popupMenu.show(MVPTable.this, evt.getX(), evt.getY());
							}
						}
                    }
                }
            }
		);
	}
    
    
    public MVPTable() {
        this((TableModel)null, (TableColumnModel)null, (ListSelectionModel)null, null);
    }
    
    public MVPTable(String lookup) {
        this((TableModel)null, (TableColumnModel)null, (ListSelectionModel)null, lookup);
    }
    
    public MVPTable(TableModel dm) {
        this(dm, null, null, null);
    }
    
    public MVPTable(TableModel dm, String lookup) {
        this(dm, null, null, lookup);
    }
    
    public MVPTable(TableModel dm, TableColumnModel cm) {
        this(dm, cm, null, null);
    }
    
    public MVPTable(TableModel dm, TableColumnModel cm, String lookup) {
        this(dm, cm, null, lookup);
    }
    
    public MVPTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        this(dm, cm, sm, null);
    }
    
    public MVPTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm, String lookup) {
        // JTable creates default data, column and selection models for any null argument.
        super(dm, cm, sm);
        AccessibilityHelper.setAccessibleInfo(lookup, false, this);
        initialize();
        // Header component events serve as the resize signal, and the check runs only when the
        // table's direct parent is a JViewport.
        getTableHeader().addComponentListener(
            new ComponentListenerAdapter() {
                protected void resizingAction() {
                    Component c = getParent();
                    if( c instanceof JViewport ) {
                        // Example: a 400-pixel viewport and a 600-pixel preferred width turn
                        // auto-resizing off, so columns keep their widths and the viewport scrolls
                        // horizontally; at 600 or wider, later columns stretch to fill it.
                        if( (c.getSize().getWidth() < getPreferredSize().getWidth()) ) {  
                            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                        }
                        else {
                            setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                        }
                    }
                }
            } 
        );
    }
    
    public MVPTable(int numRows, int numColumns) {
        this(numRows, numColumns, null);
    }
    
    public MVPTable(int numRows, int numColumns, String lookup) {
        this(new DefaultTableModel(numRows, numColumns), lookup);
    }
    
    public MVPTable(final Vector rowData, final Vector columnNames) {
        this(rowData, columnNames, null);
    }
    
    public MVPTable(final Vector rowData, final Vector columnNames, String lookup) {
        this(new DefaultTableModel(rowData, columnNames), lookup);
    }
    
    public MVPTable(final Object[][] rowData, final Object[] columnNames) {
        this(rowData, columnNames, null); 
    }
    
    /**
     * The model reads and writes the caller's arrays directly, so edits change rowData in place.
     * Every cell is editable, each row needs at least columnNames.length entries, and column names
     * come from toString.
     */
    public MVPTable(final Object[][] rowData, final Object[] columnNames, String lookup) {
        this (
            new AbstractTableModel() {
                public String getColumnName(int column) { 
                    return columnNames[column].toString();
                }
                
                public int getRowCount() { 
                    return rowData.length; 
                }
                
                public int getColumnCount() { 
                    return columnNames.length;
                }
                
                public Object getValueAt(int row, int col) { 
                    return rowData[row][col]; 
                }
                
                public boolean isCellEditable(int row, int column) { 
                    return true; 
                }
                
                public void setValueAt(Object value, int row, int col) {
                    rowData[row][col] = value;
                    fireTableCellUpdated(row, col);
                }
            },
            lookup
        );
    }
    
    /**
     * Routes all four header events to one check, so hiding, moving, resizing or showing the
     * header each re-evaluates the resize mode.
     */
    private abstract class ComponentListenerAdapter implements ComponentListener {
        public void componentHidden(ComponentEvent e) {
            resizingAction();
        }
        
        public void componentMoved(ComponentEvent e) {
            resizingAction();
        }
        
        public void componentResized(ComponentEvent e) {
            resizingAction();
        }
        
        public void componentShown(ComponentEvent e) {
            resizingAction();
        }
        
        protected abstract void resizingAction();
    }
}
