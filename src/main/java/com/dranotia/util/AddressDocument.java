package com.dranotia.util;

import java.text.StringCharacterIterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * AddressDocument
 *
 * Document class for IP Address, IPX address and IP hostname text fields that
 * only lets text into the field that passes at least one of the enabled
 * checks.  Set one or more of the three checking parameters to false if you
 * do not want the string to be checked against those rules.
 *
 * - IP address format check enforces the following rules:
 *   - tokens between dots must be unsigned integers between 0 and 255
 *   - a complete address has 4 tokens (or 8 tokens for a range), unless
 *     wildcards are used; with wildcards a '/' and network size may follow
 *   - tokens between dots may contain "*" (wildcard)
 *
 * - IP hostname check enforces the following rules:
 *   - tokens between dots may contain alphanumerics, '_' and '-', and
 *     '*' and '?' when wildcards are allowed; they may not start with
 *     '-' or '_' and may not end with them before a dot
 *
 * - IPX address check enforces the following rules:
 *   - numbers must be valid hex-decimal numbers (abc-def or ABC-DEF)
 *   - must have one colon exactly or no colons at all
 *   - characters before the colon should be 1 to 8 valid hex-decimal
 *     numbers (network)
 *   - characters after the colon should be 1 to 12 valid hex-decimal
 *     numbers (node)
 *   - "*" (wildcard) is not valid unless allowWildcards is true
 */

public class AddressDocument extends PlainDocument {
  boolean _checkIP, _checkIPHostname, _checkIPX;
  boolean _allowWildcards;


  public String getValidatedTextForIP() {
    try {
      String text = this.getText(0, getLength());

      if (_checkIP && isValidIP() && _allowWildcards) {
        int index = text.indexOf('-');
        if (index == -1) {
          String tmp = text.replace('*',  '0').replace('?', '0');
          while (new java.util.StringTokenizer(tmp, ".").countTokens() < 4) {
            tmp += ".0";
          }

          // An explicit network size is kept as typed, so no implied size is added.
          if (text.indexOf('/') != -1) {
            ;
          }

          // add a 'virtual' network size
          else if (tmp.equals("0.0.0.0")) {
            return tmp + "/0";
          }
          else if (tmp.endsWith(".0.0.0")) {
            return tmp + "/8";
          }
          else if (tmp.endsWith(".0.0")) {
            return tmp + "/16";
          }
          else if (tmp.endsWith(".0")) {
            return tmp + "/24";
          }

          return tmp;
        }

        AddressDocument doc1, doc2;
        // Both range ends are checked with wildcards off, so an end containing '*' never counts as
        // valid here and the range is returned unchanged.
        doc1 = new AddressDocument(true, true, false);
        doc2 = new AddressDocument(true, true, false);

        doc1.insertString(0, text.substring(0, index), null);
        doc2.insertString(0, text.substring(index+1), null);
        if (doc1.isValidIP() && doc2.isValidIP()) {
          // convert to ip-ranges
          StringBuffer str1 = new StringBuffer(doc1.getText(0, doc1.getLength()));
          StringBuffer str2 = new StringBuffer(doc2.getText(0, doc2.getLength()));

          // fix padding
          for (int i=0; i<3; ++i) {
            if (str1.charAt(i*4+1) == '.') str1.insert(i*4, '0');
            if (str1.charAt(i*4+2) == '.') str1.insert(i*4, '0');
          }

          while (str1.length() < 15) {
            str1.insert(12, '0');
          }

          for (int i=0; i<3; ++i) {
            if (str2.charAt(i*4+1) == '.') str2.insert(i*4, '0');
            if (str2.charAt(i*4+2) == '.') str2.insert(i*4, '0');
          }

          while (str2.length() < 15) {
            str2.insert(12, '0');
          }

          // if it's not already ip1-ip2 (where 1 is the smaller), swap it
          if (str1.toString().compareTo(str2.toString()) > 0) {
            // The two ends are swapped in the original unpadded text so the smaller address comes
            // first; ranges that are already in order, or whose ends fail the check, fall through
            // and return the text as typed.
            return text.substring(index+1) + "-" + text.substring(0, index);
          }
        }
      }

      return text;
    }
    catch (javax.swing.text.BadLocationException ble) {
      return null;
    }
  }


  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    // Checks build the whole text as it would be after the insert, because a partial entry has to
    // pass while it is still being typed; a rejected insert is dropped without an exception.
    String text = this.getText(0, offset) + str + this.getText(offset, this.getLength() - offset);

