package com.dranotia.clientui.device.policies;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.markvision.DeviceTaskWindow;

import core.ListElem;
import core.MapElem;

/** What a policy holds of the settings of its editor's tree: the checked ones, each with a value it takes. */
class PolicyRulesTest {
   /**
    * doClick rather than setSelected, so the box fires its action listeners as a user's click
    * would; a second call on the same node clears it again.
    */
   static void check(PolicyNode node) throws Exception {
      onEdt(() -> {
         node._checkBox.doClick();
         return null;
      });
   }

   static void type(PolicyNode node, String text) throws Exception {
      onEdt(() -> {
         // Only the control's first text field is typed into, so this works only for controls
         // holding one.
         all(node._control, JTextField.class).get(0).setText(text);
         return null;
      });
   }

   @Test
   void aPolicyHoldsTheCheckedSettingsOnceEachHasAValidValue() throws Exception {
      DeviceTaskWindow.freshServer(false);
      MapElem info = (MapElem)DevicePoliciesTest.policies("Configure", new ListElem().add("GetSettingInfoByType").add(new ListElem().add("Printer")));
      PolicyTree tree = onEdt(() -> new PolicyTree(null, new ControlFactory(), e -> { }));
      tree.loadDataForType("Printer", info);
      // Only this first lookup waits, for the tree to be filled; once it has a node, the other two
      // are taken at once.
      PolicyNode resolution = waitFor("the tree", () -> (PolicyNode)tree.find("quality.resolution"));
      PolicyNode toner = (PolicyNode)tree.find("quality.tonerDarkness");
      PolicyNode powerSaver = (PolicyNode)tree.find("setup.powerSaver");
      assertTrue(tree.isComplete());
      assertEquals(new MapElem(), tree.getSettings());

      // checked, a setting takes the value a new device has, when there is one
      check(resolution);
      check(toner);
      assertTrue(tree.isComplete());
      assertEquals(new MapElem().add("quality.resolution", 600).add("quality.tonerDarkness", 8), tree.getSettings());
      check(powerSaver);
      // Unlike the other two, this setting takes no value on being checked, so the policy stays
      // incomplete until its first button is clicked.
      assertFalse(tree.isComplete());
      onEdt(() -> {
         all(powerSaver._control, AbstractButton.class).get(0).doClick();
         return null;
      });
      assertTrue(tree.isComplete());

      // a value the setting does not take keeps the policy incomplete
      type(toner, "11");
      assertFalse(tree.isComplete());
      type(toner, "3");
      assertTrue(tree.isComplete());

      // cleared, a setting is left out; a policy's settings check exactly its own
      check(resolution);
      assertEquals(new MapElem().add("quality.tonerDarkness", 3).add("setup.powerSaver", powerSaver._control.getCurrentValue()), tree.getSettings());
      onEdt(() -> {
         // The given map replaces the checked set as a whole: toner, checked before, ends
         // unchecked, and resolution comes back at 300.
         tree.updateSettings(new MapElem().add("quality.resolution", 300));
         return null;
      });
      assertEquals(new MapElem().add("quality.resolution", 300), tree.getSettings());
      assertEquals("300 dpi", resolution._control.toString());
      assertFalse(toner._checkBox.isSelected());
   }
}
