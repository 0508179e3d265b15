/*
 * Builds the tree node for one device policy setting: a checkbox, a label and a control laid out
 * in a GridBag panel that serves as the node's renderer. The constructor picks the control in one
 * of three ways: a class named in configuration under "<key>.proxy", a permit or destinations
 * composite control backed by a table panel when the command type is "Composite", or one from the
 * ControlFactory. Changes from the control arrive in actionPerformed, and table edits arrive
 * through settingsChanged. There the node caches the control's value, ticks the checkbox, updates
 * the warning icon, re-evaluates the root's completeness and notifies the outer listener.
 * getSettings writes the cached value out only while the checkbox is ticked, and updateSettings
 * pushes incoming values back into the control with this node's listening suspended.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.device.settings.DestinationSettingsTable;
import com.dranotia.clientui.device.settings.PermitSettingsTable;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPHelpButton;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;

/**
 * Display node's UI which provides renderer, label, checkbox and controls.
 * Implements it's own event handling.  When a control is updated, it assumes
 * that the user is expressing an interest in the parent setting, so it turns
 * on that setting's checkbox for the user.
 */
class PolicyNode extends Node implements ActionListener, CompositeSettingsListener
{
 	/**************************************************************
	 * instance data
	 **************************************************************/
   /* Retrieve the Characteristic resource bundle that the MapElem data will
    * use to create a composite string.
    */
    static ConfigResource _charac = ConfigResourceManager.
        getConfigResource(new String[] {"Characteristic", "Products"});
    /**
     * Holds the "SettingsPanel.settings.<product>.<setting>" entries (".proxy", ".proxydata",
     * ".helpID") that the constructor reads to build the control and help button.
     */
    public static ConfigResource _core = ConfigResourceManager.
        getConfigResource("Core");

	/**
	 * Stays null if the image fails to load; setIcon(null) then simply shows no icon in the
	 * warning cases.
	 */
	public static ImageIcon WARNING_ICON;
	/**
	 * setting's checkbox
	 */
	JCheckBox _checkBox;
	/**
	 * Label text is resolved in the constructor; getRenderer recolours it red on white while the
	 * node is in error.
	 */
	JLabel _label;
    boolean _isInError = false;
	/**
	 * control used to retrieve and present setting info as well as modify it
	 */
	Control _control;
    /**
     * Last value read from the control or received through updateSettings; it starts as the
     * default and survives unticking, so re-ticking restores it into the control.
     */
    Element _currentValue;
	/**
	 * Derived in the constructor from the capability's "default" child; null when there is none.
	 */
	Element _defaultValue;
	/**
	 * Outer listener notified after each user-visible change, so it can treat the setting as
	 * turned on.
	 */
	ActionListener _listener;
	/**
	 * Only assigned for composite settings (a PermitSettingsTable or DestinationSettingsTable);
	 * the toggle button adds it to or removes it from the renderer.
	 */
	JPanel _tablePanel;
	OutputConduit _conduit;
	HashMap _mapComposite = new HashMap();
	/**
	 * Shared by the constructor and addTable; gridy keeps growing, so each addTable call places
	 * the table one row lower than the previous one.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();

	/**
	 * Runs once per class load, so every node shares one icon instance.
	 */
	static
	{
		try
		{
			WARNING_ICON = new ImageIcon(
				ImageLoader.getImage("/graphics/yellow.gif"));
		}
		catch (IOException e)
		{
			System.out.println("Error loading warning icon");
		}
	}


