package com.dranotia.clientui.device;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
I am used to determine the device(s) to send a job to when either the job type or
capability rules allow multiple devices to be selected (e.g., a rule which sends
the job to all devices which have a fax capability)  If the rules allow multiple
devices, a single proxy is created which references all devices in the list.
The list of devices are filtered by those not responding and using the capability
rule and the list of the user is allowed to select from is updated dynamically.
If there are not devices available then I allow the user to try to refresh their
relationship with the devices.

<p>Parameters</p>
<p>proxyName: the name of the proxy I represent</p>
<p>capability: the name of the rule used to filter the devices</p>
<p>target: a list of devices (order does not matter)</p>
<p>type: the type of proxy task</p>
*/
public class MultiDeviceSingleProxyPage extends DevicePage 
{
	/* the proxy created after all devices are up and responding */
	private VisualProxy _proxy;
	/* display modes
	   first: waiting for all devices to initialize
	   next: if the device are not responding, allow the user to refresh or choose
	   one of the active devices
	   next: display the devices incapable of the task
	   if all devices responding or be able to do task then create the proxy */
	protected static final int DISPLAY_WAITING = 0;
	protected static final int DISPLAY_NOTRESPONDING = 1;
	protected static final int DISPLAY_INCAPABLEOFTASK = 2;
	protected static final int DISPLAY_PROXY = 3;
	int _displayMode = DISPLAY_WAITING;
	/* the main panel */
	JPanel _mainPanel;
	/* refresh button */
	private MVPButton _refreshButton;
	/* continue button */
	private MVPButton _continueButton;
	/* the list of interactive devices currently not responding */
	List _inactiveDevices = new LinkedList();
	/* the list of interactive devices currently responding but incapable 
	   of performing the task */
	List _incapableDevices = new LinkedList();
	/* a list of names per device */
	private Map _names = new HashMap(20);
	/* true if the device names were already displayed */
	private boolean _deviceNamesAlreadyDisplayed;
	/**
	The devices have upated.
	@param modelID the interactive device's ID
	@param id the name of the element
	@param element the element
	*/
	public void event(String modelID, String id, Element element)
	{
		super.event(modelID, id, element);
		if (id.equals("bidiStatus") == true)  {
			if (element.stringValue().equals("bidiActive") == true)  {
				// Only a device we count as inactive is acted on, so a repeated bidiActive for a
				// device already online changes nothing.
				if (_inactiveDevices.contains(modelID) == true)  {
					_inactiveDevices.remove(modelID);
					switch (_displayMode)  {
						case DISPLAY_WAITING :
						case DISPLAY_NOTRESPONDING :
							if (_inactiveDevices.size() == 0)  {
								/* all devices online now display */
								checkCapabilities();
							} else  {
								/* display current number of devices not online */
								setNames();
							}
							break;
						case DISPLAY_INCAPABLEOFTASK :
							/* check to see if this device is allowed to be
							   selected now */
							checkCapabilities();
							break;
						default :
							break;
					}
				}
			} else  {
				// Any status other than bidiActive counts as offline. A device already in the
				// inactive list is skipped, so repeated offline reports do not tear down the view
				// again.
				if (_inactiveDevices.contains(modelID) == false)  {
					_inactiveDevices.add(modelID);
					switch (_displayMode)  {
						case DISPLAY_PROXY :
							/* if we are displaying the proxy then remove it
							   and display the devices now not responding 
							   with the continue button */
							_proxy.unregisterForEvent(2, this);
							_proxy.unregisterForEvent(3, this);
							for (int i = 4; i <= 8; i++)  {
								_proxy.unregisterForEvent(i, this);
							}
							_proxy.unregisterForEvent(11, this);
							_proxy.unregisterForEvent(12, this);
							_proxy.shutDown();
							// The same event that synchronize fires is sent here after the proxy
							// is shut down, so listeners learn the proxy they may have been using
							// is gone.
							eventOccurred(this, new String(), 3);
							/* fall through */
						case DISPLAY_INCAPABLEOFTASK :
							_displayMode = DISPLAY_NOTRESPONDING;
							SwingUtilities.invokeLater(
								new Runnable()  {
									public void run()  {
										removeAll();
										JComponent container = new JScrollPane(_mainPanel);
										container.setBorder(BorderFactory.createEmptyBorder());
										add(container, BorderLayout.CENTER);
										revalidate();
										repaint();
									}
								});
							break;
						default :
							break;
					}
					// This runs after the mode change above, so the label and buttons reflect the
					// new mode rather than the old one.
					setNames();
				}
			}
		}
	}
	/**
	Initialize yourself.
	*/
	public void initialize()
	{
		super.initialize();
		/* get the names of the interactive devices */
		if (_targets.size() > 0)  {
			try  {
				final Vector names = new Vector(_targets.size(), 1);
				for (Iterator i = _targets.iterator(); i.hasNext() == true; )  {
					names.add(((String)i.next()) + ".getName");
				}
				Hashtable nameValues = _conduit.getData(names);
				for (Iterator i = _targets.iterator(); i.hasNext() == true; )  {
					/* get the name of the interactive device */
					final String modelID = (String)i.next();
					// The name is read under the key modelID + ".getName", matching the request
					// built above. A device with no entry in the result would fail here.
					_names.put(modelID, ((Element)nameValues.get(modelID + ".getName")).stringValue());
					/* assume all devices are unavailable */
					_inactiveDevices.add(modelID);
				}
				/* display the waiting message */
				setNames();
				/* for all devices lets observe their online and offline 
				   status */
				if (_observeBidi == true)  {
					_conduit.addObserver(_targets, "bidiStatus", this);
				}
				/* get the online status of the devices and initialize
				   online status appropriately */
				Vector params = new Vector(_targets.size(), 1);
				for (Iterator i = _targets.iterator(); i.hasNext() == true; )  {
					params.add(((String)i.next()) + ".bidiStatus");
				}
				Hashtable results = _conduit.getData(params);
				/* for each interactive device determine if it is responding */
				for (Iterator i = _targets.iterator(); i.hasNext() == true; )  {
					String target = (String)i.next();
					// The current status is fed through the same event() path as live updates, so
					// the initial state and later changes follow one set of rules.
					event(target, "bidiStatus", (Element)results.get(target + ".bidiStatus"));
				}
				/* display not responding if there are any */
				if (_inactiveDevices.size() > 0)  {
					/* if there are not responding then display the not responding 
					   panel */
					_displayMode = DISPLAY_NOTRESPONDING;
					setNames();
				}
			} catch (OutputConduitException oce)  {
				SwingUtilities.invokeLater(
					new Runnable()  {
						public void run()  {
							setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
							JComponent message = new MVPLabel("Error");
							message.setBackground(Color.white);
							message.setOpaque(true);
							message.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
							removeAll();
							add(message, BorderLayout.NORTH);
							revalidate();
							repaint();
						}
					});
			}
		}
	}
	/**
	Shut down my proxy and stop observing the online status of the devices.
	*/
	public void shutDown()
	{
		super.shutDown();
		/* shut down the proxy */
		try  {
			// A NullPointerException here only means no proxy was ever created, for example while
			// devices were still offline.
			_proxy.shutDown();
		} catch (NullPointerException npean)  {
			/* the proxy may not have been created */
		}
		/* dont observe the online and offline status anymore */
		if (_observeBidi == true)  {
			_conduit.removeObserver(_targets, "bidiStatus", this, new RemoveObserverAdapter());
		}
	}	
	/**
	This message is called upon to update the interactive device's state.
	@param listener to notify after the state is restored
	*/
	public void synchronize(SynchronizationListener listener)
	{
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
		/* refresh the data data of interest */
		if (_proxy != null)  {
			monitor.incrementCalls();
			_proxy.synchronize(monitor);
		}
		// finalCall comes after any incrementCalls, so the monitor knows how many synchronize
		// replies to wait for. With no proxy, it completes with zero calls.
		monitor.finalCall();
		/* fire event letting any listeners that may have methods called
		   on the object that they should wait for the final 
		   syncrhonization event to happen */
		eventOccurred(this, new String(), 3);
	}
	/**
	The continue button was pushed, determine the capabilities of the
	devices and notify the user of the status.
	*/
	protected void onContinue()
	{
		switch (_displayMode)  {
			// From the not-responding view, Continue goes on with only the devices that respond.
			// From the incapable view, it creates the proxy over the capable subset.
			case DISPLAY_NOTRESPONDING :
				/* check to see if the devices can perform the task */
				checkCapabilities();
				break;
			case DISPLAY_INCAPABLEOFTASK :
				/* create the proxy with the capable devices */
				createProxy();
				break;
		}
	}
	/**
	The user wants to refresh their relationship each interactive device.
	*/
	protected void onRefresh()
	{
		MethodAdapter ma = new MethodAdapter();
		for (Iterator i = _inactiveDevices.iterator(); i.hasNext() == true;)  {
			String device = (String)i.next();
			// Only devices now inactive are refreshed. Their recovery arrives later as bidiStatus
			// events, not as a return value here.
			_conduit.callMethod(device, "refresh", ma);
		}
	}
	/**
	Get a filtered list of devices and see if they are capable of performing the
	task.  If all the devices are able to perform the task, create the proxy
	else, let the user proceed if some of the devices are usable.
	*/
	private void checkCapabilities()
	{
		/* check to see what device(s) are capable of the task */
		Runnable r =  
			new Runnable()  {
				public void run()  {
					try  {
						/* clear the previous incapable devices */
						_incapableDevices.clear();
						/* create a list of all active devices */
						ListElem targets = new ListElem();
						for (Iterator j = _targets.iterator(); j.hasNext() == true; )  {
							String modelID = (String)j.next();
							if (_inactiveDevices.contains(modelID) == false)  {
								targets.add(modelID);
							}
						}
						/* get a filtered list of all the responding and 
						   capable devices */
						ListElem rule = new ListElem();
						rule.add(_capability);
						rule.add(targets);
						Element values = _conduit.callRule("GetFilteredDevices", rule);
						/* if the number of responding and capable devices match 
						   the number specified by my owning job then create the
						   proxy and display it to the user */
						if (values.getNumChildren() == (_targets.size() - _inactiveDevices.size()))  {
							createProxy();
						} else  {
							/* at least one device did not match,
							   put up your own panel */
							_displayMode = DISPLAY_INCAPABLEOFTASK;
							SwingUtilities.invokeLater(
								new Runnable()  {
									public void run()  {
										removeAll();
										JComponent sp = new JScrollPane(_mainPanel);
										sp.setBorder(BorderFactory.createEmptyBorder());
										add(sp, BorderLayout.CENTER);
										revalidate();
										repaint();
									}
								});
							/* find devices which are responding but do not have
							   capability to do the task */
							for (Iterator i = _targets.iterator(); i.hasNext() == true;)  {
								String modelID = (String)i.next();
								boolean found = false;
								if (_inactiveDevices.contains(modelID) == false)  {
									// The inner loop stops at the first match. A device is marked
									// incapable only if no returned element matches its ID.
									for (ElementIterator j = values.iterator(); (j.hasNext() == true) && (found == false); )  {
										if (modelID.equals(j.next().stringValue()) == true)  {
											/* found a match for this device */
											found = true;
										}
									}
									/* add the device since it is not good for our job */
									if (found == false)  {
										_incapableDevices.add(modelID);
									}
								}
							}
							/* display */
							setNames();
						}
					} catch (RuleException re)  {
						/* display the error */
						SwingUtilities.invokeLater(
							new Runnable()  {
								public void run()  {
									JComponent message = new MVPLabel("Error");
									message.setBackground(Color.white);
									message.setOpaque(true);
									message.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
									removeAll();
									add(message, BorderLayout.NORTH);
									revalidate();
									repaint();
								}
							});
					}
				}
			};
		// The rule call runs on the conduit's thread through post. Every Swing change inside it
		// therefore goes through invokeLater.
		_conduit.post(r);
	}
	/**
	Create the proxy specified by the model.
	*/
	final void createProxy()
	{
		_displayMode = DISPLAY_PROXY;
		/* create the target list */
		String target = new String();
		for (Iterator i = _targets.iterator(); i.hasNext() == true; )  {
			String modelID =(String)i.next();
			if ((_inactiveDevices.contains(modelID) == false) && (_incapableDevices.contains(modelID) == false))  {
				// The active, capable devices are joined with semicolons and no trailing
				// separator. For example, targets a, b, c with b inactive give "a;c".
				target = target + ((target.length() > 0) ? ";" : "") + modelID;
			}
		}
		/* get a proxy to the models */
		Hashtable pmt = (Hashtable)_params.clone();
		pmt.put("Target", target);
		_proxy = _conduit.requestVisualProxy(_proxyName, pmt);
		/* register for the proxy's state events */
		_proxy.registerForEvent(2, this);
		_proxy.registerForEvent(3, this);
		for (int i = 4; 
			 i <= 8; 
			 i++)  {
			_proxy.registerForEvent(i, this);
		}
		_proxy.registerForEvent(11, this);
		_proxy.registerForEvent(12, this);
		/* display the title of the proxy indicating how many devices it has */
		Border title = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		if ((_inactiveDevices.size() + _incapableDevices.size()) > 0)  {
			int targetSize = _targets.size();
			// The label key is "XofYDevices" for type "*", otherwise "XofY" + type + "s". With 5
			// targets, 1 inactive and 1 incapable, the arguments are "3" and "5".
			title = BorderFactory.createTitledBorder(title, 
				MessageFormat.format(VisualProxy._labels.getString("XofY" + (_type.equals("*") ? "Devices" : _type + "s")), new String[] {String.valueOf(targetSize - _inactiveDevices.size() - _incapableDevices.size()), String.valueOf(targetSize)}), TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("SansSerif", Font.BOLD, 12));
		} else  {
			/* no devices down use the given title */
			title = BorderFactory.createTitledBorder(title, getTitle(), TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("SansSerif", Font.BOLD, 12));
		}
		((JComponent)_proxy).setBorder(title);
		final JScrollPane pane = new JScrollPane((JComponent)_proxy);
		pane.setBorder(BorderFactory.createEmptyBorder());
		/* display the service */
		SwingUtilities.invokeLater(
			new Runnable()  {
				public void run()  {
					removeAll();
					add(pane, java.awt.BorderLayout.CENTER);
					revalidate();
					repaint();
				}
			});	
	}
	/**
	Display all the inactive ready devices.
	*/
	final void setNames()
	{
		final MVPLabel msg;
		boolean displayRefreshButton = false, displayContinueButton = false;
		if (_displayMode == DISPLAY_WAITING)  {
			// In waiting mode the list is built only once. Later status changes while waiting do
			// not redraw it.
			if (_deviceNamesAlreadyDisplayed == true)  {
				/* we don't want to display all the devices again if they 
				   were displayed once OK? */
				return;
			} else  {
				/* mark that the devices were displayed */
				_deviceNamesAlreadyDisplayed = true;
			}
			/* the waiting message */
			msg = new MVPLabel("WaitingForResponse");
		} else if (_displayMode == DISPLAY_NOTRESPONDING)  {
			msg = new MVPLabel("DevicesNotResponding");
			displayRefreshButton = true;
		} else if (_displayMode == DISPLAY_INCAPABLEOFTASK)  {
			msg = new MVPLabel("DeviceIncapableOfTask");
		} else  {
			msg = new MVPLabel();
		}
		/* if they can select devices, display the continue button */
		if ((_displayMode != DISPLAY_WAITING) && ((_targets.size() - _inactiveDevices.size() - _incapableDevices.size()) > 0))  {
			displayContinueButton = true;
		}
		/* the sorted names of the devices to display */
		final SortedLinkedList sortedList = new SortedLinkedList();
		// Device names are listed only when there is more than one target. With a single target,
		// only the message is shown.
		if (_targets.size() > 1)  {
			/* if there are multiple devices, we will display all the device names
			   list */
			for (Iterator i = ((_displayMode == DISPLAY_INCAPABLEOFTASK) ? _incapableDevices : _inactiveDevices).iterator(); i.hasNext() == true; )  {
				sortedList.add(_names.get(i.next()));
			}
		}
		final boolean addRefresh = displayRefreshButton, 
			addContinue = displayContinueButton;
		SwingUtilities.invokeLater(
			new Runnable()  {
				public void run()  {
					_mainPanel.removeAll();
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.gridy = 0;
					if (_displayMode != DISPLAY_WAITING)  {
						/* only display the buttons if NOT waiting */
						gbc.anchor = GridBagConstraints.NORTHEAST;
						gbc.insets = new Insets(0, 5, 0, 0);
						gbc.gridx = 1;
						gbc.weighty = 0;
						if (addRefresh == true)  {
							gbc.weightx = 1;
							_mainPanel.add(getRefreshButton(), gbc);
							gbc.gridx++;
						}
						if (addContinue == true)  {
							// The first button placed takes the spare width, so both buttons are
							// pushed to the right edge.
							gbc.weightx = (gbc.gridx == 1) ? 1 : 0;
							_mainPanel.add(getContinueButton(), gbc);
						}
					}
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.insets = new Insets(0, 0, 5, 0);
					gbc.weightx = 1;
					gbc.gridx = 0;
					// The last row takes the spare height so the content stays at the top. With no
					// names, that row is the message itself.
					gbc.weighty = (sortedList.size() == 0) ? 1.0 : 0.0;
					_mainPanel.add(msg, gbc);
					gbc.insets = new Insets(0, 20, 0, 0);
					// The names span three columns, covering the message column and both button
					// columns.
					gbc.gridwidth = 3;
					/* for each inactive interactive device */
					gbc.gridy = 1;
					for (Iterator i = sortedList.iterator(); i.hasNext() == true; )  {
						String deviceName = (String)i.next();
						gbc.weighty = (i.hasNext() == true) ? 0.0 : 1.0;
						_mainPanel.add(new JLabel(deviceName), gbc);
						gbc.gridy++;
					}
					/* refresh the user's screen */
					_mainPanel.revalidate();
					_mainPanel.repaint();
				}
			});
	}
	/**
	Get the continue button.
	@return the continue button
	*/
	private javax.swing.JButton getContinueButton()
	{
		// The button is created once, so its listener is attached only once however often setNames
		// rebuilds the panel.
		if (_continueButton == null)  {
			_continueButton = new MVPButton("Continue");
			_continueButton.addActionListener(
				new java.awt.event.ActionListener()  {
					public void actionPerformed(java.awt.event.ActionEvent event)  {
						onContinue();
					}
				});
		}
		return _continueButton;
	}
	/**
	Get the refresh button.
	@return the refresh button
	*/
	private javax.swing.JButton getRefreshButton()
	{
		if (_refreshButton == null)  {
			_refreshButton = new MVPButton("Refresh");
			_refreshButton.addActionListener(
				new java.awt.event.ActionListener()  {
					public void actionPerformed(java.awt.event.ActionEvent event)  {
						onRefresh();
					}
				});
		}
		return _refreshButton;
	}
	/**
	Call me to create an MultiDeviceSingleProxyPage.
	@param conduit the user's conduit
	@param params required parameters for this object to initialize itself are:
	<br>proxyName: the name of the proxy I will create
	<br>capability: the name of the capability rule to filter the devices on.
	<br>type: the job type the proxy represents.
	<br>target: the list of devices
	*/
	public MultiDeviceSingleProxyPage(OutputConduit conduit, Hashtable params)
	{
		super(conduit, params);
		setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// This panel holds the waiting and not-responding content. It is swapped out when the
		// proxy is displayed and put back in a new scroll pane when devices drop.
		_mainPanel = new JPanel(new GridBagLayout());
		_mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JComponent sp = new JScrollPane(_mainPanel);
		sp.setBorder(BorderFactory.createEmptyBorder());
		add(sp, BorderLayout.CENTER);
	}
}
