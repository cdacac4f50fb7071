package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>com.drabenix.xquery.streaming.protocol.file.TempFileOutputSequence</code> is an output sequence that is responsible for writing data
 * to a temporary file, or, upon successful completion, moving the resulting temporary file to the specified destination/target file.
 */
public class TempFileOutputSequence extends DelegatingOutputSequence {

  /**
   * The maximum number of failed file delete attempts.
   */
  private static final int MAX_DELETE_RETRIES = 3;
  
  /**
   * Delete retries interval.
   */
  private static final int DELETE_RETRY_TIMEOUT = 100;
  
  /**
   * File output sequence responsible for writing data to a temporary
   * file; see {@see OutputSequence}.
   */
  private FileOutputSequence m_fileOutputSequence;
  
  /**
   * Final file destination/target file.
   */
  private File m_file;

  /**
   * An instance of a temporary file used during (or before)
   * "setComplete()" is called and the resulting temporary file replaces
   * the target file.
   */
  private File m_tempFile;
  
  /**
   * Set when a fatal error notification is received; the temp file is then
   * not moved to the final destination file.
   */
  private boolean m_avoidMoveOnComplete;
  
  /**
   * True once the temp file was moved onto the final destination by setComplete().
   */
  private boolean m_isMoved;
  
  /**
   * Constructs a TempFileOutputSequence object.
   * 
   * @param queryRuntime
   *          Query environment; the file output sequence associated with this object will use this runtime.
   * @param file
   *          Final destination/target file. Temporary file will be created in the same parent folder as "file".
   *          
   * @throws IOException 
   *          If the temporary file could not be created. Original exception
   *          will contain an error message indicating the reason why the file creation failed.
   */
  public TempFileOutputSequence(QueryRuntime queryRuntime, File file) throws IOException {
    super(NullOutputSequence.getInstance());

    assert (queryRuntime != null) : "TempFileOutputSequence(): queryRuntime is null.";
    assert (file != null) : "TempFileOutputSequence(): file is null.";

    m_file = file;
    // The temp file is created in the destination's directory, so the final renameTo stays on the
    // same file system.
    m_tempFile = File.createTempFile("rdta", null, m_file.getParentFile());
    
    m_fileOutputSequence = new FileOutputSequence(queryRuntime, new FileOutputStream(m_tempFile));
    // Output goes to the temp file through this delegate, replacing the null sequence given to
    // super.
    target(m_fileOutputSequence);
    // If the process exits before the temp file is moved, the leftover temp file is removed at JVM
    // exit.
    m_tempFile.deleteOnExit();
   }

  /**
   * Marks the completion of the data stream (sequence) and officially makes temp file the final destination file
   * @throws TLException 
   */
  @Override
  public void setComplete() throws TLException {
    if (m_fileOutputSequence != null) {
      assert (m_tempFile != null) : "TempFileOutputSequence()::setComplete(): m_tempFile is null.";
      assert (m_file != null) : "TempFileOutputSequence()::setComplete(): m_file is null.";
      
      try {
        m_fileOutputSequence.setComplete();
      }
      finally {
        // The field is cleared even if completion throws, so a second setComplete() call does
        // nothing.
        m_fileOutputSequence = null;
      }
      
      m_isMoved = move(false);
    }
  }

  @Override
  public void notify(Priority priority, TLException exception) throws TLException {
    m_fileOutputSequence.notify(priority, exception);
    // Once a fatal error is seen the flag stays set, and move() then discards the temp file
    // instead of replacing the destination.
    m_avoidMoveOnComplete = m_avoidMoveOnComplete || (priority == ErrorPriority.FATAL);
  }
  
  /**
   * Explicitly moves temp file onto the final destination file.
   * 
   * @param throwOnFailure If "true", this method will throw an exception indicating the reason for the failure.
   * 
   * @return "True" if successful; "false" if not.
   * @throws TLException 
   *         <br>Error thrown when temp file could not be renamed to the final destination file name
   */
  public final boolean move(boolean throwOnFailure) throws TLException {
    boolean isMoved = false;

    // After a successful move, or after a fatal error, the only work left is removing the temp
    // file if it remains.
    if (!m_isMoved && !m_avoidMoveOnComplete) {
      // delete the original file
      boolean fileDeleted = false;
      if (m_file.exists()) {
        // Retry the delete a limited number of times, pausing between attempts.
        for (int i = 0; i < MAX_DELETE_RETRIES; i++) {
          if (m_file.delete()) {
            fileDeleted = true;
            break;
          }
          try {
            Thread.sleep(DELETE_RETRY_TIMEOUT);
          }
          catch (Exception e) {
            // An interrupt during the pause ends the retries early.
            break;
          }
        }
        
        if (!fileDeleted && throwOnFailure) {
          throw QueryIOException.fileDeleteFailure(m_file.toString());
        }
      }
      else {
        // A missing destination counts as deleted, so the rename goes ahead.
        fileDeleted = true;
      }

      if (fileDeleted) {
        // rename the temp file
        if (!rename()) {
          String filePath; 
          try {
            filePath = m_file.getCanonicalPath();
          }
          catch (IOException ioException) {
            // The canonical path is only used for the error message, so the absolute path is
            // enough when resolving it fails.
            filePath = m_file.getAbsolutePath();
          }
          if (throwOnFailure) {
            throw QueryIOException.fileCreateFailure(filePath);
          }
        }
        else {
          isMoved = true;
        }
      }
    }
    else if (m_tempFile.exists()) {
      m_tempFile.delete();
    }
    
    return isMoved;
  }

  /**
   * Renames a temp file to m_file.
   * 
   * @return True, if successful, otherwise false.
   */
  private boolean rename() {
    return m_tempFile.renameTo(m_file);
  }
}
