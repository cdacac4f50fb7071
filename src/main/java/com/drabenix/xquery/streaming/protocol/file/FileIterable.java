package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.streaming.protocol.file.fileset.Fileset;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetAdditionalInfo;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetIterator;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;

/**
 * Parent of file-based fileset iterators.
 */
public abstract class FileIterable
	implements Iterator, Fileset
{
	/**
	 * Must begin with the protocol full prefix; updateDocumentURI trims back to that prefix before
	 * appending.
	 */
	protected UnsyncStringBuffer m_documentURI;
	protected FilesetAdditionalInfo m_fileSetAdditionalInfo;
	protected FilesetNetworkInfo m_fileSetNetworkInfo;
	
	public abstract FileIterable copy(QueryRuntime context);
	
	public abstract void reset();
	
	/**
	 * Returns the dynamic URI used by a file-based fileset. Additional schemes
	 * can have host, port and other parameters.
	 * 
	 * @return the document URI
	 */
	public abstract CharArrayReference getDocumentURI();
	
	public abstract CharArrayReference getBasisURI();
	
	public abstract void getDocumentUniqueId(TypedValue value);
	
	public boolean contains(String path)
	{
		return false;
	}
	
	public void applyFilter(FileFilter filter)
	{
		// default is an empty implementation
	}
	
	public boolean isDocument()
	{
		return false;
	}
	
	public final File nextFile()
	{
		// Callers must check hasNext first; the subclass's next() must return File objects.
		return (File) next();
	}
	
	/**
	 * Default has nothing to release; release() in FileDescriptor calls this.
	 */
	public boolean end()
	{
		return true;
	}

	public final FilesetNetworkInfo getNetworkInfo()
	{
		return m_fileSetNetworkInfo;
	}
	
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public void begin(FilesetAdditionalInfo additionalInfo)
	{
		begin(additionalInfo, null);
	}	
	
	public void begin(
		FilesetAdditionalInfo additionalInfo, FilesetNetworkInfo networkInfo)
	{
		m_fileSetAdditionalInfo = additionalInfo;
		m_fileSetNetworkInfo = networkInfo;
	}
	
	public void include(CharArrayReference pathspec, boolean force) throws TLException
	{
		// no-op
	}
	
	public void exclude(CharArrayReference pathspec, boolean purge) throws TLException	
	{
		// no-op
	}	
	
	protected void updateDocumentURI(File file, String volumeName)
	{
		updateDocumentURI(file, volumeName, new FileFactoryImpl());
	}

	
	/**
	 * Builds the document URI for the given file, escaping any invalid characters.
	 * If the path includes a device (D:) and a volume name is provided, then the
	 * device is replaced with the volume name.
	 * @param file identifies the file whose path will be encoded for the URI.
	 * @param volumeName identifies a static volume that can be used to point the file path.
	 */
	protected void updateDocumentURI(File file, String volumeName, FileFactory fileFactory)
	{
		// A fileset parsed without begin() (the filesystem module's) starts with an empty URI.
		if (m_documentURI.length() == 0) {
			m_documentURI.append(fileFactory.getProtocolFullPrefix());
		}
		m_documentURI.deleteLast(
			m_documentURI.length() - fileFactory.getProtocolFullPrefix().length());

		if (file != null){
			String path;
			try{
				// The canonical path resolves "." and ".." segments; if that fails, the raw path
				// is used instead.
				path = file.getCanonicalPath();
			} catch (IOException ioe){
				assert false : "Unable to get the file cannonical path. Reason: " + ioe.getMessage();
				path = file.getPath();
			}
			
			String protocol = fileFactory.getProtocol();
			int protocolStrLength = protocol.length();
			
			int length = path.length();
			int end;
			int idx = 0;
		
			//get authority
			if (path.startsWith(protocol) 
				&& (length > protocolStrLength + 3) 
				&& (path.charAt(protocolStrLength) == ':') 
				&& (path.charAt(protocolStrLength+1) == '/') 
				&& (path.charAt(protocolStrLength+2) == '/')){
				idx = protocolStrLength+3;
				end = path.indexOf('/', idx);
				
				// There was no leading slash. Need to add one
				if (end <= protocolStrLength+3){
					m_documentURI.append('/');
				} else {
					boolean doAuthority = false;
					boolean wasSemi = false;
					// handle auth
					//quickly scan file name for at symbol
					int atSym = path.indexOf('@', idx);
					
					String collectionURI = ((m_fileSetNetworkInfo != null) && (m_fileSetNetworkInfo.getCollectionURI() != null))
						? m_fileSetNetworkInfo.getCollectionURI().toString() : null;
					
					// handle the case where we have one, but it
					// doesn't need to go through the authority-rewriting
					// logic. This happens when we have path like file://host.example/test/name@123.xml
					if (atSym == -1){
						atSym = path.indexOf(';', idx);
						wasSemi = (atSym != -1);
					} else {
						doAuthority = true;
					}

					
					if (((atSym > 0) && (atSym < end)) || ((collectionURI != null) && (collectionURI.length() > 0))){
						// CIFS paths inside a collection are wrapped into a tig URI
						if (path.startsWith("cifs://") && (collectionURI != null) && (collectionURI.length() > 0)){
							m_documentURI.deleteLast(m_documentURI.length());
							m_documentURI.append("tig:///");
							m_documentURI.append(collectionURI);
							m_documentURI.append("/");
							m_documentURI.append("cifs%3A%2F%2F");
							Strings.encodeForURI(m_documentURI, path, idx, length - idx);
							return;
						}
						
						// re-add the semicolon
						int semiIdx = path.indexOf(';', idx); 
						
						if ((semiIdx > 0) && ((semiIdx < atSym) || wasSemi)){
							Strings.encodeForURI(m_documentURI, path, idx, semiIdx - idx);
							m_documentURI.append(';');
							
							wasSemi = false;
							idx = semiIdx + 1;
						}
						
						// now scan for a colon
						int colonIdx = path.indexOf(':', idx);
						
						// A colon before '@' separates the user name from the password; both parts
						// are encoded separately.
						boolean doColon = (colonIdx > 0) && (colonIdx < atSym);
						
						// do the authentication components
						if (doColon){
							Strings.encodeForURI(m_documentURI, path, idx, colonIdx - idx);
						} else if (atSym > idx) {
							Strings.encodeForURI(m_documentURI, path, idx, atSym - idx);
						}
						
						if (doColon){
							m_documentURI.append(':');
							Strings.encodeForURI(m_documentURI, path, colonIdx + 1, atSym - colonIdx - 1);
						}
						
						if (doAuthority){
							m_documentURI.append('@');
						} else if (wasSemi){
							m_documentURI.append(';');
						}
						
						if ((atSym > 0) && (atSym < end)){
							idx = atSym + 1;
						}
					}	
					
					
					// handle a port after the host
					int portIdx = path.indexOf(':', idx);
					// A port counts only if its colon falls before the first '/' after the host.
					if ((portIdx > 0) && (portIdx < end)){
						Strings.encodeForURI(m_documentURI, path, idx, portIdx - idx);
						m_documentURI.append(':');
						Strings.encodeForURI(m_documentURI, path, portIdx + 1, end - portIdx - 1);
					} else {
						Strings.encodeForURI(m_documentURI, path, idx, end - idx);
					}
					
					idx = end;
				}	
			} else if (!path.startsWith("/")) {
				m_documentURI.append('/');
			}
			
			// A drive letter such as "D:" is replaced by "{volume}" when a volume name is given,
			// otherwise copied as is.
			if ((path.length() > 1) && (path.charAt(1) == ':')){
				if (volumeName != null){
					m_documentURI.append('{').append(volumeName).append('}');
				} else {
					m_documentURI.append(path, 0, 2);
				}
				idx += 2;
				// length is reduced together with idx; the flip call receives it as a count.
				length -= 2;
			}
			
			// Under circumstances of trying to make a document uri out of a windows path
			// that uses the windows slash character, we will bypass those slashes
			if (FilesetIterator.FLIP_SLASHES && fileFactory.isFileProtocol()){
				Strings.encodeForURI(m_documentURI, path, idx, length, FilesetIterator.FLIP_SLASHES);
			} else {
				// Each '/'-separated segment is encoded separately, so the slashes between them
				// stay literal.
				for (; idx < path.length(); idx = end){
					end = path.indexOf('/', idx + 1);
					if (end < 0){
						end = path.length();
					}
					m_documentURI.append('/');
					Strings.encodeForURI(m_documentURI, path, idx + 1, end - idx - 1, false);
				}
			}
		}
	}
}
