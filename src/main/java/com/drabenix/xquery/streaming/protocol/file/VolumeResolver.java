package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * An interface through which mechanism for resolving volume-relative paths can be plugged in into a query 
 * runtime. This interface declares a method to resolve a volume-relative path to an absolute one, as well as 
 * a method to list available volumes.
 */
public interface VolumeResolver 
{
  /**
   * Resolve a volume-relative path to an absolute one.
   * 
   * @param path path to the resource
   * @param offset offset in the path
   * @param length length of the path string
   * 
   * @return resolved path
   * 
   * @throws VolumeResolutionException if the path could not be resolved
   */
  public CharArrayReference resolve(CharSequence path, int offset, int length) throws VolumeResolutionException;
  
  /**
   * Produce a list of all available volumes.
   * 
   * @param queryRuntime query environment
   * @param oseq output sequence to contain the list of available volumes
   *        
   * @throws TLException error producing the list of volumes from containing implementation 
   */
  public void listVolumes(QueryRuntime queryRuntime, OutputSequence oseq) throws TLException;
}
