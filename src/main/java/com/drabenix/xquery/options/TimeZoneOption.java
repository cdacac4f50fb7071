package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypeException;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xquery.QueryRuntime;

import java.util.TimeZone;

/**
 *  TimeZoneOption class represents option values of time zones.
 *  This option class also accepts TimeZone IDs.
 *  This class is designed to be immutable, and thus threadsafe
 */
public class TimeZoneOption extends AbstractOption
{

    private static final String EXPECTED;

    /**
     * Builds the list of accepted forms once per class load for the invalid-cast message: a
     * duration, "default", then every ID the running JVM reports.
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        String[] list = java.util.TimeZone.getAvailableIDs();

        buf.append("xs:dayTimeDuration|default");

        if (list != null)
        {
            for (int k = 0; k < list.length; k++)
            {
                buf.append('|').append(list[k]);
            }
        }

        EXPECTED = buf.toString();
    }

    public TimeZoneOption(QName name)
    {
        super(name);
    }

    /**
     * The checks run in order: duration first, then time zone ID, then the literal "default".
     * Unlike the other options this one issues no warning on failure.
     */
    public boolean validateValue(QueryRuntime runtime, CharArrayReference value)
            throws TLException
    {
        boolean validated = true;

        if (!new XSDayTimeDuration(value).validate(runtime)
                && lookupTimeZone(value.toString()) == null
                && !value.equals("default"))
        {
            validated = false;
        }

        return validated;
    }

    /**
     * Returns the duration, or null after an error when nothing matches. A zone ID is stored as
     * its raw offset in seconds, so daylight saving is ignored.
     */
    public Object validateValueAndGet(QueryRuntime runtime,
            CharArrayReference value) throws TLException
    {
        XSDayTimeDuration dtd = new XSDayTimeDuration(value);

        if (!dtd.validate(runtime))
        {
            java.util.TimeZone tz = lookupTimeZone(value
                    .toString());

            if (tz == null)
            {
                if (value.equals("default"))
                {
                    // Fills the freshly built duration in place with the runtime's current zone.
                    runtime.getCurrentTimezone(dtd);
                }
                else
                {
                    runtime.error(TypeException.invalidCast(value.toString(),
                            EXPECTED));

                    dtd = null;
                }
            }
            else
            {
                dtd.attachLong(tz.getRawOffset() / 1000);
            }
        }

        return dtd;
    }

    /**
     * Same rules as the instance method, but writes into the caller's duration so it can be
     * reused; null or unmatched input leaves it empty.
     */
    public static void validateValueAndGet(QueryRuntime runtime,
            XSDayTimeDuration dtd, CharArrayReference value) throws TLException
    {
        if (value != null)
        {
            dtd.attach(value);

            if (!dtd.validate(runtime))
            {
                java.util.TimeZone tz = lookupTimeZone(value
                        .toString());

                if (tz == null)
                {
                    if (value.equals("default"))
                    {
                        // Left empty: the runtime's current zone is what the caller (the runtime
                        // itself) then uses; asking it here would recurse.
                        dtd.makeEmpty();
                    }
                    else
                    {
                        runtime.error(TypeException.invalidCast(value
                                .toString(), EXPECTED));

                        dtd.makeEmpty();
                    }
                }
                else
                {
                    dtd.attachLong(tz.getRawOffset() / 1000);
                }
            }
        }
        else
        {
            dtd.makeEmpty();
        }
    }

    /**
     * Returns the time zone for the given ID, or null when the ID is not recognised.
     */
    private static java.util.TimeZone lookupTimeZone(String id)
    {
        java.util.TimeZone tz = java.util.TimeZone.getTimeZone(id);

        return ("GMT".equals(tz.getID()) && !"GMT".equals(id)) ? null : tz;
    }

}
