/*
 * Runnable walkthrough of the client library. It registers access keys, a host, logging and
 * connection limits, then writes, reads, rewrites, inspects and deletes one remote file under a
 * time-stamped path. It ends with a multipart upload of a local random file and a multipart
 * download into a local file. run fixes the order: later steps read what earlier ones wrote, and
 * clear removes the file before each step that creates it anew. The private assert helpers throw
 * RuntimeException, which stops the run at the first failed check.
 */
package net.daum.tenth2.sample;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;

import net.daum.tenth2.ExpireDate;
import net.daum.tenth2.Logger;
import net.daum.tenth2.Tenth2Authentication;
import net.daum.tenth2.Tenth2Config;
import net.daum.tenth2.Tenth2Connector;
import net.daum.tenth2.Tenth2File;
import net.daum.tenth2.Tenth2InputStream;
import net.daum.tenth2.Tenth2OutputStream;
import net.daum.tenth2.Tenth2UnlenOutputStream;
import net.daum.tenth2.exceptions.AuthenticationException;
import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.util.RandomFileOutputStream;
import net.daum.tenth2.util.SeekableOutputStream;
import net.daum.tenth2.util.Tenth2Util;

public class HelloTenth2 {
    public static void main(String[] args) throws Exception { 
        HelloTenth2 hello = new HelloTenth2(); 
        hello.run(); 
    }

    /**
     * helloConfig must run first so the key and host are set. helloOutputStreamOptions is not
     * preceded by clear because it starts with REPLACE on the file left by helloUnknownLength. The
     * CREATE-based steps are preceded by clear. helloInputStreamOffset reads the 27-byte file left
     * by helloOutputStreamOptions3, and helloTenth2File deletes it.
     */
    private void run() throws Exception {
        helloConfig();

        // One path serves every step; the timestamp has one-second resolution.
        String tenth2Path = makeTenthPath("_hello");

        helloOutputStream(tenth2Path);
        helloInputStream(tenth2Path);

        clear(tenth2Path);
        helloUnknownLength(tenth2Path);

        helloOutputStreamOptions(tenth2Path);

        clear(tenth2Path);
        helloOutputStreamOptions2(tenth2Path);

        clear(tenth2Path);
        helloOutputStreamOptions3(tenth2Path);

        helloInputStreamOffset(tenth2Path);
        helloTenth2File(tenth2Path);
        helloTenth2Dir(tenth2Path);

        // prep-clean
        clear(tenth2Path);
        helloMultiPutGet(tenth2Path);
    }

    /**
     * Only the library's FileNotFoundException is swallowed, so a missing file is fine but any
     * other I/O error stops the run.
     */
    private void clear(String tenth2Path) throws IOException {
        // prep-clean
        try {
            // delete a possible remains
            new Tenth2File(tenth2Path).delete();
        } catch (net.daum.tenth2.exceptions.FileNotFoundException e) {
            // not-exists exception : ignore
        }
    }

    public void helloConfig() throws AuthenticationException {
        Tenth2Authentication.addAccessKey("test", "READ_ACCESS_KEY", "WRITE_ACCESS_KEY");
        // The host comes from the tenth2.host system property when set, otherwise from the default
        // shown.
        Tenth2Connector.setHost(System.getProperty("tenth2.host", "sa.beta.storage.example"));

        Logger.setPrintLevel(Logger.I);
        Logger.setLevel(Logger.V);

        // Connections time out after 3000 ms and are retried at most 3 times.
        Tenth2Config.setConnTimeout(3000); /* ms */
        Tenth2Config.setMaxConnRetry(3);

        // Ready to call Tenth2 APIs
    }

