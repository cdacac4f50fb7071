package com.drabenix.xquery.module.builtin.dates;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.GeneralDateTimeFormat;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.module.BuiltInModule;

/**
 * Singleton module for the "xquery:modules:dates" functions, registered under a shared URI
 * constant.
 */
public class DateFunctions extends BuiltInModule {
    private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:dates");
    private static final DateFunctions INSTANCE = new DateFunctions();

    private DateFunctions() {
        super(MODULE_URI, DateFunctions.class.getResourceAsStream("xquery_modules_dates.xml"));
    }

    public static DateFunctions getInstance() {
        return INSTANCE;
    }

    //--------------------------------------------------------------------------------//

    /**
     * Creates a new date-time object from the current system time.
     *
     * @param result Result
     * @return The current system time.
     */
    public static XSDateTime currentDateTime(XSDateTime result) {
        // Time is taken as milliseconds since the epoch, so the result reflects the JVM clock.
        result.attach(System.currentTimeMillis());
        return result;
    }

    /**
     * Parses the given string and converts it to a date-time object.
     *
     * @param result Result
     * @param seq Date-time string
     * @return Parsed date-time object
     */
    public static XSDateTime parse(XSDateTime result, XSString seq) {
        // Cleared first so an empty input string yields an empty date-time rather than a leftover
        // value from an earlier call.
        result.makeEmpty();
        if (!seq.isEmpty()) {
            GeneralDateTimeFormat.parse(result, seq);
        }
        return result;
    }

    /**
     * Parses the given string and converts it to a date-time object. The string must be in
     * RFC822 format.
     *
     * @param result Result
     * @param seq Date-time string
     * @return Parsed date-time object
     */
    public static XSDateTime rfc822(XSDateTime result, XSString seq) {
        // Cleared first for the same reason as parse: empty input gives an empty result.
        result.makeEmpty();
        if (!seq.isEmpty()) {
            GeneralDateTimeFormat.parseRFC822(result, seq);
        }
        return result;
    }
}
