/*
 * Static helpers over Tenth2 connections and streams. They cover single request/response calls,
 * whole-file put and get, exact-length stream copying, and parallel partial transfers. Every copy
 * goes through sendStream, which fails if the source ends short. Multiple put must run in a fixed
 * order: a PARTIAL begin request, one thread per part, a join that rethrows any part's failure,
 * and then a FINISH request. Multiple get reads the file length and then fills each
 * caller-supplied seekable output from its own offset in parallel threads.
 */
package net.daum.tenth2.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daum.tenth2.ExpireDate;
import net.daum.tenth2.Logger;
import net.daum.tenth2.Tenth2Config;
import net.daum.tenth2.Tenth2File;
import net.daum.tenth2.Tenth2InputStream;
import net.daum.tenth2.Tenth2OutputStream;
import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2Connection;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;

public class Tenth2Util {

 /***** Plain Methods *****/

 public static Tenth2Header request(String method, String path) throws IOException {
  // The short form sends opt "NULL" with zero offset and length.
  return request(method, path, "NULL", 0l, 0l);
 }

 public static Tenth2Header request(String method, String path, String opt, long off, long len) throws IOException {
  // Each call opens its own connection and closes it in finally, whether the status check passes
  // or throws.
  Tenth2Connection conn = new Tenth2Connection();
  try {
   conn.sendRequest(method, path, opt, off, len);
   Tenth2Header header = conn.readHeader();
   Tenth2Response.resolveStatus(conn.getInfo(), header.getStatus(), header.getDesc(), path);
   return header;
  } finally {
   InternalUtil.closeQuietly(conn);
  }
 }

 public static byte[] requestAndResponse(String method, String path) throws IOException {
  return requestAndResponse(method, path, "NULL", 0l, 0l);
 }

 public static byte[] requestAndResponse(String method, String path, String opt, long off, long len) throws IOException {

  Tenth2Connection conn = new Tenth2Connection();
  try {
   conn.sendRequest(method, path, opt, off, len);

   Tenth2Header header = conn.readHeader();
   Tenth2Response.resolveStatus(conn.getInfo(), header.getStatus(), header.getDesc(), path);

   // The body is read in full before finally closes the connection, because the connection cannot
   // be read afterwards.
   return conn.readWholeBody(header);

  } finally {
   InternalUtil.closeQuietly(conn);
  }
 }

 /*****
  * Put Methods
  ****/

 public static void put(String tpath, byte[] data, Tenth2OutputStream.Option opt)
   throws FileAlreadyExistsException, FileNotFoundException, IOException {

  // The declared length is data.length, and sendStream then copies exactly that many bytes from
  // the array.
  Tenth2OutputStream os = new Tenth2OutputStream(tpath, opt, data.length);
  try {
   ByteArrayInputStream bis = new ByteArrayInputStream(data);
   sendStream(bis, os, data.length);
  } finally {
   InternalUtil.closeQuietly(os);
  }
 }

 public static void put(String tpath, byte[] data) throws FileAlreadyExistsException, FileNotFoundException,
   IOException {
  put(tpath, data, Tenth2OutputStream.Option.CREATE);
 }

 /*****
  * Get Methods
  ****/

 public static byte[] get(String tpath) throws IOException {

  Tenth2InputStream is = new Tenth2InputStream(tpath);
  try {
   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   // The copy length comes from remains() at open time, so sendStream throws if the stream ends
   // earlier.
   sendStream(is, bos, is.remains());
   return bos.toByteArray();
  } finally {
   InternalUtil.closeQuietly(is);
  }
 }

 /*****
  * Utility Methods
  ****/

