package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.DelegatingQueryContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.io.verify.TypeCheckSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Supplies a stored procedure's output to a proxied sequence and collects its arguments in
 * declaration order. Each bind consumes the next expected external variable, verify checks the
 * count, and reset rewinds the iterator for another invocation.
 */
public class StoredProcedureProvider extends DelegatingQueryContext implements OutputSequenceProvider
{
	// passed members
	private QueryRuntime m_queryRuntime;
	private StoredProcedure m_storedProc;
	/**
	 * Set true by reset, so next returns true once per invocation and false after that.
	 */
	private boolean m_next;

	// retained members
	private ExternalVariable[] m_externalVariables;
	/**
	 * Holds one slot per expected variable. A bind rejected by the dynamic check leaves its slot
	 * null while the count still advances.
	 */
	private ExternalVariable[] m_boundVariables;
	private Iterator<ExternalVariable> m_externalVariableIterator;
	private CharArrayReference m_procedureName;

	// additional members
	private final boolean m_isDirectComposition;
	private final OutputSequenceFilter m_setCompleteFilter;
	private Map<QName,CharArrayReference> m_options;

	// check variables
	private int m_boundArgumentCount;
	/**
	 * Taken from the external variable array length in init, and compared against
	 * m_boundArgumentCount in verify.
	 */
	private int m_expectedArgumentCount;
	private boolean m_isDynamicCheckRequired;
	private boolean m_isNov2003;

	/**
	 * Shared empty array used when no procedure is found, so the lengths, iterators and arrays
	 * built from it stay non-null.
	 */
	private static final ExternalVariable[] NO_EXTERNALS = new ExternalVariable[0];

	/**
	 *  Creates a new <code>StoredProcedureProvider</code> on the given <code>QueryRuntime</code>.
	 */
	public StoredProcedureProvider(QueryRuntime queryRuntime, boolean directComposition, QueryContext context)
	{
		super(context);

		m_queryRuntime = queryRuntime;

		m_procedureName = CharArrayReference.NULL_REFERENCE;
		m_isDirectComposition = directComposition;
		// Built once and re-pointed at each output sequence in provide, so repeated invocations
		// reuse the same filter.
		m_setCompleteFilter = newSetCompleteFilter();

		// find XQuery version
		m_isNov2003 = XQueryVersion.isSpecification(m_queryRuntime, "Nov2003");
	}

	/**
	 * Creates a <code>StoredProcedureProvider</code> on the given query runtime for the given procedure id. Prepares for use.
	 * 
	 * @param queryRuntime
	 *           the current query runtime instance.
	 * @param directComposition
	 *           <code>true</code> if the provided output is the result of direct composition. <code>false</code> otherwise.
	 * @param procedureId
	 *           the id of the stored procedure for which to prepare.
	 * @throws TLException
	 */
	public StoredProcedureProvider(QueryRuntime queryRuntime, boolean directComposition, int procedureId, QueryContext context) throws TLException
	{
		this(queryRuntime, directComposition, context);
		// Procedure ids resolve through the name table to a local name, which goes through the
		// same init path as a runtime associate.
		init(queryRuntime.getNameTable().get(procedureId).getLocalName());
	}

	public void bind(String name, InputSequence inputSequence, boolean promotable, boolean transfer) throws TLException
	{
		assert null != inputSequence : "StoredProcedureProvider::bind(InputSequence): inputSequence is null.";

		// Arguments are matched by position only. The name parameter is used only in error
		// messages, never to pick the variable.
		if (m_externalVariableIterator.hasNext())
		{
			ExternalVariable var = m_externalVariableIterator.next();
			boolean isUsable = true;

			// check for type match
			if (m_isDynamicCheckRequired)
			{
				SequenceType varType = var.getType();
				ItemType varItemType = varType.getItemType();
				String expectedArgDesc = var.getName().getClarkForm().toString();

				// A non-optional parameter given an empty sequence is reported and not bound. The
				// count still advances, so verify sees the argument as supplied.
				if ((!varType.isOptional()) && inputSequence.isEmpty())
				{
					isUsable = false;
					m_queryRuntime.error(DynamicException.argumentTooFew(expectedArgDesc, name));
				}
				else
				{
					// The sequence is wrapped so its items are type checked against the
					// parameter's item type, and the wrapped sequence is what gets bound.
					inputSequence = new TypeCheckSequence(m_queryRuntime, inputSequence, varItemType, expectedArgDesc, name).typeCheck();
				}
			}

			// assign value
			if (isUsable)
			{
				// Each invocation binds a copy of the declared variable, so the procedure's
				// metadata array is never bound directly.
				m_boundVariables[m_boundArgumentCount] = ExternalVariableFactory.copy(var);
				ExternalVariableFactory.bind(m_boundVariables[m_boundArgumentCount], inputSequence, true, promotable, transfer);
			}

			// Incremented even when the value was rejected, so the later count check matches the
			// number of arguments given, not the number accepted.
			m_boundArgumentCount++;
		}
		else
		{
			// An argument beyond the declared count is reported with its type appended as the
			// extra last entry of the actual signature.
			reportSignatureMismatch(inputSequence.getItemType());
		}
	}

