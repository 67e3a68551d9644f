package net.daum.tenth2.internals;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * 연결 정보 클래스
 * 
 * 
 */
public class Tenth2ConnectionInfo {
	/**
	 * 소켓 주소.
	 */
	private SocketAddress addr;

	/**
	 * 요청 메소드.
	 */
	private String method;

	/**
	 * 요청 파라미터들.
	 */
	private String path;

	/**
	 * 요청 옵션.
	 */
	private String opt;
	/**
	 * Offset and length of the request, kept only for toString().
	 */
	private long off;
	private long len;

	/**
	 * 요청 시간
	 */
	private long reqTime;

	/**
	 * Constructor.
	 * 
	 * @param addr
	 *            소켓 주소.
	 * @param method
	 *            요청 메소드.
	 * @param path
	 *            요청 파라미터.
	 * @param opt
	 *            요청 옵션.
	 * @param off
	 *            요쳥 파라미터.
	 * @param len
	 *            요청 파라미터.
	 */
	public Tenth2ConnectionInfo(SocketAddress addr, String method, String path,
			String opt, long off, long len) {
		setRequest(addr, method, path, opt, off, len);
	}

	@Override
	public String toString() {
		// Example: no address, GET, path "a", opt "NULL", 0, 0 gives "?.?.?.? GET a NULL 0 0".
		return String.format("%s %s %s %s %d %d", (addr == null) ? "?.?.?.?"
				: addr.toString(), method, path, opt, off, len);
	}

	/**
	 * 요청시 필요한 멤버 변수값 설정.
	 * 
	 * @param addr
	 *            소켓 주소.
	 * @param method
	 *            요청 메소드.
	 * @param path
	 *            요청 파라미터.
	 * @param opt
	 *            요청 옵션.
	 * @param off
	 *            요쳥 파라미터.
	 * @param len
	 *            요청 파라미터.
	 */
	public void setRequest(SocketAddress addr, String method, String path,
			String opt, long off, long len) {
		this.addr = addr;
		this.method = method;
		this.path = path;
		this.opt = opt;
		this.off = off;
		this.len = len;
		// Each call restarts the clock that readHeader uses for the elapsed time it logs.
		this.reqTime = System.currentTimeMillis();
	}

	/**
	 * 요청 시간 반환.
	 * 
	 * @return 요청 시간.
	 */
	public long getRequestTime() {
		return reqTime;
	}

	/**
	 * 주소를 문자열화 해서 반환.
	 * 
	 * @return 주소 문자열.
	 */
	public String getToStringAddr() {
		// Returns null when there is no address, while toString() uses "?.?.?.?" instead. The host
		// is given as it was connected to (e.g. "127.0.0.1"), the form HostInfo.getAddr() and the
		// troubled host list use.
		String host = null;
		if (addr != null)
			host = ((InetSocketAddress) addr).getHostString();
		return host;
	}
}
