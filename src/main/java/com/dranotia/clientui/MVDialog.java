package com.dranotia.clientui;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * <p>
 * The MVDialog class is a subclass of MVPDialog.  This is the standard dialog
 * window used throughout the client, it can handle either a set of ok and
 * cancel buttons or just a close button.  It also handles listening for
 * visual events from VisualProxy objects and enabling/disabling the ok
 * and/or cancel buttons based on the state of that object.
 *
 * <p>
 * In addition, implementers of this class should know that when created it
 * uses the initialize method to construct a set of default GUI components which are
 * displayed in addition to the dialog provided by the VisualProxy object that
 * is passed in at the time of creation.
 * </p>
 *
 * @see MVEventSource
 * @see WindowListener
 */
public class MVDialog extends MVPDialog 
							  implements MVEventSource, WindowListener {

    /** Type designation for ok and cancel buttons */
    public final static int TYPE_OKCANCEL = 0;

    /** Type designation for only a close button */
    public final static int TYPE_CLOSE = 1;

    /**
     * The LabelResource object for the "Label" resource.
     */
    public LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * A reference to the conduit passed in during object construction.
     * @see OutputConduit
     */
    protected OutputConduit _conduit;

    /**
     * A reference to the parent window specified in the constructor
     * may be null in the case where the dialog is owned by a parent
     * proxy.
     * @see - com.dranotia.util.MVPDialog
     */
    protected Window _parent;

    /**
     * A reference to the VisualProxy passed in during the constructor it is used throughout
     * the lifetime of the object to communicate with the underlying object
     */
    protected VisualProxy _proxy;

    /** An object for handling events */
     protected MVEventHandler _handler = new MVEventHandler();

     // the DIRTY flag is set each time the OK button is active
     // so we can ask the user if they want to save their changes
     protected boolean _dirty = false;

    /** A reference to the ok button object created during the initialization process */
    protected MVPButton _okButton;

    /** A reference to the cancel button object created during the initialization process */
    protected MVPButton _cancelButton;

    /**
     * This flag is set when the ok button is pressed in order to indicate
     * that an action with the underlying object is in the future.
     * @see - okPressed()
     */
    protected boolean _okPressed = false;

    /**
     * This flag is set when the ok button is pressed in order to block any
     * closing operations from occurs while the object is attempting to permanently
     * store changes.
     */
    protected boolean _synchronizing = false;

    /** flag set when the proxy no longer needs user interaction to be finished */
    boolean _complete = true;

    /** The current dialog type.  This value can only be set at time of construction. */
    int _type;

	/** The registered dialog listeners, each a hashtable with "Object" and "param" entries */
	Vector _dialogListener = new Vector();

	/** System error constants received back from dialogAboutToClose() */
	Vector _errorHandler;

    /**
     * Returns the state of the ok button at the time the dialog was dismissed
     * based on whether the ok button was pressed or the cancel button was pressed.
     *
     * @return - the condition of the ok/cancel button at the time of dismissal
     */
    public boolean okPressed() {
        // Stays false after Cancel or Close. Becomes true from onOk() or when the user answers yes
        // in the ApplyDialog shown by dispose().
        return _okPressed;
    }

    /**
     * Sets the state returned by okPressed().
     *
     * @param pressed - the new ok state
     */
    public void setOkPressed(boolean pressed) {
        _okPressed = pressed;
    }

    /**
     * A public method to simulate to identify this class as an MVEventSource
     *
     * @see MVEventSource
     *
     */
    public void registerForEvent(int eventName, MVEventListener listener) {
        // Only dialog-level listeners are registered here. Events the dialog receives from its
        // proxy come in through eventOccurred(), not through this handler.
        _handler.registerForEvent(eventName, listener);
    }

	/**
	 * Add a listener to this dialog.
	 * @param h Hashtable; holds the MVDialogListener under "Object" and its parameter String under "param".
	 */
	public void addMVDialogListener(Hashtable h) {
		// Every listener is notified by callListener(). Only the first listener added is
		// notified by callListenerDialogAboutToClose().
		_dialogListener.addElement(h);
		// The dialog registers itself as a window listener once, when the first listener is added.
		if (_dialogListener.size() == 1)
			addWindowListener(this);
	}

	/**
	 * Remove the listener to this dialog.
	 * @param h Hashtable; the listener entry that was added.
	 */
	public void removeMVDialogListener(Hashtable h) {
		// The window-listener registration is removed when the last listener is removed.
		if (_dialogListener.removeElement(h) && _dialogListener.isEmpty())
			removeWindowListener(this);
	}

	/**
	 * Calls the listener to this dialog with the param String.
	 */
	protected void callListener() {
		// With no listeners nothing is called. The "Object" entry must hold an MVDialogListener,
		// or the cast throws.
		for (int i = 0; i < _dialogListener.size(); i++) {
			Hashtable listenerHash = (Hashtable) _dialogListener.elementAt(i);
			((MVDialogListener) listenerHash.get("Object")).dialogClosing(this,
				(String) listenerHash.get("param"));
		}
	}

	/**
	 * Calls the listener to this dialog dialogAboutToClose with the param String.
	 */
	protected boolean callListenerDialogAboutToClose() {

		// put up hour glass cursor
		Component me = this;
		// The wait cursor stays up while the listener runs. Every return path below restores the
		// default cursor.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (_dialogListener.size() > 0) {

			// notify listeners
			Hashtable listenerHash = (Hashtable) _dialogListener.elementAt(0);
			// The returned Vector is kept in _errorHandler. A result of null is treated as
			// success.
			_errorHandler = ((MVDialogListener) listenerHash.get("Object")).dialogAboutToClose(this, (String) listenerHash.get("param"));

			// If the Vector contains "ERROR", element 1 must be a label key for the message. A
			// Vector holding only "ERROR" makes elementAt(1) throw.
			if (_errorHandler != null && _errorHandler.contains("ERROR")) {
				// alert user to the reported error
				JOptionPane.showMessageDialog(null,
						_labels.getString((String)_errorHandler.elementAt(1)), // msg
						_labels.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
				// onOk disabled both buttons. Re-enabling Cancel gives the user a way out, while
				// Ok stays disabled until a later dirty event.
				_cancelButton.setEnabled(true);
				me.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// Returning false keeps the dialog open. The caller disposes only on true.
				return false;
			} else {
				me.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return true;
			}
		}
		me.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		return true;
	}

	/**
	 * Notifies the listener if the ok button was pressed.
	 */
	public void windowClosing(WindowEvent event) {
		// The close box may leave the dialog open, so the listener is notified from
		// windowClosed only.
	}
	/**
	* Notifies the listener if the ok button was pressed.
	*/
	public void windowClosed(WindowEvent event) {
		// Disposing fires windowClosed, so a dialog closed by dispose() after Ok notifies
		// here once.
		if (okPressed())
			callListener();
	}
	/**
	 * Empty methods to complete the WindowListener interface.
	 */
	public void windowOpened(final WindowEvent event) { };
	/**
	 * Empty methods to complete the WindowListener interface.
	 */
	public void windowActivated(final WindowEvent event) { };
	/**
	 * Empty methods to complete the WindowListener interface.
	 */
	public void windowIconified(final WindowEvent event) { };
	/**
	 * Empty methods to complete the WindowListener interface.
	 */
	public void windowDeiconified(final WindowEvent event) { };
	/**
	 * Empty methods to complete the WindowListener interface.
	 */
	public void windowDeactivated(final WindowEvent event) { };

    /**
	 * <p>
	 * Shows this Dialog box on screen.  It uses the super class show() method and
	 * does some additional work.
	 * </p>
     */
	public void show() {
	    // The dialog is modal, so this call returns only after the dialog is hidden or disposed.
	    // The repaints below then clean up the owner.
	    super.show();

	    if (_parent != null) {
	    	// force the parent dialog to be redrawn in its entirety
	    	_parent.repaint();
		}
		// A dialog built with a parent proxy has a null _parent, so the proxy component is
		// repainted instead.
		if (_parentProxy != null) {
	    	_parentProxy.repaint();
		}

	};

    public void unregisterForEvent(int eventName, MVEventListener listener) {
        _handler.unregisterForEvent(eventName, listener);
    }

	/**
	 * <p>The onOk is the callback which is responsible for notifying the underlying
	 * object when the ok button is pressed.  It disables the buttons and asks the
	 * proxy to synchronize its changes.
	 *</p>
	 */
	protected void onOk() {

		// The flag is set before synchronizing, so a close during the wait still reports Ok.
		// Clearing _dirty keeps dispose() from asking to apply the changes again.
		setOkPressed(true);
		_dirty = false;

		// While _synchronizing is true, dispose() does nothing. The window's close box cannot end
		// the dialog until the proxy answers.
		_synchronizing = true;
		_okButton.setEnabled(false);
			    _cancelButton.setEnabled(false);

		// The proxy may call back on any thread, so both callbacks move their work onto the event
		// dispatch thread.
		_proxy.synchronize(new SynchronizationListener() {
			/**
			 * synchronizationSucceeded is sent from the proxy when the syncronize call has been
			 * handled by the underlying object.  This callback then asks the dialog listener
			 * and disposes the dialog if the listener reports no error.
			 */
			public void synchronizationSucceeded(final VisualProxy proxy) {
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The flag must be cleared before dispose(), or dispose() returns
							// without closing.
							_synchronizing = false;
						if (callListenerDialogAboutToClose()) {
							dispose();
						}
						}
					});
			}
			/**
			 * synchronizationFailed is sent from the proxy when the syncronize call has been
			 * attempted by the underlying object but failure occurred.  The cancel button
			 * is enabled again so the user can leave the dialog.
			 */
			public void synchronizationFailed(final VisualProxy proxy) {
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The dialog stays open and _okPressed is cleared, so a later Cancel
							// leaves okPressed() reporting false.
							_synchronizing = false;
							setOkPressed(false);
							_cancelButton.setEnabled(true);
						}
					});
			}
		});
	}

	/**
	 * The initialize method is called from the constructor and builds the dialog.
	 * It creates ok and cancel buttons (or a close button) and adds them in addition
	 * to the components provided by the VisualProxy that is passed into the constructor.
	 *
	 * @param enableOk - If set to true means that an ok button is to be created
	 * 						with the enabled flag set to true.  If set to false
	 *                      means this is to be created with the enabled flag set
	 *                      to false.
	 * @param helpKeyword - the context help keyword, or null for no help button.
	 */
	private void initialize(boolean enableOk, String helpKeyword) {

        // This is matched by the removeComponent in dispose(). The conduit must be non-null here.
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

		// set title based on proxy
		setTitle(_proxy.getTitle());

		// register with the proxy for all of its events
        for (int i = 0; i < 15; i++) {
            // Events 0 to 14 cover every slot of the 15-entry table in MVEventHandler. An event
            // number of 15 or more would fall outside that table.
            _proxy.registerForEvent(i,this);
        }

		// add the component provided by the proxy into the content pane
		Container contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		Container c = new JPanel();
		c.setLayout(new BorderLayout());
		// The proxy must also be a JComponent, or this cast throws.
		c.add((JComponent) _proxy, BorderLayout.CENTER);
		contentPane.add(c,BorderLayout.CENTER);


		JPanel p = new JPanel();
		// create a border object to draw a monochrome line if so desired,
		// this code reads the _drawHash object (constructed in some constructors)
		// to be null unless an object is passed in.  If this hashtable is populated
		// the border object creates a line of the specified color.
		p.setBorder(new Border() {
			public Insets getBorderInsets(Component c) {
				// Zero insets mean the line is painted over the button panel without taking up any
				// space.
				return new Insets(0,0,0,0);
			}
			public boolean isBorderOpaque() {return true;}
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				// A line is drawn only when both "Line" (a Boolean) and "Color" (a Color) are
				// present. "Line" must map to a Boolean, or the cast throws.
				if ((_drawHash != null) && _drawHash.containsKey("Line") && _drawHash.containsKey("Color")) {
					boolean drawLine = ((Boolean) _drawHash.get("Line")).booleanValue();
					Color c1 = (Color) _drawHash.get("Color");
					if (drawLine) {
						g.setColor(c1);
						// The line is inset by 17 pixels on each side and is 2 pixels high. For
						// example, on a 300-pixel-wide panel it runs from x+17 and is 266 pixels
						// wide.
						g.fillRect(x+17,0,width-34,2);
					}
				}
			}
		});
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		if (_type == TYPE_OKCANCEL) {
			// Ok and Cancel exist only in TYPE_OKCANCEL. Code that touches _okButton must check
			// _type, and code that touches _cancelButton must check for null.
			_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
			_okButton.setEnabled(enableOk);
			_okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					onOk();
				}
			});
			p.add(_okButton);

			_cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
			_cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
                    // Clearing _dirty first makes the dispose() below skip the ApplyDialog, so the
                    // changes are discarded.
                    _dirty = false;
					dispose();
				}
			});
			p.add(_cancelButton);
        } else {
			MVPButton close = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
			close.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					dispose();
				}
			});
			p.add(close);
        }
    //Create the dialog's Help button
      if(helpKeyword != null)
      {
			p.add(new MVPContextHelpButton(_conduit, helpKeyword));
      }

		contentPane.add(p, BorderLayout.SOUTH);
		setModal(true);
		setResizable(false);
		// The close box does not hide the window by itself. It goes through dispose() below, which
		// may ask to apply the changes and is blocked while synchronizing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE );
		addWindowListener(new WindowAdapter()
		{
					public void windowClosing(WindowEvent event)
					{
						dispose();
					}
        });

		// pack() is overridden here: it clamps the size to the screen and positions the dialog, so
		// it has to run after all components are added.
		pack();
	}

   /**
    * A callback method that allows subclasses to handle the closing of this
    * dialog.  If a cancel button exists the pending changes are discarded
    * before the dialog is disposed.
    */
	protected void onDialogClose() {

		// Only the Ok/Cancel type discards changes on close. A Close-type dialog keeps _dirty, so
		// dispose() can still show the ApplyDialog.
		if (_cancelButton != null) {
		    _dirty = false;
        }
		dispose();
	}

    /**
	 * This method overrides the MVPDialog counterpart.  If there are complete,
	 * unsaved changes it asks the user through an ApplyDialog whether to apply
	 * them, then disposes the dialog and shuts down the underlying proxy.
	 *
	 * @see - ApplyDialog
	 *
	 **/
    public void dispose() {
		// Calls made while hidden or while synchronizing are ignored. This makes a second
		// dispose() a no-op and stops the proxy from being shut down twice.
		if (isVisible() && (_synchronizing == false)) {
			// The user is asked to apply only when there are unsaved changes that are also
			// complete. Incomplete changes are dropped silently.
			if (_dirty && _complete) {
    				ApplyDialog ad = new ApplyDialog(_conduit, _proxy);
    				// A yes only marks the dialog as Ok so that listeners fire. No synchronize is
    				// started here.
    				if (ad.yesPressed()) {
    					setOkPressed(true);
    				}
				_dirty = false;
			}
			super.dispose();
			// The proxy is shut down after the window is released. This dialog must not use _proxy
			// again after this point.
			_proxy.shutDown();

			// tell the cursor manager this object is not a candidate anymore
			CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
		}
    }



	/**
	 * <p>
	 * This method is used by the MVEventHandler to allow special handling of
	 * selected events.  The MVDialog class is interested in four of these events;
	 * values dirty, values cleaned, complete false and complete true.  The class uses
	 * these events to modify the state of the ok button based on whether it is
	 * treated as Ok or Apply.
	 * </p>
	 *
	 * @see - MVEventHandler
	 *
	 * @param source - the object that raised the event
	 * @param param - the event parameter
	 * @param eventName - the event number
	 * @return - false if the event was already handled
	 */
	public boolean eventOccurred(Object source, Object param, int eventName) {
        // ignore calls if the caller is aware that this is a repeat event
        if (_handler.eventOccurred(source, param, eventName) == false) {
			// False means the handler already propagated this exact param object. The dialog's own
			// state is left unchanged, so a repeated event is not applied twice.
			return false;
		}

		switch (eventName) {
			// Ok is enabled only when there are changes and the proxy is complete. Cases 2 and 10
			// together keep Ok enabled exactly when _dirty and _complete are both true.
			case 2: // values dirty
				_dirty = true;
				if (_type == MVDialog.TYPE_OKCANCEL) {
					// enable the ok button only when the proxy is complete
					_okButton.setEnabled(_complete);
				}
				break;
			case 3: // values cleaned
				_dirty = false;
				if (_type == MVDialog.TYPE_OKCANCEL) {
					_okButton.setEnabled(false);
				}
				break;
			// An incomplete proxy disables Ok but keeps _dirty. When completion returns, case 10
			// restores the button from that flag.
			case 9: // complete false
				_complete = false;
				if  (_type == MVDialog.TYPE_OKCANCEL) {
					_okButton.setEnabled(false);
				}
				break;
			case 10: // complete true
				_complete = true;
				if  (_type == MVDialog.TYPE_OKCANCEL) {
					_okButton.setEnabled(_dirty);
				}
				break;
		}
		return true;
	}


    /**
     * <p>
     * This method should be used for grouping the display of the component
     * with the parent window.  This displays the MVDialog box relative to the
     * window that is defined as 'parent' in the constructor, assuming that this
     * is provided.
     * </p>
     */
    public void pack() {

		// The size and location are worked out from the packed size in d1. Later setSize calls do
		// not change d1.
		super.pack();

	    Dimension d1 = getSize();

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		// make screenDim smaller than the screen size so there's
		// room for taskbars and the border around each window
		Dimension screenDim = new Dimension();
		// For example, a 1280x1024 screen gives a limit of 1152x921. Any dimension larger than
		// that is cut down to it.
		screenDim.width = (int) (d.width * 0.90);
		screenDim.height = (int) (d.height * 0.90);

		if ((d1.width > screenDim.width) || (d1.height > screenDim.height)) {

			_screenRestricted = true;

			int w = d1.width;
			int h = d1.height;

			if (d1.width > screenDim.width) {
				w = screenDim.width;
			}
			if (d1.height > screenDim.height) {
				h = screenDim.height;
			}
			setSize(w,h);
		}

		if (_parent != null) {
			Rectangle parentRect = _parent.getBounds();
			Point parentCenter = new Point(parentRect.x + (parentRect.width / 2), parentRect.y + (parentRect.height / 2));
			// The dialog is centered on the parent using the unclamped packed size. A dialog that
			// was cut down is placed by its original size.
			Point location = new Point(parentCenter.x - (d1.width / 2),parentCenter.y - (d1.height / 2));

			int x = 20;
			int y = 20;
			// A negative or small position is pushed to at least 20 pixels. This keeps the title
			// bar on screen when the parent is small or near the edge.
			if (location.x > 20) {
				x = location.x;
			}
			if (location.y > 20) {
				y = location.y;
			}

			setLocation(x,y);
		}

		if (_parentProxy != null) {
			if (_preferredDimension != null)
			{
				// A preferred size, when given, overrides the packed and clamped size.
				setSize(_preferredDimension.width, _preferredDimension.height);
			}
			_parentProxy.getBounds();
			// The dialog is centered in the 90% screen area using the packed size, not any
			// preferred size. For example, a 1280-wide screen with a 400-wide dialog gives x =
			// (1152-400)/2 = 376.
			int x = (screenDim.width-d1.width)/2;
			int y = (screenDim.height-d1.height)/2;
			setLocation(x,y);
		}
    }

	/** The parents dialog proxy, if necessary for this dialog. */
	Component _parentProxy;

	/** flag that detects if this dialog is larger than the screen */
	boolean _screenRestricted = false;

	/** hash containing border information */
	Hashtable _drawHash;

	/** preferred dimensions if not set pack is called to auto fit components */
	Dimension _preferredDimension;

    /**
	 * This is a constructor for creating a dialog that shows ok/cancel or
	 * just a close button along with the contents of the VisualProxy object
	 * that is passed in.
	 *
	 * @param parent    - the JFrame object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
     * @param enableOk - set the enabled state of the ok button initially.
 	 * @param helpKeyword - A keyword to link to the docs under the context sensitive help button.
	 *
     * @see - TYPE_OKCANCEL
     * @see - TYPE_CLOSE
	 */
	public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy, int dialogType, boolean enableOk, String helpKeyword) {
		super(parent);
		_parent = parent;
		_proxy = proxy;
		_conduit = conduit;
		_type = dialogType;
		initialize(enableOk, helpKeyword);
	}
	/**
	 * This is a convenience constructor for creating an OK/Cancel dialog box.
	 *
	 * @param parent    - the JFrame object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
     * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
	 * @param enableOk - set the enabled state of the ok button initially.
	 *
	 * @see - TYPE_OKCANCEL
	 * @see - TYPE_CLOSE
	 */
	public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy, int dialogType, boolean enableOk) {
		this(parent, conduit, proxy, dialogType, enableOk, null);
	}

    /**
	 * This is a convenience constructor for creating an dialog box, which will be
	 * initialized to display with the OK button disabled by default.
	 *
	 * @param parent    - the JFrame object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
     * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
     *
     *  @see - TYPE_OKCANCEL
     *  @see - TYPE_CLOSE
	 */
	public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy, int dialogType) {
		this(parent, conduit, proxy, dialogType, false, null);
	}

    /**
	 * This is a convenience constructor for creating an OK/Cancel dialog
	 * box which will be initialized to display with the OK button
	 * disabled.
	 *
	 * @param parent    - the JFrame object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 */
	public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy) {
		this(parent, conduit, proxy, TYPE_OKCANCEL, false, null);
	}
	/**
	 * This is a convenience constructor for creating an OK/Cancel dialog
	 * box which starts out dirty and has an optional line to delimit buttons.
	 *
	 * @param parent    - the JFrame object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 * @param enableOk - set the enabled state of the ok button initially.
	 * @param d - hash containing information about line and its color
	 *
	 * @see - TYPE_OKCANCEL
	 */
	public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy, boolean enableOk, Hashtable d) {
		super(parent);
		_drawHash = d;
		_parent = parent;
		_proxy = proxy;
		_conduit = conduit;
		_type = MVDialog.TYPE_OKCANCEL;
		// This constructor starts dirty, so dispose() offers to apply even if no change event has
		// arrived.
		_dirty = true;
		initialize(enableOk, null);
	}
    /**
	 * This is a constructor for creating a dialog that shows ok/cancel or
	 * just a close button along with the contents of the VisualProxy object
	 * that is passed in.
	 *
	 * @param parent    - the JDialog object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
     * @param enableOk - set the enabled state of the ok button initially.
 	 * @param helpKeyword - A keyword to link to the docs under the context sensitive help button.
	 *
     * @see - TYPE_OKCANCEL
     * @see - TYPE_CLOSE
	 */
	public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy, int dialogType, boolean enableOk, String helpKeyword) {
		super(parent);
		_parent = parent;
		_proxy = proxy;
		_conduit = conduit;
		_type = dialogType;
		initialize(enableOk, helpKeyword);
	}
	/**
	 * This is a convenience constructor for creating an OK/Cancel dialog box.
	 *
	 * @param parent    - the JDialog object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
     * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
	 * @param enableOk - set the enabled state of the ok button initially.
	 *
	 * @see - TYPE_OKCANCEL
	 * @see - TYPE_CLOSE
	 */
	public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy, int dialogType, boolean enableOk) {
		this(parent, conduit, proxy, dialogType, enableOk, null);
	}

    /**
	 * This is a convenience constructor for creating an dialog box, which will be
	 * initialized to display with the OK button disabled by default.
	 *
	 * @param parent    - the JDialog object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
     * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
     *
     *  @see - TYPE_OKCANCEL
     *  @see - TYPE_CLOSE
	 */
	public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy, int dialogType) {
		this(parent, conduit, proxy, dialogType, false, null);
	}

    /**
	 * This is a convenience constructor for creating an OK/Cancel dialog
	 * box which will be initialized to display with the OK button
	 * disabled.
	 *
	 * @param parent    - the JDialog object where this dialog is to be displayed
	 *                    relative to.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 */
	public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy) {
		this(parent, conduit, proxy, TYPE_OKCANCEL, false, null);
	}

	/**
	 * This is a constructor for creating a dialog owned by a parent proxy.
	 *
	 * @param parentDialog	the dialog where this dialog is to displayed.
     * @param enableOk - set the enabled state of the ok button initially.
 	 * @param d - hash containing information about line and its color.
	 * @param conduit - the conduit that governs the behavior of the GUI
	 * @param proxy   - the class where the initalize method will perform all
	 *                 of its operations relative to.
	 * @param dialogType - the type of button to be displayed, either Ok and Cancel
     *                    or just a Close button.
	 * @param preferredDimension - the size to use for the dialog, or null.
	 */
	public MVDialog(VisualProxy parentDialog, OutputConduit conduit, VisualProxy proxy, int dialogType, boolean enableOk, Hashtable d, Dimension preferredDimension) {
		// The dialog has no owner window, so pack() places it by screen size and show() repaints
		// the parent proxy.
		super();
		_parentProxy = (Component) parentDialog;
		_proxy = proxy;
		_conduit = conduit;
		_type = dialogType;
		_drawHash = d;
		_preferredDimension = preferredDimension;
		initialize(enableOk, null);

	}

}
