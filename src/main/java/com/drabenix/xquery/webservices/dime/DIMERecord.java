package com.drabenix.xquery.webservices.dime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One DIME record: a 12-byte header, then id, type and data, each padded with zeros to a multiple
 * of 4 bytes. The data length is at most MAX_PAYLOAD_SIZE, 4294967295, the largest unsigned 32-bit
 * value. Data is copied into a temporary file when the record is built or parsed.
 */
public class DIMERecord {

//==========================================================================================================================
// Constants
//==========================================================================================================================

    public final static long MAX_PAYLOAD_SIZE = ((1L << 32) - 1L);


// DIMERecord Options

    public final static int BEGIN   = 0x04;
    public final static int END     = 0x02;
    /**
     * BEGIN, END and CHUNK use the same bit values as the header flags MB, ME and CF.
     */
    public final static int CHUNK   = 0x01;
    
    

//==========================================================================================================================
// Members
//==========================================================================================================================

    private TypeNameFormat       m_typeNameFormat;
    private CharArrayReference   m_id;
    private CharArrayReference   m_type;
    private boolean              m_isFirst;
    private boolean              m_isLast;
    private boolean              m_isChunk;
    private long                 m_dataLength;
    private DIMEInputStream      m_dataInputStream;

    
    
//==========================================================================================================================
// Constants
//==========================================================================================================================

    private static final int DIME_VERSION     = 1;

    
// Header Options

    private static final int VERSION          = 0xF8;
    /**
     * First header byte: the 5-bit version in the top bits, then MB, ME and CF in the low three.
     * Second byte: the type name format in the high nibble and a reserved low nibble that must be
     * zero.
     */
    private static final int CF               = 0x01;
    private static final int ME               = 0x02;
    private static final int MB               = 0x04;
    private static final int TYPE_T           = 0xF0;
    private static final int RESERVED         = 0x0F;
    
      
//==========================================================================================================================
// Constants
//==========================================================================================================================
    
    private static final int MAX_BUFFER_SIZE                   = 4096;

    

//==========================================================================================================================
// Constructors
//==========================================================================================================================

    
    /**
     * Construct a DIME record from a raw data array (single payload, complete data)
     *
     * @param buffer the array containing the DIME record's paylod (required)
     * @param typeNameFormat the DIME record's type name format (required)
     * @param id empty value if none (optional)
     * @param type emtpy value if none (optional)
     * @param options value indicating whether this record is first or last
     */
    public DIMERecord(byte[] buffer, TypeNameFormat typeNameFormat, CharArrayReference id, CharArrayReference type, int options) throws TLException {
        
        // The whole array is the payload.
        this(new ByteArrayInputStream(buffer), buffer.length, typeNameFormat, id, type, options);
        
    } // DIMERecord()

    /**
     * Construct a DIME record from a raw data input stream (single payload, possibly partial data specified by length) 
     *
     * @param inputStream the input stream containing the DIME record's paylod (required)
     * @param length the length of the input stream (required)
     * @param typeNameFormat the DIME record's type name format (required)
     * @param id empty value if none (optional)
     * @param type emtpy value if none (optional)
     * @param options value indicating whether this record is first or last
     */
    public DIMERecord(InputStream inputStream, long length, TypeNameFormat typeNameFormat, CharArrayReference id, CharArrayReference type, int options) throws TLException {
        
        assert inputStream != null : "DIMERecord::DIMERecord(): inputStream is null.";

        assert length >= 0 && length <= MAX_PAYLOAD_SIZE : "DIMERecord::DIMERecord(): invalid length.";
        
        assert typeNameFormat != null : "DIMERecord::DIMERecord(): typeNameFormat is null.";
                
        try {
            // Copies exactly length bytes from inputStream now, leaving the stream positioned
            // after them. A stream that ends early fails with a TLException wrapping EOFException.
            m_dataInputStream   = new DIMEInputStream(inputStream, length);
        } catch (IOException ex) {
            throw new TLException(ex);
        }
        
        m_dataLength      = length;

        m_typeNameFormat  = typeNameFormat;

        m_id              = id;

        m_type            = type;

        // Only the BEGIN, END and CHUNK bits of options are used; any other bits are ignored.
        m_isFirst         = (options & BEGIN) != 0;

        m_isLast          = (options & END)   != 0;
        
        m_isChunk         = (options & CHUNK) != 0;

    } // DIMERecord()


    /**
     * Construct a DIME record from a raw DIME message
     *
     * @param inputStream the input stream containing the raw DIME message (required)
     */
    public DIMERecord(InputStream inputStream) throws TLException {
        
        assert inputStream != null : "DIMERecord::DIMERecord(): inputStream is null.";

        try {
            parse(inputStream);
        } catch (Throwable ex) {
            throw new TLException(ex);
        }
        
    } // DIMERecord()

    
    

//==========================================================================================================================
// Methods
//==========================================================================================================================


    public TypeNameFormat getTypeNameFormat() {

        return m_typeNameFormat;
    }

