/*
 * Edits a model filter term with equality and contains operations and converts it to and from
 * filter tokens. A displayed option is replaced by its mapped value from _options before it is
 * written, and mapped back when it is read. The contains forms wrap the value in * wildcards
 * before it is converted to a regular expression. setFilter infers the operation from the operator
 * token, a trailing NOT and the wildcards, and returns the index after the tokens it read.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.RegularExpression;

import java.util.Enumeration;
import java.util.LinkedList;

public class AdvancedFilterModelValue extends AdvancedFilterStandardValue {
    public String getFilter() {
        String s = getValue();
        if (s.length() > 0) {
            // Values that aren't option keys are written as typed.
            if (_options.containsKey(s))
                s = (String) _options.get(s);
            String s1;
            if (_operation.equals("Contains")) {
                // Contains with "X1" writes "*X1*" with EQUAL; DoesNotContain wraps the same way
                // but writes NEQ.
                s = "*" + s + "*";
                s1 = "\nEQUAL\n";
            } else if (_operation.equals("DoesNotContain")) {
                s = "*" + s + "*";
                s1 = "\nNEQ\n";
            } else {
                // NotEqualTo writes EQUAL followed by NOT, three tokens instead of two.
                s1 = _operation.equals("EqualTo") ? "\nEQUAL\n" : "\nEQUAL\nNOT\n";
            }
            return _parameter.substring(_parameter.indexOf(".") + 1, _parameter.length()) + "\n"
                    + RegularExpression.convertToRegularExpression(s) + s1;
        } else {
            return "";
        }
    }

    public LinkedList getOperations() {
        LinkedList linkedlist = new LinkedList();
        linkedlist.add("EqualTo");
        linkedlist.add("NotEqualTo");
        linkedlist.add("Contains");
        linkedlist.add("DoesNotContain");
        return linkedlist;
    }

    public int setFilter(LinkedList linkedlist, int i) {
        int j = 2;
        // The value is converted before the stars are checked, so the * wrapping added by
        // getFilter is visible below.
        String s = RegularExpression.convertFromRegularExpression((String) linkedlist.get(i));
        String s1 = (String) linkedlist.get(i + 1);
        if (s1.equals("EQUAL")) {
            if (i + 2 < linkedlist.size() && linkedlist.get(i + 2).equals("NOT")) {
                setOperation("NotEqualTo");
                j++;
            } else if (s.length() > 1 && s.charAt(0) == '*' && s.charAt(s.length() - 1) == '*') {
                s = s.substring(1, s.length() - 1);
                setOperation("Contains");
            } else {
                setOperation("EqualTo");
            }
        } else if (s1.equals("NEQ")) {
            if (s.length() > 1 && s.charAt(0) == '*' && s.charAt(s.length() - 1) == '*') {
                s = s.substring(1, s.length() - 1);
                setOperation("DoesNotContain");
            } else {
                setOperation("NotEqualTo");
            }
        }
        // Reverse lookup: the first key whose mapped value equals s replaces it; if none matches,
        // s is kept.
        Enumeration enumeration = _options.keys();
        while (enumeration.hasMoreElements()) {
            String s2 = (String) enumeration.nextElement();
            if (_options.get(s2).equals(s)) {
                s = s2;
                break;
            }
        }
        setValue(s);
        // Two tokens are consumed, or three when a NOT was read.
        return i + j;
    }

    public AdvancedFilterModelValue(OutputConduit outputconduit, String s) {
        super(outputconduit, s);
    }
}
