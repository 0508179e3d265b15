/*
 * Checks how ControlFactory turns a setting's information map, or a device attribute's value, into
 * the matching control, how each control checks typed text against the limits in that information,
 * and which changes a control hands on. The helpers info and resolutions build the nested
 * variableInformation maps the factory reads. Each test makes a fresh factory and reads the
 * controls back through getCurrentValue, toString and isValueValid. The last test collects changes
 * into a Hashtable for attributes and a HashMap keyed by the device list string.
 */
package com.dranotia.clientui.device.settings;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

/** The rules by which a setting's information gives its control, and what a control hands on to be sent. */
class ControlFactoryTest {
   /**
    * Builds the smallest setting information: a map whose variableInformation child names only the
    * commandType. Callers add limits and "current" at the top level, beside that child.
    */
   static MapElem info(String type) {
      return new MapElem().add("variableInformation", new MapElem().add("commandType", type));
   }

   static MapElem resolutions() {
      // Two choices keyed by index, "0.value"/"0.text" and "1.value"/"1.text". Since current is 1,
      // the control is expected to pick the second choice: value 600, shown as "600 dpi" and not
      // as its text key.
      return info("Enumeration").add("0.value", 300).add("0.text", "Resolution300").add("1.value", 600).add("1.text", "Resolution600").add("current", 1);
   }

   @Test
   void theInformationOfASettingChoosesItsControl() {
      ControlFactory factory = new ControlFactory();
      // "d1" names a single device, so the control shows that device's current value.
      Control combo = factory.createVariableManagerControl("Printer.quality.resolution", "d1", resolutions());
      assertTrue(combo instanceof ControlFactory.ComboControl);
      assertEquals("600 dpi", combo.toString(), "current is the index of the choice, its text a label");
      assertEquals(new IntegerElem(600), combo.getCurrentValue());

      Control check = factory.createVariableManagerControl("Printer.setup.powerSaver", "d1", info("Boolean").add("current", true));
      assertTrue(check instanceof ControlFactory.CheckBoxControl);
      assertEquals(BooleanElem.TRUE, check.getCurrentValue());

      ControlFactory.VMTextFieldControl number = (ControlFactory.VMTextFieldControl)factory.createVariableManagerControl("Printer.quality.tonerDarkness", "d1",
            info("Integer").add("minimum", 1).add("maximum", 10).add("current", 8));
      assertTrue(number.isValueValid());
      // "11" is above the maximum, "0" below the minimum, "x" is not a number and "" is empty;
      // each one must be refused.
      for (String refused : new String[] { "11", "0", "x", "" }) {
         number._field.setText(refused);
         assertFalse(number.isValueValid(), refused);
      }
      // "10" equals the maximum and is accepted, so both bounds are inclusive; the value comes
      // back as an IntegerElem, not as text.
      number._field.setText("10");
      assertEquals(new IntegerElem(10), number.getCurrentValue());

      ControlFactory.VMTextFieldControl text = (ControlFactory.VMTextFieldControl)factory.createVariableManagerControl("PrintServer.general.contactName", "d1",
            info("String").add("maximumLength", 5).add("semanticRegex", "[a-z]*").add("current", "pat"));
      assertTrue(text.isValueValid());
      // "patricia" has 8 characters, more than maximumLength 5.
      text._field.setText("patricia");
      assertFalse(text.isValueValid(), "too long");
      // "Pat" is short enough, but its capital letter falls outside the pattern [a-z]*.
      text._field.setText("Pat");
      assertFalse(text.isValueValid(), "not of the pattern");

      // A factory built with true gives a read-only label for the same information, showing the
      // same text as the combo.
      Control label = new ControlFactory(true).createVariableManagerControl("Printer.quality.resolution", "d1", resolutions());
      assertTrue(label instanceof ControlFactory.LabelControl);
      assertEquals("600 dpi", label.toString());
   }

