package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * An internal module implementation is a BuiltInModule that is invisible
 * and may only be accessed in diagnostic mode.
 */
public abstract class InternalModule
    extends BuiltInModule {

    private static final String EXPECTED_DIGEST
        = "lexb+EjkKh1oRbKeGIQDBg==";

    /**
     * Protected constructor for this class.
     *
     * @param namespace The targetnamespace of this module.
     */
    protected InternalModule(String namespace, InputStream inputStream) {
        super(namespace, inputStream);
    }

    /**
     * Protected constructor for this class.
     *
     * @param namespace The targetnamespace of this module.
     */
    protected InternalModule(CharArrayReference namespace, InputStream inputStream) {
        super(namespace, inputStream);
    }

    /**
     * Verifies that switch to diagnostic mode was succesful.
     *
     * @throws TLException if the diagnostic mode passkey is missing or wrong.
     */
    public final void verifyAccessRights(QueryRuntime runtime) throws TLException {
        // If this option is specified it must be secret passkey:
        final CharArrayReference passkey = runtime.getOption(XQueryOptions.DIAGNOSTIC_MODE);
        // A missing option and a wrong passkey raise the same user error, so a query cannot tell
        // them apart.
        if (passkey == null ||
            !digest(passkey).equals(EXPECTED_DIGEST)) {
            throw QueryException.userError("Diagnostic mode disabled.");
        }
    } // verifyAccessRights(QueryRuntime)

    /**
     * The module is invisible.
     */
    public final boolean isVisible() {
        // Hidden from queries; access additionally depends on verifyAccessRights.
        return false;
    }

    private static XSBase64Binary digest(CharSequence password) {
        XSBase64Binary passkey = new XSBase64Binary();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Each char is fed as two bytes, high byte first, matching its UTF-16 big-endian
            // encoding. Example: 'A' (0x0041) contributes 0x00 then 0x41.
            for (int i = 0, length = password.length(); i < length; ++i) {
                char ch = password.charAt(i);
                digest.update((byte)(ch >>> 8));
                digest.update((byte)(ch & 0xFF));
            }
            // If the digest cannot be computed the exception is swallowed and the value is
            // returned without attached bytes.
            passkey.attach(digest.digest());
        }
        catch (Throwable e) {}
        return passkey;
    } // digest(CharSequence)

} // class InternalModule
