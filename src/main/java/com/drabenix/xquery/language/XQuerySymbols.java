/*
 * Assigns each token kind of the XQuery grammar a fixed int code, from EOF at 0 up to UPLUS at
 * 327, so that any class that implements or imports this interface can refer to tokens by name.
 * Every value in that range belongs to exactly one constant, so the codes form a dense table that
 * an array or switch can cover without gaps. The declarations mostly follow numeric order, but
 * several neighbours are written swapped, so a constant's position in the source does not tell its
 * number.
 */
package com.drabenix.xquery.language;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written below change
 * nothing; a class that implements this interface uses the names unqualified, while others write
 * XQuerySymbols.NAME or use a static import.
 */
public interface XQuerySymbols {
	/**
	 * Zero is also the default of an int field or array element, so a token code that was never
	 * assigned reads as EOF rather than as some real token.
	 */
	public final static int EOF = 0;
	/**
	 * The lower-case error (1) and the upper-case ERROR (218) further down are separate constants;
	 * Java names are case-sensitive, so confusing them still compiles but yields a different code.
	 */
	public final static int error = 1;
	public final static int AND = 2;
	public final static int AS = 3;
	public final static int ASCENDING = 4;
	public final static int AT = 5;
	public final static int AT_KEYWORD = 6;
	public final static int AT_STRING_LITERAL = 7;
	public final static int ATTRIBUTE_LBRACE = 8;
	public final static int ATTRIBUTE_QNAME_LBRACE = 9;
	/**
	 * The axis codes here run contiguously from 10 to 16, but six more axis constants sit at 237
	 * to 242, so a range test such as code >= AXIS_ATTRIBUTE && code <= AXIS_SELF misses those.
	 */
	public final static int AXIS_ATTRIBUTE = 10;
	public final static int AXIS_CHILD = 11;
	public final static int AXIS_NAMESPACE = 12;
	public final static int AXIS_DESCENDANT = 13;
	public final static int AXIS_DESCENDANT_OR_SELF = 14;
	public final static int AXIS_PARENT = 15;
	public final static int AXIS_SELF = 16;
	public final static int CASE = 17;
	/**
	 * CASTABLE_AS is declared before CAST_AS but has the larger value, 19 against 18; the CDATA
	 * pair just below is swapped the same way, 21 then 20.
	 */
	public final static int CASTABLE_AS = 19;
	public final static int CAST_AS = 18;
	public final static int CDATA_SECTION_END = 21;
	public final static int CDATA_SECTION_START = 20;
	public final static int CHAR = 22;
	public final static int CHAR_REF = 23;
	public final static int CLOSE_APOS = 24;
	public final static int CLOSE_QUOTE = 25;
	public final static int COLLATION = 26;
	public final static int COLON_EQUALS = 27;
	public final static int COMMA = 28;
	public final static int COMMENT_LPAR = 29;
	public final static int CONTEXT = 30;
	public final static int DECIMAL_LITERAL = 31;
	/**
	 * Constants sharing the DECLARE_ prefix are not numbered together: DECLARE_NAMESPACE is 32,
	 * DECLARE_VALIDATION 156 and DECLARE_OPTION 260, so a group cannot be picked out by a numeric
	 * range.
	 */
	public final static int DECLARE_NAMESPACE = 32;
	public final static int DEFAULT = 33;
	public final static int DECLARE_DEFAULT_COLLATION = 34;
	public final static int DEFAULT_ELEMENT = 35;
	public final static int DECLARE_DEFAULT_ELEMENT = 36;
	public final static int DECLARE_DEFAULT_FUNCTION = 37;
	public final static int DECLARE_FUNCTION = 38;
	public final static int DESCENDING = 39;
	public final static int DIV = 40;
	public final static int DOCUMENT_LBRACE = 41;
	public final static int DOLLAR = 42;
	public final static int DOT = 43;
	public final static int DOT_DOT = 44;
	public final static int DOUBLE_LITERAL = 45;
	public final static int ELSE = 46;
	public final static int ELEMENT_LBRACE = 47;
	public final static int ELEMENT_QNAME_LBRACE = 48;
	public final static int EMPTY_GREATEST = 49;
	public final static int EMPTY_LEAST = 50;
	public final static int EMPTY_TAG_CLOSE = 51;
	public final static int END_TAG_CLOSE = 52;
	public final static int END_TAG_OPEN = 53;
	public final static int EQUALS = 54;
	public final static int ESCAPE_APOS = 55;
	public final static int ESCAPE_QUOTE = 56;
	public final static int EVERY_DOLLAR = 57;
	public final static int EXCEPT = 58;
	public final static int FOR_DOLLAR = 59;
	public final static int FORTRAN_EQ = 60;
	public final static int FORTRAN_GE = 61;
	public final static int FORTRAN_GT = 62;
	public final static int FORTRAN_LE = 63;
	public final static int FORTRAN_LT = 64;
	public final static int FORTRAN_NE = 65;
	public final static int GT = 66;
	public final static int GT_EQUALS = 67;
	public final static int GT_GT = 68;
	public final static int IDIV = 69;
	public final static int IF_LPAR = 70;
	public final static int IMPORT_SCHEMA = 71;
	public final static int IN = 72;
	public final static int ITEM_LPAR_RPAR = 73;
	public final static int INSTANCE_OF = 74;
	public final static int INTEGER_LITERAL = 75;
	public final static int INTERSECT = 76;
	public final static int IS = 77;
	public final static int ISNOT = 78;
	public final static int LBRAC = 79;
	public final static int LBRACE = 80;
	public final static int LCURLY_BRACE_ESCAPE = 81;
	public final static int LET_DOLLAR = 82;
	public final static int LPAR = 83;
	public final static int LT_EQUALS = 84;
	public final static int LT = 85;
	public final static int LT_LT = 86;
	public final static int MINUS = 87;
	public final static int MOD = 88;
	public final static int NAMESPACE = 89;
	public final static int NCNAME_COLON_STAR = 90;
	public final static int NODE_LPAR = 91;
	public final static int NOT_EQUALS = 92;
	public final static int OPEN_APOS = 93;
	public final static int OPEN_QUOTE = 94;
	public final static int OR = 95;
	public final static int ORDER_BY = 96;
	public final static int PI_LPAR = 97;
	public final static int PI_TARGET = 98;
	public final static int PLUS = 99;
	public final static int PREDEFINED_ENTITY_REF = 100;
	public final static int PRESERVE = 101;
	public final static int QMARK = 102;
	public final static int QNAME = 103;
	public final static int QNAME_LPAR = 104;
	public final static int RBRAC = 105;
	public final static int RBRACE = 106;
	public final static int RCURLY_BRACE_ESCAPE = 107;
	public final static int RETURN = 108;
	public final static int RPAR = 109;
	public final static int RPAR_AS = 110;
	public final static int SATISFIES = 111;
	public final static int SLASH = 112;
	public final static int SLASH_SLASH = 113;
	public final static int SOME_DOLLAR = 114;
	public final static int STABLE_ORDER_BY = 115;
	public final static int STAR = 116;
	public final static int STAR_COLON_NCNAME = 117;
	public final static int STAR_COLON_STAR = 118;
	public final static int START_TAG_CLOSE = 119;
	public final static int START_TAG_OPEN = 120;
	public final static int STRING_LITERAL = 121;
	public final static int STRIP = 122;
	public final static int TEXT_LBRACE = 123;
	public final static int TEXT_LPAR = 124;
	public final static int THEN = 125;
	public final static int TO = 126;
	public final static int TREAT_AS = 127;
	public final static int TYPE_LPAR = 128;
	public final static int TYPESWITCH_LPAR = 129;
	public final static int UNION = 130;
	public final static int VALIDATE_CONTEXT = 131;
	public final static int VALIDATE_LBRACE = 132;
	public final static int VALIDATE_IMPLICIT_LBRACE = 133;
	public final static int VAR_NAME = 134;
	public final static int VBAR = 135;
	public final static int WHERE = 136;
	public final static int XML_COMMENT_END = 137;
	public final static int XML_COMMENT_START = 138;
	public final static int XML_PI_END = 139;
	public final static int XML_PI_START = 140;
	public final static int BINARY_LBRACE = 141;
	public final static int STREAM_REF = 142;
	public final static int S = 143;
	public final static int MODULE_NAMESPACE = 144;
	public final static int XQUERY_VERSION_STRING_LITERAL = 145;
	public final static int IMPORT_MODULE = 146;
	public final static int DECLARE_VARIABLE_DOLLAR = 147;
	public final static int VALIDATE_GLOBAL = 148;
	public final static int GLOBAL = 149;
	public final static int ELEMENT_LPAR = 150;
	public final static int ATTRIBUTE_LPAR = 151;
	public final static int DOCUMENT_NODE_LPAR = 152;
	/**
	 * These three codes are declared in reverse numeric order, SKIP 155, STRICT 154 and LAX 153,
	 * whereas the plain LAX, STRICT and SKIP below take 157, 158 and 159 in source order.
	 */
	public final static int VALIDATE_SKIP = 155;
	public final static int VALIDATE_STRICT = 154;
	public final static int VALIDATE_LAX = 153;
	public final static int DECLARE_VALIDATION = 156;
	public final static int LAX = 157;
	public final static int STRICT = 158;
	public final static int SKIP = 159;
	public final static int EMPTY_SEQUENCE_LPAR_RPAR = 160;
	public final static int EXTERNAL = 161;
	public final static int DECLARE_VALIDATION_VERSION = 162;
	public final static int TRUE = 163;
	public final static int FALSE = 164;
	public final static int PRAGMA_START = 165;
	public final static int PRAGMA_CHARS = 166;
	public final static int PRAGMA_END = 167;
	public final static int EXPR_COMMENT_START = 168;
	public final static int EXPR_COMMENT_END = 169;
	public final static int EXTENSION_START_LBRACE = 170;
	public final static int IMPORT_SERVICE = 171;
	public final static int PORT = 172;
	public final static int OPERATION = 173;
	public final static int ENCODING = 174;
	public final static int DECLARE_DEFAULT_ORDER = 175;
	public final static int NO_PRESERVE = 176;
	public final static int INHERIT = 177;
	public final static int NO_INHERIT = 178;
	public final static int DECLARE_COPY_NAMESPACES = 179;
	public final static int ORDERED_LBRACE = 180;
	public final static int UNORDERED_LBRACE = 181;
	public final static int SCHEMA_ATTRIBUTE_LPAR = 182;
	public final static int SCHEMA_ELEMENT_LPAR = 183;
	public final static int AFTER = 184;
	public final static int ALTER_SERVER_SET = 185;
	public final static int ALTER_DATA_SOURCE = 186;
	public final static int AS_FIRST = 187;
	public final static int AS_LAST = 188;
	public final static int BEFORE = 189;
	public final static int CREATE_DATA_SOURCE = 190;
	public final static int DELETE = 191;
	public final static int DELETE_DOCUMENT = 192;
	public final static int DROP_USER = 193;
	public final static int DROP_GROUP = 194;
	public final static int DROP_DATA_SOURCE = 195;
	public final static int UPDATE_IF_LPAR = 196;
	public final static int UPDATE_FOR_DOLLAR = 197;
	public final static int UPDATE_LET_DOLLAR = 198;
	public final static int INSERT = 199;
	public final static int INSERT_DOCUMENT = 200;
	public final static int INTO = 201;
	public final static int NCNAME = 202;
	public final static int RENAME = 203;
	public final static int REPLACE = 204;
	public final static int REPLACE_DOCUMENT = 205;
	public final static int VALUE_OF = 206;
	public final static int WITH = 207;
	public final static int CLEAR_COLLECTION = 208;
	public final static int TRANSFORM = 209;
	public final static int UPDATE_AS = 210;
	public final static int UPDATE_AS_QNAME = 211;
	public final static int LOCK = 212;
	public final static int PESSIMISTIC = 213;
	public final static int OPTIMISTIC = 214;
	public final static int ABORT_TRANSACTION = 215;
	public final static int DEBUG = 216;
	public final static int DECLARE_LOGGING_LEVEL = 217;
	/**
	 * Distinct from the lower-case error constant at 1; the two codes are never equal.
	 */
	public final static int ERROR = 218;
	public final static int FATAL = 219;
	public final static int GRANT = 220;
	public final static int INFO = 221;
	public final static int KILL_SESSION = 222;
	public final static int KILL_ALL_SESSIONS = 223;
	public final static int LIST_ACTIVE_SESSIONS = 224;
	public final static int LOCK_DOCUMENT = 225;
	public final static int ON = 226;
	public final static int FROM = 227;
	public final static int REVOKE = 228;
	public final static int UNLOCK_DOCUMENT = 229;
	public final static int WARNING = 230;
	public final static int SEMI_COLON = 231;
	public final static int DECLARE_BASE_URI = 232;
	public final static int NAMESPACE_NCNAME_LBRACE = 233;
	/**
	 * PI_NCNAME_LBRACE (235) is declared before PI_LBRACE (234), another spot where source order
	 * and numeric order differ.
	 */
	public final static int PI_NCNAME_LBRACE = 235;
	public final static int PI_LBRACE = 234;
	public final static int COMMENT_LBRACE = 236;
	/**
	 * These six codes, 237 to 242, complete the axis set begun at 10 to 16; a test for whether a
	 * token is an axis needs both ranges.
	 */
	public final static int AXIS_FOLLOWING_SIBLING = 237;
	public final static int AXIS_FOLLOWING = 238;
	public final static int AXIS_ANCESTOR = 239;
	public final static int AXIS_PRECEDING_SIBLING = 240;
	public final static int AXIS_PRECEDING = 241;
	public final static int AXIS_ANCESTOR_OR_SELF = 242;
	public final static int DECLARE_XQUERY_FLAGGER = 243;
	public final static int DECLARE_CHARACTER_ENCODING = 244;
	public final static int DECLARE_BINARY_ENCODING = 245;
	public final static int BASE64 = 246;
	public final static int HEX = 247;
	public final static int NONE = 248;
	public final static int TEXT = 249;
	public final static int DECLARE_DECIMAL_SCALE = 250;
	public final static int DEPLOY_ADAPTER = 251;
	public final static int UNDEPLOY_ADAPTER = 252;
	public final static int BINARY_LPAR = 253;
	public final static int BINARY_STRING_LITERAL_LBRACE = 254;
	public final static int SCHEMA_GLOBAL_CONTEXT_SLASH = 255;
	public final static int SCHEMA_CONTEXT_STEP_SLASH = 256;
	public final static int DECLARE_INBOUND_TRANSFORMATION = 257;
	public final static int DECLARE_OUTBOUND_TRANSFORMATION = 258;
	public final static int DECLARE_GENERAL_OPTION = 259;
	public final static int DECLARE_OPTION = 260;
	public final static int DECLARE_ORDERING = 261;
	public final static int DECLARE_CONSTRUCTION = 262;
	public final static int UNORDERED = 263;
	public final static int DECLARE_BOUNDARY_SPACE = 264;
	public final static int FTCONTAINS = 265;
	public final static int FTFILTER = 266;
	public final static int VBAR_VBAR = 267;
	public final static int AMP_AMP = 268;
	public final static int BANG = 269;
	public final static int MILD_NOT = 270;
	public final static int NOT_IN = 271;
	public final static int ORDERED = 272;
	public final static int LOWERCASE = 273;
	public final static int UPPERCASE = 274;
	/**
	 * CASE_INSENSITIVE is 276 and CASE_SENSITIVE 275, again swapped relative to their order in the
	 * source.
	 */
	public final static int CASE_INSENSITIVE = 276;
	public final static int CASE_SENSITIVE = 275;
	public final static int ANY = 277;
	public final static int ALL = 278;
	public final static int PHRASE = 279;
	public final static int ANY_WORD = 280;
	public final static int ALL_WORDS = 281;
	public final static int SCORE_DOLLAR = 282;
	public final static int WEIGHT = 283;
	/**
	 * WITH_ and WITHOUT_ constants form adjacent pairs with the WITHOUT_ member one higher
	 * (284/285, 288/289, 290/291, 295/296, 299/300), while WITH_DEFAULT_THESAURUS 292 and
	 * WITH_DEFAULT_STOP_WORDS 297 have no such partner; the pairs start on both even and odd
	 * numbers, so parity cannot tell the two sides apart.
	 */
	public final static int WITH_DIACRITICS = 284;
	public final static int WITHOUT_DIACRITICS = 285;
	public final static int DIACRITICS_SENSITIVE = 286;
	public final static int DIACRITICS_INSENSITIVE = 287;
	public final static int WITH_STEMMING = 288;
	public final static int WITHOUT_STEMMING = 289;
	public final static int WITH_THESAURUS = 290;
	public final static int WITHOUT_THESAURUS = 291;
	public final static int WITH_DEFAULT_THESAURUS = 292;
	public final static int RELATIONSHIP_STRING_LITERAL = 293;
	public final static int LEVELS = 294;
	public final static int WITH_STOP_WORDS = 295;
	public final static int WITHOUT_STOP_WORDS = 296;
	public final static int WITH_DEFAULT_STOP_WORDS = 297;
	public final static int LANGUAGE = 298;
	public final static int WITH_WILDCARDS = 299;
	public final static int WITHOUT_WILDCARDS = 300;
	public final static int AT_START = 301;
	public final static int AT_END = 302;
	public final static int ENTIRE_CONTENT = 303;
	public final static int EXACTLY = 304;
	public final static int AT_LEAST = 305;
	public final static int AT_MOST = 306;
	public final static int DISTANCE = 307;
	public final static int WINDOW = 308;
	public final static int OCCURS = 309;
	public final static int TIMES = 310;
	public final static int SAME = 311;
	public final static int DIFFERENT = 312;
	public final static int WORDS = 313;
	/**
	 * SENTENCES 315 and PARAGRAPHS 314 are swapped, while the singular PARAGRAPH and SENTENCE that
	 * follow take 316 and 317 in source order.
	 */
	public final static int SENTENCES = 315;
	public final static int PARAGRAPHS = 314;
	public final static int PARAGRAPH = 316;
	public final static int SENTENCE = 317;
	public final static int FTLBRACE = 318;
	public final static int WITHOUT_CONTENT = 319;
	public final static int FTREPLACE = 320;
	public final static int DECLARE_FTOPTION = 321;
	public final static int OPTION = 322;
	public final static int FTAND = 323;
	public final static int FTOR = 324;
	public final static int FTNOT = 325;
	public final static int USTAR = 326;
	/**
	 * UPLUS holds the largest code, 327, so a table indexed by token code needs 328 slots and a
	 * new constant must take 328 to keep the range dense; because these are compile-time
	 * constants, classes compiled against them carry the values inlined and must be recompiled if
	 * any number changes.
	 */
	public final static int UPLUS = 327;
}