    // accept the text if any of the enabled checks passes
    if ((_checkIP && checkIP(text, _allowWildcards)) ||
				(_checkIPX && checkIPX(text)) ||
				(_checkIPHostname && checkHostName(text)))
			super.insertString(offset, str, a);
  }


  public boolean isValidHostName() {
    try {
      String text = this.getText(0, this.getLength());
      return checkHostName(text) && text.length() > 0 &&
				text.charAt(text.length()-1) != '-' &&
				text.charAt(text.length()-1) != '_' &&
				text.charAt(text.length()-1) != '.';
    }
    catch (javax.swing.text.BadLocationException ble) {
      return false;
    }
  }


  public boolean isValidIP() {
    try {
      String text = this.getText(0, this.getLength());
      // Both '.' and '-' are delimiters, so a full range has 8 tokens and a single address has 4.
      int numTokens = new java.util.StringTokenizer(text, ".-").countTokens();

      // checkIP also accepts partial entries; this further rejects text ending in a separator and
      // requires a complete token count unless a wildcard is present.
      return checkIP(text, _allowWildcards) && text.length() > 0 &&
				text.charAt(text.length()-1) != '.' &&
				text.charAt(text.length()-1) != '/' &&
				text.charAt(text.length()-1) != '-' &&
				(text.indexOf('*') != -1 || (numTokens == 4 && text.indexOf('-') == -1) || (numTokens == 8));
    }
    catch (javax.swing.text.BadLocationException ble) {
      return false;
    }
  }


  public boolean isValidIPX() {
    try {
      String text = this.getText(0, this.getLength());

      if (checkIPX(text)) {
				// check for network number
				int colon = text.indexOf(':');
				String str = (colon != -1) ? text.substring(0, colon) : text;

				int len = str.length();
				// With wildcards on and no '*', the network part must be exactly 8 or 12 hex
				// digits; with wildcards off any non-empty length that checkIPX allowed is
				// accepted.
				if (str.length() == 0 || (_allowWildcards && str.indexOf('*') == -1 &&
						len != 8 && len != 12))
					return false;

				if (colon != -1) {
					str = text.substring(colon+1);
					// Without a wildcard the node part must be exactly 12 hex digits.
					if (str.indexOf('*') == -1 && str.length() != 12) return false;
				}

	      return true;
			}
			else return false;
    }
    catch (javax.swing.text.BadLocationException ble) {
      return false;
    }
  }


  protected boolean checkHostName(String str) {
    // A label may not end in '-' or '_' before a dot; the trailing label is checked only by
    // isValidHostName.
    if (str.indexOf("-.") != -1 || str.indexOf("_.") != -1) return false;

    java.util.StringTokenizer tokens = new java.util.StringTokenizer(str, ".", true);
    int n = 0;
		boolean lastTokenWasDot = false;

    while (tokens.hasMoreTokens()) {
      String tok = tokens.nextToken();

      if (tok.equals(".")) {
        // don't allow a leading dot or .. in hostname
        if (n==0 || lastTokenWasDot) return false;

				lastTokenWasDot = true;
      }
      else {
        // check for invalid character sequences
        if (tok.indexOf("--") != -1 || tok.indexOf("__") != -1 ||
						tok.indexOf("-_") != -1 || tok.indexOf("_-") != -1)
          return false;

				lastTokenWasDot = false;

        StringCharacterIterator i = new StringCharacterIterator(tok);
        for (char c=i.first(); c != StringCharacterIterator.DONE; c=i.next()) {
          boolean isCap = (c>='A' && c<='Z');
          boolean isLC = (c>='a' && c<='z');
          boolean isNumber = (c>='0' && c<='9');
          boolean isWC = (_allowWildcards && (c=='*' || c=='?'));

          if (!(isCap || isLC || isNumber || (c=='-') || (c=='_') ||
							isWC))
            return false;
        }

        // Labels may not start with '-' or '_'; labels are never empty here, because the tokenizer
        // returns dots separately.
        if (tok.charAt(0) == '-' || tok.charAt(0) == '_')
          return false;
      }

			++n;
    }

    return true;
  }


  protected boolean checkIP(String str, boolean allowNetworks) {
    int sidx = str.indexOf('-');

    // A range is split at its single '-', and each side is checked as a plain address with no
    // wildcards or network size.
    if (allowNetworks && sidx != -1) {
      if (sidx != str.lastIndexOf('-')) return false;

      if (!checkIP(str.substring(0, sidx), false) || !checkIP(str.substring(sidx+1), false))
        return false;
    }
    else {
      java.util.StringTokenizer slashTokens = new java.util.StringTokenizer(str, "./", true);
      boolean lastTokenWasDot = false;

      int i=0;
      // Seven tokens cover four octets and three dots; anything left after that must be a '/'
      // network suffix.
      while (slashTokens.hasMoreTokens() && i<7) {
        String tok = slashTokens.nextToken();

        if (tok.equals(".")) {
          if (i == 0 || lastTokenWasDot) return false;

					lastTokenWasDot = true;
				}
        else {
					// "00" is rejected as a token, but "000" still parses to 0 and passes.
					if (tok.equals("00")) return false;

					// make sure token is at most 3 characters
					if (tok.length() > 3) return false;

					lastTokenWasDot = false;

          try {
  	        int n = 0;

            // if wildcards allowed, then replace all *'s and ?'s with 0
            if (allowNetworks) {
							// Wildcards count as digits for the range check, so "2*" is treated as
							// 20 and "*" as 0.
							tok = tok.replace('*', '0').replace('?', '0');
						}

            n = Integer.parseInt(tok);

    	      if (n < 0 || n > 255) {
      	      return false;
	          }
          }
          catch (NumberFormatException nfe) {
  		      return false;
          }
        }

        ++i;
      }

      if (slashTokens.hasMoreTokens() && allowNetworks) {
        String tok = slashTokens.nextToken();

        if (!tok.equals("/")) return false;

				// only allow / if no wildcards were used
				if (str.indexOf('*') != -1 || str.indexOf('?') != -1) return false;

        // check network size
        if (slashTokens.hasMoreTokens()) {
          try {
  	        int n = Integer.parseInt(slashTokens.nextToken());
						// The network size must lie between 0 and 32; a bare '/' with nothing
						// after it is allowed as a partial entry.
						if (n < 0 || n > 32) return false;
        	}
        	catch (NumberFormatException nfe) {
  	        return false;
					}
        }
      }

      // disallow if anything is left over
			if (slashTokens.hasMoreTokens()) return false;
    }

    return true;
  }


  protected boolean checkIPX(String text) {
    String validString;

    // check for network number
    if (text.indexOf(':') != -1) {
      int colon = text.indexOf(':');
      int star = text.indexOf('*');

      // disallow more than one colon and badly sized network or node parts
      if (colon != text.lastIndexOf(':') || colon == 0 ||
					(_allowWildcards && (star == -1 || star > colon) && colon != 8) ||
					colon > 8 || text.length()-colon > 13) return false;
    }
    else {
      if (text.length() > 12) return false;
    }

    // Upper-case letters in this list are never matched, because the text is lower-cased first;
    // they do no harm.
    validString = "0123456789ABCDEFabcdef:" + (_allowWildcards ? "*?" : "");

    StringCharacterIterator i = new StringCharacterIterator(text.toLowerCase());

    for (char c=i.first(); c != StringCharacterIterator.DONE; c=i.next()) {
      if (validString.indexOf(c) == -1)
        return false;
    }

    return true;
  }


  public AddressDocument(boolean checkIP, boolean checkIPHostname, boolean checkIPX,
	  boolean allowWildcards) {
    _checkIP = checkIP;
    _checkIPHostname = checkIPHostname;
    _checkIPX = checkIPX;
    _allowWildcards = allowWildcards;
  }


  public AddressDocument(boolean checkIP, boolean checkIPHostname, boolean checkIPX) {
    this(checkIP, checkIPHostname, checkIPX, false);
  }


  public AddressDocument() {
    // With no arguments every check is enabled and wildcards are off.
    this(true, true, true, false);
  }
}
