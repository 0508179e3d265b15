package com.dranotia.clientui.filter;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** How the filter editors write and read their postfix filters (one token a line). */
class FilterRulesTest {
   /** The basic editor: each field with text is a condition, joined by AND; values take * and ?. */
   @Test
   void basicFieldsAreJoinedByAndAndReadBack() throws Exception {
      String settings = onEdt(() -> {
         // "false\n" is the filter with no condition. It comes back as it went in while no field
         // has text.
         BasicFilterPanel panel = new BasicFilterPanel(null, "false\n");
         assertEquals("false\n", panel.getFilter());
         all(panel, JTextField.class).get(0).setText("Lab*");
         // In a name, * becomes the pattern .*.
         assertEquals("getName\nLab.*\nEQUAL\n", panel.getFilter());
         // Field 5 is the address. It keeps its * and is compared by CONTAINSIPADDRESS. The second
         // condition adds AND after both, in postfix order.
         all(panel, JTextField.class).get(5).setText("192.0.2.*");
         return panel.getFilter();
      });
      assertEquals("getName\nLab.*\nEQUAL\ngetAddresses.*.ipAddress\n192.0.2.*\nCONTAINSIPADDRESS\nAND\n", settings);
      // Reading a written filter and writing it again gives the same text.
      assertEquals(settings, onEdt(() -> new BasicFilterPanel(null, settings).getFilter()));
   }

   /** The advanced editor: All joins by AND, Any by OR; a device type is added with AND; numbers compare. */
   @Test
   void advancedConditionsAllAnyDeviceTypeAndNumbers() throws Exception {
      String any = "getName\nLab.*\nEQUAL\nfamilyId\n65536\nGTE\nOR\n";
      assertEquals(any, onEdt(() -> new AdvancedFilterPanel(null, any).getFilter()));
      // The device type is a last condition, joined by AND after the others.
      String all = "getName\nLab.*\nEQUAL\nfamilyId\n65536\nLT\nAND\ncategory\nPrinter\nEQUAL\nAND\n";
      assertEquals(all, onEdt(() -> new AdvancedFilterPanel(null, all).getFilter()));
      // A device type alone needs no joining token.
      assertEquals("category\nPrintServer\nEQUAL\n", onEdt(() -> new AdvancedFilterPanel(null, "category\nPrintServer\nEQUAL\n").getFilter()));
      assertEquals("false\n", onEdt(() -> new AdvancedFilterPanel(null, "false\n").getFilter()));
   }

   /** Values: text gets contains wildcards, a parameter tested on connected devices too is doubled, yes-no options store TRUE/FALSE. */
   @Test
   void valuesContainsConnectedDevicesAndOptions() throws Exception {
      AdvancedFilterStandardValue serial = onEdt(() -> new AdvancedFilterStandardValue(null, "Device.configuration.summary.serialNumber"));
      serial.setOperation("Contains");
      onEdt(() -> {
         serial.setValue("AB1");
         return null;
      });
      // Contains wraps the value in .* on both sides. "Device." is dropped, and connected devices
      // are tested too, joined by OR.
      assertEquals("configuration.summary.serialNumber\n.*AB1.*\nEQUAL\nconnectedDevices.*.<name>.configuration.summary.serialNumber\n.*AB1.*\nEQUAL\nOR\n",
            serial.getFilter());

      AdvancedFilterIsLockedValue locked = onEdt(() -> new AdvancedFilterIsLockedValue(null, "Device.remoteOpPanel.isLocked"));
      assertEquals("[EqualTo]", locked.getOperations().toString());
      onEdt(() -> {
         locked.setValue("Yes");
         return null;
      });
      // "Yes" is stored as TRUE and also needs the lock capability, joined by AND.
      assertTrue(locked.getFilter().startsWith("remoteOpPanel.isLocked\nTRUE\nEQUAL\ncapabilities.remoteOpPanelLock\nTRUE\nEQUAL\nAND\n"));
      LinkedList<String> tokens = new LinkedList<String>(java.util.Arrays.asList(locked.getFilter().split("\n")));
      // Read from position 0, the filter takes 14 tokens.
      assertEquals(14, locked.setFilter(tokens, 0));
   }
}
