package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.RegularMatchState;
import com.drabenix.util.regexp.ReplacementPattern;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;

/**
 * This class contains a collection of static methods that provide functionality
 * for regular expression-related operations such as matching, replacing
 * and compiling.
 */
public final class RegExp {

    /**
     * Empty, hidden constructor.
     */
    private RegExp() {
        // Do nothing.
    }

    /**
     * Determines whether the specified input is matched by the specified regular
     * expression.
     * 
     * @param input
     *            The input to match against the pattern.
     * @param regularExpression
     *            The <code>RegularExpression</code> to use for processing.
     * @return An <code>XSBoolean</code> indicating whether a match has been
     *         found.
     */
    public static final XSBoolean matches(XSString input,
        RegularExpression regularExpression) {
        assert input != null : "RegExp::matches(): input is null.";
        assert regularExpression != null : 
            "RegExp::matches(): expression is null.";
        assert regularExpression.isCompiled() : 
            "RegExp::matches(): expression " +
            "is not compiled.";

        // An empty input is matched as a null reference, so a pattern that can match the empty
        // string still yields true.
        return regularExpression.matchSubString (input.isEmpty() ?
            CharArrayReference.NULL_REFERENCE : input) ?
            XSBoolean.TRUE : XSBoolean.FALSE;
    }

    /**
     * Replaces all matched substrings of the specified input with the
     * replacement pattern.
     * 
     * @param result
     *            The <code>XSString</code> to which the replacement is written.
     * @param input
     *            The <code>XSString</code> to replace.
     * @param matchState
     *            The <code>RegularMatchState</code> to use.
     * @param regularExpression
     *            The <code>RegularExpression</code> to use for processing.
     * @param replacementPattern
     *            The <code>ReplacementPattern</code> to use for processing.
     * @return The <code>XSString</code> that results from performing the
     *         replacements.
     */
    public static final XSString replace(XSString result, XSString input,
        RegularMatchState matchState, RegularExpression regularExpression,
        ReplacementPattern replacementPattern) {
        assert result != null : "RegExp::replace(): result is null.";
        assert input != null : "RegExp::replace(): input is null.";
        assert regularExpression != null : 
            "RegExp::replace(): regularExpression is null.";
        assert regularExpression.isCompiled() : 
            "RegExp::replace(): regularExpression" +
            " is not compiled.";
        assert replacementPattern != null : "RegExp::replace(): " +
            "replacementPattern is null.";

        // The replacement pattern reads group values from this match state, so the target is set
        // before any replace call.
        replacementPattern.target (matchState);

        // The scan resumes at the end of each match. Callers are expected to reject patterns that
        // match the empty string (see checkMatchEmpty), since otherwise the end index would not
        // advance.
        int inputLength = input.length(), 
            curPos = 0;

        // We start by searching for the first match.
        while (curPos < inputLength && regularExpression.matchSubString (
            matchState, input, curPos, inputLength)) {

            // Since we have a match, we append the unmatched input between
            // our current position and the beginning of the matched
            // substring (accessed through the match state).
            replacementPattern.append (input, curPos,
                matchState.getStartIndex() - curPos);

            // Since all replacements are based on a match state, we'll generate
            // the replacement here.
            replacementPattern.replace();

            // We've appended the reference to the replacement; now we move
            // along to the unmatched part of the input if it's there.
            curPos = matchState.getEndIndex();
        }

        // Any text after the last match is not appended here; it is left to construct.
        result.attach (replacementPattern.construct());

        return result;
    }

    /**
     * Compiles a RegularExpression <code>pattern</code> and applies to it the
     * flags specified in <code>flags</code> with the semantics described by
     * XQuery 1.0 F&O for the "flags" parameter.
     * 
     * @param functionCall
     *            The function calling this method in the form
     *            <code><i>func - name</i>(<i>par1</i>, ..., <i>parN</i>)
     *            </code>. This is used in error handling.
     * @param queryRuntime
     *            The <code>QueryRuntime</code> to which errors are reported.
     * @param pattern
     *            The expression pattern to compile.
     * @param flags
     *            The flags to compile with the <code>pattern</code>.
     * @return A valid <code>RegularExpression</code>.
     * @throws TLException
     *             if there is an error detected during the compilation process.
     */
    public static final RegularExpression compile(String functionCall,
        QueryRuntime queryRuntime, CharArrayReference pattern,
        CharArrayReference flags)
        throws TLException {
        assert functionCall != null : "RegExp::compile(): functionCall is " +
            "null.";
        assert queryRuntime != null : 
            "RegExp::compile(): queryRuntime is null.";
        assert pattern != null : "RegExp::compile(): pattern is null.";
        assert flags != null : 
            "RegExp::compile(): flags is not compiled.";

        // When compilation fails, the error is reported through the runtime. The returned
        // expression is meaningful only if error throws.
        RegularExpression regularExpression = new RegularExpression (pattern);

        try {
            regularExpression.compile (
                parseFlags (functionCall, queryRuntime, flags));
        }
        catch (CompileException ce) {
            queryRuntime.error (DynamicException.invalidPattern (
                pattern.toString(), functionCall, ce.getAnnotatedForm()));
        }

        return regularExpression;
    }

