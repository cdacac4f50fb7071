/*
 * Filters streams by the last path segment of their document URI, decoded by URI.decode and
 * matched against a regular expression built from a wildcard pattern. Parentheses, braces and dots
 * are escaped; '*' becomes ".*" and '?' becomes '.'. A '+' becomes a space, and %-escapes are
 * decoded, with decoded special characters escaped. The String pattern is compiled with option 4
 * and the CharArrayReference pattern with the default compile.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;

import java.net.MalformedURLException;

public class DocumentNameFilter extends AbstractStreamFilter {
    private RegularExpression m_regExp;

    public DocumentNameFilter(String documentExpression) throws TLException {
        try {
            m_regExp = new RegularExpression(makeRegExp(documentExpression));
            m_regExp.compile(4);
        } catch (MalformedURLException e) {
            // Decoding failures in the pattern are reported as a malformed URI that carries the
            // pattern text.
            throw QueryIOException.malformedUri(e, documentExpression);
        } catch (CompileException e) {
            assert false;
        }
    }

    public DocumentNameFilter(CharArrayReference documentExpression) throws TLException {
        try {
            m_regExp = new RegularExpression(makeRegExp(documentExpression));
            m_regExp.compile();
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri(e, documentExpression.toString());
        } catch (CompileException e) {
            assert false;
        }
    }

    public boolean accepts(CharArrayReference documentURI, PropertyAccessor streamAccessor) throws TLException {
        // For "docs/report.xml" the last slash is at 4, so the name is "report.xml".
        int uriLength = documentURI.length();

        // With no slash, uriSep becomes -1 and the name starts at index 0, so the whole URI is
        // the name.
        int uriSep = Strings.lastIndexOf(documentURI, '/');
        if (uriSep < 0) {
            uriSep = -1;
        }
        CharArrayReference documentName;
        try {
            documentName = URI.decode(documentURI.getSubSequence(uriSep + 1, uriLength));
        } catch (MalformedURLException e) {
            // Decoding failures here report the full document URI, not just the extracted name.
            throw QueryIOException.malformedUri(e, documentURI.toString());
        }

        return m_regExp.match(documentName);
    }

    /**
     * Translates a document name pattern into a regular expression.
     */
    private static CharArrayReference makeRegExp(String documentExpression) throws MalformedURLException {
        UnsyncStringBuffer result = new UnsyncStringBuffer();
        char currentChar;
        // Start of the run of plain characters not yet copied. Each translated character first
        // flushes that run.
        int nextPos = 0;
        int expLength = documentExpression.length();

        for (int i = 0; i < expLength; i++) {
            // Example "a*.xml". '*' flushes "a" and adds ".*", '.' adds "\.", and the trailing
            // "xml" is appended at the end, giving "a.*\.xml".
            currentChar = documentExpression.charAt(i);
            switch (currentChar) {
            case '(':
            case ')':
            case '{':
            case '}':
            case '.':
                if (nextPos < i) {
                    result.append(documentExpression, nextPos, i - nextPos);
                }
                result.append('\\');
                result.append(currentChar);
                nextPos = i + 1;
                break;
            case '*':
                if (nextPos < i) {
                    result.append(documentExpression, nextPos, i - nextPos);
                }
                result.append('.');
                result.append('*');
                nextPos = i + 1;
                break;
            case '?':
                if (nextPos < i) {
                    result.append(documentExpression, nextPos, i - nextPos);
                }
                result.append('.');
                nextPos = i + 1;
                break;
            case '+':
                if (nextPos < i) {
                    result.append(documentExpression, nextPos, i - nextPos);
                }
                // A '+' in the pattern matches a literal space.
                result.append(' ');
                nextPos = i + 1;
                break;
            case '%':
                if (nextPos < i) {
                    result.append(documentExpression, nextPos, i - nextPos);
                }
                // hexDecode appends the decoded character to the buffer. The returned index is
                // treated as the last consumed character, so scanning resumes just after the
                // escape.
                i = URI.hexDecode(result, documentExpression, i + 1);
                nextPos = i + 1;
                currentChar = result.charAt(result.length() - 1);
                if ((currentChar == '+') || (currentChar == '*') || (currentChar == '.') || (currentChar == '(')
                    || (currentChar == ')') || (currentChar == '{') || (currentChar == '}')) {
                    // decoded characters with regexp meaning are matched literally
                    result.deleteLastChar();
                    result.append('\\');
                    result.append(currentChar);
                }
                break;
            default:
                break;
            }
        }

        // The trailing plain run is always appended, even when it is empty. A pattern with no
        // special characters is copied whole.
        result.append(documentExpression, nextPos, expLength - nextPos);

        return result;
    }

    /**
     * Translates a document name pattern into a regular expression.
     */
    private static CharArrayReference makeRegExp(CharArrayReference documentExpression) throws MalformedURLException {
        UnsyncStringBuffer result = null;
        char currentChar;
        int nextPos = 0;
        int currentPos;
        int expLength = documentExpression.length();

        for (currentPos = 0; currentPos < expLength; currentPos++) {
            currentChar = documentExpression.charAt(currentPos);
            // the buffer is only needed once a character has to be translated
            if ((result == null) && ("(){}.*?+%".indexOf(currentChar) >= 0)) {
                result = new UnsyncStringBuffer();
            }
            switch (currentChar) {
            case '(':
            case ')':
            case '{':
            case '}':
            case '.':
                if (nextPos < currentPos) {
                    result.append(documentExpression, nextPos, currentPos - nextPos);
                }
                result.append('\\');
                result.append(currentChar);
                nextPos = currentPos + 1;
                break;
            case '*':
                if (nextPos < currentPos) {
                    result.append(documentExpression, nextPos, currentPos - nextPos);
                }
                result.append('.');
                result.append('*');
                nextPos = currentPos + 1;
                break;
            case '?':
                if (nextPos < currentPos) {
                    result.append(documentExpression, nextPos, currentPos - nextPos);
                }
                result.append('.');
                nextPos = currentPos + 1;
                break;
            case '+':
                if (nextPos < currentPos) {
                    result.append(documentExpression, nextPos, currentPos - nextPos);
                }
                result.append(' ');
                nextPos = currentPos + 1;
                break;
            case '%':
                if (nextPos < currentPos) {
                    result.append(documentExpression, nextPos, currentPos - nextPos);
                }
                // Same escape handling as the String version. Decoding writes into the buffer
                // created above, because '%' is in the trigger list.
                currentPos = URI.hexDecode(result, documentExpression, currentPos + 1);
                nextPos = currentPos + 1;
                currentChar = result.charAt(result.length() - 1);
                if ((currentChar == '+') || (currentChar == '*') || (currentChar == '.') || (currentChar == '(')
                    || (currentChar == ')') || (currentChar == '{') || (currentChar == '}')) {
                    // decoded characters with regexp meaning are matched literally
                    result.deleteLastChar();
                    result.append('\\');
                    result.append(currentChar);
                }
                break;
            default:
                break;
            }
        }

        CharArrayReference ret;
        // With no special characters the pattern itself is returned uncopied. For example,
        // "report" yields the same reference.
        if (result != null) {
            // The trailing plain run is appended only when characters remain after the last
            // translated one.
            if (nextPos < expLength) {
                ret = result.append(documentExpression, nextPos, expLength - nextPos);
            } else {
                ret = result;
            }
        } else {
            ret = documentExpression;
        }

        return ret;
    }

}
