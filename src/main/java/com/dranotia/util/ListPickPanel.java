package com.dranotia.util;

import com.dranotia.markvision.taskprovision.Task;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel to display two columns of list items.
 * One column is displayed on the left, one on the right.  In between the lists are up to four
 * buttons to allow movement of items from one list to the other list.
 */

public class ListPickPanel extends JPanel
{
    static final Font BUTTON_FONT = new Font( "SansSerif", Font.BOLD, 12 );
    //
    // public statics
    //
    /**
     * Constant used to include an "add" button on the add panel
     */
    public static final int ADD_BIT = 1;
    /**
     * Constant used to include an "remove" button on the add panel
     */
    public static final int REMOVE_BIT = 2;
    /**
     * Constant used to include an "Add All" button on the add panel
     */
    public static final int ADDALL_BIT = 4;
    /**
     * Constant used to include an "Remove All" button on the add panel
     */
    public static final int REMOVEALL_BIT = 8;
    /**
     * Convenience constant if all buttons are to be displayed on the panel
     */
    public static final int ALLBUTTON_BITS = 255;

    /**
     * Constant for the location of the left list
     */
    public static final int LEFT = 1;
    /**
     * Constant for the location of the right list
     */
    public static final int RIGHT = 2;

    //
    // instance vars
    //

    LabelResource _labels = LabelResourceManager.getLabelResource( "Label" );
    MVPList _leftList;
    MVPList _rightList;
    MVPLabel _leftLabel;
    MVPLabel _rightLabel;
    int _buttonFlags;
    MVPButton _addButton;
    MVPButton _addAllButton;
    MVPButton _removeButton;
    MVPButton _removeAllButton;
    Vector _orgLeftData = new Vector();
    Vector _orgRightData = new Vector();
    Vector _listeners = new Vector();
    Vector _selectionListeners = new Vector();
    JPanel _buttonPane = new JPanel();
    FixedWidthScrollPane _leftPane;
    FixedWidthScrollPane _rightPane;
    JPanel _rightListPanel;
    Vector _customTasks;


    //
    // public methods
    //

    /**
     * Adds an item to the left list.
     */


    public void addItemToLeft(Object item)
    {
        // record the item as original data so it is not reported as newly added
        _orgLeftData.addElement( item );
        onAddItemToLeft( item );
    } // addItemToLeft


    /**
     * Adds an item to the right list.
     */

    public void addItemToRight (Object item )
    { 
        // record the item as original data so it is not reported as newly added
        _orgRightData.addElement( item );
        onAddItemToRight( item );
    } // addItemToRight


    /**
     * Adds a ListPickPanelListener to this ListPickPanel
     * <p>
     * Note that this could cause calls to itemAdded if there are items before
     * this listener is added.  If these calls are not desired, you should
     * call setRightList() after adding the listener
     */

    public void addListener (ListPickPanelListener listener )
    { 
        // when we listen for the first time, handle any items that 
        // have already been added or removed from right list
        Enumeration addeds = getItemsAddedToRight().elements();
        while( addeds.hasMoreElements() )
        {
            listener.itemAdded( this, addeds.nextElement() );
        } // while
        // Items that gained a place on the left are ones moved out of the right list, so they are
        // reported as removals.
        Enumeration removeds = getItemsAddedToLeft().elements();
        while( removeds.hasMoreElements() )
        {
            listener.itemRemoved( this, removeds.nextElement() );
        } // while

        _listeners.addElement( listener );
    } // addListener


    /**
     * Add a selection listener.
     */

    public void addSelectionListener( ListPickPanelSelectionListener listener )
    {
        _selectionListeners.addElement( listener );
    } // addSelectionListener
    
    
    /**
     * Returns items added to the left since first created or latest setLeftList().
     */

    public Vector getItemsAddedToLeft()
    {
        Vector items = new Vector();
        ListModel model = _leftList.getModel();
        for ( int i = 0; i < model.getSize(); i++ )
        {
            Object obj = model.getElementAt( i );
            // Membership uses equals, so an item equal to an original one is never reported as
            // added, even if it is a different instance.
            if ( !_orgLeftData.contains( obj ) )
            {
                items.addElement( obj );
            }
        } // for
                
        return items;
    } // getItemsAddedToLeft
    
    
    /**
     * Returns items added to the right since first created or latest setRightList().
     */

    public Vector getItemsAddedToRight()
    {
        Vector items = new Vector();
        ListModel model = _rightList.getModel();
        for ( int i = 0; i < model.getSize(); i++ )
        {
            Object obj = model.getElementAt( i );
            if ( !_orgRightData.contains( obj ) )
            {
                items.addElement( obj );
            }
        } // for
                
        return items;
    } // getItemsAddedToRight

    
    /**
     * Returns the current left list.
     */

