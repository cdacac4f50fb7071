package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSFloat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Represents a PDF document.
 *
 */
public class PDFDocument
{
	/**
	 * The URI of the PDF document.
	 */
	private CharArrayReference m_uri;

	/**
	 * The version number of the PDF specification to which the document was built.
	 */
	private float m_version;

	/**
	 * The repository of all the parsed object of the document.
	 */
	private PDFObjectRepository m_repository;

	/**
	 * The PDF header.
	 */
	private static final CharArrayReference PDF_HEADER;

	/**
	 * The length of a valid PDF header.
	 */
	private static final int PDF_HEADER_LEN;



	static
	{
		// A valid header begins with this text followed by a version of the form "x.x".
		PDF_HEADER = new CharString("%PDF-");

		// Eight characters: "%PDF-" plus three version characters, for example "%PDF-1.4".
		PDF_HEADER_LEN = new CharString("%PDF-x.x").length();
	}



	/**
	 * Constructs a <code>PDFDocument</code> object.
	 *
	 * @param uri
	 * 	The URI of the pdf document.
	 */
	public PDFDocument(CharArrayReference uri)
	{
		// The URI is copied so the caller may reuse or release its own reference.
		m_uri = uri.copy(true);

		m_repository = new PDFObjectRepository();
	}



	/*********************************************************************************************************************
	 * Sets the PDF header.
	 *
	 * @param pdfHeader
	 * 	The PDF header.
	 ********************************************************************************************************************/
	public void setHeader(CharArrayReference pdfHeader) throws PDFException
	{
		// The length check ensures characters 5 to 8 exist before they are extracted.
		if((pdfHeader == null) || (!Strings.startsWith(pdfHeader, PDF_HEADER)) || (pdfHeader.length() < PDF_HEADER_LEN))
			throw(PDFException.invalidPdf(m_uri.toString()));

		// Characters 5 up to 8 hold the version, so "%PDF-1.4" yields "1.4".
		CharArrayReference versionText = pdfHeader.getSubSequence(5, 8);

		XSFloat version = new XSFloat(versionText);

		m_version = version.getFloatValue();

		// Only versions 1.0 through 1.7 are accepted; anything else throws with the version text.
		if((m_version < 1.0f) || (m_version > 1.7f))
			throw(PDFException.unsupportedPdfVersion(versionText.toString()));
	}



	/**
	 * Returns the version number of the PDF specification to which the document was built.
	 *
	 * @return The version number of the PDF specification.
	 */
	public float getVersion()
	{
		return(m_version);
	}



	/*********************************************************************************************************************
	 * Adds an object to the PDF document.
	 *
	 * @param object
	 * 	The object to add.
	 ********************************************************************************************************************/
	public void add(PDFObject object)
	{
		assert(object != null) : "PDFDocument::add(): object is null";

		m_repository.add(object);
	}



	/**
	 * Strips the text from the document.
	 *
	 * @param outputSequence
	 * 	The output sequence.
	 *
	 * @param documentIndex
	 * 	The index at which the text of the first page is stored.
	 *
	 * @param decompressionMemoryLimit
	 * 	The max amount of memory to use to decompress.
	 *
	 * @throws TLException  an error occurred processing the document
	 */
	public void stripText(OutputSequence outputSequence, int documentIndex, int decompressionMemoryLimit) throws TLException
	{
		assert(outputSequence != null) : "PDFDocument::stripText(): outputSequence is null";

		List<PDFPage> pages = resolvePages();

		int pageIndex = documentIndex;

		try
		{
			// loop through the pages, writing the text of each to the output sequence
			for(Iterator<PDFPage> i = pages.iterator(); i.hasNext();)
			{
				CharArrayReference text;

				PDFPage page = i.next();

				text = page.getText();

				// Each page is stored at its own consecutive index starting at documentIndex, so
				// the first page goes at documentIndex and the third at documentIndex + 2.
				outputSequence.storeText(pageIndex++, text, decompressionMemoryLimit, true);
			}

		}
		catch(IOException e)
		{
			throw(new TLException(e));
		}
		finally
		{
			// The output is marked complete even if storing a page failed, so readers are not left
			// waiting.
			outputSequence.setComplete();
		}
	}



	/**
	 * Safe to call twice: each field is checked for null and cleared after release.
	 */
	public void release()
	{
		if(m_uri != null)
			m_uri.release();

		m_uri = null;

		if(m_repository != null)
			m_repository.release();

		m_repository = null;
	}


	/**
	 * Resolves the pages of the PDF document.
	 *
	 * @return
	 * 	The pages of the PDF document.
	 */
	private List<PDFPage> resolvePages()
	{
		List<PDFPage> pages = new ArrayList<PDFPage>();

		PDFDictionary catalog = null;

		// get the list of trailer objects in the repository (trailer syntax type)
		Iterator it = m_repository.getObjects(512);
		if(it != null)
		{
			// loop through all the trailers looking for the catalog object
			// and stop the search when found
			while(it.hasNext())
			{
				PDFTrailer trailer = (PDFTrailer)it.next();
				// Only the first trailer with a Root entry is used; later trailers are ignored.
				PDFLabel label = (PDFLabel)trailer.get(PDFName.ROOT);
				// found the catalog object, resolve it and stop the search
				if(label != null)
				{
					catalog = (PDFDictionary)m_repository.resolve(label);
					break;
				}
			}
		}

		if(catalog != null)
		{
			// get the pages node label from the catalog
			PDFLabel pageLabel = (PDFLabel)catalog.get(PDFName.PAGES);

			// resolve the pages node
			PDFDictionary pageNode = (PDFDictionary)m_repository.resolve(pageLabel);

			// A catalog with no resolvable Pages entry yields an empty page list rather than an
			// error.
			if(pageNode != null)
				createPages(pageNode, pages);
		}

		return(pages);
	}



