/*
 * Names the lexer state numbers that appear as literals in XQueryStateTable, along with the two
 * flag bits used in its packed transition codes.
 */
package com.drabenix.xquery.language;

public interface XQueryStates
{
    public static final int DEFAULT = 0;
    public static final int ELEMENT_CONTENT = 1;
    public static final int EXPR_COMMENT = 2;
    public static final int END_TAG = 3;
    public static final int KINDTESTFORPI = 4;
    public static final int PROC_INST = 5;
    public static final int PROC_INST_CONTENT = 6;
    public static final int APOS_ATTR_CONT = 7;
    public static final int QUOT_ATTR_CONT = 8;
    public static final int XML_COMMENT = 9;
    public static final int CDATA_SECTION = 10;
    public static final int START_TAG = 11;
    public static final int OPERATOR = 12;
    public static final int NAMESPACE_DECL = 13;
    public static final int NAMESPACE_KEYWORD = 14;
    public static final int XMLSPACE_DECL = 15;
    public static final int ITEM_TYPE = 16;
    public static final int FUNCDEF = 17;
    public static final int VARNAME = 18;
    /**
     * Returned for any token that a state does not list, and for any state that has no lookup.
     */
    public static final int ERROR = 19;
    /**
     * Only the bare code 20 unpacks as a pop. It has no lookup of its own.
     */
    public static final int POP = 20;
    public static final int CREATE = 21;
    public static final int ADMIN = 22;
    public static final int UPDATE = 23;
    public static final int WORD_LIST = 24;
    public static final int ADMIN_QNAME = 25;
    public static final int UPDATE_END = 26;
    public static final int UPDATE_NCNAME = 27;
    public static final int UPDATE_QNAME = 28;
    public static final int PROLOG_OPTIONS = 29;
    public static final int KINDTEST = 30;
    public static final int EXT_KEY = 31;
    public static final int OCCURENCE_INDICATOR = 32;
    public static final int CLOSE_KINDTEST = 33;
    public static final int SCHEMA_CONTEXT_STEP = 34;
    public static final int SCHEMA_GLOBAL_TYPENAME = 35;
    public static final int IMPORT_SERVICE = 36;
    public static final int SERVICE_NAMESPACE = 37;
    public static final int FT_DEFAULT = 38;
    public static final int PRAGMA_CONTINUE = 39;
    /**
     * This is bit 15 of a transition code. Codes that set it carry a second state number in bits 8
     * to 13.
     */
    public static final int PUSH = 32768;
    /**
     * This is bit 14 of a transition code. In the table, only code 52224 sets it.
     */
    public static final int X_DEFAULT = 16384;
}
