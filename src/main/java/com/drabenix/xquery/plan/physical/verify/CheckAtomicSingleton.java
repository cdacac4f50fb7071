package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * An atomic check that also rejects empty input, so both the zero and the many cases raise errors.
 */
public class CheckAtomicSingleton extends CheckAtomic
{
    private final String m_tooFewErrorCode;

    public CheckAtomicSingleton( XQueryExpression query, Provider input, String exceptionCode )
    {
        // One code is used for both the too-many and the too-few errors.
        this( query, input, exceptionCode, exceptionCode );
    }

    /**
     * <p>Allow creation with different exception codes for cases where there is too many and
     * too few items. For example for zero-or-one and exactly-one.</p>
     *
     */

    public CheckAtomicSingleton( XQueryExpression query, Provider input, String tooManyExceptionCode, String tooFewExceptionCode )
    {
        super( query, input, tooManyExceptionCode );
        m_tooFewErrorCode = tooFewExceptionCode;
    }

    public void render( QNameTable nameTable, OutputSequence outputSequence, int level )
    throws TLException
    {
        outputSequence.storeElement( 1,
                                     Physical.NAMESPACE_PREFIX,
                                     nameTable.get( "http://www.rainingdata.com/xquery/physical-plan", "check-atomic-singleton" ),
                                     level,
                                     null,
                                     true );
    }

    /**
     * An empty input is an error here, unlike the base class which drops it silently.
     */
    @Override
    protected void handleEmpty( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache )
    {
        // We should have an XQueryTypedValue instance loaded at the top of the stack at this point.

        byteCodeOutputStream.write( ByteCode.POP );
        reportException( m_tooFewErrorCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
    }

    /**
     * Used when the input is a singleton, where no second pass can happen, so only emptiness needs
     * checking.
     */
    @Override
    protected void verifyTypedValue( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.invoke( XMLTypes.IS_EMPTY );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        byteCodeOutputStream.leap();                  // JMP -> Z
                        // Value was empty: too few items.
        byteCodeOutputStream.write( ByteCode.POP );
        reportException( m_tooFewErrorCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider );
                        // Value was not empty.
        byteCodeOutputStream.land();                  // Z:
    }

    /**
     * <p>Report the exception for the provider. If the provider has identified its lexical
     * form then we use that instead of the CheckAtomicSingleton lexical form. This prevents
     * the soup and nuts of odd error messages referencing operations that we have implemented
     * under the covers.</p>
     *
     */

    protected void reportException( String                  exceptionType,
                                    CompilerCache           compilerCache,
                                    ByteCodeOutputStream    byteCodeOutputStream,
                                    CharSequence            lexicalForm,
                                    Provider                provider )
    {
        // This compares references, not contents; a different form from the provider is passed as
        // well so the message names the user's expression.
        if (provider.getLexicalForm( ) == lexicalForm)
            exception( exceptionType, compilerCache, byteCodeOutputStream, lexicalForm, provider );
        else
            exception( exceptionType, compilerCache, byteCodeOutputStream, lexicalForm, provider.getLexicalForm( ), provider );
    }
}
