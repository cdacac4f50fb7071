package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.shared.IndexStructure;
import com.drabenix.xquery.framework.shared.IndexStructureFactory;

/**
 * Supports generation of HashJoin objects.
 */
public class ShallowHashJoinFactory
implements IndexStructureFactory {

	/**
	 * The one-and-only instance of this class.
	 */
	private static final ShallowHashJoinFactory INSTANCE = new ShallowHashJoinFactory();

	/**
	 * Reference to the info for this class.
	 */
	public static final ClassInfo CLASS = new ClassInfo(ShallowHashJoinFactory.class);

	/**
	 * Reference to the getInstance method.
	 */
	public static final MethodInfo GET_INSTANCE =
		new MethodInfo(
			CLASS,
			"getInstance",
			ShallowHashJoinFactory.class);

	/**
	 * Constructs an instance of ShallowHashJoinFactory.
	 */
	private ShallowHashJoinFactory() {
		;
	}

	/**
	 * Creates an HashJoin object.
	 * 
	 * @return Returns an empty HashJoin object.
	 */
	public final IndexStructure create() {

		HashJoin hashJoin = new ShallowHashJoinTable(); 
		return hashJoin ;
	}

	/**
	 * Estimates the size of an HashJoinTable when loaded into memory.
	 * This does *not* return the amount of memory required by the
	 * underlying index.
	 *
	 * @param collectionInfo A description of the collection that
	 *   will be indexed by the index.
	 * @param pathExpression The path expression to be indexed.
	 */
	public final long estimateSizeInMemory(
		CollectionStatistics collectionInfo,
		String pathExpression) {

		try {
			// Compute the number of documents that will be involved in the join.
			// Multiply by 32 (left shift by 5).
			return collectionInfo.getDocumentCount(DefaultSystemContext.getInstance(), false) << 5 ;
		} catch(TLException tle) {
			
			// If the document count cannot be read, the estimate falls back to 0 rather than
			// failing the plan.
			return 0 ;
		}
	}

	/**
	 * Returns the one-and-only instance of this class.
	 * 
	 * @return Returns the one-and-only instance of this class.
	 */
	public static ShallowHashJoinFactory getInstance() {

		return INSTANCE;
	}
}
