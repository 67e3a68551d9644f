package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 형식과 다르게 중답된 응답일 때 발생되는 Exception.
 * 
 */
public class InvalidResponseException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 8889486410336861197L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public InvalidResponseException(Tenth2ConnectionInfo info) {
		// Fixed message, used when the reply cannot be parsed at all.
		super(info, "invalid response");
	}

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 * @param msg
	 *            에러 메세지.
	 */
	public InvalidResponseException(Tenth2ConnectionInfo info, String msg) {
		// Appends msg to the fixed prefix, e.g. "invalid response - failed to parse GET_HOSTS
		// resp".
		super(info, "invalid response - " + msg);
	}
}
