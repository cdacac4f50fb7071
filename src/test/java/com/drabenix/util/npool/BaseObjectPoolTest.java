/*
 * Drives BaseObjectPool through a subclass whose hooks pool one-element int arrays and count
 * creations and expiries. The tests check, in order of use, reuse and reset on checkin, refusal of
 * foreign or repeated checkins, the capacity limit on single and batch checkout, idle expiry and
 * refusal after close.
 */
package com.drabenix.util.npool;

import com.drabenix.error.PoolException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BaseObjectPoolTest
{
    /** Pools int[1] holders; reset zeroes them, expiry counts. */
    static final class HolderPool extends BaseObjectPool
    {
        /**
         * The hooks bump these counters, so the tests can tell a reused object from a new one and
         * see each expiry.
         */
        int m_created;
        int m_expired;

        protected Object createContent() { m_created++; return new int[1]; }
        protected boolean validateContent(Object object) { return true; }
        protected void resetContent(Object object) { ((int[]) object)[0] = 0; }
        protected void expireContent(Object object) { m_expired++; }
        protected Object createLockObject() { return new Object(); }
    }

    @Test
    void checkedInObjectIsResetAndReused() throws PoolException
    {
        HolderPool pool = new HolderPool();
        int[] first = (int[]) pool.checkout();
        first[0] = 7;
        assertEquals(1, pool.getCheckedOutCount());
        pool.checkin(first);
        assertEquals(0, pool.getCheckedOutCount());
        assertEquals(1, pool.getCheckedInCount());
        // The same object comes back, and the 7 written before checkin is gone because
        // resetContent zeroed it.
        assertSame(first, pool.checkout());
        assertEquals(0, first[0]);
        assertEquals(1, pool.m_created);
        // An array the pool never handed out is refused.
        assertThrows(PoolException.class, () -> pool.checkin(new int[1]));
        pool.checkin(first);
        // A second checkin of an object already checked in is refused.
        assertThrows(PoolException.class, () -> pool.checkin(first));
    }

    @Test
    void capacityLimitsCheckoutAllOrNothing() throws PoolException
    {
        HolderPool pool = new HolderPool();
        pool.setMaximumCapacity(3);
        List<Object> objects = new ArrayList<Object>();
        // Capacity 3 with two objects out leaves room for one, so a batch of two fails.
        pool.checkout(2, objects);
        assertEquals(2, objects.size());
        assertThrows(PoolException.class, () -> pool.checkout(2, objects));
        // The failed batch added nothing to the list, so a batch checkout is all or nothing.
        assertEquals(2, objects.size());
        pool.checkout();
        // The third single checkout filled the capacity, so a fourth fails.
        assertThrows(PoolException.class, pool::checkout);
        pool.checkin(objects);
        assertEquals(2, pool.getCheckedInCount());
    }

    @Test
    void idleObjectsExpireAndClosedPoolRefuses() throws Exception
    {
        HolderPool pool = new HolderPool();
        // With an idle limit of 0, any object that waits after checkin is stale on the next
        // checkout.
        pool.setMaximumContentIdleTime(0);
        Object object = pool.checkout();
        pool.checkin(object);
        Thread.sleep(5);
        // The stale object is expired and a new one is created in its place; m_expired shows one
        // expiry.
        assertNotSame(object, pool.checkout());
        assertEquals(1, pool.m_expired);
        pool.close();
        assertThrows(PoolException.class, pool::checkout);
    }
}
