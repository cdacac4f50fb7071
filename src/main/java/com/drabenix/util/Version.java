package com.drabenix.util;

/**
 * A version number such as "1.4.2_05" or "17.0.2", compared part by part as numbers.
 */
public class Version implements Comparable<Version> {
	/**
	 * Java 1.4.2_05.
	 */
	public static final Version JRE_1_4_2_05 = new Version("1.4.2_05");

	private final int[] m_parts;

	/**
	 * Parses the numbers separated by '.', '_' or '-'; a part that is not a number counts as 0.
	 */
	public Version(final String version) {
		// "1.4.2_05" splits into "1", "4", "2" and "05", giving 1, 4, 2 and 5.
		final String[] parts = version.split("[._-]");
		m_parts = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			int n = 0;
			// Only leading digits count: "2b" gives 2 and "ea" gives 0.
			for (int j = 0; j < parts[i].length() && Character.isDigit(parts[i].charAt(j)); j++) {
				n = n * 10 + parts[i].charAt(j) - '0';
			}
			m_parts[i] = n;
		}
	}

	/**
	 * Compares part by part; a missing part counts as 0.
	 */
	public int compareTo(final Version other) {
		// A missing part counts as 0, so "1.4" equals "1.4.0" and "1.4.2" is greater than "1.4".
		for (int i = 0, n = Math.max(m_parts.length, other.m_parts.length); i < n; i++) {
			final int a = i < m_parts.length ? m_parts[i] : 0;
			final int b = i < other.m_parts.length ? other.m_parts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}
}