    public MVPList getLeftList()
    {
        return _leftList;
    } // getLeftList
    
    
    /**
     * Return the list of objects currently in the left list.  Each element will be
     * the instance added to the list, not the result of an object.toString() call.
     *
     * @return a Vector containing the list of objects.
     */

    public Vector getLeftListContents()
    {
        Vector items = new Vector();
        ListModel model = _leftList.getModel();
        for ( int i = 0; i < model.getSize(); i++ )
        {
            items.addElement( model.getElementAt( i ) );
        }
        
        return items;
    } // getLeftListContents
    
    
    /**
     * Returns the current right list.
     */

    public MVPList getRightList()
    {
        return _rightList;
    } // getRightList
    
    
    /**
     * Return the list of objects currently in the right list.  Each element will be
     * the instance added to the list, not the result of an object.toString() call.
     *
     * @return a Vector containing the list of objects.
     */

    public Vector getRightListContents()
    {
        Vector items = new Vector();
        ListModel model = _rightList.getModel();
        for ( int i = 0; i < model.getSize(); i++ )
        {
            items.addElement( model.getElementAt( i ) );
        }
        
        return items;
    } // getRightListContents
    
    
    /**
     * Returns true if the given value is in the left list.
     */

    public boolean leftListContains( Object value )
    {
        return getLeftListContents().contains( value );
    } // leftListContains
    
    
    /**
     * Removes an item from the left list.
     */

    public void removeItemFromLeft(Object item)
    { 
        // Dropping the item from the original data as well keeps it from ever being reported as
        // moved.
        _orgLeftData.removeElement( item );
        onRemoveItemFromLeft( item );
    } // removeItemFromLeft


    /**
     * Removes an item from the right list.
     */

    public void removeItemFromRight(Object item)
    { 
        _orgRightData.removeElement( item );
        onRemoveItemFromRight( item );
    } // removeItemFromRight



    /**
     * Removes a ListPickPanelListener from this ListPickPanel
     */

    public void removeListener (ListPickPanelListener listener )
    { 
        _listeners.removeElement( listener );
    } // removeListener


    /**
     * Remove a selection listener.
     */

    public void removeSelectionListener( ListPickPanelSelectionListener listener )
    {
        _selectionListeners.removeElement( listener );
    } // removeSelectionListener
    
    
    /**
     * Returns true if the given value is in the right list.
     */

    public boolean rightListContains( Object value )
    {
        return getRightListContents().contains( value );
    } // rightListContains

    public void setBackground( Color color )
    {
        super.setBackground( color );
        for ( int i = 0; i < getComponentCount(); i++ )
        {
            setComponentBackground( getComponent( i ), color );
        }
        // The catch covers any NullPointerException from this call.
        try
        {
            _buttonPane.setBackground( color );
        }
        catch ( NullPointerException ignore ) {}
    } // setBackground
    
    
    //-----------------------------------------------------------------------------
    /**
    * Sets the background of a component and its children, leaving buttons unchanged.
    */
    public void setComponentBackground( Component component, Color color )
    {
        // Containers with children get the colour and pass it on to those children. Empty leaves
        // get it unless they are buttons, so buttons keep their own look.
        if ( component instanceof Container && ( ( Container )component ).getComponentCount() > 0 )
        {
            component.setBackground( color );
            for ( int i = 0; i < ( ( Container )component ).getComponentCount(); i++ )
            {
                setComponentBackground( ( ( Container )component ).getComponent( i ), color );
            }
            
            return;
        }
        
        if ( !( component instanceof JButton ) ) component.setBackground( color );
    } // setComponentBackground
    
    /**
     * Sets the tasks that may not be moved out of the right list.
     * 
     * @param customTasks 
     */
    public void setCustomizableTasks( Vector customTasks )
    {
    	// The vector is kept by reference, and the rules read it each time they run. A null or
    	// empty vector turns all custom-task rules off.
    	_customTasks = customTasks;
    }
    
    /**
     * Sets whether or not the panel is enabled.
     */

