/*
 * Shared constant pieces of XML markup, each held as a CharString over its literal text, so
 * serializers can write them as character spans without building strings.
 */
package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The fixed pieces of XML markup that serializers write.
 */
public final class XML {
	public static final CharArrayReference XMLNS = new CharString("xmlns");
	public static final CharArrayReference CDATA_OPENER = new CharString("<![CDATA[");
	public static final CharArrayReference CDATA_CLOSER = new CharString("]]>");
	public static final CharArrayReference COMMENT_OPENER = new CharString("<!--");
	public static final CharArrayReference COMMENT_CLOSER = new CharString("-->");
	public static final CharArrayReference PI_OPENER = new CharString("<?");
	public static final CharArrayReference PI_CLOSER = new CharString("?>");
	public static final CharArrayReference EMPTY_ELEMENT_END = new CharString("/>");

	/**
	 * Private, so the class only serves as a holder of its constants.
	 */
	private XML() {
	}
}
