/*
 * Builds IDs from a fixed prefix and the current time in milliseconds. When several IDs fall in
 * the same millisecond, a run of capital letters is appended that counts up like an odometer. The
 * timestamp, the letter array and its used length are shared state guarded by the instance lock,
 * while the prefix is appended outside it.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.Arrays;

/**
 * <p>Generates unique IDs of the form: <code>PREFIX[0-9]+[A-Z]*</code>.</p>
 *
 */
public class UniqueIdGenerator {

    private CharArrayReference m_prefix;
    private long m_timestamp;
    private char[] m_disambiguating;
    private int m_disambiguated;

    /**
     * <p>Generates unique IDs of the form: <code>PREFIX[0-9]+[A-Z]*</code>.</p>
     *
     * @param prefix text placed at the start of every ID
     */
    public UniqueIdGenerator(final CharArrayReference prefix) {
        m_prefix = prefix;
        m_timestamp = 0;
        m_disambiguating = new char[] { 'A' };
        m_disambiguated = 0;
    }

    /**
     * <p>Generates an ID.</p>
     *
     * @return <code>PREFIX[0-9]+[A-Z]*</code>
     */
    public CharArrayReference generate() {
        final UnsyncStringBuffer result = new UnsyncStringBuffer();
        result.append(m_prefix);
        synchronized (this) {
            long time = System.currentTimeMillis();
            // A clock that steps backwards is clamped to the last timestamp, so the call counts as
            // the same millisecond and gets a letter suffix rather than repeating an earlier
            // number.
            if (time < m_timestamp) {
                time = m_timestamp;
            }
            result.append(time);
            // Same millisecond as the previous ID: append the current suffix, then advance it for
            // the next call. For example, with prefix Q at time 1000, successive calls give Q1000,
            // Q1000A and Q1000B.
            if (time == m_timestamp) {
                result.append(m_disambiguating, 0, m_disambiguated + 1);

                // The rightmost letter passed Z, so it resets to A and the carry moves left; for
                // example, suffix AZ becomes BA.
                if (++m_disambiguating[m_disambiguated] > 'Z') {
                    m_disambiguating[m_disambiguated] = 'A';

                    boolean done = false;
                    if (m_disambiguated > 0) {
                        for (int i = m_disambiguated - 1; i >= 0; --i) {
                            if (m_disambiguating[i] < 'Z') {
                                ++m_disambiguating[i];
                                done = true;
                                break;
                            }
                            m_disambiguating[i] = 'A';
                        }
                    }

                    // Every letter was Z, so the suffix grows by one position, and a full array is
                    // replaced by a longer one filled with A; for example, Z is followed by AA and
                    // ZZ by AAA.
                    if (!done && ++m_disambiguated == m_disambiguating.length) {
                        m_disambiguating = new char[m_disambiguated + 1];
                        Arrays.fill(m_disambiguating, 'A');
                    }
                }
            } else {
                // A new millisecond resets the first letter and records the time, so the first ID
                // in each millisecond has no letters.
                m_disambiguating[0] = 'A';
                m_disambiguated = 0;
                m_timestamp = time;
            }
        }
        return result;
    }
}
