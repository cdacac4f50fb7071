/*
 * Carries the flags for loading a document or collection. For-update, pushdown join and content
 * type are fixed at construction, alongside a feature bit set that enhance() fills in and an
 * optional TagAccess. create() hands back the shared DEFAULT when no option is asked for, and a
 * fresh instance otherwise. The CLASS, CREATE, DEFAULT_FIELD and ENHANCE descriptors name
 * create(), DEFAULT and enhance() with their signatures.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.FieldInfo;
import com.drabenix.xquery.codegen.MethodInfo;

public final class LoadOptions {
    private final boolean m_isForUpdate;
    private final boolean m_isPushdownJoin;
    private final CharArrayReference m_contentType;

    /**
     * A bitflag denoting the desired features: a set bit implies "required";
     * a cleared bit implies "unspecified" as opposed to "not required."
     */
    private BitVector m_features;

    //The TagAccess object given at construction, if any.
    private TagAccess m_tagAccess;

    public static final LoadOptions DEFAULT = new LoadOptions();
    
    public static final ClassInfo CLASS = new ClassInfo(LoadOptions.class);
    /**
     * The parameter types match create(boolean, boolean, String, boolean) and its LoadOptions
     * result.
     */
    public static final MethodInfo CREATE = new MethodInfo(
        CLASS, "create",
        new Class[] { boolean.class, boolean.class, String.class, boolean.class },
        LoadOptions.class
    );
    public static final FieldInfo DEFAULT_FIELD = new FieldInfo(CLASS, "DEFAULT", true);
    public static final MethodInfo ENHANCE =
        new MethodInfo(CLASS, "enhance", int.class, void.class);

    /**
     * Constructor used for default singleton instance
     */
    public LoadOptions() {
        m_isForUpdate = false;
        m_isPushdownJoin = false;
        m_contentType = null;
        m_tagAccess = null;
    }
    
    /**
     * Constructor taking a TagAccess object
     */
    public LoadOptions(TagAccess tagAccess){
        m_isForUpdate = false;
        m_isPushdownJoin = false;
        m_contentType = null;
        m_tagAccess = tagAccess;
    }
    
    /**
     * Constructor used from the "create" method
     */
    private LoadOptions(
        boolean isForUpdate, boolean isPushdownJoin,
        CharArrayReference contentType) {
            
        m_isForUpdate = isForUpdate;
        m_isPushdownJoin = isPushdownJoin;
        m_contentType = contentType;
        m_tagAccess = null;
    }
    
    public final TagAccess getTagAccess(){
        return m_tagAccess;
    }
    
    /**
     * Mutates this instance; on DEFAULT, the added bit is seen by every holder of that shared
     * object.
     */
    public final void enhance(int feature) {
        if (m_features == null)
	        m_features = new BitVector();
	    m_features.set(feature);
    }

    public static LoadOptions create(
        boolean isForUpdate, boolean isPushdownJoin, String contentType, boolean isForceUnique) {
            
        final LoadOptions result;
        // isForceUnique yields a private instance even when all other options are off. For
        // example, create(false, false, null, true) is not DEFAULT and can be enhanced on its own.
        if (isForceUnique ||
              isForUpdate ||
              isPushdownJoin ||
              contentType != null) {
              
            result = new LoadOptions(
                isForUpdate, isPushdownJoin,
                contentType != null ? new CharString(contentType) : null);
        }
        else {
            result = DEFAULT;
        }
        return result;
    }
    
    /**
     * Features come through m_features.copy(), but the TagAccess is not carried over and stays
     * null.
     */
    public LoadOptions copy() {
        LoadOptions loadOptions = new LoadOptions(m_isForUpdate,m_isPushdownJoin,m_contentType);
        loadOptions.m_features = (m_features != null) ? m_features.copy() : null; 
        return loadOptions;
    }

    public final boolean isForUpdate() {
        return m_isForUpdate;
    }
    
    public final boolean isForPushdownJoin() {
        return m_isPushdownJoin;
    }

    public final CharArrayReference getContentType() {
        return m_contentType;
    }
    
    /**
     * Keeps the two flags but drops the features and the TagAccess.
     */
    public final LoadOptions forContentType(CharArrayReference contentType) {
        return new LoadOptions(isForUpdate(), isForPushdownJoin(), contentType);
    }
    
    public final LoadOptions forContentType(CharArrayReference contentType, boolean copyFeatures) {
        LoadOptions result = forContentType(contentType);
        // With copyFeatures, the features are taken via copy(); the TagAccess is still dropped.
        if (copyFeatures)
            result.m_features = (m_features != null) ? m_features.copy() : null;
        return result;
    }

    public final BitVector.Iterator getFeatures() {
        // Returns null rather than an empty iterator when enhance() was never called.
        return m_features != null ? m_features.iterator() : null;
    }

    /**
     * False whenever enhance() was never called.
     */
    public final boolean isRequired(QName feature) {
        //Tests the feature's integral unique id against the feature bits.
        return (m_features != null) && m_features.test(feature.getUniqueId());
    }
}
