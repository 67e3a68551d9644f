/*
 * Library-wide settings for DNS, dynamic hosts, timeouts, buffer sizes, retries and debug mode,
 * kept in static fields with getters and setters alongside fixed constants. Turning dynamic hosts
 * on starts the update thread in Tenth2Connector. Debug-mode changes and queries are both logged
 * so that their use shows up in the log.
 */
package net.daum.tenth2;

public class Tenth2Config {
	
	public static final boolean USE_EXTERNAL_RESOLVE = false;
	private static boolean mUseDefaultDNSProvider = true;
	private static int mDnsCacheExpires = 3;
	private static boolean mUseDynamicHost = true;
	private static int	mConnTimeout = 1000;
	private static int	mSocketTimeout = 15000;
	private static int	mStreamBufSize = 32768;
	private static boolean mUseSocketBuffer = true;
	private static int	mSendStreamBufSize = 8192;
	
	private static boolean mUseConnRetry = true;
	private static int mMaxConnRetry = 5;
	private static int mConnRetryInterval = 1000;
	
	/**
	 * 1,048,576 bytes, which is 1 MiB.
	 */
	public static final long MAX_BULK_BODY_SIZE = 1048576L;
	/**
	 * 32768 * 1024 = 33,554,432 bytes, which is 32 MiB.
	 */
	public static final int DEFAULT_UNKNOWN_LEN_CHUNK_SIZE = 32768 * 1024;
	
	public static final int INPUT_BUF_LEN = 32768;
	public static final int OUTPUT_BUF_LEN = 32768;
	
	public static final int INPUT_BUF_LEN_MIN = 1024;
	public static final int OUTPUT_BUF_LEN_MIN = 1024;
	
	public static final boolean USE_SIGN = true;
	
	private static boolean debug = false;
	public static void setDebugMode(boolean debug) {
		// Logged at E, so under the default print level it also appears on standard output.
		Logger.e("change debug mode to %s", Boolean.toString(debug));
		Tenth2Config.debug = debug;
	}

	public static boolean isDebugMode() {
		String caller = "(unknown)";
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace.length > 2) {
			// Index 0 is getStackTrace and index 1 is isDebugMode, so index 2 is the caller; the
			// length check covers a JVM that returns fewer frames.
			StackTraceElement e = stackTrace[2];
			caller = String.format("%s (%s:%d)", e.getMethodName(), e.getFileName(), e.getLineNumber());
		}
		Logger.w("%s queries debug mode, be warned!", caller);

		return debug;
	}
	
	public static void setUseDynamicHost(boolean enable) {
		// The update thread starts only on a change from false to true; repeated true calls start
		// nothing, and switching off only clears the flag.
		if (mUseDynamicHost != enable) {
			mUseDynamicHost = enable;
			if (enable) {
				Tenth2Connector.startUpdateDynamicHostThread();
			}
		}
	}
	
	public static boolean isUseDynamicHost() {
		return mUseDynamicHost;
	}

	public static void setUseDefaultDNSProvider(boolean b) {
		mUseDefaultDNSProvider = b;
	}
	
	public static boolean isUseDefaultDNSProvider() {		
		return mUseDefaultDNSProvider;
	}

	public static void setDnsCacheExpires(int expires) {
		mDnsCacheExpires = expires;
	}
	public static int getDnsCacheExpires() {		
		return mDnsCacheExpires;
	}	
	
	/**
	 * tcp 접속에 걸리는 timeout value 지정 (millisecond)
	 */
	public static void setConnTimeout(int timeout) {
		mConnTimeout = timeout;
	}
	
	public static int getConnTimeout() {		
		return mConnTimeout;
	}
	
	public static void setSocketTimeout(int timeout) {
		mSocketTimeout = timeout;
	}
	
	public static int getSocketTimeout() {		
		return mSocketTimeout;
	}
	
	public static void setStreamBufSize(int bufferSize) {
		mStreamBufSize = bufferSize;
	}
	public static int getStreamBufSize() {		
		return mStreamBufSize;
	}
	
	public static void setUseSocketBuffer(boolean useSocketBuffer) {
		mUseSocketBuffer = useSocketBuffer;
	}
	public static boolean isUseSocketBuffer() {		
		return mUseSocketBuffer;
	}	
	/**
	 * 요청이 실패하는 경우 재시도할지 여부
	 */
	public static void setUseConnRetry(boolean mUseConnRetry) {
		Tenth2Config.mUseConnRetry = mUseConnRetry;
	}
	
	/**
	 * 재시도할 횟수 지정 (재시도를 사용하지 않으면 1)
	 */
	public static void setMaxConnRetry(int mMaxConnRetry) {
		Tenth2Config.mMaxConnRetry = mMaxConnRetry;
	}
	
	public static int getMaxConnRetry() {
		// With retry disabled this returns 1 whatever maximum was set, so callers make a single
		// attempt.
		return mUseConnRetry ? mMaxConnRetry : 1;
	}
	
	/**
	 * retry 발생시 재시도하는 간격 
	 */
	@Deprecated
	public static void setConnRetryInterval(int interval) {
		mConnRetryInterval = interval;
	}
	
	/**
	 * retry 발생시 재시도하는 간격 
	 */
	@Deprecated
	public static int getConnRetryInterval() {
		return mConnRetryInterval;
	}

	public static void setSendStreamBufferSize(int size) {
		mSendStreamBufSize = size;
	}
	
	public static int getSendStreamBufferSize() {
		return mSendStreamBufSize;
	}

}
