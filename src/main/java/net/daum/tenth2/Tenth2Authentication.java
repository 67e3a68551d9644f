/*
 * Signs storage requests with per-service keys kept in a process-wide concurrent map. sign takes
 * the service name from the first path segment and picks the read key for lookup methods or the
 * write key for modifying ones. It then returns the lowercase hex MD5 of the key followed by the
 * path. A service must be registered with addAccessKey before its paths can be signed; otherwise
 * an AuthenticationException is thrown.
 */
package net.daum.tenth2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.daum.tenth2.exceptions.AuthenticationException;
import net.daum.tenth2.exceptions.Tenth2Exception;

public class Tenth2Authentication {
	public static class AccessKey {
		public String service;
		public String rkey;
		public String wkey;
		
		public AccessKey(String service, String rkey, String wkey) {
			this.service = service;
			this.rkey = rkey;
			this.wkey = wkey;
		}
	}
	
	/**
	 * Keyed by service name; registering the same service again replaces its keys.
	 */
	private static Map<String, AccessKey> keys = new ConcurrentHashMap<String, AccessKey>();
	
	public static void addAccessKey(String service, String rkey, String wkey) throws AuthenticationException {
		keys.put(service, new AccessKey(service, rkey, wkey));
	}

	public static String getAnyService() throws AuthenticationException {
		Collection<AccessKey> values = keys.values();
		try {
			// Returns whichever entry the iterator yields first, so with several services the
			// choice is not fixed; an empty map makes next() throw, which becomes "no service
			// configured".
			AccessKey next = values.iterator().next();
			return next.service; 
		} catch (Exception e) {// NoSuchElementException
			throw new AuthenticationException("no service configured");
		}
	}
	
	public static String getService(String path) {
		// The path must start with '/', and an empty string makes charAt throw; "/photo/a.jpg" and
		// "/photo" both give "photo", while "//a" gives null.
		if (path.charAt(0) != '/') {
			return null;
		}

		int slash = path.indexOf('/', 1);
		if (slash == -1) {
			slash = path.length();
		}
		String svc = path.substring(1, slash);
		
		if (svc == null || svc.length() == 0) {
			return null;
		}
		
		return svc;
	}
	
	private static String getAccessKey(String method, String path) throws Tenth2Exception {
		String svc = getService(path);
		if (svc == null) {
			throw new Tenth2Exception(String.format("%s: invalid path form", path));
		}
		
		AccessKey key = keys.get(svc);
		
		if (key == null) {
			throw new AuthenticationException(String.format("%s: no key found for %s", path, svc));
		}
		
		// Method names are compared case-insensitively, so "GET" and "get" both select the read
		// key.
		if (method.compareToIgnoreCase("get") == 0 || method.compareToIgnoreCase("lstat") == 0 || 
			method.compareToIgnoreCase("stat") == 0 || method.compareToIgnoreCase("list") == 0 || 
			method.compareToIgnoreCase("get_salist") == 0
		) {
			return key.rkey;
		}

		if (method.compareToIgnoreCase("put") == 0 || method.compareToIgnoreCase("cput") == 0 ||
			method.compareToIgnoreCase("del") == 0 || method.compareToIgnoreCase("hardlink") == 0 ||
			method.compareToIgnoreCase("symlink") == 0 || 
			method.compareToIgnoreCase("set_block") == 0 || method.compareToIgnoreCase("clr_block") == 0 ||
			method.compareToIgnoreCase("mkdir") == 0 || method.compareToIgnoreCase("rmdir") == 0 ||
			method.compareToIgnoreCase("copy") == 0 || method.compareToIgnoreCase("truncate") == 0 ||
			method.compareToIgnoreCase("move") == 0 || method.compareToIgnoreCase("set_mtime") == 0 || 
			method.compareToIgnoreCase("set_expire") == 0 || method.compareToIgnoreCase("clr_expire") == 0
		) {
			return key.wkey;
		}

		// Methods in neither list are signed with the read key.
		return key.rkey; // fall back to read key
	}

	/// * message digest
	
	public static String md5hex(String text) throws AuthenticationException, UnsupportedEncodingException {

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new AuthenticationException("fail to init md5");
		}
		
		// The text is hashed as UTF-8 bytes, so non-ASCII paths give a stable digest.
		byte digest[] = messageDigest.digest(text.getBytes("UTF-8"));
		
		return toHexString(digest);
	}
	
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("byte array must not be null");
        }
        
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first; 0xAB gives "ab", so a
            // 16-byte MD5 yields 32 characters.
            hex.append(Character.forDigit((bytes[i] & 0xF0) >> 4, 16));
            hex.append(Character.forDigit((bytes[i] & 0x0F), 16));
        }
        return hex.toString();
    }
    
    /// * signature utility
    
    public static String sign(String method, String path) throws Tenth2Exception {
		String accessKey = getAccessKey(method, path);
		
		// There is no separator between key and path: key "k" with path "/s/f" hashes "k/s/f".
		String plain = String.format("%s%s", accessKey, path);

		String md5 = null;
		try {
			md5 = md5hex(plain);
		} catch (UnsupportedEncodingException e) {
			// The encoding failure is rethrown as Tenth2Exception so that callers handle a single
			// exception type.
			throw new Tenth2Exception("UnsupportedEncodingException");
		}
		return md5;
	}
	
}
