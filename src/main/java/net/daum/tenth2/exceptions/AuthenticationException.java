package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 인증 요청에서 에러가 났을 때 발생되는 Exception.
 * 
 */
public class AuthenticationException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -2372839562948901593L;

	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            exception 정보.
	 */
	public AuthenticationException(String msg) {
		// Prefixes "auth fail - "; this form has no connection info, so getMessage() returns only
		// this text.
		super("auth fail - " + msg);
	}

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보
	 * @param msg
	 *            exception 정보.
	 */
	public AuthenticationException(Tenth2ConnectionInfo info, String msg) {
		// Same prefix, with the connection info appended by getMessage().
		super(info, "auth fail - " + msg);
	}
}