    public void helloOutputStream(String tenth2Path) throws IOException {
        Tenth2OutputStream os = null; // declare outside of try-clause
        byte[] data = "Hello Tenth2".getBytes();
        byte[] data2 = "Java Library!".getBytes();

        try {
            // The declared length is 12 + 1 + 13 = 26, exactly the bytes written by the three
            // writes that follow.
            os = new Tenth2OutputStream(tenth2Path, data.length + 1 + data2.length);
            os.write(data);
            os.write('\n');
            os.write(data2, 0 /*off*/, data2.length);
        } catch (net.daum.tenth2.exceptions.FileAlreadyExistsException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } finally {
            // close might throw an exception, again
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }

    public void helloInputStream(String tenth2Path) throws IOException {
        Tenth2InputStream is = null;

        try {
            is = new Tenth2InputStream(tenth2Path);
            // The remaining byte count sizes the buffer, so readFully consumes the whole file and
            // remains() must then be 0. Reading must not change fileSize().
            long remains = is.remains();
            long fileSizeBeforeRead = is.fileSize();

            // TODO: think about how to deal with exceed-the-2gig problem in a simple way
            byte[] data = new byte[(int) remains];
            is.readFully(data);
            System.out.println(new String(data));

            assertTrue(is.remains() == 0);

            // get file-length
            long fileSizeAfterRead = is.fileSize();
            assertTrue(fileSizeBeforeRead == fileSizeAfterRead);
        } catch (net.daum.tenth2.exceptions.FileNotFoundException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { }
            }
        }
    }
    
    /**
     * No length is declared up front; finish() is called after the last write and before close.
     * Here close is outside any catch, so an error from it propagates, unlike in the other
     * methods.
     */
    public void helloUnknownLength(String tenth2Path) throws IOException {
        Tenth2UnlenOutputStream os = null; // declare outside of try-clause

        try {
            os = new Tenth2UnlenOutputStream(tenth2Path);
            os.write("Hello Tenth2 UnlenOutputStream!".getBytes());
            os.finish();
        } catch (java.io.IOException e) {
            throw e;
        } finally {
            // close might throw an exception, again
            if (os != null)
                os.close();
        }
    }

    /**
     * Each stream declares len = 27, the length of the sample text. REPLACE writes over the file
     * left by helloUnknownLength, APPEND then adds 27 more bytes, and CPLACE and an unknown-length
     * APPEND follow on the same path.
     */
    public void helloOutputStreamOptions(String tenth2Path) throws Exception {
        byte[] data = "hello tenth2 output stream!".getBytes();
        int len = data.length;
        OutputStream os = null; // declare outside of try-clause

        // mode option
        try {
            // option: REPLACE
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.REPLACE, len);
            os.write(data);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
        
        // option: APPEND
        try {
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.APPEND, len);
            os.write(data);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }

