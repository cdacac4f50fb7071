/*
 * Presents two underlying selectors as one: channels reporting zero latency go to a
 * ZeroLatencySelector, all others to the system-default selector. Each underlying key is wrapped
 * once in a StreamingSelectionKey, which is kept in a map keyed by the underlying key. Every
 * select call rebuilds the registered and selected key lists by mapping both selectors' keys
 * through that map, then sorts them when a comparator was given, so keys() and selectedKeys() are
 * current only after a select. Cancelling a wrapper removes its map entry.
 */
package com.drabenix.xquery.streaming.nio;

import com.drabenix.util.ArrayListSet;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamingSelector extends AbstractSelector {
	private Selector m_defaultSystemSelector;
	/**
	 * Maps each underlying key to its single wrapper; compound operations also lock the map, so a
	 * lookup and the insertion that follows it happen together.
	 */
	private final Map<SelectionKey, StreamingSelectionKey> m_keyMap;
	/**
	 * May be null, in which case the key lists keep the order in which they were collected.
	 */
	private final Comparator<SelectionKey> m_keyComparator;
	/**
	 * Returned directly by keys() and keyList(), so callers see the same list that each select
	 * clears and refills.
	 */
	private final ArrayListSet<SelectionKey> m_keys;
	private final ArrayListSet<SelectionKey> m_selectedKeys;
	
	private final ZeroLatencySelector m_zeroLatencySelector;
	
	public StreamingSelector(Comparator<SelectionKey> keyComparator) {
		super(StreamingSelectorProvider.getInstance());
		m_keyComparator = keyComparator;
		m_keys = new ArrayListSet<SelectionKey>();
		m_selectedKeys = new ArrayListSet<SelectionKey>();
		m_zeroLatencySelector = ZeroLatencySelector.open();
		m_keyMap = Collections
				.synchronizedMap(new HashMap<SelectionKey, StreamingSelectionKey>());
		try {
			m_defaultSystemSelector = SelectorProvider.provider()
					.openSelector();
		} catch (IOException ioe) {
			assert false : "StreamingSelector(): "
					+ "Failed to open system default NIO Selector";
		}
	}
	
	public StreamingSelector() {
		this(null);
	}
	
	/**
	 * Reached when a channel uses the standard AbstractSelectableChannel registration path;
	 * rejecting it forces callers onto the typed register overloads below.
	 */
	@Override
	protected SelectionKey register(AbstractSelectableChannel ch, int ops,
			Object att) {
		// only SelectableByteChannels can be registered with this selector
		throw new UnsupportedOperationException(
				"ch is not a SelectableByteChannel");
	}

	@Override
	protected void implCloseSelector() throws IOException {
		// The open check makes a second close a no-op, and the finally closes the zero-latency
		// selector even if closing the system selector throws.
		if (m_defaultSystemSelector.isOpen()) {
			m_keys.clear();
			m_selectedKeys.clear();
			m_keyMap.clear();
			try {
				m_defaultSystemSelector.close();
			} finally {
				m_zeroLatencySelector.close();
			}
		}
	}

	@Override
	public final Set<SelectionKey> keys() {
		return m_keys;
	}
	
	public final List<SelectionKey> keyList() {
		return m_keys;
	}

	@Override
	public final Set<SelectionKey> selectedKeys() {
		return m_selectedKeys;
	}
	
	public final List<SelectionKey> selectedKeyList() {
		return m_selectedKeys;
	}

	/**
	 * Selects without blocking on the system-default selector, then on the
	 * {@link #m_zeroLatencySelector zero-latency selector}, and returns the sum
	 * of both counts.
	 */
	@Override
	public final int selectNow() throws IOException {
		int count = 0;
		count = m_defaultSystemSelector.selectNow();
		// For example, 2 ready sockets and 1 ready zero-latency channel return 3.
		count += m_zeroLatencySelector.selectNow();
		initSelectionKeys();
		return(count);
	}

	/**
	 * Selects on the system-default selector with the given timeout, then on
	 * the zero-latency selector, and returns the sum of both counts.
	 */
	@Override
	public final int select(long timeout) throws IOException {
		int count = 0;
		count = m_defaultSystemSelector.select(timeout);
		count += m_zeroLatencySelector.select();
		initSelectionKeys();
		return(count);
	}

	/**
	 * Selects on the zero-latency selector first. If it has ready keys, the
	 * system-default selector is only polled without blocking; otherwise this
	 * blocks on the system-default selector.
	 */
	@Override
	public final int select() throws IOException {
		int count = 0;
		// For example, 3 ready zero-latency keys plus 1 socket found by the poll return 4; a count
		// of 0 makes the call wait on the system selector instead.
		int zeroLatencyCount = m_zeroLatencySelector.select();
		if (zeroLatencyCount > 0)  {
			// only do a select now if there appear to be data ready
			count = zeroLatencyCount + m_defaultSystemSelector.selectNow();
		} else {
			count = m_defaultSystemSelector.select();
		}
		initSelectionKeys();
		return(count);
	}
	
	@Override
	public final Selector wakeup() {
		// Only the system selector is woken.
		m_defaultSystemSelector.wakeup();
		return this;
	}

	protected final ZeroLatencySelector getZeroLatencySelector() {
		return(m_zeroLatencySelector);
	}
	
	protected final Selector getDefaultSystemSelector() {
		return(m_defaultSystemSelector);
	}
	public void cancelAll() {
		try {
			// The selectNow refreshes m_keys, so the loop sees wrappers for every current
			// registration.
			selectNow();
			for (SelectionKey key : keys()) {
				// Cancelling removes the wrapper from m_keyMap but leaves m_keys alone, so the
				// list is not modified while the loop iterates over it.
				key.cancel();
			}
			m_keys.clear();
			m_selectedKeys.clear();
			m_keyMap.clear();
		} catch (IOException ioe) {
			assert false;
		}
	}
	
	public SelectionKey register(SelectableByteChannel channel, int ops,
			Object att) throws ClosedChannelException {
		SelectableChannel selectableChannel = channel.getSelectableChannel();
		// A zero-latency channel must expose a ZeroLatencyChannel as its selectable channel, and
		// any other channel must itself be a SocketChannelAdapter; otherwise the casts throw
		// ClassCastException.
		if (channel.hasZeroLatency()) {
			return register((ZeroLatencyChannel) selectableChannel, ops, att);
		} else {
			return register((SocketChannelAdapter) channel, ops, att);
		}
	}
	
	public SelectionKey register(SelectableByteChannel channel, int ops)
			throws ClosedChannelException {
		return register(channel, ops, null);
	}
	
	public SelectionKey register(ZeroLatencyChannel channel, int ops, Object att) throws ClosedChannelException {
		// The wrapper created here names the ZeroLatencyChannel itself as its channel.
		return(register(channel.register(m_zeroLatencySelector, ops, att), channel));
	}
	
	public SelectionKey register(SocketChannelAdapter adapter, int ops, Object att) throws ClosedChannelException {
		// The adapter's inner channel goes to the system selector, while the wrapper names the
		// adapter, which must also be a SelectableByteChannel.
		return(register(adapter.getSelectableChannel().register(m_defaultSystemSelector, ops, att), (SelectableByteChannel) adapter));
	}
	
	public SelectionKey register(ZeroLatencyChannel channel, int ops) throws ClosedChannelException {
		return register(channel, ops, null);
	}
	
	public SelectionKey register(SocketChannelAdapter adapter, int ops) throws ClosedChannelException {
		return register(adapter, ops, null);
	}
	
	/**
	 * Wraps the given key of an underlying selector in a
	 * {@link StreamingSelectionKey} for the given channel, reusing the wrapper
	 * if the key was already registered.
	 */
	protected StreamingSelectionKey register(SelectionKey selectorKey, SelectableByteChannel channel) throws ClosedChannelException {
		StreamingSelectionKey k = null;
		// NIO returns the existing key when a channel is registered again with the same selector,
		// so the lookup finds the earlier wrapper and the channel passed to this call is ignored.
		synchronized(m_keyMap) {
			k = m_keyMap.get(selectorKey);
			if (k == null) {
				k = new StreamingSelectionKey(selectorKey, channel, this);
				m_keyMap.put(selectorKey, k);
			}
		}
		return(k);
	}

	protected final void deregister(StreamingSelectionKey k) {
		assert(k != null);
		synchronized(m_keyMap) {
			// The wrapper stays in m_keys and m_selectedKeys until the next select rebuilds those
			// lists.
			SelectionKey sk = k.getSelectionKey();
			m_keyMap.remove(sk);
		}
	}

	protected void addAll(Set<SelectionKey> set, List<SelectionKey> list) {
		synchronized(m_keyMap) {
			// keep entry in map, but also add to keyList
			for (SelectionKey key : set) {
				// Each underlying key is replaced in the list by its wrapper from the map.
				list.add(m_keyMap.get(key));
			}
		}
	}
	
	protected void initSelectionKeys() {
		m_keys.clear();
		m_selectedKeys.clear();
		// Zero-latency keys are added before system keys, and that order is kept when no
		// comparator is set.
		addAll(m_zeroLatencySelector.keys(), m_keys);
		addAll(m_defaultSystemSelector.keys(), m_keys);
		addAll(m_zeroLatencySelector.selectedKeys(), m_selectedKeys);
		addAll(m_defaultSystemSelector.selectedKeys(), m_selectedKeys);
		if (m_keyComparator != null) {
			// The comparator receives the wrappers, not the underlying keys.
			if (m_keys.size() > 1) {
				Collections.sort(m_keys, m_keyComparator);
			}
			if (m_selectedKeys.size() > 1) {
				Collections.sort(m_selectedKeys, m_keyComparator);
			}
		}
	}

}
