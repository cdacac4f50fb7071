package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Verifies that its input contains exactly one atom.
 */
public class CheckAtomic extends Verify
{
    // Holds either the typed value or a pointer to the typed value.
    protected VarReference m_localVar;

    // Is the input untyped?
    private final boolean m_isUntyped;

    /**
     * <p>Returns an element proxin that verifies that its input contains
     * exactly one atom.</p>
     *
     */

    public CheckAtomic( XQueryExpression query,
                        Provider         input,
                        String           exceptionId )
    {
        // Every Verify needs an input and an exception code; the base constructor asserts both, so
        // these asserts repeat that contract here.
        super( query, input, exceptionId );
        assert( input != null );
        assert( exceptionId != null );
        // A non-singleton input delivers items through repeated passes, so this verifier must
        // become the entry point that later packets resume from.
        m_setsEntryPoint = !input.isSingleton();
        // Untyped input stores a copied typed value in the local, while typed input reuses a value
        // of the input's own type.
        m_isUntyped = AnalysisTools.isUntyped(input.getType());
    }

    /**
     * <p>Renders this producer into a token stream.</p>
     * {@inheritDoc}
     *
     */

    @Override
    public void render( QNameTable         nameTable,
                        OutputSequence     outputSequence,
                        int                level )
    throws TLException
    {
        assert( nameTable != null ) : "CheckAtomic::render(): nameTable is null.";
        assert( outputSequence != null ) : "CheckAtomic::render(): outputSequence is null.";
        // The final false argument differs from the other verifiers, which pass true when
        // rendering their element.
        outputSequence.storeElement( 1,
                                     Physical.NAMESPACE_PREFIX,
                                     nameTable.get( "http://www.rainingdata.com/xquery/physical-plan", "check-atomic" ),
                                     level,
                                     null,
                                     false );
    }

    /**
     * <p>Override this so as to also allocate the local variable that
     * holds the typed value.</p>
     * {@inheritDoc}
     *
     */

    public void setup( CompilerCache compilerCache )
    {
        super.setup( compilerCache );
        // The local's type must match what verifyFirstPass stores into it: a generic typed value
        // when untyped, the input's own type otherwise.
        if (m_isUntyped) {
            m_localVar = VarReference.create( XMLTypes.TYPED_VALUE, compilerCache );
        }
        else {
            m_localVar = VarReference.create( m_provider.getType(), compilerCache );
        }
    }

    /**
     * <p>Override this so as to also clear the local typed value
     * when the input is untyped.</p>
     * {@inheritDoc}
     *
     */

    @Override
    public ByteCodeOutputStream preamble( CompilerCache compilerCache,
                                          ByteCodeOutputStream byteCodeOutputStream )
    {
        super.preamble( compilerCache, byteCodeOutputStream );
        // Only the untyped path stores into the local with a copy, so clearing it to null first
        // gives each run a known starting value.
        if (m_isUntyped) {
            byteCodeOutputStream.push( null );
            byteCodeOutputStream.store( m_localVar );
        }
        return byteCodeOutputStream;
    }

