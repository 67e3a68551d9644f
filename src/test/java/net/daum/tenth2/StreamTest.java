/*
 * Uploads files to the server that StandIn.start launches and reads them back, covering each write
 * option of Tenth2OutputStream, chunked uploads of unknown length, ranged reads with skip and
 * seek, and the parallel transfers of Tenth2Util. Results are checked by reading the whole file
 * back through Tenth2Util.get.
 */
package net.daum.tenth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import net.daum.tenth2.Tenth2OutputStream.Option;
import net.daum.tenth2.Tenth2OutputStream.Zone;
import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.util.BufferedTenth2InputStream;
import net.daum.tenth2.util.RandomFileOutputStream;
import net.daum.tenth2.util.SeekableOutputStream;
import net.daum.tenth2.util.Tenth2Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uploads and downloads: known and unknown length, streams, byte arrays, and parallel parts.
 */
public class StreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	private static byte[] pattern(int size) {
		byte[] data = new byte[size];
		// Byte i is i mod 251; since 251 does not divide 256 or any larger power of two, a part
		// placed at a wrong block-aligned offset shows up as a mismatch.
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i % 251);
		return data;
	}

	private static void upload(String path, Option option, long off, String text) throws Exception {
		byte[] data = text.getBytes();
		// Arguments: option, offset, exact length, no RW flag and no expiry; closing in finally
		// ends the request even when the write fails.
		Tenth2OutputStream os = new Tenth2OutputStream(path, option, off, data.length, false, null);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	private static String content(String path) throws Exception {
		return new String(Tenth2Util.get(path));
	}

	@Test
	public void uploadsOfKnownLengthWithEachOption() throws Exception {
		String path = StandIn.path("options");
		upload(path, Option.CREATE, 0, "created");
		assertEquals("created", content(path));
		try {
			upload(path, Option.CREATE, 0, "again");
			fail("CREATE over an existing file");
		} catch (FileAlreadyExistsException e) {
		}
		upload(path, Option.REPLACE, 0, "abc");
		assertEquals("abc", content(path));
		upload(path, Option.CPLACE, 0, "xyz");
		assertEquals("xyz", content(path));
		// APPEND with offset 0 still adds at the end, xyz becoming xyz12; OVERWRITE at offset 1
		// then replaces y and z, giving xAB12.
		upload(path, Option.APPEND, 0, "12");
		assertEquals("xyz12", content(path));
		upload(path, Option.OVERWRITE, 1, "AB");
		assertEquals("xAB12", content(path));
		try {
			// APPEND with RW must be refused in the constructor, and the content read next must be
			// unchanged.
			new Tenth2OutputStream(path, Option.APPEND, 0, 1, true, null);
			fail("APPEND took RW");
		} catch (Tenth2Exception e) {
		}
		assertEquals("xAB12", content(path));
		assertFalse(new Tenth2File(path).existsInColdZone());
		assertFalse(new Tenth2File(path).isAllowedOverwrite());

		String cold = StandIn.path("cold");
		// The constructor taking a length and a zone must place the file where existsInColdZone
		// reports it.
		Tenth2OutputStream os = new Tenth2OutputStream(cold, 4, Zone.COLD);
		os.write("cold".getBytes());
		os.close();
		assertTrue(new Tenth2File(cold).existsInColdZone());

		String rw = StandIn.path("rw");
		os = new Tenth2OutputStream(rw, Option.CREATE, 0, 2, true, null);
		os.write("rw".getBytes());
		os.close();
		assertTrue(new Tenth2File(rw).isAllowedOverwrite());
	}

	@Test
	public void uploadOfUnknownLengthSendsChunksInOrder() throws Exception {
		String path = StandIn.path("unlen");
		// The check after six bytes requires buffered data to reach the server before finish;
		// finish then sends the remaining gh.
		Tenth2UnlenOutputStream os = new Tenth2UnlenOutputStream(path, Option.CREATE, 4, 0, false, null);
		os.write("abc".getBytes());
		os.write("def".getBytes());
		// the chunk size is reached: the first chunk is on the server already
		assertEquals("abcdef", content(path));
		os.write("gh".getBytes());
		os.finish();
		os.close();
		assertEquals("abcdefgh", content(path));

		String partial = StandIn.path("unlen_partial");
		try {
			new Tenth2UnlenOutputStream(partial, Option.PARTIAL);
			fail("PARTIAL taken");
		} catch (Tenth2Exception e) {
		}
		assertFalse(new Tenth2File(partial).exists());
	}

	@Test
	public void downloadsWholeRangeAndAfterSkipAndSeek() throws Exception {
		String path = StandIn.path("download");
		byte[] data = pattern(100000);
		Tenth2Util.put(path, data);

		Tenth2InputStream is = new Tenth2InputStream(path);
		byte[] whole = new byte[data.length];
		assertEquals(data.length, is.readFully(whole));
		assertArrayEquals(data, whole);
		assertEquals(-1, is.read());
		is.close();

		is = new Tenth2InputStream(path, 1000, 50);
		byte[] range = new byte[50];
		is.readFully(range);
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 1050), range);
		is.close();

		is = new Tenth2InputStream(path);
		assertEquals(100, is.skip(100)); // below the stream buffer: read through
		assertEquals(data[100], (byte) is.read());
		// After reading byte 100 the position is 101, so skipping 40000 lands on index 40101.
		assertEquals(40000, is.skip(40000)); // above it: a new request
		assertEquals(data[40101], (byte) is.read());
		assertEquals(90000, is.seek(90000));
		assertEquals(data[90000], (byte) is.read());
		// seek is absolute and may go backward; a position past the end is clamped to 100000, the
		// length, after which reads return -1.
		assertEquals(5, is.seek(5));
		assertEquals(data[5], (byte) is.read());
		assertEquals(data.length, is.seek(data.length + 10));
		assertEquals(-1, is.read());
		assertEquals(-1, is.read(new byte[10]));
		is.close();

		BufferedTenth2InputStream bis = new BufferedTenth2InputStream(path);
		bis.seek(70000);
		byte[] buffered = new byte[10];
		assertEquals(10, bis.read(buffered));
		assertArrayEquals(Arrays.copyOfRange(data, 70000, 70010), buffered);
		bis.close();

		try {
			new Tenth2InputStream(StandIn.path("missing"));
			fail("a missing file was read");
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void putAndGetOfAByteArray() throws Exception {
		String path = StandIn.path("bytes");
		Tenth2Util.put(path, "bytes in, bytes out".getBytes());
		assertEquals("bytes in, bytes out", content(path));
	}

	@Test
	public void parallelUploadAndDownload() throws Exception {
		String path = StandIn.path("multi");
		// 1000003 leaves a remainder of 3 when split four ways, so the parts cannot all be equal
		// and the uneven split is tested.
		byte[] data = pattern(1000003);
		File in = tmp.newFile();
		Files.write(in.toPath(), data);
		InputStream[] iss = new InputStream[4];
		SeekableOutputStream[] oss = new SeekableOutputStream[4];
		File out = new File(tmp.getRoot(), "out");
		for (int i = 0; i < 4; i++) {
			iss[i] = new FileInputStream(in);
			// All four outputs open the same local file; getMultipleStream must place each part at
			// its own offset so together they rebuild the whole file.
			oss[i] = new RandomFileOutputStream(out.getPath(), "rw");
		}
		Tenth2Util.putMultipleStream(path, data.length, iss);
		Tenth2Util.getMultipleStream(path, oss);
		for (int i = 0; i < 4; i++) {
			iss[i].close();
			oss[i].close();
		}
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));

		// parts over streams whose skip moves fewer bytes than asked, as buffered and network streams may
		String shortSkips = StandIn.path("multi_short_skips");
		for (int i = 0; i < 4; i++) {
			// Each stream holds the whole data but skips at most 8192 bytes per call, so reaching
			// a part's offset needs repeated skips.
			iss[i] = new FilterInputStream(new ByteArrayInputStream(data)) {
				@Override
				public long skip(long n) throws IOException {
					return super.skip(Math.min(n, 8192));
				}
			};
		}
		Tenth2Util.putMultipleStream(shortSkips, data.length, iss);
		assertArrayEquals(data, Tenth2Util.get(shortSkips));

		String empty = StandIn.path("multi_empty");
		try {
			// Size 0 must be refused, and no file may be created.
			Tenth2Util.putMultipleStream(empty, 0, iss);
			fail("size 0 taken");
		} catch (Tenth2Exception e) {
		}
		assertFalse(new Tenth2File(empty).exists());
	}
}
