/*
 * Shows a parent proxy on the left of a horizontal split pane and at most one child proxy on the
 * right. When the parent sends event 0 or 1, the current child is shut down, and if events 2 and 3
 * left it dirty, an ApplyDialog is offered first. Event 0 with a non-empty name then creates a new
 * child. For device targets, the dialog appears only when the target is authorized, which is
 * decided from the server state and a device list the local conduit answers on another thread,
 * awaited through a latch. The divider position is saved under a LocalSettings key on shutDown and
 * restored on the first resize after construction.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.conduit.LocalConduit;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class MVSDIContainer
extends     MVContainer
implements  DataListener
{
	/**
	 * Set by event 2 and cleared by event 3 or by a new child; while true, replacing the child
	 * first offers an ApplyDialog.
	 */
	protected boolean _dirty = false;
	/**
	 * The parent proxy name with its dots removed, used as the settings key suffix; "a.b.c"
	 * becomes "abc".
	 */
	protected String _parentName;
	protected JSplitPane _split;
	
	/**
	 * Taken from the conduit for the child proxy name; it is the preferred and minimum size of the
	 * placeholder panel, so the right side keeps the child's size while empty.
	 */
	Dimension _childMaximumPreferredSize;
	JPanel _childPanel;
	/**
	 * Replaced by dataUpdate; only its keys are used, matched against device names with
	 * containsKey.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;
	private LocalConduit _localConduit = LocalConduit.getInstance();
	

	public boolean eventOccurred(Object source, Object data, int event)
	{
		// Each data/event pair is processed once, as judged by alreadyHandled; a repeat returns
		// false without reaching the superclass.
		if (!alreadyHandled(data, event))
		{
			if ((event == 0) ||
			    (event == 1))
			{
				try
				{
					// If there is no child, firstElement throws and the catch below skips the
					// shutdown.
					VisualProxy child = (VisualProxy) _children.firstElement();
					
					if (_dirty == true)
					{
						if (((String) data).startsWith("deviceFactory.devices") == true)
						{
							if (checkTargetAuthorizedState(data) == true)
							{
								new ApplyDialog(_conduit, child);
								// Event 3 is sent to this container to clear the dirty flag after
								// the dialog.
								eventOccurred(this, new String(), 3);
							}
							// Otherwise, do nothing with the dirty child.
						}
						else
						{
							new ApplyDialog(_conduit, child);
							eventOccurred(this, new String(), 3);
						}
					}

					child.shutDown();
				}
				catch (NoSuchElementException exception)
				{
				}

				// Only event 0 with a non-empty name creates a child; event 1 or empty data leaves
				// no child and clears _param.
				if ((event == 0) &&
				    (!data.equals("")))
				{
					_param = (String) data;

					createChild(_param);
				}
				else
				{
					_param = null;
				}
			}
			else if (event == 2)
			{
				_dirty = true;
			}
			else if (event == 3)
			{
				_dirty = false;
			}

			return (super.eventOccurred(source, data, event));
		}
		return (false);
	}
	
	/**
	 * The local device list is requested first, so it can arrive while the server is queried. A
	 * "prt" target is replaced by the name of the last map among its connected devices, and other
	 * targets are used whole. The target counts as authorized if the server state is true or the
	 * name is in the local list; any exception gives false.
	 */
	boolean checkTargetAuthorizedState (Object mvObjectTarget)
	{
		boolean isTargetAuthorized = false;
		String target = new String();
		String targetName = (String) mvObjectTarget;
		// Skip the "deviceFactory.devices." prefix.
		String targetType = targetName.substring(22);
		Vector dataNeeded = new Vector(1, 1);
		dataNeeded.addElement("SessionBased.AuthorizedDeviceList");

		_localAnswer = new CountDownLatch(1);
		_localConduit.getData(dataNeeded, this);
		
		// A "prtSnmp" target is authorized without any server query.
		if (targetType.startsWith("prtSnmp"))
			return true;
		else if (targetType.startsWith("prt"))
		{
			try
			{
				Element data = _conduit.getData(targetName + ".connectedDevices");
				for (ElementIterator iterator = data.iterator(); iterator.hasNext();)
				{
					Element d = iterator.next();
					if (d instanceof MapElem)
						target = d.getChild("name").stringValue();
				}
			}
			catch (Exception exception)
			{
			}
		}
		else
			target = (String) mvObjectTarget;

		try
		{
			BooleanElem data = (BooleanElem) _conduit.getData(target + ".getAdapterAuthorizedState");
			boolean state = data.booleanValue();
			// the local conduit answers on its own thread, maybe only after the server's answers
			_localAnswer.await();
			boolean deviceInList = _localConduitDeviceList.containsKey(target);
			if ((state == true) || (deviceInList == true))
				isTargetAuthorized = true;
			else
				isTargetAuthorized = false;
		}
		catch(Exception exception)
		{
		}

		return isTargetAuthorized;
	}

	/**
	 * The latch is counted down on failure as well as success, so the await in
	 * checkTargetAuthorizedState returns either way.
	 */
	public void dataRequestFailed(GetDataException exception)
	{
		_localAnswer.countDown();
	}

	public void dataUpdate(Hashtable table)
	{
		MapElem data = null;
		data = (MapElem) table.get("SessionBased.AuthorizedDeviceList");
		if (data.hasChild("AuthorizedDeviceList"))
		{
			// The list is replaced only when the answer contains it; otherwise the earlier table
			// stays.
			_localConduitDeviceList = (Hashtable) data.getChild("AuthorizedDeviceList").objectValue();
		}
		_localAnswer.countDown();
			
	}

	public void refresh(Object data)
	{
 		super.refresh(data);
		
		// When the refresh carries a "Child" entry, the child size is re-read and the remembered
		// parameter is replayed as event 1.
		if (((Hashtable) data).containsKey("Child"))
		{
			_childMaximumPreferredSize = _conduit.getMaximumPreferredSize(_childProxyName);
		
			if (_param != null)
			{
				eventOccurred(this, new String(_param), 1);
			}
		}
	}
	
	public void shutDown()
	{
		super.shutDown();
		
		int lastLocation = _split.getLastDividerLocation();
		int location = _split.getDividerLocation();
		
		// The divider is saved only when it lies more than 10 px inside both insets, so a
		// collapsed divider is not stored; with width 800 and zero insets, only 11 to 789 is
		// saved.
		if (   (location                           >  (_split.getInsets().left + 10)   )
		    && (location                           <  (_split.getWidth() 
		                                               - _split.getInsets().right - 10))
		   )
		{
			MapElem map = new MapElem();
			
			map.addChild("splitlocation",      new IntegerElem(location));
			map.addChild("lastsplitlocation",      new IntegerElem(lastLocation));
			
			Hashtable output = new Hashtable(1);
			
			output.put("LocalSettings.MVSDIContainer." + _parentName, map);
			
			_conduit.setData(output, new SetDataAdapter());
		}
	}

	protected JComponent getNoSelectionPanel()
	{
		// Each call builds a new placeholder, because the one swapped in by onChildRemoved must be
		// a separate component.
		return (new JPanel()
		{
			public Dimension getMinimumSize()
			{
				return (getPreferredSize());
			}
			
			public Dimension getPreferredSize()
			{
				return (_childMaximumPreferredSize);
			}
		});
	}
	
	protected void onChildCreated(final VisualProxy child)
	{
		_dirty = false;
		
		// The swap runs on the event dispatch thread; the zero minimum size lets the divider move
		// over the child.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				((JComponent) child).setMinimumSize(new Dimension(0, 0));
				_childPanel.removeAll();
				_childPanel.add((JComponent) child, BorderLayout.CENTER);
				_childPanel.revalidate();
				_childPanel.repaint();
			}
		});
	}
	
	protected void onChildRemoved(VisualProxy child)
	{
		// The placeholder is built on the calling thread and swapped in on the event dispatch
		// thread.
		final JComponent c        = getNoSelectionPanel();
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_childPanel.removeAll();
				_childPanel.add(c, BorderLayout.CENTER);
				_childPanel.revalidate();
				_childPanel.repaint();
			}
		});
	}

	protected JPanel getChildPanel()
	{
		return (_childPanel);
	}
	
	/**
	 * Reads the "Parent", "ParentParams", "Child" and "ChildParams" entries.
	 */
	public MVSDIContainer(OutputConduit conduit, Hashtable params)
	{
		this(conduit,
		     (String) params.get("Parent"),  params.get("ParentParams"),
		     (String) params.get("Child"),   (Hashtable) params.get("ChildParams"));
	}
	
	protected MVSDIContainer(OutputConduit conduit, String parentProxyName, Object parentParams, String childProxyName)
	{
		this(conduit, parentProxyName, parentParams, childProxyName, null);
	}
	
	protected MVSDIContainer(OutputConduit conduit, String parentProxyName, Object parentParams, String childProxyName, Hashtable childParams)
	{
		super(conduit, parentProxyName, parentParams, childProxyName, childParams);
		
		_parent.registerForEvent(0, this);
		
		setLayout(new BorderLayout());
		
		_childMaximumPreferredSize = _conduit.getMaximumPreferredSize(_childProxyName);
		
		// As a validate root, revalidating the child panel stops here instead of spreading to the
		// split pane and parent.
		_childPanel = new JPanel()
		{
			public boolean isValidateRoot()
			{
				return (true);
			}
		};
		
		_childPanel.setLayout(new BorderLayout());
		_childPanel.add(getNoSelectionPanel(), BorderLayout.CENTER);

		_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, (JComponent) _parent, _childPanel)
		{
			boolean _check = true;
			
			// If the left component is narrower than its minimum, sizes are reset once and _check
			// flips, so the next validate skips the check and re-arms it; this keeps the reset
			// from repeating on every validate.
			public void validate()
			{
				if (_check == true)
				{
					JComponent left = (JComponent) getLeftComponent();
					
					if ((left != null) && (left.getMinimumSize().width > left.getSize().width))
					{
						resetToPreferredSizes();
						
						_check = false;
					}
				}
				else
				{
					_check = true;
				}
				
				super.validate();
			}
		};
		
		_split.setOneTouchExpandable(true);
		_split.setDividerSize(8);

		add(_split, BorderLayout.CENTER);
		
		_parentName = "";

		StringTokenizer tokenizer = new StringTokenizer(parentProxyName, ".");

		while (tokenizer.hasMoreTokens() == true)
		{
			_parentName += tokenizer.nextToken();
		}
		
		try
		{
			// When no saved setting exists, GetDataException selects the default placement below.
			MapElem map      = (MapElem) _conduit.getData("LocalSettings.MVSDIContainer." + _parentName);
			final int split      = map.getChild("splitlocation").intValue();
			final int lastdivider = map.getChild("lastsplitlocation").intValue();
			
			_split.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent event)
				{
					// The saved position is applied on the first resize where it fits left of the
					// right inset minus 10; until then, the listener stays attached.
					if (split < _split.getWidth() - _split.getInsets().right - 10)
					{
						_split.setDividerLocation(split);
						_split.setLastDividerLocation(lastdivider);
						
						_split.removeComponentListener(this);
					}
				}
			});
		}
		catch (GetDataException exception)
		{
			_split.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent event)
				{
					Dimension size     = _split.getSize();
					int       split      = 285;
					
					try
					{
						// The default puts the divider at width / 2.5, so a 1000-px split gets
						// 400; 285 is kept only if the computation throws.
						split      = (int) (size.getWidth() / 2.5);
						
						split      = Math.max(0, split);
					}
					catch (Exception exception)
					{
					}
					_split.setDividerLocation(split);
					_split.setLastDividerLocation(0);
					_split.removeComponentListener(this);
				}
			});
		}
	}
	
	protected MVSDIContainer(OutputConduit conduit, String parentProxyName, String childProxyName, Hashtable childParams)
	{
		this(conduit, parentProxyName, null, childProxyName, childParams);
	}
	
	protected MVSDIContainer(OutputConduit conduit, String parentProxyName, String childProxyName)
	{
		this(conduit, parentProxyName, null, childProxyName, null);
	}
}
