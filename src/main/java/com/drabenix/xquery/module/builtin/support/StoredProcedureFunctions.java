/*
 * Lets queries manage stored procedures by identity: recompile one, drop it from the engine's
 * stored-query cache, or read when it was last compiled. Each function treats an empty identity as
 * a no-op that returns empty. Otherwise it looks the procedure up in the current DynamicContext
 * and reports a missing one through context.error with a does-not-exist query exception.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.module.InternalModule;

public final class StoredProcedureFunctions extends InternalModule
{
	private static final CharArrayReference MODULE_URI = 
		new CharString("xquery:modules:diagnostic:stored-procedures");
		
	private static final StoredProcedureFunctions INSTANCE = new StoredProcedureFunctions();
	
	private StoredProcedureFunctions()
	{
		super(MODULE_URI, StoredProcedureFunctions.class.getResourceAsStream("xquery_modules_diagnostic_stored-procedures.xml"));
	}

	public static StoredProcedureFunctions getInstance() { return INSTANCE; }

	public static XSBoolean recompile(XSString identity) throws TLException
	{
		XSBoolean result = XSBoolean.EMPTY;

		if (!identity.isEmpty())
		{
			DynamicContext			context = DynamicContext.getInstance();
			StoredProcedure			procedure = context.getStoredProcedure(identity);
			ProcedureManager		manager = context.getProcedureManager();
			
			if (procedure != null)
			{
				// The error sequence comes from the procedure manager before compiling, so both
				// store and the failure path write into it.
				OutputSequence		errorSequence = manager.updateStoredProcedure(context, identity);

				try
				{
					procedure.prepare(new StandaloneQueryContext(), 0);
					procedure.store(errorSequence);
					result = XSBoolean.TRUE;
				}
				catch (TLException e)
				{
					// A failure is first recorded in the error sequence; if that notification
					// itself fails it is dropped, and the original exception is still reported to
					// the context in finally.
					try
					{
						errorSequence.notify(ErrorPriority.ERROR, e);
					}
					catch (TLException e2)
					{
						// Swallow exception notifying of original exception
					}
					finally
					{				
						context.error(e);
					}
				}
				finally
				{
					// Completed in every outcome, including after a failed prepare.
					errorSequence.setComplete();
				}
			}
			else
			{
				context.error(QueryException.storedProcedureDoesNotExist(identity.toString()));
			}
		}

		return result;
	}

	public static XSBoolean invalidate(XSString identity) throws TLException
	{
		// Nothing reassigns this value, so the function yields EMPTY in every branch, whether or
		// not a cache entry was removed.
		XSBoolean result = XSBoolean.EMPTY;

		if (!identity.isEmpty())
		{
			DynamicContext			context = DynamicContext.getInstance();
			
			if (context.getStoredProcedure(identity) != null)
			{
				context.getQueryEnvironment().getXQueryEngine().removeStoredQueryFromCache(identity);
			}
			else
			{
				context.error(QueryException.storedProcedureDoesNotExist(identity.toString()));
			}
		}

		return result;
	}

	public static XSDateTime lastCompiledTime(XSDateTime result, XSString identity) throws TLException
	{
		// Cleared first so that a reused result object never carries a previous time when the
		// identity is empty or unknown.
		result.makeEmpty();

		if (!identity.isEmpty())
		{
			DynamicContext			context = DynamicContext.getInstance();
			StoredProcedure			procedure = context.getStoredProcedure(identity);

			if (procedure != null)
			{
				result.attach(procedure.getLastCompiled());
			}
			else
			{
				context.error(QueryException.storedProcedureDoesNotExist(identity.toString()));
			}
		}

		return result;
	}
}
