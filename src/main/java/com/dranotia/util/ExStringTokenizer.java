package com.dranotia.util;

/**
 * Extended string tokenizer.
 *
 */
public class ExStringTokenizer {
	private String _str;
	private String _delimiters;
	private int _delimiterCount;

	/**
	 * Whether there are more tokens
	 * @return True if tokens remain, false otherwise.
	 */
	public boolean hasMoreTokens() {
		return _str != null;
	}

	/**
	 * Get the next token
	 * @return A string token.
	 */
	public String nextToken() {
		if (_str == null) {
			throw new NullPointerException();
		}

		int earliest = -1;

		for (int i = 0; i < _delimiterCount; i++) {
			// Each delimiter is searched separately and the smallest found index wins; a delimiter
			// that is absent (-1) is skipped.
			int current = _str.indexOf(_delimiters.charAt(i));

			// A first delimiter that is absent sets earliest to -1, so a later found delimiter
			// then replaces it.
			if (earliest == -1) {
				earliest = current;
			} else if (current != -1 && current < earliest) {
				earliest = current;
			}
		}

		String s1;

		if (earliest != -1) {
			s1 = _str.substring(0, earliest);
			// Only one delimiter is consumed, so adjacent delimiters yield empty tokens, unlike
			// java.util.StringTokenizer. Example: "a,,b" with "," gives "a", "", "b".
			_str = _str.substring(earliest + 1);
		} else {
			s1 = _str;
			// Null marks the tokens as exhausted; a trailing delimiter still yields a final empty
			// token.
			_str = null;
		}

		return s1;
	}

	/**
	 * Create an extended string tokenizer
	 * @param str Token string.
	 * @param delimiters Token delimiters.
	 */
	public ExStringTokenizer(String str, String delimiters) {
		_str = str;
		_delimiters = delimiters;
		_delimiterCount = delimiters.length();
	}
}
