package com.dranotia.util;

/**
 * Listener told when the session timer of SessionExpiryHandle expires.
 *
 * @see     SessionExpiryHandle#addSessionExpirationListener(SessionExpirationListener)
 */
public interface SessionExpirationListener
{
   /**
    * Invoked on the event thread when the session has expired.
    */
   public void sessionExpired();
}
