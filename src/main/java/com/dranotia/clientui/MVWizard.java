/*
 * Hosts a VisualProxy in a modal dialog and turns button presses into proxy calls: Next and
 * Previous become type 0 events, and Finish asks the proxy to synchronize. The proxy reports back
 * through eventOccurred, where types 9 and 10 set which buttons are enabled. Each button's enabled
 * state is kept in its "Enabled" client property, so the state can be restored if synchronization
 * fails. While synchronizing is true, dispose does nothing. After a successful sync the dialog
 * closes and every MVWizardListener receives the stored map. Setup in initialize must register
 * both event directions before the type 13 initialization event is sent.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Modal wizard dialog hosting a VisualProxy, with Cancel, Previous, Next
 * and Finish buttons below it.
 */
public class MVWizard extends MVPDialog implements MVEventSource {

  private OutputConduit _conduit;
  private MVEventHandler _handler = new MVEventHandler();
  private VisualProxy _proxy;

  MVPButton _cancelButton;

  MVPButton _previousButton;

  MVPButton _nextButton;
  private MVPButton _finishButton;
  private Component _parentProxy;
  boolean _finishPressed = false;
  boolean _synchronizing = false;
  private Map _wizardHash;
  private Color _lineBorder;
  private List _wizardListener = new ArrayList();

