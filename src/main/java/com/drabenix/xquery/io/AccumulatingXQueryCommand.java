package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This subclasses provides a base class for a special
 * form of XQuery commands in which the command passes
 * each result XML string to the subclass for processing.
 * The subclass must implement the <code>ResultAccumulator.accumulate()</code>
 * method to process the result.
 * For example, you might want to write the result out.
 */
public abstract class AccumulatingXQueryCommand
	extends XQueryCommand
	implements ResultAccumulator
{
	/**
	 * C'tor accepts an <code>XQueryStatement</code> to be executed and
	 * a <code>QueryContext</code> in which it should be executed.
	 * @param statement  The query to be evaluated.
	 * @param queryContext  The context in which the query should be evaluated.
	 */
	public AccumulatingXQueryCommand(
		XQueryStatement statement, QueryContext queryContext
	) {
		// The null output target is replaced at once by the accumulator set on the next line.
		super(statement, queryContext, null);
		super.target(new AbstractOutputAccumulator() {
			// Both identify() and storeDocument(uri, properties) pass to the same accumulate
			// overload, so the subclass sees a document's identity from either path.
			public void identify(CharArrayReference uri, PropertyAccessor properties)
				throws TLException
			{
				// Pass the document URI and properties to the subclass
				AccumulatingXQueryCommand.this.accumulate(uri, properties);
			}
			
			public void storeDocument(CharArrayReference uri, PropertyAccessor properties)
				throws TLException
			{
				// Pass the document URI and properties to the subclass
				AccumulatingXQueryCommand.this.accumulate(uri, properties);
			}
			
			public final void accumulate(String source)
				throws TLException
			{
				// Pass the accumulated result to the subclass for processing
				AccumulatingXQueryCommand.this.accumulate(source);
			}

			public final void setComplete() 
		    	throws TLException
		    {
		    	// The accumulator's flush must run first, so the last result reaches
		    	// accumulate(String) before the subclass is told it is complete.
		    	super.setComplete();
		    	AccumulatingXQueryCommand.this.setComplete();
		    }

			public final void notify(Priority priority, TLException error)
				throws TLException
			{
				AccumulatingXQueryCommand.this.notify(priority, error);
			}
		});
	}
	
	/**
	 * C'tor accepts an <code>XQueryStatement</code> to be executed,
	 * but it uses a standalone query context.
	 * @param statement  The query to be evaluated.
	 */
	public AccumulatingXQueryCommand(XQueryStatement statement) {
		// Each command made this way gets its own new standalone context.
		this(statement, new StandaloneQueryContext());
	}
	
	/**
	 * This is a no-op implementation for the
	 * <code>accumulate(CharArrayReference, PropertyAccessor).</code>
	 * method.
	 */
	public void accumulate(CharArrayReference uri, PropertyAccessor properties)
		throws TLException
	{}

	/**
	 * This is a no-op implementation for the
	 * <code>setComplete().</code>
	 * method.
	 */
	public void setComplete()
		throws TLException
	{}

	/**
	 * This is a no-op implementation for the
	 * <code>notify(Priority, TLException).</code>
	 * method.
	 */
	public void notify(Priority priority, TLException error)
		throws TLException
	{}
}
