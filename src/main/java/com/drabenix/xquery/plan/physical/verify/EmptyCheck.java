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
 * Verifies that the encapsulated provider is empty. The
 * contained input packets are verified and tossed.
 */

public class EmptyCheck extends Verify
{
    // The local name associated with this token.

    private final static CharArrayReference LOCAL_NAME = new CharString( "exactly-zero" );

    /**
     * <p>Construct a proxin that will verify that its input is empty
     * and will call the indicated provider chain if it is.</p>
     *
     */

    public EmptyCheck( XQueryExpression query, Provider input, String exceptionId )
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
        // The flag is duplicated so that both values can be dropped together with pop2 on the
        // error path.
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        byteCodeOutputStream.leap();
                        // The value is present.
        byteCodeOutputStream.write( ByteCode.POP2 );
        // Any item at all violates exactly-zero.
        exception( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
        byteCodeOutputStream.land();
    }


}
