/*
 * Human-readable display names for the document kinds the code distinguishes, stored as CharString
 * constants in the same CharArrayReference form as the types in ContentType.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Declares no constructor, so the default public one remains, but every member is static and an
 * instance holds no state.
 */
public final class ContentTypeSimpleName {
	public final static CharArrayReference PLAIN_TEXT        = new CharString("Plain Text");
	public final static CharArrayReference ENHANCED_TEXT     = new CharString("Enhanced Text");
	public final static CharArrayReference WORD              = new CharString("MS Word");
	public final static CharArrayReference EXCEL             = new CharString("MS Excel");
	public final static CharArrayReference PPT               = new CharString("MS Power Point");
	public final static CharArrayReference PDF               = new CharString("Portable Document Format");
	public final static CharArrayReference COMPRESS          = new CharString("Compressed Document");
	public final static CharArrayReference XML               = new CharString("XML Document");
	public final static CharArrayReference HTML              = new CharString("HTML Document");
	public final static CharArrayReference INFOSET           = new CharString("Info Set Document");
	public final static CharArrayReference SWF               = new CharString("Shockwave Flash");
	public final static CharArrayReference JSON              = new CharString("Java Script Object Notation");
}
