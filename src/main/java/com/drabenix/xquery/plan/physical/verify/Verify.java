package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.List;

/**
 * Wraps a provider and generates runtime cardinality checks, delegating everything else to it;
 * non-singleton inputs are tracked with a first-pass flag.
 */
public abstract class Verify
        extends AbstractProvider
        implements Refinable
{
    protected final Provider m_provider;
    protected final String   m_exceptionCode;
    protected VarReference m_stateFlag;

    /**
     * <p>Construct a new verification proxin.</p>
     *
     */

    protected Verify ( XQueryExpression query, Provider input, String exceptionId )
    {
        super( query );
        assert( input != null );
        assert( exceptionId != null );
        m_provider = input;
        m_exceptionCode = exceptionId;
    }

    /**
     * <p>Override this so as to set up the initialization of each
     * verify instance and initialize instance state related to
     * whether or not we need to keep state information with
     * respect to how many invocations have taken place.</p>
     * {@inheritDoc}
     *
     */

    @Override
    public void setup ( CompilerCache compilerCache )
    {
        super.setup( compilerCache );
        if (!m_provider.isSingleton()) {
            // A singleton input has no passes to count, so no flag is allocated for it.
            m_stateFlag = VarReference.create( ClassInfo.PRIMITIVE_BOOLEAN, compilerCache );
        }
    }

    /**
     * <p>Override this so as to set up the initialization of each
     * verify instance and reset the internal state flag.</p>
     * {@inheritDoc}
     *
     */

    public ByteCodeOutputStream preamble ( CompilerCache compilerCache,
                                           ByteCodeOutputStream byteCodeOutputStream )
    {
        assert( compilerCache != null );
        assert( byteCodeOutputStream != null );
        // The assert also fires for a singleton input, because setup allocates no flag for it.
        assert( m_stateFlag != null ) : "m_stateFlag is not initialized - call setup() first.";
        byteCodeOutputStream.push( false );
        byteCodeOutputStream.store( m_stateFlag );
        return byteCodeOutputStream;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public final ByteCodeOutputStream render ( CompilerCache compilerCache,
                                               ByteCodeOutputStream byteCodeOutputStream )
    {
        // The flag separates the first arrival from later ones: false means first pass, which sets
        // it to true before running the first-pass check.
        if (!m_provider.isSingleton()) {
            compilerCache.addInitializer( this );
            byteCodeOutputStream.load( m_stateFlag );
            int j0 = byteCodeOutputStream.ifNotEqualToZero();
            byteCodeOutputStream.push( true );
            byteCodeOutputStream.store( m_stateFlag );
            verifyFirstPass( compilerCache, byteCodeOutputStream );
            int j1 = byteCodeOutputStream.jumpTo();
            byteCodeOutputStream.land( j0 );
            verifySecondPass( compilerCache, byteCodeOutputStream );
            byteCodeOutputStream.land( j1 );
        }
        else {
            // A singleton input has no passes, so its value is checked directly on the stack.
            verifyTypedValue( compilerCache, byteCodeOutputStream );
        }
        // This runs after either path, so subclasses can reload the checked value or set an entry
        // point.
        succeed( compilerCache, byteCodeOutputStream );
        return byteCodeOutputStream;
    }

    /**
     * <p>Returns 0.</p>
     */

    public final short getStackNetUsage( )
    {
        return 0;
    }

    /**
     * <p>Returns 3.</p>
     *
     */

    public final short getStackUsage( )
    {
        // This is the most stack the generated check needs, for example a value, its copy and one
        // more word.
        return 3;
    }

    /**
     * {@inheritDoc}
     *
     */

    public void takeControl( ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.takeControl( byteCodeOutputStream );
    }

    /**
     * {@inheritDoc}
     *
     */

    public char getDisposition ( )
    {
        return 'V';
    }

    /**
     * {@inheritDoc}
     */

    public Provider indirect ( XQueryExpression query,
                               int              stepCount,
                               int              maximumDepth,
                               boolean          allowed )
    {
        return m_provider.indirect( query, stepCount, maximumDepth, allowed );
    }

    /**
     * {@inheritDoc}
     */

    public void require( int requirement )
    {
        m_provider.require( requirement );
    }

    /**
     * <p>Verify is refinable.</p>
     *
     */

    @Override
    public final boolean isRefinable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */

    public boolean isSingleton ( )
    {
        return m_provider.isSingleton();
    }

    public void push( CompilerCache compilerContext, ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.push( compilerContext, byteCodeOutputStream );
    }

    /**
     * <p>Reset our state flag and reset our pipeline.</p>
     * {@inheritDoc}
     *
     */

    public final void resetProvider( CompilerCache compilerContext, ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.reset( compilerContext, byteCodeOutputStream );
        // Resetting the flag makes the next run through treat its first item as a first pass
        // again.
        if (!m_provider.isSingleton()) {
            byteCodeOutputStream.push( false );
            byteCodeOutputStream.store( m_stateFlag );
        }
    }

    /**
     * {@inheritDoc}
     *
     */

    public void restart( CompilerCache compilerContext, ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.restart( compilerContext, byteCodeOutputStream );
    }

    /**
     * {@inheritDoc}
     *
     */

    public Source getOrigin ( )
    {
        return m_provider.getOrigin();
    }

    /**
     * {@inheritDoc}
     *
     */

    public void addOrigins ( List<Source> origins )
    {
        m_provider.addOrigins( origins );
    }

    /**
     * {@inheritDoc}
     *
     */

    public final int getType ( )
    {
        return m_provider.getType();
    }

    /**
     * <p>Direct a root change request to the encapsulated
     * provider. This requires the encapsulated provider
     * to be refinable.</p>
     *
     */

    public ChildReference direct ( XQueryExpression query,
                                   int              stepCount,
                                   int              maximumDepth,
                                   MetaReferenceSet referencedVariables,
                                   int              bindingId )
    {
        // Throws ClassCastException unless the wrapped provider implements Refinable; the same
        // cast is used by the other Refinable delegations.
        return ((Refinable) m_provider).direct( query, stepCount, maximumDepth, referencedVariables, bindingId );
    }

    /**
     * <p>Delegates the reference to the encapsulated provider.</p>
     * @param byteCodeOutputStream
     * @param compilerCache
     */

    public void reference ( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache )
    {
        ((Refinable) m_provider).reference( byteCodeOutputStream, compilerCache );
    }

    /**
     * <p>This is directly of the encapsulated producer.</p>
     *
     */

    public boolean isSingleBinding( )
    {
        return ((Refinable) m_provider).isSingleBinding();
    }

    /**
     * <p>A verify does not change what it includes.</p>
     *
     */

    public MetaReferenceSet getIncluded( )
    {
        return ((Refinable) m_provider).getIncluded();
    }

    /**
     * <p>The parent is that of the encapsulated producer.</p>
     */

    public final Refinable getParent ( )
    {
        return ((Refinable) m_provider).getParent();
    }

    /**
     * <p>Indicate that we are not a child reference.</p>
     *
     */

    public boolean isChildReference( )
    {
        return false;
    }

    /**
     * <p>Override this to generate the check performed on the first pass
     * through.</p>
     */

    protected void verifyFirstPass (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
    }

    /**
     * <p>Override this to generate the check performed when we have received
     * a second pass through.</p>
     */

    protected void verifySecondPass (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
    }

    /**
     * <p>Override this as necessary. This is an instance where we assume that a typed value
     * has been resolved at the very top of the stack.</p>
     *
     */

    protected void verifyTypedValue (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
    }

    /**
     * <p>Override this for any cleanup required to complete the verification.</p>
     *
     */

    protected void succeed (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
    }

}
