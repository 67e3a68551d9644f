/*
 * Exercises the library's parsing and formatting rules with fixed input and no server: response
 * header lines, the status-to-exception mapping, key=value bodies, upload option strings, expiry
 * dates in UTC, the key that signs each method, the byte buffer list, line reading, stream copying
 * and trailing slashes. None of these tests calls StandIn.start.
 */
package net.daum.tenth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import net.daum.tenth2.Tenth2OutputStream.Option;
import net.daum.tenth2.exceptions.AuthenticationException;
import net.daum.tenth2.exceptions.BadFormatException;
import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.IncompleteException;
import net.daum.tenth2.exceptions.InvalidResponseException;
import net.daum.tenth2.exceptions.NotAcceptableException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.BufferList;
import net.daum.tenth2.internals.ByteBlock;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;
import net.daum.tenth2.util.ByteLineInputStream;
import net.daum.tenth2.util.Tenth2Util;

import org.junit.Test;

/**
 * The rules under the jobs, with no server.
 */
public class RulesTest {

	/**
	 * Passes only when the constructor throws InvalidResponseException; any other exception
	 * propagates and fails the test.
	 */
	private static void assertInvalid(String line, String line2) {
		try {
			new Tenth2Header(line, line2);
			fail(line + " / " + line2);
		} catch (InvalidResponseException e) {
		}
	}

	@Test
	public void headerLines() throws Exception {
		// Lines with two fields and with four fields are both refused; each valid line below has
		// exactly a status, a body length and a description without spaces.
		assertInvalid("200 10", null);
		assertInvalid("200 10 Not Found", null);
		Tenth2Header get = new Tenth2Header("200 10 OK", "fsize=42 mdate=1");
		assertEquals(200, get.getStatus());
		assertEquals(10, get.getBodyLen());
		assertEquals(42, get.getFileSize());
		// A host-list header needs both checksum and interval, and the interval given in seconds
		// reads back in milliseconds, 30 becoming 30000.
		Tenth2Header hosts = new Tenth2Header("200 9 OK", "checksum=abc interval=30");
		assertEquals("abc", hosts.getChecksum());
		assertEquals(30000, hosts.getInterval());
		assertInvalid("200 9 OK", "checksum=abc");
		assertInvalid("200 9 OK", "interval=30");

		// A getter for a second-line value throws when the header lacks it: fsize where there is
		// no second line, interval on a GET-style header.
		Tenth2Header plain = new Tenth2Header("404 0 Not_Found", null);
		try {
			plain.getFileSize();
			fail();
		} catch (Tenth2Exception e) {
		}
		try {
			plain.getChecksum();
			fail();
		} catch (Tenth2Exception e) {
		}
		try {
			get.getInterval();
			fail();
		} catch (Tenth2Exception e) {
		}
	}

	@Test
	public void statusesMapToTheirExceptions() throws Exception {
		Tenth2Response.resolveStatus(null, 200, "OK", "/test/x");
		Tenth2Response.resolveStatus(null, 304, "Not_Modified", "/test/x");
		Map<Integer, Class<?>> expected = new LinkedHashMap<Integer, Class<?>>();
		expected.put(201, IncompleteException.class);
		expected.put(400, BadFormatException.class);
		expected.put(404, FileNotFoundException.class);
		expected.put(406, NotAcceptableException.class);
		expected.put(407, AuthenticationException.class);
		expected.put(409, FileAlreadyExistsException.class);
		// 416 and 500 map to the base Tenth2Exception, which is why the check compares getClass
		// exactly rather than using instanceof.
		expected.put(416, Tenth2Exception.class);
		expected.put(418, IncompleteException.class);
		expected.put(500, Tenth2Exception.class);
		for (Map.Entry<Integer, Class<?>> e : expected.entrySet()) {
			try {
				Tenth2Response.resolveStatus(null, e.getKey(), "desc_" + e.getKey(), "/test/x");
				fail("no exception for " + e.getKey());
			} catch (Tenth2Exception ex) {
				assertEquals(e.getValue(), ex.getClass());
				assertEquals(e.getKey().intValue(), ex.getStatusCode());
				assertEquals("desc_" + e.getKey(), ex.getStatusDesc());
			}
		}
	}

	@Test
	public void dictResponses() throws Exception {
		// Each pair splits at its first '=' (a=b=c gives b=c), an empty value is kept, lpid is
		// URL-decoded (%2F to /, + to space), and md5 is left as written.
		Map<String, String> dict = Tenth2Response.parseDictResponse("a=b=c k= lpid=%2Ftest%2Fx+y md5=%2F");
		assertEquals("b=c", dict.get("a"));
		assertEquals("", dict.get("k"));
		assertEquals("/test/x y", dict.get("lpid"));
		assertEquals("%2F", dict.get("md5"));
		try {
			Tenth2Response.parseDictResponse("fsize=1 broken");
			fail();
		} catch (InvalidResponseException e) {
		}
	}

