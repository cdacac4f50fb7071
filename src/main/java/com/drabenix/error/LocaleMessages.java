package com.drabenix.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the messages of one error code, one per locale key (such as "en_us"), and whether that
 * code is internationalizable and user facing.
 */
public class LocaleMessages {
	/**
	 * The locale whose message is returned when the requested locale has none.
	 */
	public static final String DEFAULT_LOCALE = "en_us";

	private final String m_code;
	private final boolean m_isInternationalizable;
	private final boolean m_isUserFacing;
	private final Map<String, String> m_messages = new HashMap<String, String>();

	/**
	 * @param code The error code these messages belong to.
	 * @param isInternationalizable True when the messages may be translated.
	 * @param isUserFacing True when the messages are meant for users.
	 */
	public LocaleMessages(final String code, final boolean isInternationalizable, final boolean isUserFacing) {
		m_code = code;
		m_isInternationalizable = isInternationalizable;
		m_isUserFacing = isUserFacing;
	}

	/**
	 * Registers the message of a locale, replacing an earlier one.
	 */
	public void addMessage(final String locale, final String message) {
		assert locale != null : "LocaleMessages::addMessage(): locale is null.";
		// Only the case is normalized here, so a key added with a hyphen keeps it, while
		// getMessage looks up with underscores.
		m_messages.put(locale.toLowerCase(), message);
	}

	/**
	 * Returns the message for the locale: the exact locale ("en_US" and "en-us" match "en_us"),
	 * else its language ("en"), else the default locale's message, else null.
	 */
	public String getMessage(final String locale) {
		if (locale != null) {
			final String key = locale.toLowerCase().replace('-', '_');
			String message = m_messages.get(key);
			if (message != null) {
				return message;
			}
			// underscore > 0 skips keys with no underscore or a leading one; "en_us" falls back to
			// "en".
			final int underscore = key.indexOf('_');
			if (underscore > 0 && (message = m_messages.get(key.substring(0, underscore))) != null) {
				return message;
			}
		}
		// Also reached for a null locale; null when no default-locale message was added.
		return m_messages.get(DEFAULT_LOCALE);
	}

	/**
	 * Returns the error code of these messages.
	 */
	public String getCode() {
		return m_code;
	}

	public boolean isInternationalizable() {
		return m_isInternationalizable;
	}

	public boolean isUserFacing() {
		return m_isUserFacing;
	}
}
