/*
 * Hosts a task's visual proxy in a top-level wizard frame with Cancel, Previous, Next, Finish and
 * an optional help button. A static table maps each task to its open wizard, so a second
 * activation for the same task raises the existing frame instead of building another. Proxy events
 * with ids 9 and 10 come back through this frame's own event handler and set which navigation
 * buttons are enabled, while Next and Previous are sent to the proxy as strings. Finish asks the
 * proxy to synchronize and closes the frame only when that succeeds; disposing removes the frame
 * from the table and shuts the proxy down.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPFrame;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

public class WizardTaskProvider
   extends MVPFrame
   implements TaskProvider, MVEventListener, MVEventSource, VisualProxyListener
{
   JFrame _parent;
   OutputConduit _conduit;
   VisualProxy _proxy;
   /**
    * Shared by all instances: maps a Task to the wizard showing it; entries are added in
    * activateTask and removed in dispose.
    */
   static Hashtable _providers = new Hashtable(10);

   private Task _task;
   VisualProxy _controlProxy;

   /**
    * _dirty and _complete together decide whether dispose opens an ApplyDialog before shutting the
    * proxy down; onFrameClose clears _dirty to skip it.
    */
   boolean _dirty = false;
   boolean _complete = true;
   MVPButton _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
   /**
    * Set by pack once the packed size had to be clipped to the screen; not cleared afterwards.
    */
   boolean _screenRestricted = false;
   /**
    * Dispatches events to listeners registered through registerForEvent; eventOccurred only
    * updates the buttons when this handler reports the event as handled.
    */
   MVEventHandler _handler = new MVEventHandler();
   MVPButton _previousButton = new MVPButton("Previous");
   MVPButton _nextButton = new MVPButton("Next", MVPButton.DEFAULT_BUTTON);
   MVPButton _finishButton = new MVPButton("Finish");
   Component _parentProxy;
   /**
    * True only after the proxy's synchronization succeeded, read through finishPressed.
    */
   boolean _finishPressed = false;
   boolean _synchronizing = false;
   Hashtable _extraInfo;
   /**
    * Colour of the bar painted above the buttons; when null a one-pixel gray line is drawn
    * instead.
    */
   Color _lineBorder;

   // ********************************************************************
   //
   // Public method definitions
   //
   // ********************************************************************

   public Component activateTask(OutputConduit conduit, Task task,
      JFrame parent, VisualProxy controlProxy)
   {
      // see if this window already exists
      _task = task;
      _parent = parent;
      _controlProxy = controlProxy;
      // Only the first activation for a task builds the window; the assignments above run on
      // either path, and pack relies on _parent being set.
      if (!_providers.containsKey(task))
      {
         _providers.put(task, this);
         // _conduit must be set before getProxy, which uses it to request the proxy.
         _conduit = conduit;

         // The wait cursor stays on the parent until the delayed show in pack resets it.
         _parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         CursorManager.getCursorManager(_conduit.getConduitName())
            .addComponent(this);

         _controlProxy.addListener(this);

         this.setTitle(task.getTitle());
         this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         this.setIconImage(task.getIcon().getImage());
         JPanel thisContentPane = (JPanel) getContentPane();

         // lay out window
         thisContentPane.setLayout(new BorderLayout());
         // get the proxy
         _proxy = getProxy(task);

         // forward the proxy's events to the control proxy
         for (int i = 4; i <= 8; i++)
            _proxy.registerForEvent(i, _controlProxy);
         // Besides ids 4 to 8 above, ids 11 and 12 also go straight to the control proxy; ids 2,
         // 3, 9 and 10 are routed to this frame further down.
         _proxy.registerForEvent(11, _controlProxy);

         _proxy.registerForEvent(12, _controlProxy);

         thisContentPane.add((JComponent) _proxy, BorderLayout.CENTER);
         // Integrate into the internal frame, if thats how its demanded
         ConfigResource temp = ConfigResourceManager
            .getConfigResource("MarkVision");
         try
         {
            // The integrate value is a dot-separated path of child indexes, e.g. "0.2" walks to
            // child 2 of child 0 of the proxy; a missing key throws MissingResourceException and
            // lands in the catch, while a non-numeric token throws NumberFormatException, which is
            // not caught here.
            String internals = temp.getValue("Tasks." + task.getId()
               + ".integrate");

            StringTokenizer idTokens = new StringTokenizer(internals, ".");
            Container subContainer = (Container) _proxy;
            while (idTokens.hasMoreTokens())
            {
               subContainer = (Container) subContainer.getComponent(Integer
                  .parseInt(idTokens.nextToken()));
            }
         }
         catch (MissingResourceException mre)
         {
            // Without an integrate setting, a right-aligned filler is placed in the SOUTH slot,
            // which the button panel is added to later.
            JPanel filler = new JPanel();
            filler.setLayout(new FlowLayout(FlowLayout.RIGHT));
            thisContentPane.add(filler, BorderLayout.SOUTH);
         }
         // Ids 9 and 10 carry the navigation state handled in eventOccurred.
         _proxy.registerForEvent(2, this);
         _proxy.registerForEvent(3, this);
         _proxy.registerForEvent(10, this);
         _proxy.registerForEvent(9, this);
         // Later packs happen whenever the proxy gains a child while the frame is hidden, and once
         // more at the end of setup.
         this.pack();
         this.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent event)
            {
               onFrameClose();
            }
         });
         // Defaults to false when the key is missing; any value other than "true", ignoring case,
         // also gives false.
         boolean resizable = false;
         try
         {
            resizable = (new Boolean(temp.getValue("Tasks." + task.getId()
               + ".resizable"))).booleanValue();
         }
         catch (MissingResourceException mre)
         {}
         this.setResizable(resizable);

         ((JComponent) _proxy).addContainerListener(new ContainerAdapter()
         {
            public void componentAdded(ContainerEvent event)
            {
               // Repacking while hidden lets the frame grow as the proxy fills in; once visible
               // the size is left alone.
               if (!WizardTaskProvider.this.isVisible())
                  WizardTaskProvider.this.pack();
            }
         });
         ((JComponent) this.getContentPane()).setBorder(BorderFactory
            .createEmptyBorder(5, 5, 0, 5));
         JPanel buttonPanel = new JPanel();
         buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
         buttonPanel.setBorder(new Border()
         {
            public void paintBorder(Component c, Graphics g, int x, int y,
               int width, int height)
            {
               // The top inset of 4 leaves room for either a two-pixel bar in _lineBorder or a
               // one-pixel gray line, both drawn at y=1; the graphics colour is restored
               // afterwards.
               Color oldColor = g.getColor();
               if (_lineBorder != null)
               {
                  g.setColor(_lineBorder);
                  g.fillRect(x + 1, 1, width - 1, 2);
               }
               else
               {
                  g.setColor(Color.gray);
                  g.drawLine(x + 1, 1, width - 1, 1);
               }
               g.setColor(oldColor);
            }

            public Insets getBorderInsets(Component c)
            {
               return new Insets(4, 0, 0, 0);
            }

            public boolean isBorderOpaque()
            {
               return true;
            }
         });
         _cancelButton.setRequestFocusEnabled(false);
         // Cancel disposes directly, so _dirty is kept and dispose may still show the ApplyDialog,
         // unlike closing the window through onFrameClose.
         _cancelButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               dispose();
            }
         });
         buttonPanel.add(_cancelButton);
         _previousButton.setEnabled(false);
         // The "Enabled" client property records the state the proxy last asked for, so onFinish
         // can restore it after a failed synchronization.
         _previousButton.putClientProperty("Enabled", new Boolean(false));
         _previousButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               onPrevious();
            }
         });
         buttonPanel.add(_previousButton);
         _nextButton.setEnabled(true);
         _nextButton.putClientProperty("Enabled", new Boolean(false));
         _nextButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               onNext();
            }
         });
         buttonPanel.add(_nextButton);
         // Finish stays disabled until an event with id 10 arrives.
         _finishButton.setEnabled(false);
         _finishButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               onFinish();
            }
         });
         buttonPanel.add(_finishButton);
         try
         {
            if (buttonPanel != null)
            {
               // The help button is added only when a tips key exists for the task.
               buttonPanel.add(new MVPContextHelpButton(conduit, temp
                  .getValue("Tasks." + task.getId() + ".tips")));
            }
         }
         catch (MissingResourceException mre)
         {}

         _proxy.refresh();
         thisContentPane.add(buttonPanel, BorderLayout.SOUTH);
         this.setResizable(false);

         this.pack();
         return this;
      }
      else
      {
         // Reuses the frame already open for this task: restores it from iconified and gives it
         // focus.
         WizardTaskProvider wiz = (WizardTaskProvider) _providers.get(task);
         if (wiz.getState() == ICONIFIED)
            wiz.setState(NORMAL);
         wiz.requestFocus();
         return this;
      }
   }

   public void dispose()
   {
      // After this, a shutdown of the control proxy no longer reaches visualProxyShutDown.
      _controlProxy.removeListener(this);

      // The ApplyDialog is offered only when both flags are set; clearing _dirty keeps a repeated
      // dispose from showing it again.
      if ( _dirty && _complete )
      {
         new ApplyDialog( _conduit, _proxy );
         _dirty = false;
      }

      _proxy.shutDown();
      // The table is searched by value to find the task this frame was registered under; the loop
      // stops at the first match.
      Enumeration enumeration = _providers.keys();
      while (enumeration.hasMoreElements())
      {
         Task task = (Task)enumeration.nextElement();
         if (_providers.get(task).equals(this))
         {
            _providers.remove(task);
            break;
         }
      }
      CursorManager.getCursorManager(_conduit.getConduitName())
         .removeComponent(this);
      super.dispose();
   }

   public boolean eventOccurred(Object source, Object data, int id)
   {
      // Events the handler does not report as handled leave the buttons alone and return false.
      if (_handler.eventOccurred(source, data, id))
      {
         if ((id == 10) || (id == 9))
         {
            boolean enabled;

            // The data string is searched for substrings, e.g. "Back,Next" enables both Previous
            // and Next; Finish depends only on the id, enabled for 10 and disabled for 9.
            enabled = ((String)data).indexOf("Back") != -1;
            _previousButton.setEnabled(enabled);
            _previousButton.putClientProperty("Enabled", new Boolean(enabled));

            enabled = ((String)data).indexOf("Next") != -1;
            _nextButton.setEnabled(enabled);
            _nextButton.putClientProperty("Enabled", new Boolean(enabled));

            _finishButton.setEnabled(id == 10);
         }
         return true;
      }
      else
         return false;
   }

   /*=====================================================================
    * Method: getTask
    *====================================================================*/
   public Task getTask()
   {
      return _task;
   }

   public void pack()
   {
      super.pack();
      Dimension size = this.getSize();

      Dimension maxSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The compound assignment truncates to int, e.g. a 1920x1080 screen gives a limit of
      // 1728x972.
      maxSize.width *= .90;
      maxSize.height *= .90;
      if (size.width > maxSize.width || size.height > maxSize.height)
      {
         _screenRestricted = true;
         // Each dimension is clipped on its own, e.g. 2000x500 becomes 1728x500 on that screen.
         this.setSize(size.width > maxSize.width ? maxSize.width : size.width,
            size.height > maxSize.height ? maxSize.height : size.height);
      }
      // Center on the parent, keeping the frame away from the screen's top left edge.
      Rectangle parentBounds = _parent.getBounds();
      // Centers on the parent using the size from super.pack, e.g. parent x=100, width 800 and
      // frame width 400 give x=300; each coordinate is then held at 20 or more.
      Point location = new Point((parentBounds.x + parentBounds.width / 2)
         - (size.width / 2), (parentBounds.y + parentBounds.height / 2)
         - (size.height / 2));
      this.setLocation(location.x > 20 ? location.x : 20,
         location.y > 20 ? location.y : 20);
      // wait until the proxy has content before showing the frame
      if (!this.isVisible() && ((JComponent) _proxy).getSize().height > 25)
      {
         // The frame is shown after a single 100 ms delay, which also resets the parent cursor set
         // in activateTask; a proxy 25 pixels high or less leaves the frame hidden until a later
         // pack.
         Timer timer = new Timer(100, new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               WizardTaskProvider.this.setVisible(true);
               WizardTaskProvider.this._parent.setCursor(Cursor
                  .getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            }
         });
         timer.setRepeats(false);
         timer.start();
      }
   }

   public void visualProxyShutDown(VisualProxy proxy)
   {
      // Closing the control proxy closes the wizard with it.
      dispose();
   }

   protected VisualProxy getProxy(Task task)
   {
      ConfigResource configRes = ConfigResourceManager
         .getConfigResource("MarkVision");
      // Reads the proxy name from the task's "proxy" key; a missing key throws
      // MissingResourceException, uncaught here.
      String provider = configRes.getValue("Tasks." + task.getId() + ".proxy");
      return _conduit.requestVisualProxy(provider);
   }

   public boolean finishPressed()
   {
      // Lets callers tell a successful Finish from a cancel or close.
      return _finishPressed;
   }

   public void registerForEvent(int event, MVEventListener listener)
   {
      // These make this frame an event source: events it receives in eventOccurred are passed to
      // these listeners.
      _handler.registerForEvent(event, listener);
   }

   public void unregisterForEvent(int event, MVEventListener listener)
   {
      _handler.unregisterForEvent(event, listener);
   }

   protected void onFinish()
   {
      // All buttons are locked while synchronizing so the user cannot navigate or cancel partway
      // through.
      _cancelButton.setEnabled(false);
      _finishButton.setEnabled(false);
      _nextButton.setEnabled(false);
      _previousButton.setEnabled(false);
      _synchronizing = true;
      _proxy.synchronize(new SynchronizationListener()
      {
         public void synchronizationSucceeded(VisualProxy proxy)
         {
            // Both callbacks queue their Swing work with invokeLater so it runs on the event
            // dispatch thread; _finishPressed is set before dispose so it is already true when the
            // frame closes.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  _finishPressed = true;
                  dispose();
                  _parent.requestFocus();
               }
            });
         }

         public void synchronizationFailed(VisualProxy proxy)
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Undoes the lockout above. Previous and Next go back to the state the proxy last
                  // asked for, read from their "Enabled" client property.
                  _synchronizing = false;
                  _cancelButton.setEnabled(true);
                  _previousButton.setEnabled(((Boolean)_previousButton.getClientProperty("Enabled")).booleanValue());
                  _nextButton.setEnabled(((Boolean)_nextButton.getClientProperty("Enabled")).booleanValue());
               }
            });
         }
      });
   }

   protected void onNext()
   {
      // Navigation is forwarded to the proxy as event id 0 carrying the string "Next".
      _proxy.eventOccurred(this, new String("Next"), 0);
   }

   protected void onPrevious()
   {
      // "Previous" is sent, though the proxy signals this button's availability with "Back".
      _proxy.eventOccurred(this, new String("Previous"), 0);
   }

   protected void onFrameClose()
   {
      // With the cancel button present, _dirty is cleared, so closing the window skips the
      // ApplyDialog that dispose offers for dirty, complete work.
      if (_cancelButton != null)
      {
         _dirty = false;
      }
      dispose();
   }
}
