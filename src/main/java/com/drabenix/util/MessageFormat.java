package com.drabenix.util;

/**
 * Fills the {n} placeholders of message patterns. Unlike java.text.MessageFormat, quotes are
 * plain characters, so "can't [{0}]" keeps its apostrophe.
 */
public final class MessageFormat {
	private MessageFormat() {
	}

	/**
	 * Returns the pattern with each {n} replaced by String.valueOf(arguments[n]); a placeholder
	 * without an argument is left as it is.
	 */
	public static String format(final String pattern, final Object[] arguments) {
		final UnsyncStringBuffer out = new UnsyncStringBuffer(pattern.length() + 32);
		format(out, pattern, arguments);
		return out.toString();
	}

	/**
	 * Appends the pattern to out with each {n} replaced by String.valueOf(arguments[n]); a
	 * placeholder without an argument is left as it is.
	 */
	public static void format(final UnsyncStringBuffer out, final CharSequence pattern, final Object[] arguments) {
		final int length = pattern.length();
		for (int i = 0; i < length; i++) {
			final char c = pattern.charAt(i);
			if (c == '{') {
				int n = 0;
				int j = i + 1;
				while (j < length && pattern.charAt(j) >= '0' && pattern.charAt(j) <= '9') {
					// Only ASCII digits count, so "{12}" reads argument 12.
					n = n * 10 + pattern.charAt(j++) - '0';
				}
				// Needs at least one digit and a closing brace. "{}", "{x}", "{3" and indices past
				// the arguments are copied verbatim, as is every placeholder when arguments is
				// null.
				if (j > i + 1 && j < length && pattern.charAt(j) == '}' && arguments != null && n < arguments.length) {
					out.append(String.valueOf(arguments[n]));
					// Skips to the closing brace; the loop's i++ then moves past it.
					i = j;
					continue;
				}
			}
			out.append(c);
		}
	}
}
