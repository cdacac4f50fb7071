/*
 * Generates bytecode for a plan step that calls a redirect method and routes query output into the
 * RedirectOutputSequence it returns, bound to the current output at the current depth. When a
 * built-in module is given, setup() declares a module field and a context local. preamble() then
 * calls BEGIN and keeps the context it returns, redirect() passes that context as the first
 * argument, and cleanUp() calls END with it. setup() must run before the other generators, since
 * they use the variables it declares.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Redirect;

public class GeneralRedirect extends Redirect
{
	// methods
	private final MethodInfo m_redirectMethod;

	// arguments
	private Provider[] m_arguments;

	// built-in module state
	private QName m_name;
	private XQueryModule m_xqueryModule;

	protected VarReference m_outputSequenceVar;
	protected FieldReference m_moduleVar;
	protected VarReference m_contextVar;

	/**
	 * Holds the arguments beyond the first two while pushContext() slides the context beneath
	 * them; entry i belongs to argument length-1-i, so entry 0 is the last argument.
	 */
	private VarReference[] m_savedVar;

	public GeneralRedirect(XQueryExpression le, MethodInfo redirectMethod)
	{
		// No module is given, so no BEGIN/END calls and no context argument are generated.
		this(le, redirectMethod, Transformer.EMPTY_ARGS, null, null);
	}

	public GeneralRedirect(XQueryExpression le, MethodInfo redirectMethod, Provider[] arguments)
	{
		this(le, redirectMethod, arguments, null, null);
	}

	public GeneralRedirect(XQueryExpression lexicalForm, MethodInfo redirectMethod, Provider[] arguments, QName name, XQueryModule xqueryModule)
	{
		super(lexicalForm);
		m_redirectMethod = redirectMethod;
		m_arguments = arguments;
		m_name = name;
		m_xqueryModule = xqueryModule;
	}

	public void render(QNameTable names, OutputSequence output, int depth) throws TLException
	{
		int index = 0;
		// Describes this step in the physical-plan dump as a general-redirect element whose method
		// attribute names the redirect method.
		output.storeElement(++index, Physical.NAMESPACE_PREFIX, names.get("http://www.xquery-vendor.example/xquery/physical-plan", "general-redirect"), depth, null, true);
		output.storeAttribute(++index, null, names.get(null, "method"), new CharString(m_redirectMethod.getName().toString()), depth + 1, null, null, true);
	}

	public void setup(CompilerCache cache)
	{
		super.setup(cache);

		m_outputSequenceVar = VarReference.create(XMLIO.OUTPUT_SEQUENCE, cache);
		// Without a module only the output-sequence local is declared; the module field, context
		// local and saved-argument locals stay null.
		if(m_xqueryModule == null) return;
		class BuiltInModuleInitializer implements FieldReference.Initializer {
			public int getStackUsage()
			{
				return 1;
			}
			public final void initialize(FieldReference field, CompilerCache cache, ByteCodeOutputStream code)
			{
				// Looks the module up by its target namespace and stores it in the field;
				// destroy() clears the field again.
				code.push(m_xqueryModule.getTargetNamespace());
				code.invoke(XQueryModules.GET_MODULE);
				code.store(m_moduleVar);
			}
			public final void destroy(FieldReference field, CompilerCache cache, ByteCodeOutputStream code)
			{
				code.push(null);
				code.store(m_moduleVar);
			}
		}
		// The hash code in the field name keeps each redirect's module field apart.
		m_moduleVar = cache.getField(25, "module" + this.hashCode(), XQueryModule.CLASS, new BuiltInModuleInitializer());
		m_contextVar = VarReference.create(JavaLang.OBJECT, cache);
		// Up to two arguments can be passed over with swap or dupX2 alone, so only the rest need
		// locals.
		if(m_arguments.length > 2)
		{
			m_savedVar = new VarReference[m_arguments.length - 2];
			for(int i = m_savedVar.length - 1; i >= 0; --i)
			{
				final Provider p = m_arguments[m_arguments.length - 1 - i];
				if(p.isSingleton())
				{
					// singleton arguments keep their typed value
					m_savedVar[i] = VarReference.create(XMLTypes.getClassInfo(p.getType()), cache);
				}
				else
				{
					// sequence arguments
					m_savedVar[i] = VarReference.create(InputSequence.CLASS, cache);
				}
			}
		}
	}

	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code)
	{
		if(m_xqueryModule != null)
		{
			code.load(m_moduleVar);
			code.checkCast(getLexicalForm(), BuiltInModule.CLASS);
			code.load(XQueryClassInstance.DYNAMIC_INDEX);
			code.push(getLexicalForm());
			// BEGIN gets the module, dynamic context, expression and unique id of m_name; its
			// result is the context handed to the redirect method and to END.
			code.push(StaticContext.getInstance().getNameTable().add(m_name).getUniqueId());
			code.invoke(BuiltInModule.BEGIN);
			code.store(m_contextVar);
		}

		code.push(null);
		// The output-sequence local starts as null, so it has a defined value before redirect()
		// assigns it.
		code.store(m_outputSequenceVar);
		return super.preamble(cache, code);
	}

	public void cleanUp(CompilerCache cache, ByteCodeOutputStream code)
	{
		if(m_xqueryModule != null)
		{
			code.load(m_moduleVar);
			code.checkCast(getLexicalForm(), BuiltInModule.CLASS);
			code.load(m_contextVar);
			code.invoke(BuiltInModule.END);
		}
		super.cleanUp(cache, code);
	}

	protected void redirect(CompilerCache cache, ByteCodeOutputStream code)
	{
		// push the context
		if(m_xqueryModule != null) pushContext(code);

		code.invoke(m_redirectMethod);
		// One copy of the result is kept in m_outputSequenceVar, and the other is bound by TARGET
		// to the current output at the depth from pushOriginalDepth().
		code.checkCast(getLexicalForm(), RedirectOutputSequence.CLASS);
		code.dup();
		code.store(m_outputSequenceVar);
		code.dup();
		code.load(XQueryClassInstance.OUTPUT_INDEX);
		pushOriginalDepth(code);
		code.invoke(RedirectOutputSequence.TARGET);

		// reset all arguments now that we are redirected
		for(int i = 0; i < m_arguments.length; ++i)
		{
			// Arguments are reset only after the redirect method has consumed them.
			m_arguments[i].reset(cache, code);
		}
	}

	protected short getRedirectStackUsage()
	{
		return 2;
	}

	/** @return the pair for this redirect */
	public final GeneralEndRedirect getEnd()
	{
		return new GeneralEndRedirect(this);
	}

	private void pushContext(ByteCodeOutputStream code)
	{
		// The arguments are already on the stack and the context must end up beneath them. With a0
		// a1 a2, a2 is stored, leaving a0 a1. Loading the context gives a0 a1 ctx, dupX2 gives ctx
		// a0 a1 ctx, pop gives ctx a0 a1, and reloading a2 gives ctx a0 a1 a2.
		final int argumentCount = m_arguments.length;
		if(argumentCount == 0)
		{
			code.load(m_contextVar);
		}
		else if(argumentCount == 1)
		{
			code.load(m_contextVar);
			code.swap();
		}
		else if(argumentCount == 2)
		{
			code.load(m_contextVar);
			code.dupX2();
			code.pop();
		}
		else
		{
			for(int i = 0; i < m_savedVar.length; ++i)
				code.store(m_savedVar[i]);
			code.load(m_contextVar);
			code.dupX2();
			code.pop();
			for(int i = m_savedVar.length - 1; i >= 0; --i)
				code.load(m_savedVar[i]);
		}
	}
}
