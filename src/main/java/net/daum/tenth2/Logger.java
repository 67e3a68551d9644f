/*
 * Static logger that stamps each message with local time, thread id and a level letter, then
 * appends it to a per-day file in a configurable directory. Lines at or above the print level are
 * also echoed to standard output. Level N messages pass every threshold, so the logger can report
 * its own state changes even while disabled at O. Every write opens, appends to and closes the
 * file, so a new day, directory or file name format takes effect on the next line. All settings
 * are static fields shared by every caller.
 */
package net.daum.tenth2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.InternalUtil;

public class Logger {

	private static String LOG_DIR = System.getProperty("java.io.tmpdir");
	private static String LOG_FILENAME_FORMAT = "tenth2_jlib_%s.log";
	
	/**
	 * O sits above every public level, so setting logLevel to O drops everything except N
	 * messages.
	 */
	private static final int O = 7;
	public static final int E = 6;
	public static final int W = 5;
	public static final int I = 4;
	public static final int D = 3;
	public static final int V = 2;
	public static final int T = 1;
	public static final int N = 0;
	private static int logLevel = I;
	private static int printLogLevel = E;
	
	public static void test() throws Tenth2Exception {
		String path = makeLogPath();
		BufferedWriter out = null;
		try {
			// Opening in append mode checks that the path is writable without writing anything,
			// though it can leave an empty file behind.
			out = new BufferedWriter(new FileWriter(path, true));
		} catch (IOException e) {
			throw new Tenth2Exception(String.format("log path %s is inaccessible", path));
		} finally {
			InternalUtil.closeQuietly(out);
		}		
	}
	
	public static void disable() {
		if (logLevel != O) { 
			logLevel = O;
			// Logged at N so the notice is still written now that the level is O.
			log(N, "--- logger is disabled ---");
		} else {
			log(N, "--- logger is already disabled ---");
		}
	}
	
	public static void enable(int lev) {
		// The level changes only when the logger is currently disabled; to change it while
		// enabled, call setLevel.
		if (logLevel == O) {
			setLevel(lev);
			log(N, "--- logger is enabled with lev: " + lev + " ---");
		} else {
			log(N, "--- logger is already enabled with lev: " + logLevel + " ---");
		}
	}
	
	public static void enable() {
		enable(I); // default
	}
	
	public static String getLogDir() {
		return LOG_DIR;
	}
	
	public static void setLogDir(String dir) throws Tenth2Exception {
		// The directory is assigned before the check, so it stays set even when test throws.
		LOG_DIR = dir;
		test();
	}
	
	public static String getLogFilenameFormat() {
		return LOG_FILENAME_FORMAT;
	}
	
	public static void setLogFilenameFormat(String format) {
		LOG_FILENAME_FORMAT = format;
	}
	
	public static void setLevel(int lev) {
		logLevel = lev;
		log(N, "--- log level has set to: " + lev + " ---");
	}
	
	public static void setPrintLevel(int lev) {
		printLogLevel= lev;
		log(N, "--- print log level has set to: " + lev + " ---");
	}
	
	public static boolean isEEnabled() {
		return isLogEnabled(E);
	}
	
	public static boolean isWEnabled() {
		return isLogEnabled(W);
	}
	
	public static boolean isIEnabled() {
		return isLogEnabled(I);
	}
	
	public static boolean isDEnabled() {
		return isLogEnabled(D);
	}
	
	public static boolean isVEnabled() {
		return isLogEnabled(V);
	}
	
	public static boolean isTEnabled() {
		return isLogEnabled(T);
	}

