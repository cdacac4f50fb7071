package com.drabenix.util;

/**
 * A boolean that can be changed by the code it is passed to.
 */
public class MutableBoolean {
	/**
	 * Not synchronized; share an instance between threads only under outside locking.
	 */
	private boolean m_value;

	public MutableBoolean(final boolean value) {
		m_value = value;
	}

	public boolean getBooleanValue() {
		return m_value;
	}

	public void setBooleanValue(final boolean value) {
		m_value = value;
	}
}
