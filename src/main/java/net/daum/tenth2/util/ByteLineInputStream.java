package net.daum.tenth2.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads input line by line as raw bytes, with no charset decoding.
 */
public class ByteLineInputStream extends FilterInputStream {

  private int lineBufSize = 256;
  private int maxLineBytes = -1;

  /**
   * Construct with lineBufSize 256bytes and no max line bytes limit.
   * 
   * @param in
   *          to wrap
   */
  public ByteLineInputStream(InputStream in) {
    super(in);
  }

  /**
   * Construct with lineBufSize and no max line bytes limit.
   * 
   * @param in
   *          to wrap
   * @param lineBufSize
   *          initial size of internal line read buffer
   */
  public ByteLineInputStream(InputStream in, int lineBufSize) {
    super(in);
    this.lineBufSize = lineBufSize;
  }

  /**
   * Construct.
   * 
   * @param in
   *          to wrap
   * @param lineBufSize
   *          initial size of internal line read buffer
   * @param maxLineBytes
   *          max allowed line size. if exceeded, IOException is thrown.
   */
  public ByteLineInputStream(InputStream in, int lineBufSize, int maxLineBytes) {
    super(in);
    this.lineBufSize = lineBufSize;
    this.maxLineBytes = maxLineBytes;
  }

  /**
   * Returns the next line with its trailing '\n' kept, so "\r\n" keeps both bytes. The last line
   * may have no '\n'. Returns null only when the stream ends with nothing read.
   */
  public byte[] readByteLine() throws IOException {

    int c1;

    final ByteArrayOutputStream out = new ByteArrayOutputStream(lineBufSize);

    while ((c1 = in.read()) != -1) {
      out.write(c1);
      if (c1 == '\n')
        break;
    }

    if (c1 == -1 && out.size() == 0) // end of stream
      return null;

    // The limit is checked only after the whole line is read, and it counts the '\n'. With a limit
    // of 4, "abcd\n" (5 bytes) fails. A negative limit means no limit.
    if (maxLineBytes >= 0 && out.size() > maxLineBytes)
      throw new IOException("max line bytes exceeded: " + maxLineBytes);

    return out.toByteArray();
  }

}
