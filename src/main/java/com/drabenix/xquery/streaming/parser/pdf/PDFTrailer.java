package com.drabenix.xquery.streaming.parser.pdf;

/**
 *	This is a wrapper/handle which provides easy access to
 *	all the PDF document's trailer information.
 */
public class PDFTrailer extends PDFObject
{
	//
	// MEMBERS
	//

	/**
	 *	The trailer dictionary
	 */
	private PDFDictionary m_dict;


	//
	// METHODS
	//

	/**
	 *	Constructs a PDFTrailer object
	 */
	public PDFTrailer ()
	{
		// 512 is passed to PDFObject as this object's type value.
		super(512);
	}	// end of constructor


	/**
	 *	Frees any memory associated with this pdf objects
	 */
	public void release()
	{
		// setDictionary() must be called before release(), toString() or get().
		m_dict.release();

		m_dict = null;
	}	// end of release


	/**
	 *	@return a string representation of the functionality
	 *			of this object: PDFTrailer
	 */
	public String toString ()
	{
		return super.toString() + m_dict.toString();
	}	// end of toString


	/**
	 *	Returns the object with the given name in the trailer
	 *	dictionary
	 *
	 *	@param name the name of the object mapped to in the dictionary
	 *	@return the object in the trailer dictionary
	 */
	public PDFObject get (PDFName name)
	{
		assert (name != null)
			: "PDFTrailer::get(): key is null";

		return m_dict.get(name);
	}	// end of get


	/**
	 *	Sets the dictionary to this trailer (package visible to
	 *	allow trailer to be constructed with data parsed by
	 *	the master document)
	 *
	 *	@param dict	the dictionary associated with this trailer
	 */
	void setDictionary (PDFDictionary dict)
	{
		assert (dict != null)
			: "PDFTrailer::setDictionary(): dict is null";

		m_dict = dict;
	}	// end of setDictionary
}	// end of class PDFTrailer
