package com.drabenix.xquery.framework.shared;

import com.drabenix.error.TLException;
import com.drabenix.xquery.framework.CollectionStatistics;

/**
 * This interface should be implemented by classes that produce subclasses of the IndexStructure class. IndexStructure classes are specific to index types (i.e. ValueIndex, FullTextIndex).
 * 
 */
public interface IndexStructureFactory {

	/**
	 * Return an appropriate specialist that can store data of the types indexed by this index-factory.
	 * 
	 * @return IndexStructure
	 * @throws TLException
	 */
	IndexStructure create() throws TLException;

	/**
	 * Estimates the amount of memory that the indexStructure will consume when fully loaded.
	 * 
	 * @param collectionStatistics
	 *            element statistics
	 * @param indexReference
	 *            name of the index
	 * @return long estimated size of index in memory
	 */
	long estimateSizeInMemory(CollectionStatistics collectionStatistics, String indexReference);
}