    public void setEnabled( boolean enabled )
    {
    	
        // The remove-button flags are worked out before the widgets are updated, so the new state
        // keeps the custom-task rules.
        super.setEnabled( enabled );
        
        boolean removeEnabled = true;
        boolean removeAllEnabled = true;
        Object o = _rightList.getSelectedValue();
        // Every selected value is checked, so a multi-selection holding a custom task leaves
        // Remove disabled.
        Object sel[] = _rightList.getSelectedValues();
        for ( int i = 0; i < sel.length; i++ )
        {
        	if ( sel[i] instanceof Task && _customTasks != null && _customTasks.contains( sel[i] ) ) removeEnabled = false;
        }
        if ( o instanceof Task )
        {
        	Task task = ( Task )o;
        	if ( _customTasks != null && _customTasks.size() > 0 )
        	{
        		if ( _customTasks.contains( task ) ) removeEnabled = false;
                // Remove All is disabled when there are at least as many custom tasks as
                // right-list entries. The data listener below uses equality instead.
                if ( _customTasks.size() >= _rightList.getModel().getSize() ) removeAllEnabled = false;
        	}
        }

        _leftLabel.setEnabled( enabled );
        _rightLabel.setEnabled( enabled );
        _leftList.setEnabled( enabled );
        _rightList.setEnabled( enabled );
        
        // Change the border text color to indicate enabled status.
        ( ( TitledBorder )getBorder() ).setTitleColor( ( enabled ? Color.black : Color.gray ) );
        
        if ( ( _buttonFlags & ADD_BIT ) != 0 )
        {
             // Each button is enabled only if the panel is enabled and its action has something to
             // act on.
             _addButton.setEnabled( enabled && !_leftList.isSelectionEmpty() );
        }
        if ( ( _buttonFlags & ADDALL_BIT ) != 0 )
        {
            _addAllButton.setEnabled( enabled && _leftList.getModel().getSize() != 0 );
        }
        if ( ( _buttonFlags & REMOVE_BIT ) != 0 )
        {
            _removeButton.setEnabled( enabled && !_rightList.isSelectionEmpty() && removeEnabled );
        }
        if ( ( _buttonFlags & REMOVEALL_BIT ) != 0 )
        {
            _removeAllButton.setEnabled( enabled && _rightList.getModel().getSize() != 0 && removeAllEnabled );
        }
    } // setEnabled
    
    /**
     * Sets the label above the left list.
     */

    public void setLeftLabel(String label)
    {
        _leftLabel.setText( label );
        _leftLabel.invalidate();
        _leftLabel.revalidate();
        _leftLabel.repaint();
    } // setLeftLabel

    
    /**
     * Fills the left side list.
     */

    public void setLeftList(Vector l)
    {
        // remove current list
        ListModel model = _leftList.getModel();
        // Items are always removed from index 0 until the model is empty, because the model
        // shrinks with each removal. No listener is notified during this.
        while ( model.getSize() > 0 )
        {
            onRemoveItemFromLeft( model.getElementAt(0) );
        }
        
        // add new items
        Enumeration list = l.elements();
        while( list.hasMoreElements() )
        {
            onAddItemToLeft( list.nextElement() );
        }
       
      // put a copy of the list in so when we save it, we can test for changes
        _orgLeftData = (Vector)l.clone(); 

    } // setLeftList


    /**
     * Sets the label above the right list.
     */

    public void setRightLabel( String label )
    {
        _rightLabel.setText( label );
        _rightLabel.invalidate();
        _rightLabel.revalidate();
        _rightLabel.repaint();
    } // setRightLabel
    

    /**
     * Fills the right side list.
     */

    public void setRightList(Vector l)
    {
        // remove current list
        ListModel model = _rightList.getModel();
        while ( model.getSize() > 0 )
        {
            onRemoveItemFromRight( model.getElementAt(0) );
        }
        
        // add new items
        Enumeration list = l.elements();
        while( list.hasMoreElements() )
        {
            onAddItemToRight( list.nextElement() );
        }
        
        // put a copy of the list in so when we save it, we can test for changes
        _orgRightData = (Vector)l.clone(); 

    } // setRightList


    //
    // protected methods
    //

    /**
     * Returns the ListModel to be use for the left list.
     * This defaults to use a SortedListModel for the model, but can be overridden if the 
     * user does not want the model sorted or wants a different default model.
     */

    protected ListModel getLeftListModel()
    { 
        // The onAdd and onRemove helpers cast to SortedListModel, so an override must return one
        // or also override those helpers.
        return new SortedListModel();
    } // getLeftListModel
    
    /**
     * Returns the ListModel to be use for the right list.
     * This defaults to use a SortedListModel for the model, but can be overridden if the 
     * user does not want the model sorted or wants a different default model.
     */

    protected ListModel getRightListModel()
    {
        return new SortedListModel();
    } // getRightListModel


    /**
     * Called when the add button is pressed.
     */

    protected void onAdd()
    {
        // The selection is copied before it is cleared, because moving items changes the model and
        // would shift the selected indices.
        Object o[] = _leftList.getSelectedValues();
        _leftList.clearSelection();
        
        for ( int i = 0; i < o.length; i++ )
        {
            // Each item is added to the right before it is removed from the left, and listeners
            // hear about it only after both lists are updated.
            onAddItemToRight( o[i] );
            onRemoveItemFromLeft( o[i] );
            Enumeration list = _listeners.elements();
            while( list.hasMoreElements() )
            {
                ListPickPanelListener l = (ListPickPanelListener)list.nextElement();
                l.itemAdded( this, o[i] );
            }
        }
    } // onAdd


    /**
     * Called when the add all button is pressed.
     */

