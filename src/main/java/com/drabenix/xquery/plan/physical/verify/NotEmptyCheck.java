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
 * Verifies that the encapsulated provider is not empty.
 */

public class NotEmptyCheck extends Verify
{
    // The local name associated with this token.

    private final static CharArrayReference LOCAL_NAME = new CharString( "exactly-zero" );

    /**
     * <p>Construct a proxin that will verify that its input is not empty
     * and will call the indicated provider chain if it is not.</p>
     *
     */

    public NotEmptyCheck( XQueryExpression query, Provider input, String exceptionId )
    {
        // The constructor is the same as EmptyCheck's; only the generated test differs.
        super( query, input, exceptionId );
    }

    @Override
    public void render( QNameTable nameTable, OutputSequence outputSequence, int level )
    throws TLException
    {
        // This renders the same exactly-zero element name as EmptyCheck.
        QName name = nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME );
        outputSequence.storeElement( 1, Physical.NAMESPACE_PREFIX, name, level, null, true );
    }

    @Override
    protected void verifyFirstPass( CompilerCache compilerCache,
                                    ByteCodeOutputStream byteCodeOutputStream )
    {
        byteCodeOutputStream.write( ByteCode.DUP );
        // A nonzero flag means an item is present, so the check passes and jumps over the error.
        byteCodeOutputStream.write( ByteCode.IFNE );
        byteCodeOutputStream.leap();
                        // The value is empty.
        byteCodeOutputStream.write( ByteCode.POP2 );
        // Empty input raises the configured exception.
        exception( m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
        byteCodeOutputStream.land();
    }


}
