/*
 * Writes an XML description of a web service library's functions into an output sequence: a
 * functions root declaring two namespace prefixes, one function element per descriptor, and under
 * it an arguments element per instance and port that carries the return type, the port and each
 * argument's name and type. generateDescription walks the library and hands each descriptor to
 * generateFunctionDescription. It threads a running node identifier through, so every stored node
 * takes the next number. One scratch buffer is shared for the text built along the way.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Iterator;

public class WSDLDescription {
   private final QueryRuntime m_queryRuntime;
   /**
    * The same names as NAME_TABLE, in the same order, each being the QName returned by the
    * runtime's name table; the index constants select from this array.
    */
   private final QName[] m_names;

   /**
    * Set on each generateDescription call and written through by generateFunctionDescription, so
    * it holds the sequence of the latest call.
    */
   private OutputSequence m_outputSequence;

   private final WebServiceLibrary m_webServiceLibrary;

   /**
    * Positions in NAME_TABLE and m_names; entries 2 and 4 have no constant here, and reordering
    * the table shifts what every constant selects.
    */
   private static final int FUNCTIONS = 0;
   private static final int FUNCTION = 1;
   private static final int NAME = 3;
   private static final int PORT = 5;
   private static final int ARGUMENTS = 6;
   private static final int RETURNS = 7;
   private static final int ARGUMENT = 8;
   private static final int TYPE = 9;
   
   private static final QName[] NAME_TABLE = {
      new QName(null, "functions"),
      new QName(null, "function"),
      new QName(null, "namespace"),
      new QName(null, "name"),
      new QName(null, "ports"),
      new QName(null, "port"),
      new QName(null, "arguments"),
      new QName(null, "returns"),
      new QName(null, "argument"),
      new QName(null, "type")
   };

   /**
    * webServiceLibrary may be null, in which case generateDescription writes only the root element
    * and its namespace declarations.
    */
   public WSDLDescription(QueryRuntime queryRuntime, WebServiceLibrary webServiceLibrary) {
      assert (queryRuntime != null) : "WSDLDescription::WSDLDescription(): queryRuntime is null.";

      m_queryRuntime = queryRuntime;
      m_webServiceLibrary = webServiceLibrary;

      m_names = new QName[NAME_TABLE.length];
      QNameTable nameTable = m_queryRuntime.getNameTable();
      for (int index = 0; index < NAME_TABLE.length; index++) {
         // Each name is registered with the runtime's name table, and the QName that call returns
         // is kept for output.
         m_names[index] = nameTable.add(NAME_TABLE[index]);
      }
   }

   public void generateDescription(OutputSequence outputSequence) throws TLException {
      m_outputSequence = outputSequence;

      // The fourth store argument is the nesting level, as the values show: 0 for this root, 1 for
      // its namespaces and function elements, up to 4 for argument attributes. Identifiers start
      // at 1, so the root gets 1 and the two declarations get 2 and 3.
      int identifier = 0;
      m_outputSequence.storeElement(++identifier, null, m_names[FUNCTIONS], 0, null, false);
      m_outputSequence.storeNamespace(++identifier, Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
      m_outputSequence.storeNamespace(++identifier, Namespaces.XS_PREFIX, Namespaces.XS_URI, 1, null, true);

      // One scratch buffer is reused for every text built below; each use clears it first, so
      // earlier text doesn't carry over.
      UnsyncStringBuffer portNames = new UnsyncStringBuffer();
      if (m_webServiceLibrary != null) {
         for (Iterator iterator = m_webServiceLibrary.iterator(); iterator.hasNext(); ) {
            portNames.clear();
            // Each function continues from the last identifier used, so identifiers stay unique
            // across functions.
            identifier = generateFunctionDescription(identifier, (WebServiceDescriptor)iterator.next(), portNames);
         }
      }
      // Marks the sequence finished after the last function, also when the library is null or
      // empty.
      m_outputSequence.setComplete();
   }

   /**
    * The identifier is passed by value; the last identifier used is returned to the caller.
    */
   private int generateFunctionDescription(int identifier, WebServiceDescriptor webServiceDescriptor, UnsyncStringBuffer portNames) throws TLException {
      // Trace for a prefixed function whose single instance has no ports and two arguments,
      // starting from 3: function 4, namespace 5, name 6, arguments 7, returns 8, then 9 to 11 and
      // 12 to 14 for each argument element with its name and type, so 14 is returned.
      m_outputSequence.storeElement(++identifier, null, m_names[FUNCTION], 1, null, false);

      QName descriptorName = webServiceDescriptor.getName();
      CharArrayReference prefix = webServiceDescriptor.getPrefix();
      CharArrayReference namespaceURI = descriptorName.getNamespaceURI();
      XQueryExpression lexicalName = webServiceDescriptor.getLexicalName();

      // With a prefix, the prefix is declared on the function element so the lexical name can be
      // resolved; without one, the name is written in Clark form, {namespace-uri}local.
      if (prefix != null) {
         m_outputSequence.storeNamespace(++identifier, prefix, namespaceURI, 2, null, true);
         m_outputSequence.storeAttribute(++identifier, null, m_names[NAME], lexicalName, 2, null, null, true);
      } else {
         m_outputSequence.storeAttribute(++identifier, null, m_names[NAME], descriptorName.getClarkForm(), 2, null, null, true);
      }

      WebServiceDescriptor.WSDInstance instance;
      NamedSequenceType[] arguments;
      SequenceType returns;
      Iterator ports;
      Iterator instances = webServiceDescriptor.instances();
      while (instances.hasNext()) {
         instance = (WebServiceDescriptor.WSDInstance)instances.next();
         arguments = instance.getArguments();
         returns = instance.getReturnType();

         ports = instance.ports();
         // An instance with ports gets one arguments element per port, each repeating the same
         // returns type and argument list and adding a port attribute; an instance without ports
         // gets a single block with no port attribute.
         if (ports.hasNext()) {
            while (ports.hasNext()) {
               m_outputSequence.storeElement(++identifier, null, m_names[ARGUMENTS], 2, null, false);

               portNames.clear();
               m_outputSequence.storeAttribute(++identifier, null, m_names[RETURNS], returns.toString(m_queryRuntime, portNames), 3, null, null, true);

               m_outputSequence.storeAttribute(++identifier, null, m_names[PORT], ((QName)ports.next()).getClarkForm(), 3, null, null, true);
               for (int index = 0; index < arguments.length; index++) {
                  SequenceType argument = arguments[index];
                  CharArrayReference name = argument.getAlias();
                  // Unnamed arguments are named by position from zero, so the third argument, if
                  // it has no alias, is written as arg2.
                  if (name == null) {
                     portNames.clear();
                     portNames.append("arg");
                     portNames.append(index);
                     name = portNames;
                  }

                  m_outputSequence.storeElement(++identifier, null, m_names[ARGUMENT], 3, null, true);
                  m_outputSequence.storeAttribute(++identifier, null, m_names[NAME], name, 4, null, null, true);

                  // Cleared so the type text built by toString doesn't follow the generated
                  // argument name in the buffer.
                  portNames.clear();
                  m_outputSequence.storeAttribute(++identifier, null, m_names[TYPE], argument.toString(m_queryRuntime, portNames), 4, null, null, true);
               }
            }
         } else {
            m_outputSequence.storeElement(++identifier, null, m_names[ARGUMENTS], 2, null, false);

            portNames.clear();
            m_outputSequence.storeAttribute(++identifier, null, m_names[RETURNS], returns.toString(m_queryRuntime, portNames), 3, null, null, true);

            for (int index = 0; index < arguments.length; index++) {
               SequenceType argument = arguments[index];
               CharArrayReference name = argument.getAlias();
               if (name == null) {
                  portNames.clear();
                  portNames.append("arg");
                  portNames.append(index);
                  name = portNames;
               }

               m_outputSequence.storeElement(++identifier, null, m_names[ARGUMENT], 3, null, true);
               m_outputSequence.storeAttribute(++identifier, null, m_names[NAME], name, 4, null, null, true);

               portNames.clear();
               m_outputSequence.storeAttribute(++identifier, null, m_names[TYPE], argument.toString(m_queryRuntime, portNames), 4, null, null, true);
            }
         }
      }
      return identifier;
   }
}