	/*********************************************************************************************************************
	 * Creates the page objects for the document.
	 *
	 * @param pageNode
	 * 	The node with page information.
	 *
	 * @param pages
	 * 	The pages of the document.
	 ********************************************************************************************************************/
	private void createPages(PDFDictionary pageNode, List<PDFPage> pages)
	{
		assert(pageNode != null) : "PDFDocument::createPages(): pageNode is null";
		assert(pages != null) : "PDFDocument::createPages(): pages is null";

		// nodes still to be processed, in document order
		LinkedList<PDFDictionary> pending = new LinkedList<PDFDictionary>();

		// labels of the nodes already reached in the page tree
		Set<PDFLabel> visited = new HashSet<PDFLabel>();

		// A stack in document order: kids are pushed last to first, so the first kid is popped
		// first and pages come out in reading order.
		pending.addFirst(pageNode);

		while(!pending.isEmpty())
		{
			PDFDictionary node = pending.removeFirst();

			// get the node type
			PDFName type = (PDFName)node.get(PDFName.TYPE);

			// Names are interned by PDFName.getName, so identity comparison matches the shared
			// constants.
			if(type == PDFName.PAGES)
			{
				// pages node, descend into the kids node of the node
				PDFArray kids = (PDFArray)node.get(PDFName.KIDS);
				if(kids != null)
				{
					for(int i = kids.size() - 1; i >= 0; i--)
					{
						PDFLabel kidLabel = (PDFLabel)kids.get(i);

						// Each kid label is visited once, which stops cycles or repeated kids in
						// the page tree from looping or duplicating pages.
						if(!visited.add(kidLabel))
							continue;

						PDFDictionary kidNode = (PDFDictionary)m_repository.resolve(kidLabel);

						if(kidNode != null)
							pending.addFirst(kidNode);
					}
				}
			}
			else if(type == PDFName.PAGE)
				createPage(node, pages);
		}
	}



	/*********************************************************************************************************************
	 * Creates the page object for a page node.
	 *
	 * @param pageNode
	 * 	The page node.
	 *
	 * @param pages
	 * 	The pages of the document.
	 ********************************************************************************************************************/
	private void createPage(PDFDictionary pageNode, List<PDFPage> pages)
	{
		{
			PDFObject contents = pageNode.get(PDFName.CONTENTS);
			// A page without Contents is skipped entirely and adds no entry to the list.
			if(contents == null)
				return;

			PDFPage page = new PDFPage();

			// add the resources for the page
			page.addResources(lookupResources(pageNode));

			// add the content streams for the page (1 = label syntax type, 64 = array syntax type)
			if(contents.is(1))
			{
				PDFStream contentStream = (PDFStream)m_repository.resolve((PDFLabel)contents);
				page.addStream(contentStream);
			}
			else if(contents.is(64))
			{
				PDFArray contentArray = (PDFArray)contents;

				for(int i = 0, n = contentArray.size(); i < n; i++)
				{
					PDFObject object = contentArray.get(i);
					// Only indirect references are taken as content streams; other elements of the
					// array are ignored.
					if(object.is(1))
					{
						PDFStream contentStream = (PDFStream)m_repository.resolve((PDFLabel)object);
						page.addStream(contentStream);
					}
				}
			}

			pages.add(page);
		}
	}



	/*********************************************************************************************************************
	 * Gets the resources for the given page node.
	 * 
	 * @param pageNode The dictionary of the page node.
	 * 
	 * @return The resources for the given page node.
	 ********************************************************************************************************************/
	private PDFResources lookupResources(PDFDictionary pageNode)
	{
		// Get the resources for the page: if the page doesn't have its own resources then try walking up the page node
		// tree and find the nearest resources. If still not found then the page doesn't have any resources.

		PDFResources resources = null;

		// labels of the parent nodes already reached
		Set<PDFLabel> visited = new HashSet<PDFLabel>();

		PDFDictionary node = pageNode;

		while(node != null)
		{
			// get the resources for the node
			PDFObject resourceEntry = node.get(PDFName.RESOURCES);

			// The resources entry is either an inline dictionary or a label that is resolved
			// through the repository.
			PDFDictionary resourceDictionary = (resourceEntry instanceof PDFDictionary) ? (PDFDictionary)resourceEntry
				: (PDFDictionary)m_repository.resolve((PDFLabel)resourceEntry);

			if(resourceDictionary != null)
			{
				resources = new PDFResources(resourceDictionary);
				break;
			}

			// the node didn't have any resources, try finding the resources by walking up the page node tree
			PDFLabel parentLabel = (PDFLabel)node.get(PDFName.PARENT);

			// Stops at the root or at a parent already seen, so a cyclic Parent chain cannot loop
			// forever.
			if((parentLabel == null) || !visited.add(parentLabel))
				break;

			// resolve the parent pages node
			node = (PDFDictionary)m_repository.resolve(parentLabel);
		}

		return(resources);
	}
}
