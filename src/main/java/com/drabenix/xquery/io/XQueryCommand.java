/*
 * Runs one XQuery statement against a query context as a task and writes its results to a sink
 * supplied by the caller, through a wrapping output sequence. call times the execution, turns any
 * failure into an ExceptionMemento instead of throwing it, and then closes the statement. The
 * wrapper sends notify calls into the store-error slot and sets a flag once setComplete has passed
 * through to the sink. Callers read the outcome afterwards through the error getters and
 * getExecutionTime.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.AbstractTimer;
import com.drabenix.util.Timer;
import com.drabenix.util.concurrent.CommandTask;
import com.drabenix.util.exception.ExceptionMemento;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XQueryCommand extends CommandTask<Boolean>
{

	private XQueryStatement m_statement;
	private QueryContext m_queryContext;
	private final DelegatingOutputSequence m_outputSequence;
	private final Timer m_timer;
	private final AtomicBoolean m_setCompleteCalled;
	/**
	 * Each slot keeps only the last error of its kind, because a later notification replaces the
	 * earlier memento; a null slot means no error of that kind was recorded.
	 */
	private ExceptionMemento m_executeException, m_closeException, m_storeException;

	public XQueryCommand(XQueryStatement statement, QueryContext queryContext, OutputSequence sink)
	{
		m_statement = statement;
		m_queryContext = queryContext;
		m_timer = AbstractTimer.create(TimeUnit.MILLISECONDS);
		m_setCompleteCalled = new AtomicBoolean(false);
		// The anonymous subclass keeps the sink as its delegate but sends notify into the
		// store-error slot, and it sets the completion flag only after the delegate's setComplete
		// returns.
		m_outputSequence = new DelegatingOutputSequence(sink)
		{
			@Override
			public void notify(Priority priority, TLException errObj) throws TLException
			{
				XQueryCommand.this.notifyStoreException(priority, errObj);
			}
			@Override
			public final void setComplete() throws TLException
			{
				super.setComplete();
				XQueryCommand.this.notifySetComplete();
			}
		};
	}

	public XQueryCommand(XQueryStatement statement, OutputSequence sink)
	{
		this(statement, new StandaloneQueryContext(), sink);
	}

	/**
	 * Returns true whether or not the statement failed, so callers must check getExecuteError,
	 * getStoreError and getCloseError to learn the result.
	 */
	@Override
	public final Boolean call()
	{
		try
		{
			try
			{
				m_timer.begin();
				m_statement.execute(m_queryContext, m_outputSequence);
			}
			finally
			{
				// Ending the timer in finally means the execution time is still measured when
				// execute throws.
				m_timer.end();
			}
		}
		catch (TLException exception)
		{
			notifyExecuteException(ErrorPriority.ERROR, exception);
		}
		catch (Exception exception)
		{
			// Exceptions other than TLException are wrapped so that every execute failure lands in
			// the same memento type; Errors are not caught here, though closeQuery still runs.
			notifyExecuteException(ErrorPriority.ERROR, new TLException(exception));
		}
		finally
		{
			// Close runs after any execute failure has been recorded, and its own failures go to a
			// separate slot, so they never overwrite the execute error.
			closeQuery();
		}
		return true;
	}

	public final XQueryStatement getStatement()
	{
		return m_statement;
	}

	public final QueryContext getQueryContext()
	{
		return m_queryContext;
	}

	public final ExceptionMemento getExecuteError()
	{
		return m_executeException;
	}

	public final ExceptionMemento getStoreError()
	{
		return m_storeException;
	}

	public final ExceptionMemento getCloseError()
	{
		return m_closeException;
	}

	public final long getExecutionTime()
	{
		return m_timer.getCurrent();
	}

	public final void target(QueryContext queryContext)
	{
		m_queryContext = queryContext;
	}

	public final void target(XQueryStatement statement)
	{
		m_statement = statement;
	}

	public final void target(OutputSequence sink)
	{
		// Only the delegate changes, so the wrapper and its overrides stay in place.
		m_outputSequence.target(sink);
	}

	private void closeQuery()
	{
		try
		{
			m_statement.close();
		}
		catch (TLException exception)
		{
			notifyCloseException(ErrorPriority.ERROR, exception);
		}
		catch (Throwable exception)
		{
			// Unlike the execute path, closing also catches Errors.
			notifyCloseException(ErrorPriority.ERROR, new TLException(exception));
		}
	}

	protected void notifySetComplete() throws TLException
	{
		m_setCompleteCalled.set(true);
	}

	protected void notifyExecuteException(Priority priority, TLException errObj)
	{
		m_executeException = new ExceptionMemento(priority, errObj);
	}

	protected void notifyCloseException(Priority priority, TLException errObj)
	{
		m_closeException = new ExceptionMemento(priority, errObj);
	}

	protected void notifyStoreException(Priority priority, TLException errObj) throws TLException
	{
		m_storeException = new ExceptionMemento(priority, errObj);
	}

}
