/*
 * Failure of a rule call that keeps the rule name, its parameter list and the underlying exception
 * as detail. Detail is not handed to Exception as its cause, so getCause does not return it; use
 * getDetail.
 */
package com.dranotia.clientui;

import core.ListElem;

public class RuleException extends OutputConduitException {
  String _rule;
  ListElem _params;
  Exception _detail;

  public Exception getDetail() {
    return _detail;
  }

  public String getRule() {
    return _rule;
  }

  public ListElem getParams() {
    return _params;
  }

  public RuleException(String rule, ListElem params, Exception detail) {
    super();
    _rule = rule;
    _params = params;
    _detail = detail;
  }

  public RuleException(String rule, ListElem params, Exception detail, String message) {
    super(message);
    _rule = rule;
    _params = params;
    _detail = detail;
  }
}
