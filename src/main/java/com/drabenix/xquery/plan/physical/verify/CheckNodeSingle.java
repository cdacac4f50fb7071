/*
 * Wraps a node provider and emits bytecode that, at run time, checks how many nodes it delivers
 * and records the unique ID of the node it accepts. render allocates the local variables and
 * registers this object as an initializer, so preamble, which clears or creates those variables,
 * depends on render having run first. When the wrapped provider is not known to be exactly one, a
 * pass counter tells the first delivery from later ones: an empty first delivery raises
 * xq-dynamic-00033 and a further node raises xq-dynamic-00034. reset clears that counter along
 * with the wrapped provider, and pushUniqueId loads the recorded ID for later code.
 */
package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Confirms that the provider injects at most one node.
 */

public class CheckNodeSingle extends AbstractProvider
{
    private final Provider m_provider;
    /**
     * Int local counting deliveries; render allocates it only when the wrapped provider is not
     * exactly one, so it stays null otherwise.
     */
    private VarReference m_passIndex;
    /**
     * Local holding the accepted node's unique ID: in the exactly-one case, the ID reference taken
     * from the input; otherwise, a preallocated instance that the accepted ID is copied into.
     */
    private VarReference m_uniqueIdIndex;

    public CheckNodeSingle ( XQueryExpression query, Provider input )
    {
        super( query );
        m_provider = input;
    }

    /**
     * {@inheritDoc}
     */

    public final char getDisposition( )
    {
        return 'V';
    }

    /**
     * <p>Renders this provider into a token stream to support
     * serialization of this provider. Note that this really
     * means rendering the owner.</p>
     * {@inheritDoc}
     *
     */

    public final void render( QNameTable nameTable, OutputSequence outputSequence, int level )
    throws TLException
    {
        outputSequence.storeElement( 0,
                                     Physical.NAMESPACE_PREFIX,
                                     nameTable.get( "http://www.rainingdata.com/xquery/physical-plan", "check-node-single" ),
                                     level,
                                     null,
                                     true );
    }

    /**
     * <p>This provider does not use the stack.</p>
     * {@inheritDoc}
     *
     */

    public final short getStackUsage()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */

    public final short getStackNetUsage()
    {
        return 0;
    }

    /**
     * <p>This overrides {@link AbstractProvider#preamble(com.drabenix.xquery.codegen.CompilerCache,ByteCodeOutputStream)}
     * to place initialization code at the beginning of the method that
     * will set up the unique ID instance.</p>
     * {@inheritDoc}
     *
     */

    @Override
    public ByteCodeOutputStream preamble ( CompilerCache compilerCache,
                                           ByteCodeOutputStream byteCodeOutputStream )
    {
        // In the exactly-one case the ID slot starts null and render stores the ID itself;
        // otherwise the counter is zeroed and one UNIQUE_ID object is built as the copy target.
        if (m_provider.isExactlyOne()) {
            byteCodeOutputStream.push( null );
            byteCodeOutputStream.store( m_uniqueIdIndex );
        }
        else {
            // push(false) stores 0 into the int counter.
            byteCodeOutputStream.push( false );
            byteCodeOutputStream.store( m_passIndex );
            byteCodeOutputStream.newObject( XMLTypes.UNIQUE_ID );
            byteCodeOutputStream.write( ByteCode.DUP );
            byteCodeOutputStream.invoke( XMLTypes.UNIQUE_ID_CONSTRUCTOR );
            byteCodeOutputStream.store( m_uniqueIdIndex );
        }
        return byteCodeOutputStream;
    }

    /**
     * <p>Renders the byte codes that will verify the incoming node
     * belongs to us.</p>
     * {@inheritDoc}
     */

