/*
 * Builds and reads DIME messages held as an ordered list of DIMERecord objects. The two add
 * methods append records, putting the BEGIN flag on the message's first record and END on the
 * record passed with isLast, after which the message is marked closed and further adds are
 * asserted against. The stream-based add can split a payload into several records flagged CHUNK.
 * The stream constructor parses records until one reports itself last, and writeTo serializes all
 * records in list order.
 */
package com.drabenix.xquery.webservices.dime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DIMEMessage {

    /**
     * Records in message order; the first carries BEGIN and the one added with isLast carries END.
     */
    private List<DIMERecord> m_records;
    /**
     * Set once a record is added with isLast; each add asserts it is still false.
     */
    private boolean m_isClosed;
    
//===========================================================================================================================
// Constructors
//===========================================================================================================================
    
    public DIMEMessage() {
        
        initialize();
        
    } // DIMEMessage()
    
    public DIMEMessage(InputStream inputStream) throws TLException {
        
        assert inputStream != null : "DIMEMessage::DIMEMessage(): inputStream is null.";

        initialize();
        
        parse(inputStream);
        
    } // DIMEMessage()
    
//===========================================================================================================================
// Methods
//===========================================================================================================================

    public void add(TypeNameFormat typeNameFormat, 
                    CharArrayReference type, 
                    CharArrayReference id, 
                    byte[] data,
                    boolean isLast) throws TLException {
        
        assert typeNameFormat != null : "DIMEMessage::add(): typeNameFormat is null.";

        assert type           != null : "DIMEMessage::add(): type is null.";

        assert data           != null : "DIMEMessage::add(): data is null.";

        assert !m_isClosed            : "DIMEMessage::add(): message is closed.";

        // The message is marked closed before the record is built, so it stays closed even if the
        // DIMERecord constructor throws.
        if (isLast) {
            m_isClosed = true; 
        }
        
        int options = 0;

        // BEGIN is set only while the list is empty, so only the message's first record gets it.
        if (m_records.isEmpty()) {
            options |= DIMERecord.BEGIN;
        }
        
        if (isLast) {
            options |= DIMERecord.END;
        }
        
        m_records.add(new DIMERecord(data, typeNameFormat, id, type, options));
    }

    public void add(TypeNameFormat typeNameFormat, 
                    CharArrayReference type, 
                    CharArrayReference id, 
                    InputStream inputStream,
                    long length,
                    boolean isLast) throws TLException {
        
        assert typeNameFormat != null : "DIMEMessage::add(): typeNameFormat is null.";

        assert type           != null : "DIMEMessage::add(): type is null.";

        assert inputStream    != null : "DIMEMessage::add(): inputStream is null.";

        assert length >= 0 && length <= DIMERecord.MAX_PAYLOAD_SIZE : "DIMEMessage::add(): invalid data length.";

        assert !m_isClosed : "DIMEMessage::add(): message is closed.";

        if (isLast) {
            m_isClosed = true; 
        }
        
        // Counts whole MAX_PAYLOAD_SIZE pieces, plus one for any remainder; a zero length still
        // yields one empty record, and a length of exactly MAX_PAYLOAD_SIZE yields one record.
        int chunks = (int) (length / DIMERecord.MAX_PAYLOAD_SIZE);

        if (length % DIMERecord.MAX_PAYLOAD_SIZE > 0L || length == 0L) {
            chunks++;
        }

        int options = 0;

        if (m_records.isEmpty()) {
            options |= DIMERecord.BEGIN;
        }

        // A single record takes the whole length and keeps the given type, id and format.
        if (chunks == 1) {
            if (isLast) {
                options |= DIMERecord.END;
            }
            m_records.add(new DIMERecord(inputStream, length, typeNameFormat, id, type, options));
        } else {
            long len = 0L;
            for (int i=1; i<=chunks; ++i) {
                // Every piece but the final one is flagged CHUNK, and END can only go on the final
                // piece.
                if (i < chunks) {
                    options |= DIMERecord.CHUNK;
                }
                if (i == chunks && isLast) {
                    options |= DIMERecord.END;
                }
                // Later pieces use UNCHANGED with no id or type, since they continue the first
                // piece's payload.
                if (i > 1) {
                    typeNameFormat = TypeNameFormat.UNCHANGED;
                    id             = null;
                    type           = null;
                }
                // Each piece takes MAX_PAYLOAD_SIZE bytes until the remainder fits, all read in
                // turn from the same stream.
                len    = ((length > DIMERecord.MAX_PAYLOAD_SIZE) ? DIMERecord.MAX_PAYLOAD_SIZE : length);
                length -= len;
                m_records.add(new DIMERecord(inputStream, len, typeNameFormat, id, type, options));
                // Cleared so the BEGIN flag set for the first piece is not carried onto later
                // pieces.
                options = 0;
            }
        }
        
        
    } // add()

    /**
     * Writes every record in list order; whether the message was closed is not checked.
     */
    public void writeTo(OutputStream outputStream) throws TLException {
        
        assert outputStream != null : "DIMEMessage::writeTo(): outputStream is null.";

        int size = m_records.size();
        
        for (int i=0; i<size; ++i) {
            m_records.get(i).writeTo(outputStream);
        }
    
    } // writeTo()

    public int size() {
        
        return m_records.size();
        
    } // size()
    
    /**
     * Index is passed straight to the list, so an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public DIMERecord get(int i) {

        return m_records.get(i);
        
    } // get()
    
    private void initialize() {
    
        m_records  = new ArrayList<DIMERecord>(); 
        
        m_isClosed = false; 
        
    } // initialize()

    /**
     * Appends to the current list; the constructor calls initialize first, so parsing starts from
     * an empty list.
     */
    private void parse(InputStream inputStream) throws TLException {
        
        // Records are read up to the one flagged last; a stream that ends before it fails in DIMERecord
        while (m_records.isEmpty() || !m_records.get(m_records.size() - 1).isLast()) {
            m_records.add(new DIMERecord(inputStream));
        }

    } // parse()

} // DIMEMessage