        try {
            // option: CPLACE
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.CPLACE, len);
            os.write(data);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }

        // APPEND with Tenth2UnlenOutputStream
        Tenth2UnlenOutputStream uos = null;
        try {
            // The unknown-length stream takes the same Option values as Tenth2OutputStream, with
            // finish() before close.
            uos = new Tenth2UnlenOutputStream(tenth2Path, Tenth2OutputStream.Option.APPEND);
            uos.write(data);
            uos.finish();
        } catch (IOException e) {
            throw e;
        } finally {
            if (uos != null) { // close might throw an exception, again
                uos.close();
            }
        }
    }

    public void helloOutputStreamOptions2(String tenth2Path) throws Exception {
        byte[] data = "hello tenth2 output stream!".getBytes();
        int len = data.length;
        // For the 27-byte text, off = 27 / 2 = 13.
        int off = data.length/2;

        OutputStream os = null; // declare outside of try-clause

        try {
            // set md5 flag to true, and set expire date 7 days later
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.CREATE, 0L, len, true, ExpireDate.afterDays(7));
            os.write(data);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }

        try {
            // overwrite from the middle, without md5 flag and expire date
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.OVERWRITE, off, len, false, null);
            os.write(data);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }

    public void helloOutputStreamOptions3(String tenth2Path) throws Exception {
        byte[] data = "hello tenth2 output stream!".getBytes();
        int len = data.length;
        OutputStream os = null; // declare outside of try-clause

        try {
            // set md5 flag to false, and set expire date 7 days later
            os = new Tenth2OutputStream(tenth2Path, Tenth2OutputStream.Option.CREATE, 0L, len, false, ExpireDate.afterDays(7), Tenth2OutputStream.Zone.COLD);
            os.write(data);

            Tenth2File file = new Tenth2File(tenth2Path);
            assertTrue(file.exists());
            assertTrue(file.existsInColdZone());
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) { // close might throw an exception, again
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }

    
    /**
     * After skip(1) the read returns the byte at offset 1. seek(10) and seek(3) then move forward
     * and backward before single-byte reads; the values read are discarded. All offsets lie inside
     * the 27-byte file.
     */
    public void helloInputStreamOffset(String tenth2Path) throws IOException {
        Tenth2InputStream is = null;

        try {
            is = new Tenth2InputStream(tenth2Path);
            is.skip(1);
            is.read();

            is.seek(10);
            is.read();

            is.seek(3);
            is.read();
        } catch (IOException e) {
            throw e;
        } finally {
            if (is != null) // close might throw an exception, again
                try {
                    is.close();
                } catch (IOException e) { }
        }

        // offset-to-read constructor API
        try {
            is = new Tenth2InputStream(tenth2Path, 10L, 100L);
            is.read();
        } catch (IOException e) {
            throw e;
        } finally {
            if (is != null) // close might throw an exception, again
                try {
                    is.close();
                } catch (IOException e) { }
        }
        try {
            is = new Tenth2InputStream(tenth2Path, 10L, 0L); // count == 0
            is.read();
        } catch (IOException e) {
            throw e;
        } finally {
            if (is != null) // close might throw an exception, again
                try {
                    is.close();
                } catch (IOException e) { }
        }
    }

    /**
     * The file must already exist here, left by helloOutputStreamOptions3. After each block or
     * unblock the state is fetched again through a fresh stat. The bit tests use masks, so the
     * ADMIN and MUSIC blocks can be set at the same time and cleared one by one.
     */
    public void helloTenth2File(String tenth2Path) throws IOException {
        // simply access a file
        Tenth2File file = new Tenth2File(tenth2Path);

        assertTrue(file.exists());
        assertTrue(file.isFile());

        String sympath  = makeTenthPath("symlink");
        String hardpath = makeTenthPath("hardlink");

        // create soft-link
        file.createSymbolicLink(sympath);
        assertTrue(new Tenth2File(sympath).isSymbolicLink());
        assertFalse(new Tenth2File(sympath).isFile());
        
        // create hard-link
        file.createLink(hardpath);
        
        // file information
        System.out.printf("file length is %d bytes\n", file.length());
        long mtime = file.lastModified();
        System.out.printf("file modified %dms ago\n", (System.currentTimeMillis() - mtime));

        // file stat
        Map<String, String> stat = file.stat(false);
        String md5sum = stat.get("md5");
        System.out.printf("file md5sum: %s\n", md5sum);

        // block/unblock
        file.block(Tenth2File.BlockReason.ADMIN);
        // Long.decode accepts decimal, 0x/# hex or leading-zero octal text from the stat map.
        long state = Long.decode(file.stat(false).get("state"));
        assertTrue((state & Tenth2File.STATE_BLOCK_ADMIN) == Tenth2File.STATE_BLOCK_ADMIN);
        file.block(Tenth2File.BlockReason.MUSIC);
        state = Long.decode(file.stat(false).get("state"));
        assertTrue((state & Tenth2File.STATE_BLOCK_MUSIC) == Tenth2File.STATE_BLOCK_MUSIC);
        file.unBlock(Tenth2File.BlockReason.ADMIN);
        state = Long.decode(file.stat(false).get("state"));
        assertFalse((state & Tenth2File.STATE_BLOCK_ADMIN) == Tenth2File.STATE_BLOCK_ADMIN);
        file.unBlock(Tenth2File.BlockReason.MUSIC);
        state = Long.decode(file.stat(false).get("state"));
        assertFalse((state & Tenth2File.STATE_BLOCK_MUSIC) == Tenth2File.STATE_BLOCK_MUSIC);

        // expire date
        ExpireDate exp = ExpireDate.afterDays(7);
        file.setExpire(exp);
        stat = file.stat(false);
        String edate = stat.get("edate");
        System.out.printf("file edate: %s\n", edate);
        file.clrExpire();
        // After clrExpire the stat map must report edate as the string "0"; the helper's argument
        // order is actual first, then expected.
        assertEquals("0", file.stat(false).get("edate"));

        // copy file
        String copyPath = tenth2Path + "_copy";
        String movePath = tenth2Path + "_move";
        // Copies to the _copy path, moves that copy to _move, then deletes the moved file; the
        // original stays in place until the delete below.
        file.createCopyFile(copyPath, false, null);
        Tenth2File copyFile = new Tenth2File(copyPath);
        assertTrue(copyFile.exists());
        copyFile.move(movePath);
        Tenth2File moveFile = new Tenth2File(movePath);
        assertTrue(moveFile.exists());
        moveFile.delete();

        // delete file
        file.delete();
        assertFalse(file.exists());
    }

    /**
     * Each catch requires the IOException message to be exactly "mkdir" or "rmdir".
     */
    public void helloTenth2Dir(String tenth2Path) throws IOException {
        // directories are not supported; both calls are expected to fail
        Tenth2File file = new Tenth2File(tenth2Path);
        try {
            file.mkdir(); // will throw exception
        } catch (java.io.IOException e) {
            assertEquals(e.getMessage(), "mkdir");
        }
        try {
            file.rmdir(); // will throw exception
        } catch (java.io.IOException e) {
            assertEquals(e.getMessage(), "rmdir");
        }
    }
    
    /**
     * Writes approxLength / 8192 full blocks of unseeded random bytes and drops any remainder.
     * 8388608 gives exactly 1024 blocks, or 8 MiB, while 10000 would give just 8192 bytes. The
     * stream is closed even if a write fails.
     */
    private void makeDummyFile(String path, int approxLength) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);
        Random r = new Random();
        int UNIT = 8192; // 8K byte write interval
        byte[] buf = new byte[UNIT];

        int parts = approxLength/UNIT;
        try {
            for (int i = 0; i < parts; i++) {
                r.nextBytes(buf);
                fos.write(buf);
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Opens four independent streams over the same local file and passes them, with the total
     * length, to putMultipleStream. All four streams are closed and the local file is deleted even
     * if the upload fails. The download then writes into four random-access outputs opened on one
     * local path.
     */
    public void helloMultiPutGet(String tenth2Path) throws Exception {
        // prepare input from a java.io.File
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Millisecond time in the name keeps repeated runs from sharing a temporary file.
        String tmppath = String.format("%s/hello_jlib_multi_%d", tmpdir, System.currentTimeMillis());
        makeDummyFile(tmppath, 8388608); // 8M bytes

        File f = new File(tmppath);
        assertTrue(f.exists());

        int nparts = 4;

        InputStream[] iss = new InputStream[nparts];
        try {
            // You can use any InputStream instances
            for (int i = 0; i < nparts; i++) {
                iss[i] = new FileInputStream(f);
            }
        } catch (java.io.FileNotFoundException e) {
            // NOT_EXISTS: ignore or throw
            throw e;
        }

        try {
            Tenth2Util.putMultipleStream(tenth2Path, f.length(), iss);
        } finally {
            for (InputStream is: iss) {
                if (is != null)
                    is.close();
            }
            // clear: the local file is not needed after the upload, whether or not it failed
            f.delete();
        }

        // output target stream can be RandomFileOutputStream or MemoryStream
        SeekableOutputStream[] oss = new SeekableOutputStream[nparts];
        String tmpf = "/tmp/hello_multiget";
        // The old output file is deleted first so no bytes from an earlier run are left behind.
        new File(tmpf).delete();
        try {
            for (int i = 0; i < nparts; i++) {
                oss[i] = new RandomFileOutputStream(tmpf, "rw");
            }
        } catch (java.io.FileNotFoundException e) {
            throw e; // may throw an exception
        }

        try {
            Tenth2Util.getMultipleStream(tenth2Path, oss);
        } finally {
            for (SeekableOutputStream os: oss) {
                if (os != null)
                    os.close();
            }
        }
    }

    //--- Utility Methods ---//
    private static String makeTenthPath(String postfix) {
        // The path is "/test/hello_jlib/test_", then a yyyyMMdd_HHmmss local timestamp, then the
        // postfix. Calls within the same second differ only by postfix, as with "symlink" and
        // "hardlink".
        if (postfix == null)
            postfix = ""; // postfix is null...

        return String.format("/test/hello_jlib/test_%s%s", getTimeString(), postfix);
    }

    private static String getTimeString() {
        // Uses the default time zone and locale of the JVM.
        Calendar calendar = new GregorianCalendar();

        return String.format("%04d%02d%02d_%02d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, // Jan is 0 and Dec is 11
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * equals is called on expected, so a null actual just counts as unequal.
     */
    private void assertEquals(String actual, String expected) {
        if (!expected.equals(actual)) {
            // not equal
            throw new RuntimeException("not equal");
        }
    }

    /**
     * Throws an unchecked exception, so it needs no throws clause.
     */
    private static void assertTrue(boolean b) {
        if (!b) {
            throw new RuntimeException("not true");
        }
    }

    private static void assertFalse(boolean b) {
        if (b) {
            throw new RuntimeException("not false");
        }
    }
}
