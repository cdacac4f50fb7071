/*
 * Writes a description of functions as a tree of nodes into an output sequence: a root functions
 * element that declares the TIG and XS prefixes, an optional description, and one function element
 * per listed descriptor with its attributes, description and one arguments element per signature.
 * Nodes are stored in document order, each with the next value of a running position counter and a
 * nesting level that is 0 for the root. Subclasses choose through isJavaOnly whether only Java
 * functions are listed. That choice also adds namespace and descriptor-id data to each function
 * and drops the registered namespace declarations.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.java.JavaFunctionDescriptor;

import java.io.IOException;
import java.util.Collection;

/**
 * Produces an XML document fragment that holds information
 * about built-in functions in the XQuery implementation.
 */
abstract class FunctionProviderTemplate extends AbstractFunctionProvider {
	/**
	 * Namespaces declared on the root element; null, or a Java-only listing, means none of them
	 * are declared.
	 */
	private final Collection<FunctionRegistry.RegisteredNamespace> m_namespaces;
	/**
	 * Descriptors to list; when null the output holds only the root element with its namespace
	 * declarations and optional description.
	 */
	private final Collection<FunctionDescriptor> m_functions;
	/**
	 * Text for a description child of the root; null omits that element.
	 */
	private final CharArrayReference m_description;
	/**
	 * Written as the type of an argument whose SequenceType entry is null.
	 */
	private final static CharArrayReference ELLIPSIS = new CharString("...");

	protected FunctionProviderTemplate(Collection<FunctionRegistry.RegisteredNamespace> namespaces, Collection<FunctionDescriptor> functions) {
		// Delegates with a null description, so no root description element is written.
		this(null, namespaces, functions);
	}

	protected FunctionProviderTemplate(CharArrayReference description, Collection<FunctionRegistry.RegisteredNamespace> namespaces, Collection<FunctionDescriptor> functions) {
		m_description = description;
		m_namespaces = namespaces;
		m_functions = functions;
	}

	public void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException {
		assert (queryRuntime != null) : "FunctionProvider::provide(): queryRuntime is null.";
		assert (outputSequence != null) : "FunctionProvider::provide(): outputSequence is null.";
		final QNameTable names = queryRuntime.getNameTable();
		final QName qnFunctions = names.get(null, "functions");
		final QName qnFunction = names.get(null, "function");
		final QName qnName = names.get(null, "name");
		final QName qnReturns = names.get(null, "returns");
		final QName qnSupport = names.get(null, "support");
		final QName qnDescription = names.get(null, "description");
		final QName qnAbstract = names.get(null, "abstract");
		final QName qnArguments = names.get(null, "arguments");
		final QName qnArgument = names.get(null, "argument");
		final QName qnType = names.get(null, "type");
		final QName qnDescriptorId = names.get(null, "descriptor-id");
		int position = 0;
		final boolean javaOnly = isJavaOnly();
		// Position is pre-incremented, so the root takes position 1 and each later node takes the
		// next number.
		outputSequence.storeElement(++position, null, qnFunctions, 0, null, false);
		outputSequence.storeNamespace(++position, Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
		outputSequence.storeNamespace(++position, Namespaces.XS_PREFIX, Namespaces.XS_URI, 1, null, true);
		if (m_description != null) {
			outputSequence.storeElement(++position, null, qnDescription, 1, null, false);
			outputSequence.storeText(++position, m_description, 2, true);
		}
		if (!javaOnly && m_namespaces != null) {
			for (FunctionRegistry.RegisteredNamespace ns : m_namespaces) {
				outputSequence.storeNamespace(++position, ns.m_prefix, ns.m_namespace, 1, null, true);
			}
		}
		if (m_functions != null) {
			for (FunctionDescriptor function : m_functions) {
				// Hidden descriptors and those with level of support 4 are skipped; in a Java-only
				// listing, non-Java functions are skipped too.
				if (function.isVisible() && function.getLevelOfSupport() != 4 && (!javaOnly || function.isJavaFunction())) {
					outputSequence.storeElement(++position, null, qnFunction, 1, null, false);
					if (javaOnly) {
						outputSequence.storeNamespace(++position, function.getPrefix(), function.getName().getNamespaceURI(), 2, null, true);
						// The cast relies on the isJavaFunction check above, which every
						// descriptor listed in a Java-only listing has passed.
						outputSequence.storeAttribute(++position, null, qnDescriptorId, ((JavaFunctionDescriptor)function).getDescriptorId(), 2, null, null, true);
					}
					outputSequence.storeAttribute(++position, null, qnName, function.getLexicalName(), 2, null, null, true);
					outputSequence.storeAttribute(++position, null, qnSupport, getSupport(function.getLevelOfSupport()), 2, null, null, true);
					outputSequence.storeAttribute(++position, null, qnAbstract, XSBoolean.getBoolean(function.isAbstract()), 2, null, null, true);
					// The description element is written even when the descriptor has no
					// description, in which case it gets no text.
					outputSequence.storeElement(++position, null, qnDescription, 2, null, false);
					if (function.getDescription() != null) {
						outputSequence.storeText(++position, function.getDescription(), 3, true);
					}
					final SequenceType[][] signatures = function.getSignatures();
					// A function with no signatures still gets one empty arguments element.
					if (signatures.length == 0) {
						outputSequence.storeElement(++position, null, qnArguments, 2, null, true);
					} else {
						final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
						try {
							// For example, a descriptor with two one-argument signatures yields
							// two arguments elements at level 2, each with a returns attribute and
							// one argument element at level 3.
							for (int i = 0; i < signatures.length; i++) {
								final SequenceType[] args = signatures[i];
								final SequenceType outputSpecificationType = function.getReturnType(args);
								// The buffer is reused for every type string, so it is cleared
								// before each write and copied when stored as an attribute value.
								buffer.clear();
								outputSpecificationType.writeLexicalForm(queryRuntime, buffer, false);
								outputSequence.storeElement(++position, null, qnArguments, 2, null, false);
								outputSequence.storeAttribute(++position, null, qnReturns, buffer.copy(true), 3, null, null, true);
								for (int j = 0; j < args.length; j++) {
									final SequenceType t = args[j];
									buffer.clear();
									if (t != null) {
										t.writeLexicalForm(queryRuntime, buffer, false);
									} else {
										buffer.append(ELLIPSIS);
									}
									outputSequence.storeElement(++position, null, qnArgument, 3, null, true);
									// A name attribute is added only when the argument type
									// carries an alias, so a null type never gets one.
									final CharArrayReference alias = t != null ? t.getAlias() : null;
									if (alias != null) {
										outputSequence.storeAttribute(++position, null, qnName, alias, 4, null, null, true);
									}
									outputSequence.storeAttribute(++position, null, qnType, buffer.copy(true), 4, null, null, true);
								}
							}
						} catch (IOException shouldNotHappen) {
							// writing to an in-memory buffer
						}
					}
				}
			}
		}
	}

	protected abstract boolean isJavaOnly();
}
