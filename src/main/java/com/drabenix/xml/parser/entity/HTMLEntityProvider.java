/*
 * Builds one shared table that maps HTML entity names to characters. The constructor splits the
 * space-separated Latin-1 list and registers each name, counting its character up from 160. It
 * then registers each special name with the character at the same index of the parallel array.
 * Callers reach the table through getInstance.
 */
package com.drabenix.xml.parser.entity;

/**
 * Provides HTML's character entities (ISO 8859-1 and the common special characters) besides XML's five.
 */
public final class HTMLEntityProvider extends BuiltInEntityProvider
{
    /**
     * The names of the characters 160 to 255, in order.
     */
    private static final String LATIN_1 =
        "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

    /**
     * Paired by index with SPECIAL_CHARACTERS, so the two arrays must stay in the same order; a
     * name with no character at its index throws ArrayIndexOutOfBoundsException at class load.
     */
    private static final String[] SPECIAL_NAMES = {
        "OElig", "oelig", "Scaron", "scaron", "Yuml", "fnof", "circ", "tilde", "ensp", "emsp", "thinsp", "zwnj", "zwj", "lrm", "rlm", "ndash", "mdash", "lsquo", "rsquo", "sbquo", "ldquo", "rdquo", "bdquo", "dagger", "Dagger", "bull", "hellip", "permil", "prime", "Prime", "lsaquo", "rsaquo", "oline", "frasl", "euro", "trade", "larr", "uarr", "rarr", "darr", "harr"
    };

    private static final char[] SPECIAL_CHARACTERS = {
        338, 339, 352, 353, 376, 402, 710, 732, 8194, 8195, 8201, 8204, 8205, 8206, 8207, 8211, 8212, 8216, 8217, 8218, 8220, 8221, 8222, 8224, 8225, 8226, 8230, 8240, 8242, 8243, 8249, 8250, 8254, 8260, 8364, 8482, 8592, 8593, 8594, 8595, 8596
    };

    /**
     * Declared after the arrays it reads, because static fields are set in order; declared
     * earlier, the constructor would see null arrays.
     */
    private static final HTMLEntityProvider INSTANCE = new HTMLEntityProvider();

    private HTMLEntityProvider()
    {
        final String[] names = LATIN_1.split(" ");
        // A name's position alone gives its character: "nbsp" at index 0 becomes 160, and "iexcl"
        // at index 1 becomes 161, so inserting a name shifts every later one.
        for (int i = 0; i < names.length; i++)
            add(names[i], (char) (160 + i));
        for (int i = 0; i < SPECIAL_NAMES.length; i++)
            add(SPECIAL_NAMES[i], SPECIAL_CHARACTERS[i]);
    }

    public static HTMLEntityProvider getInstance()
    {
        return INSTANCE;
    }
}
