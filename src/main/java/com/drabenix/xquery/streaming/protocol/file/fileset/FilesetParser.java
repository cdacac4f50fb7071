/*
 * Parses a fileset XML description into a FilesetIterator, driven by the state tables this class
 * hands to the SemtexParser base class. The start of the fileset element creates the iterator and
 * can filter it by file extension. It then returns the iterator, so each nested include or exclude
 * element gets it as context and adds a directory to it. The fileset's optional base is kept
 * across those children and put in front of every dir value through a reused string buffer. When
 * the fileset element ends, the iterator is stored and getFilesetIterator can return it.
 */
package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.streaming.protocol.file.ExtensionFilter;
import com.drabenix.xquery.streaming.protocol.file.ExtensionsFilter;
import com.drabenix.xquery.streaming.protocol.file.FileFactoryImpl;

import java.io.FileFilter;
import java.io.InputStream;
import java.io.Reader;

public class FilesetParser extends SemtexParser
{
	private CharArraySequence m_sequence;
	private final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

    public FilesetParser() {
        init();
    }

    public FilesetParser(ParserContext context) {
        super(context);
        init();
    }

    public FilesetParser(InputStream in) {
        super(in);
        init();
    }

    public FilesetParser(InputStream in, ParserContext context) {
        super(in, context);
        init();
    }

    public FilesetParser(Reader r) {
        super(r);
        init();
    }

    public FilesetParser(Reader r, ParserContext context) {
        super(r, context);
        init();
    }
	
	private void init() {
		m_sequence = new CharArraySequence();
	}

	protected int[] getStartStates() {
		return START_STATE;
	}

	protected int[][] getStateMachine() {
		return STATE_MACHINE;
	}

    protected Object startElementAction(QName qn, CharArrayReference localName,
                                        Attributes atts, boolean emptyStartTagResolved,
                                        int stateId, Object context) throws Exception
	{
		FilesetIterator iter = null;
		switch (stateId) {
			case 0: //fileset
				CharArrayReference extensions = atts.getValue(QNAME_EXTENSIONS);
				CharArrayReference base = atts.getValue(QNAME_BASE);
				if (base != null) {
					// The base is deep-copied into m_base so that getDirectory can still use it
					// while the nested include and exclude elements are handled.
					m_base = base.copy(true);
					// The buffer is created only once, seeded with the first base seen;
					// getDirectory cuts it back to m_base's length before each use.
					if (m_stringBuffer == null) {
						m_stringBuffer = new UnsyncStringBuffer().append(m_base);
					}
				}
				else {
					// Without a base, dir values pass through getDirectory unchanged.
					m_base = null;
				}
				// The iterator starts with no directories; the include and exclude children add
				// them through the context it becomes.
				iter = new FilesetIterator(new FileFactoryImpl(), null, null);
                FileFilter filter = null;
				if (extensions != null) {
    				// One token gives an ExtensionFilter and two or more give an ExtensionsFilter
    				// holding each of them. For example, a value with two tokens adds the first
    				// before the loop and the second inside it. Each token is released once it has
    				// been added, and the last one is released after the branch.
    				CharArrayReferenceTokenizer tk = new CharArrayReferenceTokenizer(extensions);
    				if (tk.hasMoreTokens()) {
    					CharArrayReference token = tk.nextToken();
    					if (tk.hasMoreTokens()) {
    						ExtensionsFilter ef = new ExtensionsFilter();
    						filter = ef;
    						ef.add(token);
    						do {
    							token.release();
    							token = tk.nextToken();
    							ef.add(token);
    						} while (tk.hasMoreTokens());
    					}
    					else {
    						filter = new ExtensionFilter(token);
    					}
    					if (token != null) {
    						token.release();
    					}
    				}
				}
                // No filter is applied when the extensions attribute is absent or yields no
                // tokens.
                if (filter != null) {
                    iter.applyFilter(filter);
                }
    			break;

			// The context is the iterator returned by the enclosing fileset. Any element here not
			// named include is treated as exclude, and recursive defaults to false.
			case 1: //include or exclude
				CharArrayReference dir = atts.getValue(QNAME_DIR);
				boolean recursive = getRecursive(atts.getValue(QNAME_RECURSIVE));
	            dir = getDirectory(dir);
	            FilesetIterator parent = (FilesetIterator)context;
	            if (qn.getLocalName().equals("include")) {
	            	parent.include(dir, recursive);
	            }
	            else {
	            	parent.exclude(dir, recursive);
	            }
	            break;
	            
	        default:
	        	throw new RuntimeException();
		}
        // Only the fileset case returns an iterator; include and exclude return null.
        return iter;
    }
	