   @Test
   void severalDevicesAndPoliciesStartWithNoValue() {
      ControlFactory factory = new ControlFactory();
      // The cases are two devices ("d1;d2"), a policy (the trailing true, with an empty device
      // list) and a check box for two devices. Each ignores "current", returns null and reports
      // itself uninitialized.
      for (Control control : new Control[] {
            factory.createVariableManagerControl("Printer.quality.resolution", "d1;d2", resolutions()),
            factory.createVariableManagerControl("general.location", "", info("String").add("current", "Hall"), true),
            factory.createVariableManagerControl("Printer.setup.powerSaver", "d1;d2", info("Boolean").add("current", true)) }) {
         assertNull(control.getCurrentValue());
         assertFalse(control.isInitialized());
      }
      Control policy = factory.createVariableManagerControl("quality.resolution", "", resolutions(), true);
      // Setting a value by code marks the control initialized; 300 selects the choice shown as
      // "300 dpi".
      policy.setCurrentValue(new IntegerElem(300));
      assertTrue(policy.isInitialized());
      assertEquals("300 dpi", policy.toString());
   }

   @Test
   void anAttributeOfTheDeviceTakesItsControlFromItsValue() {
      ControlFactory factory = new ControlFactory();
      // Here the control type follows the value's type: a BooleanElem gives a check box and an
      // IntegerElem gives a text field for whole numbers.
      assertTrue(factory.createObjectStoreControl("Printer.capabilities.color", null, "d1", BooleanElem.TRUE) instanceof ControlFactory.CheckBoxControl);
      ControlFactory.VMTextFieldControl number = (ControlFactory.VMTextFieldControl)factory.createObjectStoreControl("PrintServer.fax.analog.ringsToAnswer", null, "d1",
            new IntegerElem(2));
      number._field.setText("two");
      assertFalse(number.isValueValid(), "a whole number");
      // the characteristics name the choices of Device.remoteOpPanel.isLocked (stored value = label key)
      Control locked = factory.createObjectStoreControl("Device.remoteOpPanel.isLocked", null, "d1", new StringElem("No"));
      assertTrue(locked instanceof ControlFactory.ComboControl);
      assertEquals("No", locked.toString());
   }

   @Test
   void onlyTheUsersChangesAreHandedOnAndOnce() throws Exception {
      ControlFactory factory = new ControlFactory();
      MapElem location = info("String").add("current", "Hall");
      ControlFactory.VMTextFieldControl one = (ControlFactory.VMTextFieldControl)factory.createVariableManagerControl("Printer.general.location", "d1", location);
      ControlFactory.VMTextFieldControl several = (ControlFactory.VMTextFieldControl)factory.createVariableManagerControl("Printer.general.location", "d1;d2", location);
      ControlFactory.VMTextFieldControl tag = (ControlFactory.VMTextFieldControl)factory.createObjectStoreControl("Printer.configuration.summary.propertyTag", null, "d1",
            new StringElem("T1"));
      Hashtable objectStore = new Hashtable();
      HashMap settings = new HashMap();
      // A value set by code counts as shown, not changed, so getUpdatedSettings adds nothing.
      one.setCurrentValue(new StringElem("Lobby"));
      one.getUpdatedSettings(objectStore, settings);
      assertTrue(settings.isEmpty(), "a value shown is no change");

      // typed as the user types, on the event thread
      javax.swing.SwingUtilities.invokeAndWait(() -> {
         one._field.setText("Lobby 2");
         several._field.setText("Hall 2");
         tag._field.setText("T2");
      });
      // The empty task only waits until any events queued by the edits above have run.
      javax.swing.SwingUtilities.invokeAndWait(() -> {
      });
      // `one` is asked twice; the expected list for "d1" still holds a single entry.
      for (Control control : new Control[] { one, several, tag, one }) {
         control.getUpdatedSettings(objectStore, settings);
      }
      // For one device the entry carries the variableInformation child as "info". The leading
      // "Printer." is dropped from the setting name, so "Printer.general.location" is sent as
      // "general.location".
      assertEquals(new ListElem().add(new MapElem().add("setting", "general.location").add("value", "Lobby 2").add("info", location.getChild("variableInformation"))),
            settings.get("d1"), "once, with the setting's information");
      // The entry for two devices has no "info".
      assertEquals(new ListElem().add(new MapElem().add("setting", "general.location").add("value", "Hall 2")), settings.get("d1;d2"));
      // An attribute change goes into the object store under the device id followed by the name
      // without its leading "Printer" part.
      assertEquals(new StringElem("T2"), (Element)objectStore.get("d1.configuration.summary.propertyTag"));
   }
}