    protected void onAddAll()
    {
        _leftList.clearSelection();
        ListModel model = _leftList.getModel();
        // This always takes index 0, because each move shrinks the left model by one.
        while ( model.getSize() > 0 )
        {
            Object o = model.getElementAt(0);
            onAddItemToRight( o );
            onRemoveItemFromLeft( o );
            Enumeration list = _listeners.elements();
            while( list.hasMoreElements() )
            {
                ListPickPanelListener l = (ListPickPanelListener)list.nextElement();
                l.itemAdded( this, o );
            }
        }
    } // onAddAll


    /**
     * Called when an item is added to the left list.
     * If the left list model requires the item be handled differently, the default
     * action can be sublcassed.
     */

    protected void onAddItemToLeft(Object item)
    {
        ( ( SortedListModel )_leftList.getModel() ).addItem( item );
    } // onAddItemToLeft


    /**
     * Called when an item is added to the right list.
     * If the right list model requires the item be handled differently, the default
     * action can be sublcassed.
     */

    protected void onAddItemToRight(Object item)
    {
        ( ( SortedListModel )_rightList.getModel() ).addItem( item );
    } // onAddItemToRight


    /**
     * Called when the remove button is pressed.
     */

    protected void onRemove()
    {
        // Unlike the double-click path, the Remove button path checks no custom tasks here. It
        // relies on the button being disabled while a custom task is selected.
        Object o[] = _rightList.getSelectedValues();
        _rightList.clearSelection();
        
        for ( int i = 0; i < o.length; i++ )
        {
            onAddItemToLeft( o[i] );
            onRemoveItemFromRight( o[i] );
            Enumeration list = _listeners.elements();
            while( list.hasMoreElements() )
            {
                ListPickPanelListener l = (ListPickPanelListener)list.nextElement();
                l.itemRemoved( this, o[i] );
            }
        }
    } // onRemove
    
    


    /**
     * Called when the remove all button is pressed.
     */

    protected void onRemoveAll()
    {
        _rightList.clearSelection();
        ListModel model = _rightList.getModel();
        int i = 0;
        // The loop ends once the right model is empty. When custom tasks remain, i moves past them
        // and getElementAt eventually fails at the end of the model. The catch below turns that
        // into the normal exit, so every custom task stays in the right list.
        while ( model.getSize() > 0 )
        {
            try
            {
                Object o = model.getElementAt(i);
                
                // custom tasks stay in the right list; skip past them
                boolean customize = true;
                if ( _customTasks != null && _customTasks.size() > 0 && o instanceof Task
                        && _customTasks.contains( o ) )
                {
                    customize = false;
                    // A skipped custom task keeps its place, so the next candidate is at index i.
                    // A moved item shrinks the model instead, and i stays put.
                    i++;
                }
                
                if ( customize )
                {
                    onAddItemToLeft( o );
                    onRemoveItemFromRight( o );
                    Enumeration list = _listeners.elements();
                    while( list.hasMoreElements() )
                    {
                        ListPickPanelListener l = (ListPickPanelListener)list.nextElement();
                        l.itemRemoved( this, o );
                    }
                }
            }
            catch ( Exception e )
            {
                // This is reached when i runs past the remaining custom tasks. Any items already
                // moved stay moved, and listeners have already been told about them.
                return;
            }
	    }
	} // onRemoveAll

    /**
     * Called when an item is removed from the left list.
     * If the left list model requires the item be handled differently, the default
     * action can be sublcassed.
     */

    protected void onRemoveItemFromLeft(Object item)
    {
        ( ( SortedListModel )_leftList.getModel() ).removeItem( item );
    } // onRemoveItemFromLeft


    /**
     * Called when an item is removed from the right list.
     * If the right list model requires the item be handled differently, the default
     * action can be sublcassed.
     */

    protected void onRemoveItemFromRight(Object item)
    { 
        ( ( SortedListModel )_rightList.getModel() ).removeItem( item );
    } // onRemoveItemFromRight
    
    
    //
    // constructors
    //

    /**
     * Creates a new ListPickPanel with the given values.
     *
     * @param titleLabel    the title that will be enclosed in a box around this panel
     * @param leftLabel     the title of the left list
     * @param rightLabel    the title of the right list
     * @param buttonFlags   the buttons to be allowed
     * @param leftHelpKey   the key for the left help label, null if no help
     * @param rightHelpKey  the key for the right help label, null if no help
     */

    public ListPickPanel( String titleLabel, String leftLabel, String rightLabel, int buttonFlags, String leftHelpKey, String rightHelpKey)
    {
        super();

        setLayout( new GridBagLayout() );
        String title = _labels.getString( titleLabel );
        // A title that starts and ends with three asterisks is shown as an empty title.
        if( title.startsWith("***") && title.endsWith("***") )
        {
            title = "";
        }
        setBorder( BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(), title ) );
        GridBagConstraints c = new GridBagConstraints();
    