	/**
	 * Reads the value only once the control reports itself initialized; before that the previous
	 * _currentValue is kept, so a half-filled control does not erase the cached value.
	 */
	public void actionPerformed(ActionEvent e)
	{

		if (_control.isInitialized())
		{
			_currentValue = _control.getCurrentValue();
		}

       if(isComplete()) {
            _label.setIcon(null);
        }
		else
		{
			_label.setIcon(WARNING_ICON);
		}
		
		// Recomputes completeness from the root so the tree-wide state reflects this node; the
		// result is not used here.
		Node root = (Node)_model.getRoot();
		root.isComplete();

        // Any change in the control counts as interest in the setting; setSelected fires the
        // ItemListener (font, root check) but not the checkbox's ActionListener, so
        // onSelectionChanged is not re-entered.
        _checkBox.setSelected(true);

		//fire off event for button click.
		_listener.actionPerformed(new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, ""));

	}

    public String toString()
    {
        return _label.getText();
    }

	/**
	 * Called by the table panel through CompositeSettingsListener after a table edit; marking the
	 * composite initialized lets isComplete pass and lets actionPerformed read the table's value
	 * (1001 is ActionEvent.ACTION_PERFORMED).
	 */
	public void settingsChanged()
	{
      if(_control instanceof CompositeControl) {
			((CompositeControl)_control)._controlInitialized = true;
			actionPerformed(new ActionEvent(this, 1001, ""));	  
      }
	   if(_control instanceof permitCompositeControl) {
           ((permitCompositeControl)_control)._controlInitialized = true;
           actionPerformed(new ActionEvent(this, 1001, ""));        
      } 
	}

	/**
	 * @return true if there were selections made
	 */
	protected boolean checkSelections()
	{
		return _checkBox.isSelected();
	}

	/**
	 * clears any settings that were made
	 */
	protected void clearSettings()
	{
		// Acts only on a ticked node, so clearing an unticked node fires no events.
		if (_checkBox.isSelected())
		{
			_checkBox.setSelected(false);

			// Detaching first keeps the control's change event from reaching actionPerformed,
			// which would tick the checkbox straight back on.
			_control.removeListener(this);   //don't want extra actions
			_control.setCurrentValue(null);
			_control.addListener(this);

			_label.setIcon(null);
			
			Node root = (Node)_model.getRoot();
			root.isComplete();

			//fire off event for button click.
			_listener.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, ""));
			// Tells the tree model the row changed so its size and rendering are recomputed.
			_model.nodeChanged(this);
		}

	}

	/**
	 * label's preferred size with some extra height
	 */
	protected Dimension getLabelPreferredSize()
	{
		return new Dimension(_label.getPreferredSize().width,
				_label.getPreferredSize().height + 6);

	}

	/**
	 * The error colours take precedence over the selection colours; otherwise the label follows
	 * the look-and-feel tree colours.
	 */
	protected JComponent getRenderer(boolean selected, boolean focused)
	{
        if (_isInError)
        {
            _label.setBackground(Color.red);
            _label.setForeground(Color.white);
        }
        else
        {
    		_label.setBackground(UIManager.getColor(selected ?
    			"Tree.selectionBackground" : "Tree.textBackground"));
    		_label.setForeground(UIManager.getColor(selected ?
    			"Tree.selectionForeground" : "Tree.textForeground"));
        }
		return _renderer;
	}

    public void setError(boolean isInError)
    {
        _isInError = isInError;
    }

	/**
	 * Writes under this setting's id; an unticked node or a null value contributes nothing.
	 */
	protected void getSettings(MapElem map)
	{
		if (_checkBox.isSelected ()  &&  _currentValue != null)
		{
				map.addChild(_id, _currentValue);
		}
	}

	/**
	 * An unticked node is always complete; a ticked node is complete only once its control is
	 * initialized, and composite controls answer from their own _controlInitialized flag.
	 */
	protected boolean isComplete() 
	{
		boolean iscomplete = false;

		if (_control instanceof CompositeControl)
		{
			iscomplete = !_checkBox.isSelected() || ((CompositeControl)_control).isInitialized();

		} else if (_control instanceof permitCompositeControl){

          iscomplete = !_checkBox.isSelected() || ((permitCompositeControl)_control).isInitialized();
       } else{
         
			iscomplete  = !_checkBox.isSelected() || _control.isInitialized();
		}

		return iscomplete;
	}

	/**
	 * Runs on a user click of the checkbox: ticking pushes the cached value into the control,
	 * unticking pushes null, and _currentValue itself is left unchanged.
	 */
	protected void onSelectionChanged()
	{
		// Detached so that value changes set here do not come back through actionPerformed and
		// re-tick the checkbox.
		_control.removeListener(this);

		//if control is CompositeControl then do not set _currentValue
		if(!(_control instanceof CompositeControl))
		{ 
			_control.setCurrentValue(_checkBox.isSelected() ?
					_currentValue : null);
		}
      if(!(_control instanceof permitCompositeControl)) {
          _control.setCurrentValue(_checkBox.isSelected() ?
                    _currentValue : null);
      }

		if (!isComplete())
		{
			_label.setIcon(WARNING_ICON);
		}
		else
		{
			_label.setIcon(null);
		}
		
		Node root = (Node)_model.getRoot();
		root.isComplete();

		_control.addListener(this);

		//fire off event for button click.
		_listener.actionPerformed(new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, ""));
	}

	protected void setLabelPreferredSize(Dimension size)
	{
		_label.setPreferredSize(size);
		_label.setMinimumSize(size);

	}

	/**
	 * Skipped when the node is already ticked with a value equal to the default, so a matching
	 * selection is not reapplied.
	 */
	protected void setDefaults()
	{
    	//Apply the default unless it is already the selected value.
		if ( _defaultValue != null)
			if (!(_checkBox.isSelected() && _currentValue != null &&
					_currentValue.equals(_defaultValue)))
			{
				_control.setCurrentValue(_defaultValue);
                // The event parameter is not read, so null works; this reads the new value, ticks
                // the checkbox, updates the icon and notifies the outer listener.
                this.actionPerformed(null);    //make sure checkbox is selected
				_model.nodeChanged(this);
			}
	}

	/**
	 * Presence of the id in the incoming element decides the checkbox state; an absent id unticks
	 * the node and clears the control.
	 */
	protected void updateSettings(Element updatedSettings)
	{
       boolean isSelected= updatedSettings.hasChild(_id);

       if (isSelected)
   		{
   			_currentValue = updatedSettings.getChild(_id);

           // Example: a list of plain maps [{a},{b}] with no "value" child becomes
           // [{value:[[{a},{b}]], setting:id, operation:"add"}], the shape that
           // permitCompositeControl.getCurrentValue produces and its setCurrentValue unpacks.
           if (_currentValue instanceof ListElem)
           {
				boolean value = false;
               for (Enumeration e = _currentValue.getChildren(); e.hasMoreElements();)
               {
                   Element childElement = (Element) e.nextElement();
                   if (childElement.hasChild("value"))
                   {
                  	 value = true;
                   }
				} 
				// plain list of entries: wrap it into a single "add" operation
				if(!value)
				{
					ListElem list = new ListElem();
					ListElem valueList = new ListElem();
					for (Enumeration e = _currentValue.getChildren(); e.hasMoreElements();)
					{
						// Each child of such a plain list is cast to MapElem; any other element
						// type throws here.
						MapElem map = (MapElem) e.nextElement();
						valueList.add(map);
					}
					MapElem entry = new MapElem();
					entry.addChild("value", new ListElem().add(valueList));
					entry.addChild("setting", new StringElem(_id));
					entry.addChild("operation", new StringElem("add"));
					list.add(entry);
					_currentValue = list;
				}
				} 
		}

		_checkBox.setSelected(isSelected);

		// Listening stays off across the undo and reload below; composite controls clear their
		// table and reset _valueAlreadySet first, otherwise setCurrentValue would return early and
		// keep the old rows.
		_control.removeListener(this);   //don't want extra actions

        //If we are CompositeControl Then perform undo operation
      if(_control instanceof CompositeControl)
		{ 
            ((CompositeControl)_control).undoAction();
       }
      if(_control instanceof permitCompositeControl)
		{
          ((permitCompositeControl)_control).undoAction();
       }

        
		// For a composite, null leaves the just-cleared table empty, because its setCurrentValue
		// ignores null.
		_control.setCurrentValue(isSelected ? _currentValue : null);
		_control.addListener(this);

		_model.nodeChanged(this);
	}

	/**
	 * Places the table in the next row at column 0, spanning three columns and two rows under the
	 * checkbox, label and control.
	 */
	protected void addTable()
	{
		gbc.weightx = 2.0;
		gbc.weighty = 1;
		gbc.gridheight = 2;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy +=1 ;

		InnerScrollPane scrollPane = new InnerScrollPane(_tablePanel,true);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		scrollPane.getViewport().setBackground(Color.white); 
			
		_renderer.add(_tablePanel, gbc);
	}	
		
	/**
	 * Safe to call when no table was created; revalidate makes the panel lay itself out again
	 * without the table.
	 */
	protected void removeTable()
	{
		if(_tablePanel != null)
		{
			_renderer.remove(_tablePanel);
			_renderer.revalidate();
		}
	}
		

	/**************************************************************
	 * methods
	 **************************************************************/

	/**
	 * constructor
	 * @param settingName name of the setting
	 * @param model the tree model
	 * @param deviceCapabilities device capabilities element
	 * @param productType product type used in the resource keys
	 * @param controlFactory for creating controls
	 * @param listener ActionListener to send notification when control has
	 * changed, so that we can consider control turned on
	 */
	protected PolicyNode(String settingName, DefaultTreeModel model,
		Element deviceCapabilities, String productType,
		ControlFactory controlFactory, ActionListener listener, OutputConduit conduit)
	{
		// Note that _renderer must exist before any component is added, and _tablePanel must be
		// set before a composite control is built, because its constructor registers with the
		// table.
		super(settingName, model);

		_listener = listener;
		_conduit = conduit;

		// A policy node is always a leaf in the tree.
		setAllowsChildren(false);

		_renderer = new JPanel()
			{

			};

		_renderer.setLayout(new GridBagLayout());
		_renderer.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_renderer.setBackground(Color.white);

		// Columns are filled left to right by incrementing gridx: checkbox at 0, label at 1,
		// control at 2, all in row 0.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.weighty = 1.0;

		// create checkBox
		_checkBox = new JCheckBox();
		_checkBox.setBackground(Color.white);
		_checkBox.setSelected(false);
		// Item events fire on every state change, including programmatic setSelected, so the font
		// and the root's selection check stay in sync with the state.
		_checkBox.getModel().addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				_checkBox.setFont(_checkBox.isSelected() ? BOLD_FONT : NORMAL_FONT);
				//get top node and check for settings
				((Node)_model.getRoot()).checkSelections();
			}

		});
		// Action events come only from user clicks, so only those run onSelectionChanged.
		_checkBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectionChanged();
			}
		});
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		_renderer.add(_checkBox, gbc);

		// create label
		try
		{
			// Two-step lookup: Characteristic maps "<product>.<setting>" to a label key, which
			// _labels then translates; if either lookup is missing, the label shows
			// "***<setting>***".
			_label = new JLabel(_labels.getString(
				_charac.getValue(productType + "." + settingName)));
		}
		catch (MissingResourceException mre)
		{
			_label = new JLabel("***" + settingName + "***");
		}

		_label.setOpaque(true);
		_label.setIconTextGap(10);
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(5, 0, 5, 5);
		_renderer.add(_label, gbc);
		// For example, product "X" and setting "a.b" give "SettingsPanel.settings.X.a.b".
		String key="SettingsPanel.settings."+productType+"."+settingName;
		// The control is built from configuration when a ".proxy" entry exists. The class name is
		// resolved under "com.dranotia.", and it must have a constructor taking (Hashtable,
		// deviceCapabilities' runtime class). If construction fails, only a message is printed and
		// _control stays null, so the addListener call further down throws.
		if(_core.containsKey(key + ".proxy"))
        {
            try
            {
            
              //check for proxydata info
                Hashtable proxyInfo;
    
                if (_core.containsKey(key + ".proxydata"))
                    proxyInfo = _core.getSettings(key+".proxydata");
                else
                    proxyInfo = new Hashtable(3);

				// These two entries override any same-named entries loaded from ".proxydata".
				proxyInfo.put("ReadOnly", new Boolean(false));
                proxyInfo.put("Parameter", settingName);

                _control = (Control)Class.forName("com.dranotia." +
                    _core.getValue(key + ".proxy")).getConstructor(
                        new Class[] {proxyInfo.getClass(), deviceCapabilities.getClass()}).
                            newInstance(new Object[] {proxyInfo, deviceCapabilities});
            
            }
            catch(Exception ex)
            {
                System.err.println("Error creating control (" + key + "): " + ex.getClass().getName() +
                    " - " + ex.getMessage());
            }
        }
        //check if command category type is composite.
        else if(deviceCapabilities.getChild("variableInformation").getChild("commandType").stringValue().equals("Composite"))
        {
			// The setting name is split on '.', and the first token equal to "permit" or
			// "destinations" decides; for example "policy.permit.rules" gets a PermitSettingsTable
			// and a permitCompositeControl.
			String token = new String();
			boolean exit = false;
			
       //check for which table to add
			StringTokenizer st = new StringTokenizer(settingName,".");
			while (st.hasMoreTokens()&& exit==false) {
					token = st.nextToken();
					
					if(token.equals("permit"))
			{
						exit = true;
				_tablePanel = new PermitSettingsTable(_conduit, deviceCapabilities,settingName); 
				_control = new permitCompositeControl(this, this);
			}
					else if(token.equals("destinations"))
					{
						exit = true;
						_tablePanel = new DestinationSettingsTable(_conduit, deviceCapabilities,settingName); 
						_control = new CompositeControl(this, this);
			}	
			}
		}	
        else
        {
            _control = controlFactory.createVariableManagerControl(settingName, "",
	                deviceCapabilities, true);
        }
		_control.addListener(this);
		// Pins the preferred size at its current value so later content changes do not change it.
		_control.setPreferredSize(_control.getPreferredSize());
		gbc.gridx++;
		gbc.weightx = 1.0;
		_renderer.add(_control, gbc);
		
        // The help button is added without constraints, so GridBagLayout applies default
        // GridBagConstraints to it.
        if(_core.containsKey(key + ".helpID"))
        {
            JComponent helpButton = new MVPHelpButton (_control,_core.getValue(key+".helpID"));
            helpButton.setBackground(Color.white);
            _renderer.add(helpButton);
        }

		//set accessibility names
		_renderer.getAccessibleContext().setAccessibleName(_label.getText());
		_checkBox.getAccessibleContext().
			setAccessibleName(_label.getText() + " CheckBox");
		_control.getAccessibleContext().
			setAccessibleName(_label.getText() + " Control");

		// For "String" commands the default element is used as is; otherwise its int value n
		// selects child "n.value" (default 2 selects "2.value"), with the raw default used when
		// that child is absent.
		if (deviceCapabilities.hasChild("default"))
		{
			if (deviceCapabilities.getChild("variableInformation").getChild("commandType").stringValue().
				equals("String"))
			{
				_defaultValue = deviceCapabilities.getChild("default");
			}
			else if (deviceCapabilities.hasChild(
				deviceCapabilities.getChild("default").intValue() + ".value"))
			{
				_defaultValue = deviceCapabilities.getChild(
					deviceCapabilities.getChild("default").intValue() + ".value");
			}
            else
            {
                _defaultValue = deviceCapabilities.getChild("default");
			}
		}
		else
		{
			_defaultValue = null;
		}

		_currentValue = _defaultValue;

	}

	/**
	 * Composite control with a toggle button that shows or hides the
	 * destinations table.
	 */
	static class CompositeControl extends Control implements ActionListener
	{
		/**************************************************************
		 * instance data
		 **************************************************************/
		JToggleButton _toggleButton;
		PolicyNode _node;
		/**
		 * Set once the table has been loaded; it blocks further setCurrentValue calls until
		 * undoAction clears it.
		 */
		boolean _valueAlreadySet;
		/**
		 * Set by a table load or by PolicyNode.settingsChanged; undoAction does not reset it.
		 */
		boolean _controlInitialized;
				
		final PolicyNode owner;
		/**********************************************************************
		 * methods
		 **********************************************************************/

		public void getUpdatedSettings(Hashtable reply, HashMap valueMap)
		{

		}
		/**
		 * Shows or hides the owner's table and relabels the button; the tree reload is deferred
		 * with invokeLater so the row height is recomputed after the layout change.
		 */
		public void actionPerformed(ActionEvent e)
		{

			if (_toggleButton.isSelected())
			{
				owner.addTable();
				_toggleButton.setText(VisualProxy._labels.getString("Hide"));

			}
			else
			{
				owner.removeTable();
				_toggleButton.setText(VisualProxy._labels.getString("Edit"));
			}

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// invalidate preferred size of the control, for re-calculation
						owner._model.reload(owner.getParent());
					}
				});

		}

		/**
		 * Emits one {value:row, setting:id, operation:"add"} entry per row, taken from existing,
		 * then added, then edited rows; for example, one existing row and two added rows give
		 * three entries, and with no table the list is empty.
		 */
		public Element getCurrentValue()
		{

			ListElem list = new ListElem();
			MapElem entry;

			if(owner._tablePanel != null)
			{
				Vector data = ((DestinationSettingsTable)owner._tablePanel).getExistingData();
				MapElem myMap = null;
				for (int i = 0; (data != null) && i < data.size(); i++)
				{
					entry = new MapElem();
					myMap = (MapElem) data.elementAt(i);
					entry.addChild("value", myMap);
					entry.addChild("setting", new StringElem(owner._id));
					entry.addChild("operation", new StringElem("add"));
					list.add(entry);
				}

				data = ((DestinationSettingsTable)owner._tablePanel).getAddedData();

				for (int i = 0; (data != null) && i < data.size(); i++)
				{
					entry = new MapElem();
					myMap = (MapElem) data.elementAt(i);
					entry.addChild("value", myMap);
					entry.addChild("setting", new StringElem(owner._id));
					entry.addChild("operation", new StringElem("add"));
					list.add(entry);
				}

				data = ((DestinationSettingsTable)owner._tablePanel).getEditedData();
				for (int i = 0; (data != null) && i < data.size(); i++)
				{
					entry = new MapElem();
					myMap = (MapElem) data.elementAt(i);
					entry.addChild("value", myMap);
					entry.addChild("setting", new StringElem(owner._id));
					entry.addChild("operation", new StringElem("add"));
					list.add(entry);

				}
			}
			
			 return list;
		}

		/**
		 * Entries carrying "value" are unwrapped to that map, and bare rows are taken as is; null,
		 * empty data or an already-loaded table changes nothing and leaves the control
		 * uninitialized.
		 */
		public void setCurrentValue(Element data)
		{
			Vector settingsList = new Vector(10);
				
			if ((data == null) || _valueAlreadySet)
			{
				return;
			}

			for (Enumeration e = data.getChildren();
				e.hasMoreElements();)
			{
				Element childElement = (Element) e.nextElement();
				if (childElement.hasChild("value"))
				{	
					settingsList.addElement((MapElem) childElement.getChild("value"));
				}
				else
				{
					settingsList.addElement(childElement);
				} 
			} 

			if(settingsList.size() > 0)
			{
				_controlInitialized =true;
				_valueAlreadySet = true;
				((DestinationSettingsTable)owner._tablePanel).setTableData(settingsList);
			}

		}	

		public boolean isInitialized()
		{
			return _controlInitialized;
		}
	    
		/**
		 * Empties the table and allows the next setCurrentValue to load it again.
		 */
		public void undoAction()
		{   		
			((DestinationSettingsTable)owner._tablePanel).clearTableData();	
			_valueAlreadySet = false;

		}

		/**
		 * constructor
		 * @param parent the owning policy node
		 * @param node not used
		 */
		CompositeControl(PolicyNode parent, PolicyNode node)
		{
			super();
			owner = parent;

			_toggleButton = new JToggleButton();
			_toggleButton.addActionListener(this);
			_toggleButton.setText(VisualProxy._labels.getString("Edit"));
			// Fixed 123x26 size regardless of the toggle button's text.
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension(123, 26));
			this.add(_toggleButton);
			((DestinationSettingsTable)owner._tablePanel).addCompositeSettingsListener(parent);
		}
	}

	/**
	 * Same toggle-and-table behaviour as CompositeControl, but backed by a PermitSettingsTable and
	 * packing all rows into a single entry.
	 */
	static class permitCompositeControl extends Control implements ActionListener
	{
		/**************************************************************
		 * instance data
		 **************************************************************/
		JToggleButton _toggleButton;
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		final PolicyNode owner;
		/**********************************************************************
		 * methods
		 **********************************************************************/
		public void getUpdatedSettings(Hashtable reply, HashMap valueMap)
		{

		}
		public void actionPerformed(ActionEvent e)
		{

			if (_toggleButton.isSelected())
			{
				owner.addTable();
				_toggleButton.setText(VisualProxy._labels.getString("Hide"));

			}
			else
			{
				owner.removeTable();
				_toggleButton.setText(VisualProxy._labels.getString("Edit"));
			}

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// invalidate preferred size of the control, for re-calculation
						owner._model.reload(owner.getParent());
					}
				});
		}

		/**
		 * Produces one entry whose value is a list holding one list of all final rows; rows r1 and
		 * r2 give [{value:[[r1,r2]], setting:id, operation:"add"}], and a null row vector still
		 * yields that entry with an empty inner list.
		 */
		public Element getCurrentValue()
		{
			ListElem list = new ListElem();
			MapElem entry = new MapElem();
		if(owner._tablePanel != null)
		{
			//get the final values
			Vector data = ((PermitSettingsTable)owner._tablePanel).retrieveFinalData();

			ListElem addValueList = new ListElem();
			for (int i = 0; (data != null) && i < data.size(); i++)
			{
				addValueList.add(data.elementAt(i));
			}

					entry.addChild("value", new ListElem().add(addValueList));
					entry.addChild("setting", new StringElem(owner._id));
					entry.addChild("operation", new StringElem("add"));
					list.add(entry);

			}

		    return list;
		}

		/**
		 * Unpacks both shapes: a map under "value" is taken directly, a list under "value" is
		 * flattened two levels into its maps, and children without "value" are taken as bare rows.
		 */
		public void setCurrentValue(Element data)
		{
			Vector settingsList = new Vector(10);

			if ((data == null) || _valueAlreadySet)
			{
				return;
			}

			Element value = null;
			for (Enumeration e = data.getChildren();
				e.hasMoreElements();)
			{
				Element childElement = (Element) e.nextElement();
				if (childElement.hasChild("value"))
				{	
					value = childElement.getChild("value");

					if(value instanceof MapElem)
					{
						settingsList.addElement(value);
					}
                   else if(value instanceof ListElem)
					{
						for (Enumeration k = value.getChildren(); k.hasMoreElements();)
						{
							// Each item of the outer list must be a ListElem of MapElems, matching
							// what getCurrentValue builds; other types throw on these casts.
							ListElem listChildElement = (ListElem) k.nextElement();
							for (Enumeration m = listChildElement.getChildren(); m.hasMoreElements();)
							{
								MapElem innerChildElement = (MapElem) m.nextElement();
					     	settingsList.addElement(innerChildElement);
							}
						}
                   }
				}
				else
				{
					settingsList.addElement(childElement);
				} 
			} 

			if(settingsList.size() > 0)
			{
				_controlInitialized =true;
				_valueAlreadySet = true;
				((PermitSettingsTable)owner._tablePanel).setTableData(settingsList);
			}
		}	

		public boolean isInitialized()
		{
			return _controlInitialized;
		}
	    
		/**
		 * Empties the permit table and allows the next setCurrentValue to load it again.
		 */
		public void undoAction()
		{   		
			((PermitSettingsTable)owner._tablePanel).clearTableData();	
			_valueAlreadySet = false;
	    
		}

		/**
		 * constructor
		 * @param parent the owning policy node
		 * @param node not used
		 */
		permitCompositeControl(PolicyNode parent, PolicyNode node)
		{
			super();
			owner = parent;

			_toggleButton = new JToggleButton();
			_toggleButton.addActionListener(this);
			_toggleButton.setText(VisualProxy._labels.getString("Edit"));
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension(123, 26));
			this.add(_toggleButton);
			((PermitSettingsTable)owner._tablePanel).addCompositeSettingsListener(parent);
		}
	}
}
