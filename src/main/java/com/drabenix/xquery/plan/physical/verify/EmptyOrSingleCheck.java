package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Verifies that the encapsulated provider injects at most one
 * object and is therefore an XQuery zero-or-one result.
 */

public class EmptyOrSingleCheck extends Verify
{
    // The local name associated with this token.
    private final static CharArrayReference LOCAL_NAME = new CharString( "zero-or-one" );

    /**
     * <p>Construct a proxin that will verify that its input is zero or one result.</p>
     *
     */

    public EmptyOrSingleCheck( XQueryExpression query, Provider input, String exceptionId )
    {
        super( query, input, exceptionId );
    }

    @Override
    public void render( QNameTable nameTable, OutputSequence outputSequence, int level )
    throws TLException
    {
        QName name = nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME );
        outputSequence.storeElement( 1, Physical.NAMESPACE_PREFIX, name, level, null, true );
    }

    @Override
    protected void verifyFirstPass( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        // Branches away when the flag is nonzero, so only a first pass with nothing in it clears
        // the state flag.
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.IFNE );
        int j0 = byteCodeOutputStream.leap();
                        // Only empty in first pass. Set our flag
                        // so that we take this branch again for
                        // any second or more pass.
        byteCodeOutputStream.push( false );
        // Clearing the state makes a later pass go through the first-pass check again instead of
        // the second-pass one.
        byteCodeOutputStream.store( m_stateFlag );

                        // The test above branches here.
        byteCodeOutputStream.land( j0 );
    }

    @Override
    protected void verifySecondPass( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        // The flag is cleared before the test; a nonzero value then means a second item arrived,
        // which is an error.
        byteCodeOutputStream.push( false );
        byteCodeOutputStream.store( m_stateFlag );
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        int j1 = byteCodeOutputStream.leap();
                        // More than one pass - raise an exception
                        // as this proxin cannot participate in
                        // bind splits.
        byteCodeOutputStream.write( ByteCode.POP2 );
        // This passes the provider's lexical form, not the provider itself as the other verifiers
        // do.
        exception( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider.getLexicalForm() );
        byteCodeOutputStream.land( j1 );
    }
}
