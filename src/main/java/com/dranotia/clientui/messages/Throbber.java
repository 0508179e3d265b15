/*
 * Decorates an OutputConduit with a small spinner that animates while any request is outstanding.
 * Each of callMethod, callRule, getData and setData raises a call counter before forwarding, and
 * its listener is wrapped so that the reply lowers the counter before the caller's listener is
 * told. Events 11 and 12 raise and lower the same counter for work done elsewhere. The icon
 * switches to the animated image when the count goes from 0 to 1 and back to the fixed image when
 * it returns to 0.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Throbber extends OutputConduitAdapter implements MVEventListener {
   JLabel      _label;
   /**
    * Requests in flight plus event-11 starts not yet matched by event 12; only changes to and from
    * zero alter the icon.
    */
   int         _outstandingCalls;

   static ImageIcon FIXED_ICON;
   static ImageIcon ANIMATED_ICON;

   static {
      try {
         // On a load failure the icon stays null and only a message is printed.
         FIXED_ICON = new ImageIcon(ImageLoader.getImage("/graphics/fixedspin.gif"));
         ANIMATED_ICON = new ImageIcon(ImageLoader.getImage("/graphics/spin.gif"));
      } catch (IOException e) {
         System.err.println("Error loading Throbber images: "+e.getMessage());
      }
   }

//---------------------------------------------------------------------------------------------
   public void callMethod(String object, String method, ListElem params, final MethodListener listener) {
      // Counted before forwarding so the spinner runs for the whole request.
      startCall();

      super.callMethod(object, method, params, new MethodListener() {
         public void methodSucceeded(String o, String m, ListElem p, Element r) {
            // The counter drops before the caller is told, so a follow-up call made from the
            // listener restarts the animation from a count of zero.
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
   public boolean eventOccurred(Object sourceObject, Object param, int event) {
      // Other event numbers are ignored; the method always returns true.
      switch (event) {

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
         // Items still owed by this request; partial updates and failures subtract their sizes,
         // and the call is finished only when the total reaches exactly zero.
         int dataItems = params.size();

         public void dataUpdate(Hashtable data) {
            dataItems -= data.size();

            if (dataItems == 0)
               finishCall();

            listener.dataUpdate(data);
         }

         public void dataRequestFailed(GetDataException exception) {
            dataItems -= exception.getParams().size();

            if (dataItems == 0)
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
   protected void finishCall() {
      _outstandingCalls--;

      // Reverts to the still icon only when the last request finishes; icon changes are queued
      // onto the Swing event thread.
      if (_outstandingCalls == 0)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _label.setIcon(FIXED_ICON);
               _label.revalidate();
               _label.repaint();
            }
         });
   }

//---------------------------------------------------------------------------------------------
   protected void startCall() {
      _outstandingCalls++;

      // Starts the animation only for the first outstanding request.
      if (_outstandingCalls == 1)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _label.setIcon(ANIMATED_ICON);
               _label.revalidate();
               _label.repaint();
            }
         });
   }

//---------------------------------------------------------------------------------------------
   public Throbber(OutputConduit conduit) {
      super(conduit);

      // The label starts with the still icon, since no calls are outstanding yet.
      _label = new JLabel(FIXED_ICON);
      _outstandingCalls = 0;

      setLayout(new BorderLayout());
      setBackground(Color.white);
      add(_label, BorderLayout.CENTER);
      // Taken after the label is added, so the spinner is never stretched past the size of its
      // icon.
      setMaximumSize(getPreferredSize());
   }
}
