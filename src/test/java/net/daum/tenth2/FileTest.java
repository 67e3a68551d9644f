/*
 * Drives the remote operations of Tenth2File against the server that StandIn.start launches:
 * queries about one file, listings with a name range and paging, hard and symbolic links, copy,
 * move and rename, block bits, expiry dates and directories. Each test works under its own
 * StandIn.path directory, so the tests share one stored tree without seeing each other's files.
 * The helpers store text with Tenth2Util.put, read it back as a string, take the state bits from a
 * STAT, and render a listing as space-separated paths marked / for directories and @ for symbolic
 * links.
 */
package net.daum.tenth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import net.daum.tenth2.Tenth2File.BlockReason;
import net.daum.tenth2.Tenth2File.ListedTenth2File;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.util.Tenth2Util;

import org.junit.Before;
import org.junit.Test;

/**
 * The remote file operations of Tenth2File.
 */
public class FileTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	private static Tenth2File stored(String path, String text) throws Exception {
		Tenth2Util.put(path, text.getBytes());
		return new Tenth2File(path);
	}

	private static String content(String path) throws Exception {
		return new String(Tenth2Util.get(path));
	}

	private static long state(Tenth2File file) throws Exception {
		// Long.decode accepts a value with a 0x prefix as hexadecimal as well as plain decimal, so
		// either form of the state field parses.
		return Long.decode(file.stat(true).get("state"));
	}

	private static String names(ListedTenth2File[] files) {
		StringBuilder sb = new StringBuilder();
		for (ListedTenth2File f : files)
			sb.append(f.getPath()).append(f.isDirectory() ? "/" : f.isSymLink() ? "@" : "").append(' ');
		return sb.toString().trim();
	}

	@Test
	public void fileInformation() throws Exception {
		String dir = StandIn.path("info");
		Tenth2File file = stored(dir + "/hello", "hello");
		Tenth2File link = new Tenth2File(dir + "/link");
		file.createSymbolicLink(link.getPath());

		assertTrue(file.exists());
		assertFalse(new Tenth2File(dir + "/missing").exists());
		assertEquals(5, file.length());
		assertTrue(file.isFile());
		assertFalse(file.isSymbolicLink());
		assertTrue(link.isSymbolicLink());
		assertFalse(link.isFile());
		assertEquals(file.getPath(), link.readSymbolicLink());
		// Only requires the time to lie within a minute of the local clock, which leaves room for
		// a server clock that differs a little.
		assertTrue(Math.abs(System.currentTimeMillis() - file.lastModified()) < 60000);
		assertEquals("5d41402abc4b2a76b9719d911017c592", file.stat(true).get("md5"));
		// STAT follows the link
		assertEquals("5d41402abc4b2a76b9719d911017c592", link.stat(true).get("md5"));

		Map<String, String> dirstat = new Tenth2File(dir).dirstat();
		// The directory holds only hello and link, so exactly one file and one link are expected.
		assertEquals("1", dirstat.get("files"));
		assertEquals("1", dirstat.get("links"));
		assertNull(new Tenth2File(dir + "/missing").dirstat());
	}

	@Test
	public void listing() throws Exception {
		String dir = StandIn.path("list");
		for (String name : new String[] { "c", "a", "b" })
			stored(dir + "/" + name, name + name);
		new Tenth2File(dir + "/d").mkdir();
		stored(dir + "/e/inner", "x");
		new Tenth2File(dir + "/a").createSymbolicLink(dir + "/f");

		// Full paths must come back sorted by name whatever the creation order c, a, b; e counts
		// as a directory because it holds inner, though mkdir never made it.
		assertEquals(Arrays.asList(dir + "/a", dir + "/b", dir + "/c", dir + "/d", dir + "/e", dir + "/f"),
				Arrays.asList(new Tenth2File(dir).list()));
		// The ranged call that follows covers b, c, d and e (f is the excluded end); skipping one
		// drops b and the limit of two keeps c and d.
		assertEquals(String.format("%1$s/a %1$s/b %1$s/c %1$s/d/ %1$s/e/ %1$s/f@", dir),
				names(new Tenth2File(dir).listFiles()));
		// names from b, before f; one skipped, at most two
		assertEquals("c d/", names(new Tenth2File(dir).listFiles(false, "b", "f", 1, 2)));

		// LIST+ from b with a limit of one gives only b, whose stored content bb is 2 bytes long
		// and has one name.
		ListedTenth2File[] plus = new Tenth2File(dir).listPlusFiles(false, "b", null, 0, 1);
		assertEquals("b", names(plus));
		assertEquals(2, plus[0].fsize);
		assertEquals(1, plus[0].nlink);
		assertTrue(plus[0].mdate > 0);

		assertNull(new Tenth2File(dir + "/missing").list());
	}

	@Test
	public void deleteLinkCopyMoveAndRename() throws Exception {
		String dir = StandIn.path("ops");
		Tenth2File file = stored(dir + "/file", "content");
		// The hard link must still give the content after the original name is deleted, so the
		// names share the stored data.
		file.createLink(dir + "/hard");
		file.delete();
		assertFalse(file.exists());
		assertEquals("content", content(dir + "/hard"));

		Tenth2File hard = new Tenth2File(dir + "/hard");
		ExpireDate exp = new ExpireDate(2030, 1, 2, 3, 4, 5);
		hard.createCopyFile(dir + "/copy_rw", true, exp);
		Tenth2File copy = new Tenth2File(dir + "/copy_rw");
		assertEquals("content", content(copy.getPath()));
		assertTrue(copy.isAllowedOverwrite());
		assertEquals(exp.toString(), copy.stat(true).get("edate"));
		hard.createCopyFile(dir + "/copy", false, null);
		assertFalse(new Tenth2File(dir + "/copy").isAllowedOverwrite());

		copy.move(dir + "/moved");
		assertFalse(copy.exists());
		assertEquals("content", content(dir + "/moved"));

		Tenth2File moved = new Tenth2File(dir + "/moved");
		// renameTo is expected to answer false rather than throw when the target exists or lies
		// under another service, and true when the move succeeds.
		assertFalse(moved.renameTo(dir + "/copy"));
		assertFalse(moved.renameTo("/other/renamed"));
		assertTrue(moved.renameTo(dir + "/renamed"));
		assertFalse(moved.exists());
		assertEquals("content", content(dir + "/renamed"));
	}

	@Test
	public void blockAndUnblock() throws Exception {
		Tenth2File file = stored(StandIn.path("block"), "blocked");
		file.block(BlockReason.VIRUS);
		file.block(BlockReason.FREE);
		// Each reason sets a bit of its own, so two blocks give the OR of both constants and
		// unblocking VIRUS leaves only FREE.
		assertEquals(Tenth2File.STATE_BLOCK_VIRUS | Tenth2File.STATE_BLOCK_FREE, state(file));
		file.unBlock(BlockReason.VIRUS);
		assertEquals(Tenth2File.STATE_BLOCK_FREE, state(file));
		try {
			file.block(null);
			fail("a null reason was sent");
		} catch (Tenth2Exception e) {
		}
	}

	@Test
	public void setAndClearExpire() throws Exception {
		Tenth2File file = stored(StandIn.path("expire"), "expiring");
		ExpireDate exp = new ExpireDate(2031, 12, 31, 23, 59, 58);
		file.setExpire(exp);
		assertEquals(exp.toString(), file.stat(true).get("edate"));
		file.clrExpire();
		assertEquals("0", file.stat(true).get("edate"));
	}

	@Test
	public void makeAndRemoveDirectory() throws Exception {
		String parent = StandIn.path("dirs");
		stored(parent + "/file", "f");
		// Tenth2File drops the one trailing slash, as RulesTest checks, so this makes parent/sub,
		// which the listing then shows with a /.
		Tenth2File dir = new Tenth2File(parent + "/sub/");
		dir.mkdir();
		assertEquals(String.format("%1$s/file %1$s/sub/", parent), names(new Tenth2File(parent).listFiles()));
		dir.rmdir();
		assertEquals(parent + "/file", names(new Tenth2File(parent).listFiles()));
	}
}
