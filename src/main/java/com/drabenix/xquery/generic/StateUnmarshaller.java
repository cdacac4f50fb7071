package com.drabenix.xquery.generic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.common.MetaNode;

import java.io.InputStream;
import java.io.Reader;

public class StateUnmarshaller extends SemtexParser
{
	private final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

	/**
	 * The text being parsed currently.
	 */
	private CharArraySequence m_sequence;

	private QName QNAME_PARENT;
	private QName QNAME_HANDLE;
	
	private QName QNAME_NAME_TEST;
	private QName QNAME_KIND_TEST;
	private QName QNAME_AXIS_TYPE;

	private QNameTable m_nameTable;
	private GenericSchemaDefinition m_schema;

	/**
	 * Creates a new StateUnmarshaller.
	 */
	public StateUnmarshaller()
	{
		super();
		init();
	}

	/**
	 * Creates a new StateUnmarshaller.
	 *
	 * @param context the new parser context.
	 */
	public StateUnmarshaller( ParserContext context )
	{
		super( context );
		init();
	}

	/**
	 * Creates a new StateUnmarshaller.
	 *
	 * @param stream the stream to be read from.
	 */
	public StateUnmarshaller( InputStream stream )
	{
		super( stream );
		init();
	}

	/**
	 * Creates a new StateUnmarshaller.
	 *
	 * @param stream the stream to be read from.
	 * @param context the new parser context.
	 */
	public StateUnmarshaller( InputStream stream, ParserContext context )
	{
		super( stream, context );
		init();
	}

	/**
	 * Creates a new StateUnmarshaller.
	 *
	 * @param reader the reader to be read from.
	 */
	public StateUnmarshaller( Reader reader )
	{
		super( reader );
		init();
	}

	/**
	 * Creates a new StateUnmarshaller.
	 *
	 * @param reader the reader to be read from.
	 * @param context the new parser context.
	 */
	public StateUnmarshaller( Reader reader, ParserContext context )
	{
		super( reader, context );
		init();
	}

	private void init()
	{
		m_sequence = new CharArraySequence();
	}

	/**
	 * Gets the currently-selected start states.
	 *
	 * @return the currently-selected start states.
	 */
	protected int[] getStartStates()
	{
		return START_STATE;
	}

	/**
	 * Gets the current state machine.
	 *
	 * @return the current state machine.
	 */
	protected int[][] getStateMachine()
	{
		return STATE_MACHINE;
	}

	/**
	 * The current action taken at the start of an element.
	 *
	 * @param name the element name.
	 * @param prefix the element prefix.
	 * @param attributes the element attributes.
	 * @param isEmpty true if this is an empty (&lt;tag /&gt;) element.
	 * @param state the current state.
	 * @param data the current data.
	 * @return the updated data.
	 */
	protected Object startElementAction(QName name, CharArrayReference prefix, Attributes attributes, boolean isEmpty, int state, Object data) throws Exception
	{
		Object newData = null;

        switch ( state )
        {
			case START 	      :
				break;
			case GENERIC_NODE :
				CharArrayReference parent    = attributes.getValue(QNAME_PARENT);
				CharArrayReference nameTest  = attributes.getValue(QNAME_NAME_TEST);
				CharArrayReference axisType  = attributes.getValue(QNAME_AXIS_TYPE);
				CharArrayReference kindTest  = attributes.getValue(QNAME_KIND_TEST);
				CharArrayReference handle    = attributes.getValue(QNAME_HANDLE);

				MetaNode parentNode = null;
				if(parent != null) 
				{
					// The parent must already have been added, since it is looked up by its
					// handle; a parent listed after its child is not found.
					int parentHandle = SimpleIntParser.parseInt(Strings.trim(parent));
					parentNode       = m_schema.getMetaNode(parentHandle);  

					assert parentNode != null : "StateUnmarshaller::GENERIC_NODE(): parent is null.";
				}
				
				QName   nametest = null;
				if(nameTest != null) 
				{
					nametest = resolveExpandedName(Strings.trim(nameTest));
				}
				
				int _kindtest = 0;
				if(kindTest != null) 
				{
					// The kind-test value is parsed untrimmed, unlike parent and name-test, and
					// defaults to 0 when the attribute is absent.
					_kindtest = SimpleIntParser.parseInt(kindTest);
				}
				
				// The axis-type attribute has no null check, so every generic-node element must
				// carry it; the schema assigns the returned handle in the order nodes are added.
				int outHandle = m_schema.add( parentNode, nametest, null, SimpleIntParser.parseInt(axisType), _kindtest ); 

				// The handle recorded in the document must equal the one the schema assigns now,
				// so generic-node elements have to appear in the same order they were written in.
				assert SimpleIntParser.parseInt(handle) == outHandle : "StateUnmarshaller::GENERIC_NODE(): handles out of sync.";
				
				break;
			default           :
				// Only START and GENERIC_NODE are expected; any other state means the state
				// machine and this switch disagree.
				throw new RuntimeException(); //Should never happen.
        }

        return ( newData );
	}

