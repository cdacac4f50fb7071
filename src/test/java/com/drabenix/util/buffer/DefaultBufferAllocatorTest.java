package com.drabenix.util.buffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DefaultBufferAllocatorTest
{
    @Test
    void bufferCountsItsUsersUntilReleased()
    {
        Buffer buffer = new DefaultBufferAllocator().acquire(64);
        assertEquals(64, buffer.getLength());
        assertEquals(1, buffer.getNumberOfUsers());
        assertSame(buffer, buffer.copyBuffer());
        assertEquals(2, buffer.getNumberOfUsers());
        buffer.release();
        assertTrue(buffer.isInUse());
        buffer.release();
        assertFalse(buffer.isInUse());
        buffer.release();
        assertEquals(0, buffer.getNumberOfUsers());
    }
}
