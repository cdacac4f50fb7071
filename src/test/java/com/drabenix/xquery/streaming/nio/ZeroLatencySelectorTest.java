package com.drabenix.xquery.streaming.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import org.junit.jupiter.api.Test;

/**
 * The rule StreamingSelector rests on: a zero-latency channel is ready at every select, its key
 * shows the channel and the selector it was registered with, and a cancelled key is dropped.
 */
class ZeroLatencySelectorTest {

	@Test
	void zeroLatencyChannelIsSelectedAtEverySelectUntilCancelled() throws Exception {
		final StreamingSelector selector = new StreamingSelector();
		final SelectableInputStreamChannel channel = new SelectableInputStreamChannel(new ByteArrayInputStream("abc".getBytes("UTF-8")));
		final SelectionKey key = channel.register(selector, SelectionKey.OP_READ, "attached");
		assertSame(channel, key.channel());
		assertSame(selector, key.selector());
		// Registering again with the same selector returns the existing key, not a second one.
		assertSame(key, channel.register(selector, SelectionKey.OP_READ, "attached"));
		// Two rounds show the key is selected again at every select, because the channel never has
		// to wait.
		for (int i = 0; i < 2; i++) {
			assertEquals(1, selector.select());
			assertEquals(1, selector.selectedKeys().size());
			final SelectionKey selected = selector.selectedKeys().iterator().next();
			assertTrue(selected.isReadable());
		}
		final ByteBuffer buffer = ByteBuffer.allocate(8);
		// The buffer holds 8 bytes, but only the 3 bytes of "abc" are there to read.
		assertEquals(3, ((SelectableByteChannel) key.channel()).read(buffer));
		key.cancel();
		// After cancel, the next select drops the key, so nothing is ready and the key set is
		// empty.
		assertEquals(0, selector.selectNow());
		assertTrue(selector.keys().isEmpty());
		selector.close();
	}
}
