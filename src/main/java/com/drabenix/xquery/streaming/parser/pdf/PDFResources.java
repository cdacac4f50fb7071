package com.drabenix.xquery.streaming.parser.pdf;

public class PDFResources extends PDFObject
{
	//
	// MEMBERS
	//

	/**
	 *	The dictionary wrapped by this resources container
	 */
	private PDFDictionary m_dict;


	//
	// METHODS
	//

	/**
	 *	Constructs a PDFResources
	 *
	 *	@param dict	the dictionary containing the resources
	 */
	public PDFResources (PDFDictionary dict)
	{
		// 1024 is passed to PDFObject as this object's type value.
		super (1024);

		m_dict	= dict;
	}	// end of constructor


	/**
	 *	Releases this pdf object; nothing is freed here
	 */
	public void release()
	{
	}	// end of release
}	// end of class PDFResources
