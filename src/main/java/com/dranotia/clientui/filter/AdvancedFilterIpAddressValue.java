/*
 * Edits an IP-address filter term that offers EqualTo and NotEqualTo, and converts it to and from
 * newline-separated filter tokens. getFilter writes the attribute name, the value, an operator
 * token and an optional NOT. Unless a dontCheckConnected entry exists for the parameter, getFilter
 * repeats that clause for connected devices. setFilter reads the tokens back and returns the index
 * just past them. A value counts only when the address document reports a valid IP.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.RegularExpression;

import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.JTextField;

public class AdvancedFilterIpAddressValue extends AdvancedFilterStandardValue {
	public String getFilter() {
		String value = getValue();
		if (value.length() > 0) {
			// The attribute name is the part after the first dot, so "device.ipAddress" yields
			// "ipAddress".
			int length = _parameter.indexOf(".");
			String result = _parameter.substring(length + 1, _parameter.length())
					+ "\n";
			// A plain address uses CONTAINSIPADDRESS; a value with * or ? is converted to a
			// regular expression and compared with EQUAL.
			if (value.indexOf('*') == -1 && value.indexOf('?') == -1) {
				result = result
						+ (value + "\nCONTAINSIPADDRESS\n");
			} else {
				result = result
						+ (RegularExpression
								.convertToRegularExpression(value)
								+ "\nEQUAL\n");
			}
			result = result + (_operation.equals("NotEqualTo") ? "NOT\n" : "");
			try {
				// Without an entry, the clause built so far is repeated with a connected-device
				// prefix, so "ipAddress\nV\nCONTAINSIPADDRESS\n" gains
				// "connectedDevices.*.<name>.ipAddress\nV\nCONTAINSIPADDRESS\nOR\n".
				VisualProxy._core
						.getValue("AdvancedFilterPanel.dontCheckConnected."
								+ _parameter);
			} catch (MissingResourceException mrexc) // if can't find
														// dontCheckConnected
														// tag
			{
				// A negated match is combined with AND, so neither the device nor any
				// connected device may match; all other cases use OR.
				result = result
						+ ("connectedDevices.*.<name>." + result + (result
								.endsWith("NOT\n") ? "AND\n"
								: "OR\n"));
			}
			return result;
		}
		return "";
	}

	public LinkedList getOperations() {
		LinkedList result = new LinkedList();

		result.add("EqualTo");
		result.add("NotEqualTo");
		return result;
	}

	public int setFilter(LinkedList filter, int index) {
		boolean containsAddress = false;
		int padding = 2;

		// index points at the value token and index+1 at the operator token; a NOT at index+2 adds
		// one more token.
		if ((index + 2 < filter.size()) && filter.get(index + 2).equals("NOT")) {
			setOperation("NotEqualTo");
			padding++;
		} else {
			setOperation("EqualTo");
		}
		String value = (String) filter.get(index + 1);
		// An EQUAL operator means the value was stored as a regular expression and must be
		// converted back.
		if (value.equals("EQUAL")) {
			setValue(RegularExpression.convertFromRegularExpression((String) filter
					.get(index)));
		} else {
			setValue((String) filter.get(index));
		}

		try {
			VisualProxy._core
					.getValue("AdvancedFilterPanel.dontCheckConnected."
							+ _parameter);
		} catch (MissingResourceException mrexc) {
			containsAddress = true;
		}

		// Without NOT the tokens are value and op, then connected name, value, op and OR, six in
		// all, giving index+2+2*2; with NOT there are eight, giving index+2+3*2.
		if (containsAddress)
			return (index + 2 + padding * 2);
		else
			return (index + padding);
	}

	protected void setDocument() {
		((JTextField) _component).setDocument(new AddressDocument(true, false,
				false, true));
	}

	protected String getValue() {
		JTextField field = (JTextField) _component;

		// A partial or invalid address counts as empty, so getFilter returns "".
		if (((AddressDocument) field.getDocument()).isValidIP())
			return field.getText();
		return "";
	}

	public AdvancedFilterIpAddressValue(OutputConduit conduit, String parameter) {
		super(conduit, parameter);
	}
}
