/*
 * Keeps one shared, non-repeating Swing timer that calls the registered expiration listener when a
 * session times out. The first setSessionTimeout call creates the timer, and later calls change
 * its initial delay. restartSessionTimeoutTimer starts or restarts the countdown. When the timer
 * fires, it clears itself first, so the next setSessionTimeout builds a new one.
 */
package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Singleton that notifies the registered listener once the session timer expires.
 */
public final class SessionExpiryHandle {
  
  private static final SessionExpiryHandle INSTANCE = new SessionExpiryHandle();

  public static SessionExpiryHandle getInstance () {
    return INSTANCE;
  }

  public void setSessionTimeout ( int sessionTimeout ) {
    if (_timer == null) {
      _timer = new Timer (sessionTimeout, new ActionListener() {
          public void actionPerformed (ActionEvent ae) {
            // After the timer fires, restartSessionTimeoutTimer does nothing until
            // setSessionTimeout creates a new timer.
            _timer = null;
            _sessionListener.sessionExpired();
          }
        });
      _timer.setRepeats (false);
    } else {
      // The new delay takes effect the next time the timer is started or restarted.
      _timer.setInitialDelay (sessionTimeout);
    }
  }

  public void restartSessionTimeoutTimer () {
    if (_timer != null) {
      _timer.restart();
    }
  }

  public void addSessionExpirationListener ( SessionExpirationListener sel ) {
    _sessionListener = sel;
  }

  public void removeSessionExpirationListener () {
    _sessionListener = null;
  }

  private SessionExpiryHandle () {}

  private Timer _timer;
  private SessionExpirationListener _sessionListener;
}
