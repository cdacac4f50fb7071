package com.drabenix.xquery;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.FieldInfo;

/**
 * This class holds the options of a write target as follows:
 * <ol>
 *    <li>The write option which takes on up to four possible values:
 *        INSERT: 0
 *        REPLACE: 1
 *        INSERT or REPLACE: 2
 *        PARTIAL UPDATE:  4
 *    </li>
 *    <li>A boolean option indicating if the target is required to be thread-safe.</li>
 *    <li>Optional additional flags, such as {@link #DO_NOT_POPULATE}.</li>
 * </ol>
 * 
 */

public final class TargetOptions {
	
	/**
	 * The INSERT instance.
	 */
	public static final TargetOptions INSERT =
		new TargetOptions(Writeable.INSERT, true);
	
	/**
	 * The REPLACE instance.
	 */
	public static final TargetOptions REPLACE =
		new TargetOptions(Writeable.REPLACE, true);
	
	/**
	 * The PARTIAL_UPDATE instance.
	 */
	public static final TargetOptions PARTIAL_UPDATE =
		new TargetOptions(Writeable.PARTIAL_UPDATE, true);
	
	/**
	 * The INSERT_OR_REPLACE instance.
	 */
	public static final TargetOptions INSERT_OR_REPLACE =
		new TargetOptions(Writeable.INSERT_OR_REPLACE, true);
	
	/**
	 * The INSERT_SINGLE_THREADED instance.
	 */
	public static final TargetOptions INSERT_SINGLE_THREADED =
		new TargetOptions(Writeable.INSERT, false);
	
	/**
	 * The REPLACE_SINGLE_THREADED instance.
	 */
	public static final TargetOptions REPLACE_SINGLE_THREADED =
		new TargetOptions(Writeable.REPLACE, false);
	
	/**
	 * The INSERT_OR_REPLACE_SINGLE_THREADED instance.
	 */
	public static final TargetOptions INSERT_OR_REPLACE_SINGLE_THREADED =
		new TargetOptions(Writeable.INSERT_OR_REPLACE, false);
	
	/**
	 * The DO_NOT_POPULATE constant.
	 */
	public static final int DO_NOT_POPULATE = 1;
	
	private final int m_writeOption;
	
	private boolean m_mustBeThreadSafe;
	
	private BitVector m_options;
	
	/**
	 * The class information.
	 */
	public static final ClassInfo CLASS = new ClassInfo(TargetOptions.class);
	
	/**
	 * The INSERT field information.
	 */
	public static final FieldInfo FIELD_INSERT = new FieldInfo(CLASS, "INSERT", true);
	
	/**
	 * The REPLACE field information.
	 */
	public static final FieldInfo FIELD_REPLACE = new FieldInfo(CLASS, "REPLACE", true);
	
	/**
	 * The INSERT_OR_REPLACE field information.
	 */
	public static final FieldInfo FIELD_INSERT_OR_REPLACE = new FieldInfo(CLASS, "INSERT_OR_REPLACE", true);
	
	/**
	 * Creates and initializes an instance.
	 * 
	 * @param writeOp The write option.
	 *                See {@link Writeable#INSERT}, {@link Writeable#REPLACE}, 
	 *                {@link Writeable#INSERT_OR_REPLACE},
	 *                or {@link Writeable#PARTIAL_UPDATE}
	 * @param mustBeThreadSafe "true" if the target document must be thread-safe.
	 */
	public TargetOptions(final int writeOp, final boolean mustBeThreadSafe) {
		// Checked only when assertions are enabled. Otherwise any int, such as 3, is stored as the
		// write option.
		assert writeOp == Writeable.INSERT ||
			   writeOp == Writeable.REPLACE ||
			   writeOp == Writeable.INSERT_OR_REPLACE || 
			   writeOp == Writeable.PARTIAL_UPDATE;
		
		m_writeOption = writeOp;
		m_mustBeThreadSafe = mustBeThreadSafe;
	}
	
	/**
	 * Creates and initializes an instance as a copy of another instance.
	 * 
	 * @param options The TargetOptions object whose value is assigned
	 *                to the created instance.
	 */
	public TargetOptions(final TargetOptions options) {
		// With assertions disabled, a null argument fails with a NullPointerException when its
		// fields are read.
		assert options != null :
			"TargetOptions::<init>: options is null.";
		
		m_writeOption = options.m_writeOption;
		m_mustBeThreadSafe = options.m_mustBeThreadSafe;
		
		if (options.m_options != null) {
			// A null source set leaves this one null too, so contains() keeps returning false
			// until enhance is called.
			m_options = options.m_options.copy();
		}
	}
	
	/**
	 * Gets the singleton target options instance for the specified values.
	 * 
	 * @param writeOption See {@link Writeable#INSERT}, {@link Writeable#REPLACE},
	 *                    {@link Writeable#INSERT_OR_REPLACE} or
	 *                    {@link Writeable#PARTIAL_UPDATE}
	 * @param singleThreaded "true" for the single-threaded instance.
	 * @return requested singleton
	 */
	public static TargetOptions getInstance(final int writeOption, final boolean singleThreaded) {
		switch (writeOption) {
		case Writeable.INSERT:
			return singleThreaded ? INSERT_SINGLE_THREADED : INSERT;
		case Writeable.REPLACE:
			return singleThreaded ? REPLACE_SINGLE_THREADED : REPLACE;
		case Writeable.INSERT_OR_REPLACE:
			return singleThreaded ? INSERT_OR_REPLACE_SINGLE_THREADED : INSERT_OR_REPLACE;
		// Only one partial-update instance exists, so the single-threaded flag is ignored and the
		// result always requires thread safety.
		case Writeable.PARTIAL_UPDATE:
			return PARTIAL_UPDATE;
		}
		// Reached only for a value outside the four write modes, such as 3. With assertions
		// disabled it falls back to the INSERT pair instead of failing.
		assert false;
		return singleThreaded ? INSERT_SINGLE_THREADED : INSERT;
	}
	
	/**
	 * Gets the configured write option.
	 * 
	 * @return the configured write option
	 */
	public final int getWriteOption() {
		return m_writeOption;
	}
	
	/**
	 * Indicates whether thread safety is enforced or not.
	 * 
	 * @return a boolean value indicating if thread safety is enforced
	 */
	public final boolean mustBeThreadSafe() {
		return m_mustBeThreadSafe;
	}
	
	/**
     * Used to enhance the target options.
     * 
	 * @param flag The flag used for the option.  For example, {@link #DO_NOT_POPULATE}
	 */
	public void enhance(final int flag) {
		if (m_options == null) {
			// Created on first use, so instances without extra flags keep a null set. Flags set on
			// one of the shared static constants are seen by every caller of getInstance that
			// receives it.
			m_options = new BitVector();
		}
		
		m_options.set(flag);
	}
	
	/**
     * Used to test the stored target options.
     * 
	 * @param flag The bit flag to use in testing the stored value.
	 *             For example, {@link #DO_NOT_POPULATE}
	 * @return true if the bitvector was created and the bitflag is set,
	 *         false otherwise.
	 */
	public final boolean contains(final int flag) {
		// The null test lets instances that were never enhanced answer false without creating a
		// set.
		return m_options != null && m_options.test(flag);
	}
}
