/*
 * Answers a listener-form callMethod with the object, method, params and result, or the exception.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

public interface MethodListener {
   void methodSucceeded(String objName, String methodName, ListElem params, Element result);

   void methodFailed(MethodException e);
}
