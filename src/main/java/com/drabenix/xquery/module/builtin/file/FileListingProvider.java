/*
 * Turns the files from a FileIterable into a stream of listing elements, one per file.
 * FileSystemFunctions.list creates one provider and alternates next and provide until next returns
 * false. Each provide call pulls the next file and writes an element followed by six typed
 * attributes: directory flag, parent path, name, modification time, size and hidden flag. A single
 * TypeAnnotation and one XSString, XSDateTime and XSLong holder are reused for every attribute of
 * every file, and release drops the holders.
 */
package com.drabenix.xquery.module.builtin.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;

import java.io.File;

/**
 * @see com.drabenix.xquery.module.builtin.file.FileSystemFunctions#list(Object,OutputSequence,XSString)
 */
class FileListingProvider implements OutputSequenceProvider {
    private final FileIterable m_fileIterable;
    private QName[] m_names;
    private XSString m_xsString;
    private XSDateTime m_xsDateTime;
    private XSLong m_xsLong;
    private final TypeAnnotation m_type;

    FileListingProvider(QueryRuntime queryRuntime, FileIterable it) {
        m_fileIterable = it;
        // The QNames are looked up once here and reused for every file; the indices follow the
        // order in loadNames.
        m_names = loadNames(queryRuntime.getNameTable());
        m_xsString = new XSString();
        m_xsDateTime = new XSDateTime();
        m_xsLong = new XSLong();
        m_type = new TypeAnnotation();
    }

    public final boolean isAggregated() {
        return false;
    }

    /**
     * Only reports whether a file remains; provide is what advances the iterator, so each true
     * result must be followed by exactly one provide call.
     */
    public final boolean next(QueryRuntime queryRuntime) {
        return m_fileIterable.hasNext();
    }

    public final void provide(QueryRuntime queryRuntime, OutputSequence result) throws TLException {
        File file = m_fileIterable.nextFile();

        // <listing>
        int attrCount = 0;
        // The counter restarts at zero on each call, so the element gets id 1 and its six
        // attributes get ids 2 through 7.
        result.storeElement(++attrCount, null, m_names[0], 0, null, true);

        // isDirectory
        m_type.setSchemaType(BasicTypes.XS_BOOLEAN);
        m_type.setTypedValue(XSBoolean.getBoolean(file.isDirectory()));
        result.storeAttribute(++attrCount, null, m_names[1], m_type.getTypedValue(), 1, m_type, null, true);

        // absolutePath
        m_type.setSchemaType(BasicTypes.XS_STRING);
        m_type.setTypedValue(m_xsString);
        String dir;
        String name;
        String parent = file.getParent();
        if (parent != null) {
            // The parent path is written with forward slashes, so a parent of "C:\data" is stored
            // as "C:/data".
            dir = parent.replace('\\', '/');
            name = file.getName();
        }
        else {
            // root of the file system, parent is null, "g:/" is printed as "g:\"
            dir = "";
            String absPath = file.getAbsolutePath();
            // A root such as "C:\" has length 3 and a trailing backslash, so its name becomes
            // "C:"; any other root keeps whatever getName returns.
            if (absPath.length() == 3 && absPath.charAt(2) == '\\') {
                name = absPath.substring(0, 2);
            }
            else {
                name = file.getName();
            }
        }
        // The same XSString is reattached to the name just below, so this attribute must be stored
        // before that happens.
        m_xsString.attach(dir);
        result.storeAttribute(++attrCount, null, m_names[2], m_xsString, 1, m_type, null, true);

        // name
        m_type.setSchemaType(BasicTypes.XS_STRING);
        m_type.setTypedValue(m_xsString);
        m_xsString.attach(name);
        result.storeAttribute(++attrCount, null, m_names[3], m_xsString, 1, m_type, null, true);

        // lastModified
        m_type.setSchemaType(BasicTypes.XS_DATE_TIME);
        m_type.setTypedValue(m_xsDateTime);
        m_xsDateTime.attach(file.lastModified());
        result.storeAttribute(++attrCount, null, m_names[4], m_xsDateTime, 1, m_type, null, true);

        // size
        m_type.setSchemaType(BasicTypes.XS_LONG);
        m_type.setTypedValue(m_xsLong);
        m_xsLong.attach(file.length());
        result.storeAttribute(++attrCount, null, m_names[5], m_xsLong, 1, m_type, null, true);

        // isHidden
        m_type.setSchemaType(BasicTypes.XS_BOOLEAN);
        m_type.setTypedValue(XSBoolean.getBoolean(file.isHidden()));
        result.storeAttribute(++attrCount, null, m_names[6], m_type.getTypedValue(), 1, m_type, null, true);
    }

    public final CharArrayReference getDocumentURI() {
        return null;
    }

    /**
     * The holders and names are set to null, so provide must not be called after release; the
     * TypeAnnotation is left as it is.
     */
    public final void release() {
        m_names = null;

        m_xsString.release();
        m_xsString = null;

        m_xsDateTime.release();
        m_xsDateTime = null;

        m_xsLong.release();
        m_xsLong = null;
    }

    private static QName[] loadNames(QNameTable nameTable) {
        // The array order fixes the m_names indices that provide uses, with the element name at 0
        // and the six attributes at 1 to 6.
        final QName[] names = new QName[7];
        names[0] = nameTable.get(null, "listing");
        names[1] = nameTable.get(null, "is-directory");
        names[2] = nameTable.get(null, "absolute-path");
        names[3] = nameTable.get(null, "name");
        names[4] = nameTable.get(null, "last-modified");
        names[5] = nameTable.get(null, "size");
        names[6] = nameTable.get(null, "is-hidden");
        return names;
    }
}
