package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 서버와 연결되지 않았을 때 발생되는 Exception.
 * 
 */
public class NotConnectedException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 8140716381536116695L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보
	 */
	public NotConnectedException(Tenth2ConnectionInfo info) {
		// Thrown before any stream use while there is no socket.
		super(info, "not connected");
	}
}
