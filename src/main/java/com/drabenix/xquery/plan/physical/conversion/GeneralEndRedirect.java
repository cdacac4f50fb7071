/*
 * Closes a GeneralRedirect. It renders as an "end-general-redirect" element, and its end code
 * marks the redirect's output sequence complete only when that local is non-null. The local is
 * read straight from the paired redirect, so that redirect must have created it before this step
 * emits code. The redirect is reported to need one stack slot.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.plan.physical.EndRedirect;
import com.drabenix.xquery.plan.physical.Physical;

public class GeneralEndRedirect extends EndRedirect
{
	///////////////
	// Constructor
	///////////////

	protected GeneralEndRedirect(GeneralRedirect redirect)
	{
		super(redirect.getLexicalForm(), redirect);
	}
	
	//////////////////////////
	// PhysicalStep Interface
	//////////////////////////

	@Override
	public void render(QNameTable nameTable, OutputSequence output, int depth) throws TLException
	{
		output.storeElement(
			1,
			Physical.NAMESPACE_PREFIX, 
			nameTable.get(
				"http://www.rainingdata.com/xquery/physical-plan",
				"end-general-redirect"),
			depth,
			null,
			true);
	}

	/////////////////////////////
	// AbstractCollectionEnd Methods
	/////////////////////////////

	@Override
	protected void end(CompilerCache context, ByteCodeOutputStream os)
	{
		os.load(((GeneralRedirect) m_redirect).m_outputSequenceVar);
		// The null test skips SET_COMPLETE when the redirect's output sequence was never assigned.
		os.write(ByteCode.IFNULL);
		os.leap();
		
		os.load(((GeneralRedirect) m_redirect).m_outputSequenceVar);
		os.invoke(XMLIO.SET_COMPLETE); 
		
		os.land();
	}

	@Override
	protected short getRedirectStackUsage()
	{
		return 1;
	}
}