        // This must be set before any listener below reads the flags. Buttons whose bit is absent
        // stay null, so every use of a button is guarded by its bit.
        _buttonFlags = buttonFlags;
        
        //
        // do the left label
        //

        _leftLabel = new MVPLabel( leftLabel );
        c.gridx = 0; c.weightx = 1; c.gridy = 0; c.weighty = 0; c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets( 0, 0, 5, 0 );
        add( _leftLabel, c );
        if( leftHelpKey != null )
        {
            // The help button takes column 1, next to the label in column 0.
            c.gridx+=1; c.weightx = 0; c.fill = GridBagConstraints.NONE; c.insets = new Insets( 0, 5, 5, 0 );
            MVPHelpButton b = new MVPHelpButton( _leftLabel, leftHelpKey );
            add( b, c );
        }



        //
        // do the left list
        //

        _leftList = new MVPList( getLeftListModel() );
        _leftLabel.setLabelFor( _leftList );

        AccessibilityHelper.setAccessibleDescription( leftLabel, _leftList );

        _leftList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        _leftList.addListSelectionListener( 
            new ListSelectionListener() 
            {
                
                public void valueChanged( ListSelectionEvent e )
                {
                    // The button exists only when its bit is set, and it also follows the panel's
                    // own enabled state.
                    if ( ( _buttonFlags & ADD_BIT ) != 0 )
                    {
                        _addButton.setEnabled( isEnabled() && !_leftList.isSelectionEmpty() );
                    }

                    // notify anyone listening for selection process
                    Enumeration list = _selectionListeners.elements();
                    while( list.hasMoreElements() )
                    {
                        ListPickPanelSelectionListener l = (ListPickPanelSelectionListener)list.nextElement();
                        l.valueChanged( ListPickPanel.this, LEFT, e );
                    }
                }
                
            }
        );
        // handle double clicks
        _leftList.setDoubleClickAction( 
            new AbstractAction("doubleClick") 
            { 
                
                public void actionPerformed(ActionEvent e) 
                { 
                    onAdd(); 
                } 
            } 
        ); 
            


        _leftList.getModel().addListDataListener( 
            new ListDataListener()
            {
                
                public void intervalAdded( ListDataEvent e )
                {
                    contentsChanged( e );
                }
                
                public void intervalRemoved( ListDataEvent e )
                {
                    contentsChanged( e );
                }
                
                public void contentsChanged( ListDataEvent e )
                {
                    if ( (_buttonFlags & ADDALL_BIT) != 0 )
                    {
                        // This runs on every add, remove or change in the left model, so Add All
                        // is disabled as soon as the list empties.
                        _addAllButton.setEnabled( isEnabled() && _leftList.getModel().getSize()>0 );
                    }
                }
            }
        );
        // handle keystrokes for selection
        _leftList.addKeyListener( 
            new KeyAdapter() 
            {
                
                public void keyPressed( KeyEvent e )
                {
                    // Arrow keys and modified keystrokes are left to the list's own handling.
                    if( !_leftList.isEnabled() ||
                        e.getKeyCode() == KeyEvent.VK_UP ||
                        e.getKeyCode() == KeyEvent.VK_DOWN ||
                        e.isAltDown() ||
                        e.isControlDown() ||
                        e.isMetaDown() )
                    {
                        return;
                    }
                        
                    int selectedIndex = _leftList.getSelectedIndex();
                    ListModel model = _leftList.getModel();
                    String key = e.getKeyChar()+"";
                    key = key.toLowerCase();
                    int i;
                    // Type-ahead searches from the item after the current selection to the end,
                    // then wraps around to the start. With no selection, selectedIndex is -1, so
                    // the first pass starts at 0 and the second does nothing.
                    for( i=selectedIndex+1; i<model.getSize(); i++ )
                    {
                        if( model.getElementAt( i ).toString().toLowerCase().startsWith( key ) )
                        {
                            _leftList.setSelectedIndex( i );
                            _leftList.ensureIndexIsVisible( i );
                            // The event is consumed only when a match is found, so an unmatched
                            // key still reaches the list's default handling.
                            e.consume();
                            return;
                        }
                    }
                    for( i=0; i<selectedIndex; i++ )
                    {
                        if( model.getElementAt( i ).toString().toLowerCase().startsWith( key ) )
                        {
                            _leftList.setSelectedIndex( i );
                            _leftList.ensureIndexIsVisible( i );
                            e.consume();
                            return;
                        }
                    }
                    
                }
            } 
        );

        _leftPane = new FixedWidthScrollPane( _leftList );

