package net.daum.tenth2.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream with a settable write position; used by multiple get.
 */
public abstract class SeekableOutputStream extends OutputStream {

  /**
   * Sets where the next write lands. getMultipleStream seeks each part to its offset before
   * copying.
   */
  public abstract void seek(long pos) throws IOException;

}