 public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
	  if (length < 0)
	   throw new IllegalArgumentException("Length must not be negative: " + length);
	  // Loops because a single read may return fewer bytes than asked. For example, with length
	  // 10, reads returning 6, then 4 finish with 10; reads returning 4, then -1 stop at EOF and
	  // return 4. Zero length returns 0 without reading.
	  int remaining = length;
	  while (remaining > 0) {
	   int location = length - remaining;
	   int count = input.read(buffer, offset + location, remaining);
	   if (-1 == count) // EOF
	    break;
	   remaining -= count;
	  }
	  return length - remaining;
 }

 /**
  * Copies up to size bytes from is to os using the configured buffer size.
  */
 public static void sendStream(InputStream is, OutputStream os, long size) throws IOException {
  sendStream(is, os, size, Tenth2Config.getSendStreamBufferSize());
 }

 /**
  * Copies up to size bytes from is to os; fails if fewer bytes were available.
  */
 public static void sendStream(InputStream is, OutputStream os, long size, int bufsize) throws IOException {

  byte[] buf = new byte[bufsize];
  long toread = size;
  int rlen = 0;

  // Each read asks for at most min(toread, buf.length) bytes, so the int cast cannot overflow.
  // Once toread hits 0 the request is for 0 bytes, read returns 0 and the loop ends, so extra
  // source bytes are left unread. For example, size 10 with bufsize 4 reads 4, 4, 2 and then
  // stops.
  while ((rlen = is.read(buf, 0, (int) Math.min(toread, buf.length))) > 0) {
   os.write(buf, 0, rlen);
   toread -= rlen;
  }

  os.flush();

  // A positive remainder means the source hit EOF before size bytes were copied.
  if (toread > 0)
   throw new IOException(String.format("send stream failed. remaining: %dbytes", toread));
 }

 public static void sendPartialBegin(String tpath, boolean rw, ExpireDate exp) throws IOException {

   // The PARTIAL begin request carries the rw flag and expiry. The parts and the FINISH request
   // later refer to the same path.
   String header = Tenth2OutputStream.makeOptionString(tpath, Tenth2OutputStream.Option.PARTIAL, rw, exp);

   request("PUT", tpath, header, 0L, 0L);
 }

 public static void sendPartialFinish(String tpath, long len) throws IOException {
  request("PUT", tpath, "FINISH", 0L, len);
 }

 /********************
  * Multiple Put and Get
  *******************/

 private static abstract class ExRunnable implements Runnable {
  /**
   * Set by run when its part fails, and read by the joining thread only after join, which makes
   * the write visible to it.
   */
  protected Exception exceptionOccured;
 }

 public static void putMultipleStream(String tpath, final long size, final InputStream[] is) throws Exception {
  putMultipleStream(tpath, size, is, false, null);
 }

 /**
  * Sends multiple streams of same 'tpath' at once without multithreading of
  * caller.
  * 
  * @param tpath
  *         of data file
  * @param size
  *         sum of stream's data size
  * @param is
  *         input streams to be divided and uploaded
  * @throws Exception
  *          if any part fails to upload
  */
 public static void putMultipleStream(String tpath, final long size, final InputStream[] is, final boolean rw,
   final ExpireDate exp) throws Exception {
  
  // A zero total is refused before any request is sent.
  if (size == 0L)
   throw new Tenth2Exception(String.format("%s: cannot upload 0byte file.", tpath));

  sendPartialBegin(tpath, rw, exp);

  final int nparts = is.length;
  // An empty stream array makes this division throw ArithmeticException. If size is smaller than
  // nparts, partsize is 0 and the last part carries every byte.
  final long partsize = size / nparts;
  Logger.i("multiput - total size: %d, part size: %d", size, partsize);

  Thread[] threads = new Thread[nparts];
  final ExRunnable[] runners = new ExRunnable[nparts];

  for (int i = 0; i < nparts; i++) {
	  
   final int idx = i;
   runners[i] = new ExRunnable() {
    @Override
    public void run() {

     try {

      long off = partsize * idx;
      long len = partsize;
      // The last part takes the remainder. For example, size 10 with 3 parts gives offsets 0, 3, 6
      // and lengths 3, 3, 4.
      if (idx + 1 == nparts)
       len = size - off;

      // Every stream is skipped to its own offset, so each one must supply the data from its
      // start. skipNBytes goes on until the whole offset is skipped, where one skip may move less.
      is[idx].skipNBytes(off);

      OutputStream tps = null;
      try {
       tps = new BufferedOutputStream(new Tenth2OutputStream(tpath, Tenth2OutputStream.Option.PARTIAL, off, len, rw,
         exp));
       sendStream(is[idx], tps, len);
      } finally {
       InternalUtil.closeQuietly(tps);
      }

     } catch (Exception e) {
      // The failure is kept rather than thrown, because an exception thrown from run would not
      // reach the caller.
      exceptionOccured = e;
      Logger.logException(e);
     }
    }
   };

   threads[i] = new Thread(runners[i]);
   threads[i].start();

  }

  // Must finish before FINISH is sent. If any part failed, this throws and sendPartialFinish is
  // never reached.
  joinExThreads("multi put", tpath, threads, runners);

  Logger.i("send body finish.");

  sendPartialFinish(tpath, size);
 }

 public static void getMultipleStream(String tpath, final SeekableOutputStream[] os) throws Exception {

  final int nparts = os.length;
  // The total is the stored file's length, split with the same partsize-and-remainder rule as
  // multiple put.
  final long size = new Tenth2File(tpath).length();

  final long partsize = size / nparts;
  Logger.i("multiget - total size: %d, part size: %d", size, partsize);

  Thread[] threads = new Thread[nparts];
  final ExRunnable[] runners = new ExRunnable[nparts];

  for (int i = 0; i < nparts; i++) {

   final int idx = i;

   runners[i] = new ExRunnable() {
    @Override
    public void run() {

     try {

      long off = partsize * idx;
      long len = partsize;
      if (idx + 1 == nparts)
       len = size - off;

      // Each output is positioned at its part's offset before writing, so parts can share one
      // underlying file without overlap. The outputs are not closed here and stay open for the
      // caller.
      os[idx].seek(off);

      InputStream tis = null;
      try {
       // Each thread opens its own ranged input stream covering only [off, off + len).
       tis = new BufferedInputStream(new Tenth2InputStream(tpath, off, len));
       sendStream(tis, os[idx], len);
      } finally {
       InternalUtil.closeQuietly(tis);
      }

     } catch (Exception e) {
      exceptionOccured = e;
      Logger.logException(e);
     }
    }
   };

   threads[i] = new Thread(runners[i]);
   threads[i].start();
  }

  joinExThreads("multi get", tpath, threads, runners);
 }

 private static void joinExThreads(String name, String tpath, Thread[] threads, ExRunnable[] runners) throws Exception {
  // Threads are joined in index order. The first failing part's exception is rethrown as-is, and
  // later threads are left unjoined.
  for (int i = 0; i < threads.length; i++) {
   try {
    Thread t = threads[i];
    ExRunnable wr = runners[i];
    t.join();
    if (wr.exceptionOccured != null) {
     Logger.w("exception occured on thread %d. see details below", t.getId());
     Logger.logException(wr.exceptionOccured);
     throw wr.exceptionOccured;
    }
   } catch (InterruptedException e) {
    // An interrupt while waiting is reported as a Tenth2Exception naming the path and the
    // operation.
    throw new Tenth2Exception(String.format("%s: %s thread interrupted", tpath, name));
   }
  }
 }

}