	public void bind(String name, TypedValue typedValue, boolean promotable) throws TLException
	{
		assert null != typedValue : "StoredProcedureProvider::bind(TypedValue): typedValue is null.";

		if (m_externalVariableIterator.hasNext())
		{
			ExternalVariable var = m_externalVariableIterator.next();

			boolean isUsable = true;

			// check for type match
			if (m_isDynamicCheckRequired)
			{
				SequenceType varType = var.getType();
				ItemType varItemType = varType.getItemType();

				// An empty value is usable only if the parameter is optional.
				isUsable = varType.isOptional() || (!typedValue.isEmpty());
				if (isUsable)
				{
					// if not a match, then these could also be legal if value
					// can be promoted 
					ItemType istItemType = BaseAtomicType.getBaseAtomicType(typedValue.getTypeId());
					// A value whose type derives from the parameter type binds as is. Otherwise it
					// must be promotable, or it is rejected.
					if (!istItemType.isDerivedFrom(varItemType, false))
					{
						if (istItemType.isPromotableTo(varItemType, m_isNov2003))
						{
							// need to promote the value
							TypedValue promoted = TypedValueFactory.typedValueFor(varItemType.getBasicType());
							// The promotion cast follows the XQuery specification version found at
							// construction.
							if (m_isNov2003)
								promoted.castFromNov2003(null, typedValue);
							else
								promoted.castFrom(null, typedValue);
							typedValue = promoted;
						}
						else
						{
							// was not able to promote, so this does not pass
							m_queryRuntime.error(DynamicException.argumentError(typedValue.toString(), m_procedureName.toString(),
									istItemType.toString(), varItemType.toString()));
							isUsable = false;
						}
					}
				}
				else
				{
					m_queryRuntime.error(DynamicException.argumentTooFew(typedValue.toString(), m_procedureName.toString()));
				}
			}

			// assign value
			if (isUsable)
			{
				m_boundVariables[m_boundArgumentCount] = ExternalVariableFactory.copy(var);
				ExternalVariableFactory.bind(m_boundVariables[m_boundArgumentCount], typedValue, false, promotable, false);
			}

			m_boundArgumentCount++;
		}
		else
		{
			reportSignatureMismatch(BaseAtomicType.getBaseAtomicType(typedValue.getTypeId()));
		}
	}

	public boolean isAggregated()
	{
		// direct composition means the output is not aggregated
		return !m_isDirectComposition;
	}

	public boolean next(QueryRuntime queryRuntime) throws TLException
	{
		boolean next = m_next;
		// One-shot flag: a second call returns false until reset runs again.
		m_next = false;
		return next;
	}

	public void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException
	{
		m_setCompleteFilter.setOutputSequence(outputSequence);
		try
		{
			// The filter's setComplete does nothing, so completion is not passed on to the target
			// sequence. Query termination is swallowed, and other exceptions are rethrown as
			// TLException.
			execute(m_setCompleteFilter);
		}
		catch (QueryTerminatedException ignoredException)
		{
			// do nothing
		}
		catch (Exception exception)
		{
			throw exception instanceof TLException ? (TLException) exception : new TLException(exception);
		}
	}

	public CharArrayReference getDocumentURI() throws TLException
	{
		// no document URI is provided
		return null;
	}

	public void release() throws TLException
	{
		// do nothing
	}

	public Iterator<ExternalVariable> getBindings()
	{
		// Iterates all slots, including ones still null when fewer arguments were bound.
		return new ArrayIterator(m_boundVariables);
	}

	public CharArrayReference getOption(QName optionName)
	{
		return (m_options != null) ? m_options.get(optionName) : null;
	}

	public void setOption(QName optionName, CharArrayReference option)
	{
		if (m_options == null)
			m_options = new HashMap<>();

		// The option is copied so later changes to the caller's character array do not affect the
		// stored value.
		m_options.put(optionName, option.copy(true));
	}

	/**
	 * Associates the stored procedure provider with a stored procedure established in the query.
	 * 
	 * @param procedureName
	 *           the QName of the stored procedure with which to associate.
	 * @throws TLException
	 */
	public final void associate(CharArrayReference procedureName) throws TLException
	{
		init(procedureName);
	}

