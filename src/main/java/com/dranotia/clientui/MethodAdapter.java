package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/*
 * Adapter class implementing all the MethodListener functions to do nothing.
 */
public class MethodAdapter implements MethodListener 
{

  public void methodFailed(MethodException e) {
  }

  public void methodSucceeded(String objName, String method, ListElem params, Element result) {
  }

}
