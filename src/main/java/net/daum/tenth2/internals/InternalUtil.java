package net.daum.tenth2.internals;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.daum.tenth2.Logger;

public class InternalUtil {
	/**
	 * utf-8 인코딩 지원.
	 * 
	 * @param s
	 *            인코딩할 문자열.
	 * @return 인코딩 한 문자열.
	 */
	public static String urlEncode(String s) {
		String encoded = null;
		try {
			// Spaces become "+" and "/" becomes "%2F". UTF-8 is always supported, so null is not
			// returned here in practice.
			encoded = URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e);
		}
		return encoded;
	}

	/**
	 * utf-8 디코딩 지원.
	 * 
	 * @param s
	 *            인코딩한 문자열.
	 * @return 원 문자열.
	 */
	public static String urlDecode(String s) {
		String decoded = null;
		try {
			// Reverses urlEncode; "+" decodes back to a space.
			decoded = URLDecoder.decode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e);
		}
		return decoded;
	}

	/**
	 * I/O resource close.
	 * 
	 * @param c
	 *            close할 I/O resource.
	 * @return 발생한 exception.
	 */
	public static IOException closeQuietly(Closeable c) {
		if (c != null) {
			try {
				// Close failures are logged and returned instead of thrown, so callers can go on
				// closing other resources.
				c.close();
			} catch (IOException ignored) {
				Logger.logException(ignored, false);
				return ignored;
			}
		}
		return null;
	}

	/**
	 * 소켓 close.
	 * 
	 * @param s
	 *            close할 소켓.
	 * @return 발생한 exception.
	 */
	public static IOException closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
				Logger.logException(ignored, false);
				return ignored;
			}
		}
		return null;
	}

	/**
	 * 문자열화.
	 * 
	 * @param o
	 *            문자열화할 객체.
	 * @return 문자열.
	 */
	public static String safeString(Object o) {
		// Maps null to "", so callers can format the result without a null check.
		return (o == null) ? "" : o.toString();
	}

}
