/*
 * A query program bound to one QueryEnvironment, which supplies its names, queriables, base URI,
 * in-scope schemas, options and writeables. Ids passed to the getters index the environment's
 * QName table and queriable list, except in getDynamicBinding, which maps a local QName id to the
 * binding held by the DynamicContext singleton, matched by namespace URI and local name.
 * getProgramQueryRuntime wraps an incoming runtime so that work done for the module uses the
 * environment's tables, and getProxy builds the module's IO sequence on that wrapper.
 * setQueryEnvironment must be called before any getter, since each one dereferences the field.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.common.DelegatingQueryRuntime;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.module.userdefined.UDMProxiedIOSequence;

// Query program of a user-defined module; names, queriables and schemas come from its query environment.
public abstract class UDMQueryProgram extends QueryProgram
  {
    public static final ClassInfo CLASS = new ClassInfo(UDMQueryProgram.class);
    /**
     * Null until setQueryEnvironment is called; nothing else assigns it.
     */
    private QueryEnvironment m_queryEnvironment;

    public UDMQueryProgram ()
      {
      }

    public void setQueryEnvironment(QueryEnvironment queryEnvironment)
      {
        m_queryEnvironment = queryEnvironment;
      }

    public QName getQName (int id)
      {
        return m_queryEnvironment.getQNameTable().get(id);
      }

    public QueriableReference getQueriableReference (int id)
      {
        return m_queryEnvironment.getQueriable(id);
      }

    public DynamicQueriable getDynamicQueriable (int id)
      {
        // Casts the referenced queriable to DynamicQueriable, so a queriable of another class
        // throws ClassCastException, and calls newInstance with this program on every call.
        return ((DynamicQueriable)m_queryEnvironment.getQueriable(id).getQueriable()).newInstance(this);
      }

    public ExternalVariableFactory.ExternalVariableImpl getDynamicBinding (int id)
    throws TLException
      {
        // The name is resolved from the module's table, and the binding itself is looked up by the
        // matching global id in the shared DynamicContext.
        QName q = m_queryEnvironment.getQNameTable().get(id);
        // DynamicContext looks names up by String, so both parts of the QName are converted from
        // CharArrayReference.
        String namespaceURI = q.getNamespaceURI().toString();
        String localName = q.getLocalName().toString();
        // The name as DynamicContext holds it gives the id of the binding there.
        int globalId = DynamicContext.getInstance().getQName(namespaceURI, localName).getUniqueId();
        return DynamicContext.getInstance().getDynamicBinding(globalId);
      }

    public Queriable getQueriable (int id)
      {
        return m_queryEnvironment.getQueriable(id).getQueriable();
      }

    public QueryEnvironment getQueryEnvironment ()
      {
        return m_queryEnvironment;
      }

    public ProxiedIOSequence getProxy (QueryRuntime queryRuntime)
      {
        return UDMProxiedIOSequence.createUDMIOSequence(getProgramQueryRuntime(queryRuntime));
      }

    public QueryRuntime getProgramQueryRuntime(final QueryRuntime queryRuntime)
      {
        // The anonymous runtime reads m_queryEnvironment on each call, so it follows whatever
        // environment is set on this program at that moment; calls not overridden here are handled
        // by DelegatingQueryRuntime around the incoming runtime.
        return new DelegatingQueryRuntime(queryRuntime)
          {
            public QNameTable getNameTable()
              {
                return m_queryEnvironment.getQNameTable();
              }

            // Options of the incoming query runtime take precedence over those of the execution context.
            public CharArrayReference getOption(QName name)
              {
                CharArrayReference result = queryRuntime.getOption(name);
                if(result != null)
                  {
                    return result;
                  }
                else
                  {
                    return m_queryEnvironment.getExecutionContext().getOption(name);
                  }
              }

            // The module's base URI, taken from the query environment.
            public CharArrayReference getBaseURI()
              {
                return m_queryEnvironment.getBaseURI();
              }

            public ValidationDocument getInScopeSchemas()
              {
                return m_queryEnvironment.getInScopeSchemas();
              }

            public Queriable getQueriable(CharArrayReference uri)
              {
                return m_queryEnvironment.getQueriableReference(uri).getQueriable();
              }

            public Writeable getWriteable (CharArrayReference uri) throws TLException
              {
                // Passes this wrapper, not the incoming runtime, to the execution context.
                return m_queryEnvironment.getExecutionContext().getWriteable(this, uri);
              }

            public Queriable getVirtualQueriable()
              {
                // The virtual queriable is the entry at index 0 of the environment's queriable
                // list.
                return m_queryEnvironment.getQueriable(0).getQueriable();
              }
          };
      }
  }
