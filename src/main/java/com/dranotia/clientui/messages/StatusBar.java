/*
 * Decorates an OutputConduit so that every call passing through it drives a status bar built from
 * three cells: an hourglass, an error light and a message line. callMethod, callRule, getData and
 * setData each raise a shared outstanding-call counter before forwarding and wrap the caller's
 * listener so that the reply lowers it. The hourglass is shown only while that count is above
 * zero. eventOccurred shows numbered message events on the message line, filtered by the user's
 * message-level setting and by the level already on screen. A one-shot timer clears the message
 * ten seconds after the last one shown.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class StatusBar extends OutputConduitAdapter implements MVEventListener, EventListener {
   JLabel      _busy;
   JLabel      _message;
   JLabel      _light;

   /**
    * Level of the message now on screen, or 7 when none is shown. A new event is displayed only if
    * its number is not above this, so while a message is up only equal or lower numbers can
    * replace it.
    */
   int         _detailLevel;
   /**
    * Calls forwarded but not yet answered, plus starts from event 11 not yet matched by event 12;
    * only the 0-to-1 and 1-to-0 steps touch the hourglass.
    */
   int         _outstandingCalls;
   String      _persistentData;
   /**
    * Highest event number the user's setting allows; starts at 8 and is replaced by event() once
    * the setting is read.
    */
   int         _maximumLevel;

   Timer       _timer;

   /**
    * Milliseconds a message stays up after it was last shown or replaced.
    */
   static final int TIMEOUT = 10 * 1000;

   static ImageIcon BUSY_ICON;
   static ImageIcon ERROR_LIGHT;

   static {
      // If either image fails to load, its icon stays null and the label built from it shows
      // nothing; the error is only printed.
      try {
         BUSY_ICON    = new ImageIcon(ImageLoader.getImage("/graphics/hourglass.gif"));
         ERROR_LIGHT  = new ImageIcon(ImageLoader.getImage("/graphics/errorlight.gif"));
      } catch (IOException e) {
         System.err.println("Error loading StatusBar images: "+e.getMessage());
      }
   }

//---------------------------------------------------------------------------------------------
   public void callMethod(String object, String method, ListElem params, final MethodListener listener) {
      // Counted before forwarding, so the hourglass covers the whole time the request is in
      // flight.
      startCall();

      super.callMethod(object, method, params, new MethodListener() {
         public void methodSucceeded(String o, String m, ListElem p, Element r) {
            // The count drops before the caller's listener runs, so a call started from inside
            // that listener counts up from the new total and shows the hourglass again.
            finishCall();
            listener.methodSucceeded(o, m, p, r);
         }

         public void methodFailed(MethodException exception) {
            finishCall();
            listener.methodFailed(exception);
         }
      });
   }

//---------------------------------------------------------------------------------------------
   public void callRule(final String rule, ListElem params, final RuleListener listener) {
      startCall();

      super.callRule(rule, params, new RuleListener() {
         public void ruleSucceeded(String r, ListElem p, Element e) {
            finishCall();
            listener.ruleSucceeded(r, p, e);
         }

         public void ruleFailed(RuleException exception) {
            finishCall();
            listener.ruleFailed(exception);
         }
      });
   }

//---------------------------------------------------------------------------------------------
   public void event(String userID, String notificationType, Element data) {
      // Maps the setting's integer onto event numbers starting at 4, e.g. a value of 2 gives 4 + 2
      // - 1 = 5, so only events 4 and 5 pass the filter below.
      _maximumLevel = 4 + data.intValue() - 1;
   }


//---------------------------------------------------------------------------------------------
   public boolean eventOccurred(Object sourceObject, final Object param, final int event) {
      switch (event) {

         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            // All three tests must pass for the message to show. With the default maximum of 8 and
            // no message up (level 7), event 6 is shown and sets the level to 6; a later 7 is then
            // dropped, while a 5 replaces it. Event 8 always fails the second test.
            if (event > _maximumLevel || event > 7 || event > _detailLevel)
               return true;
            
            // Updated here, off the Swing thread, so that the next event is filtered against this
            // level before the label itself changes.
            _detailLevel = event;
            
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  _message.setText((String)param);
                  // Events 4 and 5 are drawn in red and also switch on the error light; 6 and 7
                  // use the look-and-feel label colour.
                  _message.setForeground((event <= 5) ? Color.red : UIManager.getColor("Label.foreground"));
                  _message.revalidate();
                  _message.repaint();
                  
                  if (event <= 5)
                     _light.setVisible(true);
                  
                  // Restarting rather than starting means the ten seconds run from the latest
                  // message.
                  _timer.restart();
               }
            });
            
            break;

         // Events 11 and 12 let other code mark work as started and finished, so it shares the
         // same hourglass as calls made through this conduit.
         case 11:
            startCall();
            break;

         case 12:
            finishCall();
            break;
      }

      return true;
   }

