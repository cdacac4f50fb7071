/*
 * Checks when cache metadata counts as expired, using fake documents that report only a
 * last-update time and an expiry time. update records a document's times and returns the metadata,
 * so hasExpired can be chained onto it. The three cases are a fresh entry, an entry whose recorded
 * expiry has passed, and a document updated after the entry was recorded.
 */
package com.drabenix.xquery.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class CacheMetaDataTest {

    /** A document whose last update and expiry times are given in milliseconds; 0 means none. */
    private static PropertyAccessor document(final long lastUpdate, final long expires) {
        return new PropertyAccessor() {
            public void getProperty(TypedValue value, QName property) {
                // Any other property also yields 0, so it reads as empty.
                final long time = property.equals(InputSequenceProperties.EXPIRES) ? expires
                    : property.equals(InputSequenceProperties.LAST_UPDATE_TIME) ? lastUpdate : 0;
                if (time == 0) {
                    value.makeEmpty();
                } else {
                    ((XSDateTime) value).attach(time);
                }
            }

            public Iterator<PropertyDefinition> getProperties() {
                return NO_PROPERTIES;
            }
        };
    }

    @Test
    void anEntryExpiresAtItsExpiryTimeOrWhenTheDocumentChanges() {
        final long now = System.currentTimeMillis();
        final PropertyAccessor unchanged = document(now - 60000, now + 60000);

        assertFalse(new CacheMetaData().update(unchanged).hasExpired(unchanged));
        // The recorded expiry, now minus 1000 ms, has already passed, so the entry is expired even
        // against the unchanged document.
        assertTrue(new CacheMetaData().update(document(now - 60000, now - 1000)).hasExpired(unchanged));
        // The last update moves from now-60000 to now-1000 after recording, which counts as a
        // change.
        assertTrue(new CacheMetaData().update(unchanged).hasExpired(document(now - 1000, now + 60000)));
    }
}
