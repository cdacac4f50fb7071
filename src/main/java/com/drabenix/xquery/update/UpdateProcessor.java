package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;

/**
 * This interface defines what needs to be provided in order to
 * execute atomic updates.
 *
 */
public interface UpdateProcessor {
    /**
     * Does nothing: every update call is ignored, no failures are reported, and no document order
     * is requested.
     */
    public static final UpdateProcessor NULL_UPDATE_PROCESSOR = new UpdateProcessor() {

        public void lock(String scope, InputSequence targets) {
        }

        public void initialize(QueryRuntime runtime, LockModel lockModel) {
        }

        public void end() {
        }

        public void start() {
        }

        public void bindTo(InputSequence targets, InputSequence variable) {
        }

        public void rename(InputItem node, XSQName name) {
        }

        public void replaceValue(InputItem node, TypedValue value) {
        }

        public void replaceValue(InputItem node, InputSequence value) {
        }

        public void replace(InputItem node, InputSequence newNodes) {
        }

        public void delete(InputItem node) {
        }

        public void insertChild(InputItem node, InputSequence newChildren, boolean asFirst) {
        }

        public void insert(InputItem node, InputSequence newNodes, boolean before) {
        }

        public void beginUpdate() {
        }

        public void endUpdate() {
        }

        public boolean isDocumentOrderRequired() {
            // Returns false, unlike UpdateBroker, because this processor does no ordering of its
            // own.
            return false;
        }

        public int countFailedUpdates() {
            return 0;
        }
    };


    /**
     * Represents the UpdateProcessor class.
     */
    public static final ClassInfo CLASS = new ClassInfo(UpdateProcessor.class);

    /**
     * Method descriptors for generated code, which calls the processor through them; each name and
     * parameter list must match the interface method exactly.
     */
    public static final MethodInfo BIND_TO =
      new MethodInfo(CLASS, "bindTo",
        new Class[]{
            InputSequence.class,
            InputSequence.class,
        },
        void.class
      );

    public static final MethodInfo DELETE =
      new MethodInfo(CLASS, "delete",
        new Class[]{
            InputItem.class,
        },
        void.class
      );

    public static final MethodInfo END =
      new MethodInfo(CLASS, "end",
        void.class
      );

    public static final MethodInfo INITIALIZE =
      new MethodInfo(CLASS, "initialize",
        new Class[]{
            QueryRuntime.class,
            LockModel.class,
        },
        void.class
      );

    public static final MethodInfo START =
      new MethodInfo(CLASS, "start",
        void.class
      );

    public static final MethodInfo INSERT =
      new MethodInfo(CLASS, "insert",
        new Class[]{
            InputItem.class,
            InputSequence.class,
            boolean.class,
        },
        void.class
      );

    public static final MethodInfo INSERT_CHILD =
      new MethodInfo(CLASS, "insertChild",
        new Class[]{
            InputItem.class,
            InputSequence.class,
            boolean.class,
        },
        void.class
      );

    public static final MethodInfo RENAME =
      new MethodInfo(CLASS, "rename",
        new Class[]{
            InputItem.class,
            XSQName.class,
        },
        void.class
      );

    public static final MethodInfo REPLACE =
      new MethodInfo(CLASS, "replace",
        new Class[]{
            InputItem.class,
            InputSequence.class,
        },
        void.class
      );

    public static final MethodInfo REPLACE_VALUE =
      new MethodInfo(CLASS, "replaceValue",
        new Class[]{
            InputItem.class,
            TypedValue.class,
        },
        void.class
      );

    /**
     * Same name as REPLACE_VALUE but with an InputSequence value, so the parameter types are what
     * tell the two overloads apart.
     */
    public static final MethodInfo REPLACE_VALUE_SEQUENCE =
      new MethodInfo(CLASS, "replaceValue",
        new Class[]{
            InputItem.class,
            InputSequence.class,
        },
        void.class
      );

    public static final MethodInfo BEGIN_UPDATE =
      new MethodInfo(CLASS, "beginUpdate",
        void.class
      );

    public static final MethodInfo END_UPDATE =
      new MethodInfo(CLASS, "endUpdate",
        void.class
      );

    public static final MethodInfo COUNT_FAILED_UPDATES =
      new MethodInfo(CLASS, "countFailedUpdates",
        int.class
      );

    public static final MethodInfo LOCK =
      new MethodInfo(CLASS, "lock",
        new Class[]{
            String.class,
            InputSequence.class,
        },
        void.class
      );

    /**
     * Initialize the processor for the next query
     */
    public void initialize(QueryRuntime runtime, LockModel lockModel) throws TLException;

    /**
     * Bind a variable from a transform copy to a set of target nodes.
     *
     * @param targets The target nodes
     * @param variable An input sequence containing our copied nodes
     */
    void bindTo(InputSequence targets, InputSequence variable) throws TLException;

    /**
     * Start the processor
     */
    void start() throws TLException;

    /**
     * Release any data allocated by this processor
     */
    void end() throws TLException;


    /**Lock the targets.
     * @param targets The targets.
     * @param scope The scope of the lock
     *
     * @throws TLException
     */
    void lock(String scope, InputSequence targets) throws TLException;
    
    /**
     * Perform an insert after or before
     */
    void insert(InputItem node, InputSequence newNodes, boolean before) throws TLException;

    /**
     * Perform an insert child first or last
     */
    void insertChild(InputItem node, InputSequence newChildren, boolean asFirst) throws TLException;

    /**
     * Perform a delete node operation
     */
    void delete(InputItem node) throws TLException;

    /**
     * Perform a replace node operation
     */
    void replace(InputItem node, InputSequence newNodes) throws TLException;

    /**
     * Perform a replace value operation
     */
    void replaceValue(InputItem node, TypedValue value) throws TLException;

    /**
     * Perform a replace value operation
     */
    void replaceValue(InputItem node, InputSequence value) throws TLException;

    /**
     * Perform a rename node operation
     */
    void rename(InputItem node, XSQName name) throws TLException;

    /**
     * Begin update.
     */
    void beginUpdate() throws TLException;

    /**
     * End update.
     */
    void endUpdate() throws TLException;

    /**
     * Returns true if this processor wants document-ordered updates.
     */
    boolean isDocumentOrderRequired();

    /**
     * Returns the number of potentially failed updates found.
     * @throws TLException
     */
    int countFailedUpdates() throws TLException;

}
