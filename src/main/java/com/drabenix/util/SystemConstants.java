package com.drabenix.util;

import java.nio.ByteOrder;

/**
 * Facts about the platform the engine runs on.
 */
public final class SystemConstants {
	/**
	 * True when the platform stores numbers little-endian.
	 */
	public static final boolean IS_LITTLE_ENDIAN_SYSTEM = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private SystemConstants() {
	}
}