    @Override
    protected void verifyFirstPass( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        // The typed path empties the reused local before the input value is attached, so no value
        // from an earlier item survives.
        if (!m_isUntyped) {
            byteCodeOutputStream.load( m_localVar );
            byteCodeOutputStream.invoke( XMLTypes.MAKE_EMPTY );
        }
        // Swap and dup_x1 keep a copy of the incoming item beneath the stack while its typed value
        // is fetched.
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( ByteCode.DUP_X1 );
        byteCodeOutputStream.invoke( XMLTypes.GET_TYPED_VALUE );
        // The untyped value is copied into the local so that it stays valid once the input moves
        // on.
        if (m_isUntyped) {
            byteCodeOutputStream.push( true );
            byteCodeOutputStream.invoke( XMLTypes.COPY_VALUE );
            byteCodeOutputStream.store( m_localVar );
        }
        else {
            byteCodeOutputStream.write( ByteCode.DUP );
            byteCodeOutputStream.invoke( XMLTypes.IS_EMPTY );
            // Branches away from the empty case when IS_EMPTY returned false.
            byteCodeOutputStream.write( ByteCode.IFEQ );
            int j0 = byteCodeOutputStream.leap();
                            // The value is empty. Drop our
                            // duplicate and replace the original
                            // with the empty typed value.
            byteCodeOutputStream.write( ByteCode.POP );
            byteCodeOutputStream.load( m_localVar );
            byteCodeOutputStream.invoke( XMLTypes.MAKE_EMPTY );
            // Both branches leave a single value on the stack, so the test below sees the same
            // stack shape either way.
            byteCodeOutputStream.write( ByteCode.GOTO );
            int j1 = byteCodeOutputStream.leap();
            byteCodeOutputStream.land( j0 );
                            // The value is non-empty. See if it
                            // is a sequence.
            byteCodeOutputStream.load( m_localVar );
            byteCodeOutputStream.write( ByteCode.SWAP );
            byteCodeOutputStream.invoke( XMLTypes.ATTACH );
            byteCodeOutputStream.land( j1 );
        }
        // A zero value here means nothing usable arrived, so control drops to handleEmpty;
        // otherwise the input is asked for its next item.
        byteCodeOutputStream.write( ByteCode.IFEQ );
        int j0 = byteCodeOutputStream.leap();
                        // Continue with remaining pipeline.
        byteCodeOutputStream.write( ByteCode.POP );
        byteCodeOutputStream.write( ByteCode.GOTO );
        // The goto target is the input's resumption point, so the loop asks the input for more
        // items until one yields a value.
        m_provider.takeControl( byteCodeOutputStream );
        byteCodeOutputStream.land( j0 );

        // Subclasses replace this step to turn an empty input into an error instead of discarding
        // it.
        handleEmpty( byteCodeOutputStream, compilerCache );
    }

    /**
     * Base behaviour: an empty value is dropped without error.
     */
    protected void handleEmpty( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache )
    {
        byteCodeOutputStream.write( ByteCode.POP );
    }

    @Override
    protected void verifySecondPass( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        // On a second pass the item is dropped and the remaining flag decides between continuing
        // and raising the exception.
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( ByteCode.POP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        byteCodeOutputStream.leap();                  // JMP -> Z
        // Reached only when a second item arrives, which means the input held more than one atom.
        reportException( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
        byteCodeOutputStream.land();                  // Z:
    }

    /**
     * <p>On first pass through - if we succeed in identifying an
     * atomic item, then this will set us up to be the entry point
     * for packet generation.</p>
     *
     */

    protected void succeed( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        // A singleton input already sits on the stack, so only the pass-driven case needs an entry
        // point and a reload from the local.
        if (!m_provider.isSingleton()) {
            setEntryPoint( byteCodeOutputStream, compilerCache );
            byteCodeOutputStream.load( m_localVar );
        }
    }

    /**
     * {@inheritDoc}
     */

    public final Provider getActual()
    {
        return m_provider.getActual();
    }

    /**
     * <p>At runtime this will always be a singleton.</p>
     * {@inheritDoc}
     *
     */

    public final boolean isSingleton( )
    {
        // This is true whatever the input is, because the checks allow at most one atom through.
        return true;
    }

    /**
     * <p>At runtime, this producer relies on checking that
     * exactly one atom has occurred.</p>
     * {@inheritDoc}
     *
     */

    public final void push( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        assert( byteCodeOutputStream != null ) : "CheckAtomic::push(): byteCodeOutputStream is null.";
        assert( m_localVar != null ) : "CheckAtomic::push(): m_localIndex is not initialized.";
        // This must match succeed: a singleton input pushes itself, and otherwise the value saved
        // in the local is loaded.
        if (m_provider.isSingleton()) {
            m_provider.push( compilerCache, byteCodeOutputStream );
        }
        else {
            byteCodeOutputStream.load( m_localVar );
        }
    }

    /**
     * <p>Support disclosure of linked provider.</p>
     * {@inheritDoc}
     *
     */

    public final Provider indirect( XQueryExpression owner,
                                    int                index,
                                    int                level,
                                    boolean            qualified )
    {
        return m_provider.indirect( owner, index, level, qualified );
    }

    /**
     * <p>Utility access to encapsulated producer.</p>
     *
     */

    public final Provider getProvider( )
    {
        return m_provider;
    }

    /**
     * Subclasses may override this to choose which lexical form appears in the error.
     */
    protected void reportException( String                  exceptionType,
                                    CompilerCache           compilerCache,
                                    ByteCodeOutputStream    byteCodeOutputStream,
                                    CharSequence            lexicalForm,
                                    Provider                provider )
    {
        exception( exceptionType, compilerCache, byteCodeOutputStream, lexicalForm, provider );
    }
}