    public CharArrayReference getId() {

        return m_id;
    }
    
    public CharArrayReference getType() {

        return m_type;
    }
    
    public boolean isFirst() {

        return m_isFirst;
    }
    
    public boolean isLast() {
        
        return m_isLast;
    }

    public boolean isChunk() {
        
        return m_isChunk;
    }

    public long getDataLenght() {
        
        return m_dataLength;
    }

    /**
     * Returns the same stream on every call; bytes read through it are no longer available to
     * writeTo.
     */
    public InputStream getData() {

        return m_dataInputStream;
    }
    
    @Override
    public String toString() {

        // Version is always shown as 1, the only version parse accepts and serialize writes.
        StringBuilder tempSB = new StringBuilder("DIME RECORD\n{\n").
               append("\tVersion    : 1").append("\n").
               append("\tMB         : ").append(m_isFirst).append("\n").
               append("\tME         : ").append(m_isLast).append("\n").
               append("\tCF         : ").append(m_isChunk).append("\n").
               append("\tTNF        : ").append(m_typeNameFormat).append("\n").
               append("\tID         : ").append((Object) m_id).append("\n").
               append("\tType       : ").append((Object) m_type).append("\n").
               append("\tData Length: ").append(m_dataLength).append("\n").
               append("}\n");
        
        return tempSB.toString();
    }
    
    
    public void writeTo(OutputStream outputStream) throws TLException {
        
        assert outputStream != null : "DIMERecord::write(): outputStream is null.";

        try {
            serialize(outputStream);
        } catch (IOException ex) {
            throw new TLException(ex);
        } 
        
    } // writeTo()

    private void parse(InputStream inputStream)
                  throws IOException, TLException {
        
        assert inputStream != null : "DIMERecord::parse(): inputStream is null.";

        int b;
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the first byte of the header
        // . . . . . . . . . . . . . . . . . . . . . . . 
        if ((b = inputStream.read()) == -1) {
            throw new EOFException();
        }
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the version of the record
        // . . . . . . . . . . . . . . . . . . . . . . . 
        
        int version = (b & VERSION) >>> 3;
        
        // For example, a first byte of 0x0C gives version (0x0C & 0xF8) >>> 3 = 1, with MB set.
        if (version != DIME_VERSION) {
            throw WSDLException.dimeVersionNotSupported(version);
        }

        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the MB flag of the record
        // . . . . . . . . . . . . . . . . . . . . . . . 
        m_isFirst = (b & MB) != 0;

        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the ME flag of the record
        // . . . . . . . . . . . . . . . . . . . . . . . 
        m_isLast = (b & ME) != 0;

        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the CF flag of the record
        // . . . . . . . . . . . . . . . . . . . . . . . 
        m_isChunk = (b & CF) != 0;


        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the second byte of the header
        // . . . . . . . . . . . . . . . . . . . . . . . 
        if ((b = inputStream.read()) == -1) {
            throw new EOFException();
        }
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the record's reserved field
        // . . . . . . . . . . . . . . . . . . . . . . . 
        if ((b & RESERVED) != 0) {
            throw WSDLException.reservedFieldNotZero();
        }
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the record's type name format
        // . . . . . . . . . . . . . . . . . . . . . . . 
        m_typeNameFormat     = TypeNameFormat.get((b & TYPE_T) >>> 4);
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the rest of the fields
        // . . . . . . . . . . . . . . . . . . . . . . . 
        int optionsLength    = convertToUnsignedShort(inputStream);
        // The header continues in big-endian order: options length, id length and type length as
        // 16-bit values, then the 32-bit data length, completing 12 bytes.
        int idLength         = convertToUnsignedShort(inputStream);
        int typeLength       = convertToUnsignedShort(inputStream);
        // The data length is unsigned and can reach 4294967295, hence the long.
        m_dataLength         = convertToUnsignedInt(inputStream);

        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Ignore the options
        // . . . . . . . . . . . . . . . . . . . . . . . 
        read(inputStream, optionsLength);
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the record's id
        // . . . . . . . . . . . . . . . . . . . . . . . 
        byte[] tmpBuffer = read(inputStream, idLength);
        // A zero length leaves the id null. Bytes are decoded with the platform default charset,
        // the same one serialize encodes with. read has already skipped the options and each
        // field's padding.
        if (idLength > 0) {
            String tmp = new String(tmpBuffer);
            m_id = new CharString(tmp);
        }
        tmpBuffer = null;  // Allow the garbage collector to destroy the bytes
        
        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Get the record's type
        // . . . . . . . . . . . . . . . . . . . . . . . 
        tmpBuffer = read(inputStream, typeLength);
        // A zero length leaves the type null.
        if (typeLength > 0) {
            String tmp = new String(tmpBuffer);
            m_type = new CharString(tmp);
        }
        tmpBuffer = null;  // Allow the garbage collector to destroy the bytes

        // . . . . . . . . . . . . . . . . . . . . . . . 
        // Wrap rest of the input stream as this record's data
        // . . . . . . . . . . . . . . . . . . . . . . . 
        
        m_dataInputStream = new DIMEInputStream(inputStream, m_dataLength);
        
    } // parse()