	private static boolean isLogEnabled(int lev) {
		// N always passes, and other levels pass when they are at least logLevel; with logLevel I
		// (4), D (3) is dropped and W (5) is kept.
		if (lev == N || lev >= logLevel) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void e(String line) { log(E, line); }
	public static void w(String line) { log(W, line); }
	public static void i(String line) { log(I, line); }
	public static void d(String line) { log(D, line); }
	public static void v(String line) { log(V, line); }
	public static void t(String line) { log(T, line); }
	/**
	 * The string is formatted before the level check, so the arguments are formatted even when the
	 * line is then dropped.
	 */
	public static void e(String format, Object... args) { String line = String.format(format, args); e(line); }
	public static void w(String format, Object... args) { String line = String.format(format, args); w(line); }
	public static void i(String format, Object... args) { String line = String.format(format, args); i(line); }
	public static void d(String format, Object... args) { String line = String.format(format, args); d(line); }
	public static void v(String format, Object... args) { String line = String.format(format, args); v(line); }
	public static void t(String format, Object... args) { String line = String.format(format, args); t(line); }
	
	private static void log(int lev, String msg) {
		if (lev == N || lev >= logLevel) {
			
			String levstr = "-";
			// Levels outside T..E, including N, keep the "-" label.
			switch (lev) {
			case T: levstr = "T"; break;
			case V: levstr = "V"; break;
			case D: levstr = "D"; break;
			case I: levstr = "I"; break;
			case W: levstr = "W"; break;
			case E: levstr = "E"; break;
			}
			
			long tid = Thread.currentThread().getId();
			// The thread id is zero-padded to four digits, so thread 7 prints as 0007.
			String line = String.format("%s (%04d) [%s] %s", getTimeString(), tid, levstr, msg);
			
			writeLog(lev, line);
		} else {
			// skip log because of low level (or disabled)
		}
	}

	/**
	 * Synchronized so that lines from concurrent threads are written one at a time.
	 */
	private static synchronized void writeLog(int lev, String line) {

		// The print threshold is separate from logLevel; N (0) is below the default E, so N
		// messages go only to the file.
		if (lev >= printLogLevel ) {
			System.out.println(line);
			System.out.flush();
		}

		String path = makeLogPath();
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(path, true));

			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			// Write failures are printed to stderr and not thrown, so logging never raises
			// IOException to callers.
			e.printStackTrace();
		} finally {
			InternalUtil.closeQuietly(out);
		}
	}

	public static String getDateString() {
		Calendar calendar = new GregorianCalendar();

		String s = "";
		s += String.format("%04d", calendar.get(Calendar.YEAR));
		// Calendar months are 0-based, so the +1 gives 01 for January.
		s += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		s += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

		return s;
	}


	public static String getDateTimeString() {
		Calendar calendar = new GregorianCalendar();

		String s = "";
		s += String.format("%04d", calendar.get(Calendar.YEAR));
		s += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		s += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		s += "_";
		s += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
		s += String.format("%02d", calendar.get(Calendar.MINUTE));
		s += String.format("%02d", calendar.get(Calendar.SECOND));

		return s;
	}
	
	public static void logException(Exception e, boolean important) {
		StringWriter errors = new StringWriter();
		// The whole stack trace text becomes the %s argument; important selects level E, otherwise
		// W.
		e.printStackTrace(new PrintWriter(errors));
		String trace = errors.toString();
		if (important) {
			e("exception has occured: %s", trace);	
		} else {
			w("exception has occured: %s", trace);
		}
	}
	
	public static void logException(Exception e) {
		logException(e, true);
	}
	
	private static String getTimeString() {
		Calendar calendar = new GregorianCalendar();

		String s = "";
		s += String.format("%04d", calendar.get(Calendar.YEAR));
		s += "/";
		s += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		s += "/";
		s += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		s += " ";
		s += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
		s += ":";
		s += String.format("%02d", calendar.get(Calendar.MINUTE));
		s += ":";
		s += String.format("%02d", calendar.get(Calendar.SECOND));
		s += ".";
		s += String.format("%03d", calendar.get(Calendar.MILLISECOND));

		return s;
	}

	private static String makeLogPath() {
		// LOG_DIR is joined into the format pattern, and the single %s in the file name receives
		// yyyyMMdd; the defaults give <tmpdir>/tenth2_jlib_yyyyMMdd.log.
		return String.format(LOG_DIR + "/" + LOG_FILENAME_FORMAT, getDateString());
	}
}
