/*
 * Checks the address panels' validation and the entries they build, with no window shown. single
 * and range build an IPAddressPanel or IPRangePanel, each with a new SnmpCommunityPanel, and set
 * their text fields directly.
 */
package com.dranotia.clientui.device.discovery;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The address rules the profile screens rest on: what an address field lets in, and the entry it makes. */
class AddressRulesTest {
   static IPAddressPanel single(String text) {
      IPAddressPanel panel = new IPAddressPanel(new SnmpCommunityPanel());
      panel._ipName.setText(text);
      return panel;
   }

   static IPRangePanel range(String from, String to) {
      IPRangePanel panel = new IPRangePanel(new SnmpCommunityPanel());
      panel._ipFrom.setText(from);
      panel._ipTo.setText(to);
      return panel;
   }

   @Test
   void invalidAddressesAreRefused() {
      assertEquals("", single("printer lobby")._ipName.getText());       // not let in at all
      assertFalse(single("127.0.0.").isAddressValid());                   // incomplete
      assertFalse(single("printer-").isAddressValid());                   // host name ending in '-'
      assertFalse(range("127.0.0.5", "127.0.0.5").isAddressValid());      // a range of one
      IPXAddressPanel ipx = new IPXAddressPanel();
      ipx._ipxName.setText("0000abcd:12345");
      assertFalse(ipx.isAddressValid());                                  // node not 12 digits
   }

   @Test
   void validAddressesMakeProfileEntries() {
      assertEquals("127.0.0.3", single("127.0.0.3").getAddressInfo().getChild("address").stringValue());
      assertEquals("printer-lobby", single("printer-lobby").getAddressInfo().getChild("address").stringValue());
      // A wildcard in the last place becomes a /24 network entry.
      assertEquals("127.0.1.0/24", single("127.0.1.*").getAddressInfo().getChild("address").stringValue());
      // A range whose From is above its To is still valid, and the entry is written low to high.
      IPRangePanel backwards = range("127.0.0.20", "127.0.0.10");
      assertTrue(backwards.isAddressValid());
      assertEquals("127.0.0.10-127.0.0.20", backwards.getAddressInfo().getChild("address").stringValue());
      assertEquals("IP", backwards.getAddressInfo().getChild("protocol").stringValue());
      // public comes from the new SnmpCommunityPanel, left untouched, so it is that panel's
      // default read community.
      assertEquals("public", backwards.getAddressInfo().getChild("readCommunityName").stringValue());
   }
}
