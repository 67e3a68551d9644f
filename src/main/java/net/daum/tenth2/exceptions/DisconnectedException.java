package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 연결이 중단되었을 때 발생되는 Exception.
 * 
 */
public class DisconnectedException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 6004525993218658718L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public DisconnectedException(Tenth2ConnectionInfo info) {
		// Fixed message; the request that lost the connection is shown through info.
		super(info, "disconnected");
	}
}
