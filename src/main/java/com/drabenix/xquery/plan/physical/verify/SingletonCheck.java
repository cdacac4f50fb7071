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
 * object and is therefore an XQuery exactly-one result.
 */

public class SingletonCheck extends Verify
{
    // The local name associated with this token.
    private final static CharArrayReference LOCAL_NAME = new CharString( "exactly-one" );

    /**
     * <p>Construct a proxin that will verify that its input is exactly one result.</p>
     *
     */

    public SingletonCheck( XQueryExpression query, Provider input, String exceptionId )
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
    protected void verifyFirstPass( CompilerCache compilerCache,
                                    ByteCodeOutputStream byteCodeOutputStream )
    {
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.IFNE );
        // A first pass must carry an item; an empty first pass is an error.
        byteCodeOutputStream.leap();
                        // The value is empty.
        byteCodeOutputStream.write( ByteCode.POP2 );
        exception( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
        byteCodeOutputStream.land();
    }

    @Override
    protected void verifySecondPass( CompilerCache compilerCache,
                                     ByteCodeOutputStream byteCodeOutputStream )
    {
        // Any item on a second pass means more than one item was produced.
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        byteCodeOutputStream.leap();
                        // More than one pass - raise an exception
                        // as this proxin cannot participate in
                        // bind splits.
        byteCodeOutputStream.write( ByteCode.POP2 );
        exception( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
        byteCodeOutputStream.land();
    }

}