    /**
     * Computes the bitwise OR of the semantics of all flags.
     * 
     * @param functionCall
     *            The function calling this method in the form
     *            <code><i>func - name</i>(<i>par1</i>, ..., <i>parN</i>)
     *            </code>. This is used in error handling.
     * @param flags
     *            The flags to express as a bitwise OR.
     * @return The bitwise OR of all flags.
     * @throws TLException
     *             if a flag is encountered that is not defined in XQuery 1.0
     *             F&O.
     */
    public static final int parseFlags(String functionCall,
        QueryRuntime queryRuntime, CharArrayReference flags)
        throws TLException {
        assert functionCall != null : "RegExp::parseFlags(): functionCall is " +
            "null.";
        assert queryRuntime != null : 
            "RegExp::parseFlags(): queryRuntime is null.";
        assert flags != null : "RegExp::parseFlags(): flags is null.";

        // Compilation is always case sensitive unless 'i' is given, so we
        // implicitly include the case sensitive flag.
        int result = 16;

        // Repeated flags are harmless because OR is idempotent. An empty flags string yields just
        // 16.
        for (int i = 0, n = flags.length(); i < n; ++i) {
            switch (flags.charAt (i)) {
            case 's':
                result |= 1;
                break;

            case 'm':
                result |= 2;
                break;

            case 'i':
                result |= 4;
                break;

            case 'x':
                result |= 8;
                break;

            default:
                // Any character outside s, m, i and x is reported as an invalid flags error.
                queryRuntime.error (DynamicException.invalidPatternFlags (
                    flags.toString(), functionCall));
                break;
            }
        }

        return result;
    }

    public static final CharArrayReference getFlags (int options) {

        // The always-on case sensitive bit is not turned into a flag
        // character.
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();

        // Check each bit to see which flags are on.
        checkBit (buffer, options, 1, 's');
        // Flags are emitted in the fixed order s, m, i, x whatever the input order, so "xs"
        // round-trips as "sx".
        checkBit (buffer, options, 2, 'm');
        checkBit (buffer, options, 4, 'i');
        checkBit (buffer, options, 8, 'x');

        // We create a CharArrayReference because the flags are usually used
        // with other String data anyway. Creating a CharArrayReference here
        // allows users to save one step.
        return buffer;
    }

