/*
 * Turns grammar reductions into compile-tree nodes and applies prolog declarations to the
 * StaticContext. The parser passes each method Tokens, earlier results and source offsets, and the
 * returned objects become arguments of later calls. Intermediate values that are not nodes
 * (variable and function heads, steps, quantifier bindings) are passed along as Object arrays or
 * lists, and the consuming method casts them back. Identity sets carry facts between calls that
 * the objects themselves do not hold: which paths may be extended, which kind tests are attribute
 * tests, which text is whitespace, and which clauses are updates. Counters give each lexical node
 * an id and each declaration its order.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.AttributeExpression;
import com.drabenix.xquery.compile.CDataNodeExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.CommentExpression;
import com.drabenix.xquery.compile.ConcreteNodeExpression;
import com.drabenix.xquery.compile.ConstructorExpression;
import com.drabenix.xquery.compile.ContextItemExpression;
import com.drabenix.xquery.compile.DocNodeExpression;
import com.drabenix.xquery.compile.ElementExpression;
import com.drabenix.xquery.compile.FLWRExpression;
import com.drabenix.xquery.compile.ForExpression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.IfExpression;
import com.drabenix.xquery.compile.KindTestStep;
import com.drabenix.xquery.compile.LetExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.LockExpression;
import com.drabenix.xquery.compile.NameTestStep;
import com.drabenix.xquery.compile.NamespaceExpression;
import com.drabenix.xquery.compile.NodeExpression;
import com.drabenix.xquery.compile.NodeList;
import com.drabenix.xquery.compile.OrderByExpression;
import com.drabenix.xquery.compile.PIExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.PredicatedExpression;
import com.drabenix.xquery.compile.PrimaryStep;
import com.drabenix.xquery.compile.ProtoNode;
import com.drabenix.xquery.compile.QuantifiedExpression;
import com.drabenix.xquery.compile.RangeExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceExpression;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.Step;
import com.drabenix.xquery.compile.StepList;
import com.drabenix.xquery.compile.TextNodeExpression;
import com.drabenix.xquery.compile.TypeswitchClause;
import com.drabenix.xquery.compile.TypeswitchExpression;
import com.drabenix.xquery.compile.ValidateExpression;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.BinaryNodeExpression;
import com.drabenix.xquery.compile.arithmetic.AddExpression;
import com.drabenix.xquery.compile.arithmetic.DivideExpression;
import com.drabenix.xquery.compile.arithmetic.IntegerDivideExpression;
import com.drabenix.xquery.compile.arithmetic.MultiplyExpression;
import com.drabenix.xquery.compile.arithmetic.RemainderExpression;
import com.drabenix.xquery.compile.arithmetic.SubtractExpression;
import com.drabenix.xquery.compile.arithmetic.UnaryMinusExpression;
import com.drabenix.xquery.compile.arithmetic.UnaryPlusExpression;
import com.drabenix.xquery.compile.crud.ClearExpression;
import com.drabenix.xquery.compile.crud.DeleteExpression;
import com.drabenix.xquery.compile.crud.InsertExpression;
import com.drabenix.xquery.compile.crud.ReplaceExpression;
import com.drabenix.xquery.compile.conditional.AfterExpression;
import com.drabenix.xquery.compile.conditional.AndExpression;
import com.drabenix.xquery.compile.conditional.BeforeExpression;
import com.drabenix.xquery.compile.conditional.CastableExpression;
import com.drabenix.xquery.compile.conditional.EqualExpression;
import com.drabenix.xquery.compile.conditional.GreaterThanExpression;
import com.drabenix.xquery.compile.conditional.GreaterThanOrEqualExpression;
import com.drabenix.xquery.compile.conditional.InstanceofExpression;
import com.drabenix.xquery.compile.conditional.LessThanExpression;
import com.drabenix.xquery.compile.conditional.LessThanOrEqualExpression;
import com.drabenix.xquery.compile.conditional.NodeEqualExpression;
import com.drabenix.xquery.compile.conditional.NodeNotEqualExpression;
import com.drabenix.xquery.compile.conditional.NotEqualExpression;
import com.drabenix.xquery.compile.conditional.OrExpression;
import com.drabenix.xquery.compile.prolog.GlobalVariable;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.ExternalVariableExpression;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.sequence.ExceptExpression;
import com.drabenix.xquery.compile.sequence.IntersectExpression;
import com.drabenix.xquery.compile.sequence.UnionExpression;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ProcessingInstruction;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.compile.types.UnresolvedItemType;
import com.drabenix.xquery.compile.types.UnresolvedSchemaType;
import com.drabenix.xquery.compile.update.AtomicUpdateExpression;
import com.drabenix.xquery.compile.update.PartialUpdateExpression;
import com.drabenix.xquery.compile.update.TransformExpression;
import com.drabenix.xquery.update.XQueryUpdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Semantic actions of XQueryParser: builds the compile tree of the query body and applies the
 * prolog to the StaticContext. Each method is called by one or a few grammar productions, with
 * the Tokens and values of the production's right-hand side.
 */
final class XQueryTreeBuilder implements XQuerySymbols
{
	/**
	 * The wildcard part of a name test's XSQName; for example, "*:*" has ANY as both its prefix
	 * and its local name.
	 */
	private static final CharString ANY = new CharString("*");