	@Test
	public void optionStrings() throws Exception {
		ExpireDate exp = new ExpireDate(0L);
		// ExpireDate(0L) is the epoch; the option string is the base option, then EXP, then RW,
		// then the UTC date after an underscore.
		assertEquals("CREATEEXPRW_19700101000000", Tenth2OutputStream.makeOptionString("/test/x", Option.CREATE, true, exp));
		assertEquals("PARTIALRW", Tenth2OutputStream.makeOptionString("/test/x", Option.PARTIAL, true, null));
		assertEquals("OVERWRITE", Tenth2OutputStream.makeOptionString("/test/x", Option.OVERWRITE, false, null));
		// APPEND and OVERWRITE must refuse an expiry date.
		for (Option o : new Option[] { Option.APPEND, Option.OVERWRITE }) {
			try {
				Tenth2OutputStream.makeOptionString("/test/x", o, false, exp);
				fail(o.toString());
			} catch (Tenth2Exception e) {
			}
		}
	}

	@Test
	public void expireDatesAreWrittenInUtc() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
		c.setTimeInMillis(0);
		// 2030-01-02 03:04:05 in a GMT+9 calendar is 2030-01-01 18:04:05 in UTC, which is the text
		// toString must give.
		c.set(2030, Calendar.JANUARY, 2, 3, 4, 5);
		ExpireDate exp = new ExpireDate(c);
		assertEquals("20300101180405", exp.toString());
		assertEquals("_20300101180405", exp.getOptionDate());
	}

	@Test
	public void writeMethodsAreSignedWithTheWriteKey() throws Exception {
		// Each write method must be signed with md5hex of the write key followed by the path, each
		// read method with the read key; the two lists match the sets the test server uses.
		Tenth2Authentication.addAccessKey("test", "READ_ACCESS_KEY", "WRITE_ACCESS_KEY");
		String path = "/test/a";
		for (String m : new String[] { "PUT", "CPUT", "DEL", "HARDLINK", "SYMLINK", "SET_BLOCK", "CLR_BLOCK", "MKDIR",
				"RMDIR", "COPY", "MOVE", "SET_EXPIRE", "CLR_EXPIRE" })
			assertEquals(m, Tenth2Authentication.md5hex("WRITE_ACCESS_KEY" + path), Tenth2Authentication.sign(m, path));
		for (String m : new String[] { "GET", "STAT", "LSTAT", "LIST", "LIST+", "DIRSTAT", "GET_HOSTS" })
			assertEquals(m, Tenth2Authentication.md5hex("READ_ACCESS_KEY" + path), Tenth2Authentication.sign(m, path));
	}

	@Test
	public void bufferListIsFullAtMaxSizeAndClears() {
		// With a maximum of 4 bytes, putting 3 returns false (not yet full), and one more byte
		// reaches 4 and returns true.
		BufferList list = new BufferList(4);
		byte[] b = "abc".getBytes();
		assertFalse(list.put(b, 0, 3));
		// Changing b after the first put must not change the first block, whose byte stays 'a';
		// the second block is read at index 2, its offset in the source array.
		b[0] = 'z';
		assertTrue(list.put(b, 2, 1));
		assertEquals(4, list.getCurLen());
		Iterator<ByteBlock> it = list.iterator();
		assertEquals('a', it.next().buf[0]);
		assertEquals('c', it.next().buf[2]);
		list.clear();
		assertEquals(0, list.getCurLen());
		assertFalse(list.iterator().hasNext());
	}

	@Test
	public void byteLines() throws Exception {
		ByteLineInputStream in = new ByteLineInputStream(new ByteArrayInputStream("ab\ncd".getBytes()));
		assertArrayEquals("ab\n".getBytes(), in.readByteLine());
		assertArrayEquals("cd".getBytes(), in.readByteLine());
		assertNull(in.readByteLine());
		in = new ByteLineInputStream(new ByteArrayInputStream("ab\nabc\n".getBytes()), 16, 3);
		// With the last argument 3, the 3-byte line ab\n is read, while the 4-byte abc\n is over
		// the limit and must throw IOException.
		assertArrayEquals("ab\n".getBytes(), in.readByteLine());
		try {
			in.readByteLine();
			fail("a line over the limit");
		} catch (IOException e) {
		}
	}

	@Test
	public void sendStreamFailsOnShortInput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the 4 bytes asked for may be written, though the input holds 6.
		Tenth2Util.sendStream(new ByteArrayInputStream("abcdef".getBytes()), out, 4, 3);
		assertEquals("abcd", out.toString());
		out.reset();
		try {
			// When the input ends before the 5 bytes asked for, IOException is expected after the
			// 3 available bytes have been written.
			Tenth2Util.sendStream(new ByteArrayInputStream("abc".getBytes()), out, 5);
			fail("short input");
		} catch (IOException e) {
			assertEquals("abc", out.toString());
		}
	}

	@Test
	public void oneTrailingSlashIsDropped() {
		// Exactly one trailing slash is removed: a double slash keeps one, and the root / stays as
		// it is.
		assertEquals("/test/a", new Tenth2File("/test/a/").getPath());
		assertEquals("/test/a/", new Tenth2File("/test/a//").getPath());
		assertEquals("/", new Tenth2File("/").getPath());
	}
}