	/**
	 *  Resets state of the provider so that additional invokes can occur without
	 *  reallocation.
	 */
	public final void reset()
	{
		m_externalVariableIterator = getExpectedExternalVariables();
		m_next = true;
	}

	/**
	 * Checks that the number of bound arguments is correct and reports an error if not.
	 * This is supposed to be called right before the execution is started.
	 * 
	 * @throws TLException
	 */
	public final void verify() throws TLException
	{
		if (m_boundArgumentCount != m_expectedArgumentCount)
			reportSignatureMismatch(null);
		// The count is cleared even after a mismatch report, ready for the next invocation's
		// binds.
		m_boundArgumentCount = 0;
	}

	/**
	 * Indicates to the provider that dynamic argument check should be made.
	 */
	final void useDynamicArgumentCheck()
	{
		m_isDynamicCheckRequired = true;
	}

	private static OutputSequenceFilter newSetCompleteFilter()
	{
		return new OutputSequenceFilter()
		{
			public final void setComplete()
			{
			}
		};
	}

	private void init(CharArrayReference procedureName) throws TLException
	{
		// note, null procedure names are legal, so test length first...
		if (procedureName.length() == 0 || !m_procedureName.equals(procedureName))
		{
			// A reference with no array is treated as a null procedure name: nothing is looked up,
			// and any earlier m_storedProc is kept.
			if (procedureName.getArray() != null)
			{
				// make sure to use a copy; don't want to continue using the same
				// referenced character array...
				procedureName = procedureName.copy(true);

				m_storedProc = (StoredProcedure) m_queryRuntime.getXQueryEngine().retrieveStoredQuery(procedureName);
			}

			m_procedureName = procedureName;

			if (m_storedProc != null)
			{
				// get the procedure's external variables
				m_externalVariables = m_storedProc.getMetaData().getExternalVariables();

				// verify that the stored procedure can run given its type
				m_storedProc.verify(m_queryRuntime, "Execute_Procedure");
			}
			else
			{
				// no stored procedure found in engine: set to empty
				m_externalVariables = NO_EXTERNALS;
			}

			m_expectedArgumentCount = m_externalVariables.length;
			// A fresh array is created only when the procedure changes. Otherwise slots are
			// overwritten on the next invocation.
			m_boundVariables = new ExternalVariable[m_expectedArgumentCount];
		}
		reset();
	}

	private void execute(OutputSequence outputSequence) throws Exception
	{
		if (m_procedureName.getArray() != null)
		{
			// Nothing is executed for a null procedure name, so the provider yields no output.
			m_storedProc.execute(this, outputSequence);
		}
	}

	private void reportSignatureMismatch(ItemType istItemType) throws TLException
	{
		// obtain expected signature
		ExternalVariable[] vars = m_externalVariables;
		SequenceType[] varTypes = new SequenceType[vars.length];
		for (int i = 0; i < varTypes.length; i++)
			varTypes[i] = vars[i].getType();
		String expectedSignature = SequenceType.buildSignature(varTypes).toString();

		// obtain actual signature
		int istArgs = m_boundArgumentCount + (istItemType != null ? 1 : 0);
		varTypes = new SequenceType[istArgs];
		Iterator<ExternalVariable> ists = getBindings();

		for (int i = 0; i < istArgs; i++)
		{
			ItemType itemType;
			// Every entry but the last takes its type from the bound values. The last entry uses
			// the passed type when one is given.
			if (i + 1 != istArgs || istItemType == null)
			{
				// obtain actual type from ivar
				ExternalVariable bound = ists.next();
				Item value = (bound != null) ? bound.getValue() : null;
				if (value == null)
				{
					// a rejected argument left its slot empty, so show the declared type
					itemType = vars[i].getType().getItemType();
				}
				else if (value.isAtomic())
				{
					itemType = BaseAtomicType.getBaseAtomicType(((TypedValue) value).getTypeId());
				}
				else
				{
					itemType = ((InputSequence) value).getItemType();
				}
			}
			else
			{
				// last argument is a special case
				// if istItemType is not null, this was the last ist to be
				// bound but the number of ists does not match expected 
				itemType = istItemType;
			}
			// The occurrence value -4 is passed unchanged to the signature builder.
			varTypes[i] = new SequenceType(itemType, -4);
		}

		String actualSignature = SequenceType.buildSignature(varTypes).toString();
		// The procedure name is shown with a tlsp: prefix in the error message.
		m_queryRuntime.error(TypeException.invalidFunctionArguments("tlsp:" + m_procedureName.toString(), expectedSignature,
				actualSignature));
	}

	private Iterator<ExternalVariable> getExpectedExternalVariables()
	{
		return new ArrayIterator(m_externalVariables);
	}
}
