/*
 * Holds the web-service functions of one query environment as descriptors keyed by QName, and
 * imports WSDL through a compiler that is created on the first import. importService records each
 * import and puts the chosen services in scope, and compile passes this library to the compiler to
 * compile them. add merges a descriptor into an existing one of the same name through overload.
 * getFunction first tries schema-type constructors and then falls back to the descriptor map.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryEnvironmentExtensionInstance;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.WebServicesExtension;
import com.drabenix.xquery.compile.ConstructorDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.webservices.soap.SOAPArrayConstructor;
import com.drabenix.xquery.webservices.types.WSDLTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebServiceLibrary
	extends QueryEnvironmentExtensionInstance
{
	/**
	 * Stays null until the first importService, and while it is null compileInScopeServices does
	 * nothing.
	 */
	private WSDLCompiler m_wsdlCompiler;		// handles all WSDL compiling
	/**
	 * Created together with the compiler, so it exists only after the first import. Each import
	 * appends three entries: the absolute WSDL URI, the location list, and the service names.
	 */
	private List<Object> m_importedServiceURIs;

	/**
	 * One descriptor per function name; later overloads are merged into it.
	 */
	private Map<QName, WebServiceDescriptor> m_descriptors;
	private QueryRuntime m_queryRuntime;
	/**
	 * Passed to overload as its confirmed flag: when true, duplicate signatures record their
	 * ports; when false, they raise an overload error.
	 */
	private boolean m_allowAmbiguousDescriptors;

	public WebServiceLibrary(
		WebServicesExtension extension,
		QueryRuntime queryRuntime,
		QueryEnvironment env)
	{
		super(extension, queryRuntime, env);
		m_descriptors = new HashMap<>();
		m_queryRuntime = queryRuntime;
	}

	/**
	 * When the name is a schema type whose component has class id 4, a constructor is returned.
	 * Class id 3 yields a SOAP array constructor for array types and otherwise reports a type
	 * error. Any other case, including the error path if runtime.error returns, falls back to the
	 * descriptor map, which may return null.
	 */
	public FunctionDescriptor getFunction(QueryRuntime queryRuntime, QName name)
		throws TLException
	{
		FunctionDescriptor result = null;
		ItemType type;

		type = ItemTypeFactory.lookupType(getQueryRuntime(), name);
		if( type != null )
		{
			SchemaComponent comp = type.getTypeComponent();
			if( comp != null )
			{
				switch( comp.getClassId() )
				{
					case 4:
						result = new ConstructorDescriptor(type);
						break;

					case 3:
						ComplexType ct = (ComplexType) comp;
						if( SOAPArrayConstructor.isArrayType(ct) )
							result = new SOAPArrayConstructor(queryRuntime, ct);
						else
							queryRuntime.error(
								TypeException.simpleTypeRequired(
									type.toString()));
						break;
				}
			}
		}
		return ((result != null) ? result : getDescriptor(name));
	}

	public ValidationDocument getBaseTypes(ValidationDocument prevExtension)
	{
		// Accepts only no previous base or the basic types, and always returns the WSDL types.
		assert( prevExtension == null || prevExtension == BasicTypes.getInstance() );
		return WSDLTypes.getInstance();
	}

	public void compile()
		throws TLException
	{
		compileInScopeServices();
	}

	public final void setAllowAmbiguousDescriptors( boolean value )
	{
		m_allowAmbiguousDescriptors = value;
	}

	public static WebServiceLibrary getInstance(
		QueryRuntime queryRuntime,
		QueryEnvironment env)
	{
		return (WebServiceLibrary) env.getExtension(queryRuntime, "webservices");
	}

	public final Iterator<Object> importedServiceURIs()
	{
		return m_importedServiceURIs.iterator();
	}

	/**
	 * The compiler is created lazily with the environment's schema compiler. When serviceNames is
	 * null, every service under the returned URI is put in scope.
	 */
	public final CharArrayReference importService(
		CharArrayReference wsdlURI,
		List<CharArrayReference> locations,
		List<ServiceDefinition> serviceNames )
		throws TLException
	{
		assert wsdlURI != null : "QueryEnvironment::importWebService(): wsdlURI is null.";
		CharArrayReference uri;

		if( m_wsdlCompiler == null )
		{
			SchemaCompiler sc = getQueryEnvironment().getSchemaCompiler(getQueryRuntime());
			m_importedServiceURIs = new ArrayList<>();
			m_wsdlCompiler = new WSDLCompiler();
			m_wsdlCompiler.initialize(getQueryRuntime(), sc);
		}

		// Only the recorded copy of wsdlURI is made absolute; importWSDL receives the URI as
		// given.
		m_importedServiceURIs.add( makeAbsolute( m_queryRuntime, wsdlURI ));
		// The list is rewritten in place, so importWSDL below sees the same list with absolute
		// entries.
		m_importedServiceURIs.add( makeAbsolute( m_queryRuntime, locations ));
		m_importedServiceURIs.add( serviceNames );

		uri = m_wsdlCompiler.importWSDL(getQueryRuntime(), wsdlURI, locations);
		if( serviceNames != null )
		{
			for( int i=0, n=serviceNames.size(); i<n; i++ )
				m_wsdlCompiler.addToScope(serviceNames.get(i));
		}
		else
			m_wsdlCompiler.allInScope(uri);
		return uri;
	}

	public final void compileInScopeServices()
		throws TLException
	{
		if( m_wsdlCompiler != null )
		{
			m_wsdlCompiler.compileAll(getQueryRuntime(), this);
		}
	}

	public final Iterator<WebServiceDescriptor> iterator()
	{
		return m_descriptors.values().iterator();
	}