        // The list spans columns 0 and 1, below the label and any help button.
        c.gridx = 0; c.weightx = 1; c.gridy++; c.weighty = 1; c.gridwidth = 2;
                    c.fill = GridBagConstraints.BOTH; c.insets = new Insets( 0, 0, 0, 0 );
        add( _leftPane, c );


        //
        // do the add/remove buttons
        //

        _buttonPane = new JPanel( new GridLayout( 0, 1, 2, 2 ) );

        if ( ( _buttonFlags & ADD_BIT ) != 0 )
        {
            _addButton = new MVPButton( "MoveSelectedItemRight" );
            _addButton.setEnabled( false );
            _addButton.setFont( BUTTON_FONT );
            _addButton.addActionListener( 
                new ActionListener() 
                { public void actionPerformed( ActionEvent e ) { onAdd(); } } 
            );

            _buttonPane.add( _addButton );
        }

        if ((_buttonFlags & ADDALL_BIT) != 0)
        {
            _addAllButton = new MVPButton("MoveAllItemsRight");
            _addAllButton.setEnabled( false );
            _addAllButton.setFont( BUTTON_FONT );
            _addAllButton.addActionListener( 
                new ActionListener() 
                { public void actionPerformed( ActionEvent e ) { onAddAll(); } } 
            );
            
            _buttonPane.add( _addAllButton );
        }

        if ((_buttonFlags & REMOVE_BIT) != 0)
        {
            _removeButton = new MVPButton("MoveSelectedItemLeft");
            _removeButton.setEnabled( false );
            _removeButton.setFont( BUTTON_FONT );
            _removeButton.addActionListener( 
                new ActionListener() 
                { public void actionPerformed( ActionEvent e ) { onRemove(); } } 
            );

            _buttonPane.add( _removeButton );
        }

        if ((_buttonFlags & REMOVEALL_BIT) != 0)
        {
            _removeAllButton = new MVPButton("MoveAllItemsLeft");
            _removeAllButton.setEnabled( false );
            _removeAllButton.setFont( BUTTON_FONT );
            _removeAllButton.addActionListener( 
                new ActionListener() 
                { public void actionPerformed( ActionEvent e ) { onRemoveAll(); } } 
            );

            _buttonPane.add( _removeAllButton );
        }
        
        // gridx is 0 here, so the button column is 2, spanning both rows between the lists.
        c.gridx+=2; c.gridy=0; c.weightx=0; c.weighty=0; c.gridwidth = 1; c.gridheight = 2;
                    c.anchor=GridBagConstraints.CENTER; c.fill=GridBagConstraints.NONE;
                    c.insets = new Insets( 0, 5, 0, 5 );
        add( _buttonPane, c );


        //
        // do the right label
        //

        _rightLabel = new MVPLabel( rightLabel );
        // The right label sits at column 3, and its help button, if any, at column 4.
        c.gridx+=1; c.weightx = 1; c.gridy = 0; c.weighty = 0; c.gridheight = 1;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets( 0, 0, 5, 0 );
        add( _rightLabel, c );
        if( rightHelpKey != null )
        {
            c.gridx+=1; c.weightx = 0; c.fill = GridBagConstraints.NONE;
                        c.insets = new Insets( 0, 5, 5, 0 );
            MVPHelpButton b = new MVPHelpButton( _rightLabel, rightHelpKey );
            add( b, c );
        }



        //
        // do the right list
        //

        _rightList = new MVPList( getRightListModel() );
        _rightLabel.setLabelFor( _rightList );
        AccessibilityHelper.setAccessibleDescription( rightLabel, _rightList );

        _rightList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        _rightList.addListSelectionListener( 
            new ListSelectionListener() 
            {
                
                public void valueChanged(ListSelectionEvent e)
                {
                    if ((_buttonFlags & REMOVE_BIT) != 0)
                    {
                        // custom tasks may not be removed
                        boolean removeEnabled = true;
                        // The source is the right list, so this reads the same selection as
                        // _rightList.
                        Object sel[] = ( ( MVPList ) e.getSource() ).getSelectedValues();
                        for ( int i = 0; i < sel.length; i++ )
                        {
                            Object o = sel[i];
                            if ( o instanceof Task )
                            {
                                Task task = ( Task )o;
                                if ( _customTasks != null && _customTasks.size() > 0 )
                                {
                                    if ( _customTasks.contains( task ) ) removeEnabled = false;
                                }
                            }
                        }
                        _removeButton.setEnabled( isEnabled() && !_rightList.isSelectionEmpty() && removeEnabled );
                    }
                    
                    // notify anyone listening for selection process
                    Enumeration list = _selectionListeners.elements();
                    while( list.hasMoreElements() )
                    {
                        ListPickPanelSelectionListener l = (ListPickPanelSelectionListener)list.nextElement();
                        l.valueChanged( ListPickPanel.this, RIGHT, e );
                    }
                }
            }
        );
        // handle double clicks
        _rightList.setDoubleClickAction( 
            new AbstractAction("doubleClick") 
            { 
                
                public void actionPerformed(ActionEvent e) 
                { 
                    // custom tasks may not be removed
                    boolean removeEnabled = true;
                    // Double-click repeats the Remove button's custom-task check, because the
                    // action can run even while the button is disabled.
                    Object o = _rightList.getSelectedValue();
                    if ( o instanceof Task )
                    {
                        Task task = ( Task )o;
                        if ( _customTasks != null && _customTasks.size() > 0 )
                        {
                            if ( _customTasks.contains( task ) ) removeEnabled = false;
                        }
                    }
                    if ( removeEnabled ) onRemove();
                } 
            } 
        ); 