	private final StaticContext m_sc;
	private final CharArrayReference m_query;
	private final boolean m_isModule;
	/** Prolog setters already seen; each may appear once. */
	private final Set<String> m_setters = new HashSet<String>();
	/**
	 * Target namespaces that have already been imported as schemas, compared as strings, so a
	 * second import of the same namespace is reported.
	 */
	private final Set<String> m_schemaImports = new HashSet<String>();
	/**
	 * Each lex(left, right) call takes the next value, so every lexical node gets a distinct id in
	 * the order it was built.
	 */
	private int m_expressionId;
	/**
	 * m_order is shared by global variables, external variables and new function definitions, so
	 * together they keep declaration order; m_externals counts only external variables.
	 */
	private int m_order;
	private int m_externals;
	/** Path expressions built here that further steps may extend. */
	private final Set<Sequence> m_paths = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Sequence, Boolean>());
	/** Kind tests of attributes, whose abbreviated steps take the attribute axis. */
	private final Set<Object> m_attributeTests = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
	/** Element content text that is not whitespace (character data, references, CDATA), and whitespace-only character data. */
	private final Set<Object> m_texts = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
	/**
	 * Both sets compare by identity, so equal text nodes are still told apart; boundaryWhitespace
	 * checks each whitespace item's neighbours against m_texts.
	 */
	private final Set<Object> m_spaces = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
	/** "update for"/"update let" clauses, flagged once flwor() has chained their return. */
	private final Set<Object> m_updateClauses = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
	/**
	 * Set by libraryModule; after that, every declared function must be in the module's namespace,
	 * and new function definitions are flagged as library functions.
	 */
	private boolean m_isLibrary;

	XQueryTreeBuilder(StaticContext sc, CharArrayReference query, boolean isModule)
	{
		m_sc = sc;
		m_query = query;
		m_isModule = isModule;
	}

	CharArrayReference getQuery()
	{
		return m_query;
	}

	// ---------------------------------------------------------------- helpers

	/** The query text between two offsets, as the lexical value of a node. */
	XQueryExpression lex(int left, int right)
	{
		// Offsets are clamped to the query: a negative left becomes 0, a right past the end
		// becomes the length, and a right below left gives an empty range; for example, lex(5, 2)
		// on a 10-character query covers 5 to 5.
		int length = m_query.length();
		int l = Math.max(0, Math.min(left, length));
		int r = Math.max(l, Math.min(right, length));
		return new XQueryExpression(m_expressionId++, m_sc.getArtifact(), m_query, l, r);
	}

	private static XQueryExpression lex(Token t)
	{
		// Built from the token's value alone rather than from offsets into the query, and it takes
		// no id.
		return new XQueryExpression(t.getValue());
	}

	/** An unresolved name "prefix:local" or "local". */
	private static XSQName xsq(CharArrayReference lexical)
	{
		// Splits at the first colon without resolving anything: "a:b" gives prefix a and local
		// name b, and "b" gives a null prefix.
		String s = lexical.toString();
		int colon = s.indexOf(':');
		return colon < 0 ? new XSQName(null, new CharString(s))
			: new XSQName(new CharString(s.substring(0, colon)), new CharString(s.substring(colon + 1)));
	}

	private QName name(Token t, boolean isElementOrType) throws TLException
	{
		// The flag is passed through to StaticContext.resolve, which resolves the prefix against
		// this query's declarations.
		return m_sc.resolve(xsq(t.getValue()), isElementOrType);
	}

	private QName fn(String localName)
	{
		// Looked up under FN_URI, so the string and concat calls built here are fn functions
		// whatever the declared default function namespace is.
		return m_sc.getNameTable().get(com.drabenix.xquery.Namespaces.FN_URI.toString(), localName);
	}

	private QName functionName(CharArrayReference lexical) throws TLException
	{
		XSQName n = xsq(lexical);
		// The prefix, null for an unprefixed name, is resolved through resolveFunction, so
		// unprefixed calls use the function namespace, not the element namespace.
		return m_sc.getNameTable().get(m_sc.resolveFunction(n.getPrefix()), n.getLocalName());
	}

	private static Sequence string(String s)
	{
		char[] c = s.toCharArray();
		return new LiteralExpression(new XSString(c, 0, c.length));
	}

	@SuppressWarnings("unchecked")
	List list(List l, Object item)
	{
		// A null list starts a new one and a null item is skipped, so grammar rules can collect
		// optional items; the same list is returned after it is changed.
		if (l == null)
		{
			l = new ArrayList();
		}
		if (item != null)
		{
			l.add(item);
		}
		return l;
	}

	private void once(String setter, StaticException e) throws TLException
	{
		// The first call with a setter name records it; any later call with the same name reports
		// e.
		if (!m_setters.add(setter))
		{
			m_sc.error(e);
		}
	}

	// ---------------------------------------------------------------- module and prolog

	Sequence start(Object body)
	{
		return (Sequence) body;
	}

	void version(Token version, Token encoding) throws TLException
	{
		// A version declaration that does not begin at offset 0 of the query is reported.
		if (version.m_left > 0)
		{
			m_sc.error(ParseException.versionDeclNotFirst());
		}
		String v = version.getValue().toString();
		// Any version string that XQueryVersion does not know is reported.
		if (com.drabenix.xquery.XQueryVersion.getVersion(v) == null)
		{
			m_sc.error(StaticException.invalidXqueryVersion(v));
		}
	}

	Sequence queryBody(Sequence body) throws TLException
	{
		// A main module must have a body; when parsing as a module, a missing body is allowed and
		// null is returned.
		if (body == null && !m_isModule)
		{
			m_sc.error(StaticException.emptyQueryBody());
		}
		return body;
	}

	Object libraryModule(Token prefix, Token uri) throws TLException
	{
		// An empty module URI is reported, but the module is still declared with it.
		if (uri.getValue().length() == 0)
		{
			m_sc.error(StaticException.emptyModuleUri(prefix.getValue().toString()));
		}
		m_sc.declareModule(prefix.getValue(), uri.getValue());
		m_isLibrary = true;
		return null;
	}

	/**
	 * Nothing needs doing when the prolog ends.
	 */
	void endProlog()
	{
	}

	void declareNamespace(Token prefix, Token uri) throws TLException
	{
		m_sc.addPrefixMapping(prefix.getValue(), uri.getValue());
	}

	void declareOption(Token name, Token value) throws TLException
	{
		// The query context holds the options compilation and execution read; the environment keeps them for reuse.
		m_sc.setOption(name(name, false), value.getValue());
		// The name is resolved a second time for the environment, with the same result as above.
		m_sc.getQueryEnvironment().setOption(name(name, false), value.getValue());
	}

	void boundarySpace(boolean preserve) throws TLException
	{
		// The duplicate check comes first; a repeated declaration is reported and then applied
		// again.
		once("boundary-space", StaticException.moreThanOneBoundarySpaceDeclaration());
		// Sets both the XML space mode, which boundaryWhitespace reads later in this parse, and
		// the option that compilation reads.
		m_sc.setXMLSpace(preserve ? StaticContext.PRESERVE : StaticContext.STRIP);
		m_sc.setOption(XQueryOptions.BOUNDARY_SPACE_HANDLING, preserve ? XQueryOptions.PRESERVE : XQueryOptions.STRIP);
	}

	void defaultElementNamespace(Token uri) throws TLException
	{
		m_sc.setDefaultElementNamespace(uri.getValue());
	}

	void defaultFunctionNamespace(Token uri) throws TLException
	{
		// The default function namespace must not be empty; it is reported but still set.
		if (uri.getValue().length() == 0)
		{
			m_sc.error(StaticException.zeroLengthFunctionUri());
		}
		m_sc.setDefaultFunctionNamespace(uri.getValue());
	}

	void defaultCollation(Token uri) throws TLException
	{
		once("collation", StaticException.defaultCollationRedeclared());
		m_sc.setDefaultCollation(uri.getValue());
	}

	void baseURI(Token uri) throws TLException
	{
		once("base-uri", StaticException.baseUriRedeclared());
		m_sc.setBaseURI(uri.getValue());
	}

	void construction(boolean preserve) throws TLException
	{
		once("construction", StaticException.moreThanOneConstructionModeDeclaration());
		m_sc.setOption(XQueryOptions.CONSTRUCTION, preserve ? XQueryOptions.PRESERVE : XQueryOptions.STRIP);
	}

	void ordering(boolean ordered) throws TLException
	{
		once("ordering", StaticException.moreThanOneOrderingModeDeclaration());
		m_sc.setOption(XQueryOptions.ORDERING, ordered ? XQueryOptions.ORDERED : XQueryOptions.UNORDERED);
	}

	void emptyOrder(boolean greatest) throws TLException
	{
		once("empty-order", StaticException.moreThanOneEmptyOrderDeclaration());
		m_sc.setOption(XQueryOptions.DEFAULT_EMPTY_SEQUENCE_ORDERING,
			greatest ? XQueryOptions.EMPTY_GREATEST : XQueryOptions.EMPTY_LEAST);
	}

	void copyNamespaces(Boolean preserve, Boolean inherit) throws TLException
	{
		once("copy-namespaces", StaticException.moreThanOneCopyNamespacesDeclaration());
		m_sc.setOption(XQueryOptions.COPY_NAMESPACES_PRESERVE_MODE,
			preserve.booleanValue() ? XQueryOptions.PRESERVE : XQueryOptions.NO_PRESERVE);
		m_sc.setOption(XQueryOptions.COPY_NAMESPACES_INHERIT_MODE,
			inherit.booleanValue() ? XQueryOptions.INHERIT : XQueryOptions.NO_INHERIT);
	}

	void validation(Object mode) throws TLException
	{
		// The grammar passes the mode as a String.
		m_sc.setOption(XQueryOptions.VALIDATION_MODE, new CharString((String) mode));
	}

	/** The product's own setters: the declaration keyword selects the option, the token its value. */
	void extensionSetting(Token declaration, Token value) throws TLException
	{
		QName option;
		// Any declaration type not listed here sets OUTBOUND_TRANSFORMATION.
		switch (declaration.getType())
		{
			case DECLARE_XQUERY_FLAGGER: option = XQueryOptions.XQUERY_FLAGGER; break;
			case DECLARE_CHARACTER_ENCODING: option = XQueryOptions.CHARSET_ENCODING; break;
			case DECLARE_BINARY_ENCODING: option = XQueryOptions.BINARY_ENCODING; break;
			case DECLARE_DECIMAL_SCALE: option = XQueryOptions.SIGNIFICANT_DIGITS; break;
			case DECLARE_LOGGING_LEVEL: option = XQueryOptions.LOGGING_LEVEL; break;
			case DECLARE_INBOUND_TRANSFORMATION: option = XQueryOptions.INBOUND_TRANSFORMATION; break;
			default: option = XQueryOptions.OUTBOUND_TRANSFORMATION; break;
		}
		m_sc.setOption(option, value.getValue());
	}

	void importSchema(Object prefix, Token uri, List locations) throws TLException
	{
		CharArrayReference ns = uri.getValue();
		// Duplicates are found by namespace text, so two imports of the empty namespace count as
		// duplicates too.
		if (!m_schemaImports.add(ns.toString()))
		{
			m_sc.error(StaticException.moreThanOneSchemaImportWithSameTargetNamespace());
		}
		// The prefix is bound to the target namespace that importSchema returns, or to the URI as
		// written when it returns null.
		CharArrayReference target = m_sc.importSchema(ns, locations(locations));
		// A Token prefix binds that prefix; a non-Token, non-null prefix marks the default element
		// namespace form; null binds nothing.
		if (prefix instanceof Token)
		{
			if (ns.length() == 0)
			{
				m_sc.error(StaticException.zeroLengthNamespaceURI(((Token) prefix).getValue().toString()));
			}
			m_sc.addPrefixMapping(((Token) prefix).getValue(), target != null ? target : ns);
		}
		else if (prefix != null)
		{
			m_sc.setDefaultElementNamespace(ns);
		}
	}

	void importModule(Object prefix, Token uri, List locations) throws TLException
	{
		CharArrayReference ns = uri.getValue();
		// An empty module URI is reported, using the prefix text or "" when there is none, and the
		// import still goes ahead.
		if (ns.length() == 0)
		{
			m_sc.error(StaticException.emptyModuleUri(prefix != null ? ((Token) prefix).getValue().toString() : ""));
		}
		CharArrayReference target = m_sc.importModule(ns, locations(locations));
		if (prefix != null)
		{
			m_sc.addPrefixMapping(((Token) prefix).getValue(), target != null ? target : ns);
		}
	}

	private static List<CharArrayReference> locations(List tokens)
	{
		// A null token list gives an empty list, so the import methods never receive null
		// locations.
		List<CharArrayReference> l = new ArrayList<CharArrayReference>();
		if (tokens != null)
		{
			for (Object t : tokens)
			{
				l.add(((Token) t).getValue());
			}
		}
		return l;
	}

	void importService(Object prefix, Token uri, List locations, List services) throws TLException
	{
		// Service imports are handed entirely to the web services extension, with the prefix text
		// or null.
		XQueryLanguageExtensions.getExtension(XQueryLanguageExtensions.XQUERY_WEB_SERVICES).get(
			XQueryLanguageExtensions.Features.ServiceImportDecl, m_sc,
			prefix != null ? ((Token) prefix).getValue() : null, uri.getValue(), locations(locations), services);
	}

	Object servicePort(Token service, Token port) throws TLException
	{
		Object definition = port == null ? null
			: XQueryLanguageExtensions.getExtension(XQueryLanguageExtensions.XQUERY_WEB_SERVICES).get(
				XQueryLanguageExtensions.Features.OptionalPort, m_sc, port.getValue());
		List l = (List) XQueryLanguageExtensions.getExtension(XQueryLanguageExtensions.XQUERY_WEB_SERVICES).get(
			XQueryLanguageExtensions.Features.OptionalServicePortList, m_sc, definition, xsq(service.getValue()).getLocalName());
		// Only the first entry of the list the extension returns is used.
		return l.get(0);
	}

	/** [name token, type] of a variable declaration. */
	Object varHead(Token name, Object type)
	{
		return new Object[] { name, type };
	}

	/** A declared variable: a GlobalVariable, or an ExternalVariableExpression when value is null. */
	void declareVariable(Object head, Sequence value, int left, int right) throws TLException
	{
		// A null value marks an external variable. For example, the sequence global $a, external
		// $b, external $c takes orders 0, 1 and 2, and $b and $c take external indexes 0 and 1.
		Object[] h = (Object[]) head;
		XSQName name = xsq(((Token) h[0]).getValue());
		SequenceType type = (SequenceType) h[1];
		XQueryExpression lexical = lex(left, right);
		PrologVariable v;
		if (value == null)
		{
			ExternalVariableExpression e = type == null ? new ExternalVariableExpression(name, m_externals++, m_order++)
				: new ExternalVariableExpression(name, type, m_externals++, m_order++);
			// Only external variables get their lexical value set here; a global variable receives
			// it through its constructor.
			e.setLexicalValue(lexical);
			v = e;
		}
		else
		{
			v = type == null ? new GlobalVariable(lexical, name, value, m_order++)
				: new GlobalVariable(lexical, name, value, type, m_order++);
		}
		// Each declaration is handed to the StaticContext as it is parsed, so the declaration
		// order matches m_order.
		m_sc.setGlobalBinding(v);
	}

	/** [name token, parameters, return type] of a function declaration. */
	Object functionHead(Token name, List params, Object type)
	{
		return new Object[] { name, params, type };
	}

	Object param(Token name, Object type, int left, int right) throws TLException
	{
		// Parameter names are resolved like variable names, with isElementOrType false.
		ArgumentVariable a = new ArgumentVariable(name(name, false), (SequenceType) type);
		a.setLexicalValue(lex(left, right));
		return a;
	}

	@SuppressWarnings("unchecked")
	void declareFunction(Object head, Object function, int left, int right) throws TLException
	{
		Object[] h = (Object[]) head;
		Sequence body = (Sequence) function;
		Token name = (Token) h[0];
		QName fname = functionName(name.getValue());
		// A head without parameters gives an empty list, so the arity is 0.
		List<ArgumentVariable> args = h[1] != null ? (List<ArgumentVariable>) h[1] : new ArrayList<ArgumentVariable>();
		Set<QName> names = new HashSet<QName>();
		// A parameter name that appears twice is reported with the function's name.
		for (ArgumentVariable a : args)
		{
			if (!names.add(a.getName()))
			{
				m_sc.error(StaticException.flworVariableOverload(a.getName().toString(), fname.toString()));
			}
		}
		// In a library module, a function whose namespace differs from the module namespace is
		// reported.
		if (m_isLibrary && !fname.getNamespaceURI().equals(m_sc.getModuleNamespace()))
		{
			m_sc.error(StaticException.declaredFunctionNotInNamespace(fname.toString()));
		}
		// No "as" clause: the result is item()*.
		SequenceType returnType = h[2] != null ? (SequenceType) h[2] : new SequenceType(Item.ITEM, -1);
		// A second declaration of the name (another arity) adds a signature to the first.
		FunctionDefinition fd = m_sc.getFunctionDefinition(fname);
		// An overload adds a signature to the existing definition; it takes no new order number
		// and is not added to the StaticContext again.
		boolean overload = fd != null;
		if (overload)
		{
			fd.overload(returnType, args.toArray(new ArgumentVariable[args.size()]), body);
		}
		else
		{
			// A null body marks an external function, and the definition takes the next
			// declaration order.
			fd = new FunctionDefinition(m_sc.getArtifact(), fname, args, body, returnType,
				m_isLibrary, body == null, m_order++);
		}
		// A function's text is its enclosed body with the braces (UserDefinedModule strips them).
		int brace = left;
		// Scans forward from left to the first '{'; for example, "declare function f() { 1 }"
		// keeps "{ 1 }". If no brace appears before right, the whole range is kept.
		while (brace < right && m_query.charAt(brace) != '{')
		{
			brace++;
		}
		// The text is stored per arity, so each overload keeps its own body text.
		fd.setLexicalValue(args.size(), lex(brace < right ? brace : left, right));
		if (!overload)
		{
			m_sc.addFunctionDefinition(fd);
		}
	}

	// ---------------------------------------------------------------- expressions

	@SuppressWarnings("unchecked")
	Sequence sequence(List items, int left, int right) throws TLException
	{
		// A single item is returned as it is, without a SequenceExpression around it; null items
		// give an empty SequenceExpression.
		if (items != null && items.size() == 1)
		{
			return (Sequence) items.get(0);
		}
		return new SequenceExpression(lex(left, right), items != null ? items : new ArrayList<Sequence>());
	}

	/** A for or let clause list whose bindings flwor() flags as updates (setUpdate needs the return). */
	List markUpdate(List clauses) throws TLException
	{
		// Records the clause objects; flwor() removes them again once it has set their update
		// flag.
		m_updateClauses.addAll(clauses);
		return clauses;
	}

	Object forBinding(Token name, Object type, Object position, Sequence bound, int left, int right) throws TLException
	{
		// The optional "at" position variable is resolved the same way as the bound variable.
		ForExpression f = new ForExpression(name(name, false), (SequenceType) type,
			position != null ? name((Token) position, false) : null, bound);
		f.setLexicalValue(lex(left, right));
		return f;
	}

	/** [name, type, bound sequence] of a some/every binding. */
	Object quantBinding(Token name, Object type, Sequence bound, int left, int right) throws TLException
	{
		// The fourth element is the binding's own text, which quantified() applies to the
		// QuantifiedExpression it builds.
		return new Object[] { name(name, false), type, bound, lex(left, right) };
	}

	Object letBinding(Token name, Object type, Sequence bound, int left, int right) throws TLException
	{
		// Without a declared type, the constructor without a type is used.
		LetExpression l = type != null ? new LetExpression(name(name, false), (SequenceType) type, bound)
			: new LetExpression(name(name, false), bound);
		l.setLexicalValue(lex(left, right));
		return l;
	}

	Sequence flwor(List clauses, Object where, Object orderBy, Sequence result, boolean isUpdate, int left, int right)
		throws TLException
	{
		// clauses is a list of groups of clauses. The first clause becomes the result and gets the
		// whole FLWOR's text, and each later clause is passed to first.setReturnExpression in
		// source order.
		FLWRExpression first = null;
		Set<QName> bound = new HashSet<QName>();
		for (Object group : clauses)
		{
			for (Object c : (List) group)
			{
				FLWRExpression f = (FLWRExpression) c;
				// A for clause whose "at" variable has the same name as its bound variable is
				// reported.
				if (f instanceof ForExpression && ((ForExpression) f).getPositionName() != null
					&& ((ForExpression) f).getPositionName().equals(f.getBoundName()))
				{
					m_sc.error(StaticException.flworVariableOverload(f.getBoundName().toString(), "at"));
				}
				if (first == null)
				{
					first = f;
					first.setLexicalValue(lex(left, right));
				}
				else
				{
					first.setReturnExpression(f);
				}
			}
		}
		if (where != null)
		{
			// The where and order by parts are set on the first clause only.
			first.setWhereExpression((Sequence) where);
		}
		if (orderBy != null)
		{
			first.setOrderByExpression((OrderByExpression) orderBy);
		}
		boolean update = false;
		boolean loop = false;
		for (Object group : clauses)
		{
			// removeAll returns true when any clause of the group was marked by markUpdate, and it
			// also removes those clauses from the set.
			update |= m_updateClauses.removeAll((List) group);
			// A loop is any group that starts with a for clause.
			loop |= ((List) group).get(0) instanceof ForExpression;
		}
		// An update FLWR opens the partial update itself, so its return is the bare update. A for
		// whose return is an update (or an update if) is one too: its updates apply once, after the loop.
		Sequence body = update || loop ? atomic(result) : result;
		// For example, "for $x in X return insert node N into $x" has a PartialUpdateExpression as
		// its result; atomic() unwraps it, update becomes true and the bare update becomes the
		// return. A for whose result is not an update keeps its original result.
		update |= body instanceof AtomicUpdateExpression
			|| loop && body instanceof IfExpression && ((IfExpression) body).getSuccessExpression() instanceof AtomicUpdateExpression;
		// When the FLWR is not an update, the result passed in is used, not the value atomic()
		// returned.
		first.setReturnExpression(update ? body : result);
		if (update)
		{
			first.setUpdate(true);
		}
		return first;
	}

	/** The update inside a partial update, for the update FLWR and if that open one themselves. */
	private static Sequence atomic(Sequence e)
	{
		// A sequence of two or more items becomes one chained update only if every item is a
		// partial update; otherwise it is returned as it is.
		if (e instanceof SequenceExpression && e.getCount() > 1)
		{
			// A sequence of updates is one chained update.
			for (int i = 0; i < e.getCount(); i++)
			{
				if (!(e.itemAt(i) instanceof PartialUpdateExpression))
				{
					return e;
				}
			}
			// For example, (insert A, delete B) gives the update inside insert A, with the update
			// inside delete B appended to it.
			AtomicUpdateExpression chain = (AtomicUpdateExpression) atomic(e.itemAt(0));
			for (int i = 1; i < e.getCount(); i++)
			{
				chain.append((AtomicUpdateExpression) atomic(e.itemAt(i)));
			}
			return chain;
		}
		// A single partial update gives the update inside it; anything else is returned unchanged.
		return e instanceof PartialUpdateExpression ? ((PartialUpdateExpression) e).getAtomicUpdateExpression() : e;
	}

	Object orderBy(List specs, boolean stable)
	{
		// The specs are linked in order through setNext, and only the first spec carries the
		// stable flag.
		OrderByExpression first = null;
		OrderByExpression last = null;
		for (Object s : specs)
		{
			OrderByExpression o = (OrderByExpression) s;
			if (first == null)
			{
				first = o;
			}
			else
			{
				last.setNext(o);
			}
			last = o;
		}
		first.setIsStable(stable);
		return first;
	}

	Object orderSpec(Sequence key, Object ascending, Object emptyGreatest, Object collation, int left, int right) throws TLException
	{
		// Direction and empty ordering are set only when the clause gives them; otherwise the
		// OrderByExpression keeps its own defaults.
		OrderByExpression o = new OrderByExpression(key);
		o.setLexicalValue(lex(left, right));
		if (ascending != null)
		{
			o.setDirection(((Boolean) ascending).booleanValue() ? OrderByExpression.ASCENDING : OrderByExpression.DESCENDING);
		}
		if (emptyGreatest != null)
		{
			o.setEmptyOrdering(((Boolean) emptyGreatest).booleanValue() ? OrderByExpression.EMPTY_GREATEST
				: OrderByExpression.EMPTY_LEAST);
		}
		if (collation != null)
		{
			o.setCollation(((Token) collation).getValue());
		}
		return o;
	}

	Sequence quantified(boolean isSome, List bindings, Sequence satisfies, int left, int right)
	{
		// Each binding becomes a QuantifiedExpression whose satisfies part is the next binding,
		// and the last one gets the real satisfies. For example, "some $a in A, $b in B satisfies
		// C" becomes some $a in A satisfies (some $b in B satisfies C).
		QuantifiedExpression first = null;
		QuantifiedExpression last = null;
		for (Object b : bindings)
		{
			Object[] f = (Object[]) b;
			QuantifiedExpression q = new QuantifiedExpression(isSome, (QName) f[0], (Sequence) f[2]);
			if (f[1] != null)
			{
				q.setExplicitType((SequenceType) f[1]);
			}
			q.setLexicalValue((XQueryExpression) f[3]);
			if (first == null)
			{
				first = q;
				// The first binding's text is replaced by the text of the whole expression.
				q.setLexicalValue(lex(left, right));
			}
			else
			{
				last.setSatisfies(q);
			}
			last = q;
		}
		last.setSatisfies(satisfies);
		return first;
	}

	@SuppressWarnings("unchecked")
	Sequence typeswitch(Sequence operand, List clauses, Token variable, Sequence otherwise, int left, int right) throws TLException
	{
		// The last clause is the default (TypeswitchExpression tests every clause before it).
		clauses.add(new TypeswitchClause(new SequenceType(Item.ITEM, -1), otherwise,
			variable != null ? name(variable, false) : null));
		// The clause list passed in is changed in place: the default clause, of type item()*, is
		// added at its end.
		TypeswitchExpression t = new TypeswitchExpression(operand, (List<TypeswitchClause>) clauses);
		t.setLexicalValue(lex(left, right));
		return t;
	}

	Object caseClause(Token variable, Object type, Sequence result) throws TLException
	{
		return new TypeswitchClause((SequenceType) type, result, variable != null ? name(variable, false) : null);
	}

	Sequence ifExpr(Sequence test, Sequence then, Sequence otherwise, boolean isUpdate, int left, int right)
	{
		// In an update if, both branches are unwrapped by atomic(); a missing else becomes an
		// empty sequence.
		IfExpression e = otherwise == null ? new IfExpression(test, isUpdate ? atomic(then) : then, new SequenceExpression(), isUpdate)
			: new IfExpression(test, isUpdate ? atomic(then) : then, isUpdate ? atomic(otherwise) : otherwise, isUpdate);
		e.setLexicalValue(lex(left, right));
		return e;
	}

	Sequence binary(int operator, Sequence l, Sequence r, int left, int right)
	{
		XQueryExpression x = lex(left, right);
		switch (operator)
		{
			// Comparison symbols pass true and the eq, ne, lt, le, gt and ge keywords pass false,
			// so one class covers both kinds of comparison.
			case OR: return new OrExpression(x, l, r);
			case AND: return new AndExpression(x, l, r);
			case EQUALS: return new EqualExpression(x, l, r, true);
			case NOT_EQUALS: return new NotEqualExpression(x, l, r, true);
			case LT: return new LessThanExpression(x, l, r, true);
			case LT_EQUALS: return new LessThanOrEqualExpression(x, l, r, true);
			case GT: return new GreaterThanExpression(x, l, r, true);
			case GT_EQUALS: return new GreaterThanOrEqualExpression(x, l, r, true);
			case FORTRAN_EQ: return new EqualExpression(x, l, r, false);
			case FORTRAN_NE: return new NotEqualExpression(x, l, r, false);
			case FORTRAN_LT: return new LessThanExpression(x, l, r, false);
			case FORTRAN_LE: return new LessThanOrEqualExpression(x, l, r, false);
			case FORTRAN_GT: return new GreaterThanExpression(x, l, r, false);
			case FORTRAN_GE: return new GreaterThanOrEqualExpression(x, l, r, false);
			case IS: return new NodeEqualExpression(x, l, r);
			case ISNOT: return new NodeNotEqualExpression(x, l, r);
			case LT_LT: return new BeforeExpression(x, l, r);
			case GT_GT: return new AfterExpression(x, l, r);
			case TO: return new RangeExpression(x, l, r);
			case PLUS: return new AddExpression(x, l, r);
			case MINUS: return new SubtractExpression(x, l, r);
			case STAR: return new MultiplyExpression(x, l, r);
			case DIV: return new DivideExpression(x, l, r);
			case IDIV: return new IntegerDivideExpression(x, l, r);
			case MOD: return new RemainderExpression(x, l, r);
			case UNION: return new UnionExpression(x, l, r);
			case INTERSECT: return new IntersectExpression(x, l, r);
			// EXCEPT, and any operator not listed above, gives an ExceptExpression.
			default: return new ExceptExpression(x, l, r);
		}
	}

	Sequence typed(int operator, Sequence e, Object type, int left, int right)
	{
		XQueryExpression x = lex(left, right);
		SequenceType t = (SequenceType) type;
		switch (operator)
		{
			// Both treat as and cast as build a CastExpression, told apart by the boolean: false
			// for treat and true for cast. Any unlisted operator is a cast.
			case INSTANCE_OF: return new InstanceofExpression(x, e, t);
			case TREAT_AS: return new CastExpression(x, false, t, e);
			case CASTABLE_AS: return new CastableExpression(x, e, t);
			default: return new CastExpression(x, true, t, e);
		}
	}

	Object sequenceType(Object itemType, int occurrence)
	{
		// A null item type means empty-sequence().
		return itemType == null ? SequenceType.EMPTY : new SequenceType((ResolvableItemType) itemType, occurrence);
	}

	Sequence unary(boolean minus, Sequence e, int left, int right)
	{
		return minus ? new UnaryMinusExpression(lex(left, right), e) : new UnaryPlusExpression(lex(left, right), e);
	}

	Sequence validate(String mode, Sequence e, int left, int right) throws TLException
	{
		// "implicit" sets the implicit flag; "global" and null set no mode; any other mode, for
		// example "strict", is stored as the validation mode.
		ValidateExpression v = new Validate("implicit".equals(mode), e);
		if (mode != null && !mode.equals("implicit") && !mode.equals("global"))
		{
			v.setValidationMode(new CharString(mode));
		}
		v.setLexicalValue(lex(left, right));
		return v;
	}

	/** An extension expression: the body when some pragma is known, else the error for none known. */
	Sequence extension(List pragmas, Sequence e, int left, int right) throws TLException
	{
		if (e == null)
		{
			m_sc.error(StaticException.unrecognizedExtension(((Token) pragmas.get(0)).getValue().toString()));
		}
		return e;
	}

	/** "/": a rooted path with no steps yet (PathExpression.simplify puts the root over the context item). */
	Sequence root(int left, int right)
	{
		// Recorded in m_paths so that path() extends this object instead of wrapping it.
		PathExpression p = new PathExpression(PathExpression.ROOTED);
		p.setLexicalValue(lex(left, right));
		m_paths.add(p);
		return p;
	}

	/** Appends a step (or a primary expression) to a path, with "//" as a descendant-or-self::node() step. */
	Sequence path(Sequence base, boolean descendants, Sequence step, int left, int right)
	{
		PathExpression p;
		// A base that was built here as a path is extended in place; any other base starts a new
		// path, with itself as the first primary step.
		if (m_paths.contains(base))
		{
			p = (PathExpression) base;
		}
		else
		{
			// The primary expression becomes the base, except the context item (PathExpression.extractBase).
			p = new PathExpression();
			PrimaryStep first = new PrimaryStep(AxisTypes.CHILD, base);
			first.setLexicalValue(base.getLexicalValue());
			p.addStep(first);
			p.extractBase();
			m_paths.add(p);
		}
		if (descendants)
		{
			KindTestStep d = new KindTestStep(AxisTypes.DESCENDANT_OR_SELF, SimpleNode.NODE);
			d.setLexicalValue(lex(left, left));
			p.addStep(d);
		}
		PathExpression s = m_paths.contains(step) ? (PathExpression) step : null;
		// A relative, non-empty path without a base has its steps spliced in; any other step is
		// wrapped as a primary step. For example, in a/b, b's name test step is appended to a's
		// path, giving one path with two steps.
		if (s != null && s.getBase() == null && !s.isRooted() && s.getSteps().getSize() > 0)
		{
			for (int i = 0; i < s.getSteps().getSize(); i++)
			{
				p.addStep(s.getSteps().getStepAt(i));
			}
		}
		else
		{
			PrimaryStep primary = new PrimaryStep(AxisTypes.CHILD, step);
			primary.setLexicalValue(step.getLexicalValue());
			p.addStep(primary);
		}
		// The path's text grows to the whole expression; the same object is returned whenever the
		// base was extended.
		p.setLexicalValue(lex(left, right));
		return p;
	}

	/** [axis, node test] of a step; the axis is an axis token, a symbol number, or null for child::. */
	Object step(Object axis, Object test)
	{
		return new Object[] { axis, test };
	}

	@SuppressWarnings("unchecked")
	Sequence axisStep(Object stepInfo, List predicates, int left, int right) throws TLException
	{
		Object[] s = (Object[]) stepInfo;
		Object test = s[1];
		int axis = axis(s[0], test);
		Step step;
		// A null test means node(), a Token is a name test, and anything else is a kind test.
		if (test == null)
		{
			step = new KindTestStep(axis, SimpleNode.NODE, predicates);
		}
		else if (test instanceof Token)
		{
			Token t = (Token) test;
			step = new NameTestStep(axis, nameTest(t), predicates);
		}
		else
		{
			step = new KindTestStep(axis, (ResolvableItemType) test, predicates);
		}
		step.setLexicalValue(lex(left, right));
		StepList steps = new StepList();
		steps.addStep(step);
		PathExpression p = new PathExpression(steps, (short) 0);
		p.setLexicalValue(lex(left, right));
		// Recorded so that later path() calls extend this path.
		m_paths.add(p);
		return p;
	}

	private int axis(Object axis, Object test) throws TLException
	{
		// With no axis written, attribute tests that kindTest recorded take the attribute axis and
		// other tests the child axis; an axis arrives as a token or as an Integer symbol.
		int symbol = axis == null ? (m_attributeTests.contains(test) ? AXIS_ATTRIBUTE : AXIS_CHILD)
			: axis instanceof Token ? ((Token) axis).getType() : ((Integer) axis).intValue();
		switch (symbol)
		{
			case AXIS_ATTRIBUTE: return AxisTypes.ATTRIBUTE;
			case AXIS_DESCENDANT: return AxisTypes.DESCENDANT;
			case AXIS_DESCENDANT_OR_SELF: return AxisTypes.DESCENDANT_OR_SELF;
			case AXIS_SELF: return AxisTypes.SELF;
			case AXIS_PARENT: return AxisTypes.PARENT;
			case AXIS_ANCESTOR: return AxisTypes.ANCESTOR;
			case AXIS_ANCESTOR_OR_SELF: return AxisTypes.ANCESTOR_OR_SELF;
			// The following and preceding axes are reported as unsupported but are still mapped.
			case AXIS_FOLLOWING: m_sc.error(LanguageException.followingAxisUnsupported()); return AxisTypes.FOLLOWING;
			case AXIS_FOLLOWING_SIBLING: m_sc.error(LanguageException.followingSiblingAxisUnsupported()); return AxisTypes.FOLLOWING_SIBLING;
			case AXIS_PRECEDING: m_sc.error(LanguageException.precedingAxisUnsupported()); return AxisTypes.PRECEDING;
			case AXIS_PRECEDING_SIBLING: m_sc.error(LanguageException.precedingSiblingAxisUnsupported()); return AxisTypes.PRECEDING_SIBLING;
			// Any other symbol gives the child axis.
			default: return AxisTypes.CHILD;
		}
	}

	/** The name of a name test, with "*" for a wildcard part. */
	private static XSQName nameTest(Token t)
	{
		String s = t.getValue().toString();
		switch (t.getType())
		{
			// "*" and "*:*" both match any name; "p:*" keeps prefix p with any local name, and
			// "*:n" matches local name n under any prefix.
			case STAR: return new XSQName(ANY, ANY);
			case STAR_COLON_STAR: return new XSQName(ANY, ANY);
			case NCNAME_COLON_STAR: return new XSQName(new CharString(s.substring(0, s.indexOf(':'))), ANY);
			case STAR_COLON_NCNAME: return new XSQName(ANY, new CharString(s.substring(s.indexOf(':') + 1)));
			default: return xsq(t.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	Sequence filter(Sequence primary, List predicates, int left, int right)
	{
		// Without predicates the primary expression is returned as it is, with no
		// PredicatedExpression around it.
		if (predicates == null || predicates.isEmpty())
		{
			return primary;
		}
		return new PredicatedExpression(lex(left, right), primary, (List<Sequence>) predicates, false);
	}

	Sequence contextItem(int left, int right)
	{
		ContextItemExpression c = new ContextItemExpression();
		c.setLexicalValue(lex(left, right));
		return c;
	}

	Sequence literal(Token t)
	{
		char[] c = t.getValue().toString().toCharArray();
		switch (t.getType())
		{
			case INTEGER_LITERAL: return new LiteralExpression(new XSInteger(c, 0, c.length));
			case DECIMAL_LITERAL: return new LiteralExpression(new XSDecimal(c, 0, c.length));
			case DOUBLE_LITERAL: return new LiteralExpression(new XSDouble(c));
			// Any other token type becomes a string literal.
			default: return new LiteralExpression(new XSString(c, 0, c.length));
		}
	}

	Sequence varRef(Token name, int left, int right) throws TLException
	{
		return new VariableExpression(lex(left, right), name(name, false));
	}

	/** "$n": the n-th user stream of the query, read by fn:input(n). */
	Sequence streamRef(Token index, int left, int right) throws TLException
	{
		// For example, "$2" becomes a call to fn:input with the integer literal 2; the name is
		// looked up again through this context's name table.
		List<Sequence> args = new ArrayList<Sequence>();
		char[] c = index.getValue().toString().toCharArray();
		args.add(new LiteralExpression(new XSInteger(c, 0, c.length)));
		QName input = com.drabenix.xquery.compile.functions.FNInput.NAME;
		return new FunctionCallExpression(lex(left, right), m_sc.getNameTable().get(input.getNamespaceURI(), input.getLocalName()), args);
	}

	@SuppressWarnings("unchecked")
	Sequence functionCall(Token name, List args, int left, int right) throws TLException
	{
		QName fname = functionName(name.getValue());
		// A call without arguments gets an empty list, not null.
		return new FunctionCallExpression(lex(left, right), fname, args != null ? (List<Sequence>) args : new ArrayList<Sequence>());
	}

	/** "replace(a, b, ...)": the lexer gives the update keyword; the call's arguments come in two lists. */
	@SuppressWarnings("unchecked")
	Sequence functionCall(Token name, List first, List rest, int left, int right) throws TLException
	{
		// The first list is changed in place and then used as the whole argument list.
		first.addAll(rest);
		return functionCall(name, first, left, right);
	}

	Sequence unordered(Sequence e)
	{
		// Marks e itself and returns it; no wrapper node is created.
		e.setIsUnordered(true);
		return e;
	}

	// ---------------------------------------------------------------- constructors

	/** Wraps the pre-order node list of a constructor. */
	Sequence constructor(Object nodes, boolean isDirect)
	{
		// The NodeList is in pre-order with depths, so its first entry is the outermost node and
		// supplies the constructor's text.
		NodeList l = (NodeList) nodes;
		ProtoNode[] list = new ProtoNode[l.getSize()];
		for (int i = 0; i < list.length; i++)
		{
			list[i] = l.getExpressionAt(i);
		}
		ConstructorExpression c = new ConstructorExpression(list, isDirect);
		c.setLexicalValue(((Sequence) list[0]).getLexicalValue());
		return c;
	}

	private static NodeList single(ProtoNode node)
	{
		NodeList l = new NodeList();
		// A node starts at depth 0; appendChildren moves it down when it is nested.
		node.setDepth(0);
		l.addExpression(node);
		return l;
	}

	/** Appends a child list one level below its parent. */
	private static void appendChildren(NodeList parent, NodeList children)
	{
		// Every node of the child list, including its own descendants, moves down one level; for
		// example, an element at 0 with text at 1 becomes 1 and 2.
		for (int i = 0; i < children.getSize(); i++)
		{
			ProtoNode n = children.getExpressionAt(i);
			n.setDepth(n.getDepth() + 1);
		}
		parent.appendList(children);
	}

	Object directElement(Token name, List attributes, List content, Token endName, int left, int right) throws TLException
	{
		// A mismatched end tag is reported with 1 added to each token's line number and line
		// offset.
		if (endName != null && !endName.getValue().equals(name.getValue()))
		{
			m_sc.error(ParseException.mismatchedElementNames(name.getValue().toString(), name.getLineNumber() + 1,
				name.getLineOffset() + 1, endName.getValue().toString(), endName.getLineNumber() + 1, endName.getLineOffset() + 1));
		}
		XQueryExpression x = lex(left, right);
		LiteralExpression n = new LiteralExpression(lex(name), xsq(name.getValue()), BaseAtomicType.XS_QNAME);
		// The element is flagged empty when it has no content.
		NodeList l = single(new ElementExpression(x, n, content == null || content.isEmpty()));
		// Attributes are appended before the content, so in the list they follow the element
		// directly.
		if (attributes != null)
		{
			for (Object a : attributes)
			{
				appendChildren(l, (NodeList) a);
			}
		}
		if (content != null)
		{
			for (Object c : boundaryWhitespace(content))
			{
				// Nested elements arrive as NodeLists; text and other single nodes are wrapped
				// into one-node lists.
				appendChildren(l, c instanceof NodeList ? (NodeList) c : single((ProtoNode) c));
			}
		}
		return l;
	}

	/** Drops boundary whitespace (whitespace-only text not next to other text) unless boundary space is preserved. */
	private List boundaryWhitespace(List content)
	{
		// With preserve, every whitespace item is kept.
		if (m_sc.getXMLSpace() == StaticContext.PRESERVE)
		{
			return content;
		}
		List kept = new ArrayList();
		for (int i = 0; i < content.size(); i++)
		{
			Object c = content.get(i);
			// A whitespace item is kept only next to text. For example, in [space, {e}, space]
			// both spaces are dropped, since enclosed expressions are not text, but in ["a",
			// space] the space is kept.
			if (!m_spaces.contains(c) || i > 0 && m_texts.contains(content.get(i - 1))
				|| i + 1 < content.size() && m_texts.contains(content.get(i + 1)))
			{
				kept.add(c);
			}
		}
		return kept;
	}

	/** An attribute of a direct constructor; xmlns and xmlns:prefix declare a namespace. */
	Object directAttribute(Token name, List parts, int left, int right)
	{
		XQueryExpression x = lex(left, right);
		String qname = name.getValue().toString();
		List<Sequence> values = new ArrayList<Sequence>();
		StringBuilder text = new StringBuilder();
		// Consecutive String parts are merged into one literal; each expression part ends the
		// current run of text.
		for (Object p : parts)
		{
			if (p instanceof String)
			{
				text.append((String) p);
			}
			else
			{
				if (text.length() > 0)
				{
					values.add(string(text.toString()));
					text.setLength(0);
				}
				values.add((Sequence) p);
			}
		}
		// An empty value, such as a="", still gets one empty string literal.
		if (text.length() > 0 || values.isEmpty())
		{
			values.add(string(text.toString()));
		}
		for (int i = 0; values.size() > 1 && i < values.size(); i++)
		{
			// Parts are concatenated; only one enclosed expression's items are space-separated, as in an attribute's value.
			Sequence v = values.get(i);
			values.set(i, v instanceof LiteralExpression ? v : new FunctionCallExpression(x, fn("string"), new ArrayList<Sequence>(
				java.util.Collections.singletonList(constructor(single(new AttributeExpression(x, new LiteralExpression(xsq(new CharString("a")), BaseAtomicType.XS_QNAME), v)), false)))));
		}
		// For example, a="x{1, 2}y" becomes concat("x", string(attribute a {(1, 2)}), "y"), which
		// gives "x1 2y"; a single part is used with no concat.
		Sequence value = values.size() == 1 ? values.get(0) : new FunctionCallExpression(x, fn("concat"), values);
		if (qname.equals("xmlns") || qname.startsWith("xmlns:"))
		{
			// The name is the declared prefix (empty for the default namespace), as ElementExpression reads it.
			String prefix = qname.substring(Math.min(6, qname.length()));
			// For example, xmlns:p="u" gives a namespace node named p whose value is "u".
			return single(new NamespaceExpression(x, new LiteralExpression(new XQueryExpression(new CharString(prefix)),
				new XSQName(prefix), BaseAtomicType.XS_QNAME), value));
		}
		return single(new AttributeExpression(x, new LiteralExpression(lex(name), xsq(name.getValue()), BaseAtomicType.XS_QNAME), value));
	}

	/** Element content text: character data (whitespace-only data may be boundary whitespace) or a reference. */
	Object text(Token c, boolean isReference)
	{
		// The escape tokens stand for "{{" and "}}" and produce a single brace.
		String s = c.getType() == LCURLY_BRACE_ESCAPE ? "{" : c.getType() == RCURLY_BRACE_ESCAPE ? "}" : c.getValue().toString();
		TextNodeExpression t = new TextNodeExpression(lex(c), string(s));
		(!isReference && s.trim().length() == 0 ? m_spaces : m_texts).add(t);
		// A reference goes into m_texts whatever its text, so it is never dropped as boundary
		// whitespace and it keeps the whitespace next to it.
		return t;
	}

	Object enclosed(Sequence e)
	{
		return new ConcreteNodeExpression(e.getLexicalValue(), e);
	}

	Sequence cdata(Token c, int left, int right)
	{
		// A CDATA section without content gives an empty string; it counts as text for boundary
		// whitespace.
		Sequence d = new CDataNodeExpression(lex(left, right), string(c != null ? c.getValue().toString() : ""), true);
		m_texts.add(d);
		return d;
	}

	Object directComment(Token c, int left, int right)
	{
		return single(new CommentExpression(lex(left, right), string(c != null ? c.getValue().toString() : "")));
	}

	Object directPI(Token target, Token content, int left, int right)
	{
		return single(new PIExpression(lex(left, right), string(target.getValue().toString()),
			string(content != null ? content.getValue().toString() : "")));
	}

	Object computed(int kind, Object name, Sequence e, int left, int right)
	{
		XQueryExpression x = lex(left, right);
		// Missing content becomes an empty sequence, except for elements, whose emptiness is taken
		// from e == null.
		Sequence value = e != null ? e : new SequenceExpression();
		Sequence n = name instanceof Token ? new LiteralExpression(lex((Token) name), xsq(((Token) name).getValue()), BaseAtomicType.XS_QNAME)
			: (Sequence) name;
		// For example, element {"p:a"} {} has a string literal as its name, which is rebuilt here
		// as the QName p:a.
		if ((kind == ELEMENT_LBRACE || kind == ATTRIBUTE_LBRACE) && n instanceof LiteralExpression
			&& !(((LiteralExpression) n).getValue() instanceof XSQName))
		{
			// A literal name is cast to xs:QName now: the node expressions read a literal name as one.
			n = new LiteralExpression(n.getLexicalValue(), xsq(((LiteralExpression) n).getValue()), BaseAtomicType.XS_QNAME);
		}
		NodeExpression node;
		switch (kind)
		{
			case DOCUMENT_LBRACE: node = new DocNodeExpression(x, value); break;
			case ELEMENT_QNAME_LBRACE:
			case ELEMENT_LBRACE:
			{
				// A computed element returns its own list, with the content one level below it,
				// instead of a single node.
				NodeList l = single(new ElementExpression(x, n, e == null));
				if (e != null)
				{
					appendChildren(l, single(new ConcreteNodeExpression(x, e)));
				}
				return l;
			}
			case ATTRIBUTE_QNAME_LBRACE:
			case ATTRIBUTE_LBRACE: node = new AttributeExpression(x, n, value, true); break;
			case TEXT_LBRACE: node = new TextNodeExpression(x, value, true); break;
			case COMMENT_LBRACE: node = new CommentExpression(x, value); break;
			case NAMESPACE_NCNAME_LBRACE: node = new NamespaceExpression(x, n, value); break;
			default:
				// A processing instruction's name token becomes a string literal, not a QName.
				node = new PIExpression(x, name instanceof Token ? string(((Token) name).getValue().toString()) : n, value);
				break;
		}
		return single(node);
	}

	Sequence binaryNode(Token contentType, Sequence e, int left, int right)
	{
		// Wrapped like the computed constructors, so the node it builds is a value its caller reads.
		return constructor(single(contentType == null ? new BinaryNodeExpression(lex(left, right), e)
			: new BinaryNodeExpression(lex(left, right), e, contentType.getValue())), false);
	}

	// ---------------------------------------------------------------- types

	Object itemType()
	{
		return Item.ITEM;
	}

	Object atomicType(Token name)
	{
		// The name stays unresolved; resolving it to a schema type is left to later stages.
		return new UnresolvedItemType(16, null, xsq(name.getValue()));
	}

	/** A kind test; name is a name token, a nested element test, or null for a wildcard. */
	Object kindTest(int kind, Object name, Token type, boolean nillable)
	{
		// n is null when the name is missing or is a nested test rather than a token.
		XSQName n = name instanceof Token ? xsq(((Token) name).getValue()) : null;
		XSQName t = type != null ? xsq(type.getValue()) : null;
		switch (kind)
		{
			case NODE_LPAR: return SimpleNode.NODE;
			case TEXT_LPAR: return SimpleNode.TEXT;
			case COMMENT_LPAR: return SimpleNode.COMMENT;
			case PI_LPAR: return name == null ? SimpleNode.PROCESSING_INSTRUCTION
				: new ProcessingInstruction(((Token) name).getValue());
			// document-node() may enclose an element test, passed in as name.
			case DOCUMENT_NODE_LPAR: return name == null ? new Document() : new Document((ResolvableItemType) name);
			case ELEMENT_LPAR: return new UnresolvedItemType(1, n, t, nillable);
			// Attribute tests are recorded so that an abbreviated step using them takes the
			// attribute axis.
			case ATTRIBUTE_LPAR: return attributeTest(new UnresolvedItemType(2, n, t));
			case SCHEMA_ELEMENT_LPAR: return new UnresolvedSchemaType(1, n);
			case SCHEMA_ATTRIBUTE_LPAR: return attributeTest(new UnresolvedSchemaType(2, n));
			// Any other kind is a binary test, with an optional content name.
			default: return name == null ? new Binary() : new Binary(((Token) name).getValue());
		}
	}

	private Object attributeTest(Object test)
	{
		m_attributeTests.add(test);
		return test;
	}

	// ---------------------------------------------------------------- updates

	Sequence update(int kind, Sequence target, Sequence content, int left, int right)
	{
		int type;
		switch (kind)
		{
			// INTO and AS_LAST both insert as the last child; any kind not listed renames.
			case INTO: type = XQueryUpdate.INSERT_CHILD_AS_LAST; break;
			case AS_FIRST: type = XQueryUpdate.INSERT_CHILD_AS_FIRST; break;
			case AS_LAST: type = XQueryUpdate.INSERT_CHILD_AS_LAST; break;
			case BEFORE: type = XQueryUpdate.INSERT_BEFORE; break;
			case AFTER: type = XQueryUpdate.INSERT_AFTER; break;
			case DELETE: type = XQueryUpdate.DELETE; break;
			case REPLACE: type = XQueryUpdate.REPLACE; break;
			case VALUE_OF: type = XQueryUpdate.REPLACE_VALUE; break;
			default: type = XQueryUpdate.RENAME; break;
		}
		AtomicUpdateExpression u = new AtomicUpdateExpression(type, target,
			content != null ? content : new SequenceExpression());
		// A delete has no content (simplify() drops an update whose content is empty).
		u.setContent(content);
		u.setLexicalValue(lex(left, right));
		// The update is wrapped in a PartialUpdateExpression, which atomic() later unwraps for
		// update FLWRs, update ifs and transforms.
		PartialUpdateExpression p = new PartialUpdateExpression(u);
		p.setLexicalValue(lex(left, right));
		return p;
	}

	/** "insert document D into U", "replace document U with D", "delete document U", "clear collection U". */
	Sequence crud(int kind, Sequence uri, Sequence document, int left, int right)
	{
		Sequence e;
		switch (kind)
		{
			// Any kind not listed clears the collection at uri.
			case INSERT_DOCUMENT: { InsertExpression i = new InsertExpression(); i.setCollectionName(uri); i.setDocument(document); e = i; break; }
			case REPLACE_DOCUMENT: { ReplaceExpression r = new ReplaceExpression(); r.setDocumentName(uri); r.setDocument(document); e = r; break; }
			case DELETE_DOCUMENT: { DeleteExpression d = new DeleteExpression(); d.setDocumentName(uri); e = d; break; }
			default: { ClearExpression c = new ClearExpression(); c.setCollectionName(uri); e = c; break; }
		}
		e.setLexicalValue(lex(left, right));
		return e;
	}

	Sequence qnameLiteral(Token name)
	{
		return new LiteralExpression(lex(name), xsq(name.getValue()), BaseAtomicType.XS_QNAME);
	}

	Sequence transform(Sequence source, Token variable, Sequence updates, int left, int right) throws TLException
	{
		// The updates are unwrapped by atomic() and must then be an AtomicUpdateExpression.
		return new TransformExpression(lex(left, right), source, name(variable, false),
			(AtomicUpdateExpression) atomic(updates));
	}

	/** "update for ... lock [mode] target": the lock is attached to the update FLWR (FLWRExpression.setLockExpression). */
	List lock(List clauses, Object pessimistic, Sequence target, int left, int right)
	{
		((FLWRExpression) clauses.get(0)).setLockExpression(pessimistic == null ? new LockExpression(lex(left, right), target)
			: new LockExpression(lex(left, right), target, ((Boolean) pessimistic).booleanValue()
				? LockExpression.PESSIMISTIC_LOCK : LockExpression.OPTIMISTIC_LOCK));
		// Without a mode the LockExpression keeps its default; true selects pessimistic and false
		// optimistic. The lock goes on the first clause, and the list is returned for flwor().
		return clauses;
	}

	/** A validate expression over its operand (ValidateExpression keeps the operand in a protected field). */
	private static final class Validate extends ValidateExpression
	{
		Validate(boolean isImplicit, Sequence operand)
		{
			super(isImplicit);
			// The operand is set after the super constructor, which receives only the implicit
			// flag.
			m_validate = operand;
		}
	}
}
