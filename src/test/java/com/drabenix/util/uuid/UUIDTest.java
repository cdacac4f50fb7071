/*
 * Checks UUID generators through java.util.UUID parsing: version and RFC 4122 variant for each
 * kind, and a match with the JDK's MD5 name-based value.
 */
package com.drabenix.util.uuid;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class UUIDTest
{
    @Test
    void valuesCarryVersionAndVariant()
    {
        UUID[] kinds = { UUID.createTimeBased(), UUID.createMD5Based(), UUID.createRandom(), UUID.createSHA1Based() };
        // The expected version for each generator, by the same index as kinds.
        int[] versions = { 1, 3, 4, 5 };
        for (int i = 0; i < kinds.length; i++)
        {
            java.util.UUID value = java.util.UUID.fromString(kinds[i].update(null, true).toString());
            assertEquals(versions[i], value.version());
            // Variant 2 is the RFC 4122 layout in java.util.UUID.
            assertEquals(2, value.variant());
            // A second update yields a different value, so each generator moves on and does not
            // repeat.
            assertNotEquals(value.toString(), kinds[i].update(null, true).toString());
        }
    }

    @Test
    void md5BasedValueHashesTheName()
    {
        UUID uuid = UUID.createMD5Based();
        // For the same bytes the value equals the JDK's MD5 name-based UUID.
        assertEquals(java.util.UUID.nameUUIDFromBytes("name".getBytes(StandardCharsets.UTF_8)).toString(),
            uuid.update("name", true).toString());
        assertEquals(16, uuid.asByteArrayReference().getLength());
    }
}
