/*
 * Listener with empty callbacks, for callRule calls whose result and failure are ignored.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

public class RuleAdapter implements RuleListener {
  public void ruleFailed(RuleException e) {
  }
  public void ruleSucceeded(String ruleName, ListElem params, Element result) {
  }
}
