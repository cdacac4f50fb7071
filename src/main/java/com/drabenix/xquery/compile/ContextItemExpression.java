/*
 * Models the context item expression "." and turns it into a plan step. simplify takes its type
 * from the static context's context type and flags the expression undefined when none is known or
 * it is empty, in which case translate emits an error step. Otherwise translate loads the
 * queriable bound through setBase as implicit context when there is no input, or indirects through
 * the input provider. simplify must run before translate, and setBase too when translate gets no
 * input.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;

public class ContextItemExpression extends Expression
{
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Set by simplify when there is no usable context type; carried over by the copy constructor.
     */
    private boolean m_isUndefined;

    private static final XQueryExpression LEXICAL =
                                          new XQueryExpression(".");

    public ContextItemExpression()
    {
        super(LEXICAL);
    }

    private ContextItemExpression(ContextItemExpression orig)
    {
        super(orig);
        m_isUndefined = orig.m_isUndefined;
    }

    /**
     * The context item has nothing to inline.
     */
    public final Sequence inline(MetaReferenceSet context)
    {
        return this;
    }

    public final int getCount()
    {
        return 1;
    }

    public final int getClassId()
    {
        return CLASS_ID;
    }

    /**
     * Binds the meta reference set later used to find the queriable, taking a reference on a
     * supplied set, or using the virtual base when none is given.
     */
    public void setBase(MetaReferenceSet context, boolean substitutePassThruRefs,
                        SchemaDefinition currentTarget, Stack bundleInformation)
                        throws TLException
    {
        if(m_sequenceType != null)
        {
            m_sequenceType.resolve();
        }

        if(context != null)
        {
            m_metaReferenceSet = context;
            m_metaReferenceSet.incrementRefs();
        }
        else
        {
            m_metaReferenceSet = StaticContext.getVirtualBase();
        }
    }

    /**
     * Returns the meta information bound by setBase.
     */
    public MetaReferenceSet getMetaInfo()
    {
        return m_metaReferenceSet;
    }

    public final Sequence simplify()
    {
        StaticContext staticContext = StaticContext.getInstance();
        m_sequenceType = staticContext.getContextType();

	if(m_sequenceType == null ||
	   SequenceType.isEmpty(m_sequenceType))
	{
	    m_sequenceType = SequenceType.EMPTY;
	    m_isUndefined = true;
	}
	else
	{
	    m_sequenceType = new SequenceType(m_sequenceType, -4);
	}

        return this;
    }

    public final Provider translate(ExecutionPlan plan, Provider input)
    {
        assert plan != null;
        Provider output = null;

        if(m_isUndefined)
        {
	    output = (Provider)(plan.add(new
		     com.drabenix.xquery.plan.physical.Error(getLexicalValue(), "xq-dynamic-00044")));
	}
	else
	{
	    int mode = inputMode(false);

	    if(input == null)
	    {
                StaticContext staticContext = StaticContext.getInstance();
                // Relies on setBase having bound the meta information; its index picks the
                // queriable to load.
                int queriableIndex = getMetaInfo().getQueriableIndex();
		Queriable queriable = staticContext.getQueriable(queriableIndex);

		output = new LoadDocument(getLexicalValue(), queriableIndex,
					  !queriable.isDocument(staticContext),
					  mode, null).
		     markAsImplicitContext();
                plan.add(output);
            }
	    else
	    {
	        // Mode 4 takes the input's own mode only when the input's disposition is 's' and that
	        // mode does not atomize (1 or 8 after fn:data): a predicate sees the node itself.
	        final int inMode = input.getInputMode();
	        mode = mode != 4 || input.getDisposition() != '\u0073' || inMode == 1 || inMode == 8 ? mode : inMode;
	        output = (Provider)plan.add(input.indirect(getLexicalValue(), mode, getBasicType(), true));
            }
	}

        return output;
    }

    /**
     * Copies keep the undefined flag.
     */
    public Sequence copy() throws TLException
    {
        return new ContextItemExpression(this);
    }
}