    /**
     * Compiles a ReplacementPattern with a replacement string using the
     * semantics described by XQuery 1.0 F&O.
     * 
     * @param functionCall
     *            The function calling this method in the form
     *            <code><i>func - name</i>(<i>par1</i>, ..., <i>parN</i>)
     *            </code>. This is used in error handling.
     * @param queryRuntime
     *            The <code>QueryRuntime</code> to which errors are reported.
     * @param replacement
     *            The replacement pattern to compile. NOTE: Calling this method
     *            does NOT check whether any group numbers in the replacement
     *            are valid. This means that validation must be performed
     *            externally to this method to ensure that it was called
     *            correctly.
     * @return A valid <code>ReplacementPattern</code>.
     * @throws TLException
     *             if there is an error detected during the compilation process.
     */
    public static final ReplacementPattern createReplacementPattern(
        String functionCall, QueryRuntime queryRuntime,
        CharArrayReference replacement)
            throws TLException {
        assert functionCall != null : "RegExp::createReplacementPattern(): " +
            "functionCall is null.";
        assert queryRuntime != null : "RegExp::createReplacementPattern(): " +
            "queryRuntime is null.";
        assert replacement != null : "RegExp::createReplacementPattern(): " +
            "replacement is null.";

        // We consume the replacement char by char, so we may as well create a
        // new pattern.
        ReplacementPattern result = new ReplacementPattern();

        // Start index of the static data added before an escaped character.
        int firstIndex = 0;

        // This is our current char cursor into replacement.
        int i = 0;

        // firstIndex moves past each escape and group reference, so each addStatic call adds only
        // the text since the previous one.
        for (int replacementLength = replacement.length(); i <
            replacementLength; ++i) {
            char c = replacement.charAt (i);

            // First, we check to see if we've encountered a backslash.
            if (c == '\\') {

                // Any static data, that is, characters between the start
                // index and the backslash location, is appended first.
                result.addStatic (replacement, firstIndex, i);

                // Now we check the character to the right of this one.
                if (++i < replacementLength) {
                    char c2 = replacement.charAt (i);

                    // Only "\\" and "\$" are legal escapes; the escaped character itself is added
                    // as literal text.
                    switch (c2) {

                        // Falls through to the '$' case, since both escapes are handled alike.
                        case '\\':

                        case '$':

                            // Per our contract with XQuery 1.0 F&O, we add the
                            // escaped character as static data.
                            result.addStatic (replacement, i, i + 1);
                            break;

                        default:

                            // We encountered a char that isn't legal, so this
                            // raises an error.
                            queryRuntime.error (
                                DynamicException.replacementPatternMismatch (
                                replacement.toString(), functionCall, '\\',
                                c2));
                    }
                }
                else {
                    // A trailing lone backslash is reported as a truncated pattern.
                    queryRuntime.error (
                        DynamicException.replacementPatternTruncated (
                        replacement.toString(), functionCall, '\\'));
                }
                firstIndex = i + 1;
            }
            else if (c == '$') {
                result.addStatic (replacement, firstIndex, i);

                // Similar to the backslash block.
                if (++i < replacementLength) {
                    char c2 = replacement.charAt (i);

                    switch (c2) {

                    // "$\" and "$$" are both rejected; a dollar sign must be followed by a digit.
                    case '\\':

                    case '$':
                        queryRuntime.error (
                            DynamicException.replacementPatternMismatch (
                            replacement.toString(), functionCall, '$', c2));
                        break;

                    default:

                        // We can't add the character we've just encountered
                        // since we don't do error checking on group values
                        // here. So, we figure out how many digits represent a
                        // group number.
                        if (CharacterClasses.isDigit (c2)) {
                            // The digit run is parsed from gNumStart, the first digit after the '$'.
                            int gNumStart = i;

                            // We start with the next char.
                            ++i;

                            // And get the number of digits for the group.
                            while (i < replacementLength && CharacterClasses
                                .isDigit (replacement.charAt (i))) {
                                // Digits are consumed greedily, so "$12" refers to group 12 and
                                // not to group 1 followed by a literal "2".
                                ++i;
                            }

                            // parseInt takes an offset and a length.
                            result.addDynamic (XSDInt.parseInt (replacement,
                                gNumStart, i - gNumStart));
                            // i is on the char after the digits: static text resumes there, and i
                            // steps back one since the for loop's ++i follows.
                            firstIndex = i--;
                        }
                        else {
                            queryRuntime
                                .error (DynamicException.replacementPatternMismatch (
                                replacement.toString(), functionCall, '$', c2));
                        }
                        break;
                    }
                }
                else {
                    queryRuntime
                        .error (DynamicException.replacementPatternTruncated (
                        replacement.toString(), functionCall, '$'));
                }
            }
        }
        // the text after the last escape or group reference
        result.addStatic (replacement, firstIndex, replacement.length());

        return result;
    }

    public static final void checkMatchEmpty (String functionCall,
        QueryRuntime queryRuntime, RegularExpression regularExpression)
        throws TLException {
        assert functionCall != null : "RegExp::checkMatchEmpty(): functionCall"
            + " is null.";
        assert queryRuntime != null : "RegExp::checkMatchEmpty(): " +
            "queryRuntime is null.";
        assert regularExpression != null : 
            "RegExp::checkMatchEmpty(): regularExpression is null.";

        // A pattern that matches the empty string is rejected, because replace and tokenize could
        // not advance past a zero-length match.
        if (regularExpression.match (CharArrayReference.NULL_REFERENCE)) {
            queryRuntime.error (DynamicException.emptyMatchPattern (
                regularExpression.toString(), functionCall));
        }
    }

    private static final void checkBit (UnsyncStringBuffer buffer,
        int options, int mask, char flag) {
        // Each mask passed is a single bit, so this is a plain test of whether that bit is set.
        if ((options & mask) == mask)
            buffer.append (flag);
    }

    public static final ClassInfo CLASS = new ClassInfo (RegExp.class);

    public static final MethodInfo CHECK_MATCH_EMPTY =
        new MethodInfo (CLASS, "checkMatchEmpty", new Class[] { String.class,
        QueryRuntime.class, RegularExpression.class}, void.class);

    public static final MethodInfo COMPILE = new MethodInfo (CLASS, "compile",
        new Class[] { String.class, QueryRuntime.class,
        CharArrayReference.class, CharArrayReference.class },
        RegularExpression.class);

    public static final MethodInfo MATCHES = new MethodInfo (CLASS, "matches",
        new Class[] { XSString.class, RegularExpression.class },
        XSBoolean.class);
}
