package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;

/**
 * Receives the fields of records, one record at a time and each field in column order.
 */
interface RecordListener {

	/**
	 * Starts a record; <code>recordOffset</code> is the byte offset of its cell in the file.
	 */
	void beginRecord(long recordOffset) throws TLException;

	/**
	 * Each store call fills the next column of the current record, between beginRecord() and
	 * endRecord().
	 */
	void storeNULL() throws TLException;

	void storeInteger(long value) throws TLException;

	void storeFloat(double value) throws TLException;

	void storeBlob(ByteArrayReference bytes) throws TLException;

	/**
	 * Every column gets exactly one store call, including storeNULL() for an SQL NULL.
	 */
	void storeText(CharArrayReference characters) throws TLException;

	void endRecord() throws TLException;
}
