package com.dranotia.util;

import java.util.StringTokenizer;

/**
 * Provides useful conversion methods for regular expressions.
 *
 * @see <{java.util.regex.Pattern @link}>
 */

public class RegularExpression
{
    // The regular expression metacharacters
    private final static String META="\\|()[]{}+*?^$.";

    // not instantiable
    private RegularExpression() {
    }

    /**
     * Converts a regular expression pattern to a wildcard pattern
     */
    public static String convertFromRegularExpression(String pattern)
    {
        // Inverse of convertToRegularExpression: "." becomes "?", ".*" becomes "*", and "\x"
        // becomes "x". For example "a.*b\.c" gives "a*b.c".
        String converted = "";
        for (StringTokenizer st=
                 new StringTokenizer(pattern, META, true);
             st.hasMoreTokens();)
        {
            String seg = st.nextToken();
            // Loops so runs like ".." each produce a "?"; a "." followed by "*" emits nothing
            // itself and the "*" token is appended below.
            while (seg.equals(".")) {
                seg = st.hasMoreTokens() ? st.nextToken() : "";
                if (!seg.equals("*")) {
                    converted += "?";
                }
            }
            if (seg.equals("\\")) {
                // Throws NoSuchElementException when the pattern ends with a lone backslash.
                converted += st.nextToken();
            } else {
                converted += seg;
            }
        }

        return converted;
    }

    /**
     * Converts a wildcard pattern to a regular expression pattern
     */
    public static String convertToRegularExpression(String pattern)
    {
        // Wildcard to regex: "*" becomes ".*", "?" becomes ".", and other metacharacters are
        // escaped, e.g. "a*.txt" gives "a.*\.txt".
        String converted="";
        for (StringTokenizer st=
                 new StringTokenizer(pattern, META, true);
             st.hasMoreTokens();)
        {
            String seg = st.nextToken();
            if (seg.equals("*")) {
                converted += ".*";
            } else if (seg.equals("?")) {
                converted += ".";
            } else if (META.indexOf(seg) != -1) {
                converted += "\\" + seg;
            } else {
                converted += seg;
            }
        }

        return converted;
    }
}
