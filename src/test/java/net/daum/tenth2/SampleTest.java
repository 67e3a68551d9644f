/*
 * Runs the HelloTenth2 sample against the server from StandIn.start, and checks that the Logger
 * writes only messages at or above its level to its dated file in a chosen directory; both tests
 * put the Logger settings back in finally.
 */
package net.daum.tenth2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.sample.HelloTenth2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample against the stand-in, and the Logger.
 */
public class SampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sampleRunsToItsEnd() throws Exception {
		StandIn.start();
		// The sample is expected to take its host from the tenth2.host system property.
		System.setProperty("tenth2.host", StandIn.HOST);
		try {
			HelloTenth2.main(new String[0]);
		} finally {
			Logger.setPrintLevel(Logger.E);
			Logger.setLevel(Logger.I);
		}
	}

	@Test
	public void loggerWritesAtOrAboveItsLevel() throws Exception {
		String dir = Logger.getLogDir();
		try {
			Logger.setLogDir(tmp.getRoot().getPath());
			Logger.setLevel(Logger.W);
			Logger.w("warned %d", 1);
			Logger.i("informed %d", 2);
			// The log file name is the library's format applied to the current date string.
			File log = new File(tmp.getRoot(), String.format(Logger.getLogFilenameFormat(), Logger.getDateString()));
			String text = new String(Files.readAllBytes(log.toPath()));
			assertTrue(text, text.contains("[W] warned 1"));
			assertTrue(text, !text.contains("informed 2"));

			try {
				Logger.setLogDir(tmp.newFile().getPath());
				fail("a file was taken as the log dir");
			} catch (Tenth2Exception e) {
			}
		} finally {
			Logger.setLogDir(dir);
			Logger.setLevel(Logger.I);
		}
	}
}
