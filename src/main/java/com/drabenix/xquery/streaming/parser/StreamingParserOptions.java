package com.drabenix.xquery.streaming.parser;

import com.drabenix.xquery.streaming.LocationModel;

/**
 * This class encapsulates options that can be passed to all parse methods.
 *
 */
public class StreamingParserOptions {

	/** The common RANDOM_ACCESS options. */
	public static final StreamingParserOptions RANDOM_ACCESS = new StreamingParserOptions(true, true);

	/** The common SERIAL_ACCESS options. */
	public static final StreamingParserOptions SERIAL_ACCESS = new StreamingParserOptions(true, false);

	/** Whether or not this object is immutable. */
	private final boolean m_isImmutable;

	/** The level of the model that is being produced. */
	private LocationModel m_nodeLevelFilter;

	/** Whether or not the parser should expect to be using random access. */
	private boolean m_isRandomAccessCapable;

	/**
	 * Creates an object without a node level filter.
	 *
	 * @param isImmutable
	 *            Whether or not this object should be immutable.
	 * @param hasRandomAccess
	 *            Whether or not the parser should expect to be using random
	 *            access.
	 */
	private StreamingParserOptions(boolean isImmutable, boolean hasRandomAccess) {

		this(isImmutable, null, hasRandomAccess);

	}

	/**
	 * Basic constructor.
	 *
	 * @param locationModel
	 *            The node level filter to use.
	 * @param hasRandomAccess
	 *            Whether or not the parser should expect to be using random
	 *            access.
	 */
	public StreamingParserOptions(LocationModel locationModel, boolean hasRandomAccess) {

		this(false, locationModel, hasRandomAccess);

	}

	/**
	 * Creates an instance using the supplied values.
	 *
	 * @param isImmutable
	 *            Whether or not this object should be immutable.
	 * @param locationModel
	 *            The node level filter to use.
	 * @param hasRandomAccess
	 *            Whether or not parsers should expect to be using random
	 *            access.
	 */
	private StreamingParserOptions(boolean isImmutable, LocationModel locationModel, boolean hasRandomAccess) {

		this.m_isImmutable = isImmutable;

		this.m_nodeLevelFilter = locationModel;
		this.m_isRandomAccessCapable = hasRandomAccess;

	}

	/**
	 * This method will take the supplied StreamingParserOptions object and
	 * return an equivalent object that does not filter the results. If no
	 * filtering is needed, the original object will be returned, otherwise a
	 * new object with the correct values will be returned.
	 *
	 * @param spo
	 *            The StreamingParserOptions to not filter.
	 * @return The unfiltered options.
	 */
	public static StreamingParserOptions unfiltered(StreamingParserOptions spo) {

		// A null options object means serial access with no filter.
		if (spo == null) {

			return SERIAL_ACCESS;

		} else if (spo.m_nodeLevelFilter != null) {

			// This builds a new immutable instance with the filter dropped and the same
			// random-access setting. The shared constants are never changed.
			return new StreamingParserOptions(false, spo.isRandomAccessCapable());

		} else {

			return spo;

		}

	}

	/**
	 * Generic factory method that will return the correct object for the
	 * supplied values.
	 *
	 * @param locationModel
	 *            The node level filter to use.
	 * @param hasRandomAccess
	 *            Whether or not the parser should expect to use random access.
	 */
	public static StreamingParserOptions newInstance(LocationModel locationModel, boolean hasRandomAccess) {

		if (locationModel == null) {

			// Without a filter, one of the shared immutable constants is returned instead of
			// allocating.
			return hasRandomAccess ? RANDOM_ACCESS : SERIAL_ACCESS;

		} else {

			return new StreamingParserOptions(locationModel, hasRandomAccess);

		}

	}

	/**
	 * Updates this object with the supplied values - and if immutable will
	 * return the appropriate object.
	 *
	 * @param locationModel
	 *            The node level filter to use.
	 * @param hasRandomAccess
	 *            Whether or not the parser should expect to use random access.
	 * @return The StreamingParserOptions object for this set of values.
	 */
	public StreamingParserOptions update(LocationModel locationModel, boolean hasRandomAccess) {

		// The shared constants are immutable, so updating one returns a different object. Callers
		// must always use the returned value.
		if (m_isImmutable) {

			return newInstance(locationModel, hasRandomAccess);

		} else {

			// Mutable instances are changed in place, so every holder of this object sees the new
			// values.
			m_nodeLevelFilter = locationModel;
			m_isRandomAccessCapable = hasRandomAccess;
			return this;

		}

	}

	/**
	 * Checks whether or not the parser should expect to use random access.
	 *
	 * @return Whether or not random access should be expected.
	 */
	public final boolean isRandomAccessCapable() {

		return m_isRandomAccessCapable;

	}

	/**
	 * Gets the node level filter.
	 * @return The node level filter, or null if there is none.
	 */
	public final LocationModel getNodeLevelFilter() {

		return m_nodeLevelFilter;

	}
}