        _rightList.getModel().addListDataListener( 
            new ListDataListener()
            {
                
                public void intervalAdded( ListDataEvent e )
                {
                    contentsChanged( e );
                }
                
                public void intervalRemoved( ListDataEvent e )
                {
                    contentsChanged( e );
                }
                
                public void contentsChanged( ListDataEvent e )
                {
                    if ( (_buttonFlags & REMOVEALL_BIT) != 0 )
                    {
                        // nothing to remove if only custom tasks remain
                        boolean removeAllEnabled = true;
                        if ( _customTasks != null && _customTasks.size() > 0 )
                        {
                            // Remove All is disabled when every right-list entry could be a custom
                            // task. This compares counts only, not membership.
                            if ( _customTasks.size() == _rightList.getModel().getSize() ) removeAllEnabled = false;
                        }
                        _removeAllButton.setEnabled( isEnabled() && _rightList.getModel().getSize() > 0 && removeAllEnabled );
                    }
                }
            }
        );
        // handle keystrokes for selection
        _rightList.addKeyListener( 
            new KeyAdapter() 
            {
                
                public void keyPressed( KeyEvent e )
                {
                    if( !_rightList.isEnabled() ||
                        e.getKeyCode() == KeyEvent.VK_UP ||
                        e.getKeyCode() == KeyEvent.VK_DOWN ||
                        e.isAltDown() ||
                        e.isControlDown() ||
                        e.isMetaDown() )
                    {
                        return;
                    }
                        
                    int selectedIndex = _rightList.getSelectedIndex();
                    ListModel model = _rightList.getModel();
                    String key = e.getKeyChar()+"";
                    key = key.toLowerCase();
                    int i;
                    // This is the same wrap-around type-ahead as the left list, case-insensitive
                    // on toString().
                    for( i=selectedIndex+1; i<model.getSize(); i++ )
                    {
                        if( model.getElementAt( i ).toString().toLowerCase().startsWith( key ) )
                        {
                            _rightList.setSelectedIndex( i );
                            _rightList.ensureIndexIsVisible( i );
                            e.consume();
                            return;
                        }
                    }
                    for( i=0; i<selectedIndex; i++ )
                    {
                        if( model.getElementAt( i ).toString().toLowerCase().startsWith( key ) )
                        {
                            _rightList.setSelectedIndex( i );
                            _rightList.ensureIndexIsVisible( i );
                            e.consume();
                            return;
                        }
                    }
                    
                }
            } 
        );

        _rightPane = new FixedWidthScrollPane( _rightList );

        // The column is set directly to 3, because gridx may have moved on to the help button.
        c.gridx = 3; c.weightx = 1; c.gridy++; c.weighty = 1; c.gridwidth = 2;
                c.fill = GridBagConstraints.BOTH; c.insets = new Insets( 0, 0, 0, 0 );
        add( _rightPane, c );

    }


    /** 
     * Creates a ListPickPanel with the given title, list labels and buttons,
     * without help buttons.
     */
    public ListPickPanel( String titleLabel, String leftLabel, String rightLabel, int buttonFlags )
    {
        this( titleLabel, leftLabel, rightLabel, buttonFlags, null, null );
    } // ListPickPanel
    
    
    /** 
     * Creates a ListPickPanel with the given title and list labels.
     * All of the buttons are there.
     */
    public ListPickPanel( String titleLabel, String leftLabel, String rightLabel )
    {
        this( titleLabel, leftLabel, rightLabel, ALLBUTTON_BITS, null, null );
    } // ListPickPanel
    
    
    /** 
     * Creates a ListPickPanel without a title, using the given list labels.
     * All of the buttons are there.
     */
    public ListPickPanel( String leftLabel, String rightLabel )
    {
        this( "", leftLabel, rightLabel, ALLBUTTON_BITS, null, null );
    } // ListPickPanel
    
    
    /** 
     * Creates a ListPickPanel with the given title and empty list labels.
     * All of the buttons are there.
     */
    public ListPickPanel( String titleLabel )
    {
        this( titleLabel, "", "", ALLBUTTON_BITS, null, null );
    } // ListPickPanel
    
    
    /** 
     * Creates a ListPickPanel without title or list labels.
     * All of the buttons are there.
     */
    public ListPickPanel()
    {
        this( "", "", "", ALLBUTTON_BITS, null, null );
    } // ListPickPanel
    
    