// -------------------------------------------
//		Public WSD manipulation methods
// -------------------------------------------

	public void add(WebServiceDescriptor value)
		throws TLException
	{
		if( value != null )
		{
			WebServiceDescriptor wsd =
				m_descriptors.get(value.getName());
			if( wsd != null )
				wsd.overload(m_queryRuntime, value, m_allowAmbiguousDescriptors);
			else
				m_descriptors.put(value.getName(), value);
		}
	}

	/**
	 * Each descriptor goes through add, so same-named entries are merged rather than replaced.
	 */
	public void addAll( WebServiceLibrary library )
		throws TLException
	{
		if( library == null ) return;

		Collection c = library.getDescriptors();
		if( c != null )
		{
			Iterator i = c.iterator();
			while( i.hasNext() )
			{
				WebServiceDescriptor desc = (WebServiceDescriptor) i.next();
				add( desc );
			}
		}
	}

	/**
	 * Returns the live values view of the map, which is unordered because it is a HashMap.
	 */
	public Collection<WebServiceDescriptor> getDescriptors()
	{
		return m_descriptors.values();
	}

	public WebServiceDescriptor getDescriptor(QName fname)
	{
		return m_descriptors.get(fname);
	}

// -------------------------------------------
//			Helper methods
// -------------------------------------------

	private static List<CharArrayReference> makeAbsolute( QueryRuntime queryRuntime, List<CharArrayReference> locations )
		throws TLException
	{
		CharArrayReference uri;
		if( locations != null )
		{
			for( int i=0, n=locations.size(); i<n; i++ )
			{
				uri = locations.get(i);
				CharArrayReference x = makeAbsolute( queryRuntime, uri );
				if( uri != x )
					locations.set( i, x );
			}
		}
		return locations;
	}

	/**
	 * An absolute URI is returned as the same reference, which is what the list version relies on
	 * to skip unchanged entries.
	 */
	private static CharArrayReference makeAbsolute( QueryRuntime queryRuntime, CharArrayReference uri )
		throws TLException
	{
		if( URI.isRelative(uri) )
		{
			uri = (new URI( queryRuntime, uri )).getURI();
		}
		return uri;
	}
}
