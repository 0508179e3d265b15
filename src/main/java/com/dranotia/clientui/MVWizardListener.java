/*
 * Told when a wizard closes, and given a Map of its data.
 */
package com.dranotia.clientui;

import java.util.Map;

public interface MVWizardListener {
   void wizardClosing(Map data);
}
