package com.drabenix.xquery.semantic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class describing a given type of semantic information
 * within the query engine.
 */
public final class SemanticInfo
    {
    private static final QNameTable NAMES = new QNameTable();
    private static final Map<QName, SemanticInfo> REGISTERED = new HashMap<QName, SemanticInfo>();
    
    private final QName m_name;
    private final CharArrayReference m_description;
    private final Class<?> m_annotationClass;
    
    // prevent construction
    private SemanticInfo(String namespace,
                         String localName,
                         String description,
                         Class<?> annotationClass)
        {
        // The name comes from the shared NAMES table, so equal namespace and local name yield the
        // same QName used as the registry key.
        m_name = NAMES.get(namespace, localName);
        m_description = new CharString(description);
        m_annotationClass = annotationClass;
        }

    /**
     * Returns the instance registered for a given name, creating it if needed.
     * 
     * @param namespace the semantic namespace
     * @param localName the local name of the semantic
     * @param description a short description
     * @param annotationClass the annotation class
     */
    public static synchronized SemanticInfo getInstance(String namespace, 
                                                        String localName, 
                                                        String description,
                                                        Class<?> annotationClass)
        {
        // Interning first lets the lookup use the QName as the map key; a second call with the
        // same name returns the first instance and ignores its description and annotation class.
        QName name = NAMES.get(namespace, localName);
        SemanticInfo instance = REGISTERED.get(name);
        if (instance == null)
            {
            instance = new SemanticInfo(namespace, localName, description, annotationClass);
            REGISTERED.put(name, instance);
            }
        
        return instance;
        }

    /**
     * List all possible semantic information.
     * 
     * @return      the list of all possible semantic information
    */
    public static synchronized Collection<SemanticInfo> list()
        {
        // A copy is returned so callers can iterate without holding the lock while other threads
        // register new entries.
        return new ArrayList<SemanticInfo>(REGISTERED.values());
        }

    /**
     * Returns the unique identifier of the name of this semantic.
     * 
     * @return the unique identification code
     */
    public final int getUniqueId()
        {
        // The id belongs to the QName, so it is unique per namespace and local name, not per
        // description.
        return m_name.getUniqueId();
        }
    
    /**
     * Returns the name of the semantic element.
     * 
     * @return the name of the semantic element.
     */
    public final QName getName()
        {
        return m_name;
        }

    /**
     * Returns the description.
     * 
     * @return the description.
     */
    public final CharArrayReference getDescription()
        {
        return m_description;
        }
    
    /**
     * Returns the class of annotation expected by the semantic.
     * 
     * @return the annotation class
     */
    public final Class<?> getAnnotationClass()
        {
        return m_annotationClass;
        }
    }