  public void dispose() {
    // Returns early when the dialog is already hidden, so a repeated dispose does not shut down
    // the proxy twice. It also returns early during synchronization, so Cancel or closing the
    // window is ignored while Finish is in progress.
    if(!super.isVisible() || _synchronizing)
      return;

    super.dispose();

    // tell the proxy we're all done
    _proxy.shutDown();

    // tell the mouse CursorManager to stop watching
    CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);

  }

  /**
   * Only events that the handler accepts count as handled. Buttons change only for types 9 and 10,
   * so the type 13 event from initialize, whose data is a Map, never reaches the String casts
   * below.
   */
  public boolean eventOccurred(Object object, Object data, int eventType) {
    boolean returnValue = false;

    if (_handler.eventOccurred(object,data,eventType)){
      // button panel updates: 9 allows no finish, 10 allows finish
      if (eventType == 10 || eventType == 9) {
        boolean enabled;

        // Deal with "back" button
        enabled = (((String)data).indexOf("Back") != -1);
        _previousButton.setEnabled(enabled);
        // The client property stores this state so synchronizationFailed can restore it after
        // onFinish disabled the buttons.
        _previousButton.putClientProperty("Enabled",new Boolean(enabled));

        // Deal with "next" button
        enabled = (((String)data).indexOf("Next") != -1);
        _nextButton.setEnabled(enabled);
        _nextButton.putClientProperty("Enabled",new Boolean(enabled));

        // Type 10 enables Finish and type 9 disables it, whatever the data string holds.
        _finishButton.setEnabled(eventType == 10);
      }
      returnValue = true;
    }

    return returnValue;
  }

  public boolean finishPressed(){
    return _finishPressed;
  }

  public void pack(){
    super.pack();
    // The size is read before clamping and is reused below for centering, so centering uses the
    // unclamped size.
    Dimension dim = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The compound assignment truncates to int: a 1920x1080 screen becomes 1728 wide and 1047 high
    // (1047.6 truncated).
    screenSize.width *= 0.9;
    screenSize.height *= 0.97;

    if(dim.width>screenSize.width || dim.height>screenSize.height)
      setSize(dim.width>screenSize.width?screenSize.width:dim.width,
	      dim.height>screenSize.height?screenSize.height:dim.height);

    Rectangle parentBounds  = getParent().getBounds();
    Point middle = new Point(parentBounds.x+parentBounds.width/2-dim.width/2,
			     parentBounds.y+parentBounds.height/2-dim.height/2);
    // Centers the dialog on its parent but keeps each coordinate at least 20 pixels from the
    // screen origin.
    setLocation(middle.x>20?middle.x:20 , middle.y>20?middle.y:20);
    // When a parent proxy is set, the dialog is centered on the reduced screen area instead of the
    // parent.
    if(_parentProxy != null)
      setLocation((screenSize.width-dim.width)/2, (screenSize.height-dim.height)/2);
  }

  public void registerForEvent(int eventType, MVEventListener
			       listener) {
    _handler.registerForEvent(eventType, listener);
  }

  /**
   * Each call replaces the stored map, so all listeners receive the map from the most recent
   * registration.
   */
  public void addMVWizardListener(MVWizardListener listener, Map h){
    _wizardHash = h;
    _wizardListener.add(listener);
  }

  public void removeMVWizardListener(MVWizardListener listener){
    _wizardListener.remove(listener);
  }

  public void show(){
    super.show();

    // repaint the parent after showing the dialog
    getParent().repaint();
  }

  public void unregisterForEvent(int eventType, MVEventListener
				 listener) {
    _handler.unregisterForEvent(eventType, listener);
  }

  protected void onCancel() {
    dispose();
  }

  protected void onFinish() {

    // Disabling is queued on the event thread, but the flag below is set at once, so dispose is
    // blocked before the buttons actually turn off.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
	// disable the buttons
	_cancelButton.setEnabled(false);
	_finishButton.setEnabled(false);
	_nextButton.setEnabled(false);
	_previousButton.setEnabled(false);
      }
    });

    _synchronizing = true;
    _proxy.synchronize(new SynchronizationListener() {
      public void synchronizationFailed(VisualProxy proxy) {
	// re-enable the buttons

	SwingUtilities.invokeLater(new Runnable()
	  {
	    public void run() {
	      _synchronizing = false;
	      _cancelButton.setEnabled(true);
	      // Previous and Next get back the states saved in their client properties. Cancel is
	      // always re-enabled.
	      _previousButton.setEnabled(((Boolean)_previousButton.getClientProperty("Enabled")).booleanValue());
	      _nextButton.setEnabled(((Boolean)_nextButton.getClientProperty("Enabled")).booleanValue());
	    }
	  });

      }

      public void synchronizationSucceeded(VisualProxy proxy) {
	// all done
	SwingUtilities.invokeLater(new Runnable()
	  {
	    public void run() {
	      // Both flags are set before dispose, because dispose returns without doing anything
	      // while synchronizing is true. Listeners are called only after the dialog is gone.
	      _finishPressed = true;
	      _synchronizing = false;
	      dispose();
	      callListener();
	    }
	  });
      }
    });
  }

  protected void onNext() {
    // The proxy receives navigation as a type 0 event whose data is the string "Next" or
    // "Previous".
    _proxy.eventOccurred(this, new String("Next"), 0);
  }

  protected void onPrevious() {
    _proxy.eventOccurred(this, new String("Previous"), 0);
  }

  private void initialize(OutputConduit conduit, VisualProxy proxy, String helpPage, Map lineBorderProperties) {

    // set utility instance variables
    _proxy = proxy;
    _conduit = conduit;

    // The line color is taken only from a "color" key, and its value must be a Color. Otherwise
    // the gray default is drawn.
    if(lineBorderProperties != null && lineBorderProperties.containsKey("color"))
      _lineBorder = (Color)lineBorderProperties.get("color");

    // tell the mouse CursorManager to watch out for us
    CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

    // set the default border around the panel
    ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5,5,0,5));

    // set the title
    setTitle(_proxy.getTitle());

    // set the layout
    JPanel contentPane = (JPanel)getContentPane();
    contentPane.setLayout(new BorderLayout());

    // create the panel the proxy is placed on
    JPanel proxyPane = new JPanel();
    proxyPane.setLayout(new BorderLayout());
    // The proxy must be a JComponent as well as a VisualProxy, or this cast fails.
    proxyPane.add((JComponent)_proxy);

    // add it to the template
    contentPane.add(proxyPane, BorderLayout.CENTER);

    // create the button panel
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

	// separator line above the buttons
	panel.setBorder( new Border() {
		public void paintBorder( Component c, Graphics g,
								int x, int y, int width, int height ) {
			Color oldColor = g.getColor();
			if(_lineBorder != null){
			  g.setColor( _lineBorder );
			  g.fillRect(x+1, 1, width-1, 2);
			}
			else{
			  g.setColor( Color.gray );
			  g.drawLine(x+1, 1, width-1, 1);
			}
			g.setColor( oldColor );
                	
		}
		public Insets getBorderInsets( Component c ) {
			// The 4-pixel top inset leaves room for the separator painted above the buttons.
			return new Insets( 4, 0, 0, 0 );
		}
		public boolean isBorderOpaque() {
			return true;
		}
	});

    // add the cancel button
    _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
    _cancelButton.setRequestFocusEnabled(false);

    _cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	      onCancel();
      }
    } );
    panel.add(_cancelButton);

    // add the back button
    _previousButton = new MVPButton("Previous");
    // Previous and Next start disabled with matching client properties, so the restore in
    // synchronizationFailed always finds a Boolean.
    _previousButton.setEnabled(false);
    _previousButton.putClientProperty("Enabled",new Boolean(false));
    _previousButton.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	      onPrevious();
      }
    } );
    panel.add(_previousButton);

    // add the next button
    _nextButton = new MVPButton("Next", MVPButton.DEFAULT_BUTTON);
    _nextButton.setEnabled(false);
    _nextButton.putClientProperty("Enabled",new Boolean(false));
    _nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	      onNext();
      }
    } );
    panel.add(_nextButton);

    // add the finish button
    _finishButton = new MVPButton("Finish");
    _finishButton.setEnabled(false);
    _finishButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
	      onFinish();
      }
    } );
    panel.add(_finishButton);

    // listen to the proxy's events
    for (int i=0; i < 15; i++)
      _proxy.registerForEvent(i, this);

    // let the proxy listen to this wizard's events of type 13
    this.registerForEvent(13, _proxy);

    // Refresh happens after both registrations, so any events it raises reach the wizard.
    _proxy.refresh();

    // add a help button if a help page was specified
    if(helpPage != null)
      panel.add(new MVPContextHelpButton(_conduit,helpPage));

    // add the button panel to the template
    contentPane.add(panel, BorderLayout.SOUTH);

    // make sure the dialog is modal
    setModal(true);

    // make sure user can't resize it
    setResizable(false);
    // Closing the window does nothing by itself; the listener below routes it through onCancel and
    // so through the synchronizing guard.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // closing the window acts like Cancel
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { onCancel(); }
    });

    Map h = new HashMap();
    // indicate the context of the class in the event
    h.put("class","MVWizard");
    // indicate the class has been initialized
    h.put("initialization","complete");
    // issue the initialization event
    eventOccurred(this, h, 13);

    // size the dialog to its contents
    pack();
  }

  protected void onDialogClose() {
    // treat closing the dialog like pressing Cancel
    _cancelButton.doClick();
  }

  protected void callListener(){
    // Iterates over a copy, so a listener may remove itself during wizardClosing without breaking
    // the loop.
    List cloned = (List)((ArrayList)_wizardListener).clone();
    Iterator iter = cloned.iterator();
    while(iter.hasNext()){
      MVWizardListener listener = (MVWizardListener)iter.next();
      listener.wizardClosing(_wizardHash);
    }
  }

  public MVWizard(JFrame parent, OutputConduit conduit, VisualProxy proxy, String helpPage, Map lineBorderProperties) {
    super(parent);
    // All full constructors end in initialize, so the proxy must be ready before the dialog
    // exists.
    initialize(conduit, proxy, helpPage, lineBorderProperties);
  }

  public MVWizard(JFrame parent, OutputConduit conduit, VisualProxy proxy, String helpPage) {
    this(parent,conduit,proxy,helpPage,null);
  }

  public MVWizard(JFrame parent, OutputConduit conduit, VisualProxy proxy, Map lineBorderProperties) {
    this(parent,conduit,proxy,null,lineBorderProperties);
  }

  public MVWizard(JFrame parent, OutputConduit conduit, VisualProxy proxy) {
    this(parent,conduit,proxy,null,null);
  }

  public MVWizard(JDialog parent, OutputConduit conduit, VisualProxy proxy, String helpPage, Map lineBorderProperties) {
    super(parent);
    initialize(conduit, proxy, helpPage, lineBorderProperties);
  }

  public MVWizard(JDialog parent, OutputConduit conduit, VisualProxy proxy, Map lineBorderProperties) {
    this(parent,conduit,proxy,null,lineBorderProperties);
  }

  public MVWizard(JDialog parent, OutputConduit conduit, VisualProxy proxy, String helpPage) {
    this(parent,conduit,proxy,helpPage,null);
  }
  
  public MVWizard(VisualProxy parent, OutputConduit conduit, VisualProxy proxy, String helpPage, Map lineBorderProperties) {
    // The proxy's window is cast to Frame, so a proxy placed inside a dialog window causes a
    // ClassCastException.
    super((Frame)(SwingUtilities.windowForComponent((Component)parent)));
    initialize(conduit, proxy, helpPage, lineBorderProperties);
  }

  public MVWizard(VisualProxy parent, OutputConduit conduit, VisualProxy proxy, Map lineBorderProperties) {
    this(parent,conduit,proxy,null,lineBorderProperties);
  }
}
