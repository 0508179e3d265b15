/*
 * An editable combo box that shows its own popup while the user types, listing the model entries
 * that start with the typed text, and lets the arrow keys step through that list. Text changes
 * reach changedUpdate only after setDefaultDocumentListener is called. keyReleased moves the
 * highlight, and setJListSelection copies it into the combo's selection. The two share
 * _hasEnteredPopup: while it is true, filtering stops, so text written into the editor by a
 * selection does not rebuild the list. The model must be a DefaultComboBoxModel, because setModel
 * casts to it.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.text.Document;

public class CustomJComboBox 
	extends JComboBox
	implements DocumentListener, KeyListener, PopupMenuListener
{
	JPopupMenu      	_customPopmenu;
	JTextField      	_comboEditorField;
	JList           	_customList;
	JScrollPane			_customPopupScrollPane;
	BasicComboBoxEditor	_bcbe;
	DefaultComboBoxModel _dcbm;
	DefaultListModel	_listModel;
	Dimension			_customPopupDimension;
	/**
	 * True while the user is stepping through the filtered list with the arrow keys.
	 */
	boolean				_hasEnteredPopup;
	boolean				_isPopupDimensionSet;
	/**
	 * The text typed before stepping into the list; it is put back when stepping past either end.
	 */
	String				_editString;

    public CustomJComboBox()
    {
        super();
        initialize();
    }
    
    public CustomJComboBox(ComboBoxModel cbm)
    {
        super(cbm);
        initialize();
    }

    protected void initialize()
    {
        String osName;

        osName = System.getProperty("os.name", "").toLowerCase();
        // Only when os.name starts with linux or mac is a lowered bevel border drawn.
        if(osName.startsWith("linux") || osName.startsWith("mac"))
        {
            setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.black));
        }

        addPopupMenuListener(this);
        setMaximumRowCount(8);
        setEditable(true);
        setSelectedIndex(-1);
		// This editor replaces the default one, and its text field is kept so that text, focus and
		// key-listener calls go to it directly.
		_bcbe = new BasicComboBoxEditor();
        _comboEditorField = (JTextField)_bcbe.getEditorComponent();
        _comboEditorField.addKeyListener(this);
        setEditor(_bcbe);
        _customPopmenu = new JPopupMenu();
        _listModel = new DefaultListModel();
        _customList = new JList(_listModel);
        _customList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _customList.setVisibleRowCount(8);
        _customList.setFont(_comboEditorField.getFont());
        _customPopupScrollPane = new JScrollPane(_customList);
        _customPopmenu.add(_customPopupScrollPane);
        // Replaces the down-arrow action; with a CustomComboBoxUI installed it defers to that UI,
        // otherwise it moves to the next item itself.
        getActionMap().put("selectNext", new CustomDownAction());
    }

    public String getText()
	{
		return _comboEditorField.getText();
	}

	public void setText(String toSet)
	{
		_comboEditorField.setText(toSet);
		_comboEditorField.requestFocus();
	}
	
	public Document getDocument()
	{
		return _comboEditorField.getDocument();
	}

	public boolean isCustomPopupMenuVisible()
	{
		return _customPopmenu.isVisible();
	}
	
	public void setCustomPopupMenuVisible(boolean visibleValue)
	{
		_customPopmenu.setVisible(visibleValue);
	}
	
	public void selectAll()
	{
		_comboEditorField.selectAll();
		_comboEditorField.requestFocus();
	}
	
	public void requestFocus()
	{
		_comboEditorField.requestFocus();
	}
	
	public void setModel(ComboBoxModel model)
	{
		super.setModel(model);
		// Any other model type throws ClassCastException; JComboBox's own constructors call this
		// method, so the model passed to the second constructor must be one too.
		_dcbm = (DefaultComboBoxModel)model;
	}
	
	public void setDefaultDocumentListener()
	{
		_comboEditorField.getDocument().addDocumentListener(this);
	}
	
	public void addActionListener(ActionListener al)
	{
		// Listeners go on the editor field, so they fire when Enter is pressed in the text, not on
		// each selection change of the combo.
		_comboEditorField.addActionListener(al);
	}
	
	public void changedUpdate(DocumentEvent de)
    {
    	// Filtering runs only when the standard popup is closed and the user is not stepping
    	// through the custom list.
    	if(!isPopupVisible() && !_hasEnteredPopup)
	    {
	        _editString = (String)_bcbe.getItem();
	        // Example: with entries "apple", "apricot" and "banana", typing "ap" lists the first
	        // two and opens the popup just below the box; the match is case-sensitive.
	        if(_editString.length() > 0)
	        {
				boolean showPopup;
				String data;
				showPopup = false;
				_listModel.removeAllElements();
				for(int i = 0; i < _dcbm.getSize(); i++ )
				{
					data = (String)_dcbm.getElementAt(i);
					if(data.startsWith(_editString))
					{
						_listModel.addElement(data);
						showPopup = true;
						continue;
					}
				}
				
				if(showPopup)
				{
					// The popup width is fixed to the box's width the first time matches appear;
					// later resizes of the box don't change it.
					if(! _isPopupDimensionSet )
					{
						_isPopupDimensionSet = true;
						_customPopupDimension = new Dimension(getWidth(), 150);
				        _customPopmenu.setPopupSize(_customPopupDimension);
						//refresh the cached model reference
				        _dcbm = (DefaultComboBoxModel)getModel();
					} 
				    if(!_customPopmenu.isVisible())
				    {
				        _customPopmenu.show(this, 0, getHeight());
				    }
				       
					_comboEditorField.requestFocus();
	        		return;
				}
	        }
	        
	        // Reached when the text is empty or nothing matches, so the popup closes.
	        _customPopmenu.setVisible(false);

	    }
    }

    public void insertUpdate(DocumentEvent de)
    {
    	// Once the popup has closed, typing returns to filtering mode.
    	if(! _customPopmenu.isVisible() )
		{
			_hasEnteredPopup = false;
		}
		changedUpdate(de);
    }
    
    public void removeUpdate(DocumentEvent de)
    {
    	if(! _customPopmenu.isVisible() )
		{
			_hasEnteredPopup = false;
		}
		changedUpdate(de);
    }
	
	public void keyTyped(KeyEvent evt){}
    
    public void keyPressed(KeyEvent evt){}
    
    public void keyReleased(KeyEvent evt)
    {
    	if (evt.getKeyCode() == KeyEvent.VK_DOWN || evt.getKeyCode() ==
		KeyEvent.VK_UP)
		{
			// 1 means down and 0 means up.
			int indexUpDown = 1;
			if(evt.getKeyCode() == KeyEvent.VK_UP)
			{
				indexUpDown = 0;
			}
			if(! _comboEditorField.getText().trim().equals(""))
			{
				// The first arrow press enters the list: down highlights the first match and up
				// the last.
				if(!_hasEnteredPopup)
				{
					_hasEnteredPopup = true;
					int i = 0;
					if(indexUpDown == 0)
						i = _listModel.getSize() - 1;
					setJListSelection(i);
				}
				else
				{
					int i = _customList.getSelectedIndex() + 1;
					if(indexUpDown == 0)
						i = _customList.getSelectedIndex() - 1;
					// Example: with 3 matches and index 2 highlighted, down gives 3, which is out
					// of range, so the typed text is put back and the highlight cleared; up from
					// index 0 gives -1 and does the same.
					if(i >= _listModel.getSize() || i <= -1)
					{
						_hasEnteredPopup = false;
						_bcbe.setItem(_editString);	//commit edit string so far
						i = -1; //clear JList selection
					}
					setJListSelection(i);
				}
			}
		}
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
	{
    		// Opening the standard drop-down hides the custom popup, so the two never show at
    		// once.
    		if(_customPopmenu.isVisible())
    		{
    			_customPopmenu.setVisible(false);
    		}
	}
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme){};
	
	public void popupMenuCanceled(PopupMenuEvent pme){};
	
	private int getIndex(String toFind)
	{
		// Returns the model index of the first entry equal to the text, or -1 when there is none.
		int result = -1;
		for(int i = 0; i < _dcbm.getSize(); i++ )
		{
			if(((String)_dcbm.getElementAt(i)).equals(toFind))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	private void setJListSelection(final int index)
	{
		// Runs later on the event thread, after the current key event has been handled.
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				if(index != -1)
				{
					_customList.setSelectedIndex(index);
				}
				else
				{
					_customList.clearSelection();
				}
				
				if(index != -1)
				{
					// The highlighted text is looked up in the full model and that entry is
					// selected, which also writes it into the editor; with _hasEnteredPopup set,
					// this doesn't refilter.
					String item = (String)_customList.getSelectedValue();
					setSelectedIndex(-1);
					setSelectedIndex(getIndex(item));
				}
			}});
	}

	class CustomComboBoxUI extends BasicComboBoxUI
	{
		/**
		 * Overriding it here makes the protected method callable from this package, as
		 * CustomDownAction does.
		 */
		protected void selectNextPossibleValue()
		{
			super.selectNextPossibleValue();
		}
	
	}

	static class CustomDownAction extends AbstractAction
	{
		/**
		 * Bound to "selectNext" in initialize; it acts only while the standard popup is open,
		 * defers to a CustomComboBoxUI when one is installed, and otherwise moves one item down,
		 * stopping at the last.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			final JComboBox box = (JComboBox)evt.getSource();
			if (box.isEnabled() && box.isShowing())
			{
				if (box.isPopupVisible()) 
				{
					if (box.getUI() instanceof CustomComboBoxUI)
					{
						((CustomComboBoxUI)box.getUI()).selectNextPossibleValue();
					}
					else if (box.getSelectedIndex() < box.getItemCount() - 1)
					{
						box.setSelectedIndex(box.getSelectedIndex() + 1);
					}
				} 
			}
		}
	}

}
