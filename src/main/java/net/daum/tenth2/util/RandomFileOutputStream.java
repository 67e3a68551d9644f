/*
 * Adapts a RandomAccessFile to SeekableOutputStream. Each write lands at the file's current
 * pointer, and seek moves that pointer, which lets separate writers fill separate regions of one
 * file.
 */
package net.daum.tenth2.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * SeekableOutputStream using RandomAccessFile.
 */
public class RandomFileOutputStream extends SeekableOutputStream {

  private RandomAccessFile raFile;

  public RandomFileOutputStream(String fpath, String mode)
          throws FileNotFoundException {
    // The mode string is passed unchanged to RandomAccessFile, so a read-only mode makes every
    // write fail.
    raFile = new RandomAccessFile(fpath, mode);
  }

  @Override
  public void write(int b) throws IOException {
    raFile.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    raFile.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    raFile.write(b, off, len);
  }

  @Override
  public void seek(long pos) throws IOException {
    raFile.seek(pos);
  }

  @Override
  public void flush() {
    // writes go straight to the file; nothing to flush
  }

  @Override
  public void close() throws IOException {
    raFile.close();
  }

}
