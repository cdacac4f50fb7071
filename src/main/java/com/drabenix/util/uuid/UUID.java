package com.drabenix.util.uuid;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A generator of RFC 4122 UUIDs of one kind: time based (version 1), MD5 name based (3), random
 * (4) or SHA-1 name based (5). Each {@link #update} makes a new value, which
 * {@link #asByteArrayReference()} then returns as 16 bytes.
 */
public final class UUID
{
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 100 ns intervals between 1582-10-15 and 1970-01-01. */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;

    /** The node of time based UUIDs: random, with the multicast bit set (RFC 4122 4.5). */
    private static final long NODE = (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;

    /**
     * Fourteen bits, fixed for the process; the variant bits are added where it is used.
     */
    private static final int CLOCK_SEQUENCE = RANDOM.nextInt(0x4000);

    /**
     * Guarded by the class lock through nextTime().
     */
    private static long s_lastTime;

    private final int m_version;

    private final byte[] m_bytes = new byte[16];

    private UUID(int version)
    {
        m_version = version;
    }

    public static UUID createTimeBased()
    {
        return new UUID(1);
    }

    public static UUID createMD5Based()
    {
        return new UUID(3);
    }

    public static UUID createRandom()
    {
        return new UUID(4);
    }

    public static UUID createSHA1Based()
    {
        return new UUID(5);
    }

    /**
     * Makes a new value.
     *
     * @param name     for name based UUIDs, the name hashed (its string form); with null, random
     *                 bytes are hashed. Ignored by the other kinds.
     * @param asString whether the value is wanted as text.
     * @return the value in its 36-char form when <code>asString</code>, else null.
     */
    public CharArrayReference update(Object name, boolean asString)
    {
        switch (m_version)
        {
        case 1:
            long time = nextTime();
            // RFC layout: bits 0-31 of the timestamp form time_low and bits 32-47 form time_mid.
            // Version 1 follows, then bits 48-59 as time_hi.
            long high = (time << 32) | ((time >>> 16) & 0xFFFF0000L) | 0x1000L | ((time >>> 48) & 0x0FFFL);
            // 0x8000 sets variant 10. CLOCK_SEQUENCE stays below 0x4000, clear of those bits; NODE
            // fills the low 48 bits.
            long low = ((0x8000L | CLOCK_SEQUENCE) << 48) | NODE;
            for (int i = 0; i < 8; i++)
            {
                // Big-endian: byte 0 holds the highest bits.
                m_bytes[i] = (byte) (high >>> (56 - 8 * i));
                m_bytes[8 + i] = (byte) (low >>> (56 - 8 * i));
            }
            break;
        case 4:
            RANDOM.nextBytes(m_bytes);
            break;
        default:
            byte[] text;
            if (name != null)
                text = name.toString().getBytes(StandardCharsets.UTF_8);
            else
                RANDOM.nextBytes(text = new byte[16]);
            // Only the first 16 bytes of the digest are used; SHA-1 yields 20.
            System.arraycopy(digest(m_version == 3 ? "MD5" : "SHA-1", text), 0, m_bytes, 0, 16);
            break;
        }
        // Puts the version in the high nibble of byte 6. For version 1 these bits are already set.
        m_bytes[6] = (byte) ((m_bytes[6] & 0x0F) | (m_version << 4));
        // Variant 10 in the top two bits of byte 8.
        m_bytes[8] = (byte) ((m_bytes[8] & 0x3F) | 0x80);
        return asString ? new CharString(toString()) : null;
    }

    /**
     * @return a copy of the 16 bytes of the last value.
     */
    public ByteArrayReference asByteArrayReference()
    {
        return new ByteArraySequence(m_bytes.clone());
    }

    /**
     * @return the last value, e.g. "f81d4fae-7dec-11d0-a765-00a0c91e6bf6".
     */
    public String toString()
    {
        StringBuilder text = new StringBuilder(36);
        for (int i = 0; i < 16; i++)
        {
            if (i == 4 || i == 6 || i == 8 || i == 10)
                text.append('-');
            // Masking after the shift drops the sign of the byte: 0xA7 gives "a7".
            text.append(Character.forDigit((m_bytes[i] >> 4) & 0x0F, 16)).append(Character.forDigit(m_bytes[i] & 0x0F, 16));
        }
        return text.toString();
    }

    /**
     * @return a timestamp in 100 ns since the Gregorian reform, larger than any returned before.
     */
    private static synchronized long nextTime()
    {
        // Milliseconds times 10000 gives 100 ns units. Within one millisecond, the last value plus
        // one keeps values strictly increasing.
        long time = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
        s_lastTime = time > s_lastTime ? time : s_lastTime + 1;
        return s_lastTime;
    }

    private static byte[] digest(String algorithm, byte[] text)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(text);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("UUID::digest(): " + algorithm + " is not available.", e);
        }
    }
}
