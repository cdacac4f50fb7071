/*
 * Holds only compile-time int constants, all negative, that label intermediate, merged and
 * generated tokens; classes implementing the interface can use the names unqualified. The values
 * are grouped under trailing notes rather than kept in order, leave gaps, and in one place share a
 * value, so a new constant needs its number checked against the whole list and not just its
 * neighbours.
 */
package com.drabenix.xquery.language;

/**
 * Intermediate, merged, and generated symbols.
 * These symbols are created to disambiguate the grammar.
 * 
 */
public interface XQueryIntermediateSymbols
{
    // These bi-directional mapping do not exist
    // in the xpath grammar.
    public static final int CAST = -1;
    public static final int CHILD = -2;
    public static final int DEFINE = -3;
    public static final int DESCENDANT = -4;
    public static final int DESCENDANT_OR_SELF = -5;
    public static final int IF = -6;
    public static final int IMPORT = -7;
    public static final int PARENT = -8;
    public static final int SELF = -9;
    /**
     * Value -10 is skipped between SELF and TREAT, and -13 to -16 between FUNCTION and STAR_COLON.
     */
    public static final int TREAT = -11;
    public static final int FUNCTION = -12;

    // These are merged symbols.
    public static final int STAR_COLON =  -17;

    // Seems like I have to re-use symbols. That's ok. Just
    // be sure no single token would ever match both
    // symbols.
    public static final int ATOMIC =  -19;
    /**
     * These two break the descending order: -28 and -29 sit before INSTANCE at -23, while -25 to
     * -27 stay free.
     */
    public static final int ATTRIBUTE_QNAME =  -28;
    public static final int ELEMENT_QNAME =  -29;
    public static final int INSTANCE =  -23;
    public static final int OF =  -24;
    
    /**
     * Values -36, -37, -39 to -41 and -43 to -50 are unused around these three.
     */
    public static final int VALUE =  -35; //XQuery
    public static final int RESULT =  -38; //XQuery
    public static final int TYPESWITCH =  -42; //XQuery
    
    /**
     * The run marked FirstOrder covers -51 to -62 but skips -56.
     */
    public static final int CASTABLE = -51; //FirstOrder
    public static final int ORDER = -52; //FirstOrder
    public static final int STABLE_ORDER = -53; //FirstOrder
    public static final int VALIDATE = -54; //FirstOrder
    /**
     * Types also declares a FOR (value 5) and a LET (value 6); a class implementing both
     * interfaces gets an ambiguous simple name and must qualify it, as in
     * XQueryIntermediateSymbols.FOR.
     */
    public static final int FOR = -55; //FirstOrder
    public static final int LET = -57; //FirstOrder
    public static final int SOME = -58; //FirstOrder
    public static final int EVERY = -59; //FirstOrder
    public static final int TYPE = -60; //FirstOrder
    public static final int STABLE = -61; //FirstOrder
    public static final int DATA = -62; //FirstOrder
    
	public static final int SERVER = -63;
	
    public static final int WORD = -64;
    public static final int WORD_INCLUSION = -65;
    public static final int BASED = -66;
    public static final int WORD_EXCLUSION = -67;
    public static final int USING = -68;
    /**
     * Values -69 to -73 are left free before this block, and -80 inside it.
     */
    public static final int NILLABLE = -74;
    public static final int ELEMENT = -75;
    public static final int ATTRIBUTE = -76;
    public static final int NODE = -77;
    public static final int EMPTY = -78;
    public static final int COMMENT = -79;
    public static final int PROC_INSTR = -81;
	
    public static final int VALIDATION = -82;
    public static final int ROUND = -83;
    public static final int DECLARE_VARIABLE = -84;
    public static final int XQUERY	= -85;
	public static final int XQUERY_VERSION	= -86;
    public static final int ITEM = -88;
    public static final int ITEM_LPAR	= -89;
    public static final int BINARY	= -90;
    public static final int GROUPS	= -91;
    public static final int ALL	= -92;
    /**
     * Values -93 and -94 are free; ALL at -92 is followed directly by REPLACE at -95.
     */
    public static final int REPLACE	= -95;
    public static final int DELETE	= -96;
    public static final int CLEAR	= -97;
    public static final int CREATE_DATA	= -98;
    public static final int DROP_DATA	= -99;
    public static final int ALTER_SERVER	= -100;
    public static final int ALTER_DATA	= -101;
    public static final int LOCK	= -102;
    public static final int UNLOCK	= -103;
    public static final int KILL	= -104;
    public static final int KILL_ALL	= -105;
    public static final int ABORT	= -106;
    public static final int REGISTER	= -107;
    public static final int DECLARE	= -108;
    public static final int LIST	= -109;
    public static final int LIST_ACTIVE	= -110;
    public static final int CACHE	= -111;
    public static final int ALTER	= -112;
    public static final int DOCUMENT	= -113;
    public static final int MODULE	= -114;
    public static final int NAMESPACE_NCNAME	= -115;
        
    public static final int PI_NCNAME	=  -117;
    /**
     * Equal to PI_NCNAME at -117, so one switch over these constants cannot hold case labels for
     * both, and code given -117 cannot tell by value which was meant; -116 is not used.
     */
    public static final int DECLARE_DEFAULT	= PI_NCNAME;
    
    
    // Tokens derived from ncnameEx
    public static final int FOLLOWING_SIBLING	= -118;
    /**
     * From FOLLOWING_SIBLING at -118 down to UPDATE_LET at -148 each value is used once, with no
     * gaps.
     */
    public static final int FOLLOWING	= -119;
    public static final int ANCESTOR	= -120;
    public static final int PRECEDING_SIBLING	= -121;
    public static final int PRECEDING	= -122;
    public static final int ANCESTOR_OR_SELF	= -123;
    public static final int CHARACTER	= -124;
    public static final int DECIMAL	= -125;
    public static final int DOCUMENT_NODE	= -126;
    public static final int BINARY_STRING_LITERAL	= -127;
    
    public static final int SCHEMA_GLOBAL_CONTEXT_QNAME	= -128;
    public static final int SCHEMA_CONTEXT_STEP_QNAME	= -129;
    public static final int VALIDATE_IMPLICIT	= -130;
    
    public static final int MILD	= -131;
    public static final int WITHOUT	= -132;
    public static final int DIACRITICS	= -133;
    public static final int ENTIRE	= -134;
    public static final int WITH_STOP	= -135;
    public static final int WITH_DEFAULT	= -136;
    public static final int WITH_DEFAULT_STOP	= -137;
    public static final int WITHOUT_STOP	= -138;
    
    
	public static final int SCHEMA_ELEMENT	= -139;
	public static final int SCHEMA_ATTRIBUTE	= -140;
	public static final int RELATIONSHIP	= -141;
	
	public static final int EMPTY_SEQUENCE_LPAR	= -142;
	public static final int EMPTY_SEQUENCE	= -143;
	public static final int	NOT	= -144; 
	
	public static final int	UPDATE	= -145;
	public static final int	UPDATE_IF	= -146;
	public static final int	UPDATE_FOR	= -147;
	/**
	 * UPDATE_LET at -148 holds the lowest value in the interface.
	 */
	public static final int	UPDATE_LET	= -148;
	
}