	/**
	 * The current action taken at the end of an element.
	 *
	 * @param prefix the element prefix.
	 * @param name the element name.
	 * @param state the current state.
	 * @param data the current data.
	 * @param newData the updated data.
	 */
	protected void endElementAction( CharArrayReference prefix, QName name, int state, Object data, Object newData ) throws Exception
	{
		switch ( state )
        {
			case START     :
			case GENERIC_NODE :
				break;
			default        :
				throw new RuntimeException(); //Should never happen.
        }
		
	}

	/**
	 * The current action taken when text is processed.
	 *
	 * @param text the array of text. Do not change its contents.
	 * @param start the offset of the text to be processed.
	 * @param len the length of text to be processed.
	 * @param ignoreable true if the text is ignorable.
	 * @param state the current state.
	 * @param data the current data.
	 * @param newData the updated data.
	 */
	protected void textAction( char[] text, int start, int len, boolean ignoreable, int state, Object data, Object newData ) throws Exception
	{
		switch ( state )
        {
			case START     :
			case GENERIC_NODE :
				break;
			default        :
				throw new RuntimeException(); //Should never happen.
        }
	}

    /**
     * Handles initialization of metadata prior to parsing.
     */
    protected void setup()
    {
		// Names are registered in a fixed order before parsing; the state machine columns appear
		// to follow this order, so changing it may shift which element reaches GENERIC_NODE.
		getQName( null, new CharString( "*" ) );
		getQName( null, new CharString( "nodes" ) );
		getQName( null, new CharString( "generic-node" ) );
	    
		QNAME_PARENT = getQName( null, new CharString( "parent" ) );
		QNAME_HANDLE = getQName( null, new CharString( "handle" ) );
		
		QNAME_NAME_TEST = getQName( null, new CharString( "name-test" ) );
		QNAME_KIND_TEST = getQName( null, new CharString( "kind-test" ) );
		QNAME_AXIS_TYPE = getQName( null, new CharString( "axis-type" ) );
    }

	/**
	 * This constructor does not call init(), so m_sequence stays null; it is the only one that
	 * sets the name table and schema used by GENERIC_NODE and resolveExpandedName.
	 */
	public StateUnmarshaller(final QNameTable qNameTable, final GenericSchemaDefinition schema) 
	{
		m_nameTable = qNameTable;
		m_schema    = schema;
	}

	protected QName resolveExpandedName( CharArrayReference expandedName )
	{
		assert expandedName != null : "StateUnmarshaller::resolveExpandedName(): expandedName is null.";
		// An expanded name starting with '{' is split into namespace and local part, e.g.
		// "{urn:a}b" gives namespace "urn:a" and local name "b"; any other text is a local name
		// with no namespace.
		if ( expandedName.charAt( 0 ) == '{' )    //Clark Form  opening brace.
		{    
			int p = expandedName.indexOf('}');    //Clark Form  closing brace.
			return(m_nameTable.get( expandedName.getSubSequence( 1, p ), expandedName.getSubSequence( p + 1, expandedName.length() ) ));
		}
		else
		{
			return( m_nameTable.get( null, expandedName ));
		}
    }
	
	
	private static final int START = 0;
	private static final int GENERIC_NODE = 1;
	/**
	 * The parser begins in row 2 of STATE_MACHINE, whose only valid transition goes to
	 * GENERIC_NODE; every other transition is -1.
	 */
	private static final int[] START_STATE = { 2, 0 };
	public static final int[][] STATE_MACHINE = {
		{ -1, -1, -1, -1 },
		{ -1, -1, -1, -1 },
		{ -1, -1, -1, GENERIC_NODE },
		{ -1, -1, -1, -1 }
	};

}
