/*
 * Function declaration inside a user-defined module that compiles each call site into a UDMCall
 * plan node. Construction checks that the function lives in the module's declared target namespace
 * and reports a static error otherwise. translate picks the first instance whose signature fits
 * the call's argument providers, rejects an unknown schema return type and adds the call node to
 * the plan, while getExecutionPlans builds one plan per instance.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

public class UDMFunctionDefinition extends FunctionDefinition {

    /**
     * Module passed on to every UDMCall built by translate.
     */
    private UserDefinedModule m_module;

    public UDMFunctionDefinition(
        XQueryArtifact location,
        QName functionName,
        List<ArgumentVariable> parameters,
        Sequence body,
        SequenceType returnType,
        UserDefinedModule xqueryModule,
        int pass)
        throws TLException {
        super(location, functionName, parameters, body, returnType, true, pass);
        m_module = xqueryModule;
        // Runs after the superclass constructor has set the name, which the check reads.
        checkTargetNamespace();
    }

    public Provider translate(
        ExecutionPlan plan,
        ArgumentList args,
        Provider[] arguments,
        SequenceType returnType,
        Provider dynamicContext)
        throws TLException {
        // Find a matching signature
        FDInstance fd = null;
        FunctionCallExpression src = args.getOwner();
        // The first matching instance wins; its return type, not the caller's, is given to the
        // call node.
        for (FDInstance i : m_instances) {
            if (i.signatureMatches(arguments)) {
                fd = i;
                break;
            }
        }
        assert fd != null : "UDMFunctionDefinition.translateArgs(): Unable to find a matching signature";

        // A void return has no item type to check; a named schema type that the static context
        // cannot resolve throws an unknown-type error.
        if (!SequenceType.VOID.equals(returnType)) {
            QName schemaType = returnType.getItemType().getTypeName();
            if (schemaType != null) {
                if (ItemTypeFactory.lookupType(StaticContext.getInstance(), schemaType) == null)
                    throw TypeException.unknownType(schemaType.toString());
            }
        }
        // The call gets the call expression's local name, which UDMCall uses to look up the
        // function's signatures in the module.
        return (Provider) plan.add(
            new UDMCall(
                src.getLexicalValue(),
                m_implementor,
                m_implementation,
                arguments,
                fd.getReturnType(),
                m_module,
                src.getName().getLocalName()));
    }

    /**
     * @return execution plans for the child instances of this function definition.
     */
    public UDFExecutionPlan[] getExecutionPlans(StaticContext context, CharArrayReference path)
        throws TLException {
        assert (context.getErrorCount() == 0) : "UDMFunctionDefinition.getExecutionPlans: Plan generation should not occur when there are errors";
        // Plans come out in the same order as the instances.
        List l = new ArrayList();
        for (FDInstance i : m_instances) {
            l.add(i.createExecutionPlan(path));
        }
        UDFExecutionPlan[] plans = new UDFExecutionPlan[l.size()];
        l.toArray(plans);
        return plans;
    }

    public void resolve() throws TLException {
    }

    //Ensures that we are declaring functions in the same namespace
    //as the target namespace IF the target namespace has been declared,
    //otherwise it's a legal "local" function.
    private void checkTargetNamespace() throws TLException {
        StaticContext env = StaticContext.getInstance();
        CharArrayReference targetNamespace = env.getModuleNamespace();
        // Without a declared module namespace any function is accepted; otherwise a missing or
        // different namespace is recorded as an error rather than thrown.
        if (targetNamespace != null) {
            CharArrayReference functionNamespace = this.getName().getNamespaceURI();
            if (functionNamespace == null || !functionNamespace.equals(targetNamespace)) {
                env.error(
                    StaticException.moduleNamespaceMismatch("declare function " + this.getName()));
            }
        }
    }

}
