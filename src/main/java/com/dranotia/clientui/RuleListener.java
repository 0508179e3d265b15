/*
 * Answers a listener-form callRule with the rule, params and result, or the failure.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

public interface RuleListener {
   void ruleSucceeded(String ruleName, ListElem params, Element result);

   void ruleFailed(RuleException e);
}
