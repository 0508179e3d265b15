// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NonterminalElem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A postfix device filter as the client builds it (folders, filters, Quick Find, the capability of
 * a device task): a list of tokens, or their text one a line. Operands, then the operator
 * (attribute path, value, EQUAL|NEQ|NOTEQUAL|GT|GTE|GE|LT|LTE|CONTAINSIPADDRESS; "globals.<device>"
 * DEVICE; policy POLICYCONFORM), joined by AND, OR and NOT; "true"/"false" (text or Boolean) stand
 * for themselves. An attribute path walks the device's attributes and getters (Device.get), "*"
 * stepping into every child, "connectedDevices.*.<name>." into the devices connected to it; a
 * comparison holds when one of the values found meets it. Values of EQUAL/NEQ are regular
 * expressions, case ignored; GT... compare numbers.
 */
final class Filter {
   private static final String CONNECTED = "connectedDevices.*.<name>.";
   private static final Set<String> COMPARE = new HashSet<String>(Arrays.asList(
         "EQUAL", "NEQ", "NOTEQUAL", "GT", "GTE", "GE", "LT", "LTE", "CONTAINSIPADDRESS"));

   private Filter() {
   }

   static boolean matches(ListElem filter, Device device) {
      Deque<Object> stack = new ArrayDeque<Object>();
      for (ElementIterator i = filter.iterator(); i.hasNext();) {
         Element token = i.next();
         String text = token.stringValue();
         if (token instanceof BooleanElem || text.equals("true") || text.equals("false")) {
            stack.push(Boolean.valueOf(text));
         } else if (COMPARE.contains(text)) {
            String value = String.valueOf(stack.pop());   // "true" and "false" are values here too
            String path = (String)stack.pop();
            stack.push(compare(text, values(device, path), value));
         } else if (text.equals("DEVICE")) {
            stack.push(((String)stack.pop()).equals("globals." + device.handle));
         } else if (text.equals("POLICYCONFORM")) {
            stack.push(device.devices.server.policies.conforms(device, (String)stack.pop()));
         } else if (text.equals("NOT")) {
            stack.push(!(Boolean)stack.pop());
         } else if (text.equals("AND") || text.equals("OR")) {
            boolean b = (Boolean)stack.pop();
            boolean a = (Boolean)stack.pop();
            stack.push(text.equals("AND") ? (a && b) : (a || b));
         } else {
            stack.push(text);
         }
      }
      return !stack.isEmpty() && (stack.peek() instanceof Boolean) && (Boolean)stack.peek();
   }

   /** The terminal values at a dotted path. */
   static List<String> values(Device device, String path) {
      List<String> values = new ArrayList<String>();
      if (path.startsWith(CONNECTED)) {
         for (ElementIterator i = device.get("connectedDevices").iterator(); i.hasNext();) {
            Device other = device.devices.devices.get(i.next().getChild("name").stringValue());
            if (other != null) {
               values.addAll(values(other, path.substring(CONNECTED.length())));
            }
         }
         return values;
      }
      String[] segments = path.split("\\.");
      List<Element> nodes = new ArrayList<Element>();
      if (device.get(segments[0]) != null) {
         nodes.add(device.get(segments[0]));
      }
      for (String segment : Arrays.asList(segments).subList(1, segments.length)) {
         List<Element> next = new ArrayList<Element>();
         for (Element node : nodes) {
            if (!(node instanceof NonterminalElem)) {
               continue;
            } else if (segment.equals("*")) {
               for (ElementIterator i = node.iterator(); i.hasNext();) {
                  next.add(i.next());
               }
            } else if (node.hasChild(segment)) {
               next.add(node.getChild(segment));
            }
         }
         nodes = next;
      }
      for (Element node : nodes) {
         if (!(node instanceof NonterminalElem)) {
            values.add(node.stringValue());
         }
      }
      return values;
   }

   private static boolean compare(String op, List<String> values, String value) {
      for (String v : values) {
         switch (op) {
         case "EQUAL":
            if (Pattern.compile(value, Pattern.CASE_INSENSITIVE).matcher(v).matches()) {
               return true;
            }
            break;
         case "NEQ":
         case "NOTEQUAL":
            break;
         case "CONTAINSIPADDRESS":
            if (inRange(v, value)) {
               return true;
            }
            break;
         default:
            try {
               int c = Long.compare(Long.parseLong(v.trim()), Long.parseLong(value.trim()));
               if ((op.equals("GT") && c > 0) || ((op.equals("GTE") || op.equals("GE")) && c >= 0)
                     || (op.equals("LT") && c < 0) || (op.equals("LTE") && c <= 0)) {
                  return true;
               }
            } catch (NumberFormatException e) {
               // not a number: no match
            }
         }
      }
      if (op.equals("NEQ") || op.equals("NOTEQUAL")) {
         for (String v : values) {
            if (Pattern.compile(value, Pattern.CASE_INSENSITIVE).matcher(v).matches()) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /** An address against a range or subnet (Discovery.bounds), or a pattern of four parts, each a number, "*" or "a-b". */
   static boolean inRange(String address, String pattern) {
      long[] bounds = Discovery.bounds(pattern);
      if (!address.trim().matches(Discovery.IP)) {
         return false;
      } else if (bounds != null) {
         long a = Discovery.ip(address.trim());
         return (a >= bounds[0]) && (a <= bounds[1]);
      }
      String[] a = address.trim().split("\\.");
      String[] p = pattern.trim().split("\\.");
      if (p.length != 4) {
         return false;
      }
      try {
         for (int i = 0; i < 4; i++) {
            int n = Integer.parseInt(a[i]);
            if (p[i].equals("*")) {
               continue;
            }
            int dash = p[i].indexOf('-');
            int low = Integer.parseInt(dash < 0 ? p[i] : p[i].substring(0, dash));
            int high = (dash < 0) ? low : Integer.parseInt(p[i].substring(dash + 1));
            if ((n < low) || (n > high)) {
               return false;
            }
         }
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /** The tokens of a filter: the list itself, or the lines of its text. */
   static ListElem list(Element filter) {
      if (filter instanceof ListElem) {
         return (ListElem)filter;
      }
      ListElem tokens = new ListElem();
      for (String token : filter.stringValue().split("\n")) {
         if (!token.trim().isEmpty()) {
            tokens.add(token.trim());
         }
      }
      return tokens;
   }
}
