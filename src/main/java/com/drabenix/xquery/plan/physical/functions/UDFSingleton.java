package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Converts a value to the given data type, producing an empty value
 * when there is none.
 */
public class UDFSingleton extends AbstractPhysicalStep {
	private final Provider m_provider;
	private int m_dataType;
	private final boolean m_hasArgument;

	public UDFSingleton(Provider provider, int dataType, boolean hasArgument){
		m_provider=provider;
		m_dataType=dataType;
		m_hasArgument=hasArgument;
	}//end UDFSingleton(Provider,int,boolean)

	@Override
	protected ByteCodeOutputStream render(CompilerCache cache,ByteCodeOutputStream code){
		int skip;
		// Target variable shared by the cast and the empty-value paths.
		VarReference result=VarReference.create(m_dataType,cache);
		// When the value itself is on the stack, it is tested with IS_EMPTY; otherwise the stack
		// holds a status that is checked directly.
		if(m_hasArgument||m_provider.isSingleton()){
			code.dup();
			code.invoke(XMLTypes.IS_EMPTY);//<-is empty
			skip=code.ifNotEqualToZero();
		}//end if()
		else{
			// A zero status means no item, and the typed value is read only when an item exists.
			skip=code.ifEqualToZero();
			code.invoke(XMLTypes.GET_TYPED_VALUE);//<-get typed value at argument
		}//end else			
		//check if arg-type implements output type
		if(AnalysisTools.conformDataType(m_provider.getType(),m_dataType,StaticContext.getInstance())&&
		(!AnalysisTools.isUntyped(m_provider.getType()))){
			//found output type:
			code.checkCast(getLexicalForm(),XMLTypes.getClassInfo(m_dataType));
		}//end if()
		else{
			//apply xquery-conversion to construct output from argument
			code.load(result);
			// Rearranges the stack to target, target, value so the cast writes into the target and
			// one copy remains as the result.
			code.dupX1();
			code.swap();
			code.invokeXQueryCast(getLexicalForm());			
		}//end else
		int join=code.jumpTo();
		code.land(skip);
		// Drops the value, or the operand left for the test, before yielding the empty target.
		code.pop();//executed if the value is empty
		code.load(result);
		code.dup();
		code.invoke(XMLTypes.MAKE_EMPTY);//<-empty value
		code.land(join);//execution rejoins here after execution of first branch
		return code;
	}//end render(CompilerCache,ByteCodeOutputStream)

	@Override
	public void render(QNameTable nameTable,OutputSequence outputSequence,int depth)throws TLException{
		outputSequence.storeElement(0,Physical.NAMESPACE_PREFIX,
									nameTable.get("http://www.rainingdata.com/xquery/physical-plan","udf-singleton"),
									depth,null,true);
	}//end render(QNameTable,OutputSequence,int)

	public short getStackUsage(){
		return 0;
	}//end getStackUsage()
	
	public short getStackNetUsage(){
		// Net effect of -1: this step consumes one stack slot overall.
		return -1;
	}//end getStackNetUsage()	
	
}//end UDFSingleton
