package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to handle namespace complement.
 * A namespace, node name or QName prefixed by tilde (~) is excluded from
 * completion. In the case of a namespace, all prefixes that map to that namespace
 * are excluded from expansion. In the case of a QName, the prefix is excluded from
 * prefix expansion, and in the case of a name, a namespace is excluded from
 * expansion if is declared with a prefix identical to the name.
 */
public final class ComplementNamespace
{
    /** The boolean option that enables the complement namespace syntax. */
    public static final QName USE_COMPLEMENT_NAMESPACE = XQueryOptions.addBooleanOption(
                                                             "http://www.rainingdata.com/TigerLogic/namespaces/tig",
                                                             "use-complement-namespace");

    /**
     * Non-instantiable class.
     */
    private ComplementNamespace()
    {
    }

    /**
     * Tells whether the given namespace uses the complement namespace syntax.<br>
     * This is decided only based on the character sequence: no options are taken into account.
     * @param namespace the namespace to check
     * @return <code>true</code> if the given namespace uses the complement syntax
     */
    public static boolean usesComplementNamespacing(CharSequence namespace)
    {
        return namespace != null && namespace.length() > 0 && namespace.charAt(0) == '~';
    }

    /**
     * Tells whether the given namespace uses the complement namespace syntax.
     * @param context the query runtime, used to access the options
     * @param namespace the namespace to check
     * @return Returns {@code true} if the use-complement-namespace option is true
     *         and namespace starts with '~' : ~namespace or ~[namespace1,namespace2..]
     * @throws TLException if there's an error accessing the options
     */
    public static boolean usesComplementNamespacing(QueryRuntime context, CharSequence namespace)
    throws TLException
    {
        // The syntax is recognised only when the option is enabled. It defaults to false.
        return XQueryOptions.getBooleanOption(context, USE_COMPLEMENT_NAMESPACE, false) &&
               usesComplementNamespacing(namespace);
    }

    /**
     * Parses a namespace and returns the set of namespaces that is represents.
     * @param namespace the complement namespace
     * @return the set of parsed namespaces
     */
    public static Set<CharArrayReference> parse(CharArrayReference namespace)
    {
        Set<CharArrayReference> namespaces = new HashSet<CharArrayReference>();
        int length = namespace.length();

        if (length > 0 && namespace.charAt(0) == '~')
        {
            // The list form needs both brackets. For example, "~[a,b]" yields {"a","b"}. A value
            // like "~[a" falls to the single form and yields "[a".
            if (length > 1 && namespace.charAt(1) == '[' && namespace.charAt(length - 1) == ']')
            {
                // Exclude each of the namespaces in the list within square brackets.
                int nsEnd = 2;
                // Each comma closes one entry that starts after the previous comma. A comma at
                // index 0 cannot occur inside the brackets, so indexOf returning -1 ends the loop.
                for (int nsStart = nsEnd, comma = namespace.indexOf(','); comma > 0;
                     nsStart = nsEnd, comma = namespace.indexOf(',', nsEnd))
                {
                    nsEnd = comma;
                    namespaces.add(namespace.getSubSequence(nsStart, nsEnd));
                    ++nsEnd;
                }
                // The last entry runs up to the closing bracket. For "~[]" nothing is added.
                if (nsEnd < length - 1)
                {
                    namespaces.add(namespace.getSubSequence(nsEnd, length - 1));
                }
            }
            else
            {
                // Exclude a single namespace
                namespaces.add(namespace.getSubSequence(1, length));
            }
        }
        // An input without a leading '~' yields an empty set.
        return namespaces;
    }
}
