/*
 * Wraps a Tenth2InputStream in a BufferedInputStream. Reads and skip go through the buffer, while
 * remains and seek go straight to the wrapped stream. close shuts both streams, and finalize calls
 * close when the object is collected.
 */
package net.daum.tenth2.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.daum.tenth2.Tenth2Config;
import net.daum.tenth2.Tenth2InputStream;
import net.daum.tenth2.exceptions.FileNotFoundException;

@Deprecated
public class BufferedTenth2InputStream extends InputStream {

 private Tenth2InputStream tis;
 private BufferedInputStream bis;

 public BufferedTenth2InputStream(String path) throws FileNotFoundException, IOException {
  this(new Tenth2InputStream(path));
 }

 public BufferedTenth2InputStream(Tenth2InputStream tis) {
  this(tis, Tenth2Config.INPUT_BUF_LEN);
 }

 public BufferedTenth2InputStream(Tenth2InputStream tis, int buflen) {
  // Sizes below INPUT_BUF_LEN_MIN are raised to that minimum rather than rejected.
  if (buflen < Tenth2Config.INPUT_BUF_LEN_MIN)
   buflen = Tenth2Config.INPUT_BUF_LEN_MIN;
  this.tis = tis;
  this.bis = new BufferedInputStream(tis, buflen);
 }

 @Override
 public int read() throws IOException {
  return bis.read();
 }

 @Override
 public int read(byte[] b) throws IOException {
  return bis.read(b);
 }

 @Override
 public int read(byte[] b, int off, int len) throws IOException {
  return bis.read(b, off, len);
 }

 public long remains() throws IOException {
  return tis.remains();
 }

 @Override
 public long skip(long n) throws IOException {
  return bis.skip(n);
 }

 public long seek(long n) throws IOException {
  long seekrc = tis.seek(n);
  int buflen = Tenth2Config.INPUT_BUF_LEN;
  // A new buffer of INPUT_BUF_LEN bytes is built over the moved stream, so bytes read ahead before
  // the seek are never returned.
  this.bis = new BufferedInputStream(tis, buflen);
  return seekrc;
 }

 @Override
 public void close() throws IOException {
  IOException e = null;
  try {
   bis.close();
  } catch (IOException ignored) {
   e = ignored;
  }
  // The second close is still tried when the first one fails. If both fail, the exception from tis
  // is the one thrown.
  try {
   tis.close();
  } catch (IOException ignored) {
   e = ignored;
  }
  if (e != null)
   throw e;
 }

 @Override
 protected void finalize() throws Throwable {
  close();
 }

}
