package com.drabenix.xquery.streaming.protocol.file;

import java.io.IOException;

/**
 * Resolver of volume-relative paths has failed.
 */
public class VolumeResolutionException extends IOException {

  /**
   * Creates VolumeResolutionException.
   * @param message error message
   */
  public VolumeResolutionException(String message) {
    // Being an IOException, it can pass through I/O signatures without wrapping.
    super(message);
  }

}
