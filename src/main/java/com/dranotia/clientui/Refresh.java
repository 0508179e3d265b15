/*
 * Panel that, when constructed, reports event 14 to the given proxy with itself as the source and
 * an empty string.
 */
package com.dranotia.clientui;

public class Refresh extends MVPanel implements MVEventSource {
  public Refresh(OutputConduit oc, VisualProxy vp) {
    super(oc);
    vp.eventOccurred(this, new String(""), 14);
  }
}