    private void serialize(OutputStream outputStream)
                      throws IOException {
        
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        
        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        // Write the version, flags, and type name format
        // . . . . . . . . . . . . . . . . . . . . . . . . . 

        int dime = (DIME_VERSION << 3);
        
        if (m_isFirst) {
            dime |= MB;
        }
        
        if (m_isLast) {
            dime |= ME;                
        }
            
        if (m_isChunk) {
            dime |= CF;
        }
            
        // Example: MB and ME set with media-type gives 0x0E after the flags, then ((0x0E << 4) |
        // 1) << 4 = 0xE10. The shift below writes this as bytes 0E 10 00 00, where the trailing
        // zeros are the options length.
        dime = ((dime << 4) | m_typeNameFormat.getIntValue()) << 4;
            
        dataOutputStream.writeInt(dime << 16);
            
        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        // Write the rest of the fields
        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        byte idBytes[]       = ((m_id   != null)  ? m_id.toString().getBytes()   : new byte[0]);
        // Uses the platform default charset, matching the decoding in parse.
        byte typeBytes[]     = ((m_type != null)  ? m_type.toString().getBytes() : new byte[0]);
        
        int optionsLength  = 0;
        int idLength       = idBytes.length;
        int typeLength     = typeBytes.length;
        
        // Id length takes the upper 16 bits and type length the lower 16, so each must encode to
        // at most 65535 bytes.
        dime = (((optionsLength << 16) | idLength) << 16) | typeLength;
          
        dataOutputStream.writeInt(dime);
        
        // Writes the low 32 bits, i.e. the unsigned data length.
        dataOutputStream.writeInt(((int) (m_dataLength & 0xFFFFFFFFL)));

        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        // Write the id and type
        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        dataOutputStream.write(idBytes);
            
        dataOutputStream.write(pad(idBytes.length));
            
        dataOutputStream.write(typeBytes);
            
        dataOutputStream.write(pad(typeBytes.length));
            
        // . . . . . . . . . . . . . . . . . . . . . . . . . 
        // Write the data waiting to be read from the input stream
        // . . . . . . . . . . . . . . . . . . . . . . . . . 

        byte b[] = new byte[MAX_BUFFER_SIZE];

        int errorCode = 0;

        // The data stream holds exactly m_dataLength bytes, so reads never run past this record.
        // If it ends first, EOFException is raised.
        for (long j=0; j < m_dataLength; j+=errorCode) {
            if ((errorCode = m_dataInputStream.read(b)) == -1) {
                throw new EOFException();
            }
            dataOutputStream.write(b, 0, errorCode);
        }

        // For zero-length data this padding is empty.
        dataOutputStream.write(pad(m_dataLength));

    } // serialize()

    private int convertToUnsignedShort(InputStream inputStream) throws IOException {
        
        int b1 = inputStream.read();
        int b2 = inputStream.read();
        
        if (b1 == -1 || b2 == -1) {
            throw new EOFException();
        }
        
        // Big-endian: bytes 0x01 0x02 give 258.
        return (b1 << 8) | b2;
        
    } // convertToUnsignedShort()
    
    private long convertToUnsignedInt(InputStream inputStream) throws IOException {
        
        int b1 = inputStream.read();
        int b2 = inputStream.read();
        int b3 = inputStream.read();
        int b4 = inputStream.read();
        
        if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1) {
            throw new EOFException();
        }
        
        // b1 is widened to long so b1 << 24 cannot go negative: bytes FF 00 00 00 give 4278190080.
        return (((long) b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        
    } // convertToUnsignedInt()
    
    /**
     * Reads size bytes, then skips the padding up to the next 4-byte boundary: size 5 skips 3
     * bytes, size 0 skips none.
     */
    private byte[] read(InputStream inputStream, int size) throws IOException {
        
        byte[] buffer = new byte[size];
        int    index  = 0;
        int    limit  = 0;
        
        // Read the stream into the buffer
        
        for (int i=0; i<size; i+=limit) {
            if ((limit = inputStream.read(buffer, i, size - i)) == -1) {
                throw new EOFException();
            }
        }
            
        // Throw away the padding
            
        byte[] pad = new byte[(4 - (size % 4)) % 4];
            
        for (int i=0; i<pad.length; i+=limit) {
            if ((limit = inputStream.read(pad, i, pad.length - i)) == -1) {
                throw new EOFException();
            }
        } 
            
        pad = null;
        
        return buffer;
        
    } // read()
    
    /**
     * Returns zero bytes that bring length up to a multiple of 4: 5 gives 3, 8 gives 0.
     */
    private byte[] pad(long length) {
        
        // Generate the padding
            
        return new byte[(4 - (int) (length % 4)) % 4];
            
    } // pad()

} // class DIMERecord
