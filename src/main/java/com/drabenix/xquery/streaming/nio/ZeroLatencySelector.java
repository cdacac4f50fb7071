/*
 * Keeps one key per registered channel in an insertion-ordered map guarded by the map's own
 * monitor. register() adds or refreshes keys; selectNow() first drops cancelled keys, then marks
 * every remaining key whose interest ops overlap its channel's valid ops as ready. Because nothing
 * ever waits, select() and select(timeout) just run selectNow(), and wakeup() has nothing to
 * interrupt. Only ZeroLatencyChannel can register; the inherited registration hook throws.
 */
package com.drabenix.xquery.streaming.nio;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Selector for {@link ZeroLatencyChannel}s: such a channel is always ready, so a select never
 * waits and selects every valid key for the operations it is interested in.
 */
public class ZeroLatencySelector extends AbstractSelector {
	protected ZeroLatencySelector(SelectorProvider provider) {
		super(provider);
	}

	public static ZeroLatencySelector open() {
		return new ZeroLatencySelector(StreamingSelectorProvider.getInstance());
	}

	/**
	 * Registers the channel, or updates the key it already has here.
	 */
	public SelectionKey register(ZeroLatencyChannel channel, int ops, Object att) throws ClosedChannelException {
		// All checks run before any state changes, so a rejected call leaves an existing key as it
		// was.
		if (!channel.isOpen())
			throw new ClosedChannelException();
		if (!isOpen())
			throw new ClosedSelectorException();
		if ((ops & ~channel.validOps()) != 0)
			throw new IllegalArgumentException();
		synchronized (m_keys) {
			Key key = m_keys.get(channel);
			// A cancelled key that is still in the map is replaced, not revived.
			if (key == null || !key.isValid()) {
				key = new Key(channel);
				m_keys.put(channel, key);
			}
			key.interestOps(ops);
			key.attach(att);
			channel.registered(this);
			return key;
		}
	}

	final SelectionKey keyFor(ZeroLatencyChannel channel) {
		synchronized (m_keys) {
			Key key = m_keys.get(channel);
			return key != null && key.isValid() ? key : null;
		}
	}

	@Override
	protected SelectionKey register(AbstractSelectableChannel ch, int ops, Object att) {
		throw new UnsupportedOperationException("ch is not a ZeroLatencyChannel");
	}

	@Override
	public Set<SelectionKey> keys() {
		synchronized (m_keys) {
			// A copy taken under the lock, so callers can iterate it while other threads register;
			// it does not follow later changes.
			return new LinkedHashSet<SelectionKey>(m_keys.values());
		}
	}

	@Override
	public Set<SelectionKey> selectedKeys() {
		// Returns the live set, which every selectNow() empties and refills; callers can remove
		// keys from it.
		return m_selected;
	}

	/**
	 * Drops cancelled keys, then selects anew every key with interest ops: a zero-latency
	 * channel is always ready. Returns the number of selected keys.
	 */
	@Override
	public int selectNow() {
		if (!isOpen())
			throw new ClosedSelectorException();
		synchronized (m_keys) {
			Set<SelectionKey> cancelled = cancelledKeys();
			synchronized (cancelled) {
				for (SelectionKey key : cancelled)
					if (m_keys.get(key.channel()) == key)
						m_keys.remove(key.channel());
				cancelled.clear();
			}
			m_selected.clear();
			for (Key key : m_keys.values()) {
				// For example, interest OP_READ on a channel whose valid ops include OP_READ gives
				// ready ops OP_READ and the key is selected; interest 0 gives 0 and the key is
				// skipped.
				key.m_readyOps = key.interestOps() & key.channel().validOps();
				if (key.m_readyOps != 0 && key.channel().isOpen())
					m_selected.add(key);
			}
			return m_selected.size();
		}
	}

	@Override
	public int select(long timeout) {
		return selectNow();
	}

	@Override
	public int select() {
		return selectNow();
	}

	@Override
	public Selector wakeup() {
		return this;
	}

	@Override
	protected void implCloseSelector() {
		synchronized (m_keys) {
			// Each key is invalidated before the map is emptied.
			for (Key key : m_keys.values())
				key.cancel();
			m_keys.clear();
			m_selected.clear();
		}
	}

	/**
	 * The key of one channel registered with this selector.
	 */
	private final class Key extends AbstractSelectionKey {
		Key(ZeroLatencyChannel channel) {
			m_channel = channel;
		}

		@Override
		public SelectableChannel channel() {
			return m_channel;
		}

		@Override
		public Selector selector() {
			return ZeroLatencySelector.this;
		}

		@Override
		public int interestOps() {
			return m_interestOps;
		}

		@Override
		public SelectionKey interestOps(int ops) {
			m_interestOps = ops;
			return this;
		}

		@Override
		public int readyOps() {
			return m_readyOps;
		}

		private final ZeroLatencyChannel m_channel;
		/**
		 * Volatile because interestOps(int) writes it without the selector's lock, while
		 * selectNow() reads it under that lock.
		 */
		private volatile int m_interestOps;
		private int m_readyOps;
	}

	private final Map<SelectableChannel, Key> m_keys = new LinkedHashMap<SelectableChannel, Key>();
	private final Set<SelectionKey> m_selected = new LinkedHashSet<SelectionKey>();
}