//---------------------------------------------------------------------------------------------
   public void getData(Vector params, final DataListener listener) {
      startCall();

      super.getData(params, new DataListener() {
         // Items still unanswered. A request can be answered in several updates or failures, and
         // the call counts as finished only when their sizes add up to the number of requested
         // items, e.g. 3 params answered as 2 then 1.
         int   _dataItems = params.size();

         public void dataUpdate(Hashtable data) {
            _dataItems -= data.size();

            if (_dataItems == 0)
               finishCall();

            listener.dataUpdate(data);
         }

         public void dataRequestFailed(GetDataException exception) {
            _dataItems -= exception.getParams().size();

            if (_dataItems == 0)
               finishCall();

            listener.dataRequestFailed(exception);
         }
      });
   }

//---------------------------------------------------------------------------------------------
   public void setData(Hashtable params, final SetDataListener listener) {
      startCall();

      super.setData(params, new SetDataListener() {
         public void setDataFailed(SetDataException exception) {
            finishCall();
            listener.setDataFailed(exception);
         }

         public void setDataSucceeded(Vector params) {
            finishCall();
            listener.setDataSucceeded(params);
         }
      });
   }

//---------------------------------------------------------------------------------------------
   public void shutDown() {
      try {
         // Stops watching the message-level setting; a NullPointerException from this is ignored
         // so super.shutDown() still runs.
         removeObserver(_persistentData, "MarkVision.PersonalSettings.MessageLevel", this, new RemoveObserverAdapter());
      } catch (NullPointerException exception) {
      }

      super.shutDown();
   }

//---------------------------------------------------------------------------------------------
   protected void finishCall() {
      _outstandingCalls--;

      // Only the last outstanding call hides the hourglass; the change is queued onto the Swing
      // event thread because replies may arrive on other threads.
      if (_outstandingCalls == 0)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _busy.setVisible(false);
               _busy.revalidate();
               _busy.repaint();
            }
         });
   }

//---------------------------------------------------------------------------------------------
   protected void startCall() {
      _outstandingCalls++;

      // Only the first outstanding call shows the hourglass; later ones just raise the count.
      if (_outstandingCalls == 1)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _busy.setVisible(true);
               _busy.revalidate();
               _busy.repaint();
            }
         });
   }

//---------------------------------------------------------------------------------------------
   public StatusBar(OutputConduit conduit) {
      super(conduit);

      // The icons are the static ones loaded above and are shared by every StatusBar.
      _busy = new JLabel(BUSY_ICON);
      _message = new JLabel("  ");
      _light = new JLabel(ERROR_LIGHT);
      _detailLevel = 7;
      _outstandingCalls = 0;
      _maximumLevel = 8;

      // One grid row: hourglass cell at gridx 0, error light at 1, message at 2; only the message
      // takes extra width.
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill    = GridBagConstraints.BOTH;
      c.gridy   = 0;
      c.weighty = 1.0;

      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(1, 3, 1, 3)));
      panel.add(_busy, BorderLayout.CENTER);
      // Pins the cell to its size with the icon showing, so hiding the icon on the next line does
      // not shrink the cell.
      panel.setPreferredSize(panel.getPreferredSize());
      _busy.setVisible(false);

      c.gridx = 0;
      c.weightx = 0.0;
      add(panel, c);

      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(1, 3, 1, 3)));
      _light.setToolTipText(LabelResourceManager.getLabelResource("Label").getString("ErrorLightMessage"));
      panel.setToolTipText(_light.getToolTipText());
      panel.add(_light, BorderLayout.CENTER);
      panel.setPreferredSize(panel.getPreferredSize());
      _light.setVisible(false);

      c.gridx++;
      add(panel, c);

      // A Swing Timer fires on the event thread, so the label can be changed directly; clearing
      // also resets the filter level to 7 and turns off the light.
      _timer = new Timer(TIMEOUT, new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            _message.setText("  ");
            _message.revalidate();
            _message.repaint();
            _detailLevel = 7;
            _light.setVisible(false);
         }
      });
      _timer.setRepeats(false);

      _message.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(1, 3, 1, 3)));
      c.gridx++;
      c.weightx = 1.0;
      add(_message, c);
      
      // Reading the setting needs calls through the conduit, so it is posted rather than done in
      // the constructor.
      post(new Runnable() {
         public void run() {
            try {
               // Looks up the user's persistent-data object by name; every later call about the
               // setting is addressed to it.
               _persistentData = callRule("GetPersistentData", new ListElem().add("user")).stringValue();

               // Registers for changes first, then feeds the current value through event() so
               // _maximumLevel holds the setting from the start. If any call throws, the exception
               // is ignored and the maximum stays at 8.
               addObserver(_persistentData, "MarkVision.PersonalSettings.MessageLevel", StatusBar.this);
               event(_persistentData, "MarkVision.PersonalSettings.MessageLevel",
                        callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel")));
            } catch (OutputConduitException exception) {
               
            }
         }
      });
   }
}
