package com.drabenix.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptoTest {
    @Test
    void encryptedStreamReadsBack() throws Exception {
        byte[] plain = "<doc>secret text, longer than one block</doc>".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (OutputStream out = Crypto.getCipherStream(sink)) {
            out.write(plain);
        }
        byte[] cipher = sink.toByteArray();
        assertFalse(Arrays.equals(plain, Arrays.copyOf(cipher, plain.length)));
        try (InputStream in = Crypto.getCipherStream(new ByteArrayInputStream(cipher))) {
            assertArrayEquals(plain, in.readAllBytes());
        }
    }
}