	protected void endElementAction(CharArrayReference namespace,
                                    QName name,
                                    int stateId,
                                    Object content,
                                    Object context) throws Exception
	{
		switch(stateId) {
			case 0:
				// getFilesetIterator returns null until this point is reached.
				m_filesetIterator = (FilesetIterator)context;
				break;

			case 1:
				break;
	            
			default:
				throw new RuntimeException();
		}
	}

    protected void textAction(char[] text,
                              int start,
                              int length,
                              boolean ignorableWhiteSpace, int stateId,
                              Object content,
                              Object context) throws Exception
	{
		switch(stateId) {
			// Text is ignored in both known states; any other state id throws.
			case 0: case 1:
				break;
	            
			default:
				throw new RuntimeException();
		}
	}
	
	/**
	 * All element and attribute names are registered, but only the four attribute QNames are kept,
	 * for attribute lookup.
	 */
	protected void setup() {
		//interned strings
		getQName(null, new CharString("*"));
		getQName(null, new CharString("fileset"));
		getQName(null, new CharString("include"));
		getQName(null, new CharString("exclude"));
		QNAME_BASE =  getQName(null, new CharString("base"));
		QNAME_EXTENSIONS = getQName(null, new CharString("extensions"));
		QNAME_DIR = getQName(null, new CharString("dir"));
		QNAME_RECURSIVE = getQName(null, new CharString("recursive"));
	}

	private QName QNAME_BASE;
	private QName QNAME_EXTENSIONS;
	private QName QNAME_DIR;
	private QName QNAME_RECURSIVE;
	
	private FilesetIterator m_filesetIterator;
	private UnsyncStringBuffer m_stringBuffer;
	private CharArrayReference m_base;
	private XSBoolean m_boolean = new XSBoolean();
	
	public final FilesetIterator getFilesetIterator() {
	    return m_filesetIterator;
	}
	
	/**
	 * Reads recursive as xs:boolean through the reused m_boolean. An absent attribute gives false;
	 * an invalid value is reported through error and, if that returns, false is kept.
	 */
	private boolean getRecursive(CharArrayReference recursive) throws TLException {
		boolean rec = false;
    	if (recursive != null) {
    		m_boolean.attach(recursive);
    		if (m_boolean.validate()) {
    			rec = m_boolean.getBooleanValue();
    		}
    		else {
    			error(ValidationConstraint.simpleTypeValidation("attribute recursive",
    										recursive.toString(), "xs:boolean"));
    		}
    	}
    	return rec;
	}
	
	/**
	 * Builds base, slash and dir in m_stringBuffer. First it removes everything past the base's
	 * length, which drops the previous dir, then adds '/' unless the buffer is empty or already
	 * ends in one. For example, base "in" with dir "a" gives "in/a", and a following dir "b" first
	 * trims back to "in" and then gives "in/b". A missing dir is reported through error and null
	 * is returned if error returns.
	 */
	private CharArrayReference getDirectory(CharArrayReference dir) throws TLException {
    	if (dir != null) {
    		if (m_base != null) {
    			assert m_stringBuffer != null;
    			m_stringBuffer.deleteLast(m_stringBuffer.length() - m_base.length());
    			if (m_stringBuffer.length() > 0) {
    				if (m_stringBuffer.charAt(m_stringBuffer.length() - 1) != '/') {
    					m_stringBuffer.append('/');
    				}
    			}
    			dir = m_stringBuffer.append(dir);
    		}
    	}
    	else {
            error(ValidationConstraint.missingAttribute("dir", "include|exclude"));
    	}
    	return dir;
	}
	
	//state machine
	private static final int[] START_STATE = new int[] {2, 0};
	public static final int[][] STATE_MACHINE = new int[][] {
		{-1,        -1,        -1,         -1,        -1        },
		{-1,        -1,        -1,         -1,        -1        },
		{-1,        -1,        -1,         1,         1         },
		{-1,        -1,        -1,         -1,        -1        },
		{-1,        -1,        -1,         -1,        -1        },
	};
	
}