//-----------------------------------------------------------------------------
    
    /**
    * Version of FixedWidthScrollPane that can be fixed width when used as a component of ListPickPanel
    */
    class FixedWidthScrollPane extends JScrollPane
    {
    
    
        /**
         * These stay null until first requested after both panes exist.
         */
        Dimension _maximumSize;
        Dimension _minimumSize;
        Dimension _preferredSize;
    
        
        
        /**
         * Create a new FixedWidthScrollPane, passing through to super()
         */   
        protected FixedWidthScrollPane( MVPList list )
        {
            super( list );
            _maximumSize = null;
            _minimumSize = null;
            _preferredSize = null;
        
            // An X alignment of 0 aligns the pane to the left edge.
            setAlignmentX( 0 );
        }
        
        
        
        /**
         * Get the maximum size.
         * @return the maximum size in a Dimension
         */
        public Dimension getMaximumSize()
        {
           // Until both panes exist there is nothing to share, so the pane falls back to its own
           // size. This is the case while the constructor builds the left pane, since _rightPane
           // is still null then.
           if ( _leftPane == null || _rightPane == null )
            {
                // if not yet created, call super
                return super.getMaximumSize();
            }
            // The combined size is worked out once and cached; later changes to either list's
            // contents do not widen it. Example: left maximum 200x300 and right maximum 150x400
            // give 200x400 to both panes.
            if ( _maximumSize == null )
            {
                // use the larger of both
                Dimension lmax = _leftPane.getSuperMaximumSize();
                Dimension rmax = _rightPane.getSuperMaximumSize();
                
                _maximumSize = new Dimension(
                    ( lmax.width > rmax.width ? lmax.width : rmax.width ), 
                    ( lmax.height > rmax.height ? lmax.height : rmax.height ) );

            }
            return _maximumSize;
        }
        
        
        
        /**
         * Get the minimum size.
         * @return the minimum size in a Dimension
         */
        public Dimension getMinimumSize()
        {
            if ( _leftPane == null || _rightPane == null )
            {
                // if not yet created, call super
                return super.getMinimumSize();
            }
            // This uses the same once-only, larger-of-both rule as the maximum size, so both lists
            // keep one minimum width.
            if ( _minimumSize == null )
            {
                // use the larger of both
                Dimension lmin = _leftPane.getSuperMinimumSize();
                Dimension rmin = _rightPane.getSuperMinimumSize();
                
                _minimumSize = new Dimension(
                    ( lmin.width > rmin.width ? lmin.width : rmin.width ), 
                    ( lmin.height > rmin.height ? lmin.height : rmin.height ) );

            }
            return _minimumSize;
        }
        
        
        /**
         * Get the preferred size.
         * @return the preferred size in a Dimension
         */
        public Dimension getPreferredSize()
        {
            if ( _leftPane == null || _rightPane == null )
            {
                // if not yet created, call super
                return super.getPreferredSize();
            }
             // Both panes report the same preferred size, so the two lists come out equally wide
             // whatever their contents.
             if ( _preferredSize == null )
            {
                // use the larger of both
                Dimension lpref = _leftPane.getSuperPreferredSize();
                Dimension rpref = _rightPane.getSuperPreferredSize();
                
                _preferredSize = new Dimension(
                    ( lpref.width > rpref.width ? lpref.width : rpref.width ), 
                    ( lpref.height > rpref.height ? lpref.height : rpref.height ) );

            }
            return _preferredSize;
        }
        
        
        /**
         * Get the superclass maximum size.
         * @return the superclass's maximum size in a Dimension
         */
        protected Dimension getSuperMaximumSize()
        {
            // This returns the cached combined size once it is set, so each pane reports the same
            // value from then on. It never calls back into getMaximumSize, which keeps the two
            // panes from asking each other in a loop.
            if ( _maximumSize == null )
            {
                return super.getMaximumSize();
            }
            return _maximumSize;
        }
        
        
        /**
         * Get the superclass minimum size.
         * @return the superclass's minimum size in a Dimension
         */
        protected Dimension getSuperMinimumSize()
        {
            if ( _minimumSize == null )
            {
                return super.getMinimumSize();
            }
            return _minimumSize;
        }
        
        
        /**
         * Get the superclass preferered size.
         * @return the superclass's preferred size in a Dimension
         */
        protected Dimension getSuperPreferredSize()
        {
            if ( _preferredSize == null )
            {
                return super.getPreferredSize();
            }
            return _preferredSize;
        }
    
    } // class FixedWidthScrollPane

} // class ListPickPanel
