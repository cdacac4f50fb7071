package com.drabenix.xquery.io;

/**
 * Selects whether cloning keeps only the current item or all items; use the shared CURRENT_ITEM
 * and ALL instances.
 */
public class CloneInfo {

	/**
	 *  Determines is only the context item is to be preserved.
	 */
	public static final CloneInfo CURRENT_ITEM=new CloneInfo(true);
	public static final CloneInfo ALL=new CloneInfo(false);
	private final boolean m_isCurrentItem;

	/**
	 *  Constructs a CloneInfo object to contain constant values for
	 *	the cloning process.
	 */
	public CloneInfo(boolean isCurrentItem) {
			m_isCurrentItem=isCurrentItem;
	}

	/**
	 *  Accessor for the isCurrentItem member.
	 *
	 *  @return		Returns is only the current item should be cloned.
	 */
	public boolean isCurrentItem() {
		return m_isCurrentItem;
	}
}
