/*
 * Writes compiler artifacts to disk: a rendered execution plan, the generated class bytes, and a
 * text listing wrapping the tracked source lines as comments. The class-file path comes from the
 * dotted class name, while plan and listing paths are formed by plain string concatenation, so the
 * directory must end with a separator. Every write swallows its exceptions, so a failed dump never
 * interrupts compilation.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.ExecutionPlan;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

public final class CodeListing {

    /**
     * The class path directory for the generated classes.
     */
    private static final String CLASS_PATH_DIR = XQueryEngine.CLASS_PATH.
        replace('.', '/');

    /**
     * Dump out a rendering of the execution plan into a file in a given
     * directory.
     *
     * This method assumes that the destination path directory exists.
     */
    public static void output(CharArrayReference directory, ExecutionPlan plan, String name) {
        FileOutputStream stream = null;
        try {
            // No separator is added, so both the directory and CLASS_PATH_DIR must already end
            // with one for the file to land inside the package directory.
            stream = new FileOutputStream(directory + CLASS_PATH_DIR + name);
            OutputSequenceSerializer serializer =
                new OutputSequenceSerializer(stream, "UTF-8");
            // The serializer must be marked complete after rendering; an exception during either
            // step skips it and leaves a partial file.
            plan.render(StaticContext.getInstance(), serializer, 0);
            serializer.setComplete();
        } catch (Exception e) {
            // Ignore.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignore.
                }
                stream = null;
            }
        }
    }

    /**
     * Output the class file and code listing into the given directory.
     */
    public static void output(CharArrayReference directory,
                              ClassInstance classInstance,
                              byte[] byteCode)
    {
        // A null directory means no dump is wanted, so neither the class file nor the listing is
        // written.
        if (directory == null) {
            return;
        }
        UnsyncStringBuffer buffer =
            new UnsyncStringBuffer().append (directory);
        OutputStream stream = null;

        CharArrayReference name = classInstance.getName();
        int length = name.length();
        int segmentStart = 0;
        // Each dotted segment becomes a directory level, so "a.b.C" becomes directory +
        // "a/b/C.class"; the final segment is appended after the loop.
        for (int index = 0; index < length; index++)
        {
            char ch = name.charAt (index);
            if (ch == '.') {
                buffer.append(name, segmentStart, index-segmentStart);
                buffer.append('/');
                segmentStart = index + 1;
            }
        }
        buffer.append(name, segmentStart, length - segmentStart);
        buffer.append(".class");
        try {
            stream = new FileOutputStream(buffer.toString());
            stream.write(byteCode);
        } catch (Throwable t) {
            // Unable to write the file; ignore.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable t2) {
                    // Ignore.
                }
                stream = null;
            }
        }
        // Write the source listing.
        CodeListing.writeSource(directory, classInstance.getName(), classInstance.getSource());
    }

    public static void writeSource(CharSequence directory,
                                    CharSequence className,
                                    Iterator listing) 
    {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileOutputStream (directory.toString() +
                                                           className.toString() +
                                                           ".java"));

            // Dump the source lines as comments.
            writer.println ();
            // Each listing entry is printed as a "// " line between braces, after a blank line and
            // the class name.
            writer.println (className);
            writer.println('{');
            while (listing.hasNext ())
            {
                writer.print ("// ");
                writer.println (listing.next ());
            }
            writer.println ();
            writer.println ('}');
            
        } catch (Throwable thr) {
            // Insurance
        } finally {
            if (writer != null) { writer.close (); writer = null; }
        }
    }

}
