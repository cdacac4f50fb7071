/*
 * Unchecked exception whose message holds the offending text, cut to 64 characters plus "...".
 */
package com.drabenix.xquery.codegen;

class ConstantSizeExceededException extends RuntimeException
{
    ConstantSizeExceededException(CharSequence str)
    {
        super((str.length() > 64) ? str.subSequence(0, 64) + "..." : str.toString());
    }

}