    public ByteCodeOutputStream render ( CompilerCache compilerContext,
                                         ByteCodeOutputStream byteCodeOutputStream )
    {
        m_uniqueIdIndex = VarReference.create( XMLTypes.UNIQUE_ID, compilerContext );
        compilerContext.addInitializer( this );
        if (!m_provider.isExactlyOne()) {
            m_passIndex = VarReference.create( ClassInfo.PRIMITIVE_INT, compilerContext );
            // A zero counter means this is the first delivery; a nonzero counter jumps to j0 for
            // the later-delivery check.
            byteCodeOutputStream.load( m_passIndex );
            byteCodeOutputStream.write( ByteCode.IFNE );
            int j0 = byteCodeOutputStream.leap();
            // The increment touches only the local, so the flag tested next is still the value on
            // top of the stack.
            byteCodeOutputStream.increment( m_passIndex, (short) 1 );
            byteCodeOutputStream.write( ByteCode.IFNE );
            int j1 = byteCodeOutputStream.leap();
            // A zero flag on the first delivery means the input is empty, so the remaining value
            // is dropped and 00033 is raised.
            byteCodeOutputStream.write( ByteCode.POP );
            exception( "xq-dynamic-00033", compilerContext, byteCodeOutputStream, m_provider.getLexicalForm(), getLexicalForm() );
            byteCodeOutputStream.land( j1 );
            // The ID is copied into the preallocated instance rather than keeping the returned
            // reference, then control jumps to the wrapped provider's control point.
            byteCodeOutputStream.invoke( InputSequence.GET_UNIQUE_ID );
            byteCodeOutputStream.load( m_uniqueIdIndex );
            byteCodeOutputStream.write( ByteCode.SWAP );
            byteCodeOutputStream.invoke( XMLTypes.UNIQUE_ID_COPY );
            byteCodeOutputStream.write( ByteCode.GOTO );
            m_provider.takeControl( byteCodeOutputStream );
            byteCodeOutputStream.land( j0 );
            // On a later delivery, a nonzero flag means a second node arrived and raises 00034. A
            // zero flag skips the error, and false is pushed.
            byteCodeOutputStream.write( ByteCode.IFEQ );
            int j2 = byteCodeOutputStream.leap();
            byteCodeOutputStream.write( ByteCode.POP );
            exception( "xq-dynamic-00034", compilerContext, byteCodeOutputStream, m_provider.getLexicalForm(), getLexicalForm() );
            byteCodeOutputStream.land( j2 );
            byteCodeOutputStream.push( false );
        }
        else {
            // The exactly-one path needs no counter: a zero flag raises 00033. Otherwise the input
            // is duplicated so its ID can be stored while the input stays on the stack, and true
            // is pushed.
            byteCodeOutputStream.write( ByteCode.IFNE );
            byteCodeOutputStream.leap();
            byteCodeOutputStream.write( ByteCode.POP );
            exception( "xq-dynamic-00033", compilerContext, byteCodeOutputStream, m_provider.getLexicalForm(), getLexicalForm() );
            byteCodeOutputStream.land();
            byteCodeOutputStream.write( ByteCode.DUP );
            byteCodeOutputStream.invoke( InputSequence.GET_UNIQUE_ID );
            byteCodeOutputStream.store( m_uniqueIdIndex );
            byteCodeOutputStream.push( true );
        }
        return byteCodeOutputStream;
    }

    /**
     * <p>Disclose the ... principal type ... of this provider.</p>
     * {@inheritDoc}
     *
     */

    public final void require( int requirement )
    {
        m_provider.require( requirement );
    }

    /**
     * <p>Disclose the provider type.</p>
     *
     */

    public final int getType( )
    {
        return m_provider.getType();
    }

    /**
     * <p>Is this exactly one?</p>
     *
     */

    public final boolean isExactlyOne ( )
    {
        return m_provider.isExactlyOne();
    }

    /**
     * <p>Individual requests easily generate more than one node.</p>
     * {@inheritDoc}
     *
     */

    public final boolean isSingleton( )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */

    public void push( CompilerCache compilerContext, ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.push( compilerContext, byteCodeOutputStream );
    }

    /**
     * {@inheritDoc}
     */

    public void reset( CompilerCache compilerContext, ByteCodeOutputStream byteCodeOutputStream )
    {
        m_provider.reset( compilerContext, byteCodeOutputStream );
        // Clearing the counter makes the next run treat its first delivery as a first pass; the
        // exactly-one path has no counter to clear.
        if (!m_provider.isExactlyOne()) {
            byteCodeOutputStream.push( false );
            byteCodeOutputStream.store( m_passIndex );
        }
    }

    /**
     * {@inheritDoc}
     */

    public final void pushUniqueId( ByteCodeOutputStream byteCodeOutputStream )
    {
        // In the exactly-one case this loads the null set by preamble until render's code has
        // stored an ID.
        byteCodeOutputStream.load( m_uniqueIdIndex );
    }
}
