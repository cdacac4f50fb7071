package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.streaming.nio.ZeroLatencyChannel;

import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;

/**
 * Maps a {@link FileChannel} instance to the {@link Selectable}
 * interface. The channel is always ready for reading.
 */
public class SelectableFileChannel extends ZeroLatencyChannel {
  
  /**
   * Maps a FileChannel instance to Selectable.
   * 
   * @param channel FileChannel instance to be mapped
   */
  public SelectableFileChannel(FileChannel channel) {
    // The wrapped channel is always treated as ready, so no selector wait is needed for reads.
    super(channel);
  }
  
  /**
   * Captures the ready-to-read bit.
   * 
   * @return interest set with only the ready-to-read bit set
   */
  @Override
  public int validOps() {
    // Only reading is offered. Writes are never reported as a valid operation.
    return SelectionKey.OP_READ;
  }
}
