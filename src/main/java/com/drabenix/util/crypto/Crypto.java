package com.drabenix.util.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Miscellaneous cryptographic functions
 */
public class Crypto {
    /**
     * Padding rounds the ciphertext up to the next multiple of 16 bytes, e.g. 20 bytes become 32
     * and 32 become 48.
     */
    private static final String DEFAULT_TRANSFORMATION =
        "AES/CBC/PKCS5Padding";

    private static final String DEFAULT_ALGORITHM =
        "AES";

    /**
     * Keep this at exactly 16 bytes. Because it is also the IV, and CBC needs a 16-byte IV for
     * AES, only an AES-128 key length works here.
     */
    private static final byte[] DEFAULT_KEY = new byte[] {
        'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
        'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'
    };

    /**
     * Return a cipher input stream for the given input stream.  The cipher
     * is as defined by {@link #DEFAULT_TRANSFORMATION} and
     * {@link #DEFAULT_KEY}
     * @param inputStream the input stream to be decrypted
     * @return the cipher input stream
     * @throws GeneralSecurityException if any error occurs regarding
     * encryption
     */
    public static InputStream getCipherStream(InputStream inputStream)
        throws GeneralSecurityException {
        // Checked only when assertions are enabled.
        assert inputStream != null
            : "Crypto::getCipherStream(): inputStream is null.";

        // Each stream gets its own Cipher because a Cipher holds chaining state.
        return new CipherInputStream(inputStream, newCipher(Cipher.DECRYPT_MODE));
    }

    /**
     * Return a cipher output stream for the given output stream.
     * The cipher is as defined by {@link #DEFAULT_TRANSFORMATION} and
     * {@link #DEFAULT_KEY}
     * @param outputStream the output stream to be encrypted
     * @return the cipher output stream
     * @throws GeneralSecurityException if any error occurs regarding
     * encryption
     */
    public static OutputStream getCipherStream(OutputStream outputStream)
        throws GeneralSecurityException {
        assert outputStream != null
            : "Crypto::getCipherStream(): outputStream is null.";

        // The final padded block is written only when the returned stream is closed; flushing
        // alone leaves it buffered.
        return new CipherOutputStream(outputStream, newCipher(Cipher.ENCRYPT_MODE));
    }

    private static Cipher newCipher(int mode) throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(
            DEFAULT_KEY, DEFAULT_ALGORITHM);

        // The key bytes double as the IV
        IvParameterSpec ivSpec = new IvParameterSpec(DEFAULT_KEY);

        Cipher cipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
        cipher.init(mode, secretKeySpec, ivSpec);

        return cipher;
    }
}
