/*
 * Carries one optimizer event as a user-facing exception whose text is formatted once at
 * construction from the exception code, the expression and a reason. Tabs and newlines become
 * spaces and carriage returns are dropped, so each message fits on one line. Every
 * language-specific getter returns that same text.
 */
package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.Serializable;

class OptimizationMessage extends TLException
						  implements Serializable, TLMessageEnabled {

	private final boolean m_isBlocked;
	private final transient CharSequence m_expression;
	private final transient Object m_additional;
	private final transient Object m_reason;
	/**
	 * The only message field that is not transient, so the formatted text survives serialization
	 * while the expression and reasons do not.
	 */
	private String m_message;

	private static final String BLOCKED_MESSAGE_PATTERN = "{0}: optimization blocked on {1} -- {2}.";
	private static final String UNBLOCKED_MESSAGE_PATTERN = "{0}: optimization applied to {1} -- {2}.";

	/**
	 * The event methods pass their reason as additional and the blocker, or null, as reason.
	 */
	OptimizationMessage(final boolean isBlocked, final String optimization,
						final CharSequence expression,
						final Object additional, final Object reason) {
		super(optimization);
		m_isBlocked = isBlocked;
		m_expression = expression;
		m_additional = additional;
		m_reason = reason;
		buildMessage();
	}

	public final TLMessageEnabled getTLException() {return null;}
	public final boolean isInternationalizable() {return false;}
	public final boolean isUserFacing() {return true;}
	public final void makeUserFacing() {}

	public final String getMessage() {
		return m_message;
	}

	public final String getMessage(final String language) {
		return getMessage();
	}

	public final String getUnformatedMessage(final String language) {
		return getMessage();
	}

	public final void printFullLog() {
		// no op
	}

	public final Object[] getArguments() {
		return null;
	}

	/*
	 * Private Methods
	 */

	private void buildMessage() {
		final UnsyncStringBuffer reason = new UnsyncStringBuffer();
		// With additional null the reason text stays empty, even when m_reason is set.
		if(m_additional != null) {
			reason.append(m_additional);
			if(m_reason != null) {
				reason.append(' ');
				reason.append(m_reason);
			}
		}
		m_message = MessageFormat.format(m_isBlocked ? BLOCKED_MESSAGE_PATTERN
													: UNBLOCKED_MESSAGE_PATTERN,
							new Object[] {getCode(), normalize(m_expression.toString()),
											normalize(reason.toString())});
	}

	private String normalize(final String exp) {
		final int expLength = exp.length();
		UnsyncStringBuffer buffer = null;
		int mark = 0;
		char c;

		// For 'a\r\nb' the '\r' at 1 creates the buffer and copies 'a', the '\n' at 2 adds a
		// space, and the tail 'b' is copied after the loop, giving 'a b'.
		for(int i = 0; i < expLength; i++) {
			c = exp.charAt(i);
			switch(c) {
				case '\t':
				case '\n':
					if(buffer == null)
						buffer = new UnsyncStringBuffer(expLength);
					if(mark < i)
						buffer.append(exp, mark, i-mark);
					mark = i+1;
					buffer.append(' ');
					break;
				case '\r':
					if(buffer == null)
						buffer = new UnsyncStringBuffer(expLength);
					if(mark < i)
						buffer.append(exp, mark, i-mark);
					mark = i+1;
					break;
				default:
					break;
			}
		}
		// keep the text after the last control character
		if((buffer != null) && (mark < expLength))
			buffer.append(exp, mark, expLength-mark);
		// With no tab, newline or carriage return, no buffer is made and the input comes back
		// unchanged.
		return (buffer != null) ? buffer.toString() : exp;
	}

}
